/*
 * Shows the account's tracked cars on a Baidu map as rotated car markers or, when there are 200 or
 * more states, as clustered count badges, with a popup for the chosen car and a side menu of
 * account screens. Device lists and states live in shared AppUtils maps keyed by the current
 * sub-account id and by IMEI; requests go out through a DeviceService, and replies come back in
 * onResult, where each is matched against the request id stored when it was sent. A MonitorHandler
 * ticks once a second, counts down the monitor interval and asks for fresh states when the count
 * runs out; lifecycle callbacks, a screen on/off receiver and the auto-refresh button start and
 * stop that loop. Map moves drive interest-point keyword searches, cluster recomputation and, for
 * the trial account, nearby-device queries for the visible area. State codes 0 to 2 pick the
 * green, blue and gray car icons; state 3, and state 4 at position 0,0, are left off the map and
 * out of the arrow selection.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.QQSlidingMenu.qqLayout.DragLayout;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.log.AppConfigChecker;
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogFileManager;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.car.log.LogUploadInfoFactory;
import com.calsalin.app.car.map.baidu.InterestPoiOverlay;
import com.calsalin.app.car.markColection.baidu.ClusterBuilder;
import com.calsalin.app.car.markColection.baidu.ClusterDevice;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.app.car.service.CheckVersionService;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.service.LocationService;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.service.OfflineMapService;
import com.calsalin.app.car.update.GarroriaUpdateHelper;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.car.update.UpdateCallback;
import com.calsalin.app.car.widget.OfflineMapDialog;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseMapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.FileNameUtils;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The activity is its own listener for clicks, location fixes, map load and status events, marker
 * clicks and DeviceService callbacks, so onServiceReady and onResult below are the entry points
 * for all server replies.
 */
