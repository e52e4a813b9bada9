/*
 * Shows the signed-in account's devices in an expandable list grouped by group_id, with
 * all/online/offline tabs, a text filter, an optional server search and a draggable sub-account
 * tree above the list. onCreate seeds the list from the per-account caches in AppUtils, starts
 * DeviceService and, through MessageHandler, runs a repeating refresh; the service's replies
 * arrive in onResult, which routes each one by apiCode and by the request id saved when it was
 * sent. The AppUtils and CarOnlineApp caches are shared state: tree clicks, refreshes and searches
 * rewrite them, while devices, deviceStates and the selected tab decide what DeviceAdapter shows.
 * Leaving the screen sets RESULT_CODE with an Intent carrying clickedImei and whether the current
 * sub-account differs from the one at entry.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tree.list.adapter.TreeListAdapter;
import com.tree.list.adapter.TreeNode;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.ValueRange;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.TbMainActivity;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.car.widget.SubAccountTreeAdapter;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.framework.widget.ObservableListView;
import com.calsalin.app.framework.widget.ScrollState;
import com.calsalin.app.framework.widget.ScrollViewCallbacks;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarListActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener,
		ExpandableListView.OnScrollListener,
		ExpandableListView.OnChildClickListener,
		DeviceService.FenceCallback, ScrollViewCallbacks {

    /**
     * Result code returned to the caller
     */
    public static final int RESULT_CODE = 1638;

    /**
     * MessageHandler handles all three. MSG_REFRESH reschedules itself, so resumeRefresh,
     * pauseRefresh and refreshNow remove queued copies first to keep a single refresh loop.
     */
    private static final int MSG_REFRESH = 1; // periodic refresh
    private static final int MSG_SEARCH = 100; // search request
    private static final int MSG_FINISH = 200; // return to caller

    private ListView treeView;
    private TreeListAdapter treeAdapter;

    private ImageButton leftButton;
    private ImageButton extraButton;
    private ImageButton rightButton;

    private ObservableListView deviceListView;
    private DeviceAdapter adapter;

    private View titleBar;
    private InputMethodManager inputMethodManager;
    private DeviceService deviceService;

    /**
     * Devices of the current sub-account. Reply handlers and tree clicks replace the whole list
     * rather than editing it, so the adapter is handed a fresh list each time.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<DeviceState> deviceStates = new ArrayList<DeviceState>();
    /**
     * Base list for the text filter, chosen from the selected tab. On the All tab it is the same
     * object as devices, not a copy.
     */
    private ArrayList<Device> filteredDevices = new ArrayList<Device>();

    private ClearEditView searchEdit;
    /**
     * Static, so it outlives this instance. onResult only accepts a search reply whose tag equals
     * the latest id, so replies to earlier searches are dropped.
     */
    private static int searchRequestId;

    private LoadingDialog loadingDialog;

    private TextView titleText;
    private LinearLayout topBar;
    private LinearLayout allDeviceLayout,onlineDeviceLayout,offlineDeviceLayout;
    private LinearLayout subAccountLayout;
    private TextView allCountText,onlineCountText,offlineCountText;
    private TextView currentAccountText;

    private Handler handler;

    private CheckBox searchAllCheckBox;
    /**
     * Either 0 or 1. It is passed as the last argument to searchDevices and is kept in step with
     * the check box and the search_all preference.
     */
    private static int  searchAllFlag = 0;
    private int subAccountRequestId;
    /**
     * Sub-account id at entry. Every exit compares it with AppUtils.currentSubAccount.id to fill
     * isSubAccountChange.
     */
    private String currentSubAccountId;
    /**
     * This id and the three below each match exactly one kind of reply in onResult. Setting one to
     * -1 (as the loading dialog's cancel does for subAccountRequestId) makes a late reply match
     * nothing.
     */
    private int customerRequestId;
    private int stateRequestId;
    private int secondStateRequestId;
    private int accountListRequestId;
    int screenWidth;
    int screenHeight;


    int lastRawX, lastRawY;

    /**
     * Set when a tree click had to fetch data. The next grouped or plain state reply copies
     * pendingSubAccount into the current sub-account and clears this flag.
     */
    private boolean subAccountSwitching = false;

    /**
     * With childIndex, the last child clicked in the device list; -1 means none. onChildClick
     * compares against them so that repeat clicks on the same row skip the redraw.
     */
    private int groupIndex = -1;

    private int childIndex = -1;
    private boolean showAllDevices;

    /**
     * Sub-account chosen in the tree but not yet current. It becomes current either at once (data
     * cached) or when its state reply arrives.
     */
    private SubAccount pendingSubAccount;
    private String expireTip;

    /**
     * Both maps go from request id to the sub-account id the request was sent for:
     * pendingPlainRequests for requestDeviceStates, pendingRequests for requestGroupedDevices.
     * onResult removes an entry when its reply arrives, so each reply is applied once.
     */
    private HashMap<Integer, String> pendingPlainRequests = new HashMap<Integer, String>();
    private HashMap<Integer, String> pendingRequests = new HashMap<Integer, String>();

    private int visibleCount = -1;
    /**
     * Flat node list for the tree: an entry with id and pid 0 for the main account, then each
     * cached sub-account with its parsed id and pid.
     */
    private List<ValueRange> groupItems = new ArrayList<ValueRange>();
    /**
     * Id of the account last clicked in the tree; 0 is the main account. Fetched sub-accounts get
     * it as their pid, and the Enter handler uses 0 to allow a server search.
     */
    private int selectedSubAccountId = 0;
    /**
     * firstLayout makes refreshAccountTree decide panel visibility only once; treeNeedsInit makes
     * it build the tree adapter only once; needSaveHeights makes onTouch capture heights on the
     * first press only.
     */
    private boolean firstLayout = true;
	private boolean treeNeedsInit = true;
	/**
	 * When false, refreshAccountTree neither rebuilds groupItems nor pushes data to the tree. A
	 * tree click sets it from the node's needsReload.
	 */
	private boolean showMainAccount = true;
	private boolean needSaveHeights = true;
	/**
	 * Heights captured by the global layout listeners. titleBarHeight is the title animation's
	 * full height, and the expanded heights are what relayoutViews and the end of a drag restore.
	 */
	private int titleBarHeight;
	private int topBarHeight;
	private int listExpandedHeight;
	private int titleBarExpandedHeight;
	/**
	 * Account highlighted in the tree; -1 until a current sub-account exists. It is passed to the
	 * tree adapter on every refresh.
	 */
	private int selectedAccountId = -1;
	private String searchHistory;
	private View separatorView;
	/**
	 * Separator position and finger movement during a drag, updated by onTouch on each move and
	 * read at release.
	 */
	private int dragTop;
	private int dragDeltaX;
	private int dragDeltaY;
	/**
	 * searching is true while the text filter holds matching input, or after the error reply whose
	 * message matches the fixed literal in onResult; refresh replies then only notify the adapter
	 * instead of swapping its data. searchTriggered records an Enter with a non-empty key.
	 */
	private boolean searching = false;
	private boolean searchTriggered = false;
	/**
	 * Set by the title bar animations: animating while one runs, titleExpanded for the state
	 * reached when it ends.
	 */
	private boolean animating = false;
	private boolean titleExpanded = true;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a restore the method returns right after super.onCreate, leaving views, handler and
		// service unset.
		if (isRestored()) {
			return;
		}

		PrefUtils.init(CarListActivity.this);
		// Reset so that MSG_FINISH reads an empty Device until a row tap stores the tapped one.
		CarOnlineApp.selectedDevice = new Device();

        HashMap<String, String> picMap = new HashMap<String, String>();
        // Reports a function event with this screen's label to the analytics library.
        picMap.put("ev_function", "车辆列表");
        MobclickAgent.onEvent(this, "ev_function", picMap);
		// The entry sub-account id is kept as a string for the exit comparison and parsed as the
		// tree's initial highlight.
		if (AppUtils.currentSubAccount != null) {
			currentSubAccountId = AppUtils.currentSubAccount.id;
			selectedAccountId = Integer.parseInt(AppUtils.currentSubAccount.id);
		}
		setContentView(R.layout.activity_car_list);

        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize needs HONEYCOMB_MR2 (API 13) or later; older platforms fall back to the
        // deprecated getWidth and getHeight.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else  {
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        }
		// The saved search text is applied to the search box only after its listeners are attached
		// further down, so restoring it runs the text filter.
		searchHistory = PrefUtils.getString("search_history","");
		// Called only to fill the expireTip cache that the device rows read; the return value is
		// ignored here.
		getExpireTip();
		separatorView = findViewById(R.id.v_seperator);
		separatorView.setOnTouchListener(this); // 用户点击分隔栏拖拽显示区域

		subAccountLayout = (LinearLayout) findViewById(R.id.ll_subaccount);
		currentAccountText = (TextView) findViewById(R.id.tv_current_account);
		if (AppUtils.currentSubAccount != null) {
			currentAccountText.setText(AppUtils.currentSubAccount.showname);
		}
		treeView = (ListView) findViewById(R.id.id_tree);
		subAccountLayout.setVisibility(View.GONE);
		separatorView.setVisibility(View.GONE);
		titleBar = findViewById(R.id.titlebar);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		deviceListView = (ObservableListView) findViewById(R.id.list);
		deviceListView.setScrollViewCallbacks(this); // 设置滑动监听
		deviceListView.setOnScrollListener(this);
		adapter = new DeviceAdapter(this);
		deviceListView.setAdapter(adapter);
		deviceListView.setOnChildClickListener(this);
		// Copies the cached lists of the current sub-account into this screen's lists. An empty id
		// returns from onCreate here, before the counts, search box and service are set up. Any
		// exception, such as addAll on a group with no cached entry, is swallowed and the list
		// starts empty.
		try{
			if (AppUtils.currentSubAccount != null) {
				if (StringUtils.isEmpty(AppUtils.currentSubAccount.id)) {
					return;
				}
				devices.clear();
				devices.addAll(AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id));
				deviceStates.clear();
				ArrayList<DeviceState> deviceState = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
				if (deviceState != null) {
					deviceStates.addAll(deviceState);
				}
			}
		}catch(Exception e){

		}

		// setDevices rebuilds the groups, so every group is expanded afterwards to show its
		// devices.
		adapter.setDevices(devices);
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			deviceListView.expandGroup(i);
		}

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.car_list);

		topBar = (LinearLayout) findViewById(R.id.ll_top_bar);
		allCountText = (TextView) findViewById(R.id.tv_allDeviceVew_sub);
		onlineCountText = (TextView) findViewById(R.id.tv_allDeviceOnVew_sub);
		offlineCountText = (TextView) findViewById(R.id.tv_allDeviceOffVew_sub);
		allDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceVew);
		onlineDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceOnVew);
		offlineDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceOffVew);

		allDeviceLayout.setOnClickListener(this);
		onlineDeviceLayout.setOnClickListener(this);
		offlineDeviceLayout.setOnClickListener(this);
		// The All tab starts selected; the selected flags of the three tabs are what
		// afterTextChanged, updateCounts and onResult check to pick the shown list.
		allDeviceLayout.setSelected(true);
		onlineDeviceLayout.setSelected(false);
		offlineDeviceLayout.setSelected(false);
		showAllDevices = true;

		try {
			// For the combined API on the main account (id 0), the server totals are shown when
			// nonzero; otherwise counts are computed locally. Example: 10 devices, 6 with state 0
			// or 1 and 4 with another or no state give (10), (6) and (4), since the two filters
			// are complements.
			if (CarOnlineApp.useCombinedApi && Integer.valueOf(currentSubAccountId) == 0 && CarOnlineApp.totalDeviceCount != 0) {
				allCountText.setText("(" + Integer.toString(CarOnlineApp.totalDeviceCount) + ")");
				onlineCountText.setText("(" + Integer.toString(CarOnlineApp.onlineDeviceCount) + ")");
				offlineCountText.setText("(" + Integer.toString(CarOnlineApp.offlineDeviceCount) + ")");
			} else {
				String allDevices = Integer.toString(devices.size());
				allCountText.setText("(" + allDevices + ")");
				String onlineDevices = Integer.toString(filterOnline(devices).size());
				onlineCountText.setText("(" + onlineDevices + ")");
				String offlineDevices = Integer.toString(filterOffline(devices).size());
				offlineCountText.setText("(" + offlineDevices + ")");
			}
		}catch(Exception e){

		}
		searchAllCheckBox = (CheckBox) findViewById(R.id.cbox_searchall);
        // The search-all option is hidden by a global setting and also for the account named by
        // the fixed literal checked here and elsewhere.
        if (CarOnlineApp.hideSearchAll) {
            searchAllCheckBox.setVisibility(View.GONE);
        }
        if (CarOnlineApp.account.equals("体验用户")) {
            searchAllCheckBox.setVisibility(View.GONE);
        }

		// Search-all always starts off on entry, in the preference, the check box and the flag.
		PrefUtils.putBoolean("search_all", false);
        searchAllCheckBox.setChecked(false);
        searchAllFlag = 0;
        // Mirrors the check state into searchAllFlag and the search_all preference. The setChecked
        // calls inside repeat the current state, and CompoundButton only notifies on a change, so
        // they do not re-enter this listener.
        searchAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
					searchAllFlag = 0;
					searchAllCheckBox.setChecked(false);
					PrefUtils.putBoolean("search_all", false);
                }else{
					searchAllFlag = 1;
					searchAllCheckBox.setChecked(true);
					PrefUtils.putBoolean("search_all", true);
                }
            }
        });
        searchEdit = (ClearEditView) findViewById(R.id.autoShowTvList);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter key-down, hides the keyboard and saves a non-empty key as history.
                // MSG_SEARCH is sent only when search-all is checked or, with the combined API,
                // the main account (0) is selected; otherwise only the local filter in
                // afterTextChanged applies. Returning false leaves the event to the view.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    String key = searchEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(key)) {
						PrefUtils.putString("search_history", key);
						searchTriggered = true;
						if (searchAllCheckBox.isChecked() || (CarOnlineApp.useCombinedApi && selectedSubAccountId == 0)) {
                            Message message = handler.obtainMessage();
                            message.what = MSG_SEARCH;
                            message.obj = key;
                            handler.sendMessage(message);
                        }
                    }
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @SuppressLint("DefaultLocale")
			@Override
            public void afterTextChanged(Editable s) {
                // Picks the base list for the selected tab. If no tab is selected, filteredDevices
                // keeps its previous value.
                if (allDeviceLayout.isSelected()) {
                    filteredDevices = devices;
                } else if (onlineDeviceLayout.isSelected()) {
                    filteredDevices = filterOnline(devices);
                } else if (offlineDeviceLayout.isSelected()) {
                    filteredDevices = filterOffline(devices);
                }

                // Empty text or an empty base list clears all search state and the saved history.
                // The shown list is rebuilt from the tab only when the hint contains the
                // search_key string; the keyboard is hidden either way.
                if (StringUtils.isEmpty(s.toString()) || filteredDevices == null || filteredDevices.size() <= 0) {
					searchTriggered = false;
                	searchAllCheckBox.setChecked(false);
					searchAllFlag = 0;
					PrefUtils.putBoolean("search_all", false);
					PrefUtils.putString("search_history", "");
					searching = false;
                	 if (searchEdit.getHint().toString().contains(getString(R.string.search_key))) {
						 if(allDeviceLayout.isSelected())
                        {
                            adapter.setDevices(devices);
                        }else if(onlineDeviceLayout.isSelected()){
                            adapter.setDevices(filterOnline(devices));
                        }else if(offlineDeviceLayout.isSelected()){
                            adapter.setDevices(filterOffline(devices));
                        }
						 int groupCount = adapter.getGroupCount();
						 for (int i = 0; i < groupCount; i++) {
							 deviceListView.expandGroup(i);
						 }
                     }
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                } else {
					// Case-insensitive substring match on name or number. Example: typing "ab"
					// matches a device named "CAB-1" because both sides are lowercased. Groups are
					// expanded only when something matched.
					searching = true;
					ArrayList<Device> devs = new ArrayList<Device>();
                    for (Device d : filteredDevices) {
                        if (d.name.toLowerCase().contains(s.toString().toLowerCase()) ||
                                d.number.toLowerCase().contains(s.toString().toLowerCase())) {
                            devs.add(d);
                        }
                    }
					adapter.setDevices(devs);
                    adapter.notifyDataSetChanged();
					if (devs.size() > 0) {
						int groupCount = adapter.getGroupCount();
						for (int i = 0; i < groupCount; i++) {
							deviceListView.expandGroup(i);
						}
					}
                }
            }
        });
        // Setting the text runs afterTextChanged, so the restored history filters the list at
        // once.
        if (!StringUtils.isEmpty(searchHistory)) {
			searchEdit.setText(searchHistory);
		}

        // The extra button is hidden but still wired to refreshNow through onClick; the right
        // button is invisible and has no listener.
        extraButton = (ImageButton) findViewById(R.id.image_button);
		extraButton.setVisibility(View.GONE);
        extraButton.setBackgroundResource(R.drawable.icon_9);
        extraButton.setOnClickListener(this);
        rightButton = (ImageButton) findViewById(R.id.right_button);
        rightButton.setVisibility(View.INVISIBLE);
        rightButton.setBackgroundResource(R.drawable.icon_10);
        leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);
		new FeedbackAgent(this).sync();
        // onServiceReady schedules MSG_REFRESH on this handler, so it is created before the
        // service starts.
        handler = new MessageHandler(this);
        deviceService = new DeviceService(this, this);
		deviceService.start();
		// 布局完成后记录一次各区域高度，并立即移除监听器
		topBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// topBarHeight feeds relayoutViews and the drag limit in onTouch.
				topBarHeight = topBar.getHeight();
				topBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		deviceListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
					// listExpandedHeight is what relayoutViews and the end of a drag use when
					// sizing the list.
					listExpandedHeight = deviceListView.getHeight();
					deviceListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		titleBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
					// The same first height becomes both the animation's full height and the
					// height restored after relayouts and drags.
					titleBarHeight = titleBar.getHeight();
					titleBarExpandedHeight = titleBar.getHeight();
					titleBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		// Deferred by 300 ms. relayoutViews, reached from here, uses topBarHeight and
		// titleBarExpandedHeight, which stay 0 until the layout listeners above have run.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshAccountTree();
			}
		}, 300);
	}

	/**
	 * Lays out the vertical chain sub-account panel, separator, title bar and list through
	 * RelativeLayout BELOW rules. The panel takes a quarter of the screen below the top bar and
	 * status bar: with screenHeight 1920, topBarHeight 150 and a 75 px status bar, it is
	 * (1920-225)/4 = 423 px after integer division.
	 */
	private void relayoutViews() {
		int headerHeight = topBarHeight + getStatusBarHeight();
		int otherViewsHeight = screenHeight-headerHeight;
		int height = otherViewsHeight / 4;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		subAccountLayout.setLayoutParams(lp);
		// Separator height is a fixed 20 dp, converted to pixels for this screen.
		LayoutParams lp_separateView = new LayoutParams(LayoutParams.MATCH_PARENT,
                StringUtils.dip2px(this, 20));
		lp_separateView.addRule(RelativeLayout.BELOW, R.id.ll_subaccount);
		separatorView.setLayoutParams(lp_separateView);
		LayoutParams lp_title = new LayoutParams(LayoutParams.MATCH_PARENT,
				titleBarExpandedHeight);
		lp_title.addRule(RelativeLayout.BELOW, R.id.v_seperator);
		titleBar.setLayoutParams(lp_title);
		LayoutParams lp_list = new LayoutParams(LayoutParams.MATCH_PARENT,
                separatorView.getHeight()+titleBarExpandedHeight + titleBarExpandedHeight
						+ listExpandedHeight + listExpandedHeight);
		lp_list.addRule(RelativeLayout.BELOW, R.id.titlebar);
		deviceListView.setLayoutParams(lp_list);


    }

    /**
     * Starts the monitor screen chosen by map type. The CLICKED imei and a level_set of 20 are
     * added only for a non-empty imei.
     */
    private void openMonitor(String imei) {
        Intent intent2 = new Intent();
        // Map type 3 uses the G monitor, 2 the O monitor, 4 the A monitor, 5 the T monitor, and
        // any other value the B monitor.
        if (CarOnlineApp.getMapType() == 3) {
            intent2.setClass(this, GMonitorActivity.class);
        } else if (CarOnlineApp.getMapType() == 2) {
            intent2.setClass(this, OMonitorActivity.class);
        } else if (CarOnlineApp.getMapType() == 4) {
            intent2.setClass(this, AMonitorActivity.class);
        } else if (CarOnlineApp.getMapType() == 5) {
            intent2.setClass(this, TMonitorActivity.class);
        } else {
            intent2.setClass(this, BMonitorActivity.class);
        }
        if (!StringUtils.isEmpty(imei)) {
            intent2.putExtra("CLICKED", imei);
            intent2.putExtra("level_set", 20);
        }
        startActivity(intent2);
    }

	/**
	 * 处理返回按钮按下，跟左上角返回按钮无异
	 */
    @Override
    public void onBackPressed() {
        // Gives the same result as the left button; clickedImei is empty here, unlike the extra
        // sent after a row tap.
        Intent it = new Intent();
        it.putExtra("clickedImei", "");
		if (currentSubAccountId.equals(AppUtils.currentSubAccount.id)) {
			it.putExtra("isSubAccountChange", false);
		} else {
			it.putExtra("isSubAccountChange", true);
		}
        setResult(RESULT_CODE, it);
        super.onBackPressed();
    }

	/**
	 * The three scroll callbacks are required by ScrollViewCallbacks and do nothing here.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	}

	/**
	 * 隐藏标题栏动画
	 */
	private void hideTitleBar() {
		// Animates the height from titleBarHeight to 0 over 300 ms, writing each frame's value
		// into the layout params and requesting layout so the list below moves up with it.
		ValueAnimator va = ValueAnimator.ofInt(new int[]{titleBarHeight, 0});
		va.setDuration(300L);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int h = ((Integer) valueAnimator.getAnimatedValue()).intValue();
				titleBar.getLayoutParams().height = h;
				titleBar.requestLayout();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				titleExpanded = false;
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		va.setTarget(titleBar);
		va.start();
	}

	/**
	 * 显示标题栏动画
	 */
	private void showTitleBar() {
		// Mirror of hideTitleBar: grows from 0 back to titleBarHeight, and titleExpanded becomes
		// true when the animation ends.
		ValueAnimator va = ValueAnimator.ofInt(new int[]{0, titleBarHeight});
		va.setDuration(300L);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int h = ((Integer) valueAnimator.getAnimatedValue()).intValue();
				titleBar.getLayoutParams().height = h;
				titleBar.requestLayout();
			}
		});
		va.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				titleExpanded = true;
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		va.setTarget(titleBar);
		va.start();
	}

	/**
	 * True only once onChildClick has stored both a group and a child.
	 */
	private boolean hasSelectedGroup() {
        return (groupIndex != -1 && childIndex != -1);
    }

	@Override
    public void onClick(View v) {
    	try{
        // Exceptions from any branch are printed and otherwise ignored.
        if (v == extraButton) {
			refreshNow();
        } else if (v == leftButton) {
        	Intent it = new Intent();
        	it.putExtra("clickedImei", "");
			if (currentSubAccountId.equals(AppUtils.currentSubAccount.id)) {
				it.putExtra("isSubAccountChange", false);
			} else {
				it.putExtra("isSubAccountChange", true);
			}
            setResult(RESULT_CODE, it);
            finish();
        } else if (v == allDeviceLayout) {
			// Leaving another tab clears search state. The tab flags are set before setText(""),
			// because the resulting afterTextChanged reads them to pick the list; setDevices then
			// sets the same tab's list again.
			if (!allDeviceLayout.isSelected()) {
				searching = false;
				searchTriggered = false;
			}
            allDeviceLayout.setSelected(true);
            onlineDeviceLayout.setSelected(false);
            offlineDeviceLayout.setSelected(false);
			searchEdit.setText("");
            showAllDevices = true;
            adapter.setDevices(devices);
        } else if (v == onlineDeviceLayout) {
			if (!onlineDeviceLayout.isSelected()) {
				searching = false;
				searchTriggered = false;
			}
            allDeviceLayout.setSelected(false);
            onlineDeviceLayout.setSelected(true);
            offlineDeviceLayout.setSelected(false);
			searchEdit.setText("");
            showAllDevices = false;
            adapter.setDevices(filterOnline(devices));
        } else if (v == offlineDeviceLayout) {
			if (!offlineDeviceLayout.isSelected()) {
				searching = false;
				searchTriggered = false;
			}
            allDeviceLayout.setSelected(false);
            onlineDeviceLayout.setSelected(false);
            offlineDeviceLayout.setSelected(true);
			searchEdit.setText("");
            showAllDevices = false;
            adapter.setDevices(filterOffline(devices));
        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	@Override
	public void onServiceReady() {
		// With an interval of zero or less nothing is scheduled here, though onResume's
		// resumeRefresh still sends one immediately.
		if (CarOnlineApp.monitorIntervalSeconds > 0) {
			// The delay is the interval converted to milliseconds.
			handler.sendEmptyMessageDelayed(MSG_REFRESH, CarOnlineApp.monitorIntervalSeconds * 1000);
		}
	}

	@Override
	public void onResult(int tag, Result result) {
    	// Any exception while handling a reply is printed and the reply is dropped.
    	try{
		// Status -10 is reported as a network error and 1 as success; success branches are chosen
		// by apiCode together with the saved request id, and any other status falls to the last
		// branch.
		if (result.statusCode == -10) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} else if (result.statusCode == 1) {
			// Grouped reply for a refresh or a sub-account switch; the id saved with the request
			// names the sub-account it belongs to. Devices and states go into the caches, devices
			// are indexed by imei, the tree is rebuilt and a pending switch is completed before
			// the states are merged.
			if (result.apiCode == 1818 &&
					pendingRequests.containsKey(tag)) {
				String id = pendingRequests.get(tag);
				pendingRequests.remove(tag);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<Device> respDevices = (ArrayList<Device>) map.get("devices");
				ArrayList<DeviceState> respStates = (ArrayList<DeviceState>)map.get("states");

				AppUtils.devicesByGroup.put(String.valueOf(id), respDevices);
				for (Device device : respDevices) {
					AppUtils.devicesByImei.put(device.imei, device);
				}
				refreshAccountTree();
				if (subAccountSwitching) {
					AppUtils.currentSubAccount.copySubAccount(pendingSubAccount);
					CarOnlineApp.userName = AppUtils.currentSubAccount.name;
					currentAccountText.setText(AppUtils.currentSubAccount.showname);
					subAccountSwitching = false;
				}

				AppUtils.deviceStatesByGroup.put(String.valueOf(id), respStates);
				syncStates(respStates);
				// The shown list changes only if the reply is for the current sub-account.
				// Example: sent for "5" but the user has since switched to "7": the caches for "5"
				// are updated and the screen is untouched. While searching, only a notify is done
				// so the results stay.
				if(id.equals(AppUtils.currentSubAccount.id)){
					devices = respDevices;
					deviceStates = respStates;
					if (searching) {
						adapter.notifyDataSetChanged();
					}
					else if(allDeviceLayout.isSelected()){
						adapter.setDevices(devices);
					}else if(onlineDeviceLayout.isSelected()){
						adapter.setDevices(filterOnline(devices));
					}else if(offlineDeviceLayout.isSelected()){
						adapter.setDevices(filterOffline(devices));
					}
					try{
					// Main account ("0") with nonzero server totals shows those, the same rule as
					// in onCreate and updateCounts.
					if (id.equals("0") && CarOnlineApp.totalDeviceCount != 0) {
						allCountText.setText("(" + Integer.toString(CarOnlineApp.totalDeviceCount) + ")");
						onlineCountText.setText("(" + Integer.toString(CarOnlineApp.onlineDeviceCount) + ")");
						offlineCountText.setText("(" + Integer.toString(CarOnlineApp.offlineDeviceCount) + ")");
					} else {
						allCountText.setText("(" + Integer.toString(devices.size()) + ")");
						onlineCountText.setText("(" + Integer.toString(filterOnline(devices).size()) + ")");
						offlineCountText.setText("(" + Integer.toString(filterOffline(devices).size()) + ")");
					}
					}catch(Exception e){

					}

					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				 }
				} else if (result.apiCode == 1833 &&
						tag == searchRequestId) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<Device> devs = (ArrayList<Device>) map.get("devices");
				ArrayList<DeviceState> states = (ArrayList<DeviceState>) map.get("states");
				int size = devs.size();
				for (int i = 0; i < size; i++) {
					devs.get(i).state = states.get(i);
				}

				for (Device device : devs) {
					AppUtils.devicesByImei.put(device.imei, device);
				}
				adapter.setDevices(devs);
				adapter.notifyDataSetChanged();
				if (devs.size() > 0) {
					int groupCount = adapter.getGroupCount();
					for (int i = 0; i < groupCount; i++) {
						deviceListView.expandGroup(i);
					}
				}
			} else if (result.apiCode == 1851 &&
					customerRequestId == tag) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) map.get("subAccounts");
				if (subAccounts != null) {
					for (SubAccount account: subAccounts) {
						if (account != null) {
							account.pid = String.valueOf(selectedSubAccountId);
						}
					}
					AppUtils.subAccounts.addAll(subAccounts);
				}
				devices = (ArrayList<Device>) map.get("devices");
				AppUtils.devicesByGroup.put(String.valueOf(CarOnlineApp.searchCustomerId), devices);
				for (Device device : devices) {
					AppUtils.devicesByImei.put(device.imei, device);
				}
				if (CarOnlineApp.useCombinedApi) {
					secondStateRequestId = deviceService.requestGroupedDevices(CarOnlineApp.selectedDevice.customer_name,
							CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
				} else {
					stateRequestId = deviceService.requestDeviceStates(CarOnlineApp.selectedDevice.customer_name,
							CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
				}
			} else if (result.apiCode == 1818 &&
					secondStateRequestId == tag) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<DeviceState> states = (ArrayList<DeviceState>) map.get("states");
				AppUtils.deviceStatesByGroup.put(String.valueOf(CarOnlineApp.searchCustomerId), states);
				syncStates(states);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Message message = handler.obtainMessage();
				message.what = MSG_FINISH;
				handler.sendMessage(message);
			} else if (result.apiCode == 1005 &&
					stateRequestId == tag) {
				ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
				AppUtils.deviceStatesByGroup.put(String.valueOf(CarOnlineApp.searchCustomerId), deviceStates);
				syncStates(deviceStates);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Message message = handler.obtainMessage();
				message.what = MSG_FINISH;
				handler.sendMessage(message);
			} else if (result.apiCode == 1851 &&
					subAccountRequestId == tag) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) map.get("subAccounts");
				if (subAccounts != null) {
					for (SubAccount account: subAccounts) {
						if (account != null) {
							account.pid = String.valueOf(selectedSubAccountId);
						}
					}
					AppUtils.subAccounts.addAll(subAccounts);
				}
				devices = (ArrayList<Device>) map.get("devices");
				AppUtils.devicesByGroup.put(String.valueOf(selectedSubAccountId), devices);
				for (Device device : devices) {
					AppUtils.devicesByImei.put(device.imei, device);
				}
				refreshAccountTree();
				// Skipped for the account named by the fixed literal, which never sends state
				// requests from this screen.
				if (!CarOnlineApp.account.equals("体验用户") && (pendingSubAccount != null || devices != null)) {
					subAccountSwitching = true;
					if (CarOnlineApp.useCombinedApi) {
						int deviceStateId = deviceService.requestGroupedDevices(pendingSubAccount.name,
								CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						pendingRequests.put(deviceStateId, pendingSubAccount.id);
					} else {
						int deviceStateId = deviceService.requestDeviceStates(pendingSubAccount.name,
								CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						pendingPlainRequests.put(deviceStateId, pendingSubAccount.id);
					}
				}
			} else if (result.apiCode == 1002 &&
					accountListRequestId == tag) {
				HashMap<String,Object> map = new HashMap<String,Object>();
				map = (HashMap<String, Object>) result.mResult;
				ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) map.get("subAccounts");
				if (CarOnlineApp.useCombinedApi) {
					resetAccountCache(subAccounts);
					 if (!CarOnlineApp.account.equals("体验用户")) {
						 int deviceStateId = deviceService.requestGroupedDevices(CarOnlineApp.userName, CarOnlineApp.account,
						     CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
					     pendingRequests.put(deviceStateId, String.valueOf(AppUtils.currentSubAccount.id));
					 }
				} else {
					initAccountData((ArrayList<Device>) map.get("devices"), subAccounts);
					devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
					if (!CarOnlineApp.account.equals("体验用户")) {
						int deviceStateId = deviceService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
						    CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						pendingPlainRequests.put(deviceStateId, String.valueOf(AppUtils.currentSubAccount.id));
					}
				}
			} else if (result.apiCode == 1005 &&
					pendingPlainRequests.containsKey(tag)) {
				String id = pendingPlainRequests.get(tag);
				pendingPlainRequests.remove(tag);
				if (subAccountSwitching) {
					AppUtils.currentSubAccount.copySubAccount(pendingSubAccount);
					CarOnlineApp.userName = AppUtils.currentSubAccount.name;
					currentAccountText.setText(AppUtils.currentSubAccount.showname);
					subAccountSwitching = false;
				}

				deviceStates = (ArrayList<DeviceState>) result.mResult;
				AppUtils.deviceStatesByGroup.put(String.valueOf(id), deviceStates);
				syncDeviceStates();
				if (searching) {
					adapter.notifyDataSetChanged();
				}
				else if(allDeviceLayout.isSelected()){
					adapter.setDevices(devices);
				}else if(onlineDeviceLayout.isSelected()){
					adapter.setDevices(filterOnline(devices));
				}else if(offlineDeviceLayout.isSelected()){
					adapter.setDevices(filterOffline(devices));
				}
				try{
					String allDev = Integer.toString(devices.size());
					allCountText.setText("(" + allDev + ")");

					String onlineDev = Integer.toString(filterOnline(devices).size());
					onlineCountText.setText("(" + onlineDev + ")");

					String offlineDev = Integer.toString(filterOffline(devices).size());
					offlineCountText.setText("(" + offlineDev + ")");
				}catch(Exception e){

				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// Only an error message equal to the fixed literal sets searching, which makes later
			// refresh replies notify the adapter instead of replacing its data.
			if (!StringUtils.isEmpty(result.errorMessage)
					&& result.errorMessage.equals("账号下没有设备")) {
				searching = true;
			}
		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	/**
	 * Empties every shared cache and stores the given sub-accounts with pid "0". Unlike
	 * initAccountData, it neither sets the current sub-account nor caches any devices, leaving
	 * those to the grouped reply that follows.
	 */
	private void resetAccountCache(ArrayList<SubAccount> subAccounts) {
		if (AppUtils.subAccounts == null) {
		    AppUtils.subAccounts = new ArrayList<SubAccount>();
		}
		AppUtils.subAccounts.clear();
		if (subAccounts != null) {
			for (SubAccount subAccount : subAccounts) {
				if (subAccount != null) {
					subAccount.pid = "0";
				}
			}
		    AppUtils.subAccounts.addAll(subAccounts);
		}
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();
	}

	/**
	 * Makes the main account current with id and pid "0", caches devs under it and indexes each by
	 * imei; devs must not be null because it is iterated.
	 */
	private void setMainAccountDevices(ArrayList<Device> devs) {
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;
		AppUtils.devicesByGroup.put(
				AppUtils.currentSubAccount.id, devs);
		for (Device device : devs) {
			AppUtils.devicesByImei.put(device.imei, device);
		}
	}

	/**
	 * Clears every shared cache before filling it, so no group from an earlier account survives.
	 * The main account becomes current, sub-accounts get pid "0", and devs, which must not be
	 * null, is cached under "0" and indexed by imei.
	 */
	private void initAccountData(ArrayList<Device> devs, ArrayList<SubAccount> subAccounts) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}
		AppUtils.subAccounts.clear();
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();

		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;

		if (subAccounts != null) {
			for (SubAccount subAccount : subAccounts) {
				if (subAccount != null) {
					subAccount.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(subAccounts);
		}
		AppUtils.devicesByGroup.put(
				AppUtils.currentSubAccount.id, devs);
		for (Device device : devs) {
			AppUtils.devicesByImei.put(device.imei, device);
		}
	}

	/**
	 * For each incoming state whose imei is indexed, the device gets the new state object, which
	 * is changed to carry the old state's address, oldLat and oldLng. Example: an old address "X"
	 * is kept after a refresh; a device with no prior state gets "" and 0, 0. States for unknown
	 * imeis are ignored.
	 */
	private void syncDeviceStates() {
		if (AppUtils.devicesByImei == null || deviceStates == null) return;
		for (DeviceState state:deviceStates) {
			if (state != null &&
					AppUtils.devicesByImei.containsKey(state.imei)) {
				Device device = AppUtils.devicesByImei.get(state.imei);
				DeviceState oldState = device.state;
				String oldAddress = "";
				double oldLat = 0, oldLng = 0;
				if (oldState != null) {
					oldAddress = oldState.address;
					oldLat = oldState.oldLat;
					oldLng = oldState.oldLng;
				}
				device.state = state;
				device.state.address = oldAddress;
				device.state.oldLat = oldLat;
				device.state.oldLng = oldLng;
			}
		}
	}

	/**
	 * Same merge as syncDeviceStates, applied to the given list instead of the deviceStates field.
	 */
	private void syncStates(ArrayList<DeviceState> states) {
		if (AppUtils.devicesByImei == null || states == null) return;
		for (DeviceState state:states) {
			if (state != null &&
					AppUtils.devicesByImei.containsKey(state.imei)) {
				Device device = AppUtils.devicesByImei.get(state.imei);
				DeviceState oldState = device.state;
				String oldAddress = "";
				double oldLat = 0, oldLng = 0;
				if (oldState != null) {
					oldAddress = oldState.address;
					oldLat = oldState.oldLat;
					oldLng = oldState.oldLng;
				}
				device.state = state;
				device.state.address = oldAddress;
				device.state.oldLat = oldLat;
				device.state.oldLng = oldLng;
			}
		}
	}

    private void refreshAccountTree() {
    	 if (showMainAccount) {
			 // The main account is always the first node, with id and pid 0; sub-account ids and
			 // pids must parse as integers or the exception reaches the caller.
			 groupItems.clear();
			 groupItems.add(new ValueRange(0, 0,
					 CarOnlineApp.account, CarOnlineApp.token.name));
			 if (AppUtils.subAccounts != null && !AppUtils.subAccounts.isEmpty()) {
				 for (int i = 0; i < AppUtils.subAccounts.size(); i ++) {
					 String id = AppUtils.subAccounts.get(i).id;
					 String pid = AppUtils.subAccounts.get(i).pid;
					 String name = AppUtils.subAccounts.get(i).name;
					 String showname = AppUtils.subAccounts.get(i).showname;
					 int idLocal = Integer.valueOf(id);
					 int pidLocal = Integer.valueOf(pid);
					 groupItems.add(new ValueRange(idLocal, pidLocal, name, showname));
				 }
			 }
		 }
		 // Panel visibility is decided once: hidden with no sub-accounts, otherwise shown and
		 // sized by relayoutViews.
		 if (firstLayout) {
             if (AppUtils.subAccounts == null || AppUtils.subAccounts.isEmpty()) {
				 subAccountLayout.setVisibility(View.GONE);
				 separatorView.setVisibility(View.GONE);
			 } else {
				 subAccountLayout.setVisibility(View.VISIBLE);
				 separatorView.setVisibility(View.VISIBLE);
				 relayoutViews();
			 }
			 firstLayout = false;
		 }
		if (!treeNeedsInit) {
			if(showMainAccount)
			   {
					try {
						// The value 10 is the same one passed to the adapter's constructor below.
						treeAdapter.setData(groupItems, 10, selectedSubAccountId);
						treeAdapter.setSelectedId(selectedAccountId);
					} catch (Exception e) {
						e.printStackTrace();
					}
			   }
		 } else {
			try {
				// Built once; later calls only call setData. The constructor can throw
				// IllegalAccessException, which is caught below and leaves treeNeedsInit true so
				// the next call tries again.
				treeAdapter = new SubAccountTreeAdapter<ValueRange>(treeView, this, groupItems, 10);
				treeAdapter.setSelectedId(selectedAccountId);
				treeAdapter.setOnTreeNodeClickListener(new TreeListAdapter.OnTreeNodeClickListener() {

				@Override
				public void onClick(final TreeNode currentTreeItem, int position) {
					selectedAccountId = currentTreeItem.getId();
					searching = false;
					searchTriggered = false;
					// Whether later tree refreshes rebuild groupItems now depends on the clicked
					// node.
					showMainAccount = currentTreeItem.needsReload();
					int accountId = currentTreeItem.getId();
					selectedSubAccountId = accountId;
					pendingSubAccount = new SubAccount();
					pendingSubAccount.id = String.valueOf(selectedSubAccountId);
					pendingSubAccount.pid = String.valueOf(currentTreeItem.getPid());
					pendingSubAccount.name = currentTreeItem.getName();
					pendingSubAccount.showname = currentTreeItem.getShowName();
					// If the account's devices are cached the switch happens at once and the
					// counts are updated. Otherwise a loading dialog with a 30-second timeout is
					// shown and the sub-account's devices are requested; the switch finishes in
					// onResult.
					if (AppUtils.devicesByGroup.containsKey(
							String.valueOf(selectedSubAccountId))) {
						AppUtils.currentSubAccount.copySubAccount(pendingSubAccount);
						CarOnlineApp.userName = AppUtils.currentSubAccount.name;
						currentAccountText.setText(AppUtils.currentSubAccount.showname);
						treeAdapter.setSelectedId(selectedAccountId);
						devices = AppUtils.devicesByGroup.get(
								String.valueOf(selectedSubAccountId));
						deviceStates = AppUtils.deviceStatesByGroup.get(
								String.valueOf(selectedSubAccountId));
						if (devices != null) {
							updateCounts(selectedSubAccountId);
						}
					} else {
						loadingDialog = LoadingDialog.create(CarListActivity.this, "", getString(R.string.loading), true, 30 * 1000,
								new LoadingDialog.OnDialogCancelListener() {

									@Override
									public void onCancel(DialogInterface arg0) {
										subAccountRequestId = -1;
									}

									@Override
									public void onTimeout(DialogInterface arg0) {
										subAccountRequestId = -1;
										Toast.makeText(CarListActivity.this, getString(R.string.request_fail),
												Toast.LENGTH_SHORT).show();
									}
								});
						if (!CarOnlineApp.account.equals("体验用户")) {
							subAccountRequestId = deviceService.requestSubAccountDevices(CarOnlineApp.token.access_token,
									pendingSubAccount.name, CarOnlineApp.account);
						}
					}
				}
				});
				treeView.setAdapter(treeAdapter);
				// Scrolls the tree to the highlighted node; position 0 is already at the top, and
				// other results, including not-found, leave the tree as it is.
				int position = treeAdapter.getPositionById(selectedAccountId);
        		if (position > 0) {
					treeView.setSelection(position);
				}
        		treeNeedsInit = false;
        	} catch (IllegalAccessException e) {
        		e.printStackTrace();
        	}
		}
    }

    /**
     * Shows the list for the selected tab and updates the three counts; groupId 0 with the
     * combined API and nonzero server totals uses those totals, as in onCreate.
     */
    private void updateCounts(int groupId) {
		if (allDeviceLayout.isSelected()) {
			adapter.setDevices(devices);
		} else if (onlineDeviceLayout.isSelected()) {
			adapter.setDevices(filterOnline(devices));
		} else if (offlineDeviceLayout.isSelected()) {
			adapter.setDevices(filterOffline(devices));
		}
		try {
			if (CarOnlineApp.useCombinedApi && groupId == 0 && CarOnlineApp.totalDeviceCount != 0) {
				allCountText.setText("(" + CarOnlineApp.totalDeviceCount + ")");
				onlineCountText.setText("(" + CarOnlineApp.onlineDeviceCount + ")");
				offlineCountText.setText("(" + CarOnlineApp.offlineDeviceCount + ")");
			} else {
				String allDev = Integer.toString(devices.size());
				allCountText.setText("(" + allDev + ")");

				String onlineDev = Integer.toString(filterOnline(devices).size());
				onlineCountText.setText("(" + onlineDev + ")");

				String offlineDev = Integer.toString(filterOffline(devices).size());
				offlineCountText.setText("(" + offlineDev + ")");
			}
		}catch(Exception e){

		}
    }

	/**
	 * Built once and cached: the expiry resource text followed by contact, ":" and phone. Example:
	 * contact "A" and phone "123" give the resource text plus "A:123"; missing parts become "", so
	 * the colon is always present.
	 */
	private String getExpireTip() {
		if (StringUtils.isEmpty(expireTip)) {
			String contact = "";
			if (!StringUtils.isEmpty(CarOnlineApp.token.sp_contact)) {
				contact = CarOnlineApp.token.sp_contact;
			}
			String phone = "";
			if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone)) {
				phone = CarOnlineApp.token.sp_phone;
			}
			expireTip = getResources().getString(R.string.device_is_expire_detail) + contact + ":" + phone;
		}
		return expireTip;
	}

    /**
     * Each map type starts a different map screen; every branch first sets startTab to 0 and
     * AppUtils.currentDevice to the device. A null device starts nothing.
     */
    private void openDevice(Device device) {
    	if (device != null) {
    		Intent intent;
			// Start map activity
			if (CarOnlineApp.getMapType() == 3) {
				intent = new Intent(this, TbMainActivity.class);
				CarOnlineApp.startTab = 0;
				AppUtils.currentDevice = device;
			} else if (CarOnlineApp.getMapType() == 2) {
				intent = new Intent(this, OMapMainActivityFragment.class);
				CarOnlineApp.startTab = 0;
				AppUtils.currentDevice = device;
			} else if (CarOnlineApp.getMapType() == 4) {
				intent = new Intent(this, AMapMainActivityFragment.class);
				CarOnlineApp.startTab = 0;
				AppUtils.currentDevice = device;
			} else if (CarOnlineApp.getMapType() == 5) {
				intent = new Intent(this, TMapMainActivityFragment.class);
				CarOnlineApp.startTab = 0;
				AppUtils.currentDevice = device;
			} else {
				intent = new Intent(this, BMapMainActivityFragment.class);
				CarOnlineApp.startTab = 0;
				AppUtils.currentDevice = device;
			}
			startActivity(intent);
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Runs once per device edit: the flag and CarOnlineApp.currentDevice are cleared at the
		// end. The account list is fetched again and the edited name, number and phone are copied
		// into the cached device with the same imei.
		if (CarOnlineApp.deviceChanged) {
			if (!CarOnlineApp.account.equals("体验用户")) {
				accountListRequestId = deviceService.requestSubAccounts(CarOnlineApp.token.access_token, CarOnlineApp.userName,
						CarOnlineApp.account);
			}
			if (CarOnlineApp.currentDevice != null) {
				Device updatedDevice = CarOnlineApp.currentDevice;
				if (updatedDevice != null) {
					Device currentDevice = AppUtils.devicesByImei.get(updatedDevice.imei);
					if (currentDevice != null) {
					   if (currentDevice.imei.equals(updatedDevice.imei)) {
						  if (!currentDevice.name.equals(updatedDevice.name)
						      ||!currentDevice.number.equals(updatedDevice.number)
						      ||!currentDevice.phone.equals(updatedDevice.phone)) {
							   currentDevice.name = updatedDevice.name;
							   currentDevice.number = updatedDevice.number;
							   currentDevice.phone = updatedDevice.phone;
						   }
					   }
					}
				}
			}
			CarOnlineApp.deviceChanged = false;
			CarOnlineApp.currentDevice = null;
		}
	}

    @Override
	protected void onPause() {
        super.onPause();
		// onPause and onStop both stop the refresh loop, while onResume restarts it with an
		// immediate refresh.
		pauseRefresh();
    }

    @Override
	protected void onResume() {
        super.onResume();
		resumeRefresh();
    }

    @Override
	protected void onStop() {
        super.onStop();
		pauseRefresh();
    }

    @Override
	protected void onRestart () {
        super.onRestart();
    }

	private void resumeRefresh() {
		if (handler != null) {
			// Removing first keeps one loop, since each MSG_REFRESH schedules the next.
			handler.removeMessages(MSG_REFRESH);
            handler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	private void pauseRefresh() {
		if (handler != null) {
            handler.removeMessages(MSG_REFRESH);
		}
	}

	/**
	 * Shows a loading dialog with a 30-second timeout, then forces an immediate refresh; the
	 * matching reply in onResult dismisses the dialog.
	 */
	private void refreshNow() {
		loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading), true, 30 * 1000,
				new LoadingDialog.OnDialogCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
					}

					@Override
					public void onTimeout(DialogInterface arg0) {
						Toast.makeText(CarListActivity.this, getString(R.string.request_fail),
								Toast.LENGTH_SHORT).show();
					}
				});
		handler.removeMessages(MSG_REFRESH);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
		// Stops the service and drops queued refresh and search messages; the handler's weak
		// reference also lets a late message skip a collected activity.
		if (deviceService != null) {
			deviceService.stop();
		}
		if (handler != null) {
			handler.removeMessages(MSG_REFRESH);
			handler.removeMessages(MSG_SEARCH);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    @Override
	public boolean onChildClick(ExpandableListView arg0, View v, int groupPosition, int childPosition,
            long id) {
		// Redraws only when the clicked row changes. Returning false leaves the event to the
		// list's default handling.
		if (groupIndex != groupPosition || childIndex != childPosition) {
        	groupIndex = groupPosition;
		    childIndex = childPosition;
	        adapter.setSelectedChild(groupPosition, childPosition);
	        adapter.notifyDataSetChanged();
		}
        return false;
    }

    /**
     * Complement of filterOnline: a device with no state, or with a state other than 0 or 1,
     * counts as offline. Any exception is swallowed and returns what was collected so far, so a
     * null list yields an empty one.
     */
    private static ArrayList<Device> filterOffline(ArrayList<Device> devices) {
    	ArrayList<Device> result = new ArrayList<Device>();
    	try{
    	for (Device dev : devices) {
			if (dev.name.equals("12345678901")) {
				System.out.println("here");
			}
    		if (dev.state == null) {
    			result.add(dev);
    		}
    		if (dev.state != null &&
    				dev.state.getState() != 0 &&
    				dev.state.getState() != 1) {
    			result.add(dev);
    		}
    	}
    	}catch(Exception e){

    	}
    	return result;
    }

    /**
     * Online means a state of 0 or 1. Like filterOffline it returns a new list and never changes
     * the input.
     */
    private static ArrayList<Device> filterOnline(ArrayList<Device> devices) {
    	ArrayList<Device> result = new ArrayList<Device>();
    	try{
    	for (Device dev : devices) {
    		if (dev.state != null &&
    				(dev.state.getState() == 0 ||
    				 dev.state.getState() == 1)) {
    			result.add(dev);
    		}
    	}
    	}catch(Exception e){

    	}
    	return result;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stores the number of visible rows from the latest scroll callback.
		visibleCount = visibleItemCount;
	}

	/**
	 * 分隔栏拖拽处理，通过为分隔栏设置Touch监听实现
	 *
	 * @param view
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
 		switch (action) {
 		case MotionEvent.ACTION_DOWN:
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();

 			// 第一次按下时保存titleBar和列表的高度，拖拽结束后用于恢复布局
			if (needSaveHeights) {
				titleBarExpandedHeight = titleBar.getHeight();
				listExpandedHeight = deviceListView.getHeight();
				needSaveHeights = false;
			}
 			break;
		case MotionEvent.ACTION_MOVE:
			dragDeltaX = (int)event.getRawX()-lastRawX;
			dragDeltaY = (int)event.getRawY()-lastRawY;

			// 根据拖动距离计算分隔栏新位置，并限制在屏幕范围内
			dragTop = view.getTop() + dragDeltaY;
			if( dragTop <= 0){
				dragTop = 0;
			}
			if(dragTop >= screenHeight-topBar.getHeight()
                    -separatorView.getHeight()-getStatusBarHeight()){
				dragTop = screenHeight-topBar.getHeight()
                        -separatorView.getHeight()-getStatusBarHeight();
			}
			// These layout calls move the views directly without changing layout params, so the
			// next layout pass would put them back; ACTION_UP makes the position stick.
			separatorView.layout(0, dragTop, separatorView.getWidth(),  dragTop + separatorView.getHeight());
			subAccountLayout.layout(0, 0, subAccountLayout.getWidth(), dragTop);
			titleBar.layout(0,  dragTop + separatorView.getHeight(), titleBar.getWidth(),
					dragTop + separatorView.getHeight() + titleBar.getHeight());
			deviceListView.layout(0,  dragTop + separatorView.getHeight() + titleBar.getHeight(),
				deviceListView.getWidth(), dragTop + separatorView.getHeight() + titleBar.getHeight()
					+ deviceListView.getHeight());
			lastRawX = (int)event.getRawX();
			lastRawY = (int)event.getRawY();
 			break;
 		case MotionEvent.ACTION_UP:
			// Commits the drag: the sub-account panel's height becomes dragTop and the chain below
			// is re-anchored with the saved expanded heights. dragTop keeps its last value, so an
			// UP with no MOVE applies the previous drag's position, or 0 before any drag.
			LayoutParams lp_subatree = new LayoutParams(LayoutParams.MATCH_PARENT,
					dragTop);
			subAccountLayout.setLayoutParams(lp_subatree);
			LayoutParams lp_separateView = new LayoutParams(LayoutParams.MATCH_PARENT,
					separatorView.getHeight());
			lp_separateView.addRule(RelativeLayout.BELOW, R.id.ll_subaccount);
			separatorView.setLayoutParams(lp_separateView);
			LayoutParams lp_title = new LayoutParams(LayoutParams.MATCH_PARENT,
					titleBarExpandedHeight);
			lp_title.addRule(RelativeLayout.BELOW, R.id.v_seperator);
			titleBar.setLayoutParams(lp_title);
			LayoutParams lp_list = new LayoutParams(LayoutParams.MATCH_PARENT,
                    separatorView.getHeight()+titleBarExpandedHeight + titleBarExpandedHeight
					+ listExpandedHeight + listExpandedHeight);
			lp_list.addRule(RelativeLayout.BELOW, R.id.titlebar);
			deviceListView.setLayoutParams(lp_list);

 			break;
 		default:
 			break;
 		}

		// Returns false for every action.
		return false;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Reads the platform's status_bar_height dimension; when the resource is not found the
		// height is 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Holds the activity through a weak reference, so a message that arrives after the activity is
	 * collected does nothing.
	 */
	private class MessageHandler extends Handler {
    	WeakReference<CarListActivity> activityRef;

    	public MessageHandler(CarListActivity activity) {
    		activityRef = new WeakReference<CarListActivity>(activity);
    	}

    	@Override
    	public void handleMessage(Message message) {
			CarListActivity activity = activityRef.get();
    		if (activity != null) {
    			if (message.what == MSG_REFRESH) {
					// Removing queued copies first keeps one pending refresh. The request goes to
					// the combined or plain API and its id is stored against the current
					// sub-account so onResult can place the reply; then the next refresh is
					// scheduled.
					removeMessages(MSG_REFRESH);
					if (!CarOnlineApp.account.equals("体验用户")) {
						if (CarOnlineApp.useCombinedApi) {
							int id = activity.deviceService.requestGroupedDevices(CarOnlineApp.userName, CarOnlineApp.account,
									CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
							activity.pendingRequests.put(id, String.valueOf(AppUtils.currentSubAccount.id));
						} else {
							int id = activity.deviceService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
									CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
							activity.pendingPlainRequests.put(id, String.valueOf(AppUtils.currentSubAccount.id));
						}
					}
    				if (CarOnlineApp.monitorIntervalSeconds > 0) {
    					sendEmptyMessageDelayed(MSG_REFRESH, CarOnlineApp.monitorIntervalSeconds * 1000);
    				}
    			} else if (message.what == MSG_SEARCH) {
    				String keyword = (String) message.obj;
    				// The returned id becomes the only search reply onResult accepts.
    				searchRequestId = activity.deviceService.searchDevices(CarOnlineApp.userName, CarOnlineApp.account, CarOnlineApp.token.access_token,
    						CarOnlineApp.getMapType(), keyword, searchAllFlag);
    			} else if (message.what == MSG_FINISH) {
    				Intent it = new Intent();
    				// Returns the device stored by the last row tap; after onCreate's reset that
    				// is an empty Device.
    				it.putExtra("clickedImei", CarOnlineApp.selectedDevice.imei);
    				if (currentSubAccountId.equals(AppUtils.currentSubAccount.id)) {
    					it.putExtra("isSubAccountChange", false);
    				} else {
    					it.putExtra("isSubAccountChange", true);
    				}
    				setResult(RESULT_CODE, it);
    				finish();
    			}
    		}
    	}
    }

	/**
	 * Groups a flat device list by group_id for the expandable list, remembering one selected
	 * child to highlight. Group and child ids are plain positions, so they are not stable across
	 * setDevices.
	 */
	public class DeviceAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private ArrayList<ArrayList<Device>> groupedDevices;
		private ArrayList<Device> allDevices;
		private SparseArray<ArrayList<Device>> groupMap;
		private Resources resources;

		private int selectedGroup = -1;
		private int selectedChild = -1;

		public void setSelectedChild(int group, int child) {
			selectedGroup = group;
			selectedChild = child;
		}

		@Override
		public Object getChild(int groupPosition,
				int childPosition) {
			return getDevice(groupPosition, childPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupDevices(groupPosition);
		}

		public DeviceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			groupedDevices = new ArrayList<ArrayList<Device>>();
			allDevices = new ArrayList<Device>();
			groupMap = new SparseArray<ArrayList<Device>>();
			resources = context.getResources();
		}

		/**
		 * Rebuilds the groups in first-seen order; a null list is ignored. Example: group_ids 3,
		 * 0, 3 give two groups, [first, third] and [second]. The input is copied into allDevices,
		 * so later changes to the caller's list do not show until the next call.
		 */
		public void setDevices(List<Device> devs) {
			if (devs != null) {
				synchronized (allDevices) {
					allDevices.clear();
					groupedDevices.clear();
					groupMap.clear();

					allDevices.addAll(devs);
					ArrayList<Device> devices;
					for (Device device : allDevices) {
						devices = groupMap.get(device.group_id);
						if (devices == null) {
							devices = new ArrayList<Device>();
							groupedDevices.add(devices);
							groupMap.put(device.group_id, devices);
						}
						devices.add(device);
					}
				}
			    notifyDataSetChanged();
			}
		}

		/**
		 * The device at that position must have a state, or this throws.
		 */
		public void updateAddress(int groupPosition, int childPosition, String address) {
			groupedDevices.get(groupPosition).get(childPosition).state.address = address;
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return groupedDevices.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupedDevices.get(groupPosition).size();
		}

		public ArrayList<Device> getGroupDevices(int groupPosition) {
			return groupedDevices.get(groupPosition);
		}

		public Device getDevice(int groupPosition, int childPosition) {
			return groupedDevices.get(groupPosition).
					get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * 使用Holder缓存子视图，避免每次getGroupView/getChildView时都调用findViewById
		 * */
		@Override
		public View getGroupView(int groupPosition,
				boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(
						R.layout.group_test_layout, null, false);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.image1);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.text1);
				holder.countText = (TextView) convertView
						.findViewById(R.id.text2);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			if (isExpanded) {
				holder.icon.setImageResource(R.drawable.icon_up);
			} else {
				holder.icon.setImageResource(R.drawable.icon_down);
			}

			// The group's title comes from its first device; every group holds at least one device
			// because groups are made only when a device is added. An empty name shows the default
			// group text.
			String name = groupedDevices.get(groupPosition).get(0).group_name;
			if (TextUtils.isEmpty(name)) {
				name = resources.getString(R.string.default_group);
				holder.nameText.setText(name);
			} else {
				holder.nameText.setText(name);
			}

			getChildrenCount(groupPosition);
			// The count view is always left blank; the preceding child count is not used.
			holder.countText.setText("");
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.device_test_item, null,
						false);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.image1);
				holder.stateIcon = (ImageView) convertView
						.findViewById(R.id.image2);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.text1);
				holder.stateText = (TextView) convertView
						.findViewById(R.id.text2);
				holder.numberText = (TextView) convertView
						.findViewById(R.id.text3);
				holder.addressText = (TextView) convertView
						.findViewById(R.id.carlist_address);
                holder.offlineTimeText = (TextView)convertView
                        .findViewById(R.id.offline_time_tv);
				holder.fullLayout = convertView.findViewById(R.id.fullLayoutView);
				holder.expireText = (TextView)convertView
						.findViewById(R.id.expireDes_tv);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			final Device device = groupedDevices.get(groupPosition).get(
					childPosition);
			// Defaults (stop text, online icon) are set first because convertView is reused; the
			// state checks below override them.
			holder.nameText.setText(device.name);
			holder.stateText.setText(resources.getString(R.string.car_state_stop));
			holder.numberText.setText(device.number);
			holder.icon.setImageResource(R.drawable.car_online1);
			if (selectedGroup == groupPosition
				&& childPosition == selectedChild) {
				convertView.setBackgroundColor(resources.getColor(R.color.light_blue));
			} else {
				convertView.setBackgroundColor(resources.getColor(android.R.color.transparent));
			}

			// The expiry tip appears only when the adapter holds exactly one device and that
			// device's state is 4.
			if ((allDevices != null && allDevices.size() == 1) &&
					(device != null && device.state != null && device.state.getState() == 4)) {
				holder.expireText.setText(expireTip);
				holder.expireText.setVisibility(View.VISIBLE);
			} else {
				holder.expireText.setVisibility(View.GONE);
			}

            // States 1 and 2 show a formatted duration from state.seconds; a device with no state
            // instead gets the offline text and static icon.
            if(device != null && device.state != null && (device.state.getState() == 1 || device.state.getState() == 2)){
            	holder.offlineTimeText.setText(TimeFormatUtils.formatDuration(CarListActivity.this,device.state.seconds));
				holder.offlineTimeText.setVisibility(View.VISIBLE);
            }else{
				if (device != null && device.state == null) {
					holder.stateText.setText(resources.getString(R.string.car_state_offline));
					holder.icon.setImageResource(R.drawable.car_static1);
				}
            	holder.offlineTimeText.setVisibility(View.GONE);
            }


			holder.fullLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// States 3 and 4 open the map screen directly. A latitude outside -90..90 or a
					// longitude outside -180..180 shows a toast and then opens the map; other
					// states go on to the return path below.
					if (device != null && device.state != null) {
						if (device.state.getState() == 3) {
							openDevice(device);
							return;
						} else if (device.state.getState() == 4) {
							openDevice(device);
							return;
						}
						boolean invalidLat = false;
						boolean invalidLng = false;
						if (device.state.lat > 90.0 || device.state.lat < -90.0) {
							invalidLat = true;
						}
						if (device.state.lng > 180.0 || device.state.lng < -180.0) {
							invalidLng = true;
						}
						if (invalidLat || invalidLng) {
							Toast.makeText(CarListActivity.this, R.string.car_state_latlng, Toast.LENGTH_SHORT).show();
							openDevice(device);
							return;
						}
					}
					if (devices == null || deviceStates == null) {
						return;
					}
					// For a tap on a server search-all result, the device's customer becomes the
					// current sub-account. The login customer maps to the main account with group
					// 0 and an empty group name; another customer is fetched if uncached, and the
					// customer reply chain in onResult finishes the screen.
					if (searching &&
							searchTriggered &&
							searchAllCheckBox.isChecked()) {
					    int groupId = device.customer_id;
					    if (groupId == CarOnlineApp.loginCustomerId) {
						   device.group_id = 0;
					       device.group_name = "";
						   groupId = 0;
					     } else {
						    if (!AppUtils.devicesByGroup.containsKey(
								String.valueOf(groupId))) {
						      customerRequestId = deviceService.requestSubAccountDevices(CarOnlineApp.token.access_token,
								device.customer_name, CarOnlineApp.account);
					       }
					    }
					    AppUtils.currentSubAccount.id = Integer.toString(groupId);
					    CarOnlineApp.userName = device.customer_name;
					    AppUtils.currentSubAccount.showname = device.customer_showname;
					    AppUtils.currentSubAccount.name = device.customer_name;
					 }
					CarOnlineApp.selectedDevice = device;
					// Finishes at once only when the current sub-account's devices are cached;
					// otherwise the screen stays until a fetched reply sends MSG_FINISH.
					if (AppUtils.devicesByGroup.containsKey(
							AppUtils.currentSubAccount.id)) {
						Intent it = new Intent();
						it.putExtra("clickedImei", device.imei);
						if (currentSubAccountId.equals(AppUtils.currentSubAccount.id)) {
							it.putExtra("isSubAccountChange", false);
						} else {
							it.putExtra("isSubAccountChange", true);
						}
						setResult(RESULT_CODE, it);
						finish();
					}
				}
			});

			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// State 3 shows a toast instead of opening the map; any other device,
					// including one with no state, is opened.
					if (device != null && device.state != null &&
							device.state.getState() == 3) {
						Toast.makeText(CarListActivity.this, R.string.device_is_disable, Toast.LENGTH_SHORT).show();
					} else {
						openDevice(device);
					}
				}
			});

			if (device.state != null) {
				// Reset to the static icon first, so a state outside 0..4 keeps it while its text
				// stays at the default.
				holder.icon.setImageResource(R.drawable.car_static1);
		    	switch (device.state.getState()) {
					// running
					case 0:
						holder.icon.setImageResource(R.drawable.car_online_run);
						holder.stateText.setText(R.string.car_state_runing);
						break;
					// stop
					case 1:
						holder.stateText.setText(R.string.car_state_stop);
						holder.icon.setImageResource(R.drawable.car_online1);
						break;
					// offline/no data
					case 2:
						holder.stateText.setText(R.string.car_state_offline);
						holder.icon.setImageResource(R.drawable.car_static1);
						break;
					// disabled
					case 3:
						holder.stateText.setText(R.string.car_state_disable);
						holder.icon.setImageResource(R.drawable.car_notonline1);
						break;
					// expired
					case 4:
						// Zero seconds shows the plain expiry text; otherwise the formatted
						// duration is appended in parentheses, as in "(%1$s)", unless formatting
						// returns empty.
						if (device.state.seconds == 0) {
							holder.stateText.setText(getString(R.string.car_state_expire));
						} else {
							String txtDate = TimeFormatUtils.formatDuration(CarListActivity.this,device.state.seconds);
							if (StringUtils.isEmpty(txtDate)) {
								holder.stateText.setText(getString(R.string.car_state_expire));
							} else {
								String suffix = String.format("(%1$s)", txtDate);
								holder.stateText.setText(getString(R.string.car_state_expire)+suffix);
							}
						}
						holder.icon.setImageResource(R.drawable.car_invalid1);
						break;
					default:
						break;
		    	}
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}

		/**
		 * Caches the group row's views in the row's tag so that reused rows skip findViewById.
		 */
		private class GroupHolder {
			public ImageView icon;
			public TextView nameText;
			public TextView countText;
		}

		/**
		 * Caches the child row's views in the row's tag; getChildView reads them back when a row
		 * is reused.
		 */
		private class ChildHolder {
			public ImageView icon;
			public ImageView stateIcon;
			public TextView nameText;
			public TextView stateText;
			public TextView numberText;
			public TextView addressText;
			public TextView offlineTimeText;
			public TextView expireText;
			public View fullLayout;
		}
	}
}
