/*
 * Shows the category list with loading and empty states. The request goes out once the base
 * service is ready, onResult fills categories and builds the adapter, and coming back from a
 * category lowers that row's new count by the number of deletions it reports. The list, its
 * adapter and onActivityResult share the categories list, and rows are matched by position. A
 * long-press detector runs beside the list's normal touch handling to start ItemTouchHelper drags.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.alarm.AlarmCategoryAdapter;
import com.calsalin.app.car.bean.AlarmCategoryListBean;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.touch.TouchCallback;

import java.util.List;

/**
 * The alarm categories with their new counts (API 2575), for the whole account ("FILTER" "user")
 * or for one device ("FILTER" "dev" with its "IMEI"). A row opens that category's alarms; rows
 * are reordered by a long press and a drag.
 */
public class AlarmCategoryListActivity extends BaseCommunityActivity {

    // AlarmCategoryAdapter opens a category with this request code.
    private static final int CATEGORY_REQUEST = 5;

    private String filter;
    private String imei;
    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private AlarmCategoryAdapter adapter;
    private List<AlarmCategoryListBean.AlarmCategoryItem> categories;
    /**
     * Stays -1 until the request is sent, so no result can match before then.
     */
    private int categoryRequestId = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alarm_category_list;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        // Both extras are passed unchanged to the request and the adapter; getStringExtra gives
        // null when an extra was not sent.
        filter = getIntent().getStringExtra("FILTER");
        imei = getIntent().getStringExtra("IMEI");
        titleView.setText(R.string.alarm);
        loadingView = findViewById(R.id.alarm_category_loading);
        emptyView = findViewById(R.id.alarm_category_empty);
        recyclerView = (RecyclerView) findViewById(R.id.alarm_category_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new TouchCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        // TouchCallback leaves starting a drag to its user: a long press on a row starts it.
        final GestureDetector longPress = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // findChildViewUnder takes coordinates within the list; a press between rows or
                // below the last row finds nothing and starts no drag.
                View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (row != null) {
                    touchHelper.startDrag(recyclerView.getChildViewHolder(row));
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // The detector only watches; returning false leaves scrolling and row clicks to
                // the list.
                longPress.onTouchEvent(e);
                return false;
            }
        });
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // From time 0, every alarm not yet read counts as new.
        categoryRequestId = service.requestAlarmCategories(CarOnlineApp.token.access_token, CarOnlineApp.account, 0,
                imei, filter, CarOnlineApp.getMapType());
    }

    @Override
    public void onResult(int requestId, Result result) {
        super.onResult(requestId, result);
        // Results from other APIs or other request ids, or results arriving while the screen
        // closes, stop here after the base class has seen them.
        if (isFinishing() || result.apiCode != 2575 || requestId != categoryRequestId) {
            return;
        }
        // On every failure path the empty view replaces the loading view.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            showList(false);
        } else if (result.statusCode == 1 && result.mResult != null) {
            categories = ((AlarmCategoryListBean) result.mResult).getData();
            // A success with no items shows the empty view and builds no adapter.
            showList(categories != null && !categories.isEmpty());
            if (categories != null && !categories.isEmpty()) {
                onDataReady();
            }
        } else {
            if (!TextUtils.isEmpty(result.errorMessage)) {
                Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
            }
            showList(false);
        }
    }

    @Override
    protected void onDataReady() {
        super.onDataReady();
        // A new adapter is built for each delivered list, so the rows always reflect this
        // categories list.
        adapter = new AlarmCategoryAdapter(this, imei, filter, categories);
        recyclerView.setAdapter(adapter);
    }

    /** The alarms read (removed) in a category no longer count as new there. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter is built only after a non-empty list arrives, so categories is non-null once
        // this check passes.
        if (requestCode != CATEGORY_REQUEST || resultCode != RESULT_OK || data == null || adapter == null) {
            return;
        }
        int position = data.getIntExtra("extra_alarm_category_position", -1);
        int count = data.getIntExtra("extra_alarm_deletion_count", 0);
        // Positions that are missing or outside the current list are ignored.
        if (position < 0 || position >= categories.size()) {
            return;
        }
        AlarmCategoryListBean.AlarmCategoryItem item = categories.get(position);
        // Alias rows count in alarm_num_alias and other rows in alarm_num; the lowered count stops
        // at 0, so 3 new alarms and 5 deletions give 0.
        if (item.isAlias()) {
            item.setAlarm_num_alias(Math.max(0, item.getAlarm_num_alias() - count));
        } else {
            item.setAlarm_num(Math.max(0, item.getAlarm_num() - count));
        }
        // Redraws only the changed row.
        adapter.notifyItemChanged(position);
    }

    private void showList(boolean hasItems) {
        // Loading always ends here, whatever the outcome.
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }
}
