/*
 * Drives the main map screen: it shows the account's vehicles as rotated car markers, lets the
 * user step through them or open detail screens, set a circular fence, and see nearby points of
 * interest. Device data lives in shared statics in AppUtils and CarOnlineApp; onCreate loads it,
 * filterDevices builds imeiList, and onMapLoaded draws markers and places the camera.
 * DeviceService requests return ids that are kept in fields, and onResult matches each reply
 * against those ids to update states, addresses, fences, version and config data. A Handler ticks
 * once a second to count down the monitor interval and re-request states, and also hides the ad
 * window. Two modes run side by side: bigCustomerMode follows one static currentDevice, and the
 * other mode walks imeiList by currentDeviceIndex, clustering markers from 200 states up.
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
import android.graphics.Point;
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

import com.google.gson.Gson;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.QQSlidingMenu.qqLayout.DragLayout;
import com.calsalin.app.car.R;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.MyPoiInfo;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.calsalin.app.car.log.AppConfigChecker;
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogFileManager;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.car.log.LogUploadInfoFactory;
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
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseTmapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.FileNameUtils;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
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
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;

/**
 * 地图监控界面
 */
public class TMonitorActivity extends BaseTmapActivity implements View.OnClickListener,
		DeviceService.FenceCallback, TencentLocationListener, TencentMap.InfoWindowAdapter,
		TencentMap.OnMapCameraChangeListener, TencentMap.OnMapClickListener, TencentMap.OnMapLoadedListener,
		TencentMap.OnMarkerClickListener {

	/**
	 * Request code for the vehicle list screen; onActivityResult only reacts when this code comes
	 * back with result code 1638 and non-null data.
	 */
	public static final int CAR_LIST_REQUEST_CODE = 1365;
	/**
	 * Message code for the one-second refresh tick; startAutoRefresh and stopAutoRefresh remove
	 * pending copies before sending, so only one tick chain runs at a time.
	 */
	protected static final int REFRESH_MESSAGE = 2;
	/**
	 * Radius handed to ClusterBuilder, which works on screen points obtained from the map
	 * projection in ClusterTask.
	 */
	public static final int CLUSTER_RADIUS = 90;

	/**
	 * 大客户模式下当前选中的车辆
	 */
	private static Device currentDevice;
	/**
	 * Static, so the selection outlives this instance; in big customer mode it is checked together
	 * with currentDevice before redrawing, focusing or opening detail screens.
	 */
	private static boolean isDeviceSelected = false;
	/**
	 * Static list of version-check request ids already handled; isRequestHandled scans it so one
	 * version reply cannot show the update prompt twice, even across instances.
	 */
	private static ArrayList<Integer> handledRequestIds = new ArrayList<>();

	private ImageView caricon;
	private ImageView menuListImage;
	private ImageView warmImage;
	private View slidingMenuView;
	private ImageView imageButton2;
	private ImageButton imageButton;
	private ImageButton rightButton;
	private ImageView leftButton2;
	private TextView titleText;

	/**
	 * 刷新的handler
	 */
	private Handler handler;
	/**
	 * Loading dialog for manual refresh and fence requests; onResult dismisses it on most replies,
	 * and its cancel and timeout callbacks clear the pending request ids.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Green, blue and gray car icons stand for states 0, 1 and 2; initViews builds each from the
	 * same car layout with a different drawable.
	 */
	private BitmapDescriptor greenCarMarker;
	private BitmapDescriptor blueCarMarker;
	private BitmapDescriptor grayCarMarker;
	private BitmapDescriptor myLocationIcon;
	/**
	 * Icon made from the empty "nothing" layout; the selection marker uses it, so it only carries
	 * the info window on top of the real car marker at the same spot.
	 */
	private BitmapDescriptor emptyMarkerIcon;
	/**
	 * Camera at the end of the previous move; onCameraChangeFinish compares zoom and target with
	 * it to decide whether to recluster and search points of interest again.
	 */
	private CameraPosition lastCameraPosition;
	/**
	 * Set by searchInterestPoints; while still null it forces the first point-of-interest search
	 * once the zoom is above 15.
	 */
	private LatLng mapCenter;
	private ImageButton navLeft;
	private ImageButton navRight;
	private View locationLayout;
	private TextView popAccStateLocation;
	private TextView popAccStatePower;
	/**
	 * Alarm screens get FILTER "user" when this is empty, and "dev" plus the first IMEI otherwise.
	 */
	private String loginType;
	private View popContentView;

	/**
	 * 点中车辆的imei
	 */
	private String clickedImei;
	/**
	 * One search client per configured keyword; searchInterestPoints runs each against the visible
	 * map rectangle.
	 */
	private ArrayList<InterestSearch> interestSearches;
	/**
	 * Results gathered by SearchResultListener; cleared whenever the point markers are removed.
	 */
	private ArrayList<InterestPoint> interestPoints;
	private ArrayList<Marker> interestMarkers;
	private View poiDetailView;
	private TextView poiNameView;
	private TextView poiAddressView;
	private TextView poiPhoneView;

	/**
	 * 两次回退事件的间隔
	 */
	private long lastBackPressTime;

	/**
	 * 地图放大倍数
	 */
	private int levelSet;
	/**
	 * Device list of the current sub-account from AppUtils.devicesByGroup; filterDevices reads it
	 * to build imeiList.
	 */
	private ArrayList<Device> devices;

	/**
	 * 当前车辆的index
	 */
	private int currentDeviceIndex;
	/**
	 * The single invisible marker that carries a popup; showTaggedMarker and clearSelection remove
	 * the previous one first, so these two never leave two popups open.
	 */
	private Marker selectedMarker;
	private ImageButton navLocationButton;
	/**
	 * Visible while a device is followed or when only one device is on the map; hidden otherwise.
	 */
	private ImageButton fenceButton;

	/**
	 * 监控界面信息展示浮动层面板
	 */
	private TextView popName;
	private TextView popState;
	private TextView popAddress;
	private TextView popSpeed;
	private TextView popAccState;
	private TextView popAccSeconds;
	private TextView popNowTime;
	private TextView popNumber;
	private ImageView iconTrack;
	private ImageView iconHistroy;
	private ImageView deviceSettingIcon;
	private ImageView popRightIcon;
	private ImageView mapTypeButton;
	private ImageButton popInfoButton;
	private View line2;
	private View popupView;
	private LinearLayout accLayout;
	private LinearLayout pldaLayout;
	private LinearLayout plLayout;
	private LinearLayout rightLayout;
	private LinearLayout loginEnterLayout;
	/**
	 * Monitor interval values from resources, searched by getIntervalIndex.
	 */
	private String[] intervalEntries;
	private ZoomControlView zoomControl;
	private View powerLayout;
	private int requestCode;
	/**
	 * Set only in addCheckUpdate, which also sends the only version request, so a version reply
	 * always finds it set.
	 */
	private UpdateCallback uc;
	/**
	 * Ids of the config request and log upload request; onResult compares replies against them
	 * with api codes 2283 and 2282.
	 */
	private int configRequest;
	private int logRequest;
	/**
	 * Taken from the fromBoot extra; when true, onServiceReady checks for an update even if update
	 * info is already cached.
	 */
	private boolean startBoot; // 开机时启动

	/**
	 * 定位管理器
	 */
	private TencentLocationManager locationManager;

	/**
	 * 定位请求
	 */
	private TencentLocationRequest locationRequest;
	private View popInfoView;
	private ImageButton locateButton;
	private ImageView signalButton;
	/**
	 * Registered in onCreate for both screen actions and unregistered in onDestroy when non-null;
	 * a single unregister drops both registrations.
	 */
	private ScreenOnOffReceiver sof;
	private ArrayList<String> interestPointNames;

	/**
	 * 传感器管理
	 */
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private SensorEventListener orientationListener;
	/**
	 * Compass heading in degrees, 0 to 360, written by the orientation listener.
	 */
	private float azimuth;

	/**
	 * 经销商广告
	 */
	private View leadingWrap;
	private ImageView leadingImage;
	private ImageView leadingImageClose;
	/**
	 * Created and started in onCreate only when device data is present; every request id field in
	 * this class comes from it and returns through onResult.
	 */
	protected DeviceService apiClient;

	// 左侧抽屉部分定义的控件
	private DragLayout dragLayout;
	/**
	 * List in the drawer; each time the drawer opens it scrolls to a random position below 30.
	 */
	private ListView lv;
	private TextView tvName;
	private TextView tvAccount;
	private TextView tvServemerchantInfo;
	private TextView tvInfo;
	private TextView tvHelpAndFeedback;
	private TextView tvHelpRequest;
	private TextView tvHelpDoc;
	private TextView tvSlideMenuVote;
	private TextView tvSlideMenuInstructions;
	private TextView tvBlacklist;
	private TextView tvAbout;
	private TextView tvHelp;
	private TextView tvLogoff;
	private TextView tvSetting;
	private View headcarIconLayout;
	private View infoLayout;
	private TextView ivIcon;

	private final String logTag = TMonitorActivity.class.getSimpleName();

	/**
	 * 是否对车进行个性化跟踪
	 */
	private boolean monitorEnabled = false;

	/**
	 * 车辆信息请求的requestId
	 */
	private int deviceRequest = -1;

	/**
	 * 监控的刷新间隔的时间变量
	 */
	private int refreshCountdown = CarOnlineApp.monitorInterval;
	/**
	 * Current clustering task; startClusterTask cancels it before starting a replacement, and
	 * AsyncTask skips onPostExecute for a cancelled task, so its clusters are not drawn.
	 */
	private ClusterTask clusterTask = new ClusterTask();
	/**
	 * Only the write lock is used, around swapping clusterTask.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * 是否已经进入本机定位模式
	 */
	private boolean isLocating = false;

	// 是否已经选取了一个兴趣点
	private boolean isPoiSelected = false;
	/**
	 * Zoom used when focusing a device; onCameraChangeFinish keeps it equal to the camera zoom,
	 * and cluster drawing uses it to choose count badges below 15.
	 */
	private float zoomLevel = 18.0F;
	/**
	 * IMEIs shown on the map in device-list order, without disabled devices and expired devices
	 * that have no position; currentDeviceIndex points into it.
	 */
	private ArrayList<String> imeiList = new ArrayList<>();
	/**
	 * States for the current sub-account; its size chooses direct markers under 200 or clustering
	 * from 200 up.
	 */
	private ArrayList<DeviceState> deviceStateList = null;

	/**
	 * 是否正在跟踪选中的车辆
	 */
	private boolean isFollowingDevice = false;

	/**
	 * 地址请求的requestId对应的imei
	 */
	private HashMap<Integer, String> pendingAddressImeis = new HashMap<>();
	/**
	 * Car and cluster markers; cleared and redrawn together.
	 */
	private ArrayList<Marker> deviceMarkers = new ArrayList<>();
	private Marker myLocationMarker = null;

	// 获取用户经纬度
	private TencentLocation myLocation = null;
	/**
	 * When true the traffic layer is shown; the signal button toggles it and saves it as
	 * nav_signal_moni, and onResume restores it.
	 */
	private boolean isSimulation = false;
	private IntentFilter sof_on = new IntentFilter("android.intent.action.SCREEN_ON");
	private IntentFilter sof_off = new IntentFilter("android.intent.action.SCREEN_OFF");
	/**
	 * 0 means the normal map, 1 the satellite map; the map type button flips it.
	 */
	private int mapSatelliteMode = 0;
	private float[] accelerometerValues = new float[3];
	private float[] magnetometerValues = new float[3];
	/**
	 * Radius sent with each fence request, read from preferences in onCreate with 200 as the
	 * default.
	 */
	private int fenceRadius = 200; // 电子栅栏围住的半径

	/**
	 * 电子栅栏使用的requestid
	 */
	private int fenceRequestId = -1;

	/**
	 * 是否为单车监控
	 */
	private boolean isSingleDevice = false;
	private final int adShowDuration;
	private final int hideAdMessage;
	private int versionRequest;
	/**
	 * Makes addCheckUpdate send at most one version request per instance.
	 */
	private boolean versionChecked;
	/**
	 * Id of the single-device state request in big customer mode; -1 when none is pending or after
	 * a cancel.
	 */
	private int deviceStateRequest;
	/**
	 * From the start_program extra; when true onServiceReady skips the update check and config
	 * steps.
	 */
	private boolean startProgram; // 被程序启动
	/**
	 * Starts from the app-wide pending flag so an upload begun elsewhere is not repeated;
	 * applyAppConfigs sets both to true.
	 */
	private boolean inUploadLog;
	/**
	 * Maps an address request id to the coordinate it was sent for, so the reply can be cached and
	 * stored as the device's old position; entries go once an address arrives.
	 */
	private SparseArray<LatLng> addressPoints;

	/**
	 * Fields that need values are set here; inUploadLog copies the app-wide flag at construction
	 * time.
	 */
	public TMonitorActivity() {
		adShowDuration = 5000;
		hideAdMessage = 1000;
		versionRequest = 0;
		versionChecked = false;
		deviceStateRequest = -1;
		startProgram = false;
		inUploadLog = CarOnlineApp.logUploadPending;
		addressPoints = new SparseArray<>();
	}

	/**
	 * Installs the update callback on every call but sends the version request only the first
	 * time; the reply comes back in onResult as api code 2024, which calls uc with status 0 when
	 * info.update is set.
	 */
	private void addCheckUpdate() {
		uc = new UpdateCallback() {
			@Override
			public void onUpdateResult(int status, GarroriaUpdateInfo info) {
				if (status == 0) {
					GarroriaUpdateHelper.showUpdate(TMonitorActivity.this, info);
				}
			}
		};
		if (!versionChecked) {
			versionChecked = true;
			versionRequest = apiClient.checkUpdate();
		}
	}

	/**
	 * Registers a listener that keeps the response in CarOnlineApp and shows the library's update
	 * dialog when status is 0, then starts the check; other statuses are ignored.
	 */
	private void checkUmengUpdate() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status, UpdateResponse response) {
				switch (status) {
					case 0:
						CarOnlineApp.updateResponse = response;
						UmengUpdateAgent.showUpdateDialog(TMonitorActivity.this, response);
						break;
					default:
						break;
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	/**
	 * Pressed icon while the traffic layer is on, normal icon while it is off.
	 */
	private void updateLocateIcon(Boolean isSimulation) {
		if (isSimulation) {
			signalButton.setImageResource(R.drawable.nav_map_load_press);
		} else {
			signalButton.setImageResource(R.drawable.nav_map_load_normal);
		}
	}

	/**
	 * Map exceptions are printed and swallowed, so onResume and the signal button keep running if
	 * the map refuses the change.
	 */
	private void setTrafficEnabled(boolean enabled) {
		try {
			tencentMap.setTrafficEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSignalToast(Boolean isSimulation) {
		if (isSimulation) {
			Toast.makeText(this, getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Swaps the selection marker for a new invisible one at point whose tag tells getInfoWindow
	 * which popup to return, then opens its window. Nothing happens when point or tag is null. The
	 * fence button follows isFollowingDevice, so callers such as focusDevice set that flag first.
	 */
	private void showTaggedMarker(LatLng point, Bundle tag) {
		if (point != null && tag != null) {
			if (selectedMarker != null) {
				if (selectedMarker.isInfoWindowShown()) {
					selectedMarker.hideInfoWindow();
				}
				selectedMarker.remove();
				selectedMarker = null;
			}
			// Anchor 0.5, 1 puts the bottom centre of the empty icon on the point, so the window
			// opens above it.
			MarkerOptions options = new MarkerOptions().position(point).icon(emptyMarkerIcon).draggable(false)
					.anchor(0.5f, 1f).tag(tag);
			selectedMarker = tencentMap.addMarker(options);
			selectedMarker.showInfoWindow();
			if (isFollowingDevice) {
				fenceButton.setVisibility(View.VISIBLE);
			} else {
				fenceButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 将当前的选择结果清空
	 */
	private void clearSelection() {
		// With a single device the fence button stays visible even with nothing selected; with
		// several it hides until a device is focused.
		if (isSingleDevice) {
			fenceButton.setVisibility(View.VISIBLE);
		} else {
			fenceButton.setVisibility(View.GONE);
		}
		// Clearing both flags stops selectCurrentDeviceMarker from reopening a device popup on the
		// next redraw and keeps point cleanup from clearing again.
		isFollowingDevice = false;
		isPoiSelected = false;
		if (selectedMarker != null) {
			if (selectedMarker.isInfoWindowShown()) {
				selectedMarker.hideInfoWindow();
			}
			selectedMarker.remove();
			selectedMarker = null;
		}
	}

	/**
	 * Builds views and listeners, then starts the API client, drawer, markers, point search and
	 * location only when the current sub-account has both a device list and a state list;
	 * otherwise the activity finishes. Widget launches first rebuild the shared account data from
	 * intent extras.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When isRestored() is true nothing below runs.
		if (isRestored()) {
			return;
		}
		if (CarOnlineApp.bigCustomerMode) {
			Toast.makeText(this, getString(R.string.big_customers_prompt), Toast.LENGTH_LONG).show();
		}
		HashMap<String, String> map = new HashMap<>();
		// Analytics event with a fixed function label.
		map.put("ev_function", "\u817e\u8baf\u5730\u56fe\u76d1\u63a7");
		MobclickAgent.onEvent(this, "ev_function", map);

		setContentView(R.layout.activity_qq_main_tmap);
		if (getIntent() != null) {
			startBoot = getIntent().getBooleanExtra("fromBoot", false);
			startProgram = getIntent().getBooleanExtra("start_program", false);
		}
		PrefUtils.init(this);

		// Page type 1 shows the login entry and 3 hides it, other values keep the layout default;
		// hideLoginEntry then overrides both.
		int page = StringUtils.getPageType();
		System.out.println("Tmonitor--------------------------page=" + page);
		loginEnterLayout = (LinearLayout) findViewById(R.id.login_enter_layout);
		if (page == 1) {
			loginEnterLayout.setVisibility(View.VISIBLE);
		} else if (page == 3) {
			loginEnterLayout.setVisibility(View.GONE);
		}
		if (CarOnlineApp.hideLoginEntry) {
			loginEnterLayout.setVisibility(View.GONE);
		}
		// The login entry opens the login screen and finishes this one.
		loginEnterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TMonitorActivity.this, LoginActivity.class);
				intent.putExtra("fromBoot", false);
				startActivity(intent);
				finish();
			}
		});

		popInfoView = LayoutInflater.from(this).inflate(R.layout.custom_text_view, null);
		popInfoButton = (ImageButton) popInfoView.findViewById(R.id.my_pop_info);

		locateButton = (ImageButton) findViewById(R.id.nav_map_location);
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A location of exactly 0,0 counts as not located yet, so a toast is shown instead
				// of moving the camera.
				if (myLocation != null && (myLocation.getLatitude() != 0 || myLocation.getLongitude() != 0)) {
					clearSelection();
					tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 17f));
				} else {
					Toast.makeText(TMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
				}
			}
		});
		signalButton = (ImageView) findViewById(R.id.nav_map_load);
		signalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the traffic layer, updates icon and toast, and saves the choice for
				// onResume.
				isSimulation = !isSimulation;
				updateLocateIcon(isSimulation);
				showSignalToast(isSimulation);
				setTrafficEnabled(isSimulation);
				PrefUtils.putBoolean("nav_signal_moni", isSimulation);
			}
		});

		// The app-wide login type wins; the saved loginTypeN value is only used when it is empty.
		if (StringUtils.isEmpty(CarOnlineApp.loginType)) {
			loginType = PrefUtils.getString("loginTypeN", "");
		} else {
			loginType = CarOnlineApp.loginType;
		}
		intervalEntries = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
		// Popup fields must exist before the click listeners below and before any focusDevice call
		// fills them.
		initPopupView();
		zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);
		zoomControl.setMap(tencentMap);

		popInfoButton.setOnClickListener(this);
		popInfoView.setOnClickListener(this);
		navLeft = (ImageButton) findViewById(R.id.nav_left);
		navLeft.setOnClickListener(this);
		navRight = (ImageButton) findViewById(R.id.nav_right);
		navRight.setOnClickListener(this);

		if (CarOnlineApp.bigCustomerMode) {
			navLeft.setVisibility(View.INVISIBLE);
			navRight.setVisibility(View.INVISIBLE);
		}

		navLocationButton = (ImageButton) findViewById(R.id.navlocationBtn);
		navLocationButton.setOnClickListener(this);

		fenceButton = (ImageButton) findViewById(R.id.btn_set_fence);
		fenceButton.setOnClickListener(this);

		fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);

		mapTypeButton = (ImageView) findViewById(R.id.nav_map);
		mapTypeButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.car_monitor);

		imageButton = (ImageButton) findViewById(R.id.image_button);
		imageButton.setOnClickListener(this);
		imageButton2 = (ImageView) findViewById(R.id.image_button2);
		imageButton2.setOnClickListener(this);
		leftButton2 = (ImageView) findViewById(R.id.left_button2);
		leftButton2.setOnClickListener(this);
		rightButton = (ImageButton) findViewById(R.id.right_button);
		// The handler must exist before the onClick below, because starting monitoring posts to it
		// and startAutoRefresh skips a null handler.
		handler = new MonitorHandler(this);
		// With a positive interval the right-button branch runs once, which switches monitoring on
		// as a tap would.
		if (CarOnlineApp.monitorInterval > 0) {
			onClick(rightButton);
		}
		// This activity is the listener for camera, marker, map click, map load and info window
		// events.
		tencentMap.setOnMapCameraChangeListener(this);
		tencentMap.setOnMarkerClickListener(this);
		tencentMap.setOnMapClickListener(this);
		tencentMap.setOnMapLoadedListener(this);
		tencentMap.setInfoWindowAdapter(this);

		Intent ii = getIntent();
		// Launch from the home-screen widget: account, token and device lists arrive as extras and
		// are copied into the shared statics before the checks below read them.
		if (ii.getBooleanExtra("isFromAppWidget", false)) {
			loginEnterLayout.setVisibility(View.GONE);
			PrefUtils.init(this);
			CarOnlineApp.getInstance().initMapType();
			AppUtils.currentActivity = this;
			String account = ii.getStringExtra("account");
			if (account != null && account.length() > 0) {
				CarOnlineApp.account = account;
				CarOnlineApp.userName = account;
			}
			Token token = (Token) ii.getSerializableExtra("token");
			if (token != null) {
				CarOnlineApp.token = token;
				CarOnlineApp.loginType = token.loginType;
			}
			ArrayList<Device> devices = (ArrayList<Device>) ii.getSerializableExtra("DEVICES");
			ArrayList<DeviceState> states = (ArrayList<DeviceState>) ii.getSerializableExtra("STATES");
			initAccountData((ArrayList<SubAccount>) ii.getSerializableExtra("SUBACCOUNTS"), devices, states);
		}

		// Defaults to 12 when the extra is missing.
		levelSet = ii.getIntExtra("level_set", 12);
		clickedImei = ii.getStringExtra("CLICKED");
		ii.getIntExtra("map_main", 0);
		// 对传过来的数据做非空判断，为空就直接退出
		if (AppUtils.currentSubAccount != null && AppUtils.devicesByGroup != null
				&& AppUtils.deviceStatesByGroup != null) {
			devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
			deviceStateList = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
			// Both lists must be present; without either the activity finishes instead of showing
			// an empty map.
			if (devices != null && deviceStateList != null) {
				filterDevices();
				// One receiver registered twice, once for screen off and once for screen on.
				sof = new ScreenOnOffReceiver();
				registerReceiver(sof, sof_off);
				registerReceiver(sof, sof_on);
				MobclickAgent.onEvent(this, "ev_monitor");

				// The activity is both context and callback; start() runs before any request is
				// sent.
				apiClient = new DeviceService(this, this);
				apiClient.start();
				// For every account except one fixed name, manual_logout is reset to false; logoff
				// sets it to true under the same rule.
				if (!CarOnlineApp.account.equals("\u4f53\u9a8c\u7528\u6237")) {
					PrefUtils.putBoolean("manual_logout", false);
				}
				// 初始化抽屉组件
				initDragLayout();
				// 初始化左侧栏控件
				initSidebarViews();
				// 初始化其余控件和车辆标志
				initViews();
				// 初始化兴趣点搜索
				initInterestPoints();
				// 初始化定位
				initLocation();
			} else {
				// Finishes when the current sub-account has no device or state list.
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Rebuilds the shared account maps from widget extras: the four containers are created if null
	 * and cleared, a sub-account with id "0" becomes current, devices are indexed by IMEI, and
	 * each state is attached to its device. States are only stored when devices are non-null; a
	 * state whose IMEI has no device stays in the group list unattached.
	 */
	private void initAccountData(ArrayList<SubAccount> subAccounts, ArrayList<Device> devices,
			ArrayList<DeviceState> states) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<>();
		}
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<>();
		}
		AppUtils.subAccounts.clear();
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();

		// Id and parent id "0" make this the root group; the group maps below are keyed by this
		// id. CarOnlineApp.token must already be set for showname.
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
			for (Device device : devices) {
				AppUtils.devicesByImei.put(device.imei, device);
			}
			if (states != null) {
				AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);
				for (DeviceState s : states) {
					Device d = AppUtils.devicesByImei.get(s.imei);
					if (d != null) {
						d.state = s;
					}
				}
			}
		}
	}

	/**
	 * Creates one search client per non-empty keyword in CarOnlineApp.interestPointSet, only when
	 * toggle_interest_point is on (default true); otherwise the lists stay empty and searches do
	 * nothing. The three lists are recreated, so callers remove old markers first, as onStart
	 * does.
	 */
	private void initInterestPoints() {
		interestSearches = new ArrayList<>();
		interestPoints = new ArrayList<>();
		interestMarkers = new ArrayList<>();
		if (PrefUtils.getBoolean("toggle_interest_point", true) && CarOnlineApp.interestPointSet != null
				&& !CarOnlineApp.interestPointSet.isEmpty()) {
			interestPointNames = new ArrayList<>(CarOnlineApp.interestPointSet);
			for (String name : interestPointNames) {
				if (!StringUtils.isEmpty(name)) {
					InterestSearch interestSearch = new InterestSearch(this, name);
					interestSearches.add(interestSearch);
				}
			}
		}
	}

	/**
	 * Removes old point markers and results, drops an open point popup, then sends one search per
	 * keyword bounded by the visible map rectangle, first page, five results each. Replies arrive
	 * later in SearchResultListener, which adds the markers.
	 */
	private void searchInterestPoints() {
		if (interestMarkers == null) {
			interestMarkers = new ArrayList<>();
		}
		for (Marker m : interestMarkers) {
			m.remove();
		}
		interestMarkers.clear();
		interestPoints.clear();
		if (isPoiSelected) {
			clearSelection();
		}
		// Recording the centre means the next move no longer counts as the first search.
		mapCenter = tencentMap.getMapCenter();

		if (interestSearches != null && interestSearches.size() >= 1) {
			for (int i = 0; i < interestSearches.size(); i++) {
				InterestSearch search = interestSearches.get(i);
				LatLngBounds vr = mapView.getProjection().getVisibleRegion().getLatLngBounds();
				// Location takes floats, so the corner coordinates keep about seven significant
				// digits.
				Location ne = new Location((float) vr.getNortheast().getLatitude(),
						(float) vr.getNortheast().getLongitude());
				Location sw = new Location((float) vr.getSouthwest().getLatitude(),
						(float) vr.getSouthwest().getLongitude());
				SearchParam.Rectangle boundary = new SearchParam.Rectangle().point(ne, sw);
				search.search(new SearchParam().keyword(search.keyword).boundary(boundary).page_index(0).page_size(5),
						new SearchResultListener(search));
			}
		}
	}

	private void initDragLayout() {
		dragLayout = (DragLayout) findViewById(R.id.dl);
		lv = (ListView) findViewById(R.id.lv);
		dragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
				// 打开的时候，在ListView中随机滚动定位到一个位置
				lv.smoothScrollToPosition(new Random().nextInt(30));
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onDrag(float percent) {
				// Fades the left menu button as the drawer opens: percent 0 gives alpha 1, percent
				// 1 gives alpha 0.
				com.nineoldandroids.view.ViewHelper.setAlpha(leftButton2, 1 - percent);
			}
		});
	}

	/**
	 * Inflates a new device popup and rebinds its fields and click listeners; updatePopupInfo
	 * calls it each time, so each selection gets a fresh view from getInfoWindow.
	 */
	private void initPopupView() {
		popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_new, null);
		popName = (TextView) popupView.findViewById(R.id.pop_name);
		popNumber = (TextView) popupView.findViewById(R.id.pop_number);
		popState = (TextView) popupView.findViewById(R.id.pop_state);
		popAddress = (TextView) popupView.findViewById(R.id.pop_address);
		popAddress.setOnClickListener(this);
		iconTrack = (ImageView) popupView.findViewById(R.id.pop_track);
		iconTrack.setOnClickListener(this);
		iconHistroy = (ImageView) popupView.findViewById(R.id.pop_histroy);
		iconHistroy.setOnClickListener(this);
		deviceSettingIcon = (ImageView) popupView.findViewById(R.id.device_setting);
		deviceSettingIcon.setOnClickListener(this);

		popNowTime = (TextView) popupView.findViewById(R.id.nowTimeTv);
		rightLayout = (LinearLayout) popupView.findViewById(R.id.right_layout);
		rightLayout.setVisibility(View.VISIBLE);
		popRightIcon = (ImageView) popupView.findViewById(R.id.rightIconTv);
		popRightIcon.setOnClickListener(this);

		popSpeed = (TextView) popupView.findViewById(R.id.pop_speed);

		popupView.findViewById(R.id.llayout).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.line_show3).setVisibility(View.VISIBLE);
		popContentView = popupView.findViewById(R.id.popContentOut);
		popContentView.setOnClickListener(this);
		line2 = popupView.findViewById(R.id.line_show2);
		pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
		plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
		accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
		popAccState = (TextView) popupView.findViewById(R.id.pop_acc_state);
		popAccSeconds = (TextView) popupView.findViewById(R.id.pop_acc_seconcds);
		powerLayout = popupView.findViewById(R.id.power_ll);
		locationLayout = popupView.findViewById(R.id.location_ll);
		popAccStateLocation = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
		popAccStatePower = (TextView) popupView.findViewById(R.id.pop_acc_state_power);
	}

	/**
	 * 初始化控件（除左侧栏以外的）
	 */
	private void initViews() {
		// tvName and tvAccount are set by initSidebarViews, which must run before this method, as
		// it does in onCreate.
		if (!StringUtils.isEmpty(CarOnlineApp.token.name)) {
			tvName.setText(CarOnlineApp.token.name);
		}
		if (!StringUtils.isEmpty(CarOnlineApp.account)) {
			tvAccount.setText(CarOnlineApp.account);
		}
		menuListImage = (ImageView) findViewById(R.id.toMianListImage);
		menuListImage.setOnClickListener(this);
		warmImage = (ImageView) findViewById(R.id.clickWarmImage);
		warmImage.setOnClickListener(this);

		slidingMenuView = findViewById(R.id.slidingMenuView);
		// Any touch on the sliding menu area closes the drawer and consumes the event.
		slidingMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dragLayout.close();
				return true;
			}
		});

		// 创建三种车辆标志
		View cmarker = LayoutInflater.from(this).inflate(R.layout.car, null);
		// The same car layout is inflated three times, one per colour.
		ImageView iv = (ImageView) cmarker.findViewById(R.id.car_iv);
		iv.setImageResource(R.drawable.car_green);
		// fromView renders the view at this moment, so each colour needs its own inflated layout
		// before its call.
		greenCarMarker = BitmapDescriptorFactory.fromView(cmarker);
		cmarker = LayoutInflater.from(this).inflate(R.layout.car, null);
		iv = (ImageView) cmarker.findViewById(R.id.car_iv);
		iv.setImageResource(R.drawable.car_blue);
		blueCarMarker = BitmapDescriptorFactory.fromView(cmarker);
		cmarker = LayoutInflater.from(this).inflate(R.layout.car, null);
		iv = (ImageView) cmarker.findViewById(R.id.car_iv);
		iv.setImageResource(R.drawable.car_gray);
		grayCarMarker = BitmapDescriptorFactory.fromView(cmarker);

		myLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.point6);

		View nothingView = LayoutInflater.from(this).inflate(R.layout.nothing, null);
		// Empty view rendered as an icon for the selection marker.
		emptyMarkerIcon = BitmapDescriptorFactory.fromView(nothingView);

		// Ad window views; tapping the wrapper or close button hides it, tapping the image opens
		// the ad.
		leadingWrap = findViewById(R.id.ad_pop_rl);
		leadingImage = (ImageView) findViewById(R.id.ad_window_image);
		leadingImageClose = (ImageView) findViewById(R.id.ad_window_close);
		leadingWrap.setOnClickListener(this);
		leadingImage.setOnClickListener(this);
		leadingImageClose.setOnClickListener(this);
	}

	/**
	 * 刷新车辆图标
	 */
	private void refreshDeviceMarkers() {
		// Removes all car and cluster markers, then redraws: only the selected device in big
		// customer mode; otherwise direct markers for fewer than 200 states, or an asynchronous
		// clustering pass from 200 up. Example: 150 states give up to 150 car markers at once, 250
		// states start a ClusterTask whose markers appear later.
		if (deviceMarkers == null) {
			deviceMarkers = new ArrayList<>();
		}
		for (Marker m : deviceMarkers) {
			m.remove();
		}
		deviceMarkers.clear();

		if (CarOnlineApp.bigCustomerMode) {
			// 刷新当前显示的设备的监控点
			if (isDeviceSelected && currentDevice != null) {
				addDeviceMarker(currentDevice.state);
			}
		} else if (deviceStateList != null && deviceStateList.size() > 0) {
			if (deviceStateList.size() < 200) {
				addDeviceMarkers();
			} else {
				startClusterTask();
			}
		}
	}

	/**
	 * Raises the selection marker above later markers so its popup is not covered after redraws or
	 * location updates.
	 */
	private void showInfoWindowOnTop() {
		if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
			selectedMarker.set2Top();
		}
	}

	/**
	 * 选中当前点击的车辆标志
	 */
	private void selectCurrentDeviceMarker() {
		// After a redraw, reopens the followed device's popup at its new position; the index is
		// bounds-checked, and the IMEI must map to a device with a state.
		if (isFollowingDevice && currentDeviceIndex >= 0 && currentDeviceIndex < imeiList.size()) {
			String selectedImei = imeiList.get(currentDeviceIndex);
			if (selectedImei != null) {
				Device devicemarker = AppUtils.devicesByImei.get(selectedImei);
				updatePopupInfo(devicemarker);
				Bundle b = new Bundle();
				b.putString("type", "overlay_marker");
				showTaggedMarker(new LatLng(devicemarker.state.lat, devicemarker.state.lng), b);
			}
		}
	}

	/**
	 * 添加车辆标志
	 */
	private void addDeviceMarkers() {
		// Draws every state, then restores the followed device's popup on top.
		if (deviceStateList != null) {
			for (int i = 0; i < deviceStateList.size(); i++) {
				addDeviceMarker(deviceStateList.get(i));
			}
			selectCurrentDeviceMarker();
			showInfoWindowOnTop();
		}
	}

	/**
	 * 增加一个车辆点
	 */
	private void addDeviceMarker(DeviceState device) {
		// 停用的车辆和未定位的过期车辆不显示
		if (device != null && device.getState() != 3
				&& (device.getState() != 4 || device.lat != 0 || device.lng != 0)) {
			// State 0 green, 1 blue, 2 gray; a state 4 device with a position passes the filter
			// but gets no icon, so it is not drawn either.
			BitmapDescriptor cmarker = null;
			if (device.getState() == 0) {
				cmarker = greenCarMarker;
			} else if (device.getState() == 1) {
				cmarker = blueCarMarker;
			} else if (device.getState() == 2) {
				cmarker = grayCarMarker;
			}
			if (cmarker != null) {
				LatLng point = new LatLng(device.lat, device.lng);
				Bundle b = new Bundle();
				b.putString("imei", device.imei);
				b.putString("type", "overlay_marker");
				// Rotation follows course and the icon is centred on the position; the IMEI in the
				// tag lets onMarkerClick find the device.
				MarkerOptions optionCarMarker = new MarkerOptions().position(point).icon(cmarker).draggable(false)
						.rotation(device.course).anchor(0.5f, 0.5f).tag(b);
				Marker carMarker = tencentMap.addMarker(optionCarMarker);
				deviceMarkers.add(carMarker);
			}
		}
	}

	/**
	 * Cancels any running clustering and starts a new one; cancel(true) may interrupt the
	 * background build.
	 */
	private void startClusterTask() {
		if (deviceStateList != null) {
			lock.writeLock().lock();
			try {
				clusterTask.cancel(true);
				clusterTask = new ClusterTask();
				clusterTask.execute();
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Synchronized and run on the main thread from onPostExecute. Below zoom 15 a cluster of two
	 * or more becomes one count badge; otherwise each state in it is drawn as a car marker.
	 * Example: 37 states at zoom 12 give one badge "37"; the same cluster at zoom 16 gives up to
	 * 37 car markers.
	 */
	private synchronized void addClusterMarkers(ArrayList<ClusterDevice> clusters) {
		if (clusters != null) {
			for (ClusterDevice clusterData : clusters) {
				View cluster = LayoutInflater.from(this).inflate(R.layout.drawable_mark, null);
				TextView drawble_mark = (TextView) cluster.findViewById(R.id.drawble_mark);
				drawble_mark.setPadding(3, 3, 3, 3);
				ArrayList<DeviceState> markers = clusterData.getmMarkers();
				if (markers != null) {
					int total = markers.size();
					// Uses the zoom recorded after the last camera move, not the zoom at
					// clustering time.
					if (zoomLevel < 15 && total >= 2) {
						drawble_mark.setText("" + total);
						// Badge backgrounds by count: under 10 m0, 10 to 49 m1, 50 to 99 m2, 100
						// to 499 m3, 500 and up m4.
						if (total < 10) {
							drawble_mark.setBackgroundResource(R.drawable.m0);
						} else if (total >= 10 && total < 50) {
							drawble_mark.setBackgroundResource(R.drawable.m1);
						} else if (total >= 50 && total < 100) {
							drawble_mark.setBackgroundResource(R.drawable.m2);
						} else if (total >= 100 && total < 500) {
							drawble_mark.setBackgroundResource(R.drawable.m3);
						} else {
							drawble_mark.setBackgroundResource(R.drawable.m4);
						}
						LatLng position = new LatLng(clusterData.getCenterLat(), clusterData.getCenterLng());
						Bundle bound = new Bundle();
						// The whole cluster is put in the tag so a tap can zoom to its bounds.
						bound.putSerializable("cluster", clusterData);
						bound.putString("type", "overlay_cluster");
						BitmapDescriptor icon = BitmapDescriptorFactory.fromView(cluster);
						MarkerOptions clusterOptions = new MarkerOptions().position(position).icon(icon)
								.draggable(false).anchor(0.5f, 0.5f).tag(bound);
						Marker clusterMarker = tencentMap.addMarker(clusterOptions);
						deviceMarkers.add(clusterMarker);
					} else {
						for (DeviceState marker : markers) {
							addDeviceMarker(marker);
						}
					}
				}
			}
			selectCurrentDeviceMarker();
			showInfoWindowOnTop();
		}
	}

	/**
	 * When another screen left a device in CarOnlineApp.currentDevice, copies its edited name,
	 * number and phone into the shared device, redraws and requests fresh state, then clears that
	 * hand-off. It also rebuilds point searches whenever change_interest_point is set, which
	 * defaults to true so the first start rebuilds too.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (CarOnlineApp.currentDevice != null) {
			// 存在选中的车，因此需要刷新地图
			Device device = CarOnlineApp.currentDevice;
			Device d = AppUtils.devicesByImei.get(device.imei);
			// Copies only when name, number or phone differ; the stored device's name, number and
			// phone must be non-null for equals to run.
			if (d != null && d.imei.equals(device.imei) && (!d.name.equals(device.name)
					|| !d.number.equals(device.number) || !d.phone.equals(device.phone))) {
				d.name = device.name;
				d.number = device.number;
				d.phone = device.phone;
				popName.setText(device.name);
				if (TextUtils.isEmpty(device.number)) {
					popNumber.setText("");
				} else {
					popNumber.setText(device.number);
				}
			}
			refreshDeviceMarkers();
			if (CarOnlineApp.bigCustomerMode) {
				if (isDeviceSelected && currentDevice != null) {
					deviceStateRequest = apiClient.requestDeviceState(currentDevice.imei, CarOnlineApp.account,
							CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
				}
			} else {
				deviceRequest = apiClient.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
						CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
			}
			CarOnlineApp.deviceChanged = false;
			CarOnlineApp.currentDevice = null;
		}
		// The flag is cleared before rebuilding so the rebuild runs once per change.
		if (PrefUtils.getBoolean("change_interest_point", true)) {
			PrefUtils.putBoolean("change_interest_point", false);
			if (interestMarkers == null) {
				interestMarkers = new ArrayList<>();
			}
			for (Marker m : interestMarkers) {
				m.remove();
			}
			interestMarkers.clear();
			interestPoints.clear();
			initInterestPoints();
		}
	}

	/**
	 * The menu key opens the drawer; returning false shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 打开抽屉
		dragLayout.openMenu();
		return false;
	}

	/**
	 * When devicesByImei or deviceStateList is null the activity finishes; otherwise refresh
	 * restarts here whether or not monitorEnabled is set, and location updates and the traffic
	 * setting resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.devicesByImei != null && deviceStateList != null) {
			startAutoRefresh();
			startLocationUpdates();
			isSimulation = PrefUtils.getBoolean("nav_signal_moni", false);
			updateLocateIcon(isSimulation);
			setTrafficEnabled(isSimulation);
		} else {
			finish();
		}
	}

	/**
	 * Location and refresh stop while paused and restart in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopLocationUpdates();
		stopAutoRefresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopAutoRefresh();
	}

	/**
	 * Restarts the refresh loop before super when monitoring was on.
	 */
	@Override
	protected void onRestart() {
		if (monitorEnabled) {
			startAutoRefresh();
		}
		super.onRestart();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// One handler for all clickable views, chosen by identity; the first matching branch wins.
		if (v == mapTypeButton) {
			// Toggles between satellite and normal map and swaps the button icon.
			if (mapSatelliteMode == 0) {
				tencentMap.setSatelliteEnabled(true);
				mapSatelliteMode = 1;
				mapTypeButton.setImageResource(R.drawable.nav_more_map_press);
			} else {
				tencentMap.setSatelliteEnabled(false);
				mapSatelliteMode = 0;
				mapTypeButton.setImageResource(R.drawable.nav_more_map_normal);
			}
		} else if (v == iconTrack) {
			openTrackOrHistory(1);
		} else if (v == iconHistroy) {
			openTrackOrHistory(2);
		} else if (v == popAddress) {
			openTrackOrHistory(0);
		} else if (v == popInfoButton) {
			clearSelection();
		} else if (v == rightButton) {
			// Taps only toggle monitoring when a positive interval is set; with 0 or less the user
			// is told auto refresh is off.
			if (CarOnlineApp.monitorInterval > 0) {
				monitorEnabled = !monitorEnabled;
				if (monitorEnabled) {
					startAutoRefresh();
				} else {
					Toast.makeText(this, R.string.monitor_off, Toast.LENGTH_SHORT).show();
					stopAutoRefresh();
				}
			} else {
				Toast.makeText(this, getString(R.string.auto_refresh_close), Toast.LENGTH_SHORT).show();
			}
		} else if (v == leftButton2) {
			// 打开抽屉
			dragLayout.open();
		} else if (v == imageButton) {
			requestDeviceRefresh();
		} else if (v == imageButton2) {
			requestDeviceRefresh();
		} else if (v == navLeft) {
			// Steps to the previous device, wrapping from the first to the last; with one device
			// or none nothing moves. Example: 3 devices at index 0 go to index 2.
			clearSelection();
			if (imeiList != null && imeiList.size() > 1) {
				currentDeviceIndex--;
				if (currentDeviceIndex < 0 || currentDeviceIndex >= imeiList.size()) {
					currentDeviceIndex = imeiList.size() - 1;
				}
				String selectedImei = imeiList.get(currentDeviceIndex);
				focusDevice(AppUtils.devicesByImei.get(selectedImei));
			}
		} else if (v == navLocationButton) {
			HashMap<String, String> map = new HashMap<>();
			map.put("ev_function", "\u67e5\u770b\u672c\u673a\u4f4d\u7f6e");
			MobclickAgent.onEvent(this, "ev_function", map);

			clearSelection();
			// Each tap alternates between showing the phone's own location and returning to the
			// selected device.
			isLocating = !isLocating;
			if (isLocating) {
				// 自己的当前位置
				if (myLocation != null && (myLocation.getLatitude() != 0 || myLocation.getLongitude() != 0)) {
					// Fence visibility follows single-device mode, since clearSelection just ran.
					if (isSingleDevice) {
						fenceButton.setVisibility(View.VISIBLE);
					} else {
						fenceButton.setVisibility(View.GONE);
					}
					LatLng point = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
					tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 18f));
					// selectMapPoint sets isLocating true again and switches the button icon to
					// map mode.
					selectMapPoint(point);
				} else {
					Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
				}
			} else if (imeiList != null && imeiList.size() != 0) {
				// 回到当前车辆的位置
				if (currentDeviceIndex < 0 || currentDeviceIndex >= imeiList.size()) {
					currentDeviceIndex = 0;
				}
				String selectedImei = imeiList.get(currentDeviceIndex);
				focusDevice(AppUtils.devicesByImei.get(selectedImei));
			}
		} else if (v == fenceButton) { // 设置电子围栏
			// One fixed account name is refused with a toast instead of sending a fence.
			if (CarOnlineApp.account != null && CarOnlineApp.account.equals("\u4f53\u9a8c\u7528\u6237")) {
				Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
			} else {
				showFenceDialog();
			}
		} else if (v == navRight) {
			// Steps to the next device, wrapping from the last to the first. Example: 3 devices at
			// index 2 go to index 0.
			clearSelection();
			if (imeiList != null && imeiList.size() > 1) {
				currentDeviceIndex++;
				if (currentDeviceIndex < 0 || currentDeviceIndex >= imeiList.size()) {
					currentDeviceIndex = 0;
				}
				String selectedImei = imeiList.get(currentDeviceIndex);
				focusDevice(AppUtils.devicesByImei.get(selectedImei));
			}
		} else if (v == menuListImage) {
			// The list's answer arrives in onActivityResult under CAR_LIST_REQUEST_CODE.
			startActivityForResult(new Intent(this, CarListActivity.class), CAR_LIST_REQUEST_CODE);
		} else if (v == warmImage) {
			// Alarm list filtered by user for user logins, or by device with the first IMEI for
			// device logins.
			Intent intent = new Intent(this, AlarmCategoryListActivity.class);
			if (StringUtils.isEmpty(loginType)) {
				intent.putExtra("FILTER", "user");
			} else {
				intent.putExtra("FILTER", "dev");
				if (imeiList != null && imeiList.size() > 0 && imeiList.get(0) != null) {
					intent.putExtra("IMEI", imeiList.get(0));
				}
			}
			startActivity(intent);
		} else if (v == popRightIcon) {
			openTrackOrHistory(0);
		} else if (v == deviceSettingIcon) {
			openTrackOrHistory(3);
		} else if (v == tvServemerchantInfo) {
			startActivity(new Intent(this, AccountInfoActivity.class));
		} else if (v == tvInfo) {
			Intent alarm_info_center = new Intent(this, AlarmCategoryListActivity.class);
			if (StringUtils.isEmpty(loginType)) {
				alarm_info_center.putExtra("FILTER", "user");
			} else {
				alarm_info_center.putExtra("FILTER", "dev");
				if (imeiList != null && imeiList.size() > 0 && imeiList.get(0) != null) {
					alarm_info_center.putExtra("IMEI", imeiList.get(0));
				}
			}
			startActivity(alarm_info_center);
		} else if (v == infoLayout) {
			Intent alarm_info_center = new Intent(this, AlarmCategoryListActivity.class);
			if (StringUtils.isEmpty(loginType)) {
				alarm_info_center.putExtra("FILTER", "user");
			} else {
				alarm_info_center.putExtra("FILTER", "dev");
				if (imeiList != null && imeiList.size() > 0 && imeiList.get(0) != null) {
					alarm_info_center.putExtra("IMEI", imeiList.get(0));
				}
			}
			startActivity(alarm_info_center);
		} else if (v == tvHelpAndFeedback) {
			startActivity(new Intent(this, HelpAndFeedbackActivity.class));
		} else if (v == tvHelpRequest) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (v == tvHelpDoc) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (v == tvSlideMenuVote) {
			HashMap<String, String> map = new HashMap<>();
			map.put("ev_function", "\u597d\u8bc4");
			MobclickAgent.onEvent(this, "ev_function", map);

			try {
				// Opens the app's store page; when no activity can handle the market link, the
				// exception is caught and a toast shown.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			} catch (Exception e) {
				// 没有应用市场
				e.printStackTrace();
				Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
			}
		} else if (v == tvSlideMenuInstructions) {
			startActivity(new Intent(this, InstructionsActivity.class));
		} else if (v == tvBlacklist) {
			startActivity(new Intent(this, BlacklistActivity.class));
		} else if (v == tvAbout) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (v == tvHelp) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (v == tvLogoff) {
			// On confirmation: analytics, manual_logout set, server logout, background services
			// stopped, every activity tracked by ActivityStateManager finished, widgets told to
			// show logged out, then the process exits 500 ms later through the handler.
			new AlertDialog.Builder(this).setInverseBackgroundForced(true)
					.setMessage(R.string.logoff_notice)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HashMap<String, String> map = new HashMap<>();
							map.put("ev_function", "\u9000\u51fa\u7cfb\u7edf");
							MobclickAgent.onEvent(TMonitorActivity.this, "ev_function", map);

							if (!CarOnlineApp.account.equals("\u4f53\u9a8c\u7528\u6237")) {
								PrefUtils.putBoolean("manual_logout", true);
							}
							apiClient.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
							stopService(new Intent(TMonitorActivity.this, CarOnlineAppService.class));
							stopService(new Intent(TMonitorActivity.this, OfflineMapService.class));
							stopService(new Intent(TMonitorActivity.this, OfflineAMapService.class));
							stopService(new Intent(TMonitorActivity.this, LocationService.class));
							stopService(new Intent(TMonitorActivity.this, CheckVersionService.class));
							ActivityStateManager.finishAll();
							if (AppUtils.hasAppWidgets(TMonitorActivity.this, WidgetProvider.class)) {
								Intent updateIntent = new Intent(TMonitorActivity.this,
										WidgetUpdateStateService.class);
								updateIntent.putExtra("isLogout", "1");
								startService(updateIntent);
							}
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							}, 500);
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
		} else if (v == tvSetting) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if (v == headcarIconLayout) {
			startActivity(new Intent(this, AccountCustomerInfoActivity.class));
		} else if (v == leadingWrap) {
			hideAdWindow();
		} else if (v == leadingImageClose) {
			hideAdWindow();
		} else if (v == leadingImage) {
			openAd((Adver) v.getTag());
		}
	}

	// action 0为详情 1为跟踪 2为历史轨迹 3为设置
	private void openTrackOrHistory(int action) {
		// The target screen reads its tab and device from CarOnlineApp.startTab and
		// AppUtils.currentDevice, set just before starting it; nothing goes in the intent.
		if (CarOnlineApp.bigCustomerMode) {
			if (currentDevice != null && isDeviceSelected) {
				Intent ii = new Intent(this, TMapMainActivityFragment.class);
				CarOnlineApp.startTab = action;
				AppUtils.currentDevice = currentDevice;
				startActivity(ii);
			}
		} else if (imeiList != null && currentDeviceIndex >= 0 && currentDeviceIndex < imeiList.size()) {
			String imei = imeiList.get(currentDeviceIndex);
			Device d = AppUtils.devicesByImei.get(imei);
			if (d != null) {
				Intent ii = new Intent(this, TMapMainActivityFragment.class);
				CarOnlineApp.startTab = action;
				AppUtils.currentDevice = d;
				startActivity(ii);
			}
		}
	}

	/**
	 * 为当前车辆设置电子围栏
	 */
	private void showFenceDialog() {
		// No input is asked: it opens a 30-second loading dialog and sends a fence around the
		// selected device's last position; success returns in onResult as api code 1009 with this
		// id, and nothing is sent when the device or its state is missing.
		Device d;
		if (imeiList != null && currentDeviceIndex >= 0 && currentDeviceIndex < imeiList.size()) {
			String imei = imeiList.get(currentDeviceIndex);
			d = AppUtils.devicesByImei.get(imei);
		} else {
			d = null;
		}
		if (d != null && d.state != null) {
			// Cancel or timeout set fenceRequestId to -1, so a late success reply no longer
			// matches and shows no toast.
			loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading_set_fence), true, 30000,
					new LoadingDialog.OnDialogCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							fenceRequestId = -1;
						}

						@Override
						public void onTimeout(DialogInterface dialog) {
							fenceRequestId = -1;
							Toast.makeText(TMonitorActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
						}
					});
			// Centre string is "lat,lng,radius", for example 22.5,113.9,200 with the default
			// radius.
			String center = d.state.lat + "," + d.state.lng + "," + fenceRadius;
			fenceRequestId = apiClient.addFence(CarOnlineApp.token.access_token, 1, center, 1, CarOnlineApp.account,
					CarOnlineApp.getMapType(), d.imei);
		}
	}

	/**
	 * 获取刷新间隔在列表中的位置
	 */
	private int getIntervalIndex() {
		// Returns the position of CarOnlineApp.monitorInterval among the resource values, or 0
		// when none match; each entry must parse as an integer or valueOf throws.
		int i;
		for (i = 0; i < intervalEntries.length; i++) {
			if (Integer.valueOf(intervalEntries[i]).intValue() == CarOnlineApp.monitorInterval) {
				return i;
			}
		}
		i = 0;
		return i;
	}

	/**
	 * Shows the ad for Chinese locales, then, unless started with start_program, may check for an
	 * update and applies the saved config before asking the server for a new one. Without a known
	 * server time or host the method returns before the config steps too.
	 */
	@Override
	public void onServiceReady() {
		if (CarOnlineApp.isChineseLocale()) {
			showAdWindow();
		}
		if (!startProgram) {
			// Runs the update check when launched from boot or when no update info is cached yet.
			if (startBoot || CarOnlineApp.updateInfo == null) {
				if (CarOnlineApp.serverTime == 0L || StringUtils.isEmpty(CarOnlineApp.serverHost)) {
					return;
				}
				addCheckUpdate();
			}
			// 初始化APP配置信息
			String config = PrefUtils.getString("app_config", (String) null);
			// The saved config is applied before the new request so an upload decision does not
			// wait for the reply.
			if (config != null) {
				applyAppConfigs(new Gson().fromJson(config, AppConfigs.class));
			}
			configRequest = apiClient.requestAppConfig(LogUploadInfoFactory.create(this));
		}
	}

	/**
	 * Starts at most one log upload while inUploadLog stays true, and only when AppConfigChecker
	 * accepts the config for the current network type; the reply returns as api code 2282.
	 */
	private void applyAppConfigs(AppConfigs configs) {
		if (!inUploadLog && AppConfigChecker.shouldUpload(configs, NetworkUtils.getNetworkType(this))) {
			inUploadLog = true;
			CarOnlineApp.logUploadPending = true;
			LogUploadInfo info = LogUploadInfoFactory.create(this);
			info.setLocal_path(LogFileManager.getInstance().getLogPath());
			logRequest = apiClient.uploadLog(info);
		}
	}

	/**
	 * Single callback for every DeviceService reply. Status -10 is a network failure, status 1
	 * success chosen by api code and stored id, any other status shows the server message. Replies
	 * whose id no longer matches a field are ignored, which is how cancelled requests are dropped.
	 * Exceptions are printed and swallowed.
	 */
	@Override
	public void onResult(int requestId, Result rs) {
		try {
			if (rs.statusCode == -10) {
				// 请求失败
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				// requestDeviceRefresh stops the loop when it sends, so a failed device request
				// restarts it here when monitoring is on; startAutoRefresh also resets the
				// countdown.
				if (monitorEnabled && (requestId == deviceRequest || requestId == deviceStateRequest)) {
					startAutoRefresh();
				}
			} else {
				if (rs.statusCode == 1) {
					// Full state list reply: replaces the list, stores it for the sub-account,
					// merges it into devices and redraws.
					if (rs.apiCode == 1005) {
						if (deviceRequest == requestId) {
							ArrayList<DeviceState> result = (ArrayList<DeviceState>) rs.mResult;
							if (result != null) {
								deviceStateList = result;
								AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, deviceStateList);
								mergeDeviceStates();
								refreshDeviceMarkers();
							}
							// The loop restarts even when the result was null, keeping monitoring
							// alive.
							if (monitorEnabled) {
								startAutoRefresh();
							}
						}
					} else if (rs.apiCode == 1819) {
						// 刷新当前车辆状态
						if (deviceStateRequest == requestId) {
							// Single device reply: merges into currentDevice, redraws, then
							// follows the device or centres on its position when it is not 0,0.
							DeviceState result = (DeviceState) rs.mResult;
							if (result != null) {
								updateMyDeviceState(result);
								refreshDeviceMarkers();
								if (isFollowingDevice) {
									focusDevice(currentDevice);
								} else if (result.lat != 0 || result.lng != 0) {
									tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
											new LatLng(result.lat, result.lng), zoomLevel));
								}
							}
							if (monitorEnabled) {
								startAutoRefresh();
							}
						}
					} else if (rs.apiCode == 1006) {
						// 坐标转为地址
						String addressData = rs.mResult.toString();
						// The reply is matched to the IMEI and point recorded by requestAddress; a
						// reply with no recorded IMEI is ignored.
						String imei = pendingAddressImeis.get(requestId);
						LatLng latLng = addressPoints.get(requestId);
						if (!StringUtils.isEmpty(imei)) {
							if (CarOnlineApp.bigCustomerMode) {
								if (isFollowingDevice && isDeviceSelected) {
									// In big customer mode the address only lands on currentDevice
									// while it is followed; otherwise the reply is dropped.
									currentDevice.state.address = addressData;
									currentDevice.state.oldLat = latLng.getLatitude();
									currentDevice.state.oldLng = latLng.getLongitude();
									popAddress.setText(currentDevice.state.address);
								}
							} else {
								Device d = AppUtils.devicesByImei.get(imei);
								// The stored device gets the address and the point it belongs to;
								// the popup updates only if this device is the one followed.
								if (d != null && d.state != null && d.imei.equals(imei)) {
									d.state.address = addressData;
									d.state.oldLat = latLng.getLatitude();
									d.state.oldLng = latLng.getLongitude();
									String selectedImei = imeiList.get(currentDeviceIndex);
									if (isFollowingDevice && imei.equals(selectedImei)) {
										popAddress.setText(d.state.address);
									}
								}
							}
							// Non-null addresses are cached by coordinate and their point entry
							// removed.
							if (addressData != null) {
								CarOnlineApp.cacheAddress(latLng.getLongitude(), latLng.getLatitude(), addressData);
								addressPoints.remove(requestId);
							}
						}
					} else if (requestId == fenceRequestId && rs.apiCode == 1009) {
						// Fence success is only reported for the id from showFenceDialog.
						Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
					} else if (rs.apiCode == 2024 && versionRequest == requestId) {
						// 判断新版本
						if (isRequestHandled(versionRequest)) {
							return;
						}
						// Marking the id before acting keeps a repeated delivery from prompting
						// twice.
						handledRequestIds.add(Integer.valueOf(versionRequest));
						GarroriaUpdateInfo info = (GarroriaUpdateInfo) rs.mResult;
						if (info != null) {
							CarOnlineApp.updateInfo = info;
							// Remembered in CarOnlineApp.updateInfo so later starts skip the check
							// unless launched from boot.
							if (info.update) {
								uc.onUpdateResult(0, info);
							}
						}
					} else if (rs.apiCode == 2283 && configRequest == requestId) {
						if (rs.statusCode == 1) {
							AppConfigs configs = (AppConfigs) rs.mResult;
							// 保存日志上传参数信息
							PrefUtils.putString("app_config", new Gson().toJson(configs));
							// Saved as JSON for the next start, made app-wide, then checked for a
							// log upload.
							CarOnlineApp.setAppConfigs(configs);
							applyAppConfigs(configs);
						}
					} else if (rs.apiCode == 2282 && logRequest == requestId && rs.statusCode == 1) {
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} else {
					// Shows the server's message when it has one.
					if (!TextUtils.isEmpty(rs.errorMessage)) {
						Toast.makeText(this, rs.errorMessage, Toast.LENGTH_SHORT).show();
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// After a failed car list or state request the refresh loop starts again when
					// monitoring is on.
					if ((rs.apiCode == 1005 || rs.apiCode == 1819) && monitorEnabled) {
						startAutoRefresh();
					}
				}
				// Runs for every reply except network failures, so the IMEI entry for an address
				// request is dropped whether or not it succeeded.
				if (pendingAddressImeis != null && pendingAddressImeis.containsKey(requestId)) {
					pendingAddressImeis.remove(Integer.valueOf(requestId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan of the static handled list; ids are compared as ints after unboxing.
	 */
	private static boolean isRequestHandled(int requestId) {
		boolean result;
		for (Integer id : handledRequestIds) {
			if (id.intValue() == requestId) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	// 筛选出可以在地图上显示的车辆
	private void filterDevices() {
		// In big customer mode imeiList is left as it was.
		if (!CarOnlineApp.bigCustomerMode) {
			// Starts with every non-null device in list order, then removes hidden ones by their
			// states.
			imeiList.clear();
			if (devices != null && deviceStateList != null) {
				for (Device device : devices) {
					if (device != null) {
						imeiList.add(device.imei);
					}
				}
				// 停用的车辆和未定位的过期车辆不在地图上显示
				for (DeviceState s : deviceStateList) {
					// Removes disabled devices (state 3) and expired devices (state 4) at exactly
					// 0,0; && binds tighter than ||, so an expired device with a position stays.
					if (s != null && (s.getState() == 3 || s.getState() == 4 && s.lat == 0 && s.lng == 0)) {
						// remove with a String removes the first equal entry by value, not by
						// index.
						imeiList.remove(s.imei);
					}
				}
				// Two or more devices show the arrows; zero or one hides them and sets
				// single-device mode, which keeps the fence button visible.
				if (imeiList != null && imeiList.size() != 0 && imeiList.size() != 1) {
					navLeft.setVisibility(View.VISIBLE);
					navRight.setVisibility(View.VISIBLE);
					isSingleDevice = false;
				} else {
					// 没有车辆或只有一辆车时隐藏左右两个箭头
					navLeft.setVisibility(View.INVISIBLE);
					navRight.setVisibility(View.INVISIBLE);
					isSingleDevice = true;
				}
			}
		}
	}

	// 将device_state信息更新到devices中去，保留原有的地址和上次坐标
	private void mergeDeviceStates() {
		// Each new state replaces the device's state object; carrying over address and old
		// coordinates lets the popup keep its address and lets updatePopupInfo tell whether the
		// position moved. States for unknown IMEIs are skipped.
		if (AppUtils.devicesByImei != null && deviceStateList != null) {
			for (DeviceState s : deviceStateList) {
				if (s != null && AppUtils.devicesByImei.containsKey(s.imei)) {
					Device d = AppUtils.devicesByImei.get(s.imei);
					DeviceState oldDs = d.state;
					String address;
					double oldLat;
					double oldLng;
					if (oldDs != null) {
						address = oldDs.address;
						oldLat = oldDs.oldLat;
						oldLng = oldDs.oldLng;
					} else {
						oldLat = 0;
						address = "";
						oldLng = 0;
					}
					d.state = s;
					d.state.address = address;
					d.state.oldLat = oldLat;
					d.state.oldLng = oldLng;
				}
			}
		}
	}

	/**
	 * Big customer counterpart of mergeDeviceStates for currentDevice: a state at 0,0 is ignored
	 * so the last position stays, and the merged state is also put on CarOnlineApp.selectedDevice.
	 * currentDevice and selectedDevice must be non-null.
	 */
	private void updateMyDeviceState(DeviceState state) {
		double oldLng = 0;
		if (state != null && (state.lat != 0 || state.lng != 0)) {
			DeviceState oldDs = currentDevice.state;
			String address;
			double oldLat;
			if (oldDs != null) {
				address = oldDs.address;
				oldLat = oldDs.oldLat;
				oldLng = oldDs.oldLng;
			} else {
				address = "";
				oldLat = 0;
			}
			currentDevice.state = state;
			currentDevice.state.address = address;
			currentDevice.state.oldLat = oldLat;
			currentDevice.state.oldLng = oldLng;
			CarOnlineApp.selectedDevice.state = currentDevice.state;
		}
	}

	/**
	 * Manual refresh: shows a 30-second loading dialog, sends one request for the selected device
	 * or the whole list, then pauses the loop. onResult or the dialog's cancel or timeout restart
	 * it when monitoring is on, and clearing the ids on cancel makes a late reply be ignored.
	 */
	private void requestDeviceRefresh() {
		loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading), true, 30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deviceRequest = -1;
						deviceStateRequest = -1;
						if (monitorEnabled) {
							startAutoRefresh();
						}
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						deviceRequest = -1;
						deviceStateRequest = -1;
						if (monitorEnabled) {
							startAutoRefresh();
						}
						Toast.makeText(TMonitorActivity.this, getString(R.string.request_fail), Toast.LENGTH_SHORT)
								.show();
					}
				});
		if (CarOnlineApp.bigCustomerMode) {
			if (isDeviceSelected) {
				// Uses CarOnlineApp.selectedDevice, which onActivityResult also assigns to
				// currentDevice.
				deviceStateRequest = apiClient.requestDeviceState(CarOnlineApp.selectedDevice.imei,
						CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
			}
		} else {
			deviceRequest = apiClient.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
					CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
		}
		// The loop is stopped after sending, so the timer does not fire a second request while
		// this one is pending.
		stopAutoRefresh();
	}

	/**
	 * Stops the API client, cancels clustering, unregisters the screen receiver and removes
	 * refresh and ad messages before super.
	 */
	@Override
	protected void onDestroy() {
		if (apiClient != null) {
			apiClient.stop();
		}
		if (clusterTask != null) {
			clusterTask.cancel(true);
		}
		if (sof != null) {
			unregisterReceiver(sof);
		}
		stopAutoRefresh();
		if (handler != null) {
			handler.removeMessages(1000);
		}
		super.onDestroy();
	}

	/**
	 * Public entry point that clears the current selection.
	 */
	public void resetSelection() {
		clearSelection();
	}

	/**
	 * 开始监控
	 */
	private void startAutoRefresh() {
		// With an interval of 0 or less nothing starts. Otherwise the countdown is reset and one
		// tick sent at once after removing pending ticks. Example: interval 30 gives ticks with
		// countdown 30, 29, … and a request on the tick where it reaches 0, about 30 seconds
		// later.
		if (CarOnlineApp.monitorInterval > 0) {
			refreshCountdown = CarOnlineApp.monitorInterval;
			if (handler != null) {
				handler.removeMessages(REFRESH_MESSAGE);
				handler.sendEmptyMessage(REFRESH_MESSAGE);
			}
		}
	}

	/**
	 * 停止刷新
	 */
	private void stopAutoRefresh() {
		// Resetting the countdown means a later start waits a full interval again.
		refreshCountdown = CarOnlineApp.monitorInterval;
		if (handler != null) {
			handler.removeMessages(REFRESH_MESSAGE);
		}
	}

	/**
	 * Markers and camera wait for map load, when clustering and bounds can use the map's
	 * projection.
	 */
	@Override
	public void onMapLoaded() {
		refreshDeviceMarkers();
		applyMapCenter();
	}

	/**
	 * Without a CLICKED IMEI the map fits all devices; otherwise it focuses that IMEI, or only
	 * zooms to 18 when the IMEI is not in imeiList or, in big customer mode, nothing is selected.
	 */
	private void applyMapCenter() {
		if (TextUtils.isEmpty(clickedImei)) {
			// 设置地图中心在所有车辆所在的位置
			fitMapToDevices();
		} else {
			if (!CarOnlineApp.bigCustomerMode) {
				for (int i = 0; i < imeiList.size(); i++) {
					String imei = imeiList.get(i);
					if (imei != null && imei.equals(clickedImei)) {
						currentDeviceIndex = i;
						focusDevice(AppUtils.devicesByImei.get(imei));
						return;
					}
				}
				zoomLevel = 18.0F;
				tencentMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
				return;
			}
			if (isDeviceSelected && currentDevice != null) {
				focusDevice(currentDevice);
			} else {
				zoomLevel = 18.0F;
				tencentMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			}
		}
	}

	/**
	 * 根据车辆位置设置地图中心点
	 */
	private void fitMapToDevices() {
		// Big customer mode zooms to the selected device at 18, or out to 9 when nothing is
		// selected.
		if (CarOnlineApp.bigCustomerMode) {
			if (isDeviceSelected && currentDevice != null) {
				zoomLevel = 18.0F;
				focusDevice(currentDevice);
			} else {
				zoomLevel = 9.0F;
				tencentMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			}
		} else if (imeiList != null && imeiList.size() != 0) {
			// One device is focused at 18; several are fitted into bounds with 50 px padding; none
			// set the index to -1 and zoom to 9.
			currentDeviceIndex = 0;
			if (imeiList.size() == 1) {
				String imei = imeiList.get(currentDeviceIndex);
				zoomLevel = 18.0F;
				focusDevice(AppUtils.devicesByImei.get(imei));
			} else {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				// Only devices that have a state add a point to the bounds.
				for (String imei : imeiList) {
					Device dm = AppUtils.devicesByImei.get(imei);
					if (dm != null && dm.state != null) {
						builder.include(new LatLng(dm.state.lat, dm.state.lng));
					}
				}
				tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
			}
		} else {
			currentDeviceIndex = -1;
			zoomLevel = 9.0F;
			tencentMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// 抽屉打开时先关闭抽屉，否则两次返回退出程序
			if (dragLayout.getStatus() != DragLayout.Status.Close) {
				dragLayout.close();
			} else if (SystemClock.elapsedRealtime() - lastBackPressTime <= 2000) {
				stopService(new Intent(this, CarOnlineAppService.class));
				stopService(new Intent(this, OfflineMapService.class));
				stopService(new Intent(this, OfflineAMapService.class));
				stopService(new Intent(this, LocationService.class));
				stopService(new Intent(this, CheckVersionService.class));
				ActivityStateManager.finishAll();
				if (AppUtils.hasAppWidgets(this, WidgetProvider.class)) {
					Intent updateIntent = new Intent(this, WidgetUpdateStateService.class);
					updateIntent.putExtra("isLogout", "1");
					startService(updateIntent);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MobclickAgent.onKillProcess(TMonitorActivity.this);
						System.exit(0);
					}
				}, 500);
			} else {
				Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
				// The first back only shows a hint and records the time.
				lastBackPressTime = SystemClock.elapsedRealtime();
			}
		} catch (Exception e) {
			// When anything above throws, the platform back behaviour runs instead.
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	/**
	 * Binds drawer items to the shared click handler and picks visible entries by locale and user
	 * type.
	 */
	private void initSidebarViews() {
		tvName = (TextView) findViewById(R.id.tv_name);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		tvServemerchantInfo = (TextView) findViewById(R.id.tv_servemerchant_info);
		tvServemerchantInfo.setOnClickListener(this);
		tvInfo = (TextView) findViewById(R.id.tv_info_center);
		tvInfo.setOnClickListener(this);
		tvHelpAndFeedback = (TextView) findViewById(R.id.helpandfeedback);
		tvHelpAndFeedback.setOnClickListener(this);
		tvHelpRequest = (TextView) findViewById(R.id.feedback);
		tvHelpRequest.setOnClickListener(this);
		tvHelpDoc = (TextView) findViewById(R.id.helpdocTv);
		tvHelpDoc.setOnClickListener(this);

		tvSlideMenuVote = (TextView) findViewById(R.id.tv_slidemenu_vote);
		tvSlideMenuVote.setOnClickListener(this);

		tvSlideMenuInstructions = (TextView) findViewById(R.id.tv_slidemenu_instructions);
		tvSlideMenuInstructions.setOnClickListener(this);

		tvBlacklist = (TextView) findViewById(R.id.tv_blacklist);
		tvBlacklist.setOnClickListener(this);

		tvAbout = (TextView) findViewById(R.id.tv_about);
		tvAbout.setOnClickListener(this);
		tvHelp = (TextView) findViewById(R.id.tv_help);
		tvHelp.setOnClickListener(this);

		tvLogoff = (TextView) findViewById(R.id.tv_logoff);
		tvLogoff.setOnClickListener(this);
		tvSetting = (TextView) findViewById(R.id.tv_setting);
		tvSetting.setOnClickListener(this);

		headcarIconLayout = findViewById(R.id.headCarIconLayout);
		headcarIconLayout.setOnClickListener(this);
		caricon = (ImageView) findViewById(R.id.img_caricon);

		infoLayout = findViewById(R.id.infoLayout);
		infoLayout.setOnClickListener(this);

		// Chinese locales show instructions; others swap the help entry for the feedback entry and
		// hide instructions.
		if (CarOnlineApp.isChineseLocale()) {
			tvSlideMenuInstructions.setVisibility(View.VISIBLE);
		} else {
			tvHelpAndFeedback.setVisibility(View.GONE);
			tvHelpRequest.setVisibility(View.VISIBLE);
			tvSlideMenuInstructions.setVisibility(View.GONE);
		}
		// The blacklist entry appears only for Chinese locales with a LEASE user type.
		if (CarOnlineApp.isChineseLocale() && CarOnlineApp.token != null
				&& CarOnlineApp.token.usertype == Token.UserType.LEASE) {
			tvBlacklist.setVisibility(View.VISIBLE);
		} else {
			tvBlacklist.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a listener that combines the latest accelerometer and magnetometer readings into
	 * azimuth; it delivers values only once registered with sensorManager.
	 */
	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		orientationListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magnetometerValues = event.values;
				}
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					accelerometerValues = event.values;
				}
				float[] values = new float[3];
				float[] rotationMatrix = new float[9];
				// getOrientation's first value is the azimuth in radians, from -π to π.
				SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
				SensorManager.getOrientation(rotationMatrix, values);
				azimuth = (float) Math.toDegrees(values[0]);
				// Negative headings wrap into 0 to 360; for example -90 becomes 270.
				if (azimuth < 0) {
					azimuth = 360 + azimuth;
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
	}

	/**
	 * 更新本机位置点
	 */
	private void updateMyLocationMarker() {
		// The marker is removed and recreated on each fix at the new position.
		if (myLocation != null) {
			if (myLocationMarker != null) {
				myLocationMarker.remove();
				myLocationMarker = null;
			}
			LatLng point = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			Bundle b = new Bundle();
			b.putString("type", "overlay_mylocation");
			MarkerOptions optionMyLocationMarker = new MarkerOptions().position(point).icon(myLocationIcon)
					.draggable(false).anchor(0.5f, 0.5f).tag(b);
			myLocationMarker = tencentMap.addMarker(optionMyLocationMarker);
		}
	}

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		// The request asks for a fix every 1000 ms; updates start in onResume and stop in onPause.
		locationManager = TencentLocationManager.getInstance(this);
		locationRequest = TencentLocationRequest.create();
		locationRequest.setInterval(1000);
	}

	/**
	 * 启用位置更新
	 */
	private void startLocationUpdates() {
		if (locationManager != null && locationRequest != null) {
			// This activity is the listener, so fixes arrive in onLocationChanged.
			locationManager.requestLocationUpdates(locationRequest, this);
		}
	}

	/**
	 * 挂起位置更新
	 */
	private void stopLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Picks an icon by comparing the category with fixed category keywords, falling back to a
	 * generic icon, then adds a bottom-anchored marker whose tag holds a MyPoiInfo for the detail
	 * popup. The category is the keyword the search used, so only keywords equal to one of these
	 * strings get a specific icon.
	 */
	private void addInterestPointMarker(InterestPoint interestPoint) {
		if (interestPoint != null && interestPoint.searchResult != null) {
			BitmapDescriptor bitmapDescriptor;
			if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u505c\u8f66\u573a")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_park);
			} else if (!StringUtils.isEmpty(interestPoint.category)
					&& interestPoint.category.equals("\u52a0\u6cb9\u7ad9")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_gas);
			} else if (!StringUtils.isEmpty(interestPoint.category)
					&& interestPoint.category.equals("\u7ef4\u4fee\u5382")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_fix);
			} else if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u94f6\u884c")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_bank);
			} else if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u5395\u6240")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_toilet);
			} else if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u666f\u70b9")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_spot);
			} else if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u9910\u996e")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_catering);
			} else if (!StringUtils.isEmpty(interestPoint.category) && interestPoint.category.equals("\u9152\u5e97")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_hotel);
			} else if (!StringUtils.isEmpty(interestPoint.category)
					&& interestPoint.category.equals("\u670d\u52a1\u533a")) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_service_area);
			} else {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_empty);
			}
			LatLng point = new LatLng(interestPoint.searchResult.location.lat,
					interestPoint.searchResult.location.lng);
			// Copies id, title, address and phone from the search result into a serializable
			// record for the tag.
			MyPoiInfo poi = new MyPoiInfo();
			poi.poiId = interestPoint.searchResult.id;
			poi.poiName = interestPoint.searchResult.title;
			poi.poiAddress = interestPoint.searchResult.address;
			poi.poiTel = interestPoint.searchResult.tel;
			Bundle bundle = new Bundle();
			bundle.putSerializable("poiInfo", poi);
			bundle.putString("type", "overlay_poi");
			MarkerOptions optionInterestMarker = new MarkerOptions().position(point).icon(bitmapDescriptor)
					.draggable(false).anchor(0.5f, 1f).tag(bundle);
			Marker interestMarker = tencentMap.addMarker(optionInterestMarker);
			interestMarkers.add(interestMarker);
		}
	}

	/**
	 * Position of imei in imeiList, or -1 when empty or absent.
	 */
	private int indexOfImei(String imei) {
		if (!StringUtils.isEmpty(imei)) {
			for (int i = 0; i < imeiList.size(); i++) {
				if (imei.equals(imeiList.get(i))) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Clears the selection, then acts on the tag type: a car focuses that device, a cluster zooms
	 * into it, a point of interest shows its details. Returning true consumes the click, so the
	 * map's default handling does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		clearSelection();
		Bundle tag = (Bundle) marker.getTag();
		if (tag != null) {
			String type = tag.getString("type");
			if (type != null && type.equals("overlay_marker")) {
				String imei = tag.getString("imei");
				if (CarOnlineApp.bigCustomerMode) {
					if (isDeviceSelected && currentDevice != null) {
						focusDevice(currentDevice);
					}
				} else {
					// Only devices still in imeiList with a state can be selected from their
					// marker.
					int position = indexOfImei(imei);
					if (position != -1) {
						Device devicemarker = AppUtils.devicesByImei.get(imei);
						if (devicemarker != null && devicemarker.state != null) {
							currentDeviceIndex = position;
							focusDevice(devicemarker);
						}
					}
				}
			} else if (type != null && type.equals("overlay_cluster")) {
				ClusterDevice clusterData = (ClusterDevice) tag.getSerializable("cluster");
				zoomToCluster(marker.getPosition(), clusterData);
			} else if (type != null && type.equals("overlay_poi")) {
				MyPoiInfo poi = (MyPoiInfo) tag.getSerializable("poiInfo");
				if (poi != null) {
					showPoiDetail(marker.getPosition(), poi);
				}
			}
		}
		return true;
	}

	/**
	 * Enters self-location mode by setting flags and switching the button icon to map mode.
	 */
	private void selectMapPoint(LatLng point) {
		isPoiSelected = false;
		isFollowingDevice = false;
		isLocating = true;
		// 将车辆定位模式变成地图模式
		navLocationButton.setImageResource(R.drawable.nav_location_map);
	}

	/**
	 * Fills a new detail view from poi and opens it through showTaggedMarker with type
	 * overlay_poi, so getInfoWindow returns poiDetailView. Name, address and phone are trimmed and
	 * must be non-null; the phone row hides when empty.
	 */
	private void showPoiDetail(LatLng point, MyPoiInfo poi) {
		if (poi != null) {
			isPoiSelected = true;
			isFollowingDevice = false;
			isLocating = false;
			poiDetailView = LayoutInflater.from(this).inflate(R.layout.poi_detail_view, null);
			poiAddressView = (TextView) poiDetailView.findViewById(R.id.addressTv);
			poiNameView = (TextView) poiDetailView.findViewById(R.id.nameTv);
			poiPhoneView = (TextView) poiDetailView.findViewById(R.id.phoneTv);

			poiNameView.setText(poi.poiName.trim());
			poiAddressView.setText(poi.poiAddress.trim());
			if (!StringUtils.isEmpty(poi.poiTel.trim())) {
				poiPhoneView.setText(poi.poiTel.trim());
				poiPhoneView.setVisibility(View.VISIBLE);
			} else {
				poiPhoneView.setVisibility(View.GONE);
			}
			Bundle bundle = new Bundle();
			bundle.putString("type", "overlay_poi");
			showTaggedMarker(point, bundle);
		}
	}

	/**
	 * Ignores a device with no state or at 0,0. Otherwise centres the camera at zoomLevel, enters
	 * follow mode, refreshes the popup and opens it on the selection marker; the follow flag is
	 * set first so showTaggedMarker keeps the fence button visible.
	 */
	private void focusDevice(Device device) {
		if (device != null && device.state != null && (device.state.lat != 0 || device.state.lng != 0)) {
			tencentMap.animateCamera(CameraUpdateFactory
					.newLatLngZoom(new LatLng(device.state.lat, device.state.lng), zoomLevel));
			isLocating = false;
			isFollowingDevice = true;
			isPoiSelected = false;
			fenceButton.setVisibility(View.VISIBLE);
			// 将地图模式变成车辆定位模式
			navLocationButton.setImageResource(R.drawable.nav_person_map);
			// 更新popup信息
			updatePopupInfo(device);
			Bundle b = new Bundle();
			b.putString("type", "overlay_marker");
			// 显示标志
			showTaggedMarker(new LatLng(device.state.lat, device.state.lng), b);
		}
	}

	/**
	 * Without cluster data it steps one zoom level in while zoomLevel is under 19; with data it
	 * fits the cluster's bounds, or zooms to 18 on the centre when the bounds span less than 50
	 * metres, such as cars parked together.
	 */
	private void zoomToCluster(LatLng center, ClusterDevice clusterData) {
		if (clusterData == null) {
			if (zoomLevel < 19) {
				zoomLevel = tencentMap.getZoomLevel() + 1; // 当前缩放级别的下一级别
				tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
			}
		} else {
			ArrayList<DeviceState> sortedData = clusterData.getmMarkers();
			if (sortedData != null) {
				LatLngBounds bounds = boundsOf(sortedData);
				if (bounds != null) {
					if (mapView.getProjection().distanceBetween(bounds.getNortheast(), bounds.getSouthwest()) < 50) {
						zoomLevel = 18;
						tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
					} else {
						tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
				}
			}
		}
	}

	private LatLngBounds boundsOf(ArrayList<DeviceState> devices) {
		LatLngBounds bound = null;
		// Min/max box over the states' coordinates; null for null or empty input. The first
		// element seeds the box, so a null first element leaves the fixed starting values in it.
		double minlat = 39.54, maxlat = 39.54, maxlng = 116.23, minlng = 116.23;
		if (devices != null && devices.size() != 0) {
			DeviceState m;
			for (int i = 0; i < devices.size(); i++) {
				m = devices.get(i);
				if (m != null) {
					if (i == 0) {
						minlat = maxlat = m.lat;
						minlng = maxlng = m.lng;
					} else {
						if (m.lat < minlat) {
							minlat = m.lat;
						}
						if (m.lng < minlng) {
							minlng = m.lng;
						}
						if (m.lat > maxlat) {
							maxlat = m.lat;
						}
						if (m.lng > maxlng) {
							maxlng = m.lng;
						}
					}
				}
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(minlat, minlng));
			builder.include(new LatLng(maxlat, maxlng));
			bound = builder.build();
		}
		return bound;
	}

	/**
	 * 更新监控界面的设备详细信息弹出层
	 */
	private void updatePopupInfo(Device device) {
		// A new popup view is inflated before filling, which discards the previous one.
		initPopupView();
		if (device != null && device.state != null) {
			popName.setText(device.name);
			if (TextUtils.isEmpty(device.number)) {
				popNumber.setText("");
			} else {
				popNumber.setText(device.number);
			}

			// The extra row appears when ACC is known with a positive duration, or when a location
			// type or power value exists.
			if (device.state.acc != -1 && device.state.acc_seconds > 0
					|| !StringUtils.isEmpty(device.state.locationType)
					|| !StringUtils.isEmpty(device.state.power)) {
				// Also hidden when power is the only data on a GM08A device, because that model's
				// power is not shown.
				if (device.state.acc != -1 && device.state.acc_seconds > 0
						|| !StringUtils.isEmpty(device.state.locationType)
						|| StringUtils.isEmpty(device.dev_type) || !device.dev_type.equals("GM08A")) {
					line2.setVisibility(View.VISIBLE);
					pldaLayout.setVisibility(View.VISIBLE);

					// The location/power line hides when both are empty, or when only power exists
					// on a GM08A.
					if (StringUtils.isEmpty(device.state.locationType) && StringUtils.isEmpty(device.state.power)) {
						plLayout.setVisibility(View.GONE);
					} else if (StringUtils.isEmpty(device.state.locationType) && !StringUtils.isEmpty(device.dev_type)
							&& device.dev_type.equals("GM08A")) {
						plLayout.setVisibility(View.GONE);
					} else {
						plLayout.setVisibility(View.VISIBLE);
						if (StringUtils.isEmpty(device.state.locationType)) {
							locationLayout.setVisibility(View.GONE);
						} else {
							locationLayout.setVisibility(View.VISIBLE);
							popAccStateLocation.setText(device.state.locationType);
						}
						if (!StringUtils.isEmpty(device.state.power)
								&& (StringUtils.isEmpty(device.dev_type) || !device.dev_type.equals("GM08A"))) {
							powerLayout.setVisibility(View.VISIBLE);
							popAccStatePower.setText(device.state.power);
						} else {
							powerLayout.setVisibility(View.GONE);
						}
					}

					// ACC row shows for acc 1 or 0 with a positive duration; other acc values keep
					// the layout's text.
					if (device.state.acc != -1 && device.state.acc_seconds > 0) {
						accLayout.setVisibility(View.VISIBLE);
						if (device.state.acc == 1) {
							popAccState.setText(getString(R.string.acc_open));
						} else if (device.state.acc == 0) {
							popAccState.setText(getString(R.string.acc_close));
						}
					} else {
						accLayout.setVisibility(View.GONE);
					}
				} else {
					line2.setVisibility(View.GONE);
					pldaLayout.setVisibility(View.GONE);
				}
			} else {
				line2.setVisibility(View.GONE);
				pldaLayout.setVisibility(View.GONE);
			}

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// heart_time is in seconds, so it is multiplied by 1000 for Date.
			String time = df.format(new Date(device.state.heart_time * 1000L));
			popNowTime.setText(time);
			// Moving shows speed in km/h; stopped, offline and expired show how long in that
			// state; disabled keeps the layout's speed row.
			switch (device.state.getState()) {
				case 0:
					// 行驶，显示速度
					popSpeed.setVisibility(View.VISIBLE);
					popSpeed.setText(device.state.speed + "km/h");
					popState.setText(R.string.car_state_runing2);
					break;
				case 1:
					popSpeed.setVisibility(View.VISIBLE);
					popSpeed.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
					popState.setText(R.string.car_state_stop2);
					break;
				case 2:
					popSpeed.setVisibility(View.VISIBLE);
					popSpeed.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
					popState.setText(R.string.car_state_offline2);
					break;
				case 3:
					popState.setText(R.string.car_state_disable2);
					break;
				case 4:
					popSpeed.setVisibility(View.VISIBLE);
					popSpeed.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
					popState.setText(R.string.car_state_expire2);
					break;
				default:
					break;
			}
			popAddress.setText(device.state.address);

			// A position of exactly 0,0 shows "not positioned" instead of the address.
			if (device.state.lat == 0 && device.state.lng == 0) {
				popAddress.setText(getString(R.string.not_positioned));
			} else {
				// A new address is requested only when the position moved since the last lookup;
				// the old coordinates are updated first, so a second popup at the same spot does
				// not ask again.
				if (device.state.oldLat != device.state.lat || device.state.oldLng != device.state.lng) {
					if (CarOnlineApp.bigCustomerMode && currentDevice != null) {
						currentDevice.state.oldLat = device.state.lat;
						currentDevice.state.oldLng = device.state.lng;
					}
					if (!CarOnlineApp.bigCustomerMode) {
						device.state.oldLat = device.state.lat;
						device.state.oldLng = device.state.lng;
					}
					requestAddress(device);
				}
				// Until an address arrives, a placeholder text is shown.
				if (TextUtils.isEmpty(device.state.address)) {
					popAddress.setText(getString(R.string.reverse));
				}
			}
		}
	}

	/**
	 * 请求地址，优先使用缓存
	 */
	private void requestAddress(Device device) {
		// Uses the app's coordinate cache when it has an entry; otherwise sends a reverse lookup
		// and records its id with the IMEI and point for onResult. The cache takes longitude
		// first.
		String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
		if (StringUtils.isEmpty(address)) {
			int addressRequestId = apiClient.requestAddress(CarOnlineApp.token.access_token, device.state.lng,
					device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
			pendingAddressImeis.put(addressRequestId, device.imei);
			addressPoints.put(addressRequestId, new LatLng(device.state.lat, device.state.lng));
		} else {
			device.state.address = address;
			popAddress.setText(device.state.address);
		}
	}

	/**
	 * Tapping empty map closes any open popup.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		clearSelection();
	}

	/**
	 * Exact comparison of both coordinates; false when either point is null.
	 */
	private boolean isSameLatLng(LatLng a, LatLng b) {
		return a != null && b != null && a.getLatitude() == b.getLatitude()
				&& a.getLongitude() == b.getLongitude();
	}

	/**
	 * Converts the ground distance in metres between two points into pixels with the projection's
	 * equator scale; 0 when any argument is null.
	 */
	private float pixelDistance(MapView mapView, LatLng l1, LatLng l2) {
		float distance;
		if (mapView != null && l1 != null && l2 != null) {
			// 通过米距离，转换为像素距离
			Projection projection = mapView.getProjection();
			distance = projection.metersToEquatorPixels((float) projection.distanceBetween(l1, l2));
		} else {
			distance = 0f;
		}
		return distance;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
	}

	/**
	 * After each camera move: syncs zoomLevel and the zoom control, reclusters only with 200 or
	 * more states when zoom changed or the centre moved over 200 px, searches points of interest
	 * above zoom 15 under the same rule, and removes them at 15 or below.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		zoomLevel = cameraPosition.getZoom();
		if (lastCameraPosition == null || lastCameraPosition.getZoom() != cameraPosition.getZoom()) {
			zoomControl.updateZoomLevel(zoomLevel);
		}
		// The null check comes first, so the first move never calls pixelDistance with a null
		// previous position.
		if ((lastCameraPosition == null || lastCameraPosition.getZoom() != cameraPosition.getZoom()
				|| pixelDistance(mapView, lastCameraPosition.getTarget(), cameraPosition.getTarget()) > 200)
				&& deviceStateList.size() >= 200) {
			refreshDeviceMarkers();
		}
		if ((lastCameraPosition == null || lastCameraPosition.getZoom() != cameraPosition.getZoom()
				|| mapCenter == null
				|| pixelDistance(mapView, lastCameraPosition.getTarget(), cameraPosition.getTarget()) > 200)
				&& cameraPosition.getZoom() > 15) {
			searchInterestPoints();
		}
		if (interestMarkers != null && interestMarkers.size() != 0 && cameraPosition.getZoom() <= 15) {
			for (Marker m : interestMarkers) {
				m.remove();
			}
			interestMarkers.clear();
			interestPoints.clear();
			if (isPoiSelected) {
				clearSelection();
			}
		}
		// Stored last so every comparison above uses the previous move.
		lastCameraPosition = cameraPosition;
	}

	/**
	 * The error code and reason are not checked; any non-null fix moves the marker.
	 */
	@Override
	public void onLocationChanged(TencentLocation loc, int error, String reason) {
		if (loc != null) {
			myLocation = loc;
			updateMyLocationMarker();
			showInfoWindowOnTop();
		}
	}

	@Override
	public void onStatusUpdate(String provider, int status, String desc) {
	}

	/**
	 * 自定义的地图信息窗口展示
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Cars get the device popup, points of interest the detail view, clusters and untagged
		// markers no window.
		Bundle tag = (Bundle) marker.getTag();
		if (tag != null) {
			String type = tag.getString("type");
			if (type != null && type.equals("overlay_marker")) {
				return popupView;
			}
			if (type != null && type.equals("overlay_cluster")) {
				return null;
			}
			if (type != null && type.equals("overlay_poi")) {
				return poiDetailView;
			}
		}
		return null;
	}

	@Override
	public void onInfoWindowDettached(Marker marker, View view) {
	}

	/**
	 * Handles the vehicle list's result 1638: reloads the sub-account's lists, rebuilds imeiList
	 * and markers, then focuses the chosen IMEI at zoom 18 or resets the view. Other results go to
	 * the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAR_LIST_REQUEST_CODE && resultCode == 1638 && data != null) {
			// Big customer mode drops the old device and its marker before the new choice.
			if (CarOnlineApp.bigCustomerMode) {
				clearDeviceMarkers();
				isDeviceSelected = false;
				currentDevice = null;
				clearSelection();
			}
			// A sub-account change restarts at the first device.
			boolean subAccountChanged = data.getBooleanExtra("isSubAccountChange", false);
			if (subAccountChanged) {
				currentDeviceIndex = 0;
				clearSelection();
			}
			devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
			deviceStateList = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
			filterDevices();
			refreshDeviceMarkers();
			String selectedImei = data.getStringExtra("clickedImei");
			if (!StringUtils.isEmpty(selectedImei)) {
				// The chosen device comes from CarOnlineApp.selectedDevice; its marker is added
				// here because refreshDeviceMarkers just ran with isDeviceSelected false and drew
				// nothing.
				if (CarOnlineApp.bigCustomerMode) {
					isDeviceSelected = true;
					currentDevice = CarOnlineApp.selectedDevice;
					zoomLevel = 18.0F;
					addDeviceMarker(currentDevice.state);
					focusDevice(currentDevice);
				} else {
					int position = indexOfImei(selectedImei);
					if (position != -1) {
						Device device = AppUtils.devicesByImei.get(selectedImei);
						if (device != null && device.state != null) {
							currentDeviceIndex = position;
							zoomLevel = 18.0F;
							focusDevice(device);
						}
					}
				}
			} else {
				isDeviceSelected = false;
				currentDevice = null;
				// A sub-account change fits the new devices; otherwise the map only zooms out to
				// 9.
				if (subAccountChanged) {
					fitMapToDevices();
				} else {
					zoomLevel = 9.0F;
					tencentMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Removes car and cluster markers without redrawing.
	 */
	private void clearDeviceMarkers() {
		if (deviceMarkers == null) {
			deviceMarkers = new ArrayList<>();
		}
		for (Marker m : deviceMarkers) {
			m.remove();
		}
		deviceMarkers.clear();
	}

	/**
	 * Hides any shown ad, then for each window-type ad with a URL decodes the image saved under
	 * its file name in app storage. When it decodes, an impression is reported, the image is
	 * shown, sized to CarOnlineApp.mapWidth and mapHeight when known, and message 1000 hides it
	 * after 5000 ms. Errors go to the crash reporter.
	 */
	private void showAdWindow() {
		hideAdWindow();
		try {
			if (AppUtils.adverList != null) {
				for (Adver a : AppUtils.adverList) {
					// With several such ads each is reported and shown in turn, so the last
					// decodable one stays visible.
					if (a.adverType == Adver.AdType.AdTypeWindow && !StringUtils.isEmpty(a.adverUrl)) {
						Bitmap ab = BitmapFactory.decodeFile(
								getFileStreamPath(FileNameUtils.getFileName(a.adverUrl)).getPath());
						if (ab != null) {
							apiClient.reportAdver(a.adverId, a.cityCode, CarOnlineApp.longitude,
									CarOnlineApp.latitude, "BAIDU", "BAIDU", 2);
							leadingImage.setTag(a);
							leadingImage.setImageBitmap(ab);
							if (CarOnlineApp.mapWidth != 0 && CarOnlineApp.mapHeight != 0) {
								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leadingImage
										.getLayoutParams();
								lp.width = CarOnlineApp.mapWidth;
								lp.height = CarOnlineApp.mapHeight;
								leadingImage.setLayoutParams(lp);
							}
							leadingWrap.setVisibility(View.VISIBLE);
							handler.sendEmptyMessageDelayed(1000, 5000);
						}
					}
				}
			}
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
	}

	/**
	 * Removing message 1000 keeps an earlier timer from hiding a newly shown ad.
	 */
	private void hideAdWindow() {
		if (handler != null) {
			handler.removeMessages(1000);
		}
		if (leadingWrap != null) {
			leadingWrap.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a non-empty URL that passes isInvalidUrl's check opens the ad screen; the click is
	 * reported first.
	 */
	private void openAd(Adver a) {
		if (a != null) {
			String jump = a.adverJpumpUrl;
			if (!StringUtils.isEmpty(jump) && !StringUtils.isInvalidUrl(jump)) {
				apiClient.reportAdver(a.adverId, a.cityCode, CarOnlineApp.longitude,
						CarOnlineApp.latitude, "BAIDU", "BAIDU", 1);
				Intent ii = new Intent(this, AdverActivity.class);
				ii.putExtra("adver", a);
				startActivity(ii);
				hideAdWindow();
			}
		}
	}

	/**
	 * Search client that remembers its keyword, used both as the query and as the category of its
	 * results.
	 */
	class InterestSearch extends TencentSearch {
		String keyword;

		public InterestSearch(Context context, String keyword) {
			super(context);
			this.keyword = keyword;
		}
	}

	/**
	 * One search hit together with the keyword that found it.
	 */
	class InterestPoint {
		String category;
		SearchResultObject.SearchResultData searchResult;
	}

	/**
	 * Failures are ignored; each non-null result is stored and drawn, then the selection popup is
	 * raised above the new markers.
	 */
	private class SearchResultListener implements HttpResponseListener {
		InterestSearch search;

		public SearchResultListener(InterestSearch search) {
			this.search = search;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
			if (object != null) {
				SearchResultObject obj = (SearchResultObject) object;
				if (obj.data != null) {
					for (SearchResultObject.SearchResultData data : obj.data) {
						if (data != null) {
							InterestPoint interestPoint = new InterestPoint();
							interestPoint.category = search.keyword;
							interestPoint.searchResult = data;
							interestPoints.add(interestPoint);
							addInterestPointMarker(interestPoint);
						}
					}
					showInfoWindowOnTop();
				}
			}
		}
	}

	/**
	 * Static handler with a weak reference, so queued messages do not keep a finished activity
	 * alive; message 2 drives the refresh countdown and 1000 hides the ad.
	 */
	private static class MonitorHandler extends Handler {
		WeakReference<TMonitorActivity> ref;

		public MonitorHandler(TMonitorActivity tMonitorActivity) {
			ref = new WeakReference<>(tMonitorActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			TMonitorActivity map = ref.get();
			if (map != null) {
				if (msg.what == REFRESH_MESSAGE) {
					// At zero or below it sends the request for the current mode and resets the
					// countdown to the interval.
					if (map.refreshCountdown <= 0) {
						if (CarOnlineApp.bigCustomerMode) {
							// 刷新当前显示的设备状态
							if (isDeviceSelected && currentDevice != null) {
								map.deviceStateRequest = map.apiClient.requestDeviceState(currentDevice.imei,
										CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
							}
						} else {
							map.deviceRequest = map.apiClient.requestDeviceStates(CarOnlineApp.userName,
									CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						}
						map.refreshCountdown = CarOnlineApp.monitorInterval;
					}
					// Each tick schedules the next one second later and then decrements, so the
					// chain runs until stopAutoRefresh removes it.
					sendEmptyMessageDelayed(REFRESH_MESSAGE, 1000);
					map.refreshCountdown--;
				} else if (msg.what == 1000) {
					map.hideAdWindow();
				}
			}
		}
	}

	private class ClusterTask extends AsyncTask<Void, Void, ArrayList<ClusterDevice>> {
		@Override
		protected ArrayList<ClusterDevice> doInBackground(Void... params) {
			// Builds clusters off the main thread, mapping each state to screen points through the
			// map view's projection; onPostExecute then draws them on the main thread.
			return deviceStateList == null ? null
					: new ClusterBuilder(CLUSTER_RADIUS, new ClusterBuilder.ScreenProjection() {
						@Override
						public Point toScreenLocation(double lat, double lng) {
							return mapView.getProjection().toScreenLocation(new LatLng(lat, lng));
						}
					}).build(deviceStateList);
		}

		@Override
		protected void onPostExecute(ArrayList<ClusterDevice> clusters) {
			addClusterMarkers(clusters);
		}
	}

	/**
	 * Pauses the refresh loop when the screen turns off and resumes it on screen on only while
	 * monitoring is enabled.
	 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// 锁屏
				stopAutoRefresh();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && monitorEnabled) {
				// 开屏
				startAutoRefresh();
			}
		}
	}
}
