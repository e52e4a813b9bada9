/*
 * Drives the main vehicle-monitoring screen on a Google map. It draws one marker per tracked
 * device, or grouped cluster markers when the view is zoomed out or the account is large, and
 * shows a shared popup for the focused device. DeviceService carries the requests: the activity
 * sends state, address, fence, config and log requests, and matches each reply in onResult by the
 * request id it stored. A RefreshHandler countdown repeats the state request while auto refresh is
 * on. The loop is started and stopped from lifecycle callbacks, the screen on/off receiver and the
 * refresh controls. Device data lives in the static AppUtils maps keyed by sub-account id and by
 * IMEI, which this activity reads, rebuilds and updates in place.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.calsalin.app.session.AppSession;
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
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogPolicy;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.car.log.LogUploadInfoFactory;
import com.calsalin.app.car.map.google.MapWrapperLayout;
import com.calsalin.app.car.markColection.baidu.ClusterBuilder;
import com.calsalin.app.car.markColection.baidu.ClusterDevice;
import com.calsalin.app.car.markColection.baidu.MarkerBitmaps;
import com.calsalin.app.car.performReport.PerformanceReporter;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.app.car.service.CheckVersionService;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.service.LocationService;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.service.OfflineMapService;
import com.calsalin.app.car.tbhost.TbMainActivity;
import com.calsalin.app.car.update.GarroriaUpdateHelper;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.car.update.UpdateCallback;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.ApiResultListener;
import com.calsalin.app.framework.app.BaseActivity;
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

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * The activity registers itself as the map's camera, marker, map-click, info-window and
 * location-source listener, as the LocationClient's connection and location callback, and as the
 * ApiResultListener for DeviceService replies. All of these callbacks share the marker and focus
 * fields declared below.
 */