public class BMonitorActivity extends BaseMapActivity implements
		View.OnClickListener, BDLocationListener,
		BaiduMap.OnMapClickListener, BaiduMap.OnMapLoadedCallback,
		BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener,
		DeviceService.FenceCallback {
	private final String TAG2 = BMonitorActivity.class.getSimpleName();
	/**
	 * Whether the countdown loop should run. It is toggled by the auto-refresh button and checked
	 * before the loop is restarted after a reply, a cancelled dialog, screen on or onRestart.
	 */
	private boolean isAutoRefreshing = false;
	/**
	 * Request ids from DeviceService for the three kinds of state queries. onResult acts on a
	 * reply only when its id equals the stored value, and -1 marks no request in flight, so a
	 * reply that arrives after a cancel or timeout is ignored.
	 */
	private int accountRequestId = -1;
	private int nearbyRequestId = -1;
	private final int updateIntervalMs;
	private final int pollIntervalMs;
	/**
	 * Seconds left before MonitorHandler sends the next state request; the handler decrements it
	 * once per tick, and startAutoRefresh and stopAutoRefresh reset it to the configured interval.
	 */
	private int refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
	/**
	 * Message code for the one-second countdown tick handled by MonitorHandler.
	 */
	protected static final int MSG_REFRESH = 2;
	private int singleDeviceRequestId = -1;
	private Handler refreshHandler;
	/**
	 * Id of the update check sent by initUpdateCallback; the apiCode 2024 reply is accepted only
	 * for this id.
	 */
	private int updateRequestId;
	/**
	 * Keeps initUpdateCallback from sending more than one update check for this activity instance.
	 */
	private boolean updateChecked;
	private UpdateCallback updateCallback;
	private int pendingRequestId;
	private int configRequestId;
	public static final int REQUEST_CAR_LIST = 1365;
	/**
	 * Toggled by the locate button; true while the map follows the phone's own position in compass
	 * mode.
	 */
	private boolean isLocating = false;
	private Device popupDevice;
	/**
	 * Position the camera was centred on when locate mode began; onMapStatusChangeFinish leaves
	 * compass mode once the map centre is more than 10 m from it.
	 */
	private double locatedLat = 0.0d;
	private double locatedLng = 0.0d;
	private boolean isCompassMode = false;
	/**
	 * Set to true just before each camera move made by code, so that the following
	 * onMapStatusChangeFinish does not send a nearby-device query for the trial account; that
	 * method clears it again afterwards.
	 */
	private boolean skipBoundsRefresh = true;
	/**
	 * Whether the info window currently shows an interest point; refreshOverlays reopens it from
	 * selectedPoi after the map is cleared.
	 */
	private boolean showingPoi = false;
	private PoiInfo selectedPoi = null;
	/**
	 * Current map zoom, copied from the map after every status change, and also the zoom
	 * selectDevice animates to, so code sets it to 18 or 9 just before selecting or zooming.
	 */
	private float zoomLevel = 18;
	/**
	 * IMEIs the arrows can step through, in device-list order, rebuilt by updateImeiList;
	 * selectedIndex is a position in this list.
	 */
	private ArrayList<String> imeis = new ArrayList();
	private ArrayList<DeviceState> deviceStates = null;
	private int selectedIndex;
	private int fenceRequestId = -1;
	/**
	 * True when at most one car can be selected; clearMapSelection then keeps the fence button
	 * visible instead of hiding it.
	 */
	private boolean fenceButtonVisible = false;
	/**
	 * True while the car popup is open; after a refresh the popup is redrawn only when this is
	 * set.
	 */
	private boolean isDeviceSelected = false;
	/**
	 * Address lookups in flight: request id to IMEI and request id to the position asked about.
	 * fetchAddress fills both and the apiCode 1006 branch of onResult reads them.
	 */
	private HashMap<Integer, String> pendingAddressImeis = new HashMap<Integer, String>();
	private SparseArray<LatLng> pendingAddressLocations;
	private String loginType;
	private ImageView mapTypeButton;
	private View popupView;
	private TextView popName;
	private TextView popNumber;
	private TextView popState;
	private TextView popAddress;
	private TextView popSpeed;
	private ImageView popTrack;
	private ImageView popHistory;
	private ImageView popSetting;
	private TextView popTime;
	private ImageView popRightIcon;
	private View popLine2;
	private LinearLayout plLayout;
	private LinearLayout pldaLayout;
	private LinearLayout accLayout;
	private TextView popAccState;
	private TextView popAccSeconds;
	private View powerLayout;
	private View locationLayout;
	private TextView powerStateText;
	private TextView locationStateText;
	private boolean startedFromLauncher;
	private boolean fromBoot;
	private boolean logUploaded;
	private int logUploadRequestId;
	private ImageButton leftArrow;
	private ImageButton rightArrow;
	private ImageButton locateButton;
	private ImageButton fenceButton;
	private String clickedImei;
	private ArrayList<PoiSearch> poiSearches;
	private ArrayList<InterestPoiOverlay> poiOverlays;
	private View poiPopupView;
	private TextView poiAddressTv;
	private TextView poiNameTv;
	private TextView poiPhoneTv;
	private LinearLayout rightLayout;
	private int levelSet;
	private ZoomControlView zoomControl;
	/**
	 * Write lock held while the running cluster task is cancelled and replaced.
	 */
	private final ReadWriteLock dataLock = new ReentrantReadWriteLock();
	private ClusterTask clusterTask = new ClusterTask();
	private BitmapDescriptor onlineCarIcon;
	private BitmapDescriptor movingCarIcon;
	private BitmapDescriptor offlineCarIcon;
	private ArrayList<Device> devices;
	private MapStatus lastMapStatus;
	private String[] monitorIntervals;
	private ImageView refreshButton2;
	private ImageButton refreshButton;
	private TextView titleText;
	private ImageButton autoRefreshButton;
	private ImageView menuButton;
	private LoadingDialog loadingDialog;
	/**
	 * Static, so the single device chosen in big-customer mode stays selected across instances of
	 * this activity.
	 */
	private static boolean hasSingleDevice = false;
	private static Device selectedDevice;
	private View popContentView;
	/**
	 * Time of the last back press on the elapsed-realtime clock, for the two-press exit in
	 * onBackPressed.
	 */
	private long lastBackPressTime;
	private ScreenOnOffReceiver screenReceiver;
	private IntentFilter screenOnFilter = new IntentFilter(
			"android.intent.action.SCREEN_ON");
	private IntentFilter screenOffFilter = new IntentFilter(
			"android.intent.action.SCREEN_OFF");
	private int mapType = 0;
	private ArrayList<String> interestKeywords;
	/**
	 * Radius passed to ClusterBuilder together with a projection that turns positions into screen
	 * points.
	 */
	public static final int CLUSTER_RADIUS = 90;
	private ImageButton myLocationButton;
	private ImageView trafficButton;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private SensorEventListener orientationListener;
	/**
	 * Latest accelerometer and magnetometer readings; each sensor event replaces one of them and
	 * the pair gives the compass heading in bearing.
	 */
	private float[] accelValues = new float[3];
	private float[] magnetValues = new float[3];
	/**
	 * Compass heading in degrees from 0 to 360, copied into each location fix as its direction.
	 */
	private float bearing = 0.0f;
	/**
	 * Fence radius read from preferences in onCreate, with 200 as the default, and appended to the
	 * fence centre string.
	 */
	private int fenceRadius = 200;
	private View adPopupLayout;
	private ImageView adImage;
	private ImageView adCloseButton;
	/**
	 * Update-check ids already answered. Static, so a second instance of the activity that sees
	 * the same id does not show the update dialog again.
	 */
	private static ArrayList<Integer> handledRequestIds = new ArrayList<Integer>();
	private ImageView toListImage;
	private ImageView warmImage;
	private View slidingMenuView;
	protected DeviceService dataManager;
	private ListView listView;
	private DragLayout dragLayout;
	private TextView nameText;
	private TextView accountText;
	private TextView serviceMerchantText;
	private TextView infoCenterText;
	private TextView helpFeedbackText;
	private TextView aboutText;
	private TextView settingText;
	private TextView logoffText;
	private TextView instructionsText;
	private TextView helpText;
	private TextView feedbackText;
	private TextView helpDocText;
	private TextView voteText;
	private TextView blacklistText;
	private View headCarLayout;
	private ImageView carIconView;
	private View infoLayout;
	private LocationClientOption locationOption;
	public LocationClient locationClient = null;
	private MyLocationData myLocation = null;
	private boolean trafficEnabled = false;

	/**
	 * logUploaded starts from the process-wide flag, so when another instance has already begun a
	 * log upload applyAppConfigs does not send a second one.
	 */
	public BMonitorActivity() {
		updateIntervalMs = 5 * 1000;
		pollIntervalMs = 1000;
		updateRequestId = 0;
		updateChecked = false;
		startedFromLauncher = false;
		logUploaded = CarOnlineApp.logUploadPending;
		pendingAddressLocations = new SparseArray<LatLng>();
	}

	/**
	 * The callback shows the update dialog when called with result 0; onResult calls it with 0
	 * when the apiCode 2024 reply reports an update. The check itself is sent once per instance,
	 * guarded by updateChecked.
	 */
	private void initUpdateCallback() {
		updateCallback = new UpdateCallback() {
			@Override
			public void onUpdateResult(int result, GarroriaUpdateInfo info) {
				if (result == 0) {
					GarroriaUpdateHelper.showUpdate(BMonitorActivity.this, info);
				}
			}
		};
		if (!updateChecked) {
			updateChecked = true;
			updateRequestId = dataManager.checkUpdate();
		}
	}

	/**
	 * A status of 0 from the Umeng update agent stores the response in CarOnlineApp and shows the
	 * agent's own dialog; any other status is ignored.
	 */
	private void checkUmengUpdate() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					CarOnlineApp.updateResponse = updateInfo;
					UmengUpdateAgent.showUpdateDialog(BMonitorActivity.this,
							updateInfo);
					break;
				default:
					break;
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	/**
	 * Pressed icon when the traffic layer is on, normal icon when it is off.
	 */
	private void setTrafficIcon(Boolean trafficEnabled) {
		if (trafficEnabled) {
			trafficButton.setImageResource(R.drawable.nav_map_load_press);
		} else {
			trafficButton.setImageResource(R.drawable.nav_map_load_normal);
		}
	}

	/**
	 * Applies the trafficEnabled field to the map's traffic layer.
	 */
	private void updateTrafficLayer(boolean trafficEnabled2) {

		baiduMap.setTrafficEnabled(trafficEnabled);
	}

	private void showTrafficToast(Boolean trafficEnabled2) {
		if (trafficEnabled2)
			Toast.makeText(BMonitorActivity.this,
					getString(R.string.nav_signal_true), Toast.LENGTH_SHORT)
					.show();
		else
			Toast.makeText(BMonitorActivity.this,
					getString(R.string.nav_signal_false), Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * These flags are read later in onServiceReady: a launch marked start_program skips the update
	 * check and config request, and fromBoot forces the update check even when an update result is
	 * already cached.
	 */
	private void readIntentFlags() {
		if (getIntent() != null) {
			fromBoot = getIntent().getBooleanExtra("fromBoot", false);
			startedFromLauncher = getIntent().getBooleanExtra("start_program",
					false);
		}
	}

	private LinearLayout loginEnterLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For a restored instance the base class has already handled state, so no setup is done
		// here.
		if (isRestored()) {
			return;
		}
		if (CarOnlineApp.bigCustomerMode) {
			Toast.makeText(this, getString(R.string.big_customers_prompt),
					Toast.LENGTH_LONG).show();
		}
		HashMap<String, String> map = new HashMap<>();
		map.put("ev_function", "百度地图监控");
		MobclickAgent.onEvent(this, "ev_function", map);
		setContentView(R.layout.activity_qq_main);
		readIntentFlags();
		PrefUtils.init(this);
		// Page type 1 shows the login entry and 3 hides it; other values keep the layout's own
		// visibility, and hideLoginEntry hides it in every case.
		int page = StringUtils.getPageType();
		System.out.println("Bmonitor-----------------page=" + page);
		loginEnterLayout = (LinearLayout) findViewById(R.id.login_enter_layout);
		if (page == 1) {
			loginEnterLayout.setVisibility(View.VISIBLE);
		} else if (page == 3) {
			loginEnterLayout.setVisibility(View.GONE);
		}
		if (CarOnlineApp.hideLoginEntry) {
			loginEnterLayout.setVisibility(View.GONE);
		}
		// The login entry opens LoginActivity and closes this screen, so the monitor is not left
		// under the login screen.
		loginEnterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BMonitorActivity.this,
						LoginActivity.class);
				intent.putExtra("fromBoot", false);
				startActivity(intent);
				BMonitorActivity.this.finish();
			}
		});
		myLocationButton = (ImageButton) findViewById(R.id.nav_map_location);
		// A fix at 0,0 counts as no fix. myLocation is built empty in initLocation, so until the
		// first onReceiveLocation the button only shows a locating toast.
		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myLocation != null
						&& (myLocation.latitude != 0.0 || myLocation.longitude != 0.0)) {
					clearMapSelection();
					LatLng latLng = new LatLng(myLocation.latitude,
							myLocation.longitude);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
							latLng, 17));
				} else {
					Toast.makeText(BMonitorActivity.this,
							R.string.locating, Toast.LENGTH_SHORT)
							.show();
				}
			}

		});
		trafficButton = (ImageView) findViewById(R.id.nav_map_load);
		trafficButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new state is stored under nav_signal_moni, which onResume reads back to
				// restore the icon and the layer.
				trafficEnabled = !trafficEnabled;
				setTrafficIcon(trafficEnabled);
				showTrafficToast(trafficEnabled);
				updateTrafficLayer(trafficEnabled);
				PrefUtils.putBoolean("nav_signal_moni", trafficEnabled);
			}
		});
		// An empty loginType makes gotoAlarm open the alarm list filtered by user instead of by
		// device.
		if (StringUtils.isEmpty(CarOnlineApp.loginType)) {
			loginType = PrefUtils.getString("loginTypeN", "");
		} else {
			loginType = CarOnlineApp.loginType;
		}
		// Creates the sensors and the location client; onResume registers them, so this must run
		// before the first resume.
		initLocation();
		monitorIntervals = getResources().getStringArray(
				R.array.entryvalues_list_preference_monitor_interval);
		// The popup view is inflated once and every device InfoWindow reuses it; showDeviceInfo
		// only rewrites the cached text views.
		popupView = LayoutInflater.from(this).inflate(
				R.layout.popup_layout_new, null);
		popName = (TextView) popupView.findViewById(R.id.pop_name);
		popNumber = (TextView) popupView.findViewById(R.id.pop_number);
		popState = (TextView) popupView.findViewById(R.id.pop_state);
		popAddress = (TextView) popupView.findViewById(R.id.pop_address);
		popAddress.setOnClickListener(this);
		popTrack = (ImageView) popupView.findViewById(R.id.pop_track);
		popTrack.setOnClickListener(this);
		popHistory = (ImageView) popupView.findViewById(R.id.pop_histroy);
		popHistory.setOnClickListener(this);
		popSetting = (ImageView) popupView.findViewById(R.id.device_setting);
		popSetting.setOnClickListener(this);
		popTime = (TextView) popupView.findViewById(R.id.nowTimeTv);
		rightLayout = (LinearLayout) popupView
				.findViewById(R.id.right_layout);
		rightLayout.setVisibility(View.VISIBLE);
		popRightIcon = (ImageView) popupView.findViewById(R.id.rightIconTv);
		popRightIcon.setOnClickListener(this);
		popSpeed = (TextView) popupView.findViewById(R.id.pop_speed);
		popupView.findViewById(R.id.llayout).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.line_show3).setVisibility(View.VISIBLE);
		popContentView = popupView.findViewById(R.id.popContentOut);
		zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);
		zoomControl.setMap(mapView);
		popLine2 = popupView.findViewById(R.id.line_show2);
		pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
		plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
		accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
		popAccState = (TextView) popupView.findViewById(R.id.pop_acc_state);
		popAccSeconds = (TextView) popupView
				.findViewById(R.id.pop_acc_seconcds);
		powerLayout = popupView.findViewById(R.id.power_ll);
		locationLayout = popupView.findViewById(R.id.location_ll);
		locationStateText = (TextView) popupView
				.findViewById(R.id.pop_acc_state_location);
		powerStateText = (TextView) popupView
				.findViewById(R.id.pop_acc_state_power);
		leftArrow = (ImageButton) findViewById(R.id.nav_left);
		leftArrow.setOnClickListener(this);
		rightArrow = (ImageButton) findViewById(R.id.nav_right);
		rightArrow.setOnClickListener(this);
		// Big-customer mode shows one chosen device, so there is nothing for the arrows to step
		// through.
		if (CarOnlineApp.bigCustomerMode) {
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		}
		locateButton = (ImageButton) findViewById(R.id.navlocationBtn);
		locateButton.setOnClickListener(this);
		fenceButton = (ImageButton) findViewById(R.id.btn_set_fence);
		fenceButton.setOnClickListener(this);
		fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);
		mapTypeButton = (ImageView) findViewById(R.id.nav_map);
		mapTypeButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.car_monitor);
		refreshButton = (ImageButton) findViewById(R.id.image_button);
		refreshButton.setOnClickListener(this);
		refreshButton2 = (ImageView) findViewById(R.id.image_button2);
		refreshButton2.setOnClickListener(this);
		menuButton = (ImageView) findViewById(R.id.left_button2);
		menuButton.setOnClickListener(this);
		autoRefreshButton = (ImageButton) findViewById(R.id.right_button);
		// The handler has to exist before the simulated click below, because startAutoRefresh
		// sends its first tick only when refreshHandler is not null.
		refreshHandler = new MonitorHandler(this);
		// Simulates a press of the auto-refresh button, which flips isAutoRefreshing from false to
		// true and starts the countdown.
		if (CarOnlineApp.monitorIntervalSeconds > 0) {
			onClick(autoRefreshButton);
		}
		baiduMap.setOnMapStatusChangeListener(this);
		baiduMap.setOnMarkerClickListener(this);
		baiduMap.setOnMapClickListener(this);
		baiduMap.setOnMapLoadedCallback(this);
		baiduMap.setMyLocationEnabled(true);

		Intent intent = getIntent();
		boolean isFromAppWidget = intent.getBooleanExtra("isFromAppWidget",
				false);
		// A widget launch carries the account, token and device lists in the intent;
		// applyAccountData rebuilds the shared maps from them before the checks below read them.
		if (isFromAppWidget) {
			loginEnterLayout.setVisibility(View.GONE);
			PrefUtils.init(this);
			CarOnlineApp.getInstance().initMapType();
			AppUtils.currentActivity = this;
			String account = intent.getStringExtra("account");
			if (account != null && account.length() > 0) {
				CarOnlineApp.account = account;
				CarOnlineApp.userName = account;
			}
			Token token = (Token) intent.getSerializableExtra("token");
			if (token != null) {
				CarOnlineApp.token = token;
				CarOnlineApp.loginType = token.loginType;
			}
			ArrayList<Device> deivces = (ArrayList<Device>) intent
					.getSerializableExtra("DEVICES");
			ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) intent
					.getSerializableExtra("STATES");
			ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) intent
					.getSerializableExtra("SUBACCOUNTS");
			applyAccountData(subAccounts, deivces, deviceStates);
		}
		// CLICKED names a device to centre on once the map loads, in moveToClickedDevice; a
		// map_main value of 88 skips the offline map check at the end.
		levelSet = intent.getIntExtra("level_set", 12);
		clickedImei = intent.getStringExtra("CLICKED");
		int mapMain = intent.getIntExtra("map_main", 0);

		// Without the current sub-account or the shared device maps there is nothing to show, so
		// the activity closes itself.
		if (AppUtils.currentSubAccount == null || AppUtils.devicesByGroup == null
				|| AppUtils.deviceStatesByGroup == null) {
			finish();
			return;
		}
		devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
		deviceStates = AppUtils.deviceStatesByGroup
				.get(AppUtils.currentSubAccount.id);
		if (devices == null || deviceStates == null) {
			finish();
			return;
		}
		// Needs devices, deviceStates and both arrow buttons, all set above.
		updateImeiList();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		// One receiver is registered for both screen actions and unregistered once in onDestroy.
		screenReceiver = new ScreenOnOffReceiver();
		this.registerReceiver(screenReceiver, screenOffFilter);
		this.registerReceiver(screenReceiver, screenOnFilter);
		MobclickAgent.onEvent(this, "ev_monitor");
		// Replies to every request sent through dataManager are delivered to onResult of this
		// activity.
		dataManager = new DeviceService(this, this);
		dataManager.start();
		if (!CarOnlineApp.account.equals("体验用户")) {
			PrefUtils.putBoolean("manual_logout", false);
		}
		// initAccountViews must run before initMapViews, because initMapViews writes the name and
		// account into text views that initAccountViews looks up.
		initDragLayout();
		initAccountViews();
		initMapViews();
		initInterestPoiSearch();
		// The offline map update check runs only for map type 1.
		if (CarOnlineApp.getMapType() == 1 && mapMain != 88) {
			checkOfflineMapUpdates();
		}
	}

	/**
	 * Replaces all shared account data with what a widget launch delivered. A synthetic
	 * sub-account with id "0" becomes current and owns the whole list; states are linked to
	 * devices by IMEI, states whose IMEI has no device stay in the list unlinked, and states are
	 * dropped when the device list is null.
	 */
	private void applyAccountData(ArrayList<SubAccount> subAccounts,
			ArrayList<Device> deivces, ArrayList<DeviceState> deviceStates) {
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
		// The maps are cleared, not replaced, so other code holding the same map objects sees the
		// new contents.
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
			AppUtils.subAccounts.addAll(subAccounts);
		}
		if (deivces != null) {
			AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, deivces);
			for (Device device : deivces) {
				AppUtils.devicesByImei.put(device.imei, device);
			}
			if (deviceStates != null) {
				AppUtils.deviceStatesByGroup.put(
						AppUtils.currentSubAccount.id, deviceStates);
				for (DeviceState deviceState : deviceStates) {
					Device device = AppUtils.devicesByImei
							.get(deviceState.imei);
					if (device != null) {
						device.state = deviceState;
					}
				}
			}
		}
	}

	/**
	 * Creates one PoiSearch for each non-empty interest keyword, each with a listener that
	 * remembers its keyword; with the preference off or no keywords saved the list stays empty and
	 * searchInterestPoi does nothing.
	 */
	private void initInterestPoiSearch() {
		poiSearches = new ArrayList<PoiSearch>();
		poiOverlays = new ArrayList<InterestPoiOverlay>();
		boolean show = PrefUtils.getBoolean("toggle_interest_point", true);
		if (show && CarOnlineApp.interestPointSet != null
				&& !CarOnlineApp.interestPointSet.isEmpty()) {
			interestKeywords = new ArrayList<String>(
					CarOnlineApp.interestPointSet);
			for (String key : interestKeywords) {
				if (!StringUtils.isEmpty(key)) {
					PoiSearch poiSearch = PoiSearch.newInstance();
					poiSearch
							.setOnGetPoiSearchResultListener(new PoiSearchListener(
									poiSearch, key));
					poiSearches.add(poiSearch);
				}
			}
		}
	}

	/**
	 * Removes the previous keyword overlays, then sends one search per keyword bounded by the
	 * visible map area, first page only; results arrive asynchronously in
	 * PoiSearchListener.onGetPoiResult, which draws and records the new overlays.
	 */
	private void searchInterestPoi() {
		for (InterestPoiOverlay overlay : poiOverlays) {
			overlay.removeFromMap();
		}
		poiOverlays.clear();
		if (poiSearches == null || poiSearches.size() < 1) {
			return;
		}
		for (int i = 0; i < poiSearches.size(); i++) {
			PoiSearch ps = poiSearches.get(i);
			String key = interestKeywords.get(i);
			MapStatus status = baiduMap.getMapStatus();
			ps.searchInBound(new PoiBoundSearchOption().bound(status.bound)
					.keyword(key).pageNum(0));
		}
	}

	/**
	 * Draws the results of one keyword search as an InterestPoiOverlay labelled with that keyword
	 * and records it in poiOverlays, so later map moves can remove or redraw it.
	 */
	private class PoiSearchListener implements OnGetPoiSearchResultListener {
		PoiSearch search;
		String keyword;

		public PoiSearchListener(PoiSearch search, String keyword) {
			super();
			this.search = search;
			this.keyword = keyword;
		}

		@Override
		public void onGetPoiResult(PoiResult result) {
			// A null or not-found result adds nothing; any error other than NO_ERROR also falls
			// through without an overlay.
			if (result == null
					|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				InterestPoiOverlay overlay = new InterestPoiOverlay(baiduMap,
						keyword);
				overlay.setData(result);
				overlay.addToMap();
				poiOverlays.add(overlay);
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}
		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

		}

	}

	/**
	 * Opens a temporary offline map handle, scans its update list for any element flagged as
	 * updatable and destroys the handle again. If one is found it shows a dialog whose confirm
	 * button opens the offline map screen, and sets CarOnlineApp.hasOfflineUpdate.
	 */
	private void checkOfflineMapUpdates() {
		boolean hasUpdate = false;
		MKOfflineMap offlineMap = new MKOfflineMap();
		offlineMap.init(new MKOfflineMapListener() {
			@Override
			public void onGetOfflineMapState(int type, int state) {
				switch (type) {
				default:
					return;
				}
			}
		});
		ArrayList<MKOLUpdateElement> updates = offlineMap.getAllUpdateInfo();
		if (updates != null) {
			for (MKOLUpdateElement update : updates) {
				if (update.update) {
					hasUpdate = true;
					break;
				}
			}
		}
		if (offlineMap != null) {
			offlineMap.destroy();
		}
		if (hasUpdate) {
			final OfflineMapDialog dialog = new OfflineMapDialog(this);
			// Showing the dialog is posted to the UI thread while the confirm listener is attached
			// right away; the listener is in place before any click can happen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.showDialog();
				}
			});
			dialog.setOnConfirmClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BMonitorActivity.this,
							OfflineBMapActivity.class);
					intent.putExtra("FROM", true);
					startActivity(intent);
				}
			});
			CarOnlineApp.hasOfflineUpdate = true;
		}
	}

	/**
	 * Opening the side menu scrolls its list to a random position from 0 to 29.
	 */
	private void initDragLayout() {
		dragLayout = (DragLayout) findViewById(R.id.dl);
		listView = (ListView) findViewById(R.id.lv);
		dragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
				listView.smoothScrollToPosition(new Random().nextInt(30));
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onDrag(float percent) {
				// fade the menu button out while the side menu opens
				com.nineoldandroids.view.ViewHelper.setAlpha(menuButton,
						1 - percent);
			}
		});
	}

	/**
	 * Builds the three car marker icons from inflated views, the interest-point popup and the
	 * advertisement views. Touching the slidingMenuView closes the drag layout and consumes the
	 * touch.
	 */
	private void initMapViews() {

		if (!StringUtils.isEmpty(CarOnlineApp.token.name)) {
			nameText.setText(CarOnlineApp.token.name);
		}
		if (!StringUtils.isEmpty(CarOnlineApp.account)) {
			accountText.setText(CarOnlineApp.account);
		}

		toListImage = (ImageView) findViewById(R.id.toMianListImage);
		toListImage.setOnClickListener(this);
		warmImage = (ImageView) findViewById(R.id.clickWarmImage);
		warmImage.setOnClickListener(this);
		slidingMenuView = findViewById(R.id.slidingMenuView);
		slidingMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dragLayout.close();
				return true;
			}
		});

		{
			// Each icon gets its own freshly inflated view, so the three descriptors hold
			// different images; onDestroy recycles all three.
			View car = LayoutInflater.from(this).inflate(R.layout.car, null);
			((ImageView) car.findViewById(R.id.car_iv))
					.setImageResource(R.drawable.car_green);
			onlineCarIcon = BitmapDescriptorFactory.fromView(car);
		}
		{
			View car = LayoutInflater.from(this).inflate(R.layout.car, null);
			((ImageView) car.findViewById(R.id.car_iv))
					.setImageResource(R.drawable.car_blue);
			movingCarIcon = BitmapDescriptorFactory.fromView(car);
		}
		{
			View car = LayoutInflater.from(this).inflate(R.layout.car, null);
			((ImageView) car.findViewById(R.id.car_iv))
					.setImageResource(R.drawable.car_gray);
			offlineCarIcon = BitmapDescriptorFactory.fromView(car);
		}
		poiPopupView = LayoutInflater.from(this).inflate(R.layout.popview_poi,
				null);
		poiAddressTv = (TextView) poiPopupView.findViewById(R.id.addressTv);
		poiNameTv = (TextView) poiPopupView.findViewById(R.id.nameTv);
		poiPhoneTv = (TextView) poiPopupView.findViewById(R.id.phoneTv);
		adPopupLayout = findViewById(R.id.ad_pop_rl);
		adImage = (ImageView) findViewById(R.id.ad_window_image);
		adCloseButton = (ImageView) findViewById(R.id.ad_window_close);
		adPopupLayout.setOnClickListener(this);
		adImage.setOnClickListener(this);
		adCloseButton.setOnClickListener(this);
	}

	/**
	 * Redraws everything because baiduMap.clear removes every overlay. Keyword overlays come back
	 * only above zoom 15, the interest-point window is reopened, and cars are drawn as single
	 * markers below 200 states or through the cluster task from 200 up; for example 150 states are
	 * drawn at once, while 250 are drawn when the background clustering finishes.
	 */
	private void refreshOverlays() {

		baiduMap.clear();
		if (poiOverlays != null && baiduMap.getMapStatus().zoom > 15) {
			for (InterestPoiOverlay overlay : poiOverlays) {
				if (overlay != null) {
					overlay.addToMap();
				}
			}
		}
		if (showingPoi && selectedPoi != null) {
			showPoiInfo(selectedPoi);
		}
		// In big-customer mode only the one chosen device is drawn, and its popup is reopened if
		// it was open.
		if (CarOnlineApp.bigCustomerMode) {
			if (hasSingleDevice && selectedDevice != null) {
				addDeviceMarker(selectedDevice.state);
				if (isDeviceSelected) {
					showDeviceInfo(selectedDevice);
				}
			}
		} else {
			if (deviceStates != null && deviceStates.size() > 0) {
				if (deviceStates.size() < 200)
					addDeviceMarkers();
				else {
					startClusterTask();
				}
				// After the redraw the popup of the selected car is reopened at its new position.
				if (isDeviceSelected && selectedIndex >= 0
						&& selectedIndex < imeis.size()) {
					String imei = imeis.get(selectedIndex);
					if (imei != null) {
						showDeviceInfo(AppUtils.devicesByImei.get(imei));
					}
				}
			}
		}
	}

	/**
	 * Draws one marker per drawable state: green for state 0, blue for 1 and gray for 2. State 3,
	 * and state 4 at 0,0, are skipped; state 4 elsewhere gets no icon and so no marker. Each
	 * marker carries its IMEI and the type overlay_marker so onMarkerClick can find the device.
	 */
	private void addDeviceMarkers() {
		if (deviceStates != null) {
			for (int i = 0; i < deviceStates.size(); ++i) {
				DeviceState deviceState = deviceStates.get(i);
				if (deviceState == null || deviceState.getState() == 3) {
					continue;
				}
				if (deviceState.getState() == 4
						&& deviceState.lat == 0 && deviceState.lng == 0) {
					continue;
				}
				BitmapDescriptor carIcon = null;
				if (deviceState.getState() == 0) {
					carIcon = onlineCarIcon;
				} else if (deviceState.getState() == 1) {
					carIcon = movingCarIcon;
				} else if (deviceState.getState() == 2) {
					carIcon = offlineCarIcon;
				}
				if (carIcon != null) {
					LatLng latLng = new LatLng(deviceState.lat, deviceState.lng);
					Bundle info = new Bundle();
					info.putString("imei", deviceState.imei);
					info.putString("type", "overlay_marker");
					// The course is negated before it is passed as the marker rotation, and the
					// icon is anchored at its centre so it turns in place.
					MarkerOptions options = new MarkerOptions()
							.position(latLng).icon(carIcon).zIndex(9)
							.draggable(false)
							.rotate(-1 * deviceState.course).extraInfo(info)
							.anchor(0.5f, 0.5f);
					baiduMap.addOverlay(options);
				}
			}
		}
	}

	/**
	 * Same icon and skip rules as addDeviceMarkers for one state. Nothing is drawn while
	 * deviceStates is null, even though only the argument is used.
	 */
	private void addDeviceMarker(DeviceState deviceState) {
		if (deviceStates != null) {
			if (deviceState == null || deviceState.getState() == 3) {
				return;
			}
			if (deviceState.getState() == 4
					&& deviceState.lat == 0 && deviceState.lng == 0) {
				return;
			}
			BitmapDescriptor carIcon = null;
			if (deviceState.getState() == 0) {
				carIcon = onlineCarIcon;
			} else if (deviceState.getState() == 1) {
				carIcon = movingCarIcon;
			} else if (deviceState.getState() == 2) {
				carIcon = offlineCarIcon;
			}
			if (carIcon != null) {
				LatLng latLng = new LatLng(deviceState.lat, deviceState.lng);
				Bundle info = new Bundle();
				info.putString("imei", deviceState.imei);
				info.putString("type", "overlay_marker");
				MarkerOptions options = new MarkerOptions().position(latLng)
						.icon(carIcon).zIndex(9).draggable(false)
						.rotate(-1 * deviceState.course).extraInfo(info)
						.anchor(0.5f, 0.5f);
				baiduMap.addOverlay(options);
			}
		}
	}

	/**
	 * An AsyncTask instance can run only once, so a new task is made each time. The running one is
	 * cancelled first; a cancelled AsyncTask does not call onPostExecute, so only the newest
	 * result is drawn.
	 */
	private void startClusterTask() {
		if (deviceStates != null) {
			dataLock.writeLock().lock();
			try {
				clusterTask.cancel(true);
				clusterTask = new ClusterTask();
				clusterTask.execute();
			} finally {
				dataLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Groups device states into clusters on a background thread using the current screen
	 * projection, then draws them on the UI thread in onPostExecute.
	 */
	private class ClusterTask extends
			AsyncTask<Void, Integer, ArrayList<ClusterDevice>> {
		@Override
		protected ArrayList<ClusterDevice> doInBackground(Void... params) {
			return computeClusters();
		}

		@Override
		protected void onPostExecute(ArrayList<ClusterDevice> result) {
			showClusters(result);
		}

		/**
		 * Returns null when there are no states; addClusterMarkers then draws nothing.
		 */
		protected ArrayList<ClusterDevice> computeClusters(
				final Void... unusedParams) {
			return deviceStates == null ? null : new ClusterBuilder(
					CLUSTER_RADIUS, new ClusterBuilder.ScreenProjection() {
						@Override
						public android.graphics.Point toScreenLocation(double lat, double lng) {
							return baiduMap.getProjection().toScreenLocation(new LatLng(lat, lng));
						}
					}).build(deviceStates);
		}

		protected void showClusters(final ArrayList<ClusterDevice> clusters) {
			addClusterMarkers(clusters);
		}
	}

	/**
	 * For each cluster either one numbered badge or the member cars are drawn. The badge colour
	 * steps with size: 2 to 9 uses m0, 10 to 49 m1, 50 to 99 m2, 100 to 499 m3 and 500 or more m4,
	 * so a cluster of 37 shows "37" on m1. At zoom 15 or above, or for a single member, the cars
	 * are drawn one by one with the same icons as addDeviceMarkers.
	 */
	private synchronized void addClusterMarkers(
			final ArrayList<ClusterDevice> clusters) {
		if (clusters != null) {
			for (ClusterDevice cluster : clusters) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.drawable_mark, null);
				TextView textView = (TextView) view
						.findViewById(R.id.drawble_mark);
				textView.setPadding(3, 3, 3, 3);

				ArrayList<DeviceState> markers = new ArrayList<DeviceState>();
				markers = cluster.getmMarkers();
				if (markers != null) {

					int size = markers.size();
					// below zoom 15 groups of two or more are drawn as one counted marker
					if (zoomLevel < 15 && size >= 2) {
						textView.setText("" + size);
						if (size < 10) {
							textView.setBackgroundResource(R.drawable.m0);
						} else if (size >= 10 && size < 50) {
							textView.setBackgroundResource(R.drawable.m1);
						} else if (size >= 50 && size < 100) {
							textView.setBackgroundResource(R.drawable.m2);
						} else if (size >= 100 && size < 500) {
							textView.setBackgroundResource(R.drawable.m3);
						} else {
							textView.setBackgroundResource(R.drawable.m4);
						}
						LatLng centerLatLng = new LatLng(cluster.getCenterLat(), cluster.getCenterLng());
						Bundle info = new Bundle();
						// The whole cluster goes into the marker's extras so a click can zoom to
						// fit its members in zoomToCluster.
						info.putSerializable("cluster", cluster);
						info.putString("type", "overlay_cluster");
						BitmapDescriptor bitmap = BitmapDescriptorFactory
								.fromView(view);
						MarkerOptions options = new MarkerOptions()
								.position(centerLatLng).icon(bitmap).zIndex(9)
								.draggable(false).extraInfo(info)
								.anchor(0.5f, 0.5f);
						baiduMap.addOverlay(options);
					} else {
						for (DeviceState deviceState : markers) {
							BitmapDescriptor carIcon = null;
							if (deviceState.getState() == 0) {
								carIcon = onlineCarIcon;
							} else if (deviceState.getState() == 1) {
								carIcon = movingCarIcon;
							} else if (deviceState.getState() == 2) {
								carIcon = offlineCarIcon;
							}
							if (carIcon != null) {
								LatLng latLng = new LatLng(deviceState.lat,
										deviceState.lng);
								Bundle info = new Bundle();
								info.putString("imei", deviceState.imei);
								info.putString("type", "overlay_marker");
								MarkerOptions options = new MarkerOptions()
										.position(latLng).icon(carIcon)
										.zIndex(9).draggable(false)
										.rotate(-1 * deviceState.course)
										.extraInfo(info).anchor(0.5f, 0.5f);
								baiduMap.addOverlay(options);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (CarOnlineApp.currentDevice != null) {
			Device dev = CarOnlineApp.currentDevice;
			Device device = AppUtils.devicesByImei.get(dev.imei);
			if (device != null
					&& device.imei.equals(dev.imei)
					&& (!device.name.equals(dev.name)
							|| !device.number.equals(dev.number) || !device.phone
								.equals(dev.phone))) {
				device.name = dev.name;
				device.number = dev.number;
				device.phone = dev.phone;
				popName.setText(dev.name);
				if (TextUtils.isEmpty(dev.number)) {
					popNumber.setText("");
				} else {
					popNumber.setText(dev.number);
				}
			}
			refreshOverlays();
			if (!CarOnlineApp.account.equals("体验用户")) {
				// Big-customer mode asks for the one chosen device, the normal mode for the whole
				// account, and the trial account for nearby devices.
				if (CarOnlineApp.bigCustomerMode) {
					if (hasSingleDevice && selectedDevice != null) {
						singleDeviceRequestId = dataManager.requestDeviceState(
								selectedDevice.imei, CarOnlineApp.account,
								CarOnlineApp.token.access_token,
								CarOnlineApp.getMapType());
					}
				} else {
					accountRequestId = dataManager.requestDeviceStates(
							CarOnlineApp.userName, CarOnlineApp.account,
							CarOnlineApp.token.access_token,
							CarOnlineApp.getMapType());
				}
			} else {
				clearMapSelection();
				// Fallback own position used when myLocation is null.
				double lat = 22.544132;
				double lng = 113.964028;
				if (myLocation != null) {
					lat = myLocation.latitude;
					lng = myLocation.longitude;
				}
				// Arguments go as map centre longitude and latitude, west and south bounds, then
				// the phone's longitude and latitude and a radius of 500.0.
				nearbyRequestId = dataManager.requestNearbyDevices(AppUtils.mapCenterLng,
						AppUtils.mapCenterLat, AppUtils.mapBoundsWest,
						AppUtils.mapBoundsSouth, lng, lat, 500.0,
						CarOnlineApp.token.access_token);
			}
			CarOnlineApp.deviceChanged = false;
			CarOnlineApp.currentDevice = null;
		}
		if (PrefUtils.getBoolean("change_interest_point", true)) {
			PrefUtils.putBoolean("change_interest_point", false);
			for (InterestPoiOverlay overlay : poiOverlays) {
				overlay.removeFromMap();
			}
			poiOverlays.clear();
			initInterestPoiSearch();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		dragLayout.toggle();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.devicesByImei == null || deviceStates == null) {
			finish();
			return;
		}

		startAutoRefresh();
		registerSensors();
		trafficEnabled = PrefUtils.getBoolean("nav_signal_moni", false);
		setTrafficIcon(trafficEnabled);
		updateTrafficLayer(trafficEnabled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterSensors();
		stopAutoRefresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopAutoRefresh();
	}

	@Override
	protected void onRestart() {
		if (isAutoRefreshing) {
			startAutoRefresh();
		}
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		if (v == mapTypeButton) {
			// BaiduMap type 2 is satellite and 1 is normal; mapType remembers which one is showing
			// so each press flips it.
			if (mapType == 0) {
				baiduMap.setMapType(2);
				mapType = 1;
				mapTypeButton.setImageResource(R.drawable.nav_more_map_press);
			} else {
				baiduMap.setMapType(1);
				mapType = 0;
				mapTypeButton.setImageResource(R.drawable.nav_more_map_normal);
			}
		} else if (v == popTrack) {
			// The index is handed to the device screen as its start tab: track 1, history 2,
			// address 0 and settings 3.
			openDeviceFeature(1);
		} else if (v == popHistory) {
			openDeviceFeature(2);
		} else if (v == popAddress) {
			openDeviceFeature(0);
		} else if (v == autoRefreshButton) {
			// With a monitor interval of 0 auto refresh cannot be turned on and only a toast is
			// shown.
			if (CarOnlineApp.monitorIntervalSeconds > 0) {
				isAutoRefreshing = !isAutoRefreshing;
				if (isAutoRefreshing) {
					startAutoRefresh();
				} else {
					Toast.makeText(this, R.string.monitor_off,
							Toast.LENGTH_SHORT).show();
					stopAutoRefresh();
				}
			} else {
				Toast.makeText(BMonitorActivity.this,
						getString(R.string.auto_refresh_close),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == menuButton) {
			dragLayout.open();
		} else if (v == refreshButton) {
			refreshNow();
		} else if (v == refreshButton2) {
			refreshNow();
		} else if (v == leftArrow) {
			// Steps back through the selectable cars with wraparound: with three cars, index 0
			// becomes -1 and wraps to 2.
			if (imeis != null && imeis.size() > 1) {
				selectedIndex--;
				if (selectedIndex < 0 || selectedIndex >= imeis.size()) {
					selectedIndex = imeis.size() - 1;
				}
				String imei = imeis.get(selectedIndex);
				selectDevice(AppUtils.devicesByImei.get(imei));
			}
		} else if (v == locateButton) {
			HashMap<String, String> map = new HashMap<>();
			map.put("ev_function", "查看本机位置");
			MobclickAgent.onEvent(this, "ev_function", map);
			// The first press centres on the phone at zoom 18 and switches to compass mode; the
			// next press returns to normal mode and reselects the popup's car or, without one, the
			// first selectable car.
			isLocating = !isLocating;
			if (isLocating) {
				if (myLocation.latitude == 0 && myLocation.longitude == 0) {
					Toast.makeText(BMonitorActivity.this,
							R.string.locating, Toast.LENGTH_SHORT)
							.show();
				} else {
					clearMapSelection();
					if (myLocation != null) {
						LatLng myPos = new LatLng(myLocation.latitude,
								myLocation.longitude);
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.newLatLngZoom(myPos, 18));
						// This move is made by code, so the next status change must not trigger a
						// nearby query; the position is kept to detect when the user pans away.
						skipBoundsRefresh = true;
						locatedLat = myPos.latitude;
						locatedLng = myPos.longitude;
					}
					setLocateMode(true);
				}
			} else {
				setLocateMode(false);
				if (popupDevice != null) {
					selectDevice(popupDevice);
				} else if (imeis != null && imeis.size() != 0) {
					selectedIndex = 0;
					String imei = imeis.get(selectedIndex);
					selectDevice(AppUtils.devicesByImei.get(imei));
				}
			}
		} else if (v == fenceButton) {
			// The trial account may not set fences and gets a toast instead.
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm),
						Toast.LENGTH_SHORT).show();
			} else {
				openFenceDialog();
			}
		} else if (v == rightArrow) {
			// Steps forward with wraparound: with three cars, index 2 becomes 3 and wraps to 0.
			if (imeis != null && imeis.size() > 1) {
				selectedIndex++;
				if (selectedIndex < 0 || selectedIndex >= imeis.size()) {
					selectedIndex = 0;
				}
				String imei = imeis.get(selectedIndex);
				selectDevice(AppUtils.devicesByImei.get(imei));
			}
		} else if (v == toListImage) {
			// The car list returns through onActivityResult with REQUEST_CAR_LIST.
			Intent intent = new Intent(this, CarListActivity.class);
			startActivityForResult(intent, REQUEST_CAR_LIST);
		} else if (v == warmImage) {
			gotoAlarm();
		} else if (v == popRightIcon) {
			openDeviceFeature(0);
		} else if (v == popSetting) {
			openDeviceFeature(3);
		} else if (v == serviceMerchantText) {
			onServiceMerchantClick();
		} else if (v == infoCenterText) {
			gotoAlarm();
		} else if (v == infoLayout) {
			gotoAlarm();
		} else if (v == helpFeedbackText) {
			onHelpFeedbackClick();
		} else if (v == feedbackText) {
			onFeedbackClick();
		} else if (v == helpDocText) {
			onHelpDocClick();
		} else if (v == voteText) {
			HashMap<String, String> map = new HashMap<>();
			map.put("ev_function", "好评");
			MobclickAgent.onEvent(this, "ev_function", map);
			try {
				// Opens the app's store page; when no app can handle the market link the exception
				// is caught and a toast is shown.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_no_market,
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == instructionsText) {
			onInstructionsTextClick();
		} else if (v == blacklistText) {
			onBlacklistTextClick();
		} else if (v == aboutText) {
			onAboutTextClick();
		} else if (v == helpText) {
			onHelpTextClick();
		} else if (v == logoffText) {
			// 系统退出
			new AlertDialog.Builder(BMonitorActivity.this)
					.setInverseBackgroundForced(true)
					.setMessage(R.string.logoff_notice)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> map = new HashMap<>();
							map.put("ev_function", "退出系统");
							MobclickAgent.onEvent(BMonitorActivity.this, "ev_function", map);
							if (!CarOnlineApp.account.equals("体验用户")) {
								PrefUtils.putBoolean("manual_logout", true);
							}
							dataManager.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
							stopService(new Intent(BMonitorActivity.this, CarOnlineAppService.class));
							stopService(new Intent(BMonitorActivity.this, OfflineMapService.class));
							stopService(new Intent(BMonitorActivity.this, OfflineAMapService.class));
							stopService(new Intent(BMonitorActivity.this, LocationService.class));
							stopService(new Intent(BMonitorActivity.this, CheckVersionService.class));
							ActivityStateManager.finishAll();
							if (AppUtils.hasAppWidgets(
									BMonitorActivity.this, WidgetProvider.class)) {
								Intent intent = new Intent(
										BMonitorActivity.this, WidgetUpdateStateService.class);
								intent.putExtra("isLogout", "1");
								startService(intent);
							}
							refreshHandler.postDelayed(new Runnable() {
								public void run() {
									System.exit(0);
								}
							}, 500L);
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
		} else if (v == settingText) {
			onSettingTextClick();
		} else if (v == headCarLayout) {
			Intent intent = new Intent(this, AccountCustomerInfoActivity.class);
			startActivity(intent);
		} else if (v == adPopupLayout) {
			hideAdvertisement();
		} else if (v == adCloseButton) {
			hideAdvertisement();
		} else if (v == adImage) {
			// The ad object was stored as the image's tag in showAdvertisement.
			Adver adver = (Adver) v.getTag();
			openAdvertisement(adver);
		}
	}

	/**
	 * Opens the device screen for the selected device. The index is passed through
	 * CarOnlineApp.startTab.
	 */
	private void openDeviceFeature(int index) {
		if (CarOnlineApp.bigCustomerMode) {
			if (selectedDevice != null && hasSingleDevice) {
				Intent intent = new Intent(this, BMapMainActivityFragment.class);
				CarOnlineApp.startTab = index;
				AppUtils.currentDevice = selectedDevice;
				startActivity(intent);
			}
		} else if (imeis != null && selectedIndex >= 0
				&& selectedIndex < imeis.size()) {
			String imei = imeis.get(selectedIndex);
			Device device = AppUtils.devicesByImei.get(imei);
			if (device != null) {
				Intent intent = new Intent(this, BMapMainActivityFragment.class);
				CarOnlineApp.startTab = index;
				AppUtils.currentDevice = device;
				startActivity(intent);
			}
		}
	}

	/**
	 * Needs a popup car with a state. A loading dialog with a 30 s limit is shown, and the fence
	 * centre is sent as "lat,lng,radius", for example "lat,lng,200" with the default radius.
	 * Cancel and timeout set fenceRequestId to -1, so a late reply does not show the success
	 * toast.
	 */
	private void openFenceDialog() {
		if (popupDevice != null && popupDevice.state != null) {
			loadingDialog = LoadingDialog.create(this, "",
					getString(R.string.loading_set_fence), true, 30000,
					new LoadingDialog.OnDialogCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							fenceRequestId = -1;
						}

						@Override
						public void onTimeout(DialogInterface dialog) {
							fenceRequestId = -1;
							Toast.makeText(BMonitorActivity.this,
									R.string.request_fail, Toast.LENGTH_SHORT)
									.show();
						}
					});
			String center = popupDevice.state.lat + ","
					+ popupDevice.state.lng + "," + fenceRadius;
			fenceRequestId = dataManager.addFence(
					CarOnlineApp.token.access_token, 1, center, 1,
					CarOnlineApp.account, CarOnlineApp.getMapType(), popupDevice.imei);
		}
	}

	/**
	 * Returns the position of the entry equal to the current interval, or 0 when none matches;
	 * with entries 10, 30, 60 and an interval of 30 it returns 1.
	 */
	private int findMonitorIntervalIndex() {
		for (int i = 0; i < monitorIntervals.length; ++i) {
			if (Integer.valueOf(monitorIntervals[i]) == CarOnlineApp.monitorIntervalSeconds) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onServiceReady() {
		if (CarOnlineApp.isChineseLocale()) {
			showAdvertisement();
		}
		if (!CarOnlineApp.account.equals("体验用户")) {
		}
		if (!startedFromLauncher) {
			if (fromBoot || CarOnlineApp.updateInfo == null) {
				// Without server time or host the method returns here, so the config request below
				// is skipped as well.
				if (CarOnlineApp.serverTime == 0
						|| StringUtils.isEmpty(CarOnlineApp.serverHost)) {
					return;
				}
				initUpdateCallback();
			}
			String configStr = PrefUtils.getString("app_config",
					(String) null);
			if (configStr != null) {
				AppConfigs configs = new Gson().fromJson(configStr,
						AppConfigs.class);
				applyAppConfigs(configs);
			}
			configRequestId = dataManager
					.requestAppConfig(LogUploadInfoFactory.create(this));
		}
	}

	/**
	 * Sends the log file at most once per process when the config and network type call for it;
	 * both the instance flag and CarOnlineApp.logUploadPending are set before the request goes
	 * out.
	 */
	private void applyAppConfigs(AppConfigs configs) {
		if (!logUploaded && AppConfigChecker.shouldUpload(configs,
				NetworkUtils.getNetworkType(this))) {
			logUploaded = true;
			CarOnlineApp.logUploadPending = true;
			LogUploadInfo logUploadInfo = LogUploadInfoFactory
					.create(this);
			logUploadInfo.setLocal_path(LogFileManager.getInstance()
					.getLogPath());
			logUploadRequestId = dataManager.uploadLog(logUploadInfo);
		}
	}

	@Override
	public void onResult(int requestId, Result result) {
		try {
			// A status code of -10 is handled as a network failure. Only the loading dialog, a toast
			// and the polling restart are handled here. The pending address entry for this request
			// id is not removed on this path.
			if (result.statusCode == -10) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				if (isAutoRefreshing && (requestId == accountRequestId
						|| requestId == singleDeviceRequestId
						|| requestId == nearbyRequestId)) {
					startAutoRefresh();
				}
			} else {
				// Status 1 is success; apiCode tells which kind of request the reply belongs to.
				if (result.statusCode == 1) {
					if (result.apiCode == 1005) {
						// A full list of states replaces the current list and the shared entry for
						// the sub-account; mergeDeviceStates keeps the known addresses before the
						// map is redrawn, the open popup is refreshed and the countdown restarts.
						if (accountRequestId == requestId) {
							ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
							if (states != null) {
								deviceStates = states;
								AppUtils.deviceStatesByGroup.put(
										AppUtils.currentSubAccount.id,
										deviceStates);
								mergeDeviceStates();
								refreshOverlays();
							}
							if (isDeviceSelected && imeis != null
									&& selectedIndex >= 0
									&& selectedIndex < imeis.size()) {
								String imei = imeis.get(selectedIndex);
								showDeviceInfo(AppUtils.devicesByImei.get(imei));
							}
							if (isAutoRefreshing)
								startAutoRefresh();
						}
					} else if (result.apiCode == 1819) {
						// A single state for the big-customer device; the camera moves to it only
						// when the popup is closed and the position is not 0,0.
						if (singleDeviceRequestId == requestId) {
							DeviceState state = (DeviceState) result.mResult;
							if (state != null) {
								updateSelectedState(state);
								refreshOverlays();
								if (!isDeviceSelected && (state.lat != 0
										|| state.lng != 0)) {
									baiduMap.animateMapStatus(MapStatusUpdateFactory
											.newLatLngZoom(new LatLng(state.lat,
													state.lng), zoomLevel));
								}
							}
							if (isAutoRefreshing)
								startAutoRefresh();
						}
					} else if (result.apiCode == 1034) {
						// The trial account's nearby query replaces both devices and states in the
						// shared maps and in this activity, then rebuilds the arrow list and
						// redraws.
						if (nearbyRequestId == requestId) {
							ArrayList<Device> newDevices = (ArrayList<Device>) result.mResultTry;
							ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
							saveDeviceData(newDevices, states);
							devices = newDevices;
							deviceStates = states;
							updateImeiList();
							refreshOverlays();
							if (isAutoRefreshing) {
								startAutoRefresh();
							}
						}
					} else if (result.apiCode == 1006) {
						// The address reply is matched to its device and position through the
						// pending maps filled by fetchAddress.
						String address = result.mResult.toString();
						String imei = pendingAddressImeis.get(requestId);
						LatLng latLng = pendingAddressLocations.get(requestId);
						if (!StringUtils.isEmpty(imei)) {
							if (CarOnlineApp.bigCustomerMode) {
								if (isDeviceSelected && hasSingleDevice) {
									selectedDevice.state.address = address;
									showDeviceInfo(selectedDevice);
								}
							} else {
								Device device = AppUtils.devicesByImei.get(imei);
								if (device != null && device.state != null) {
									if (device.imei.equals(imei)) {
										device.state.address = address;
										// The requested position is copied into oldLat/oldLng
										// together with the address. A later showDeviceInfo call
										// then asks again only if the car has moved since.
										device.state.oldLat = latLng.latitude;
										device.state.oldLng = latLng.longitude;
										String selectedImei = imeis
												.get(selectedIndex);
										if (isDeviceSelected
												&& imei.equals(selectedImei)) {
											showDeviceInfo(device);
										}
									}
								}
							}
							// The address is cached by longitude and latitude for later lookups in
							// fetchAddress; the position entry is removed here and the IMEI entry
							// below.
							if (address != null) {
								CarOnlineApp.cacheAddress(latLng.longitude,
										latLng.latitude, address);
								pendingAddressLocations.remove(requestId);
							}
						}
					} else if (requestId == fenceRequestId
							&& result.apiCode == 1009) {
						Toast.makeText(this,
								getString(R.string.add_fence_success),
								Toast.LENGTH_SHORT).show();
					} else if (result.apiCode == 2024
							&& updateRequestId == requestId) {
						// A second reply for the same update check returns at once, which also
						// skips the loading dialog dismissal below.
						if (isRequestHandled(updateRequestId)) {
							return;
						}

						handledRequestIds.add(updateRequestId);
						System.out.println("activity callback:" + updateRequestId);
						GarroriaUpdateInfo updateInfo = (GarroriaUpdateInfo) result.mResult;
						if (updateInfo != null) {
							CarOnlineApp.updateInfo = updateInfo;
							if (updateInfo.update) {
								updateCallback.onUpdateResult(0, updateInfo);
							}
						}
					} else if (result.apiCode == 2283 && configRequestId == requestId) {
						// The config is kept as JSON under app_config, which onServiceReady reads
						// on the next start before the fresh request returns.
						if (result.statusCode == 1) {
							AppConfigs configs = (AppConfigs) result.mResult;
							PrefUtils.putString("app_config", new Gson()
									.toJson(configs));
							CarOnlineApp.setAppConfigs(configs);
							applyAppConfigs(configs);
						}
					} else if (result.apiCode == 2282 && logUploadRequestId == requestId
							&& result.statusCode == 1) {
					}
					// Any successful reply closes the loading dialog opened by refreshNow or
					// openFenceDialog.
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} else {
					if (!TextUtils.isEmpty(result.errorMessage)) {
						Toast.makeText(this, result.errorMessage,
								Toast.LENGTH_SHORT).show();
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// On a failed status reply the countdown is restarted only when auto
					// refresh is on, so a failed reply does not end monitoring.
					if (result.apiCode == 1005 || result.apiCode == 1819 || result.apiCode == 1034) {
						if (isAutoRefreshing) {
							startAutoRefresh();
						}
					}
				}
				// The IMEI entry of an address request is removed after any success or failure
				// reply with that id.
				if (pendingAddressImeis != null
						&& pendingAddressImeis.containsKey(requestId)) {
					pendingAddressImeis.remove(requestId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan of the answered update-check ids; each Integer is unboxed for the comparison.
	 */
	private static boolean isRequestHandled(int updateRequestId) {
		for (Integer requestId : handledRequestIds) {
			if (requestId == updateRequestId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the shared device maps from a nearby-device reply, all under the current
	 * sub-account id, and links each state to its device by IMEI. Unlike applyAccountData it keeps
	 * the sub-account list and the current sub-account.
	 */
	private void saveDeviceData(ArrayList<Device> newDevices,
			ArrayList<DeviceState> states) {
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
		if (newDevices != null) {
			AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id,
					newDevices);
			for (Device device : newDevices) {
				AppUtils.devicesByImei.put(device.imei, device);
			}
		}
		if (states != null) {
			AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id,
					states);
			for (DeviceState state : states) {
				Device device = AppUtils.devicesByImei.get(state.imei);
				if (device != null) {
					device.state = state;
				}
			}
		}
	}

	/**
	 * Lists every device's IMEI in device order and then removes those whose state is 3, or 4 at
	 * 0,0; for devices A, B, C with B in state 3 the list becomes A, C and the arrows show. With
	 * at most one entry the arrows hide and the fence button stays available. Big-customer mode
	 * leaves the list untouched.
	 */
	private void updateImeiList() {
		if (!CarOnlineApp.bigCustomerMode) {
			imeis.clear();
			if (devices != null && deviceStates != null) {
				for (Device device : devices) {
					if (device != null) {
						imeis.add(device.imei);
					}
				}
				for (DeviceState state : deviceStates) {
					if (state != null
							&& (state.getState() == 3
									|| (state.getState() == 4
											&& state.lat == 0 && state.lng == 0))) {
						imeis.remove(state.imei);
					}
				}
				if (imeis == null || imeis.size() == 0 || imeis.size() == 1) {
					leftArrow.setVisibility(View.INVISIBLE);
					rightArrow.setVisibility(View.INVISIBLE);
					fenceButtonVisible = true;
				} else {
					leftArrow.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					fenceButtonVisible = false;
				}
			}
		}
	}

	/**
	 * Fresh states from the server carry no address or old position, so the previous state's
	 * address, oldLat and oldLng are copied over before the new state replaces it; this keeps the
	 * popup text and stops showDeviceInfo from asking for the address again when the car has not
	 * moved. A device with no earlier state gets an empty address and 0,0, so its address is
	 * looked up on the next popup.
	 */
	private void mergeDeviceStates() {
		if (AppUtils.devicesByImei != null && deviceStates != null) {
			for (DeviceState state : deviceStates) {
				if (state != null && AppUtils.devicesByImei.containsKey(state.imei)) {
					Device device = AppUtils.devicesByImei.get(state.imei);
					DeviceState oldState = device.state;
					String address = "";
					double oldLat = 0.0;
					double oldLng = 0.0;
					if (oldState != null) {
						address = oldState.address;
						oldLat = oldState.oldLat;
						oldLng = oldState.oldLng;
					}
					device.state = state;
					device.state.address = address;
					device.state.oldLat = oldLat;
					device.state.oldLng = oldLng;
				}
			}
		}
	}

	/**
	 * Replies that place the device at 0,0 are ignored, so the last known state stays in place.
	 * The address and old position are carried over as in mergeDeviceStates, and the same state
	 * object is also stored on CarOnlineApp.selectedDevice.
	 */
	private void updateSelectedState(DeviceState state) {
		if (state != null && (state.lat != 0 || state.lng != 0)) {
			String address = "";
			double oldLat = 0.0;
			double oldLng = 0.0;
			DeviceState oldState = selectedDevice.state;
			if (oldState != null) {
				address = oldState.address;
				oldLat = oldState.oldLat;
				oldLng = oldState.oldLng;
			}
			selectedDevice.state = state;
			selectedDevice.state.address = address;
			selectedDevice.state.oldLat = oldLat;
			selectedDevice.state.oldLng = oldLng;
			CarOnlineApp.selectedDevice.state = selectedDevice.state;
		}
	}

	/**
	 * Shows a 30 s loading dialog and sends the request that fits the mode, then stops the
	 * countdown so no timed request overlaps the manual one. The countdown starts again from the
	 * reply, or from cancel or timeout, each of which also clears the stored ids so a late reply
	 * is ignored.
	 */
	private void refreshNow() {
		loadingDialog = LoadingDialog.create(this, "",
				getString(R.string.loading), true, 30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						accountRequestId = -1;
						singleDeviceRequestId = -1;
						if (isAutoRefreshing) {
							startAutoRefresh();
						}
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						accountRequestId = -1;
						singleDeviceRequestId = -1;
						if (isAutoRefreshing) {
							startAutoRefresh();
						}
						Toast.makeText(BMonitorActivity.this,
								getString(R.string.request_fail),
								Toast.LENGTH_SHORT).show();
					}
				});
		if (!CarOnlineApp.account.equals("体验用户")) {
			if (CarOnlineApp.bigCustomerMode) {
				if (hasSingleDevice) {
					singleDeviceRequestId = dataManager.requestDeviceState(
							CarOnlineApp.selectedDevice.imei,
							CarOnlineApp.account,
							CarOnlineApp.token.access_token,
							CarOnlineApp.getMapType());
				}
			} else {
				accountRequestId = dataManager.requestDeviceStates(
						CarOnlineApp.userName, CarOnlineApp.account,
						CarOnlineApp.token.access_token,
						CarOnlineApp.getMapType());
			}
		} else {
			clearMapSelection();
			double lat = 22.544132;
			double lng = 113.964028;
			if (myLocation != null) {
				lat = myLocation.latitude;
				lng = myLocation.longitude;
			}
			nearbyRequestId = dataManager.requestNearbyDevices(AppUtils.mapCenterLng,
					AppUtils.mapCenterLat, AppUtils.mapBoundsWest,
					AppUtils.mapBoundsSouth, lng, lat, 500.0,
					CarOnlineApp.token.access_token);
		}
		stopAutoRefresh();
	}

	@Override
	protected void onDestroy() {
		if (dataManager != null) {
			dataManager.stop();
		}
		if (clusterTask != null) {
			clusterTask.cancel(true);
		}
		unregisterLocation();
		if (offlineCarIcon != null) {
			offlineCarIcon.recycle();
		}
		if (onlineCarIcon != null) {
			onlineCarIcon.recycle();
		}
		if (movingCarIcon != null) {
			movingCarIcon.recycle();
		}
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		stopAutoRefresh();
		if (refreshHandler != null) {
			refreshHandler.removeMessages(1000);
		}
		super.onDestroy();
	}

	/**
	 * Public entry point for closing the popup and resetting selection from outside the activity.
	 */
	public void clearSelection() {
		clearMapSelection();
	}

	/**
	 * Resets the countdown and sends an immediate tick. With an interval of 30, ticks count 30
	 * down to 1 over 30 seconds, and the next tick sees 0, sends the request and resets to 30; a
	 * request therefore follows about 30 s after the start.
	 */
	private void startAutoRefresh() {
		if (CarOnlineApp.monitorIntervalSeconds > 0) {
			refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
			if (refreshHandler != null) {
				refreshHandler.removeMessages(MSG_REFRESH);
				refreshHandler.sendEmptyMessage(MSG_REFRESH);
			}
		}
	}

	/**
	 * Removing the tick message stops the loop; the countdown is reset so a later start begins a
	 * full interval.
	 */
	private void stopAutoRefresh() {
		refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
		if (refreshHandler != null) {
			refreshHandler.removeMessages(MSG_REFRESH);
		}
	}

	/**
	 * Holds the activity through a weak reference so queued messages do not keep a destroyed
	 * activity in memory; messages arriving after it is collected are dropped.
	 */
	private static class MonitorHandler extends Handler {
		WeakReference<BMonitorActivity> activityRef;

		public MonitorHandler(BMonitorActivity activity) {
			activityRef = new WeakReference<BMonitorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BMonitorActivity activity = activityRef.get();
			if (activity != null) {

				if (msg.what == MSG_REFRESH) {
					// ticks once a second; requests fresh data when the countdown runs out
					if (activity.refreshCountdown <= 0) {
						// Which request is sent depends on the mode, as in refreshNow.
						if (!CarOnlineApp.account.equals("体验用户")) {
							if (CarOnlineApp.bigCustomerMode) {
								if (hasSingleDevice && selectedDevice != null) {
									activity.singleDeviceRequestId = activity.dataManager
											.requestDeviceState(selectedDevice.imei,
													CarOnlineApp.account,
													CarOnlineApp.token.access_token,
													CarOnlineApp.getMapType());
								}
							} else {
								activity.accountRequestId = activity.dataManager
										.requestDeviceStates(CarOnlineApp.userName,
												CarOnlineApp.account,
												CarOnlineApp.token.access_token,
												CarOnlineApp.getMapType());
							}
						} else {
							activity.clearMapSelection();
							double lat = 22.544132;
							double lng = 113.964028;
							if (activity.myLocation != null) {
								lat = activity.myLocation.latitude;
								lng = activity.myLocation.longitude;
							}
							activity.nearbyRequestId = activity.dataManager
									.requestNearbyDevices(AppUtils.mapCenterLng,
											AppUtils.mapCenterLat,
											AppUtils.mapBoundsWest,
											AppUtils.mapBoundsSouth, lng, lat,
											500.0, CarOnlineApp.token.access_token);
						}
						activity.refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
					}
					// The next tick is scheduled whether or not a request was sent, so polling
					// goes on without waiting for replies; a reply that calls startAutoRefresh
					// removes this tick and restarts the full interval.
					this.sendEmptyMessageDelayed(MSG_REFRESH, 1000L);
					activity.refreshCountdown--;
				} else if (msg.what == 1000) {
					activity.hideAdvertisement();
				}
			}
		}
	}

	@Override
	public void onMapLoaded() {
		refreshOverlays();
		moveToClickedDevice();
	}

	/**
	 * Without a CLICKED IMEI the camera fits all cars. Otherwise the matching car is selected at
	 * zoom 18; if it is not in the selectable list the map only zooms to 18 around its current
	 * centre.
	 */
	private void moveToClickedDevice() {
		if (TextUtils.isEmpty(clickedImei)) {
			zoomToAllDevices();
		} else {
			if (!CarOnlineApp.bigCustomerMode) {
				for (int i = 0; i < imeis.size(); ++i) {
					String imei = imeis.get(i);
					if (imei != null && imei.equals(clickedImei)) {
						selectedIndex = i;
						zoomLevel = 18;
						selectDevice(AppUtils.devicesByImei.get(imei));
						return;
					}
				}
				zoomLevel = 18;
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.zoomTo(zoomLevel));
				skipBoundsRefresh = true;
			} else {
				if (hasSingleDevice && selectedDevice != null) {
					zoomLevel = 18;
					selectDevice(selectedDevice);
				} else {
					zoomLevel = 18;
					baiduMap.animateMapStatus(MapStatusUpdateFactory
							.zoomTo(zoomLevel));
				}
			}
		}
	}

	/**
	 * No selectable car zooms out to 9 and clears the index; one car is selected at zoom 18;
	 * several cars are fitted into a bounding box of their states. In big-customer mode the chosen
	 * device is selected, or the map zooms to 9 when none is chosen.
	 */
	private void zoomToAllDevices() {
		if (CarOnlineApp.bigCustomerMode) {
			if (hasSingleDevice && selectedDevice != null) {
				zoomLevel = 18;
				selectDevice(selectedDevice);
			} else {
				zoomLevel = 9;
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.zoomTo(zoomLevel));
			}
		} else {
			if (imeis == null || imeis.size() == 0) {
				selectedIndex = -1;
				zoomLevel = 9;
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.zoomTo(zoomLevel));
				skipBoundsRefresh = true;
			} else {
				selectedIndex = 0;
				if (imeis.size() == 1) {
					String imei = imeis.get(selectedIndex);
					zoomLevel = 18;
					selectDevice(AppUtils.devicesByImei.get(imei));
				} else {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (String imei : imeis) {
						Device device = AppUtils.devicesByImei.get(imei);
						if (device != null && device.state != null) {
							LatLng pos = new LatLng(device.state.lat,
									device.state.lng);
							builder.include(pos);
						}
					}
					baiduMap.animateMapStatus(MapStatusUpdateFactory
							.newLatLngBounds(builder.build()));
					skipBoundsRefresh = true;
				}
			}
		}
	}

	/**
	 * Needs a state for the position. Leaves locate mode, opens the popup, animates to the car at
	 * zoomLevel and marks the selection, which makes the fence button visible and closes the
	 * interest-point mode.
	 */
	private void selectDevice(Device device) {
		if (device != null && device.state != null) {
			setLocateMode(false);
			showDeviceInfo(device);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
					new LatLng(device.state.lat, device.state.lng), zoomLevel));
			skipBoundsRefresh = true;
			isDeviceSelected = true;
			showingPoi = false;
			fenceButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without cluster data the map zooms in one step around the marker, for example from 16.5 to
	 * 17.5, and stops once zoomLevel reaches 19. With members spread less than 50 m apart it
	 * centres on the marker at zoom 18, since fitting so small a box would zoom in too far;
	 * otherwise it fits the members' bounds.
	 */
	private void zoomToCluster(LatLng pos, ClusterDevice cluster) {
		if (cluster == null) {
			if (zoomLevel < 19) {
				zoomLevel = baiduMap.getMapStatus().zoom + 1;
				MapStatus newMapStatus = new MapStatus.Builder().target(pos)
						.zoom(zoomLevel).build();
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(newMapStatus));
				skipBoundsRefresh = true;
			}
		} else {
			ArrayList<DeviceState> markers = cluster.getmMarkers();
			if (markers != null) {
				LatLngBounds bounds = boundsOf(markers);
				if (bounds != null) {
					if (DistanceUtil.getDistance(bounds.northeast,
							bounds.southwest) < 50) {
						zoomLevel = 18;
						MapStatus newMapStatus = new MapStatus.Builder()
								.target(pos).zoom(zoomLevel).build();
						baiduMap.animateMapStatus(MapStatusUpdateFactory
								.newMapStatus(newMapStatus));
					} else {
						baiduMap.animateMapStatus(MapStatusUpdateFactory
								.newLatLngBounds(bounds));
					}

					skipBoundsRefresh = true;
				}
			}
		}
	}

	/**
	 * Minimum and maximum latitude and longitude over the states, skipping null entries; the first
	 * element sets the starting box. States (1,2) and (3,0) give south-west (1,0) and north-east
	 * (3,2). A null or empty list returns null.
	 */
	private LatLngBounds boundsOf(ArrayList<DeviceState> deviceStates2) {
		LatLngBounds bounds = null;
		double minLat = 39.54;
		double minLng = 116.23;
		double maxLat = 39.54;
		double maxLng = 116.23;
		if (deviceStates2 == null || deviceStates2.size() == 0) {
			return null;
		}
		for (int i = 0; i < deviceStates2.size(); i++) {
			DeviceState deviceState = deviceStates2.get(i);
			if (deviceState == null) {
				continue;
			}
			if (i == 0) {
				minLat = deviceState.lat;
				minLng = deviceState.lng;
				maxLat = deviceState.lat;
				maxLng = deviceState.lng;
			} else {
				if (deviceState.lat < minLat) {
					minLat = deviceState.lat;
				}
				if (deviceState.lng < minLng) {
					minLng = deviceState.lng;
				}
				if (deviceState.lat > maxLat) {
					maxLat = deviceState.lat;
				}
				if (deviceState.lng > maxLng) {
					maxLng = deviceState.lng;
				}
			}
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(minLat, minLng));
		builder.include(new LatLng(maxLat, maxLng));
		bounds = builder.build();
		return bounds;
	}

	/**
	 * Fills the shared popup for one car and shows it above the car. Extra rows for ACC, location
	 * type and power depend on which fields are present and on the GM08A type; the status line
	 * depends on the state code; and the address is looked up again only when the car has moved
	 * since the last lookup.
	 */
	private void showDeviceInfo(final Device device) {
		if (device != null && device.state != null) {
			popName.setText(device.name);
			if (TextUtils.isEmpty(device.number)) {
				popNumber.setText("");
			} else {
				popNumber.setText(device.number);
			}
			popupDevice = device;
			if ((device.state.acc != -1 && device.state.acc_seconds > 0)
					|| !StringUtils.isEmpty(device.state.locationType)
					|| !StringUtils.isEmpty(device.state.power)) {
				// GM08A devices without ACC or location type show no extra row
				if ((device.state.acc != -1 && device.state.acc_seconds > 0)
						|| !StringUtils.isEmpty(device.state.locationType)
						|| StringUtils.isEmpty(device.dev_type)
						|| !device.dev_type.equals("GM08A")) {
					popLine2.setVisibility(View.VISIBLE);
					pldaLayout.setVisibility(View.VISIBLE);
					// The location/power row hides when both fields are empty, or when the
					// location type is empty on a GM08A, whose power value is never shown.
					if ((StringUtils.isEmpty(device.state.locationType)
							&& StringUtils.isEmpty(device.state.power))
							|| (StringUtils.isEmpty(device.state.locationType)
									&& !StringUtils.isEmpty(device.dev_type) && device.dev_type
										.equals("GM08A"))) {
						plLayout.setVisibility(View.GONE);
					} else {
						plLayout.setVisibility(View.VISIBLE);
						if (StringUtils.isEmpty(device.state.locationType)) {
							locationLayout.setVisibility(View.GONE);
						} else {
							locationLayout.setVisibility(View.VISIBLE);
							locationStateText.setText(device.state.locationType);
						}
						if (StringUtils.isEmpty(device.state.power)
								|| (!StringUtils.isEmpty(device.dev_type) && device.dev_type
										.equals("GM08A"))) {
							powerLayout.setVisibility(View.GONE);
						} else {
							powerLayout.setVisibility(View.VISIBLE);
							powerStateText.setText(device.state.power);
						}
					}
					// ACC shows only with a known value and a positive duration; values other than
					// 1 and 0 keep the earlier text.
					if (device.state.acc == -1 || device.state.acc_seconds <= 0) {
						accLayout.setVisibility(View.GONE);
					} else {
						accLayout.setVisibility(View.VISIBLE);
						if (device.state.acc == 1) {
							popAccState.setText(getString(R.string.acc_open));
						} else if (device.state.acc == 0) {
							popAccState.setText(getString(R.string.acc_close));
						}

					}
				} else {
					popLine2.setVisibility(View.GONE);
					pldaLayout.setVisibility(View.GONE);
				}
			} else {
				popLine2.setVisibility(View.GONE);
				pldaLayout.setVisibility(View.GONE);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// heart_time is in seconds and Date takes milliseconds, hence the factor 1000; the
			// time is formatted in the default time zone.
			String nowTime = sdf.format(new Date(device.state.heart_time * 1000L));
			popTime.setText(nowTime);
			// State 0 shows the speed in km/h, states 1, 2 and 4 a formatted duration, and state 3
			// only its label.
			switch (device.state.getState()) {
			case 0:
				popSpeed.setVisibility(View.VISIBLE);
				popSpeed.setText(device.state.speed + "km/h");
				popState.setText(R.string.car_state_runing2);
				break;
			case 1:
				popSpeed.setVisibility(View.VISIBLE);
				popSpeed.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popState.setText(R.string.car_state_stop2);
				break;
			case 2:
				popSpeed.setVisibility(View.VISIBLE);
				popSpeed.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popState.setText(R.string.car_state_offline2);
				break;
			case 3:
				popState.setText(R.string.car_state_disable2);
				break;
			case 4:
				popSpeed.setVisibility(View.VISIBLE);
				popSpeed.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popState.setText(R.string.car_state_expire2);
				break;
			default:
				break;
			}
			popAddress.setText(device.state.address);
			// 0,0 counts as no fix, so the address line says not positioned.
			if (device.state.lat == 0 && device.state.lng == 0) {
				popAddress.setText(getString(R.string.not_positioned));
			} else {

				// The old position is set to the current one before the lookup, so opening the
				// popup again for an unmoved car sends no second request.
				if (device.state.oldLat != device.state.lat
						|| device.state.oldLng != device.state.lng) {

					if (CarOnlineApp.bigCustomerMode && selectedDevice != null) {
						selectedDevice.state.oldLat = device.state.lat;
						selectedDevice.state.oldLng = device.state.lng;
					}
					if (!CarOnlineApp.bigCustomerMode) {
						device.state.oldLat = device.state.lat;
						device.state.oldLng = device.state.lng;
					}
					fetchAddress(device);
				}
				// A placeholder stays until the address reply arrives and onResult calls
				// showDeviceInfo again.
				if (TextUtils.isEmpty(device.state.address)) {
					popAddress.setText(getString(R.string.reverse));
				}
			}
			LatLng pos = new LatLng(device.state.lat, device.state.lng);
			InfoWindow infoWin = null;
			// The window sits 5 px above the car when the heading is near east or west and 30 px
			// above otherwise; course 90 gives -5 and course 180 gives -30.
			if (isHorizontalCourse(device.state.course)) {
				infoWin = new InfoWindow(popupView, pos, -5);
			} else {
				infoWin = new InfoWindow(popupView, pos, -30);
			}
			baiduMap.showInfoWindow(infoWin);
		}
	}

	/**
	 * True for headings from 45 to 135 and from 225 to 315 degrees, both ends included.
	 */
	private boolean isHorizontalCourse(int course) {
		return ((course >= 45) && (course <= 135))
				|| ((course >= 225) && (course <= 315));
	}

	/**
	 * A cached address is used at once; otherwise a request is sent and its IMEI and position are
	 * recorded under the request id for onResult.
	 */
	protected void fetchAddress(Device device) {
		String address = CarOnlineApp
				.getCachedAddress(device.state.lng, device.state.lat);
		if (StringUtils.isEmpty(address)) {
			int requestId = dataManager.requestAddress(CarOnlineApp.token.access_token,
					device.state.lng, device.state.lat, CarOnlineApp.account,
					CarOnlineApp.getMapType());
			pendingAddressImeis.put(requestId, device.imei);
			pendingAddressLocations.put(requestId, new LatLng(
					device.state.lat, device.state.lng));
		} else {
			device.state.address = address;
			popAddress.setText(device.state.address);
		}
	}

	/**
	 * Closes any info window and clears both selection flags; the fence button stays visible only
	 * when at most one car is selectable.
	 */
	private void clearMapSelection() {
		baiduMap.hideInfoWindow();
		if (fenceButtonVisible) {
			fenceButton.setVisibility(View.VISIBLE);
		} else {
			fenceButton.setVisibility(View.GONE);
		}
		isDeviceSelected = false;
		showingPoi = false;
	}

	/**
	 * Compass mode turns the map with the phone's heading; normal mode only shows the position
	 * dot. The locate button icon follows the mode.
	 */
	private void setLocateMode(boolean isLocating2) {
		this.isLocating = isLocating2;
		if (isLocating) {
			baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.COMPASS, true, null));
			locateButton.setImageResource(R.drawable.nav_location_map);

			isCompassMode = true;
		} else {
			baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.NORMAL, true, null));
			locateButton.setImageResource(R.drawable.nav_person_map);

			isCompassMode = false;
		}
	}

	@Override
	public void onMapClick(LatLng arg0) {
		clearMapSelection();

	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle info = marker.getExtraInfo();
		if (info != null) {
			setLocateMode(false);
			String type = info.getString("type");
			if (type != null && type.equals("overlay_marker")) {
				String imei = info.getString("imei");
				if (CarOnlineApp.bigCustomerMode) {
					if (hasSingleDevice && selectedDevice != null) {
						selectDevice(selectedDevice);
					}
				} else {
					// A car missing from the selectable list is not selected.
					int index = indexOfImei(imei);
					if (index != -1) {
						Device device = AppUtils.devicesByImei.get(imei);
						if (device != null && device.state != null) {
							selectedIndex = index;
							selectDevice(device);
						}
					}
				}
			} else if (type != null && type.equals("overlay_cluster")) {
				ClusterDevice cluster = (ClusterDevice) info
						.getSerializable("cluster");
				zoomToCluster(marker.getPosition(), cluster);
			} else if (type != null && type.equals("overlay_poi")) {
				PoiInfo poi = (PoiInfo) info.getParcelable("poiInfo");
				if (poi != null) {
					showPoiInfo(poi);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the position of the IMEI in the selectable list, or -1 for an empty or unknown IMEI.
	 */
	private int indexOfImei(String imei) {
		if (!StringUtils.isEmpty(imei)) {
			for (int i = 0; i < imeis.size(); ++i) {
				if (imei.equals(imeis.get(i))) {
					return i;
				}

			}
		}
		return -1;
	}

	/**
	 * The phone row is hidden when the point has no number; selectedPoi is kept so refreshOverlays
	 * can reopen the window after clearing the map.
	 */
	private void showPoiInfo(PoiInfo poiInfo) {
		if (poiInfo != null) {
			poiNameTv.setText(poiInfo.name);
			poiAddressTv.setText(poiInfo.address);
			if (!StringUtils.isEmpty(poiInfo.phoneNum)) {
				poiPhoneTv.setText(poiInfo.phoneNum);
				poiPhoneTv.setVisibility(View.VISIBLE);
			} else {
				poiPhoneTv.setVisibility(View.GONE);
			}
			InfoWindow infoWin = new InfoWindow(poiPopupView, poiInfo.location,
					-5);
			baiduMap.showInfoWindow(infoWin);
			showingPoi = true;
			isDeviceSelected = false;
			selectedPoi = poiInfo;
		}
	}

	@Override
	public void onMapStatusChange(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		MapStatus newStatus = baiduMap.getMapStatus();
		zoomLevel = newStatus.zoom;
		if (lastMapStatus == null || lastMapStatus.zoom != newStatus.zoom) {
			zoomControl.updateZoomLevel(zoomLevel);
		}

		if (lastMapStatus == null
				|| lastMapStatus.zoom != newStatus.zoom
				|| distanceInPixels(baiduMap, lastMapStatus.target,
						newStatus.target) > 200) {
			if (deviceStates != null && deviceStates.size() >= 200)
				refreshOverlays();

			if (CarOnlineApp.account.equals("体验用户")) {
				// the trial account reloads nearby devices for the visible area
				if (!skipBoundsRefresh) {
					// The north-east corner is stored in the mapCenter fields and the south-west
					// corner in the bounds fields; all four are passed to requestNearbyDevices.
					LatLngBounds bounds = baiduMap.getMapStatus().bound;
					if (bounds != null) {
						AppUtils.mapCenterLat = bounds.northeast.latitude;
						AppUtils.mapCenterLng = bounds.northeast.longitude;
						AppUtils.mapBoundsSouth = bounds.southwest.latitude;
						AppUtils.mapBoundsWest = bounds.southwest.longitude;
						clearMapSelection();
						double lat = 22.544132;
						double lng = 113.964028;
						if (myLocation != null) {
							lat = myLocation.latitude;
							lng = myLocation.longitude;
						}
						nearbyRequestId = dataManager.requestNearbyDevices(
								AppUtils.mapCenterLng, AppUtils.mapCenterLat,
								AppUtils.mapBoundsWest,
								AppUtils.mapBoundsSouth, lng, lat, 500.0,
								CarOnlineApp.token.access_token);
					}
				}
				// Cleared after every significant move, so only the first move after a code-driven
				// camera change is skipped.
				skipBoundsRefresh = false;
			}
		}

		if ((lastMapStatus == null
				|| lastMapStatus.zoom != newStatus.zoom || distanceInPixels(
				baiduMap, lastMapStatus.target, newStatus.target) > 200)
				&& newStatus.zoom > 15) {
			searchInterestPoi();
		}
		// At zoom 15 or below the keyword overlays are removed, and an open interest-point window
		// is closed with them.
		if (poiOverlays != null && poiOverlays.size() != 0
				&& newStatus.zoom <= 15) {
			for (InterestPoiOverlay overlay : poiOverlays) {
				overlay.removeFromMap();
			}
			if (showingPoi) {
				clearMapSelection();
			}
		}
		lastMapStatus = baiduMap.getMapStatus();
		// Panning more than 10 m away from the located position leaves compass mode while
		// isLocating keeps its value.
		if (isCompassMode
				&& DistanceUtil.getDistance(new LatLng(locatedLat, locatedLng),
						lastMapStatus.target) > 10) {
			baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.NORMAL, true, null));
			isCompassMode = false;
		}
	}

	/**
	 * Exact comparison of both coordinates; false when either position is null.
	 */
	private boolean sameLatLng(LatLng pos1, LatLng pos2) {
		if (pos1 != null && pos2 != null) {
			return pos1.latitude == pos2.latitude
					&& pos1.longitude == pos2.longitude;
		}
		return false;
	}

	/**
	 * Converts the ground distance in metres into pixels at the equator for the current zoom; a
	 * missing map, position or projection gives 0, which never counts as a significant move.
	 */
	private float distanceInPixels(BaiduMap map, LatLng pos1, LatLng pos2) {
		if (map != null && pos1 != null && pos2 != null) {
			Projection projection = map.getProjection();
			if (projection != null) {
				return projection.metersToEquatorPixels((float) DistanceUtil
						.getDistance(pos1, pos2));
			}
		}
		return 0;
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CAR_LIST
				&& resultCode == 1638
				&& data != null) {
			// In big-customer mode the previous single device is dropped and the map cleared, so
			// the new choice starts from an empty map.
			if (CarOnlineApp.bigCustomerMode) {
				clearMap();
				hasSingleDevice = false;
				selectedDevice = null;
				clearMapSelection();
			}
			boolean subAccountChanged = data.getBooleanExtra(
					"isSubAccountChange", false);
			if (subAccountChanged) {
				selectedIndex = 0;
				clearMapSelection();
			}
			devices = AppUtils.devicesByGroup
					.get(AppUtils.currentSubAccount.id);
			deviceStates = AppUtils.deviceStatesByGroup
					.get(AppUtils.currentSubAccount.id);
			updateImeiList();
			refreshOverlays();
			String clickedImei = data.getStringExtra("clickedImei");
			if (!StringUtils.isEmpty(clickedImei)) {
				if (CarOnlineApp.bigCustomerMode) {
					hasSingleDevice = true;
					selectedDevice = CarOnlineApp.selectedDevice;
					zoomLevel = 18;
					addDeviceMarker(selectedDevice.state);
					selectDevice(selectedDevice);
				} else {
					int index = indexOfImei(clickedImei);
					if (index != -1) {
						Device device = AppUtils.devicesByImei
								.get(clickedImei);
						if (device != null && device.state != null) {
							selectedIndex = index;
							zoomLevel = 18;
							selectDevice(device);
						}
					}
				}
			} else {
				hasSingleDevice = false;
				selectedDevice = null;
				if (subAccountChanged) {
					zoomToAllDevices();
				} else {
					zoomLevel = 9;
					baiduMap.animateMapStatus(MapStatusUpdateFactory
							.zoomTo(zoomLevel));
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void clearMap() {
		baiduMap.clear();
	}

	/**
	 * Stops the countdown while the screen is off and restarts it on screen on when auto refresh
	 * is on.
	 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
				stopAutoRefresh();
			} else if ("android.intent.action.SCREEN_ON".equals(intent
					.getAction())) {
				if (isAutoRefreshing) {
					startAutoRefresh();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (dragLayout.getStatus() != DragLayout.Status.Close) {
				dragLayout.close();
			} else {
				if (SystemClock.elapsedRealtime() - lastBackPressTime <= 2000) {
					stopService(new Intent(this, CarOnlineAppService.class));
					stopService(new Intent(this, OfflineMapService.class));
					stopService(new Intent(this, OfflineAMapService.class));
					stopService(new Intent(this, LocationService.class));
					stopService(new Intent(this, CheckVersionService.class));
					ActivityStateManager.finishAll();
					refreshHandler.postDelayed(new Runnable() {
						public void run() {
							MobclickAgent.onKillProcess(BMonitorActivity.this);
							System.exit(0);
						}
					}, 500L);
				} else {
					Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
					lastBackPressTime = SystemClock.elapsedRealtime();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	/**
	 * Looks up the side-menu views and wires clicks; non-Chinese locales swap help-and-feedback
	 * for plain feedback and hide the instructions. The blacklist item shows only for Chinese
	 * locales and lease users.
	 */
	private void initAccountViews() {
		nameText = (TextView) findViewById(R.id.tv_name);
		accountText = (TextView) findViewById(R.id.tv_account);

		serviceMerchantText = (TextView) findViewById(R.id.tv_servemerchant_info);
		serviceMerchantText.setOnClickListener(this);
		infoCenterText = (TextView) findViewById(R.id.tv_info_center);
		infoCenterText.setOnClickListener(this);
		helpFeedbackText = (TextView) findViewById(R.id.helpandfeedback);
		helpFeedbackText.setOnClickListener(this);
		feedbackText = (TextView) findViewById(R.id.feedback);
		feedbackText.setOnClickListener(this);
		helpDocText = (TextView) findViewById(R.id.helpdocTv);
		helpDocText.setOnClickListener(this);
		voteText = (TextView) findViewById(R.id.tv_slidemenu_vote);
		voteText.setOnClickListener(this);
		instructionsText = (TextView) findViewById(R.id.tv_slidemenu_instructions);
		instructionsText.setOnClickListener(this);
		blacklistText = (TextView) findViewById(R.id.tv_blacklist);
		blacklistText.setOnClickListener(this);
		aboutText = (TextView) findViewById(R.id.tv_about);
		aboutText.setOnClickListener(this);
		helpText = (TextView) findViewById(R.id.tv_help);
		helpText.setOnClickListener(this);
		logoffText = (TextView) findViewById(R.id.tv_logoff);
		logoffText.setOnClickListener(this);
		settingText = (TextView) findViewById(R.id.tv_setting);
		settingText.setOnClickListener(this);
		headCarLayout = findViewById(R.id.headCarIconLayout);
		headCarLayout.setOnClickListener(this);
		carIconView = (ImageView) findViewById(R.id.img_caricon);
		infoLayout = findViewById(R.id.infoLayout);
		infoLayout.setOnClickListener(this);
		if (CarOnlineApp.isChineseLocale()) {
			instructionsText.setVisibility(View.VISIBLE);
		} else {
			helpFeedbackText.setVisibility(View.GONE);
			feedbackText.setVisibility(View.VISIBLE);
			instructionsText.setVisibility(View.GONE);
		}
		if ((CarOnlineApp.isChineseLocale())
				&& (CarOnlineApp.token != null)
				&& (CarOnlineApp.token.usertype == Token.UserType.LEASE)) {
			blacklistText.setVisibility(View.VISIBLE);
		} else {
			blacklistText.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty loginType filters alarms by user; otherwise by device, passing the first selectable
	 * IMEI when there is one.
	 */
	private void gotoAlarm() {
		Intent intent = new Intent(this, AlarmCategoryListActivity.class);
		if (StringUtils.isEmpty(loginType)) {
			intent.putExtra("FILTER", "user");
		} else {
			intent.putExtra("FILTER", "dev");
			if (imeis != null && imeis.size() > 0 && imeis.get(0) != null) {
				intent.putExtra("IMEI", imeis.get(0));
			}
		}
		startActivity(intent);
	}

	/**
	 * The listener keeps the latest accelerometer and magnetometer values and turns them into an
	 * azimuth in degrees from 0 to 360; an azimuth of -90 becomes 270. bearing follows only
	 * changes above 5 degrees: from 268, a reading of 271 keeps 268 and a reading of 280 sets 280.
	 */
	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		orientationListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent sensorEvent) {
				if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					magnetValues = sensorEvent.values;
				if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					accelValues = sensorEvent.values;
				if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				}
				float[] values = new float[3];
				float[] rotationMatrix = new float[9];
				SensorManager.getRotationMatrix(rotationMatrix, null, accelValues,
						magnetValues);
				SensorManager.getOrientation(rotationMatrix, values);
				final float DEGREE = 5;
				float deg = (float) Math.toDegrees(values[0]);
				if (deg < 0) {
					deg += 360f;
				}
				// only follow heading changes larger than a few degrees
				if (Math.abs(bearing - deg) > DEGREE) {
					bearing = deg;
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
	}

	/**
	 * Registration failures are ignored. The location client is started here and stopped in
	 * unregisterSensors, so fixes arrive only while the activity is resumed.
	 */
	private void registerSensors() {
		try {
			sensorManager.registerListener(orientationListener, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(orientationListener, magnetometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		if (locationClient != null) {
			locationClient.start();
		}
	}

	private void unregisterSensors() {
		try {
			sensorManager.unregisterListener(orientationListener);
			if (locationClient != null) {
				locationClient.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Requests bd09ll coordinates, the system the Baidu map draws in, in high-accuracy mode with
	 * addresses and a 1000 ms scan span; fixes go to onReceiveLocation of this activity.
	 */
	private void initLocation() {

		initSensors();
		locationClient = new LocationClient(getApplicationContext());
		myLocation = new MyLocationData.Builder().build();
		locationOption = new LocationClientOption();
		locationOption.setProdName("trackerLoc");
		locationOption.setCoorType("bd09ll");
		locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationOption.setIsNeedAddress(true);
		locationOption.setScanSpan(1000);
		locationClient.setLocOption(locationOption);
		locationClient.registerLocationListener(this);
	}

	/**
	 * Only the listener is removed here; the client itself is stopped in unregisterSensors.
	 */
	private void unregisterLocation() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
		}
	}

	/**
	 * The phone's position dot takes its direction from the compass bearing, not from the fix.
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			myLocation = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(bearing)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude())
					.satellitesNum(location.getSatelliteNumber()).build();
			baiduMap.setMyLocationData(myLocation);
		}
	}

	/**
	 * Shows window-type advertisements whose image file is already stored, with the file name
	 * derived from the ad URL. Each decoded image is reported with value 2 and placed in the image
	 * view, so a later ad replaces an earlier one, and the popup hides after 5 s through message
	 * 1000. Exceptions are sent to the crash reporter.
	 */
	private void showAdvertisement() {
		hideAdvertisement();
		try {
			if (AppUtils.adverList != null) {
				for (Adver adver : AppUtils.adverList) {
					if (adver.adverType == Adver.AdType.AdTypeWindow
							&& !StringUtils.isEmpty(adver.adverUrl)) {
						File file = getFileStreamPath(FileNameUtils
								.getFileName(adver.adverUrl));
						Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
						if (bitmap != null) {
							dataManager
									.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU", "BAIDU", 2);
							adImage.setTag(adver);
							adImage.setImageBitmap(bitmap);
							if (CarOnlineApp.mapWidth != 0
									&& CarOnlineApp.mapHeight != 0) {
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adImage
										.getLayoutParams();
								params.width = CarOnlineApp.mapWidth;
								params.height = CarOnlineApp.mapHeight;
								adImage.setLayoutParams(params);
							}
							adPopupLayout.setVisibility(View.VISIBLE);
							refreshHandler.sendEmptyMessageDelayed(1000, 5000L);
						}
					}
				}
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	private void hideAdvertisement() {
		if (refreshHandler != null) {
			refreshHandler.removeMessages(1000);
		}
		if (adPopupLayout != null) {
			adPopupLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Ads without a valid jump URL do nothing; otherwise the click is reported with value 1,
	 * AdverActivity opens and the popup hides.
	 */
	private void openAdvertisement(Adver adver) {
		if (adver != null) {
			String url = adver.adverJpumpUrl;
			if (StringUtils.isEmpty(url) || StringUtils.isInvalidUrl(url)) {
				return;
			}
			dataManager.reportAdver(adver.adverId, adver.cityCode,
					CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU",
					"BAIDU", 1);
			Intent intent = new Intent(this, AdverActivity.class);
			intent.putExtra("adver", adver);
			startActivity(intent);
			hideAdvertisement();
		}
	}

	protected void onServiceMerchantClick() {
		Intent intent = new Intent(this, AccountInfoActivity.class);
		startActivity(intent);
	}

	protected void onHelpFeedbackClick() {
		Intent intent = new Intent(this, HelpAndFeedbackActivity.class);
		startActivity(intent);
	}

	protected void onFeedbackClick() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	protected void onHelpDocClick() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	protected void onAboutTextClick() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * The help item opens the same AboutActivity as the about item.
	 */
	protected void onHelpTextClick() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	protected void onBlacklistTextClick() {
		Intent intent = new Intent(this, BlacklistActivity.class);
		startActivity(intent);
	}

	protected void onInstructionsTextClick() {
		Intent intent = new Intent(this, InstructionsActivity.class);
		startActivity(intent);
	}

	protected void onSettingTextClick() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
	}

}
