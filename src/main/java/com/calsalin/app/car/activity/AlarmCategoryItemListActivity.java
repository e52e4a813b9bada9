/*
 * Shows one alarm category's alarms as a paged list that the user can pull to refresh, page
 * through and partly delete. After the service is ready, one first page is requested; only a
 * successful, non-empty first page creates the adapter. Later pulls ask for pages before or after
 * the first and last loaded alarm times and merge them into that adapter. onResult routes every
 * reply to the matching request by its stored request id and apiCode. Edit mode, the selection
 * flag and the running deletion count are kept here, and finish hands the count back to the
 * caller.
 */
package com.calsalin.app.car.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.alarm.AlarmItemAdapter;
import com.calsalin.app.car.bean.AlarmCategoryItemListBean;
import com.calsalin.app.car.bean.AlarmCategoryListBean;
import com.calsalin.app.framework.app.Result;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmCategoryItemListActivity extends BaseCommunityActivity implements
        PullToRefreshBase.OnRefreshListener2<RecyclerView>, AlarmItemAdapter.AlarmSelectionListener {

    /**
     * Page direction tokens sent with each list request; the time stamp they are paired with is
     * the edge of what is already loaded.
     */
    private static final String PAGE_TYPE_PRE = "pre";
    private static final String PAGE_TYPE_NEXT = "next";
    /**
     * Largest number of alarms asked for by each list request, whether it is the first page, a
     * refresh or a load-more.
     */
    private static final int PAGE_SIZE = 15;

    /**
     * Stays null until a successful, non-empty first page arrives; that same list then backs the
     * adapter.
     */
    List<AlarmCategoryItemListBean.AlarmCategoryItemData> alarmItems;
    private AlarmCategoryListBean.AlarmCategoryItem alarmCategoryItem;
    private PullToRefreshRecyclerView pullRefreshLayout;
    private RecyclerView recyclerView;
    private AlarmItemAdapter adapter;
    private View loadingLayout;
    private View emptyLayout;
    private TextView deleteButton;
    private View deleteLayout;
    private String loginType;
    private String imei;
    /**
     * The ids returned by the service for the latest request of each kind; onResult compares the
     * reply's id against them to tell replies apart.
     */
    private int initialRequestId;
    private int refreshRequestId;
    private int loadMoreRequestId;
    private int deleteRequestId;
    private View contentLayout;

    /**
     * Running total of alarms removed on this screen; it only grows, by the selected count of each
     * successful delete.
     */
    private int deletionCount;
    private int categoryPosition;

    private boolean editMode;
    private boolean hasSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Records one analytics event with a single key/value map each time the screen is created.
        trackPageView();
    }

    private void trackPageView() {

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("ev_function", "报警信息");

        MobclickAgent.onEvent(this, "ev_function", map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alarm_category_item_list_layout;
    }

    @Override
    protected void bindHeader() {

        super.bindHeader();

        // Flags are reset before the views are looked up, and the views must be found before
        // updateEditButton and updateDeleteButton run, since both read them.
        editMode = false;
        hasSelection = false;
        deletionCount = 0;

        loadingLayout = findViewById(R.id.loading_layout);
        emptyLayout = findViewById(R.id.empty_layout);
        deleteButton = (TextView) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);
        deleteLayout = findViewById(R.id.delete_layout);
        contentLayout = findViewById(R.id.content_layout);

        pullRefreshLayout = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view_wrap);

        // Puts the pull layout in BOTH mode, so a pull from the top and a pull from the bottom
        // each reach the listener below.
        needsPatternLock();
        setupLoadingLabels(pullRefreshLayout);
        pullRefreshLayout.setScrollingWhileRefreshingEnabled(true);
        pullRefreshLayout.setOnRefreshListener(this);

        recyclerView = pullRefreshLayout.getRefreshableView();
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(manager);

        updateEditButton();
        updateDeleteButton();
    }

    @Override
    public void finish() {

        // The result is set only when something was deleted; otherwise the caller gets the
        // platform's default cancelled result. For example, deleting 2 and then 3 alarms returns a
        // count of 5 with the category position.
        if (deletionCount > 0) {

            Intent intent = new Intent();

            intent.putExtra("extra_alarm_category_position", categoryPosition);
            intent.putExtra("extra_alarm_deletion_count", deletionCount);

            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Resetting the ids to -1 stops onResult from matching any later reply to a stored
        // request, as long as the service never returns -1 as an id.
        initialRequestId = -1;
        refreshRequestId = -1;
        loadMoreRequestId = -1;
        deleteRequestId = -1;
    }

    @Override
    protected void onViewsBound() {

        super.onViewsBound();

        Intent intent = getIntent();
        categoryPosition = intent.getIntExtra("extra_alarm_category_position", 0);
        loginType = intent.getStringExtra("extra_login_type");
        imei = intent.getStringExtra("extra_imei");
        alarmCategoryItem = intent.getParcelableExtra("extra_alarm_category_item");

        // The title shows the alias name for alias categories and the plain alarm type otherwise,
        // which matches how resolveAlarmTypeId picks the id.
        String category = alarmCategoryItem.isAlias() ? alarmCategoryItem.getAlarm_type_alias() : alarmCategoryItem.getAlarm_type();

        titleView.setText(category);
        optionView.setVisibility(View.VISIBLE);
        optionView.setTextColor(0xFFFFFFFF);
    }

    @Override
    public void onSelectionStateChanged(boolean hasSelection) {
        this.hasSelection = hasSelection;
        updateDeleteButton();
    }

    /**
     * Called back by the adapter when its list has become empty; the edit button is redrawn from
     * the current editMode.
     */
    @Override
    public void onListEmpty() {
        showEmpty();
        updateEditButton();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {
            case R.id.delete_btn:
                onDeleteClick();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onOptionClick() {

        super.onOptionClick();

        // Edit mode can only be toggled while the adapter holds items, so a tap before the first
        // page loads or on an empty list does nothing.
        if (adapter != null && adapter.getItemCount() > 0) {
            editMode = !editMode;
            updateEditButton();
            adapter.setSelectionMode(editMode);
        }
    }

    @Override
    protected void onDataReady() {

        super.onDataReady();

        // The adapter is built here only, from the first page, and every later page is merged into
        // it.
        adapter = new AlarmItemAdapter(this, alarmItems);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onServiceReady() {

        super.onServiceReady();

        showLoading();

        // The first page asks for the next page from a time stamp of 0, with no loaded edge yet.
        initialRequestId = requestPage(PAGE_TYPE_NEXT, 0);
    }

    @Override
    public void onResult(int requestId, Result result) {

        super.onResult(requestId, result);

        if (!isFinishing()) {

            // The pull spinner is stopped before any branch runs, so it also stops when the reply
            // is an error.
            if (pullRefreshLayout.isRefreshing()) {
                pullRefreshLayout.onRefreshComplete();
            }

            // A reply with status -10 is shown as a network failure and ends here, whatever
            // request it answers.
            if (result.statusCode == -10) {

                // a failed delete request only reports the error, a failed list request shows the empty view only when nothing is listed
                if (result.apiCode == 1017) {
                    Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else if (adapter == null || adapter.getItemCount() == 0) {
                    showEmpty();
                }

            } else if (result.apiCode == 2576) {

                // Only the first-page reply can switch between the empty and content views;
                // refresh and load-more replies just add items to the adapter.
                if (initialRequestId == requestId) {

                    if (result.success) {

                        AlarmCategoryItemListBean bean = (AlarmCategoryItemListBean) result.mResult;

                        if (bean == null) {
                            showEmpty();
                        } else {

                            alarmItems = bean.getData();

                            if (alarmItems == null || alarmItems.isEmpty()) {
                                showEmpty();
                            } else {
                                // The content view is shown before onDataReady attaches the
                                // adapter built from alarmItems.
                                showContent();
                                onDataReady();
                            }
                        }
                    } else {
                        showEmpty();
                    }

                } else if (loadMoreRequestId == requestId) {

                    if (result.success) {
                        AlarmCategoryItemListBean bean = (AlarmCategoryItemListBean) result.mResult;
                        // Load-more results are appended at the end, since they were requested
                        // with PAGE_TYPE_PRE from the last alarm's time.
                        adapter.addItems(bean);
                    }

                } else if (refreshRequestId == requestId) {

                    if (result.success) {
                        AlarmCategoryItemListBean bean = (AlarmCategoryItemListBean) result.mResult;
                        // Refresh results are put in front, since they were requested with
                        // PAGE_TYPE_NEXT from the first alarm's time.
                        adapter.addItemsFirst(bean);
                    }
                }
            } else if (result.apiCode == 1017) {

                if (result.statusCode == 1) {

                    // The selected count must be read before removeSelected drops those items from
                    // the adapter.
                    deletionCount += adapter.getSelectedCount();

                    adapter.removeSelected();
                    // Leaving edit mode by flipping the flag assumes a delete can only start while
                    // in edit mode, where the delete bar is visible.
                    editMode = !editMode;
                    hasSelection = false;
                    updateEditButton();
                    updateDeleteButton();

                } else {

                    // The server's message is shown if it has one; otherwise a generic failure
                    // text is shown.
                    if (!TextUtils.isEmpty(result.errorMessage)) {

                        Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {

        // The first loaded alarm's time is the edge to page from; if it is T, the request asks for
        // up to 15 items next to T.
        long timestamp = adapter.getFirstAlarmTime();
        refreshRequestId = requestPage(PAGE_TYPE_NEXT, timestamp);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {

        long timestamp = adapter.getLastAlarmTime();
        loadMoreRequestId = requestPage(PAGE_TYPE_PRE, timestamp);
    }

    private void onDeleteClick() {
        // Taps on the delete button do nothing without a selection; the button's grey colour shows
        // this.
        if (hasSelection) {
            showDeleteConfirmDialog();
        }
    }

    private int requestPage(String pageType, long timestamp) {

        // Every list request sends the current token and account, the device imei, the login type
        // and the map type, so only the direction and time stamp vary.
        return service.getAlarmCategoryItemList(CarOnlineApp.token.access_token, CarOnlineApp.account, timestamp, pageType,
                PAGE_SIZE, resolveAlarmTypeId(), imei, loginType, CarOnlineApp.getMapType());
    }

    private void updateEditButton() {
        // Edit mode shows a cancel label and the delete bar; leaving it shows the edit label and
        // hides the bar.
        if (editMode) {
            optionView.setText(R.string.alarm_cancel_btn_text);
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            optionView.setText(R.string.alarm_edit_btn_text);
            deleteLayout.setVisibility(View.GONE);
        }
    }

    private void updateDeleteButton() {
        if (hasSelection) {
            deleteButton.setTextColor(getResources().getColor(R.color.btn_enable_text_color));
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.btn_disable_text_color));
        }
    }

    private void showDeleteConfirmDialog() {

        final Dialog dialog = new Dialog(activity, R.style.Dialog);

        LayoutInflater inflater = LayoutInflater.from(activity);

        // The dialog view is inflated with no parent, and the window is then laid out as a
        // full-width sheet at the bottom of the screen.
        View rootView = inflater.inflate(R.layout.dialog_alarm_ensure_read, null);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Clearing the decor view's padding lets the MATCH_PARENT width reach both screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wl);
        dialog.setContentView(rootView);

        TextView messageView = (TextView) rootView.findViewById(R.id.message1);

        // The ids are captured when the dialog opens, so confirming deletes the alarms that were
        // selected at that moment.
        final ArrayList<String> selectedIds = adapter.getSelectedIds();

        // The confirm message is filled in with the number of selected ids, e.g. 3 when three
        // alarms are ticked.
        String message = String.format(getResources().getString(R.string.ensure_read_dialog), selectedIds.size());

        messageView.setText(message);

        View btnEnsure = rootView.findViewById(R.id.ensureBtn);

        btnEnsure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }

                // The delete reply comes back through onResult with apiCode 1017; the list and
                // counters change only on a status of 1.
                deleteRequestId = service.deleteAlarms(CarOnlineApp.token.access_token, CarOnlineApp.account, selectedIds);
            }
        });

        View btnCancel = rootView.findViewById(R.id.cancleBtn);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

    }

    protected void needsPatternLock() {
        pullRefreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    // alias categories are requested without a type id
    private int resolveAlarmTypeId() {

        return alarmCategoryItem.isAlias() ? -1 : alarmCategoryItem.getAlarm_type_id();
    }

    private void setupLoadingLabels(PullToRefreshBase refreshBase) {

        // The first proxy sets the header labels shown on a pull-down; the second sets the footer
        // labels shown on a pull-up. Both use the same refreshing and release text and the same
        // loading drawable.
        ILoadingLayout startLabels = refreshBase.getLoadingLayoutProxy(true, false);

        startLabels.setPullLabel(getResources().getString(R.string.pull_to_refresh));
        startLabels.setRefreshingLabel(getResources().getString(R.string.loading_now));
        startLabels.setReleaseLabel(getResources().getString(R.string.release_to_load));
        startLabels.setLoadingDrawable(refreshBase.getResources().getDrawable(R.drawable.loading_drawable));

        ILoadingLayout endLabels = refreshBase.getLoadingLayoutProxy(false, true);

        endLabels.setPullLabel(getResources().getString(R.string.load_more));
        endLabels.setRefreshingLabel(getResources().getString(R.string.loading_now));
        endLabels.setReleaseLabel(getResources().getString(R.string.release_to_load));
        endLabels.setLoadingDrawable(refreshBase.getResources().getDrawable(R.drawable.loading_drawable));
    }
}