public class GMonitorActivity extends BaseActivity implements View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener,
        com.google.android.gms.maps.GoogleMap.OnCameraChangeListener,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
        com.google.android.gms.maps.GoogleMap.OnMapClickListener,
        com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
        LocationSource,
        DeviceService.FenceCallback,
        ApiResultListener {

    /**
     * Request code for the car list screen. onActivityResult acts only when it comes back with
     * result code 1638 and a non-null Intent; every other combination goes to the superclass.
     */
    public static final int REQUEST_SELECT_CAR = 1365;
    /**
     * Message code for one countdown tick of RefreshHandler. The same handler also receives code
     * 1000, which hides the ad popup, so the two codes must stay distinct.
     */
    protected static final int REFRESH_WHAT = 2;

    /**
     * Static, so the value outlives this instance and is shared by all instances. It is only set
     * in onActivityResult in big-customer mode, from CarOnlineApp.selectedDevice, and it supplies
     * the IMEI for single-device state requests.
     */
    private static Device selectedDevice;
    /**
     * Guards every use of selectedDevice. It is cleared together with selectedDevice when a
     * car-list result arrives in big-customer mode, and set again only when a clicked IMEI comes
     * back.
     */
    private static boolean hasSelectedDevice = false;
    /**
     * Static list that only containsLevel reads. Nothing shown here adds to it, so it starts
     * empty.
     */
    private static ArrayList<Integer> levelList = new ArrayList<Integer>();

    /**
     * One request object shared by every instance and passed to requestLocationUpdates in
     * onConnected. It asks for a 1000 ms interval and a 5000 ms fastest interval, suppresses
     * updates under 20 metres of movement, and uses high-accuracy priority.
     */
    private static final LocationRequest locationRequest = LocationRequest.create().setInterval(1000).setFastestInterval(5000)
            .setSmallestDisplacement(20)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private ImageView warmImage;
    private ImageView warmImage2;
    private RelativeLayout slidingMenu;
    private ImageView refreshButton2;
    private TextView titleText;
    private ImageView imageButton3;
    /**
     * Created in initMap with a callback that projects lat/lng to screen pixels through the live
     * map projection. refreshByZoom and refreshClusters use it below zoomThreshold to group the
     * visible states.
     */
    private ClusterBuilder clusterManager;
    private ImageButton navLocationButton;
    private ImageView navSignalButton;
    /**
     * Created lazily in startLocationUpdates, disconnected in onPause and onStop, and its
     * callbacks are unregistered in onPause and onDestroy.
     */
    private com.google.android.gms.location.LocationClient locationClient;
    private ZoomControlView zoomControl;
    private CameraPosition lastCameraPosition;
    private ImageButton leftNavButton;
    private ImageButton refreshToggle;
    private ImageView leftButton2;
    /**
     * Holds a RefreshHandler from onCreate onward. It runs the countdown, hides ads on message
     * 1000 and executes the delayed Runnables posted by the marker methods. It is null before
     * onCreate reaches that point, which is why the loop helpers null-check it.
     */
    private Handler refreshHandler;
    private LoadingDialog loadingDialog;
    private View locationLayout;
    private TextView popupAccStateLocation;
    private TextView popupAccStatePower;
    private String loginType;
    /**
     * Preference values read from the monitor-interval string array. findIntervalIndex searches
     * them for the current interval.
     */
    private String[] intervalValues;
    private PressHighlightTouchListener rightIconListener;
    private PressHighlightTouchListener addressListener;
    private PressHighlightTouchListener trackListener;
    private PressHighlightTouchListener historyListener;
    private PressHighlightTouchListener settingListener;
    private PressHighlightTouchListener unusedListener;
    /**
     * One receiver registered under two separate filters in onCreate. A single unregisterReceiver
     * call in onDestroy removes both registrations.
     */
    private ScreenOnOffReceiver screenReceiver;
    private IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
    private IntentFilter screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
    private IntentFilter gpnsFilter = new IntentFilter("cm.com.garroria.android.gpns.APPOPENACTION");

    /**
     * Maps an IMEI, which is also stored as the marker's snippet, to the marker currently on the
     * map. The info window adapter only inflates the device popup when the clicked marker is the
     * one recorded here, and updateStates uses this map to move markers in place.
     */
    private HashMap<String, Marker> markerByImei = new HashMap<String, Marker>();

    /**
     * Markers in creation order. The nav left/right buttons cycle through it by listIndex, and the
     * show methods and replaceClusters clear and rebuild it.
     */
    private ArrayList<Marker> markerList = new ArrayList<Marker>();
    /**
     * Rotated marker bitmaps keyed by IMEI. clearMarkerIcons recycles every bitmap in it before
     * the map is cleared or rebuilt.
     */
    private HashMap<String, MarkerIcon> iconByImei = new HashMap<String, MarkerIcon>();
    /**
     * The current sub-account's device list. It is the same object held in
     * AppUtils.devicesByGroup, so changes made through either reference are shared.
     */
    private ArrayList<Device> devices;
    /**
     * The current sub-account's state list. onResult replaces it when a full-state reply arrives,
     * and mergeStates copies its entries into the matching devices.
     */
    private ArrayList<DeviceState> deviceStates;
    /**
     * Zoom hint taken from the launching Intent under "level_set", with 12 as the default. In
     * showAllDevices the value 12 means "fit all markers"; in the camera and placement code, 17 or
     * more means "follow one device closely".
     */
    private int zoomLevel = 12;
    private int screenWidth;
    private int screenHeight;
    private BitmapDrawable carGreenIcon;
    private BitmapDrawable carBlueIcon;
    private BitmapDrawable carGrayIcon;
    private ImageView locationBtn;
    private ImageButton navLeft;
    private ImageButton navRight;
    private ImageButton setFenceButton;
    private TextView popupName;
    private TextView popupState;
    private TextView popupAddress;
    private TextView popupSpeed;
    private TextView popupAccState;
    private TextView popupAccSeconds;
    private TextView nowTime;
    private TextView popupNumber;
    private ImageView popupTrack;
    private ImageView popupHistory;
    private ImageView popupSetting;
    private ImageView rightIcon;
    private ImageView navMapButton;
    private View popupView;
    private View line2;
    private LinearLayout accLayout;
    private LinearLayout pldaLayout;
    private LinearLayout plLayout;
    private LinearLayout rightLayout;
    private LinearLayout loginEnterLayout;
    private View powerLayout;
    private int pendingInt;
    private UpdateCallback updateListener;
    /**
     * Request ids for the config and log uploads. onResult compares them with the reply's id, so a
     * reply with an older id is ignored.
     */
    private int configRequestId;
    private int logRequest;
    /**
     * Set by readIntentFlags. When start_program is true, onServiceReady skips the update, log and
     * config work.
     */
    private boolean startProgram;
    private boolean fromBoot;
    /**
     * Makes sure onResume marks the performance-report start at most once per activity instance.
     */
    private boolean reportSent;
    /**
     * True from initMap until the first onCameraChange, which lets that first camera event skip
     * the marker rebuild in the under-200-device branch.
     */
    private boolean mapReady;
    private Device trackedDevice;
    /**
     * Starts from the app-wide flag, so once any instance has started an upload, later instances
     * do not upload again in the same process.
     */
    private boolean logUploaded = CarOnlineApp.logUploadPending;
    /**
     * Only the latest address request id is kept. A reverse-geocode reply with an older id fails
     * the equality check in onResult and is dropped.
     */
    private int addressRequestId = -1;
    /**
     * Remembers the coordinates sent with each address request, so onResult can cache the returned
     * text under the same coordinates and then remove the entry.
     */
    private SparseArray<LatLng> addressLatLngs = new SparseArray<LatLng>();
    private com.google.android.gms.maps.GoogleMap map;
    private MapWrapperLayout mapWrapper;
    /**
     * The marker whose popup the user is looking at. Touch handlers, address replies and the nav
     * buttons all act on it.
     */
    private Marker focusedMarker;
    /**
     * Set whenever a popup has been shown or needs reshowing; cleared by onMapClick.
     * onCameraChange and drawClusterMarker use it to reopen the focused popup after the markers
     * are rebuilt.
     */
    private boolean focusPending;
    /**
     * Position in markerList used by the nav arrows. It wraps around at both ends.
     */
    private int listIndex;
    private long lastBackPressTime;
    /**
     * Toggled by the location button. While true, clearOverlays redraws the my-location marker
     * after each map clear.
     */
    private boolean locating;
    /**
     * The last focused marker and device. The fence request and the location button's return path
     * use them.
     */
    private Marker lastMarker;
    private Device lastDevice;
    private boolean loadingShown;
    /**
     * 0 while the map shows type 1 and 1 while it shows type 4. Those are the GoogleMap normal and
     * hybrid map-type constants, and the map-type button flips between them.
     */
    private int mapType;
    /**
     * IMEI of the device the user picked, either from the car list, the launching Intent or a
     * marker click. onMapClick sets it to null.
     */
    private String clickedImei;
    /**
     * Set on a single-marker click so that the camera move the map makes to centre that marker
     * does not rebuild the clusters and close the popup that was just opened. It is reset at the
     * end of the over-200 branch of onCameraChange.
     */
    private boolean skipNextCamera;
    private boolean focusFlag;
    private Device focusedDevice;
    /**
     * Once the user has stepped with the nav arrows, camera changes in the large-account branch
     * stop rebuilding clusters, so the chosen marker stays in place.
     */
    private boolean userMoved;
    /**
     * Fence radius in metres, read from preferences with a default of 200, and appended to the
     * fence data string.
     */
    private int fenceRadius = 200;
    /**
     * Id of the pending fence request. It is reset to -1 on cancel or timeout so that a late reply
     * no longer matches.
     */
    private int fenceRequestId = -1;
    /**
     * True when the device or state list has at most one entry. In that mode the nav arrows are
     * hidden and the fence button stays visible after map clicks and location toggles.
     */
    private boolean singleDeviceMode = false;
    private View adPopup;
    private ImageView adImage;
    private ImageView adClose;
    /**
     * How long the ad popup stays visible before message 1000 hides it.
     */
    private final int delayMs = 5000;
    private final int shortDelayMs = 1000;
    private int updateInterval = 0;
    private boolean initDone = false;

    /**
     * Builds an update callback that shows the update dialog on result code 0. On its first call
     * it also caches the service's refresh interval; initDone makes sure later calls do not read
     * it again.
     */
    private void initUpdateListener() {
        updateListener = new UpdateCallback() {
            @Override
            public void onUpdateResult(int code, GarroriaUpdateInfo updateInfo) {
                if (code == 0) {
                    GarroriaUpdateHelper.showUpdate(GMonitorActivity.this, updateInfo);
                }
            }
        };
        if (!initDone) {
            initDone = true;
            updateInterval = requestService.getRefreshInterval();
        }
    }

    private Integer zoomThreshold = 12;
    private Integer headingThreshold = 90;

    private final String TAG4 = GMonitorActivity.class.getSimpleName();

    /**
     * Looks up the side-menu entries and routes their clicks to onClick, which compares the
     * clicked view against these fields. Outside the Chinese locale the combined help-and-feedback
     * entry is hidden and the separate feedback entry is shown instead.
     */
    private void bindSlideMenuViews() {
        nameText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_name);
        accountText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_account);
        serviceText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_servemerchant_info);
        serviceText.setOnClickListener(this);
        infoCenterText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_info_center);
        infoCenterText.setOnClickListener(this);
        helpFeedbackText = (TextView) findViewById(com.calsalin.app.car.R.id.helpandfeedback);
        helpFeedbackText.setOnClickListener(this);
        feedbackText = (TextView) findViewById(com.calsalin.app.car.R.id.feedback);
        feedbackText.setOnClickListener(this);
        helpDocText = (TextView) findViewById(com.calsalin.app.car.R.id.helpdocTv);
        helpDocText.setOnClickListener(this);
        if (!CarOnlineApp.isChineseLocale()) {
            helpFeedbackText.setVisibility(View.GONE);
            feedbackText.setVisibility(View.VISIBLE);
        }
        voteText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_slidemenu_vote);
        voteText.setOnClickListener(this);
        aboutText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_about);
        aboutText.setOnClickListener(this);
        helpText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_help);
        helpText.setOnClickListener(this);
        logoffText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_logoff);
        logoffText.setOnClickListener(this);
        settingText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_setting);
        settingText.setOnClickListener(this);
        carIconLayout = findViewById(com.calsalin.app.car.R.id.headCarIconLayout);
        carIconLayout.setOnClickListener(this);
        carIcon = (ImageView) findViewById(com.calsalin.app.car.R.id.img_caricon);
        infoLayout = findViewById(com.calsalin.app.car.R.id.infoLayout);
        infoLayout.setOnClickListener(this);
        blacklistText = (TextView) findViewById(com.calsalin.app.car.R.id.tv_blacklist);
        blacklistText.setOnClickListener(this);
        // The blacklist entry shows only in Chinese for lease users.
        if (CarOnlineApp.isChineseLocale() &&
                CarOnlineApp.token != null &&
                CarOnlineApp.token.usertype == Token.UserType.LEASE) {
            blacklistText.setVisibility(View.VISIBLE);
        } else {
            blacklistText.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the boot and start-program flags from the launching Intent. Both stay false when
     * there is no Intent or an extra is missing.
     */
    private void readIntentFlags() {
        if (getIntent() != null) {
            fromBoot = getIntent().getBooleanExtra("fromBoot", false);
            startProgram = getIntent().getBooleanExtra("start_program", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestored() returns true, none of the setup below runs.
        if (!isRestored()) {
            if (CarOnlineApp.bigCustomerMode) {
                Toast.makeText(this, getString(R.string.big_customers_prompt), Toast.LENGTH_LONG).show();
            }
            // Sends an analytics event with a fixed label before any views are built.
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("ev_function", "谷歌地图监控");
            MobclickAgent.onEvent(this, "ev_function", event);
            // The layout must be set before any findViewById call in the init methods below, or
            // they would return null.
            this.setContentView(R.layout.activity_qq_main_google);
            this.readIntentFlags();
            try {
                NetworkUtils.isNetworkAvailable(this);
                PrefUtils.init(this);
                // Page type 1 shows the login entry and 3 hides it; any other value keeps the
                // layout's default visibility. hideLoginEntry then overrides either case.
                int loginMode = StringUtils.getPageType();
                loginEnterLayout = (LinearLayout) findViewById(R.id.login_enter_layout);
                if (loginMode == 1) {
                    loginEnterLayout.setVisibility(View.VISIBLE);
                } else if (loginMode == 3) {
                    loginEnterLayout.setVisibility(View.GONE);
                }
                if (CarOnlineApp.hideLoginEntry) {
                    loginEnterLayout.setVisibility(View.GONE);
                }
                // The login entry opens the login screen with fromBoot false and finishes this
                // activity, so the map does not remain on the back stack.
                loginEnterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GMonitorActivity.this, LoginActivity.class);
                        intent.putExtra("fromBoot", false);
                        startActivity(intent);
                        finish();
                    }
                });
                // Replies from the service arrive in onResult with the id that each request method
                // returns. The service must be started before any request is issued.
                requestService = new DeviceService(getApplicationContext(), this);
                requestService.start();
                // Clears the manual-logout flag for every account except the one whose name equals
                // this literal; the logoff dialog sets the same flag under the same condition.
                if (!CarOnlineApp.account.equals("体验用户")) {
                    PrefUtils.putBoolean("manual_logout", false);
                }
                screenReceiver = new ScreenOnOffReceiver();
                registerReceiver(screenReceiver, screenOffFilter);
                registerReceiver(screenReceiver, screenOnFilter);
                MobclickAgent.onEvent(this, "ev_monitor");
                // Order matters: initMapViews creates navLeft and navRight, which are used further
                // down, and the popup views that setupMapListeners wires later.
                initMapViews();
                bindSlideMenuViews();
                initMainViews();
                initDragLayout();
                Intent intent = getIntent();
                // When opened from the home-screen widget, the account, token, devices, states and
                // sub-accounts come from Intent extras and replace the global AppUtils data
                // through applySubAccountData.
                if (intent.getBooleanExtra("isFromAppWidget", false)) {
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
                    ArrayList<Device> devices = (ArrayList<Device>) intent.getSerializableExtra("DEVICES");
                    ArrayList<DeviceState> states = (ArrayList<DeviceState>) intent.getSerializableExtra("STATES");
                    ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) intent.getSerializableExtra("SUBACCOUNTS");
                    applySubAccountData(subAccounts, devices, states);
                }
                // If the global data is still missing, the gap is reported to crash reporting and
                // an empty root sub-account (id "0") and empty maps are built, so the lookups
                // below get a non-null map.
                if (AppUtils.currentSubAccount == null || AppUtils.devicesByGroup == null || AppUtils.deviceStatesByGroup == null) {
                    CrashReport.postCatchedException(new Exception("进入地图页失败" + GMonitorActivity.class.getSimpleName() + "Constant.mCurrentSubaccount:" + AppUtils.currentSubAccount + "Constant.mDeviceListMap:" + AppUtils.devicesByGroup + "Constant.mDeviceStateListMap:" + AppUtils.deviceStatesByGroup));
                    if (AppUtils.currentSubAccount == null) {
                        AppSession.setSession(AppSession.currentSession());
                        AppUtils.currentSubAccount = new SubAccount();
                        AppUtils.currentSubAccount.id = "0";
                        AppUtils.currentSubAccount.pid = "0";
                        AppUtils.currentSubAccount.name = CarOnlineApp.account;
                        AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;
                    }
                    if (AppUtils.devicesByGroup == null) {
                        AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
                    }
                    if (AppUtils.deviceStatesByGroup == null) {
                        AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
                    }
                }
                // Both lists are looked up by the current sub-account id; a missing entry is
                // replaced further down by a new empty list stored back under the same id.
                devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
                deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
                // IMEI preselected by the launching screen; the show methods open its popup
                // instead of the first marker's.
                clickedImei = intent.getStringExtra("CLICKED");
                zoomLevel = intent.getIntExtra("level_set", 12);
                screenWidth = getResources().getDisplayMetrics().widthPixels;
                screenHeight = getResources().getDisplayMetrics().heightPixels;
                if (devices == null || deviceStates == null) {
                    CrashReport.postCatchedException(new Exception("进入地图页失败" + GMonitorActivity.class.getSimpleName() + "devices:" + devices + "states:" + deviceStates));
                    if (devices == null) {
                        devices = new ArrayList<Device>();
                        AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);
                    }
                    if (deviceStates == null) {
                        deviceStates = new ArrayList<DeviceState>();
                        AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, deviceStates);
                    }
                }
                // Single-device mode whenever either list has 0 or 1 entries. For example, 1
                // device with 3 states still hides the arrows. Big-customer mode also hides the
                // arrows but leaves singleDeviceMode unchanged.
                if (devices.size() == 1 || deviceStates.size() == 1 ||
                        devices.size() == 0 || deviceStates.size() == 0) {
                    navLeft.setVisibility(View.INVISIBLE);
                    navRight.setVisibility(View.INVISIBLE);
                    singleDeviceMode = true;
                } else {
                    if (CarOnlineApp.bigCustomerMode) {
                        navLeft.setVisibility(View.INVISIBLE);
                        navRight.setVisibility(View.INVISIBLE);
                    } else {
                        navLeft.setVisibility(View.VISIBLE);
                        navRight.setVisibility(View.VISIBLE);
                        singleDeviceMode = false;
                    }
                }
                // Falls back to the stored login type when the app-wide one is empty. An empty
                // result makes the alarm screens filter by user instead of by device.
                if (StringUtils.isEmpty(CarOnlineApp.loginType)) {
                    loginType = PrefUtils.getString("loginTypeN", "");
                } else {
                    loginType = CarOnlineApp.loginType;
                }
                intervalValues = getResources().getStringArray(
                        R.array.entryvalues_list_preference_monitor_interval);
                // The handler must exist before the simulated refresh-button click on the next
                // lines, because startRefreshLoop posts to it.
                refreshHandler = new RefreshHandler(GMonitorActivity.this);
                // Simulates a tap on the refresh toggle. autoRefresh starts false, so the tap
                // turns it on and starts the countdown whenever an interval is configured.
                if (CarOnlineApp.monitorIntervalSeconds > 0) {
                    onClick(refreshToggle);
                }
                initMap();
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * Registers an update listener that stores and shows the update response when the status is 0
     * and ignores every other status, and then starts the check.
     */
    private void checkUmengUpdate() {
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0:
                        CarOnlineApp.updateResponse = updateInfo;
                        UmengUpdateAgent.showUpdateDialog(GMonitorActivity.this, updateInfo);
                        break;
                    default:
                        break;
                }
            }
        });
        UmengUpdateAgent.update(this);
    }

    /**
     * Rebuilds all global device data from the widget extras. The sub-account list and all maps
     * are cleared, a root sub-account with id "0" becomes current, devices are stored under that
     * id and indexed by IMEI, and each state is attached to the device with the same IMEI. States
     * are ignored when devices is null.
     */
    private void applySubAccountData(ArrayList<SubAccount> subAccounts, ArrayList<Device> devices,
                                     ArrayList<DeviceState> states) {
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
        // Clearing here means data from an earlier login cannot mix with the widget's data.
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
        if (devices != null) {
            AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);
            for (Device dv : devices) {
                AppUtils.devicesByImei.put(dv.imei, dv);
            }
            if (states != null) {
                AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);
                for (DeviceState ds : states) {
                    // A state whose IMEI has no device is skipped. For example, states for A and B
                    // with only device A attach just A's state.
                    Device dev = AppUtils.devicesByImei.get(ds.imei);
                    if (dev != null) {
                        dev.state = ds;
                    }
                }
            }
        }
    }

    /**
     * Wires the side drawer: opening it scrolls the list to a random position from 0 to 29, and
     * dragging fades the menu button.
     */
    private void initDragLayout() {
        dragLayout = (DragLayout) findViewById(R.id.dl);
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
                // The alpha is the inverse of the drag fraction; at 25 % open the button alpha is
                // 0.75.
                com.nineoldandroids.view.ViewHelper.setAlpha(leftButton2, 1 - percent);
            }
        });
    }

    /**
     * Binds the list, the account name and number labels, and the list and alarm buttons.
     */
    private void initMainViews() {
        listView = (ListView) findViewById(R.id.lv);
        if (!StringUtils.isEmpty(CarOnlineApp.token.name)) {
            nameText.setText(CarOnlineApp.token.name);
        }
        if (!StringUtils.isEmpty(CarOnlineApp.account)) {
            accountText.setText(CarOnlineApp.account);
        }
        listImage = (ImageView) findViewById(R.id.toMianListImage);
        listImage.setOnClickListener(this);
        warmImage = (ImageView) findViewById(R.id.clickWarmImage);
        warmImage.setOnClickListener(this);
        slidingMenu = (RelativeLayout) findViewById(R.id.slidingMenuView);
        // Touches on the sliding menu view close the drawer and are consumed, so they do not reach
        // the views underneath.
        slidingMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dragLayout.close();
                return true;
            }
        });
    }

    /**
     * CarOnlineApp.currentDevice is non-null when another screen has edited a device. Its name,
     * number and phone are copied into the map's copy of that device and into the popup, and a
     * fresh state request is sent. currentDevice is cleared afterwards, so this runs once per
     * edit.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (CarOnlineApp.currentDevice != null) {
            Device device = CarOnlineApp.currentDevice;
            Device selectedMapDevice = AppUtils.devicesByImei.get(device.imei);
            if (selectedMapDevice != null && selectedMapDevice.imei.equals(device.imei)) {
                // Copies only when at least one field differs, which avoids rewriting the popup
                // when nothing changed.
                if (!selectedMapDevice.name.equals(device.name) || !selectedMapDevice.number.equals(device.number) ||
                        !selectedMapDevice.phone.equals(device.phone)) {
                    selectedMapDevice.name = device.name;
                    selectedMapDevice.number = device.number;
                    selectedMapDevice.phone = device.phone;
                    popupName.setText(device.name);
                    if (TextUtils.isEmpty(device.number)) {
                        popupNumber.setText("");
                    } else {
                        popupNumber.setText(device.number);
                    }
                }
            }
            // Big-customer mode refreshes only the selected device; otherwise the full state list
            // is requested.
            if (CarOnlineApp.bigCustomerMode) {
                if (hasSelectedDevice) {
                    bindRequestId = requestService.requestDeviceState(GMonitorActivity.selectedDevice.imei, CarOnlineApp.account,
                            CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                }
            } else {
                refreshRequestId = requestService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
                        CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
            }
            CarOnlineApp.deviceChanged = false;
            CarOnlineApp.currentDevice = null;
        }
    }

    /**
     * Static handler that holds the activity weakly, so pending delayed messages do not keep a
     * finished activity alive.
     */
    private static class RefreshHandler extends Handler {

        WeakReference<GMonitorActivity> activityRef;

        public RefreshHandler(GMonitorActivity activity) {
            activityRef = new WeakReference<GMonitorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GMonitorActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == REFRESH_WHAT) {
                    // countdown drops by 1 on each 1 s tick, and a request goes out when it
                    // reaches 0. With a 10 s interval, startRefreshLoop sets 10, ticks 1–10 bring
                    // it to 0, tick 11 sends the request, and the counter is reset to 10 and
                    // immediately decremented to 9.
                    if (activity.countdown <= 0) {

                        if (CarOnlineApp.bigCustomerMode) {
                            if (GMonitorActivity.hasSelectedDevice && GMonitorActivity.selectedDevice != null){
                                activity.bindRequestId = activity.requestService
                                        .requestDeviceState(GMonitorActivity.selectedDevice.imei,
                                                CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                            }
                        } else {
                            activity.refreshRequestId = activity.requestService.requestDeviceStates(
                                    CarOnlineApp.userName, CarOnlineApp.account, CarOnlineApp.token.access_token,
                                    CarOnlineApp.getMapType());
                        }
                        activity.countdown = CarOnlineApp.monitorIntervalSeconds;
                    }
                    // The next tick is scheduled on every pass, so the loop runs until
                    // stopRefreshLoop removes pending REFRESH_WHAT messages.
                    sendEmptyMessageDelayed(REFRESH_WHAT, 1000);
                    activity.countdown--;
                } else if (msg.what == 1000) {
                    activity.hideAdPopup();
                }
            }
        }
    }

    /**
     * Set by the refresh toggle. The lifecycle, screen-on and result handlers restart the loop
     * only when it is true.
     */
    private boolean autoRefresh = false;
    /**
     * Seconds left until the next automatic request; every start or stop of the loop resets it to
     * the configured interval.
     */
    private int countdown = CarOnlineApp.monitorIntervalSeconds;
    /**
     * Ids of the last full-state and single-state requests. onResult acts only on replies whose id
     * matches, and cancelling the loading dialog resets both to -1.
     */
    private int refreshRequestId = -1;
    private int bindRequestId = -1;
    private View carIconLayout;
    private View infoLayout;
    private ListView listView;
    private DragLayout dragLayout;
    private TextView nameText;
    private TextView accountText;
    private TextView serviceText;
    private TextView infoCenterText;
    private TextView helpFeedbackText;
    private TextView feedbackText;
    private TextView helpDocText;
    private TextView voteText;
    private TextView blacklistText;
    private TextView aboutText;
    private TextView helpText;
    private TextView logoffText;
    private TextView settingText;
    private TextView titleCar;
    private ImageView carIcon;
    private ImageView listImage;
    protected DeviceService requestService;

    /**
     * Restarts the refresh loop if auto refresh is on, connects location updates and restores the
     * traffic layer from the stored preference.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (autoRefresh) {
            startRefreshLoop();
        }
        startLocationUpdates();
        if (map != null) {
            navSignalOn = PrefUtils.getBoolean("nav_signal_gmo", false);
            updateNavSignalIcon(navSignalOn);
            map.setTrafficEnabled(navSignalOn);
        }
        // reportSent limits this to one call per instance, and the reporter is marked only if it
        // has not already started.
        if (!reportSent) {
            reportSent = true;
            if (!PerformanceReporter.from(this).isStarted()) {
                PerformanceReporter.from(this).markStart(System.currentTimeMillis());
            }
        }
    }

    /**
     * Stops polling and location while the activity is not in front; onResume restores both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshLoop();
        unregisterLocation();
    }

    /**
     * Disconnects when connected, then removes this activity as connection callback, so a later
     * startLocationUpdates registers it afresh.
     */
    private void unregisterLocation() {
        if (locationClient != null) {
            if (locationClient.isConnected()) {
                locationClient.disconnect();
            }
            locationClient.unregisterConnectionCallbacks((GooglePlayServicesClient.ConnectionCallbacks) this);
        }
    }

    /**
     * Inflates the popup layout once and binds its fields. The same view is returned for every
     * marker by the info window adapter and refilled by bindDeviceInfo. The method also binds the
     * toolbar, nav arrows, fence button, car icons and ad popup.
     */
    protected void initMapViews() {
        mapWrapper = (MapWrapperLayout) findViewById(com.calsalin.app.car.R.id.map_relative_layout);
        zoomControl = (ZoomControlView) findViewById(com.calsalin.app.car.R.id.zoomControl);
        popupView = LayoutInflater.from(this).inflate(com.calsalin.app.car.R.layout.popup_layout_gmap, null);
        popupName = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_name);
        popupName.setOnClickListener(this);
        popupNumber = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_number);
        popupNumber.setOnClickListener(this);
        popupView.findViewById(com.calsalin.app.car.R.id.line_show1).setOnClickListener(this);
        popupView.findViewById(com.calsalin.app.car.R.id.line_show2).setOnClickListener(this);
        popupView.findViewById(com.calsalin.app.car.R.id.line_show3).setOnClickListener(this);
        LinearLayout allClickLayout = (LinearLayout) popupView.findViewById(com.calsalin.app.car.R.id.allstate_layout);
        allClickLayout.setOnClickListener(this);
        popupState = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_state);
        popupAddress = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_address);
        popupAddress.setOnClickListener(this);
        popupTrack = (ImageView) popupView.findViewById(com.calsalin.app.car.R.id.pop_track);
        popupTrack.setOnClickListener(this);
        popupHistory = (ImageView) popupView.findViewById(com.calsalin.app.car.R.id.pop_histroy);
        popupHistory.setOnClickListener(this);
        popupSetting = (ImageView) popupView.findViewById(com.calsalin.app.car.R.id.device_setting);
        popupSetting.setOnClickListener(this);
        rightLayout = (LinearLayout) popupView.findViewById(com.calsalin.app.car.R.id.right_layout);
        rightLayout.setVisibility(View.VISIBLE);
        rightIcon = (ImageView) popupView.findViewById(com.calsalin.app.car.R.id.rightIconTv);
        rightIcon.setOnClickListener(this);
        popupSpeed = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_speed);
        popupView.findViewById(com.calsalin.app.car.R.id.llayout).setVisibility(View.VISIBLE);
        popupView.findViewById(com.calsalin.app.car.R.id.line_show3).setVisibility(View.VISIBLE);
        line2 = popupView.findViewById(com.calsalin.app.car.R.id.line_show2);
        pldaLayout = (LinearLayout) popupView.findViewById(com.calsalin.app.car.R.id.plda_layout);
        plLayout = (LinearLayout) popupView.findViewById(com.calsalin.app.car.R.id.pl_layout);
        accLayout = (LinearLayout) popupView.findViewById(com.calsalin.app.car.R.id.acc_ll);
        popupAccState = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_acc_state);
        popupAccSeconds = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_acc_seconcds);
        powerLayout = popupView.findViewById(com.calsalin.app.car.R.id.power_ll);
        locationLayout = popupView.findViewById(com.calsalin.app.car.R.id.location_ll);
        popupAccStateLocation = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_acc_state_location);
        popupAccStatePower = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.pop_acc_state_power);
        nowTime = (TextView) popupView.findViewById(com.calsalin.app.car.R.id.nowTimeTv);
        navLeft = (ImageButton) findViewById(R.id.nav_left);
        navLeft.setOnClickListener(this);
        navRight = (ImageButton) findViewById(R.id.nav_right);
        navRight.setOnClickListener(this);
        // In big-customer mode the arrows are hidden here already; onCreate may later hide them
        // again.
        if (CarOnlineApp.bigCustomerMode) {
            navLeft.setVisibility(View.INVISIBLE);
            navRight.setVisibility(View.INVISIBLE);
        }
        navMapButton = (ImageView) findViewById(R.id.nav_map);
        navMapButton.setOnClickListener(this);
        locationBtn = (ImageView) findViewById(R.id.navlocationBtn);
        locationBtn.setOnClickListener(this);
        setFenceButton = (ImageButton) findViewById(R.id.btn_set_fence);
        setFenceButton.setOnClickListener(this);
        fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);
        titleTextView = (TextView) findViewById(R.id.title_text);
        titleTextView.setText(R.string.car_monitor);
        leftNavButton = (ImageButton) findViewById(R.id.image_button);
        leftNavButton.setOnClickListener(this);
        leftButton2 = (ImageView) findViewById(R.id.left_button2);
        leftButton2.setOnClickListener(this);
        refreshButton2 = (ImageView) findViewById(R.id.image_button2);
        refreshButton2.setOnClickListener(this);
        refreshToggle = (ImageButton) findViewById(R.id.right_button);
        refreshToggle.setOnClickListener(this);
        // The three car drawables must be BitmapDrawables, because rotateDrawable throws
        // IllegalArgumentException for any other type.
        carGreenIcon = (BitmapDrawable) this.getResources().getDrawable(com.calsalin.app.car.R.drawable.car_green);
        carBlueIcon = (BitmapDrawable) this.getResources().getDrawable(com.calsalin.app.car.R.drawable.car_blue);
        carGrayIcon = (BitmapDrawable) this.getResources().getDrawable(com.calsalin.app.car.R.drawable.car_gray);
        navLocationButton = (ImageButton) findViewById(R.id.nav_map_location);
        // Centres the map on the last fix reported to onLocationChanged, or shows a toast while no
        // fix has arrived yet.
        navLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentLocation == null) {
                    Toast.makeText(GMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (map != null) {
                    com.google.android.gms.maps.CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    map.moveCamera(cu);
                }
            }
        });
        navSignalButton = (ImageView) findViewById(R.id.nav_map_load);
        // Toggles the traffic layer, updates the icon, shows a toast and stores the choice, so
        // onResume can restore it.
        navSignalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navSignalOn = !navSignalOn;
                updateNavSignalIcon(navSignalOn);
                showNavSignalToast(navSignalOn);
                if (map != null){
                    map.setTrafficEnabled(navSignalOn);
                }
                PrefUtils.putBoolean("nav_signal_gmo", navSignalOn);
            }
        });
        adPopup = findViewById(R.id.ad_pop_rl);
        adImage = (ImageView) findViewById(R.id.ad_window_image);
        adClose = (ImageView) findViewById(R.id.ad_window_close);
        adPopup.setOnClickListener(this);
        adImage.setOnClickListener(this);
        adClose.setOnClickListener(this);
    }

    private boolean navSignalOn;
    /**
     * Shows the pressed icon while traffic display is on and the normal icon while it is off.
     */
    private void updateNavSignalIcon(Boolean on) {
        if (on) {
            this.navSignalButton.setImageResource(R.drawable.nav_map_load_press);
        } else {
            this.navSignalButton.setImageResource(R.drawable.nav_map_load_normal);
        }
    }

    private void showNavSignalToast(Boolean on){
        if (on){
            Toast.makeText(this, getString(com.calsalin.app.car.R.string.nav_signal_true),Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, getString(com.calsalin.app.car.R.string.nav_signal_false),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders the bitmap rotated by the given degrees around the centre into a new square
     * ARGB_8888 bitmap whose side is the drawable's intrinsic height. Anti-aliasing, dither and
     * bitmap filtering smooth the rotated edges. The caller owns the returned bitmap.
     */
    private static Bitmap rotateDrawable(Resources resources, final Drawable d,
                                         final float rotation) {
        if (!(d instanceof BitmapDrawable))
            throw new IllegalArgumentException(
                    "source drawable must be an instance of BitmapDrawable");
        final Paint mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawablePaint.setDither(true);
        mDrawablePaint.setFilterBitmap(true);
        final int width = d.getIntrinsicHeight();
        final int height = d.getIntrinsicHeight();
        final Matrix matrix = new Matrix();
        // The pivot is the centre, so the car stays in the middle of the square; with a 40-pixel
        // icon the pivot is (20, 20).
        matrix.postRotate(rotation, width / 2, height / 2);
        Bitmap bitmap2 = Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawBitmap(((BitmapDrawable) d).getBitmap(), matrix,
                mDrawablePaint);
        return bitmap2;
    }

    /**
     * Gets the map from the fragment, creates the cluster builder, initialises the maps library
     * and wires listeners. mapReady is set first, so the first camera change after setup is
     * recognised.
     */
    private void initMap() {
        mapReady = true;
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();

            if (map != null) {

                // The projection callback reads map.getProjection() each time it is called, so
                // clustering always uses the current camera.
                clusterManager = new ClusterBuilder(headingThreshold, new ClusterBuilder.ScreenProjection() {
                    public android.graphics.Point toScreenLocation(double lat, double lng) {
                        return map.getProjection().toScreenLocation(new LatLng(lat, lng));
                    }
                });

                try {
                    // If initialisation fails, the listeners and markers are never set up.
                    com.google.android.gms.maps.MapsInitializer.initialize(this);
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("", "Have GoogleMap but MapsInitializer.initialize error", e);
                    return;
                }
                setupMapListeners();
            } else {
                // A null map leaves every later map-dependent call guarded by map != null in other
                // methods.
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns off the built-in location and zoom buttons because the layout provides its own. It
     * passes the map and half the car icon height to the wrapper layout and to the zoom control,
     * hooks the popup buttons, registers the map callbacks and then draws the first markers.
     */
    private void setupMapListeners() {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        mapWrapper.init(map, carGreenIcon.getIntrinsicHeight() / 2);
        this.zoomControl.setMap(map);
        // The map renders the info window as a static image, so its child views cannot receive
        // clicks directly. These touch listeners are attached to the popup's views and act on
        // taps. The index passed to openTrackActivity picks the start tab: 0 for the right icon
        // and address, 1 for track, 2 for history, 3 for settings.
        rightIconListener = new PressHighlightTouchListener(rightIcon, null, null) {
            @Override
            protected void onTapped(View v, Marker marker) {
                System.out.println("poprightbtn...");
                openTrackActivity(0);
            }
        };
        addressListener = new PressHighlightTouchListener(popupAddress, null, null) {
            @Override
            protected void onTapped(View v, Marker marker) {
                System.out.println("popAddress...");
                openTrackActivity(0);
            }
        };
        trackListener = new PressHighlightTouchListener(popupTrack, null, null) {
            @Override
            protected void onTapped(View v, Marker marker) {
                System.out.println("poptrack...");
                openTrackActivity(1);
            }
        };
        historyListener = new PressHighlightTouchListener(popupHistory, null, null) {
            @Override
            protected void onTapped(View v, Marker marker) {
                System.out.println("pophistory...");
                System.out.println("popTrack.getVisibility() = " + popupTrack.getVisibility());
                System.out.println("infoButtonListener2 = " + trackListener);
                openTrackActivity(2);
            }
        };

        settingListener = new PressHighlightTouchListener(popupSetting, null, null) {
            @Override
            protected void onTapped(View v, Marker marker) {
                System.out.println("popsetting...");
                openTrackActivity(3);
            }
        };

        rightIcon.setOnTouchListener(rightIconListener);
        popupAddress.setOnTouchListener(addressListener);
        popupTrack.setOnTouchListener(trackListener);
        popupHistory.setOnTouchListener(historyListener);
        popupSetting.setOnTouchListener(settingListener);

        map.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
        map.setOnCameraChangeListener((com.google.android.gms.maps.GoogleMap.OnCameraChangeListener) this);
        map.setOnMapClickListener((com.google.android.gms.maps.GoogleMap.OnMapClickListener) this);
        map.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this);

        // Supplies the shared popup as the whole info window, but only for a marker whose snippet
        // IMEI maps back to that same marker in markerByImei. Cluster markers and the my-location
        // marker fail the check and get null from both adapter methods, so the map falls back to
        // its default window.
        map.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

            @Override
            public android.view.View getInfoWindow(Marker marker) {
                String imei = marker.getSnippet();
                if (!TextUtils.isEmpty(imei)) {
                    Marker m = markerByImei.get(imei);
                    if (m != null && (marker.equals(m))) {
                        // Capture marker and its infoWindow views in MapWrapperLayout
                        mapWrapper.setMarkerWithInfoWindow(marker, popupView);
                        Device d = AppUtils.devicesByImei.get(imei);
                        bindDeviceInfo(d);
                        // The fence button becomes visible whenever a device popup opens,
                        // regardless of mode.
                        setFenceButton.setVisibility(View.VISIBLE);
                        return popupView;
                    }
                }
                return null;
            }

            @Override
            public android.view.View getInfoContents(Marker marker) {
                return null;
            }
        });

        // In big-customer mode only the selected device is drawn. Otherwise an account with fewer
        // than 200 devices gets per-device markers with a fit-to-bounds camera, and one with 200
        // or more goes through showAllDevices; for example, 150 devices use the first path and 250
        // use the second.
        if (CarOnlineApp.bigCustomerMode) {
            if (hasSelectedDevice && selectedDevice != null) {
                showSingleDevice(selectedDevice);
            }
        } else {
            if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                float entryZoom = this.map.getCameraPosition().zoom;
                showSubAccountDevices();
            } else {
                showAllDevices();
            }
        }

    }

    /**
     * True for headings from 45 to 135 or from 225 to 315 degrees, both ends inclusive. For
     * example, 90 and 270 return true and 0 and 180 return false.
     */
    private boolean isDiagonalHeading(int heading) {
        return ((heading >= 45) && (heading <= 135))
                || ((heading >= 225) && (heading <= 315));
    }

    /**
     * Draws one rotated car marker per located device of the current group, skipping devices
     * without state, state 3 or a zero latitude or longitude. After an 800 ms delay, which gives
     * the map time to lay out, it focuses the preselected IMEI or else the first marker.
     */
    private void showAllDevices() {
        markerByImei.clear();
        markerList.clear();
        LatLngBounds.Builder llbounds = LatLngBounds.builder();
        for (Device d : AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)) {
            if (d.state == null || d.state.getState() == 3 || d.state.lat == 0
                    || d.state.lng == 0) {
                continue;
            }
            LatLng ll = new LatLng(d.state.lat, d.state.lng);
            llbounds.include(ll);
            // State 0 uses the green icon, 1 the blue one, and any other state the gray one. The
            // icon is rotated by the course value, so 90 turns the car a quarter turn clockwise.
            BitmapDrawable originIcon = carGrayIcon;
            if (d.state.getState() == 0) {
                originIcon = carGreenIcon;
            } else if (d.state.getState() == 1) {
                originIcon = carBlueIcon;
            }
            Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                    d.state.course);
            iconByImei.put(d.imei, new MarkerIcon(bitmap, d.state.course));
            Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
            // The snippet carries the IMEI, and the adapter, click handler and nav buttons use it
            // to find the device again.
            m.setSnippet(d.imei);
            markerByImei.put(d.imei, m);
            markerList.add(m);
        }

        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                // Without a preselected IMEI, the first marker's device is focused, centred at
                // zoomLevel and its popup opened.
                if (TextUtils.isEmpty(clickedImei)) {
                    if (markerList.size() > 0) {
                        Device device = AppUtils.devicesByImei.get(markerList.get(0).getSnippet());
                        if (device != null) {
                            resolveAddress(device.state);
                        }
                        bindDeviceInfo(device);
                        focusedDevice = device;
                        lastDevice = focusedDevice;
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng)));
                        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                        markerList.get(0).showInfoWindow();
                        focusedMarker = markerList.get(0);
                        lastMarker = focusedMarker;
                        focusPending = true;
                    }
                } else {
                    Device device = AppUtils.devicesByImei.get(clickedImei);
                    if (device != null) {
                        resolveAddress(device.state);
                        bindDeviceInfo(device);
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng)));
                        focusedDevice = device;
                        lastDevice = focusedDevice;
                        for (int i = 0, n = markerList.size(); i < n; i++) {
                            if (clickedImei.equals(markerList.get(i).getSnippet())) {
                                focusedMarker = markerList.get(i);
                                lastMarker = focusedMarker;
                                break;
                            }
                        }
                    }
                }
                // With the default zoomLevel of 12 the camera fits every marker with 130 px
                // padding and then recentres on the focused device at that zoom. Any other
                // zoomLevel zooms to 13 on the focused device and reopens its popup.
                if (zoomLevel == 12) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 130));
                    if (focusedDevice != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(focusedDevice.state.lat, focusedDevice.state.lng)));
                    }
                } else {
                    if (focusedMarker != null) {
                        focusFlag = true;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(focusedDevice.state.lat, focusedDevice.state.lng), 13.0F));
                        focusedMarker.showInfoWindow();
                        focusPending = true;
                    }
                }
            }
        }, 800);
    }

    /**
     * Returns the states of devices whose position lies inside the visible map region, after the
     * same skip rules as the marker builders. Its input for the cluster builder is the device
     * list.
     */
    private ArrayList<DeviceState> filterByBounds(ArrayList<Device> devices) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<DeviceState> data = new ArrayList<DeviceState>();
        data.clear();
        for (Device d : devices) {
            if (d.state == null || d.state.getState() == 3 || d.state.lat == 0
                    || d.state.lng == 0) {
                continue;
            }
            if (bounds.contains(new LatLng(d.state.lat, d.state.lng))) {
                data.add(d.state);
            }
        }
        return data;
    }

    /**
     * Same visibility filter as filterByBounds, but over a raw state list, as refreshByZoom
     * receives it from a server reply.
     */
    private ArrayList<DeviceState> filterStatesByBounds(
            ArrayList<DeviceState> states) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<DeviceState> data = new ArrayList<DeviceState>();
        data.clear();
        for (DeviceState d : states) {
            if (d.getState() == 3 || d.lat == 0 || d.lng == 0) {
                continue;
            }
            if (bounds.contains(new LatLng(d.lat, d.lng))) {
                data.add(d);
            }
        }
        return data;
    }

    /**
     * Wraps each visible, located state in its own one-member ClusterDevice, so every device gets
     * its own marker.
     */
    private ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<ClusterDevice> data = new ArrayList<ClusterDevice>();
        data.clear();
        int i = 0;
        for (DeviceState j : states) {
            if (j.imei.equals("860000000000000")){
                System.out.println("j = " + j);
            }
            if (j.getState() == 3 || j.lat == 0 || j.lng == 0) {
                continue;
            }
            if (bounds.contains(new LatLng(j.lat, j.lng))) {
                ClusterDevice cd = new ClusterDevice();
                cd.AddMarker(j);
                data.add(cd);
                i++;
            }
        }
        System.out.println("j = " + i);
        return data;
    }

    /**
     * One single-member ClusterDevice per visible device with a usable state. refreshByZoom and
     * refreshClusters use it at or above zoomThreshold, where no grouping is wanted.
     */
    private ArrayList<ClusterDevice> buildDeviceClusters(ArrayList<Device> states) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<ClusterDevice> data = new ArrayList<ClusterDevice>();
        data.clear();
        for (Device j : states) {
            if (j.state == null || j.state.getState() == 3 || j.state.lat == 0 || j.state.lng == 0) {
                continue;
            }
            if (bounds.contains(new LatLng(j.state.lat, j.state.lng))) {
                ClusterDevice cd = new ClusterDevice();
                cd.AddMarker(j.state);
                data.add(cd);
            }
        }
        return data;
    }

    /**
     * Clears the icon cache and adds one car marker for each state in the cluster through
     * addStateMarkers.
     */
    private void addClusterMarker(ClusterDevice cluster) {
        iconByImei.clear();
        ArrayList<DeviceState> subList = new ArrayList<DeviceState>();
        addStateMarkers(cluster.getmMarkers());
    }

    /**
     * Draws one cluster. With two or more members it renders a count badge at the first member's
     * position, picks the badge background by count band, stores the count as the marker title and
     * keeps a copy of the member list under the marker's hash code. A one-member cluster becomes a
     * normal rotated car marker.
     */
    private void drawClusterMarker(ClusterDevice stateList) {
        iconByImei.clear();
        View customIcon = LayoutInflater.from(this)
                .inflate(R.layout.drawable_mark, null);

        TextView text = (TextView) customIcon
                .findViewById(R.id.drawble_mark);
        text.setPadding(3, 3, 3, 3);
        ArrayList<DeviceState> subList = new ArrayList<DeviceState>();

        subList = stateList.getmMarkers();
        int counter = subList.size();
        // The badge text is the member count; 7 members, for example, shows "7" on the smallest
        // background.
        if (counter >= 2) {
            text.setText("" + counter);
            if (counter < 10) {
                text.setBackgroundResource(R.drawable.m0);
            } else if (counter > 10 && counter < 50) {
                text.setBackgroundResource(R.drawable.m1);
            } else if (counter > 50 && counter < 100) {
                text.setBackgroundResource(R.drawable.m2);
            } else if (counter > 100 && counter < 500) {
                text.setBackgroundResource(R.drawable.m3);
            } else {
                text.setBackgroundResource(R.drawable.m4);
            }
            DeviceState d = subList.get(0);
            LatLng ll = new LatLng(d.lat, d.lng);
            Bitmap bitmap = MarkerBitmaps.toBitmap(customIcon);
            Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
            // onMarkerClick parses this title; a number above 1 makes the click expand the group
            // instead of opening a popup.
            m.setTitle("" + counter);
            iconByImei.put(d.imei, new MarkerIcon(bitmap, d.course));
            ArrayList<DeviceState> mList = new ArrayList<DeviceState>();
            mList.addAll(subList);
            // The cluster's members are looked up again by the same hash code when the badge is
            // clicked, and replaceClusters clears this map before every redraw.
            AppUtils.deviceStatesByType.put(m.hashCode(), mList);
        } else {
            DeviceState d = subList.get(0);
            if (d.getState() != 3 && d.lat != 0 && d.lng != 0) {
                BitmapDrawable originIcon = carGrayIcon;
                if (d.getState() == 0) {
                    originIcon = carGreenIcon;
                } else if (d.getState() == 1) {
                    originIcon = carBlueIcon;
                }
                Bitmap bitmap = rotateDrawable(getResources(), originIcon, d.course);
                if (bitmap != null) {
                    LatLng ll = new LatLng(d.lat, d.lng);
                    Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                            .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
                    m.setSnippet(d.imei);
                    markerByImei.put(d.imei, m);
                    markerList.add(m);
                    // Single markers carry the title "1", so onMarkerClick treats them as devices
                    // rather than groups.
                    m.setTitle("" + counter);
                    iconByImei.put(d.imei, new MarkerIcon(bitmap, d.course));
                    bitmap.recycle();
                    // When the redrawn marker belongs to the preselected IMEI, it becomes the
                    // focused marker and its popup is reopened if one was showing.
                    if (!StringUtils.isEmpty(clickedImei)) {
                        if (clickedImei.equals(d.imei)) {
                            focusedMarker = m;
                            lastMarker = focusedMarker;
                            lastDevice = AppUtils.devicesByImei.get(d.imei);
                            if (focusPending) {
                                resolveAddress(d);
                                m.showInfoWindow();
                                focusPending = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a rotated marker bitmap with the course it was rotated by. clearMarkerIcons recycles
     * the bitmap and sets the field to null.
     */
    public class MarkerIcon {
        public Bitmap bitmap;
        public int rotation;

        public MarkerIcon() {

        }

        public MarkerIcon(Bitmap bitmap, int rotation) {
            this.bitmap = bitmap;
            this.rotation = rotation;
        }
    }

    /**
     * Recycles the cached icons, then adds the members of each cluster as individual car markers,
     * without clearing the map first.
     */
    private void showClusters(ArrayList<ClusterDevice> clusters) {
        clearMarkerIcons();
        for (ClusterDevice device : clusters) {
            addClusterMarker(device);
        }
    }

    /**
     * Full redraw: the map is cleared (the my-location marker is restored when locating), the
     * cached icons are recycled, and the global cluster map and markerList are emptied before each
     * cluster is drawn again.
     */
    private void replaceClusters(ArrayList<ClusterDevice> clusters) {
        clearOverlays();
        clearMarkerIcons();
        AppUtils.deviceStatesByType.clear();
        markerList.clear();
        for (ClusterDevice device : clusters) {
            drawClusterMarker(device);
        }
    }

    /**
     * Redraws one marker per visible device of the current group, taking the states from the
     * devices themselves.
     */
    private void replaceWithDevices(ArrayList<DeviceState> states) {
        ArrayList<Device> devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
        replaceClusters(buildDeviceClusters(devices));
    }

    /**
     * Chooses per-device markers when the camera zoom is at or above zoomThreshold (12) and
     * grouped clusters below it. For example, zoom 13.2 gives one marker per visible device and
     * 11.5 groups the visible states by the screen size.
     */
    private void refreshByZoom(ArrayList<DeviceState> states) {
        if (map != null && map.getCameraPosition() != null) {
            float z = map.getCameraPosition().zoom;
            if (z >= zoomThreshold) {
                replaceClusters(buildDeviceClusters(AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)));
            } else {
                replaceClusters(clusterManager.build(filterStatesByBounds(states), screenWidth, screenHeight));
            }
        }
    }

    /**
     * Same choice as refreshByZoom but built from the group's devices. It is called from camera
     * changes, so the markers always match the current view.
     */
    private void refreshClusters() {
        float z = map.getCameraPosition().zoom;
        if (z >= zoomThreshold) {
            replaceClusters(buildDeviceClusters(AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)));
        } else {
            replaceClusters(clusterManager.build(filterByBounds(AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)), screenWidth, screenHeight));
        }
    }

    /**
     * Replaces the markers with one car per state of an expanded cluster. After 100 ms it fills
     * the popup for the first one and fits the camera to all of them with 80 px padding.
     */
    private void showStateMarkers(ArrayList<DeviceState> states) {
        markerByImei.clear();
        markerList.clear();
        clearMarkerIcons();
        LatLngBounds.Builder llbounds = LatLngBounds.builder();
        for (DeviceState d : states) {
            if (d.getState() == 3 || d.lat == 0 || d.lng == 0) {
                continue;
            }
            LatLng ll = new LatLng(d.lat, d.lng);
            llbounds.include(ll);
            BitmapDrawable originIcon = carGrayIcon;
            if (d.getState() == 0) {
                originIcon = carGreenIcon;
            } else if (d.getState() == 1) {
                originIcon = carBlueIcon;
            }
            Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                    d.course);
            iconByImei.put(d.imei, new MarkerIcon(bitmap, d.course));
            Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
            m.setSnippet(d.imei);
            markerByImei.put(d.imei, m);
            markerList.add(m);
        }

        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                if (markerList.size() > 0) {
                    Device device = AppUtils.devicesByImei.get(markerList.get(0).getSnippet());
                    if (device != null) {
                        resolveAddress(device.state);
                    }
                    bindDeviceInfo(device);
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng)));
                    focusedMarker = markerList.get(0);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 80));
            }
        }, 100);
    }

    /**
     * Draws rotated car markers for the devices field and clears any earlier icons first. After
     * 500 ms it opens a popup, either the first marker's or the preselected IMEI's, and fits the
     * camera.
     */
    private void showSubAccountDevices() {
        markerByImei.clear();
        markerList.clear();
        clearMarkerIcons();
        LatLngBounds.Builder llbounds = LatLngBounds.builder();
        for (Device d : devices) {
            if (d.state == null || d.state.getState() == 3 || d.state.lat == 0
                    || d.state.lng == 0) {
                continue;
            }
            LatLng ll = new LatLng(d.state.lat, d.state.lng);
            llbounds.include(ll);
            BitmapDrawable originIcon = carGrayIcon;
            if (d.state.getState() == 0) {
                originIcon = carGreenIcon;
            } else if (d.state.getState() == 1) {
                originIcon = carBlueIcon;
            }
            Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                    d.state.course);
            iconByImei.put(d.imei, new MarkerIcon(bitmap, d.state.course));
            Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
            m.setSnippet(d.imei);
            markerByImei.put(d.imei, m);
            markerList.add(m);
        }

        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(clickedImei)) {
                    if (markerList.size() > 0) {
                        Device device = AppUtils.devicesByImei.get(markerList.get(0).getSnippet());
                        // Returns before any camera move when the first marker's device or state
                        // cannot be found.
                        if (device == null || device.state == null) {
                            return;
                        }
                        resolveAddress(device.state);
                        bindDeviceInfo(device);
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng)));
                        markerList.get(0).showInfoWindow();
                        focusPending = true;
                        focusedMarker = markerList.get(0);
                        lastDevice = device;
                        lastMarker = focusedMarker;
                    }
                } else {
                    Device device = AppUtils.devicesByImei.get(clickedImei);
                    if (device != null) {
                        resolveAddress(device.state);
                        bindDeviceInfo(device);
                        trackedDevice = device;
                        for (int i = 0, n = markerList.size(); i < n; i++) {
                            if (clickedImei.equals(markerList.get(i).getSnippet())) {
                                markerList.get(i).showInfoWindow();
                                focusPending = true;
                                focusedMarker = markerList.get(i);
                                lastDevice = device;
                                lastMarker = focusedMarker;
                                break;
                            }
                        }
                    }
                }
                // LatLngBounds.Builder.build throws when no point was included, which happens when
                // no device has a usable position; the catch leaves the camera where it is.
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 80));
                    // At a zoomLevel of 17 or more the camera animates to the preselected device
                    // at zoom 13 instead of fitting all devices.
                    if (zoomLevel >= 17) {
                        if (trackedDevice != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trackedDevice.state.lat, trackedDevice.state.lng), 13.0F));
                        }
                    } else {
                        if (llbounds != null && llbounds.build() != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 80));
                            float z = map.getCameraPosition().zoom;
                            // With exactly one device known across all groups, the fitted bounds
                            // are replaced by a fixed zoom of 15.
                            if (AppUtils.devicesByImei.size() == 1) {
                                map.moveCamera(CameraUpdateFactory.zoomTo(15f));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /**
     * Big-customer counterpart of showSubAccountDevices for one device. Without a usable position
     * it returns before adding a marker. After 500 ms the popup is filled from the static
     * selectedDevice and shown, and the camera is fitted or animated by the same zoomLevel rule.
     */
    private void showSingleDevice(Device device) {
        markerByImei.clear();
        markerList.clear();
        LatLngBounds.Builder llbounds = LatLngBounds.builder();
        if (device.state == null || device.state.getState() == 3 || device.state.lat == 0
                || device.state.lng == 0) {
            return;
        }
        LatLng ll = new LatLng(device.state.lat, device.state.lng);
        llbounds.include(ll);
        BitmapDrawable originIcon = carGrayIcon;
        if (device.state.getState() == 0) {
            originIcon = carGreenIcon;
        } else if (device.state.getState() == 1) {
            originIcon = carBlueIcon;
        }
        Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                device.state.course);
        final Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
        System.out.println("device.state.locationType = " + device.state.locationType);
        m.setSnippet(device.imei);
        markerByImei.put(device.imei, m);
        markerList.add(m);
        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                if (hasSelectedDevice && selectedDevice != null) {
                    Device device = GMonitorActivity.selectedDevice;
                    resolveAddress(device.state);
                    bindDeviceInfo(device);
                    // When no IMEI was preselected, the camera centres on the device; otherwise it
                    // is remembered as trackedDevice so the zoomLevel ≥ 17 branch can follow it.
                    if (TextUtils.isEmpty(clickedImei)) {
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng)));
                    } else {
                        trackedDevice = device;
                    }
                    m.showInfoWindow();
                    focusPending = true;
                    focusedMarker = m;
                    lastDevice = device;
                    lastMarker = focusedMarker;
                }
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 80));
                    if (zoomLevel >= 17) {
                        if (trackedDevice != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trackedDevice.state.lat, trackedDevice.state.lng), 13.0F));
                        }
                    } else {
                        if (llbounds != null && llbounds.build() != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbounds.build(), 80));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /**
     * Recycles every cached marker bitmap that is not already recycled and empties the cache. The
     * map must not need these bitmaps any more when this runs.
     */
    protected void clearMarkerIcons() {
        if (iconByImei != null) {
            for (MarkerIcon icon : iconByImei.values()) {
                if (icon.bitmap != null && !icon.bitmap.isRecycled()) {
                    icon.bitmap.recycle();
                    icon.bitmap = null;
                }
            }
            iconByImei.clear();
        }
    }

    /**
     * Stops the countdown and drops the location connection; the callbacks stay registered until
     * onPause or onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRefreshLoop();
        if (locationClient != null) {
            if (locationClient.isConnected()) {
                locationClient.disconnect();
            }
        }
    }

    /**
     * Restarts polling before the superclass runs, so a return from another screen resumes
     * refreshing; onResume also starts it.
     */
    @Override
    protected void onRestart() {
        if (autoRefresh) {
            startRefreshLoop();
        }
        super.onRestart();

    }

    /**
     * The hardware menu key toggles the side drawer, and returning false means no options menu is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        dragLayout.toggle();
        return false;
    }

    /**
     * Moves a marker from its current position and rotation towards the fix's position and bearing
     * by linear blending, t·target + (1−t)·start. The Runnable re-posts itself while t is below 1.
     * At t = 0.5 the marker sits halfway and its rotation is the mean of the two bearings.
     */
    public void animateMarker(final Marker marker, final Location location) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startPos = marker.getPosition();
        final double startBearing = marker.getRotation();
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * location.getLongitude() + (1 - t)
                        * startPos.longitude;
                double lat = t * location.getLatitude() + (1 - t)
                        * startPos.latitude;
                float rotation = (float) (t * location.getBearing()
                        + (1 - t) * startBearing);
                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(rotation);
                if (t < 1.0) {
                    handler.postDelayed(this, 16 * 100);
                }
            }
        });
    }

    /**
     * One dispatcher for every view that registered this activity as its click listener; each
     * branch compares the clicked view with a field.
     */
    @Override
    public void onClick(View v) {
        if (v == navMapButton) {
            // Flips between map type 4 and type 1 and swaps the button icon to match; the flag
            // only changes when the map exists.
            if (mapType == 0) {
                if (map != null) {
                    map.setMapType(4);
                    mapType = 1;
                    this.navMapButton.setImageResource(R.drawable.nav_more_map_press);
                }
            } else {
                if (map != null) {
                    map.setMapType(1);
                    mapType = 0;
                    this.navMapButton.setImageResource(R.drawable.nav_more_map_normal);
                }
            }

        } else if (v == listImage) {
            startActivityForResult(new Intent(GMonitorActivity.this, CarListActivity.class), REQUEST_SELECT_CAR);
        } else if (v == warmImage || v == warmImage2) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType)) {
                intent.putExtra("FILTER", "user");

            } else {
                intent.putExtra("FILTER", "dev");
                if (devices != null && devices.size() > 0) {
                    if (devices.get(0) != null) {
                        intent.putExtra("IMEI", devices.get(0).imei);
                    }
                }
            }
            startActivity(intent);

        } else if (v == refreshToggle) {
            // With no interval configured, auto refresh cannot be turned on and a toast explains
            // why.
            if (CarOnlineApp.monitorIntervalSeconds > 0) {
                autoRefresh = !autoRefresh;
                if (autoRefresh) {
                    startRefreshLoop();
                } else {
                    Toast.makeText(this, R.string.monitor_off, Toast.LENGTH_SHORT).show();
                    stopRefreshLoop();
                }
            } else {
                Toast.makeText(this, getString(R.string.auto_refresh_close), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (v == leftButton2) {
            dragLayout.open();
        } else if (v == leftNavButton) {
            requestRefresh();
        } else if (v == refreshButton2) {
            requestRefresh();
        } else if (v == navLeft) {
            try {
                int count = markerList.size();
                if (count != 0) {
                    // Steps back through markerList and wraps to the end; with 3 markers and
                    // listIndex 0, the next index is 2. The chosen device is focused, its address
                    // resolved, the camera animated to it and its popup shown.
                    if (--listIndex < 0) {
                        listIndex = count - 1;
                    }
                    focusedMarker = markerList.get(listIndex);
                    clickedImei = focusedMarker.getSnippet();
                    Device selectedDevice = AppUtils.devicesByImei.get(focusedMarker.getSnippet());
                    lastDevice = selectedDevice;
                    lastMarker = focusedMarker;
                    locating = false;
                    locationBtn.setImageResource(R.drawable.nav_person_map);
                    resolveAddress(selectedDevice.state);
                    if (map != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(selectedDevice.state.lat, selectedDevice.state.lng)));
                    }
                    bindDeviceInfo(selectedDevice);
                    focusedMarker.showInfoWindow();
                    focusPending = true;
                    userMoved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v == navRight) {
            try {
                int count = markerList.size();
                if (count != 0) {
                    // Steps forward and wraps to 0 after the last marker; with 3 markers and
                    // listIndex 2, the next index is 0.
                    if (++listIndex > count - 1) {
                        listIndex = 0;
                    }
                    focusedMarker = markerList.get(listIndex);
                    clickedImei = focusedMarker.getSnippet();
                    Device selectedDevice = AppUtils.devicesByImei.get(focusedMarker.getSnippet());
                    lastDevice = selectedDevice;
                    lastMarker = focusedMarker;
                    locating = false;
                    locationBtn.setImageResource(R.drawable.nav_person_map);
                    resolveAddress(selectedDevice.state);
                    if (map != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(selectedDevice.state.lat, selectedDevice.state.lng)));
                    }
                    bindDeviceInfo(selectedDevice);
                    focusedMarker.showInfoWindow();
                    focusPending = true;
                    userMoved = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v == locationBtn) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("ev_function", "查看本机位置");
            MobclickAgent.onEvent(this, "ev_function", event);
            // The first tap centres on the phone's own fix, animates to zoom 17 and adds a flat
            // my-location marker after 2 s if there is none yet. The next tap returns to the last
            // focused device.
            locating = !locating;
            if (locating) {
                if (currentLocation == null) {
                    Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (map != null) {
                    com.google.android.gms.maps.CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                    map.moveCamera(cu);
                    final LatLng here = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(here, 17.0F));
                    // The marker is added only after the 2 s delay, and only if none exists, so
                    // repeated taps do not stack markers.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (myLocationMarker == null) {
                                myLocationMarker = map.addMarker(
                                        new MarkerOptions().anchor(0.5f, 0.5f).rotation(90).position(here).flat(true)
                                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.popup_address_iv)));
                                myLocationMarker.setSnippet("myLocation");
                            }
                        }
                    }, 2000);
                    locationBtn.setImageResource(R.drawable.nav_location_map);
                }
                if (singleDeviceMode) {
                    setFenceButton.setVisibility(View.VISIBLE);
                } else {
                    setFenceButton.setVisibility(View.GONE);
                }
            } else {
                if (map != null) {
                    // With nothing focused yet, the camera falls back to the group's first device.
                    if (lastDevice == null || lastMarker == null) {
                        lastDevice = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(0);
                        if (lastDevice != null) {
                            LatLng lastLatLng = new LatLng(lastDevice.state.lat, lastDevice.state.lng);
                            focusPending = true;
                            map.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
                            locationBtn.setImageResource(R.drawable.nav_person_map);
                        }
                    } else {
                        lastMarker = focusedMarker;
                        // Refetches the device by clickedImei so that the camera goes to the
                        // device picked most recently.
                        if (clickedImei != null) {
                            lastDevice = AppUtils.devicesByImei.get(clickedImei);
                        }
                        LatLng lastLatLng = new LatLng(lastDevice.state.lat, lastDevice.state.lng);
                        lastMarker.showInfoWindow();
                        focusPending = true;
                        map.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
                        locationBtn.setImageResource(R.drawable.nav_person_map);
                    }
                }
            }

        } else if (v == setFenceButton) {
            // The account matching this literal may not add fences; a toast is shown instead.
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                return;
            }
            showSetFenceDialog();
        } else if (v == serviceText) {
            startActivity(new Intent(this, AccountInfoActivity.class));
        } else if (v == infoCenterText) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType)) {
                intent.putExtra("FILTER", "user");
            } else {
                intent.putExtra("FILTER", "dev");
                if (devices != null && devices.size() > 0) {
                    if (devices.get(0) != null) {
                        intent.putExtra("IMEI", devices.get(0).imei);
                    }
                }
            }
            startActivity(intent);
        } else if (v == infoLayout) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType)) {
                intent.putExtra("FILTER", "user");
            } else {
                intent.putExtra("FILTER", "dev");
                if (devices != null && devices.size() > 0) {
                    if (devices.get(0) != null) {
                        intent.putExtra("IMEI", devices.get(0).imei);
                    }
                }
            }
            startActivity(intent);
        } else if (v == helpFeedbackText) {
            startActivity(new Intent(this, HelpAndFeedbackActivity.class));
        } else if (v == feedbackText) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (v == helpDocText) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (v == voteText) {
            // Logs an analytics event and opens the app-store page for this package; when no store
            // app can handle the Intent, a toast is shown.
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("ev_function", "好评");
            MobclickAgent.onEvent(this, "ev_function", event);
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
            }
        } else if (v == blacklistText) {
            startActivity(new Intent(this, BlacklistActivity.class));
        } else if (v == aboutText) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (v == helpText) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (v == logoffText) {
            // After confirmation, the dialog sets the manual-logout flag, sends the logout
            // request, stops the background services, reports performance and finishes all
            // activities. It then tells the widget service about the logout and exits the process
            // 500 ms later, which gives these calls time to run.
            AlertDialog ad = new AlertDialog.Builder(this).setInverseBackgroundForced(true)
                    .setMessage(R.string.logoff_notice)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            HashMap<String, String> event = new HashMap<String, String>();
                            event.put("ev_function", "退出系统");
                            MobclickAgent.onEvent(GMonitorActivity.this, "ev_function", event);
                            if (!CarOnlineApp.account.equals("体验用户")) {
                                PrefUtils.putBoolean("manual_logout", true);
                            }

                            requestService.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
                            stopService(new Intent(GMonitorActivity.this, CarOnlineAppService.class));
                            stopService(new Intent(GMonitorActivity.this, OfflineMapService.class));
                            stopService(new Intent(GMonitorActivity.this, OfflineAMapService.class));
                            stopService(new Intent(GMonitorActivity.this, LocationService.class));
                            stopService(new Intent(GMonitorActivity.this, CheckVersionService.class));
                            PerformanceReporter.from(GMonitorActivity.this).report();
                            ActivityStateManager.finishAll();
                            if (AppUtils.hasAppWidgets(GMonitorActivity.this, WidgetProvider.class)) {
                                Intent intent = new Intent(GMonitorActivity.this, WidgetUpdateStateService.class);
                                intent.putExtra("isLogout", "1");
                                startService(intent);
                            }
                            refreshHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }, 500);
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            ad.show();
        } else if (v == settingText) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (v == carIconLayout) {
            startActivity(new Intent(this, AccountCustomerInfoActivity.class));
        } else if (v == adPopup) {
            hideAdPopup();
        } else if (v == adClose) {
            hideAdPopup();
        } else if (v == adImage) {
            // The ad image's tag holds the Adver set by loadAds.
            Adver adver = (Adver) v.getTag();
            openAdver(adver);
        }
    }

    /**
     * Opens the tabbed device screen at the given start tab for the selected device in
     * big-customer mode, or otherwise for the focused marker's device. The focused marker's popup
     * must be showing.
     */
    private void openTrackActivity(int index) {
        if (CarOnlineApp.bigCustomerMode) {
            if (hasSelectedDevice) {
                Device device = GMonitorActivity.selectedDevice;
                if (device != null){
                    Intent intent = new Intent(this, TbMainActivity.class);
                    CarOnlineApp.startTab = index;
                    AppUtils.currentDevice = device;
                    startActivity(intent);
                }
            }
        } else if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
            String id = focusedMarker.getSnippet();
            if (!TextUtils.isEmpty(id)) {
                Device device = AppUtils.devicesByImei.get(id);
                Intent intent = new Intent(this, TbMainActivity.class);
                CarOnlineApp.startTab = index;
                AppUtils.currentDevice = device;
                startActivity(intent);
            }
        }

    }

    private TextView titleTextView;

    /**
     * Shows a loading dialog with a 30 s timeout and sends a fence request around the last focused
     * device. Cancelling or timing out resets fenceRequestId, so a late reply is ignored.
     */
    private void showSetFenceDialog() {
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading_set_fence), true,
                30000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fenceRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        fenceRequestId = -1;
                        Toast.makeText(GMonitorActivity.this, R.string.request_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                });
        if (lastDevice != null) {
            if (lastDevice.state != null) {
                // Fence data is "lat,lng,radius"; a device at 1.5, 2.5 with the default radius
                // gives "1.5,2.5,200".
                String data = lastDevice.state.lat + "," + lastDevice.state.lng + "," + fenceRadius;
                fenceRequestId = requestService.addFence(CarOnlineApp.token.access_token, 1, data, 1,
                        CarOnlineApp.account, CarOnlineApp.getMapType(), lastDevice.imei);
            }
        }
    }

    /**
     * Returns the index of the configured interval in the preference values, or 0 when it is not
     * listed; with values 10, 30, 60 and an interval of 30 the result is 1.
     */
    private int findIntervalIndex() {
        for (int i = 0; i < intervalValues.length; i++) {
            if (Integer.valueOf(intervalValues[i]) == CarOnlineApp.monitorIntervalSeconds) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Ads load only in Chinese (isChineseLocale). Update, log and config work is skipped when the
     * activity was started with start_program.
     */
    @Override
    public void onServiceReady() {
        if (CarOnlineApp.isChineseLocale()) {
            loadAds();
        }
        if (!startProgram) {
            // The update listener is prepared only on boot starts or when no update info exists
            // yet, and only when a server host is known.
            if (fromBoot || CarOnlineApp.updateInfo == null) {
                if (!StringUtils.isEmpty(CarOnlineApp.serverHost)) {
                    initUpdateListener();
                }
            }
            // The log upload and the config request each need their own domain to be set.
            if (CarOnlineApp.domainAdd != null) {
                if (!StringUtils.isEmpty(CarOnlineApp.domainAdd.domainLog)) {
                    uploadLogs();
                }
                if (!StringUtils.isEmpty(CarOnlineApp.domainAdd.domainCfg)) {
                    configRequestId = requestService.requestAppConfig(LogUploadInfoFactory.create(this));
                }
            }
        }
    }

    /**
     * Uploads logs once per process, and only when the log policy asks for it. Both flags are set
     * before the request is sent, so a second call cannot start another upload.
     */
    private void uploadLogs() {
        if (!logUploaded) {
            if (LogPolicy.isLogRequired()) {
                logUploaded = true;
                CarOnlineApp.logUploadPending = true;
                LogUploadInfo info = LogUploadInfoFactory.create(this);
                logRequest = requestService.uploadLog(info);
            }
        }
    }

    /**
     * Returns a rotated copy of the drawable's bitmap. createBitmap with a rotation matrix
     * computes the output size itself, so a 45° turn gives a larger image. The intermediate copy
     * is recycled unless createBitmap returned that same object.
     */
    private static Bitmap rotateBitmapCopy(Resources resources, final Drawable d,
                                           final float rotation) {
        if (!(d instanceof BitmapDrawable))
            throw new IllegalArgumentException(
                    "source drawable must be an instance of BitmapDrawable");
        final int width = d.getIntrinsicHeight();
        final int height = d.getIntrinsicHeight();
        final Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        final Bitmap bitmap = ((BitmapDrawable) d).getBitmap().copy(
                android.graphics.Bitmap.Config.ARGB_8888, false);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (rotatedBitmap != bitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Applies new states to existing devices and markers without rebuilding the map: it copies
     * each state into the device, swaps the marker icon for one rotated to the new course and
     * moves the marker. States with state 3 or a zero coordinate are skipped.
     */
    public synchronized void updateStates(ArrayList<DeviceState> states) {
        if (states != null) {
            for (DeviceState d : states) {
                if (d.getState() == 3 || d.lat == 0 || d.lng == 0) {
                    continue;
                }
                Device s = AppUtils.devicesByImei.get(d.imei);
                if (s != null) {
                    LatLng ll = new LatLng(d.lat, d.lng);
                    s.state.copy(d);
                    Marker m = markerByImei.get(d.imei);
                    if (m != null) {
                        BitmapDrawable originIcon = carGrayIcon;
                        if (s.state.getState() == 0) {
                            originIcon = carGreenIcon;
                        } else if (s.state.getState() == 1) {
                            originIcon = carBlueIcon;
                        }
                        Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                                d.course);
                        m.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
                        bitmap.recycle();
                        // The open-popup check is made before the marker moves. Calling
                        // showInfoWindow again re-renders the popup from the freshly bound views,
                        // so the address and state shown stay current.
                        boolean infoVisible = m.isInfoWindowShown();
                        m.setPosition(ll);
                        if (infoVisible) {
                            resolveAddress(s.state);
                            bindDeviceInfo(s);
                            m.showInfoWindow();
                            focusPending = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one car marker per state, rotated by its course, and records it by IMEI and in
     * markerList. The loop ends at the first null or unusable state.
     */
    public synchronized void addStateMarkers(ArrayList<DeviceState> states) {
        if (states != null) {
            for (DeviceState d : states) {
                LatLngBounds.Builder llbounds = LatLngBounds.builder();
                if (d == null || d.getState() == 3 || d.lat == 0 || d.lng == 0) {
                    return;
                }
                LatLng ll = new LatLng(d.lat, d.lng);
                llbounds.include(ll);
                BitmapDrawable originIcon = carGrayIcon;
                if (d.getState() == 0) {
                    originIcon = carGreenIcon;
                } else if (d.getState() == 1) {
                    originIcon = carBlueIcon;
                }
                Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                        d.course);
                Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                        .position(ll).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap)));
                m.setSnippet(d.imei);
                m.setRotation(d.course);
                m.setDraggable(false);
                markerByImei.put(d.imei, m);
                markerList.add(m);
                bitmap.recycle();
            }
        }
    }

    /**
     * The flat marker for the phone's own fix. It is created by the location button or
     * clearOverlays, its snippet is "myLocation" and onMarkerClick ignores clicks on it.
     */
    Marker myLocationMarker;

    /**
     * Applies a single-device reply to the static selectedDevice: the state is copied in, the
     * marker moved, and the popup refreshed if it is open. Unusable states return early.
     */
    public synchronized void updateSingleState(DeviceState state) {
        if (state == null || state.getState() == 3 || state.lat == 0
                || state.lng == 0) {
            return;
        }
        Device d = GMonitorActivity.selectedDevice;
        LatLng ll = new LatLng(state.lat, state.lng);
        BitmapDrawable originIcon = carGrayIcon;
        if (state.getState() == 0) {
            originIcon = carGreenIcon;
        } else if (d.state.getState() == 1) {
            originIcon = carBlueIcon;
        }
        Bitmap bitmap = rotateDrawable(getResources(), originIcon,
                d.state.course);
        if (d != null) {
            d.state.copy(state);
            Marker m = markerByImei.get(state.imei);
            if (m != null) {
                m.setPosition(ll);
                boolean visible = m.isInfoWindowShown();
                if (visible) {
                    bindDeviceInfo(d);
                    m.showInfoWindow();
                    focusPending = true;
                }
            }
        }
    }

    /**
     * Points each device at its newly received state while carrying over the old address and old
     * coordinates. For example, if device A showed an address and its new state has none, that
     * address stays until resolveAddress replaces it.
     */
    private void mergeStates() {
        if (AppUtils.devicesByImei != null && deviceStates != null) {
            for (DeviceState d : deviceStates) {
                if (d == null) {
                    continue;
                }
                if (!AppUtils.devicesByImei.containsKey(d.imei)) {
                    continue;
                }
                Device device = AppUtils.devicesByImei.get(d.imei);
                DeviceState old = device.state;
                String address = "";
                double oldLat = 0;
                double oldLng = 0;
                if (old != null) {
                    address = old.address;
                    oldLat = old.oldLat;
                    oldLng = old.oldLng;
                }
                device.state = d;
                device.state.address = address;
                device.state.oldLat = oldLat;
                device.state.oldLng = oldLng;
            }
        }
    }

    /**
     * Same carry-over as mergeStates, for the single selected device. A state with both
     * coordinates at 0 is ignored so the last known position stays. The state is also shared with
     * CarOnlineApp.selectedDevice.
     */
    private void updateSelectedState(DeviceState state) {
        if (state == null || (state.lat == 0 && state.lng == 0)) {
            return;
        }
        DeviceState old = selectedDevice.state;
        String address = "";
        double oldLat = 0;
        double oldLng = 0;
        if (old != null) {
            address = old.address;
            oldLat = old.oldLat;
            oldLng = old.oldLng;
        }
        selectedDevice.state = state;
        selectedDevice.state.address = address;
        selectedDevice.state.oldLat = oldLat;
        selectedDevice.state.oldLng = oldLng;
        // The selected device's state object is also assigned to the app-wide selected device, so
        // both refer to the same state.
        CarOnlineApp.selectedDevice.state = selectedDevice.state;
    }

    /**
     * Redraws the markers by the same mode and 200-device rule that setupMapListeners uses.
     */
    private void refreshMarkers() {
        if (CarOnlineApp.bigCustomerMode) {
            if (hasSelectedDevice && selectedDevice != null) {
                showSingleDevice(selectedDevice);
            }
        } else {
            if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                showSubAccountDevices();
            } else {
                showAllDevices();
            }
        }
    }

    /**
     * Routes every DeviceService reply by status code, API code and the stored request id. Status
     * -10 is handled as a network error and status 1 as success; any other status only closes the
     * loading dialog and resumes polling. Any exception is caught and printed, so a bad reply
     * cannot crash the activity.
     */
    @Override
    public void onResult(int requestId, Result result) {
        try {
            if (result.statusCode == -10) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();
                // A failed poll still restarts the countdown, so auto refresh keeps trying.
                if (autoRefresh && (requestId == refreshRequestId || requestId == bindRequestId)) {
                    startRefreshLoop();
                }
            } else if (result.statusCode == 1) {
                // A full-state reply for the current poll replaces deviceStates, merges them into
                // the devices and redraws by zoom. When AppUtils.selectedIndex is 1, markers are
                // also redrawn per device.
                if (result.apiCode == 1005) {
                    if (refreshRequestId == requestId) {
                        float entryZoom = this.map.getCameraPosition().zoom;
                        deviceStates = (ArrayList<DeviceState>) result.mResult;
                        // For fewer than 200 devices the new list is also stored under the
                        // sub-account id, so other screens see the same data.
                        if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                            AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, deviceStates);
                            mergeStates();
                            refreshByZoom(deviceStates);
                            if (AppUtils.selectedIndex == 1) {
                                if (CarOnlineApp.bigCustomerMode) {
                                    if (hasSelectedDevice && selectedDevice != null){
                                        showSingleDevice(selectedDevice);
                                    }
                                } else {
                                    showSubAccountDevices();
                                }
                            }
                        } else {
                            skipNextCamera = false;
                            mergeStates();
                            refreshByZoom(deviceStates);
                            if (AppUtils.selectedIndex == 1) {
                                if (CarOnlineApp.bigCustomerMode) {
                                    if (hasSelectedDevice && selectedDevice != null){
                                        showSingleDevice(selectedDevice);
                                    }
                                } else {
                                    showAllDevices();
                                }
                            }
                        }
                        // The countdown restarts only after a reply, so at most one poll is in
                        // flight at a time.
                        if (autoRefresh) {
                            startRefreshLoop();
                        }
                    }
                } else if (result.apiCode == 1819) {
                    // A single-device reply updates the static selected device and its marker, and
                    // animates the camera to zoom 13 when the position is not 0,0.
                    if (bindRequestId == requestId) {
                        final DeviceState resultState = (DeviceState) result.mResult;
                        if (resultState != null) {
                            updateSelectedState(resultState);
                            updateSingleState(resultState);
                            if (resultState.lat != 0 || resultState.lng != 0){
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(resultState.lat, resultState.lng), 13.0F));
                            }
                        }
                        if (autoRefresh) {
                            startRefreshLoop();
                        }
                    }
                } else if (result.apiCode == 1006) {
                    // Only the newest address request is shown, in the popup of the focused or
                    // selected device. The text is cached under the coordinates recorded for that
                    // id.
                    if (addressRequestId == requestId) {
                        final String address = result.mResult.toString();
                        popupAddress.setText(address);
                        LatLng l = addressLatLngs.get(requestId);
                        if (CarOnlineApp.bigCustomerMode) {
                            if (hasSelectedDevice){
                                selectedDevice.state.address = address;
                                bindDeviceInfo(selectedDevice);
                                focusedMarker.showInfoWindow();
                                focusPending = true;
                            }
                        } else {
                            if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
                                Device dev = AppUtils.devicesByImei.get(focusedMarker.getSnippet());
                                dev.state.address = address;
                                bindDeviceInfo(dev);
                                focusedMarker.showInfoWindow();
                                focusPending = true;
                            }
                        }
                        if (address != null) {
                            CarOnlineApp.cacheAddress(l.longitude, l.latitude, address);
                            addressLatLngs.remove(requestId);
                        }
                    }
                } else if (requestId == fenceRequestId
                        && result.apiCode == 1009) {
                    // The fence request answered with success; requestId must match the pending
                    // fence id.
                    Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT)
                            .show();
                } else if (result.apiCode == 2283 && configRequestId == requestId) {
                    // The config is stored as JSON in preferences and applied app-wide, and the
                    // log upload is tried again with the new policy.
                    if (result.statusCode == 1) {
                        AppConfigs configs = (AppConfigs) result.mResult;
                        PrefUtils.putString("app_config", new Gson().toJson(configs));
                        CarOnlineApp.setAppConfigs(configs);
                        uploadLogs();
                    }
                } else if (result.apiCode == 2282 && logRequest == requestId && result.statusCode == 1) {
                }
                // Every success branch ends by closing any loading dialog.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Non-success replies to either state request still restart the countdown.
                if (result.apiCode == 1005 || result.apiCode == 1819) {
                    if (autoRefresh) {
                        startRefreshLoop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear search of the static levelList; returns false when the list is empty.
     */
    private static boolean containsLevel(int level) {
        for (Integer l : levelList) {
            if (l == level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Manual refresh: shows a cancellable loading dialog with a 30 s timeout, sends the same
     * request as a countdown tick and stops the countdown. onResult restarts it once the reply
     * arrives.
     */
    private void requestRefresh() {
        loadingShown = true;
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading), true,
                30000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forgetting the ids makes onResult ignore the late reply. The countdown
                        // is resumed here because no reply will restart it.
                        refreshRequestId = -1;
                        loadingShown = false;
                        bindRequestId = -1;
                        if (autoRefresh) {
                            startRefreshLoop();
                        }
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        refreshRequestId = -1;
                        loadingShown = false;
                        bindRequestId = -1;
                        if (autoRefresh) {
                            startRefreshLoop();
                        }
                        Toast.makeText(GMonitorActivity.this, getString(R.string.request_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                });
        if (CarOnlineApp.bigCustomerMode){
            if (hasSelectedDevice) bindRequestId = requestService.requestDeviceState(CarOnlineApp.selectedDevice.imei, CarOnlineApp.account,
                    CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        } else {
            refreshRequestId = requestService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
                    CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        }
        stopRefreshLoop();
    }

    /**
     * Stops the service and the receiver, clears the map before recycling the cached bitmaps,
     * disconnects location and drops a pending ad-hide message.
     */
    @Override
    protected void onDestroy() {
        if (requestService != null) {
            requestService.stop();
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        stopRefreshLoop();
        if (map != null) {
            map.clear();
        }
        clearMarkerIcons();
        unregisterLocation();
        if (refreshHandler != null) {
            refreshHandler.removeMessages(1000);
        }
        super.onDestroy();
    }

    /**
     * Fills the shared popup from a device. The name and number are shown; the ACC, location-type
     * and power rows appear depending on which data are present and on the device type tested
     * below. Then the heart time, a state line and the address are set. Nothing changes when the
     * device or its state is null.
     */
    @SuppressLint("SimpleDateFormat")
    private void bindDeviceInfo(Device de) {
        if (de != null && de.state != null) {
            popupName.setText(de.name);
            if (TextUtils.isEmpty(de.number)) {
                popupNumber.setText("");
            } else {
                popupNumber.setText(de.number);
            }
            // The detail area opens when ACC data is valid (acc not -1 and acc_seconds above 0),
            // when a location type exists or when a power value exists.
            if ((de.state.acc != -1 && de.state.acc_seconds > 0)
                    || !StringUtils.isEmpty(de.state.locationType)
                    || !StringUtils.isEmpty(de.state.power)) {
                // Within that area, a power value alone is not enough for the device type compared
                // here; in that case the area falls back to the reduced layout.
                if ((de.state.acc != -1 && de.state.acc_seconds > 0)
                        || !StringUtils.isEmpty(de.state.locationType)
                        || StringUtils.isEmpty(de.dev_type)
                        || !de.dev_type.equals("GM08A")) {
                    line2.setVisibility(View.VISIBLE);
                    pldaLayout.setVisibility(View.VISIBLE);
                    // With neither a location type nor a power value, the row holding them is
                    // hidden.
                    if (StringUtils.isEmpty(de.state.locationType)
                            && StringUtils.isEmpty(de.state.power)) {
                        plLayout.setVisibility(View.GONE);
                    } else if (StringUtils.isEmpty(de.state.locationType)
                            && !StringUtils.isEmpty(de.dev_type)
                            && de.dev_type.equals("GM08A")) {
                        plLayout.setVisibility(View.GONE);
                    } else {
                        plLayout.setVisibility(View.VISIBLE);
                        if (StringUtils.isEmpty(de.state.locationType)) {
                            locationLayout.setVisibility(View.GONE);
                        } else {
                            locationLayout.setVisibility(View.VISIBLE);
                            popupAccStateLocation.setText(de.state.locationType);
                        }
                        if (!StringUtils.isEmpty(de.state.power)
                                && (StringUtils.isEmpty(de.dev_type) || !de.dev_type
                                .equals("GM08A"))) {
                            powerLayout.setVisibility(View.VISIBLE);
                            popupAccStatePower.setText(de.state.power);
                        } else {
                            powerLayout.setVisibility(View.GONE);
                        }
                    }
                    // ACC shows on for 1 and off for 0; other values leave the previous text.
                    if (de.state.acc != -1 && de.state.acc_seconds > 0) {
                        accLayout.setVisibility(View.VISIBLE);
                        if (de.state.acc == 1) {
                            popupAccState.setText(getString(R.string.acc_open));
                        } else if (de.state.acc == 0) {
                            popupAccState.setText(getString(R.string.acc_close));
                        }
                    } else {
                        accLayout.setVisibility(View.GONE);
                    }
                } else {
                    line2.setVisibility(View.GONE);
                    pldaLayout.setVisibility(View.GONE);
                    plLayout.setVisibility(View.VISIBLE);
                    powerLayout.setVisibility(View.GONE);
                    accLayout.setVisibility(View.GONE);
                    locationLayout.setVisibility(View.VISIBLE);
                    popupAccStateLocation.setText("");
                }
            } else {
                line2.setVisibility(View.GONE);
                pldaLayout.setVisibility(View.GONE);
                plLayout.setVisibility(View.VISIBLE);
                powerLayout.setVisibility(View.GONE);
                accLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);
                popupAccStateLocation.setText("");
            }
            // heart_time is in seconds and is multiplied by 1000 to get the milliseconds that Date
            // expects.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String nowTimeStr = format.format(new Date(de.state.heart_time * 1000L));
            nowTime.setText(nowTimeStr);
            // State 0 shows the speed in km/h; states 1, 2 and 4 show a duration formatted from
            // seconds; state 3 sets only the state text and leaves the speed field as it was.
            switch (de.state.getState()) {
                case 0:
                    popupSpeed.setVisibility(View.VISIBLE);
                    popupSpeed.setText(de.state.speed + "km/h");
                    popupState.setText(R.string.car_state_runing2);
                    break;

                case 1:
                    popupSpeed.setVisibility(View.VISIBLE);
                    popupSpeed.setText(TimeFormatUtils.formatDuration(this, de.state.seconds));
                    popupState.setText(R.string.car_state_stop2);
                    break;

                case 2:
                    popupSpeed.setVisibility(View.VISIBLE);
                    popupSpeed.setText(TimeFormatUtils.formatDuration(this, de.state.seconds));
                    popupState.setText(R.string.car_state_offline2);

                    break;
                case 3:
                    popupState.setText(R.string.car_state_disable2);
                    break;
                case 4:
                    popupSpeed.setVisibility(View.VISIBLE);
                    popupSpeed.setText(TimeFormatUtils.formatDuration(this, de.state.seconds));
                    popupState.setText(getString(R.string.car_state_expire2));

                    break;
                default:
                    break;
            }
            // With no resolved address, a placeholder string is shown until resolveAddress fills
            // it.
            if (TextUtils.isEmpty(de.state.address)) {
                popupAddress.setText(getString(R.string.reverse));
            } else {
                popupAddress.setText(de.state.address);
            }
        }
    }

    /**
     * Resets the countdown and replaces any queued tick with an immediate one, so repeated calls
     * never run two loops. It does nothing while the interval is 0.
     */
    private void startRefreshLoop() {
        if (CarOnlineApp.monitorIntervalSeconds > 0) {
            countdown = CarOnlineApp.monitorIntervalSeconds;
            if (refreshHandler != null) {
                refreshHandler.removeMessages(REFRESH_WHAT);
                refreshHandler.sendEmptyMessage(REFRESH_WHAT);
            }
        }
    }

    /**
     * Removes queued ticks and resets the countdown, so the next start waits a full interval.
     */
    private void stopRefreshLoop() {
        countdown = CarOnlineApp.monitorIntervalSeconds;
        if (refreshHandler != null) {
            refreshHandler.removeMessages(REFRESH_WHAT);
        }
    }

    /**
     * An open drawer is closed first. Otherwise a second Back within 2000 ms stops the services,
     * finishes all activities and exits after 500 ms, while a first press only shows a toast. For
     * example, presses 1500 ms apart exit and presses 2500 ms apart show the toast again.
     */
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
                        @Override
                        public void run() {
                            MobclickAgent.onKillProcess(GMonitorActivity.this);
                            System.exit(0);
                        }
                    }, 500);
                } else {
                    Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = SystemClock.elapsedRealtime();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the exit path throws, Back falls back to the default behaviour.
            super.onBackPressed();
        }
    }

    /**
     * Keeps the markers in step with the camera. With fewer than 200 devices each camera change
     * rebuilds the per-view markers, except the first after initMap. With 200 or more, the
     * clusters are rebuilt unless a marker click or the nav buttons asked to keep them, and the
     * focused popup is reopened.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Camera events can arrive before a sub-account is set; they are ignored then.
        if (AppUtils.currentSubAccount == null || AppUtils.currentSubAccount.id == null) {
            return;
        }
        ArrayList<Device> devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
        if (devices != null && devices.size() < 200) {
            // Rebuilding replaces every marker object, so the clicked device's marker is found
            // again by snippet and its popup reshown when its IMEI is in the current state list.
            if (!mapReady) {
                if (!CarOnlineApp.bigCustomerMode) {
                    refreshClusters();
                    String id = clickedImei;
                    if (!StringUtils.isEmpty(clickedImei)) {
                        if (focusPending) {
                            for (Marker m : markerList) {
                                if (m != null && clickedImei.equals(m.getSnippet())) {
                                    for (DeviceState s : deviceStates) {
                                        if (s.imei.equals(clickedImei)) {
                                            m.showInfoWindow();
                                            focusPending = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // skipNextCamera suppresses a rebuild for the camera move caused by a single-marker
            // click, so the popup that click opened survives.
            if (!skipNextCamera) {
                if (!userMoved && !CarOnlineApp.bigCustomerMode) {
                    refreshClusters();
                }
                // zoomChanged is set by onActivityResult after it moves the camera to a picked
                // car; the new marker for that car is focused once.
                if (zoomChanged) {
                    zoomChanged = false;
                    for (Marker m : markerList) {
                        if (m != null && clickedImei.equals(m.getSnippet())) {
                            focusedMarker = m;
                            m.showInfoWindow();
                            focusPending = true;
                            break;
                        }
                    }
                }
                if (!StringUtils.isEmpty(clickedImei)) {
                    if (focusPending) {
                        for (Marker m : markerList) {
                            if (m != null && clickedImei.equals(m.getSnippet())) {
                                for (DeviceState s : deviceStates) {
                                    if (s.imei.equals(clickedImei)) {
                                        resolveAddress(s);
                                    }
                                }
                                m.showInfoWindow();
                                focusPending = true;
                                break;
                            }
                        }
                    }
                }
                // At a zoomLevel of 17 or more, every camera change also triggers a fresh state
                // request 100 ms later, after the countdown is stopped.
                if (zoomLevel >= 17) {
                    refreshHandler.postDelayed(new Runnable() {
                        public void run() {
                            stopRefreshLoop();
                            if (CarOnlineApp.bigCustomerMode) {
                                if (hasSelectedDevice && selectedDevice != null) {
                                    bindRequestId = requestService
                                            .requestDeviceState(GMonitorActivity.selectedDevice.imei, CarOnlineApp.account,
                                                    CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                                }
                            } else {
                                refreshRequestId = requestService.requestDeviceStates(
                                        CarOnlineApp.userName, CarOnlineApp.account,
                                        CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                            }
                        }
                    }, 100);
                }
            }
            skipNextCamera = false;
        }
        // Clears the flag after the first camera event, so later events in the under-200 branch
        // rebuild markers.
        if (mapReady) {
            mapReady = false;
        }
    }

    /**
     * Set by onActivityResult and read by onCameraChange to refocus the chosen car after the
     * rebuild.
     */
    boolean zoomChanged = false;

    /**
     * Returns false for single devices, so the map's default behaviour centres the marker and
     * opens the info window, and true for cluster badges, whose click is consumed and expanded
     * into individual markers. Clicks on the my-location marker leave handled false and change
     * nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean handled = false;
        if (myLocationMarker == null || myLocationMarker.getSnippet() == null ||
                !myLocationMarker.getSnippet().equals(marker.getSnippet())) {
            focusedMarker = marker;
            clickedImei = focusedMarker.getSnippet();
            focusPending = true;
            if (CarOnlineApp.bigCustomerMode) {
                if (hasSelectedDevice && selectedDevice  != null) {
                    refreshHandler.postDelayed(new Runnable() {
                        public void run() {
                            Device selectedDevice = GMonitorActivity.selectedDevice;
                            lastMarker = focusedMarker;
                            lastDevice = selectedDevice;
                            locating = false;
                            locationBtn.setImageResource(R.drawable.nav_person_map);
                            resolveAddress(selectedDevice.state);
                        }
                    }, 500);
                }
            } else {
                if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                    // A title parsed as 1 or less, or missing, means a single device. For example,
                    // "12" means a cluster of 12 members.
                    String numString = focusedMarker.getTitle();
                    int num = 0;
                    if (!TextUtils.isEmpty(numString)) {
                        num = Integer.parseInt(numString);
                    }
                    if (num <= 1) {
                        int index = 0;
                        for (Marker m : markerList) {
                            if (m.equals(marker)) {
                                listIndex = index;
                                // Records the clicked marker's index for the nav arrows and skips
                                // the rebuild that the default camera move would trigger.
                                skipNextCamera = true;
                                break;
                            }
                            index++;
                        }
                        // After 500 ms the clicked device becomes the last focused one, locating
                        // mode ends, and its address is resolved for the popup.
                        refreshHandler.postDelayed(new Runnable() {
                            public void run() {
                                Device selectedDevice = AppUtils.devicesByImei.get(focusedMarker.getSnippet());
                                lastMarker = focusedMarker;
                                lastDevice = selectedDevice;
                                locating = false;
                                locationBtn.setImageResource(R.drawable.nav_person_map);
                                resolveAddress(selectedDevice.state);
                            }
                        }, 500);
                        return false;
                    } else {
                        // A cluster marker: expand the states grouped under it
                        if (AppUtils.deviceStatesByType != null && AppUtils.deviceStatesByType.size() > 0) {
                            // The cluster's members are found by the marker's hash code, under
                            // which drawClusterMarker stored them, and drawn individually.
                            ArrayList<DeviceState> list = AppUtils.deviceStatesByType.get(marker.hashCode());
                            if (list != null && list.size() > 0) {
                                showStateMarkers(AppUtils.deviceStatesByType.get(marker.hashCode()));
                            }
                        }
                        handled = true;
                    }
                } else {
                    String numString = focusedMarker.getTitle();
                    int num = 0;
                    if (!TextUtils.isEmpty(numString)) {
                        num = Integer.parseInt(numString);
                    }
                    if (num <= 1) {
                        int index = 0;
                        for (Marker m : markerList) {
                            if (m.equals(marker)) {
                                listIndex = index;
                                skipNextCamera = true;
                                break;
                            }
                            index++;
                        }
                        refreshHandler.postDelayed(new Runnable() {
                            public void run() {
                                Device selectedDevice = AppUtils.devicesByImei.get(focusedMarker.getSnippet());
                                lastMarker = focusedMarker;
                                lastDevice = selectedDevice;
                                locating = false;
                                locationBtn.setImageResource(R.drawable.nav_person_map);
                                resolveAddress(selectedDevice.state);
                            }
                        }, 500);
                        return false;
                    } else {
                        if (AppUtils.deviceStatesByType != null && AppUtils.deviceStatesByType.size() > 0) {
                            ArrayList<DeviceState> list = AppUtils.deviceStatesByType.get(marker.hashCode());
                            if (list != null && list.size() > 0) {
                                showStateMarkers(AppUtils.deviceStatesByType.get(marker.hashCode()));
                            }
                        }
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Fills state.address from the address cache (keyed by longitude then latitude) when possible;
     * otherwise it sends a reverse-geocode request whose reply arrives in onResult. A null state,
     * or one at 0,0, is ignored.
     */
    protected void resolveAddress(DeviceState state) {
        if (state == null || (state.lat == 0 && state.lng == 0)) {
            return;
        }
        String address = CarOnlineApp.getCachedAddress(state.lng, state.lat);
        if (StringUtils.isEmpty(address)) {
            addressRequestId = requestService.requestAddress(CarOnlineApp.token.access_token, state.lng, state.lat, CarOnlineApp.account
                    , CarOnlineApp.getMapType());
            // The coordinates are stored under the request id, so the reply can be cached under
            // the same key even if the device has moved since.
            addressLatLngs.put(addressRequestId, new LatLng(state.lat, state.lng));
        } else {
            state.address = address;
            popupAddress.setText(state.address);
        }
    }

    /**
     * A tap on empty map hides the open popup and drops the focus, so camera events stop reopening
     * it. The fence button stays visible only in single-device mode.
     */
    @Override
    public void onMapClick(LatLng arg0) {
        if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
            focusedMarker.hideInfoWindow();
        }
        focusPending = false;
        clickedImei = null;
        if (singleDeviceMode) {
            setFenceButton.setVisibility(View.VISIBLE);
        } else {
            setFenceButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Creates the LocationClient once with this activity as both connection and failure listener,
     * makes the activity the map's location source and connects. Updates start in onConnected.
     */
    private void startLocationUpdates() {
        if (locationClient == null) {
            locationClient = new com.google.android.gms.location.LocationClient(getApplicationContext(), this, this);
        }
        if (map != null) {
            map.setLocationSource((LocationSource) this);
            map.setMyLocationEnabled(true);
        }
        if (locationClient != null) {
            // The callback is registered only when absent, because unregisterLocation removes it
            // on every pause.
            if (!locationClient.isConnectionCallbacksRegistered((GooglePlayServicesClient.ConnectionCallbacks) this)) {
                locationClient.registerConnectionCallbacks((GooglePlayServicesClient.ConnectionCallbacks) this);
            }
            if (!locationClient.isConnected()) {
                locationClient.connect();
            }
        }
    }

    public void e() {
    }

    public void f() {
    }

    /**
     * The map hands over its listener when the my-location layer turns on; it is kept here and
     * cleared in deactivate.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
    }

    @Override
    public void deactivate() {
        locationListener = null;
    }

    private LocationSource.OnLocationChangedListener locationListener;
    private Location currentLocation;

    /**
     * Only stores the fix; the location button, the nav-location button and clearOverlays read it.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.currentLocation = location;
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult arg0) {
    }

    /**
     * Location updates can be requested only after the client has connected, so they start here.
     */
    @Override
    public void onConnected(Bundle arg0) {
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {
    }

    public void a(int level) {
    }

    /**
     * Handles the car list's return (result code 1638). The current group's lists are reloaded,
     * single-device mode is re-evaluated, and the markers are then redrawn or the camera moved to
     * the picked car. Lists missing for the current sub-account end the handling early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_CAR && resultCode == 1638 && data != null) {
            if (CarOnlineApp.bigCustomerMode) {
                // In big-customer mode the previous selection is dropped; it is set again below
                // only if a car was picked.
                hasSelectedDevice = false;
                selectedDevice = null;
            }
            boolean changeSubAccount = data.getBooleanExtra("isSubAccountChange", false);
            devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
            deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
            if (devices == null || deviceStates == null) {
                return;
            }
            if (devices.size() == 1 || deviceStates.size() == 1 ||
                    devices.size() == 0 || deviceStates.size() == 0) {
                navLeft.setVisibility(View.INVISIBLE);
                navRight.setVisibility(View.INVISIBLE);
                singleDeviceMode = true;
            } else {
                if (CarOnlineApp.bigCustomerMode) {
                    navLeft.setVisibility(View.INVISIBLE);
                    navRight.setVisibility(View.INVISIBLE);
                } else {
                    navLeft.setVisibility(View.VISIBLE);
                    navRight.setVisibility(View.VISIBLE);
                    singleDeviceMode = false;
                }
            }
            clickedImei = data.getStringExtra("clickedImei");
            // After a sub-account change the map is cleared and drawn from scratch by the usual
            // mode and 200-device rule.
            if (changeSubAccount) {
                clearOverlays();
                if (CarOnlineApp.bigCustomerMode) {
                    if (!StringUtils.isEmpty(clickedImei)) {
                        hasSelectedDevice = true;
                        selectedDevice = CarOnlineApp.selectedDevice;
                        showSingleDevice(selectedDevice);
                    }
                } else {
                    if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                        showSubAccountDevices();
                    } else {
                        showAllDevices();
                    }
                }
            } else {
                if (CarOnlineApp.bigCustomerMode) {
                    clearOverlays();
                    if (!StringUtils.isEmpty(clickedImei)) {
                        selectedDevice = CarOnlineApp.selectedDevice;
                        hasSelectedDevice = true;
                        showSingleDevice(selectedDevice);
                    }
                } else {
                    // Within the same sub-account the camera first jumps to the picked car at zoom
                    // 15, then the markers are rebuilt.
                    if (!StringUtils.isEmpty(clickedImei)) {
                        Device clicked = AppUtils.devicesByImei.get(clickedImei);
                        if (clicked != null && clicked.state != null && markerList != null) {
                            LatLng ll = new LatLng(clicked.state.lat, clicked.state.lng);
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15.0F));
                        }
                    }
                    if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() < 200) {
                        AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, deviceStates);
                        replaceWithDevices(deviceStates);
                    } else {
                        skipNextCamera = false;
                        refreshByZoom(deviceStates);
                    }
                    // Marks the picked car for refocusing; the next camera change reopens its
                    // popup through zoomChanged.
                    if (!StringUtils.isEmpty(clickedImei)) {
                        Device clicked = AppUtils.devicesByImei.get(clickedImei);
                        if (clicked != null && clicked.state != null) {
                            focusedDevice = clicked;
                            lastDevice = focusedDevice;
                            zoomChanged = true;
                            focusPending = true;
                        }
                    }
                }
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears every marker and overlay from the map, then re-adds the my-location marker at the
     * last fix while locating mode is on.
     */
    private void clearOverlays() {
        map.clear();
        myLocationMarker = null;
        if (locating) {
            if (currentLocation != null) {
                final LatLng here = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                myLocationMarker = map.addMarker(
                        new MarkerOptions().anchor(0.5f, 0.5f).rotation(90).position(here).flat(true)
                                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.popup_address_iv)));
                myLocationMarker.setSnippet("myLocation");
            }
        }
    }

    /**
     * Shows the window-type ads whose image is already saved in app storage: it reports an
     * impression, sizes the image from the app-wide map dimensions when both are non-zero, shows
     * the popup and schedules its hide after 5 s. Images not yet saved are downloaded instead, so
     * they can show next time. Errors are reported to crash reporting.
     */
    private void loadAds() {
        hideAdPopup();
        try {
            if (AppUtils.adverList != null) {
                for (Adver adver : AppUtils.adverList) {
                    if (adver.adverType != Adver.AdType.AdTypeWindow) {
                        continue;
                    }
                    if (StringUtils.isEmpty(adver.adverUrl)) {
                        continue;
                    }
                    String fileName = FileNameUtils.getFileName(adver.adverUrl);
                    // A null decode result means the file is absent or unreadable, which leads to
                    // the download branch.
                    Bitmap bm = BitmapFactory.decodeFile(getFileStreamPath(fileName).getPath());
                    if (bm != null) {
                        requestService.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU", "BAIDU", 2);
                        adImage.setTag(adver);
                        adImage.setImageBitmap(bm);
                        if (CarOnlineApp.mapWidth != 0 && CarOnlineApp.mapHeight != 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                            params.width = CarOnlineApp.mapWidth;
                            params.height = CarOnlineApp.mapHeight;
                            adImage.setLayoutParams(params);
                        }
                        adPopup.setVisibility(View.VISIBLE);
                        refreshHandler.sendEmptyMessageDelayed(1000, delayMs);
                    } else {
                        requestService.downloadAdver(adver.adverUrl, fileName);
                    }
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Cancels the scheduled hide and hides the popup; each step null-checks its target because
     * this can run during setup.
     */
    private void hideAdPopup() {
        if (refreshHandler != null) {
            refreshHandler.removeMessages(1000);
        }
        if (adPopup != null) {
            adPopup.setVisibility(View.GONE);
        }
    }

    /**
     * Reports a click and opens the ad screen only when the jump URL is non-empty and passes the
     * URL check; otherwise the tap does nothing.
     */
    private void openAdver(Adver adver) {
        if (adver != null) {
            String jumpUrl = adver.adverJpumpUrl;
            if (!StringUtils.isEmpty(jumpUrl)) {
                if (!StringUtils.isInvalidUrl(jumpUrl)) {
                    requestService.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU", "BAIDU", 1);
                    Intent intent = new Intent(this, AdverActivity.class);
                    intent.putExtra("adver", adver);
                    startActivity(intent);
                    hideAdPopup();
                }
            }
        }
    }

    /**
     * Launch failures are caught and ignored here, so a failed car-list launch leaves the map in
     * place.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {

        }
    }

    /**
     * Pauses the countdown while the screen is off and resumes it on screen-on when auto refresh
     * is enabled.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                stopRefreshLoop();
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                if (autoRefresh) {
                    startRefreshLoop();
                }
            }
        }

    }

}
