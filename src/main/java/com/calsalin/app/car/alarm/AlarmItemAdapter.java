/*
 * Shows alarm records in a RecyclerView. Each row has a date, hour, device name, type icon, type
 * name and address. In selection mode the user can tick rows and delete them, and tapping a row
 * opens its location on a map screen. setSelectionMode rebinds rows so the selector and content
 * margin match the mode. Selector taps go through toggleSelection, which keeps selectedItems and
 * each item's selected flag in step and reports through AlarmSelectionListener whether anything is
 * selected. removeSelected drops those items, leaves selection mode and reports an empty list,
 * while addItems and addItemsFirst append or prepend batches.
 */
package com.calsalin.app.car.alarm;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalin.app.alarm.AlarmFormatter;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AMapAlarmLocationActivity;
import com.calsalin.app.car.activity.BAlarmLocationActivity;
import com.calsalin.app.car.activity.GAlarmLocationActivity;
import com.calsalin.app.car.activity.OAlarmLocationActivity;
import com.calsalin.app.car.activity.TAlarmLocationActivity;
import com.calsalin.app.car.bean.AlarmCategoryItemListBean;

import java.util.ArrayList;
import java.util.List;

public class AlarmItemAdapter extends RecyclerView.Adapter {

    /**
     * The constructor keeps the caller's list reference, so additions and removals here change
     * that list too, and adapter positions index straight into it.
     */
    private List<AlarmCategoryItemListBean.AlarmCategoryItemData> items;
    private AlarmSelectionListener listener;
    /**
     * Holds the items whose selected flag toggleSelection turned on; getSelectedIds and
     * removeSelected read it, and only removeSelected empties it.
     */
    private List<AlarmCategoryItemListBean.AlarmCategoryItemData> selectedItems;
    private boolean selectionMode;
    private RecyclerView recyclerView;
    /**
     * A single LayoutParams object is read from a bound row's content layout and then set on every
     * row's content layout, with its left margin rewritten on each bind.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private int originalLeftMargin;

    public AlarmItemAdapter(AlarmSelectionListener listener, List<AlarmCategoryItemListBean.AlarmCategoryItemData> items) {
        this.listener = listener;
        this.items = items;
        selectionMode = false;
        // Selection starts empty and off, whatever selected flags the passed items already carry.
        selectedItems = new ArrayList<>();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // setSelectionMode later reads the visible range from this view's layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItemHolder((AlarmItemViewHolder) holder, position);
    }

    public AlarmItemViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new AlarmItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_category_item_list, parent, false));
    }

    public void onBindItemHolder(AlarmItemViewHolder holder, int position) {
        holder.bindData(position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The adapter must be attached to a RecyclerView with a LinearLayoutManager; before attachment
     * recyclerView is null and this call throws.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int fistPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        // The count covers both ends of the range: first 4 and last 9 give 9 - 4 + 1 = 6 rows.
        notifyItemRangeChanged(fistPosition, lastPosition - fistPosition + 1);
    }


    public ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (AlarmCategoryItemListBean.AlarmCategoryItemData item : selectedItems) {
            ids.add(item.getId());
        }
        return ids;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Items are removed by equals. Switching selection mode off then rebinds rows, so this also
     * needs the adapter attached, and onListEmpty fires only when no rows remain.
     */
    public void removeSelected() {
        for (AlarmCategoryItemListBean.AlarmCategoryItemData item : selectedItems) {
            items.remove(item);
        }
        selectedItems.clear();
        setSelectionMode(false);

        if (getItemCount() <= 0) {
            listener.onListEmpty();
        }
    }

    /**
     * A null bean, null list or empty list leaves the adapter unchanged and sends no notification;
     * otherwise the batch is appended in its own order.
     */
    public void addItems(AlarmCategoryItemListBean data) {
        if (data != null) {
            List<AlarmCategoryItemListBean.AlarmCategoryItemData> item = data.getData();
            if (item != null && !item.isEmpty()) {
                items.addAll(item);
                notifyDataSetChanged();
            }
        }
    }

