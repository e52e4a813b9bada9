package com.calsalin.app.car.alarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalin.app.alarm.AlarmFormatter;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AlarmCategoryItemListActivity;
import com.calsalin.app.car.bean.AlarmCategoryListBean;
import com.calsalin.app.framework.touch.DragViewHolder;
import com.calsalin.app.framework.touch.ItemMoveListener;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.TimeUtils;

import java.util.List;

/**
 * Adapter for the list of alarm categories. Rows can be dragged to reorder them, and each row
 * marks its category unread until the row is opened.
 */
public class AlarmCategoryAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    private List<AlarmCategoryListBean.AlarmCategoryItem> items;
    private Activity activity;
    private String loginType;
    private String imei;
    private int highlightBackground;

    public AlarmCategoryAdapter(Activity activity, String imei, String loginType, List<AlarmCategoryListBean.AlarmCategoryItem> items) {
        this.activity = activity;
        this.imei = imei;
        this.loginType = loginType;
        this.items = items;
        highlightBackground = R.drawable.bottom_action_bar_item_bg_selector;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemHolder((CategoryViewHolder) holder, position);
    }

    public CategoryViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_drag, parent, false));
    }

    public void onBindItemHolder(CategoryViewHolder holder, int position) {
        holder.bindData(position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Moves the item within the backing list before notifying, so the list and the view stay in
     * the same order during a drag.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        AlarmCategoryListBean.AlarmCategoryItem item = items.get(fromPosition);
        items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Saves the category's send time as read, keyed by alarm type. The stored value only moves
     * forward, so an older send time never replaces a newer one.
     */
    private void markSent(AlarmCategoryListBean.AlarmCategoryItem item) {
        String key = AlarmFormatter.getSendKey(item.getAlarm_type_id());
        long sendTime = PrefUtils.getLong(key, -1L);
        if (sendTime < item.getSend_time()) {
            PrefUtils.putLong(key, item.getSend_time());
        }
    }

    /**
     * With no stored value the default is -1, so any send time of 0 or more counts as unread.
     */
    private boolean hasUnread(AlarmCategoryListBean.AlarmCategoryItem item) {
        String key = AlarmFormatter.getSendKey(item.getAlarm_type_id());
        long sendTime = PrefUtils.getLong(key, -1L);
        return sendTime < item.getSend_time();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements DragViewHolder {
        private View newIndicator;
        private ImageView iconView;
        private TextView typeNameView;
        private TextView carIdView;
        private TextView timestampView;
        private TextView newCountView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            newIndicator = itemView.findViewById(R.id.item_new_indicator);
            iconView = (ImageView) itemView.findViewById(R.id.item_icon);
            typeNameView = (TextView) itemView.findViewById(R.id.item_alarm_type_name);
            carIdView = (TextView) itemView.findViewById(R.id.item_car_id);
            timestampView = (TextView) itemView.findViewById(R.id.item_timestamp);
            newCountView = (TextView) itemView.findViewById(R.id.item_new_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Can be NO_POSITION (-1) during a layout change, and items.get then throws.
                    int position = getAdapterPosition();
                    AlarmCategoryListBean.AlarmCategoryItem item = items.get(position);
                    markSent(item);
                    // Rebinds the row so the unread indicator hides before the next screen opens.
                    notifyItemChanged(position);
                    // Request code 5 tells the caller's onActivityResult which result this is. The
                    // position is passed so the result can find the right row.
                    activity.startActivityForResult(new Intent(activity, AlarmCategoryItemListActivity.class)
                            .putExtra("extra_alarm_category_position", getAdapterPosition())
                            .putExtra("extra_imei", imei)
                            .putExtra("extra_login_type", loginType)
                            .putExtra("extra_alarm_category_item", item), 5);
                }
            });
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            // Dropping a dragged row puts the normal background back in place of the light grey
            // set while it was held.
            itemView.setBackgroundResource(highlightBackground);
        }

        protected void bindData(int position) {
            final AlarmCategoryListBean.AlarmCategoryItem alarmCategoryItem = items.get(position);
            // Alias categories take both the count and the name from the alias fields.
            if (alarmCategoryItem.isAlias()) {
                if (alarmCategoryItem.getAlarm_num_alias() <= 0) {
                    newCountView.setVisibility(View.GONE);
                } else {
                    newCountView.setVisibility(View.VISIBLE);
                    newCountView.setText(itemView.getContext().getString(R.string.alarm_category_new_count, AlarmFormatter.formatNewCount(alarmCategoryItem.getAlarm_num_alias())));
                }
                typeNameView.setText(alarmCategoryItem.getAlarm_type_alias());
            } else {
                if (alarmCategoryItem.getAlarm_num() <= 0) {
                    newCountView.setVisibility(View.GONE);
                } else {
                    newCountView.setVisibility(View.VISIBLE);
                    newCountView.setText(itemView.getContext().getString(R.string.alarm_category_new_count, AlarmFormatter.formatNewCount(alarmCategoryItem.getAlarm_num())));
                }
                typeNameView.setText(alarmCategoryItem.getAlarm_type());
            }

            if (hasUnread(alarmCategoryItem)) {
                newIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the row layout does not shift when the indicator
                // changes.
                newIndicator.setVisibility(View.INVISIBLE);
            }

            iconView.setImageResource(AlarmFormatter.getCategoryIconRes(alarmCategoryItem.getAlarm_type_id()));
            carIdView.setVisibility(View.GONE);
            // The send time is in seconds and is multiplied by 1000 to get milliseconds. For
            // example, 1500 becomes 1500000.
            timestampView.setText(TimeUtils.formatRelativeTime(alarmCategoryItem.getSend_time() * 1000L, itemView.getContext()));
        }
    }
}