    public void addItemsFirst(AlarmCategoryItemListBean data) {
        if (data != null) {
            List<AlarmCategoryItemListBean.AlarmCategoryItemData> item = data.getData();
            if (item != null && !item.isEmpty()) {
                // Inserting at index 0 puts the whole batch before the existing rows and keeps its
                // order, so existing [C, D] plus batch [A, B] gives [A, B, C, D].
                items.addAll(0, item);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs at least one row, because on an empty list items.get(-1) throws
     * IndexOutOfBoundsException; getFirstAlarmTime likewise fails on index 0.
     */
    public long getLastAlarmTime() {
        return items.get(items.size() - 1).getAlarm_time();
    }

    public long getFirstAlarmTime() {
        return items.get(0).getAlarm_time();
    }

    public class AlarmItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView dateView;
        private TextView hourView;
        private View contentLayout;
        private View selectorView;
        private TextView devNameView;
        private ImageView typeIconView;
        private TextView typeNameView;
        private TextView addressView;

        public AlarmItemViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.item_date);
            hourView = (TextView) itemView.findViewById(R.id.item_hour);
            selectorView = itemView.findViewById(R.id.item_selector);
            devNameView = (TextView) itemView.findViewById(R.id.item_dev_name);
            typeIconView = (ImageView) itemView.findViewById(R.id.item_alarm_type_icon);
            typeNameView = (TextView) itemView.findViewById(R.id.item_alarm_type_name);
            addressView = (TextView) itemView.findViewById(R.id.item_address);
            contentLayout = itemView.findViewById(R.id.item_content_layout);

            contentLayout.setOnClickListener(this);
            selectorView.setOnClickListener(this);
        }

        protected void bindData(int position) {
            AlarmCategoryItemListBean.AlarmCategoryItemData alarmCategoryItem = items.get(position);

            // Remember the content layout's original left margin the first time a row is bound
            if (originalLeftMargin <= 0) {
                // When the original margin is itself 0, the check stays true, so the params are
                // read again from each bound row until a positive margin is found.
                layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                originalLeftMargin = layoutParams.leftMargin;
            }

            addressView.setText(itemView.getResources().getString(R.string.alarm_address_text, alarmCategoryItem.getAddress()));


            // In selection mode the selector is shown and mirrors the item's own flag, and the
            // content keeps its original left margin; outside it the selector is gone, the margin
            // is 0 and the address is capped at three lines.
            if (selectionMode) {
                selectorView.setVisibility(View.VISIBLE);
                if (alarmCategoryItem.isSelected()) {
                    selectorView.setSelected(true);
                } else {
                    selectorView.setSelected(false);
                }
                layoutParams.leftMargin = originalLeftMargin;
                contentLayout.setLayoutParams(layoutParams);
                // Lifting the limit lets the text lay out fully. The posted runnable runs after
                // that layout and pins maxLines to the line count, so a five-line address shows
                // all five lines here but only three outside selection mode.
                addressView.setMaxLines(Integer.MAX_VALUE);
                addressView.post(new Runnable() {
                    @Override
                    public void run() {
                        int num = addressView.getLineCount();
                        addressView.setMaxLines(num);
                    }
                });
            } else {
                selectorView.setVisibility(View.GONE);
                layoutParams.leftMargin = 0;
                contentLayout.setLayoutParams(layoutParams);
                addressView.setMaxLines(3);
            }

            dateView.setText(AlarmFormatter.formatDate(alarmCategoryItem.getAlarm_time()));
            hourView.setText(AlarmFormatter.formatHour(alarmCategoryItem.getAlarm_time()));

            devNameView.setText(itemView.getResources().getString(R.string.alarm_dev_name_text, alarmCategoryItem.getDev_name()));

            typeIconView.setImageResource(AlarmFormatter.getIconRes(alarmCategoryItem.getAlarm_type_id()));

            typeNameView.setText(alarmCategoryItem.getAlarm_type());
        }

        @Override
        public void onClick(View v) {
            // Can be NO_POSITION (-1) during a layout change, and the tap is then ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AlarmCategoryItemListBean.AlarmCategoryItemData item = items.get(position);
            // One listener serves both the selector and the content area, so the clicked view's id
            // picks the action.
            switch (v.getId()) {
                case R.id.item_selector:
                    toggleSelection(position, item);
                    break;
                case R.id.item_content_layout:
                    openAlarmLocation(item);
                    break;
            }
        }

        /**
         * The item's flag and selectedItems change together. The listener gets true while at least
         * one item is selected and false once the last one is cleared, so deselecting the only
         * selected row sends false.
         */
        private void toggleSelection(int position, AlarmCategoryItemListBean.AlarmCategoryItemData item) {
            boolean isSelected = item.isSelected();
            if (isSelected) {
                selectedItems.remove(item);
                selectorView.setSelected(false);

            } else {
                selectedItems.add(item);
                selectorView.setSelected(true);
            }

            item.setSelected(!isSelected);

            if (selectedItems.isEmpty()) {
                listener.onSelectionStateChanged(false);
            } else {
                listener.onSelectionStateChanged(true);
            }

        }

        /**
         * Only CarOnlineApp.getMapType() picks the target screen. The item goes through toAlarm
         * under the "ALARM" extra, and the activity starts from the row's own context.
         */
        private void openAlarmLocation(AlarmCategoryItemListBean.AlarmCategoryItemData item) {
            Intent intent = new Intent();
            // Map type 2, 3, 4 and 5 each open their own activity. Every other value opens
            // BAlarmLocationActivity.
            if (CarOnlineApp.getMapType() == 3) {
                intent.setClass(itemView.getContext(), GAlarmLocationActivity.class);
            } else if (CarOnlineApp.getMapType() == 4) {
                intent.setClass(itemView.getContext(), AMapAlarmLocationActivity.class);
            } else if (CarOnlineApp.getMapType() == 5) {
                intent.setClass(itemView.getContext(), TAlarmLocationActivity.class);
            } else if (CarOnlineApp.getMapType() == 2) {
                intent.setClass(itemView.getContext(), OAlarmLocationActivity.class);
            } else {
                intent.setClass(itemView.getContext(), BAlarmLocationActivity.class);
            }
            intent.putExtra("ALARM", item.toAlarm());
            itemView.getContext().startActivity(intent);
        }
    }

    /**
     * The host receives onSelectionStateChanged after each selector tap and onListEmpty after
     * removeSelected leaves no rows.
     */
    public interface AlarmSelectionListener {

        void onSelectionStateChanged(boolean isSelect);

        void onListEmpty();
    }
}
