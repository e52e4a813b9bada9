/*
 * Shows the current sub-account's vehicles on an AMap map, keeps their states refreshed, and hosts
 * a sliding drawer of account, help and logout entries. onCreate reads the shared caches in
 * AppUtils, which an app-widget launch can fill first, and builds the IMEI list that the left and
 * right buttons step through. It also starts DeviceService, whose answers arrive in onResult keyed
 * by the request id each call returned. While auto refresh runs, MonitorHandler ticks once a
 * second and sends a state request when the countdown reaches zero; the matching result redraws
 * the markers and restarts the tick. Below 200 states each device gets its own marker, otherwise
 * ClusterTask groups them off the main thread. Tapping a marker focuses the device and opens an
 * info window hung on an invisible anchor marker, which may also start a reverse-geocode request.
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
import android.graphics.Color;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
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
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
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
import com.calsalin.app.car.tbhost.BaseAMapMapActivity;
import com.calsalin.app.car.update.GarroriaUpdateHelper;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.car.update.UpdateCallback;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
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
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Acts as the map's listener for clicks, camera moves and info windows, as its location source, as
 * the POI search listener and as the DeviceService callback, so nearly all events funnel into this
 * one object.
 */
public class AMonitorActivity extends BaseAMapMapActivity implements View.OnClickListener, AMapLocationListener, AMap.InfoWindowAdapter,
		AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, LocationSource, PoiSearch.OnPoiSearchListener, DeviceService.FenceCallback {

	private final String TAG = AMonitorActivity.class.getSimpleName();

	/**
	 * 消息ID
	 */
	protected static final int MONITOR_REFRESH_WHAT = 2;
	/** 标题栏文字 */
	private TextView titleText;
	private ImageButton imageButton;
	private ImageView secondImageButton;
	private ImageView leftButton2;
	/** 车辆列表按钮 */
	private ImageView toMainListImage;
	/** 告警信息按钮 */
	private ImageView warningImage;
	/** 定位按钮 */
	private ImageButton locateButton;
	/** 路况开关按钮 */
	private ImageView trafficButton;

	// 导航切换车辆的按钮，左边和右边，地图类型切换按钮
	private ImageButton leftNavButton;

	/** 自动刷新开关按钮 */
	private ImageButton rightButton;
	private ImageButton rightNavButton;
	private ImageButton locationModeButton;
	private ImageButton fenceButton;
	private ImageView mapTypeImage;

	private View customPopView;
	private ImageButton popInfoButton;

	private LinearLayout loginEnterLayout;

	/**
	 * Drives the traffic layer switch despite its name; it is saved under signalSimulationKey by
	 * the toggle and read back in onResume.
	 */
	private boolean signalSimulated = false;
	/**
	 * 0 means the normal map and 1 the satellite map; the map-type button flips between the two.
	 */
	private int mapTypeIndex = 0;

	/** 信号模拟 */
	private static final String signalSimulationKey = "nav_signal_moni";

	// 地图缩放控件
	private ZoomControlView zoomControlView;

	/** 监控刷新间隔的取值 */
	private String[] intervalValues;

	/** 屏幕关闭，开启广播 */
	private ScreenOnOffReceiver screenReceiver;

	/**
	 * Both filters are registered for the same ScreenOnOffReceiver, which is unregistered once in
	 * onDestroy.
	 */
	private IntentFilter screenOnFilter = new IntentFilter(
			Intent.ACTION_SCREEN_ON);
	private IntentFilter screenOffFilter = new IntentFilter(
			Intent.ACTION_SCREEN_OFF);
	/**
	 * Built by loadInterestPoints with one query per keyword, and re-run by searchInterestPoints
	 * around each new camera target.
	 */
	private ArrayList<PoiSearch.Query> poiQueries;
	private ArrayList<String> interestPointKeywords;
	/**
	 * POI markers from the latest search; they are removed before each new search and whenever the
	 * zoom drops to 15 or below.
	 */
	private ArrayList<Marker> interestPointMarkers;

	private UiSettings uiSettings;

	/**
	 * Built in initMainViews from the same car layout: green for state 0, blue for state 1, gray
	 * for state 2 and for expired devices that still have a position.
	 */
	private BitmapDescriptor carGreenIcon;
	private BitmapDescriptor carBlueIcon;
	private BitmapDescriptor carGrayIcon;
	/**
	 * Inflated from an empty layout so the info-window anchor marker itself draws nothing on the
	 * map.
	 */
	private BitmapDescriptor emptyIcon;

	private ImageView popTrackImage;
	private ImageView popHistoryImage;
	private ImageView deviceSettingImage;
	/** 地址信息 */
	private TextView popAddressText;
	private TextView popNameText;
	private TextView popNumberText;
	/** 设备心跳时间 */
	private TextView popNowTimeText;
	/** 设备状态信息 */
	private TextView popStateText;
	/** 速度或停留时长 */
	private TextView popSpeedText;
	/** ACC状态文字 */
	private TextView popAccStateText;
	/** ACC时长文字 */
	private TextView popAccSecondsText;

	/** 定位类型文字 */
	private TextView popAccStateLocationText;
	/** 电源信息文字 */
	private TextView popAccStatePowerText;
	private LinearLayout rightLayout;
	private ImageView rightIconImage;

	private LinearLayout pldaLayout;
	private LinearLayout accLayout;
	private LinearLayout plLayout;
	private View line2View;
	private View popContentView;
	private View powerLayout;
	private View locationLayout;

	/** 上一次的地图相机位置 */
	private CameraPosition lastCameraPosition;

	/**
	 * Centre of the last POI search; while it is null, onCameraChangeFinish starts a search once
	 * the zoom is above 15.
	 */
	private LatLng cameraTarget;
	/**
	 * Info window for device markers; showDeviceInfo re-inflates it on each call, and
	 * getInfoWindow hands out whichever instance is current.
	 */
	private View popupView;

	private String loginType;
	/**
	 * IMEI passed in the "CLICKED" extra; moveToDevices focuses that device once the map has
	 * loaded.
	 */
	private String clickedImei;

	///// DragLayout相关参数
	private DragLayout dragLayout;
	private ListView deviceListView;
	private View slidingMenuView;

	/** 抽屉里面的 文本控件 */
	private TextView nameText;
	private TextView accountText;
	private TextView serviceMerchantText;
	private TextView infoCenterText;
	private TextView helpAndFeedbackText;
	/** 意见反馈 */
	private TextView feedbackText;
	/** 帮助文档 */
	private TextView helpDocText;
	private TextView voteText;
	private TextView instructionsText;
	private TextView blacklistText;
	private TextView aboutText;
	private TextView helpText;
	private TextView logoffText;
	private TextView settingText;
	/** 头像和基本信息 */
	private View headCarIconLayout;

	/** 用户告警信息 */
	private View infoLayout;
	/** 头像图片 */
	private ImageView carIconImage;

	protected DeviceService apiClient;
	/** 设备列表请求ID */
	private int deviceListRequestId = -1;

	/**
	 * Holds a MonitorHandler that carries both the refresh tick and the delayed ad-window hide.
	 */
	private Handler handler;

	/** 刷新倒计时，隔几秒刷新一次 */
	private int refreshCountdown = CarOnlineApp.monitorIntervalSeconds;

	/** 是否开启自动刷新 */
	private boolean monitorRunning = false;

	/** 设备聚合异步任务 */
	private ClusterTask clusterTask = new ClusterTask();

	/**
	 * The write lock covers cancelling the old ClusterTask and starting a new one, so two callers
	 * cannot swap clusterTask at the same time.
	 */
	private final ReadWriteLock clusterLock = new ReentrantReadWriteLock();

	private LoadingDialog loadingDialog;

	/**
	 * Passed to ClusterBuilder together with a projection that maps coordinates to screen points.
	 */
	public static final int CLUSTER_RADIUS = 90;

	// 定位代理
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;

	/** 上次按返回键的时间 */
	private long lastBackTime;

	/** 初始化地图等级 */
	private int initialLevel;
	/**
	 * Device list for the current sub-account, read from AppUtils.devicesByGroup; it sets the
	 * order of deviceImeis.
	 */
	private ArrayList<Device> subAccountDevices;
	/**
	 * State list for the current sub-account; a successful list result replaces it and also stores
	 * it back into the shared cache.
	 */
	private ArrayList<DeviceState> deviceStates = null;

	/**
	 * Static so the static MonitorHandler can read it. In big-customer mode it and selectedDevice
	 * decide which single device gets polled and drawn.
	 */
	private static boolean hasSelectedDevice = false;
	private static Device selectedDevice;
	/** 设备信息窗是否显示 */
	private boolean deviceWindowShown = false;
	/** POI信息窗是否显示 */
	private boolean poiOverlayShown = false;

	/**
	 * Updated live from onCameraChange. It is the zoom used by focusDevice, and below 15 it makes
	 * addClusterMarkers draw count bubbles.
	 */
	private float mapZoom = 18.0f;

	/** 当前可切换的设备IMEI列表 */
	private ArrayList<String> deviceImeis = new ArrayList<>();
	/**
	 * Position in deviceImeis of the focused device; moveToAllDevices sets it to -1 when there is
	 * no device.
	 */
	private int selectedIndex;

	/** 逆地址解析请求对应的IMEI */
	private HashMap<Integer, String> addressRequestImeis = new HashMap<>();

	/** 地图上的设备和聚合标注 */
	private ArrayList<Marker> stateMarkers = new ArrayList<>();

	/**
	 * Request code for CarListActivity; onActivityResult handles it only together with result code
	 * 1638 and non-null data.
	 */
	public static final int REQUEST_CODE_CAR_LIST = 1365;

	private View adPopLayout;
	private ImageView adWindowImage;
	private ImageView adWindowClose;
	/**
	 * Message id for auto-hiding the ad window 5000 ms after it is shown; onDestroy removes any
	 * pending one.
	 */
	private static final int HIDE_AD_WINDOW = 1000;

	private SensorManager mSensorManager;
	private Sensor sensorAccelerometer;
	private Sensor sensorMagnetic;
	private SensorEventListener mSensorEventListener;

	/**
	 * Replaced by the array of each matching sensor event and fed to getRotationMatrix together
	 * with magneticValues.
	 */
	private float[] accelerometerValues = new float[3]; // 记录加速度数值 传感器采值
	private float[] magneticValues = new float[3]; // 记录地磁传感器采值

	/**
	 * Compass heading in degrees from 0 to 360, computed in initSensors.
	 */
	private float currentDegree;

	private final int heartbeatDelayMs = 5000;
	private final int retryDelayMs = 1000;

	/** App升级请求 */
	private int appUpdateRequestId = 0;
	private UpdateCallback updateListener;
	/** 保证升级请求只进行一次 */
	private boolean updateChecked = false;
	/** 某辆车点击，单车请求 */
	private int singleStateRequestId = -1;

	/**
	 * Read from the "start_program" extra; when true, onServiceReady skips the update check and
	 * the config request.
	 */
	private boolean startFromLauncher = false;

	private boolean fromBoot;

	/**
	 * Defaults to 200 and is overridden by a preference in onCreate; it becomes the third field of
	 * the fence parameters.
	 */
	private int fenceRadius = 200;

	/**
	 * Reset to -1 when the fence dialog is cancelled or times out, so a late fence result no
	 * longer matches and shows no success toast.
	 */
	private int fenceRequestId = -1;

	/**
	 * Starts from the app-wide flag, so once one instance uploads the log, later instances in the
	 * same process skip the upload.
	 */
	private boolean logUploaded = CarOnlineApp.logUploadPending;
	private int appConfigRequestId;
	private int logUploadRequestId;

	/**
	 * True when deviceImeis holds zero or one entry; it keeps the fence button visible after the
	 * info window closes.
	 */
	private boolean singleDevice = false;

	/** 已处理过的升级请求ID */
	private static ArrayList<Integer> handledRequestIds = new ArrayList<>();

	/** 请求逆地址解析的经纬度 */
	private SparseArray<LatLng> addressRequestLatLngs = new SparseArray<>();

	/**
	 * Latest fix whose error code was 0; the locate buttons treat null or (0,0) as "still
	 * locating".
	 */
	private AMapLocation myLocation = null;

	/**
	 * 初始化升级请求回调，并检测App升级
	 */
	private void initUpdateListener() {

		// Shows the update dialog only for error 0; onResult calls it directly once a 2024 result
		// reports an update.
		updateListener = new UpdateCallback() {
			@Override
			public void onUpdateResult(int error, GarroriaUpdateInfo update) {
				if (error == 0) {
					GarroriaUpdateHelper.showUpdate(AMonitorActivity.this, update);
				}
			}
		};

		// 确保升级检测只进行一次
		if (!updateChecked) {
			updateChecked = true;
			appUpdateRequestId = apiClient.checkUpdate();
		}
	}

	/**
	 * On status 0 the response is kept in CarOnlineApp.updateResponse before the dialog opens; any
	 * other status is ignored.
	 */
	private void checkUmengUpdate() {

		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
										  UpdateResponse updateInfo) {
				switch (updateStatus) {
					case 0: // has update

						CarOnlineApp.updateResponse = updateInfo;
						UmengUpdateAgent.showUpdateDialog(AMonitorActivity.this,
								updateInfo);
						break;
					default:
						break;
				}
			}
		});

		UmengUpdateAgent.update(this);
	}

	private void setTrafficIcon(Boolean on) {
		if (on) {
			trafficButton.setImageResource(R.drawable.nav_map_load_press);
		} else {
			trafficButton.setImageResource(R.drawable.nav_map_load_normal);
		}
	}

	private void setTrafficEnabled(boolean enabled) {
		// Errors from the map call are only printed, so a failing traffic toggle does not take
		// down the activity.
		try {
			aMap.setTrafficEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSignalToast(Boolean on) {
		if (on) {
			Toast.makeText(this, getString(R.string.nav_signal_true),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.nav_signal_false),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Invisible marker that anchors the one info window on screen; at most one exists because each
	 * show removes the previous one first.
	 */
	private Marker infoMarker;

	/**
	 * Callers must set deviceWindowShown or poiOverlayShown before calling, because the fence
	 * button is shown only when deviceWindowShown is true. Null input is ignored.
	 */
	private void showInfoWindowMarker(LatLng latLng, Bundle options) {

		if (latLng == null || options == null) {
			return;
		}

		if (infoMarker != null) {
			if (infoMarker.isInfoWindowShown()) {
				infoMarker.hideInfoWindow();
			}

			infoMarker.remove();
			infoMarker = null;
		}

		// zIndex 7 puts the anchor below POI markers (8) and device markers (9); the anchor at
		// (0.5, 1.0) pins its bottom centre to the point.
		MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(emptyIcon).draggable(false).anchor(0.5f, 1.0f).zIndex(7.0f).title("infoWindow");

		infoMarker = aMap.addMarker(markerOptions);
		// getInfoWindow reads the "type" key of this bundle to pick the device or the POI view.
		infoMarker.setObject(options);
		infoMarker.showInfoWindow();

		if (deviceWindowShown) {
			fenceButton.setVisibility(View.VISIBLE);
		} else {
			fenceButton.setVisibility(View.GONE);
		}


	}

	/**
	 * Clears both window flags and removes the anchor; for a single device the fence button stays
	 * visible, otherwise it hides with the window.
	 */
	private void hideInfoWindowMarker() {
		deviceWindowShown = false;
		poiOverlayShown = false;

		if (singleDevice) {
			fenceButton.setVisibility(View.VISIBLE);
		} else {
			fenceButton.setVisibility(View.GONE);
		}


		if (infoMarker != null) {
			if (infoMarker.isInfoWindowShown()) {
				infoMarker.hideInfoWindow();
			}

			infoMarker.remove();
			infoMarker = null;
		}
	}

	/**
	 * Missing extras default to false, so a plain launch counts as neither a boot start nor a
	 * launcher start.
	 */
	private void readIntentFlags() {
		if (getIntent() != null) {
			fromBoot = getIntent().getBooleanExtra("fromBoot", false);
			startFromLauncher = getIntent().getBooleanExtra("start_program",
					false);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		// A restored instance returns right after the base setup, so none of the views, listeners
		// or services below are created.
		if (this.isRestored()) {
			return;
		}

		if (CarOnlineApp.bigCustomerMode) {
			Toast.makeText(this, getString(R.string.big_customers_prompt),
					Toast.LENGTH_LONG).show();
		}

		{
			HashMap<String, String> umeng = new HashMap<String, String>();
			umeng.put("ev_function", "高德地图监控");
			MobclickAgent.onEvent(this, "ev_function", umeng);
		}

		setContentView(R.layout.activity_qq_main_amap);

		// mapView.onCreate must run after setContentView and before aMap is used by the calls
		// further down.
		mapView.onCreate(bundle);

		readIntentFlags();

		PrefUtils.init(this);

		// Page type 1 shows the login entry and 3 hides it; other values leave the layout default,
		// and the hideLoginEntry flag can still hide it afterwards.
		int thinNum = StringUtils.getPageType();
		System.out.println("Amonitor------------------page=" + thinNum);
		loginEnterLayout = (LinearLayout) findViewById(R.id.login_enter_layout);
		if (thinNum == 1) {
			loginEnterLayout.setVisibility(View.VISIBLE);
		} else if (thinNum == 3) {
			loginEnterLayout.setVisibility(View.GONE);
		}

		if (CarOnlineApp.hideLoginEntry) {
			loginEnterLayout.setVisibility(View.GONE);
		}

		// Opens the login screen and finishes this one, passing fromBoot=false.
		loginEnterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AMonitorActivity.this, LoginActivity.class);
				intent.putExtra("fromBoot", false);
				startActivity(intent);
				finish();
			}
		});

		customPopView = LayoutInflater.from(this).inflate(R.layout.custom_text_view, null);
		popInfoButton = (ImageButton) customPopView.findViewById(R.id.my_pop_info);

		locateButton = (ImageButton) findViewById(R.id.nav_map_location);

		locateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// A fix at exactly (0,0) is treated as "no fix yet", and the user only gets the
				// locating toast.
				if (myLocation != null && !(myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)) {
					hideInfoWindowMarker();
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
							18.0f));
				} else {
					Toast.makeText(AMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
				}
			}
		});

		trafficButton = (ImageView) findViewById(R.id.nav_map_load);
		trafficButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Flips the flag, then updates icon, toast and map layer and saves the new value,
				// so onResume restores the same setting.
				signalSimulated = !signalSimulated;
				setTrafficIcon(signalSimulated);
				showSignalToast(signalSimulated);
				setTrafficEnabled(signalSimulated);
				PrefUtils.putBoolean(signalSimulationKey,
						signalSimulated);

			}
		});

		// Falls back to the saved preference when the app-wide login type is empty, for example
		// after the process was recreated.
		if (StringUtils.isEmpty(CarOnlineApp.loginType))
			loginType = PrefUtils.getString("loginTypeN", "");
		else
			loginType = CarOnlineApp.loginType;

		// Values are numeric strings that findCurrentDeviceIndex compares with
		// monitorIntervalSeconds.
		intervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);

		this.initPopupView();
		zoomControlView = (ZoomControlView) findViewById(R.id.zoomControl);
		zoomControlView.setMap(aMap);

		popInfoButton.setOnClickListener(this);
		customPopView.setOnClickListener(this);

		// 左右按钮，导航用于切换
		leftNavButton = (ImageButton) findViewById(R.id.nav_left);
		leftNavButton.setOnClickListener(this);

		rightNavButton = (ImageButton) findViewById(R.id.nav_right);
		rightNavButton.setOnClickListener(this);

		if (CarOnlineApp.bigCustomerMode) {
			leftNavButton.setVisibility(View.INVISIBLE);
			rightNavButton.setVisibility(View.INVISIBLE);
		}

		locationModeButton = (ImageButton) findViewById(R.id.navlocationBtn);
		locationModeButton.setOnClickListener(this);

		fenceButton = (ImageButton) findViewById(R.id.btn_set_fence);
		fenceButton.setOnClickListener(this);
		fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);

		mapTypeImage = (ImageView) findViewById(R.id.nav_map);
		mapTypeImage.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.car_monitor);

		imageButton = (ImageButton) findViewById(R.id.image_button);
		imageButton.setOnClickListener(this);

		secondImageButton = (ImageView) findViewById(R.id.image_button2);
		secondImageButton.setOnClickListener(this);

		leftButton2 = (ImageView) findViewById(R.id.left_button2);
		leftButton2.setOnClickListener(this);

		rightButton = (ImageButton) findViewById(R.id.right_button);

		// Must exist before the onClick(rightButton) below, because that call starts the tick
		// through this handler.
		handler = new MonitorHandler(this);

		// Simulates a tap on the auto-refresh button, which flips monitorRunning from false to
		// true and starts the timer whenever an interval is set.
		if (CarOnlineApp.monitorIntervalSeconds > 0) {
			onClick(rightButton);
		}

		aMap.setOnCameraChangeListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setInfoWindowAdapter(this);

		uiSettings = aMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setCompassEnabled(true);

		// 从桌面小部件进入
		Intent intent = getIntent();
		// A widget launch carries account, token, devices, states and sub-accounts;
		// cacheAccountData turns them into the shared caches that the check below needs.
		boolean isFromAppWidget = intent.getBooleanExtra("isFromAppWidget",
				false);

		if (isFromAppWidget) {
			loginEnterLayout.setVisibility(View.GONE);

			PrefUtils.init(this);
			// 初始化地图类型
			CarOnlineApp.getInstance().initMapType();

			AppUtils.currentActivity = this;

			String accountId = intent.getStringExtra("account");
			if (accountId != null && accountId.length() > 0) {
				CarOnlineApp.account = accountId;
				CarOnlineApp.userName = accountId;
			}

			Token token = (Token) intent.getSerializableExtra("token");
			if (token != null) {
				CarOnlineApp.token = token;
				CarOnlineApp.loginType = token.loginType;
			}

			ArrayList<Device> devices = (ArrayList<Device>) intent.getSerializableExtra("DEVICES");
			ArrayList<DeviceState> states = (ArrayList<DeviceState>) intent.getSerializableExtra("STATES");
			ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) intent.getSerializableExtra("SUBACCOUNTS");

			cacheAccountData(subAccounts, devices, states);
		}

		initialLevel = intent.getIntExtra("level_set", 12);
		clickedImei = intent.getStringExtra("CLICKED");
		intent.getIntExtra("map_main", 0);

		// Without the current sub-account or the grouped caches there is nothing to draw, so the
		// activity finishes straight away.
		if (AppUtils.currentSubAccount == null || AppUtils.devicesByGroup == null
				|| AppUtils.deviceStatesByGroup == null) {
			finish();
			return;
		}

		subAccountDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
		deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);

		if (subAccountDevices == null || deviceStates == null) {
			finish();
			return;
		}

		// Needs leftNavButton and rightNavButton bound above, because it sets their visibility.
		updateDeviceList();

		screenReceiver = new ScreenOnOffReceiver();
		registerReceiver(screenReceiver, screenOffFilter);
		registerReceiver(screenReceiver, screenOnFilter);


		MobclickAgent.onEvent(this, "ev_monitor");


		// DeviceService reports back through onServiceReady and onResult on this activity.
		apiClient = new DeviceService(this, this);
		apiClient.start();

		// The account named by this literal is excluded from clearing the manual-logout flag.
		if (!CarOnlineApp.account.equals("体验用户")) {
			PrefUtils.putBoolean("manual_logout", false);
		}

		// initDrawerTexts must run before initMainViews, which writes into nameText and
		// accountText.
		initDragLayout();
		initDrawerTexts();
		initMainViews();

		loadInterestPoints();

		initLocationClient();
	}

	/**
	 * Rebuilds all four shared caches from scratch under the synthetic group id "0". Each device
	 * is indexed by IMEI and gets its state attached; states whose IMEI has no device are skipped,
	 * and when devices is null the states are not stored either.
	 */
	private void cacheAccountData(ArrayList<SubAccount> subAccounts, ArrayList<Device> devices,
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

		// The synthetic sub-account takes its name from the account and its display name from the
		// token, so the token must already be set.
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

			for (Device d : devices) {
				AppUtils.devicesByImei.put(d.imei, d);
			}

			if (states != null) {
				AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);

				for (DeviceState state : states) {
					Device device = AppUtils.devicesByImei.get(state.imei);
					if (device != null) {
						device.state = state;
					}
				}
			}
		}
	}

	/**
	 * Resets the query and marker lists. When interest points are switched off in preferences or
	 * the keyword set is empty, the query list stays empty and later searches add nothing.
	 */
	private void loadInterestPoints() {

		poiQueries = new ArrayList<PoiSearch.Query>();
		interestPointMarkers = new ArrayList<Marker>();

		if (!PrefUtils.getBoolean("toggle_interest_point", true) ||
				CarOnlineApp.interestPointSet == null || CarOnlineApp.interestPointSet.isEmpty()) {
			return;
		}

		interestPointKeywords = new ArrayList<String>(CarOnlineApp.interestPointSet);

		for (String k : interestPointKeywords) {

			if (StringUtils.isEmpty(k)) {
				continue;
			}

			// The keyword itself becomes the query string, which onPoiSearched later passes to
			// addInterestPointMarker as the category.
			PoiSearch.Query query = new PoiSearch.Query(k, "汽车", "");

			// Page size 5 on page 0 caps each search at five markers per keyword.
			query.setPageSize(5);
			query.setPageNum(0);

			poiQueries.add(query);
		}
	}

	/**
	 * Clears the previous POI markers and any POI window, then starts one asynchronous search per
	 * query within 2000 m of the camera centre; results come back in onPoiSearched.
	 */
	private void searchInterestPoints() {


		if (interestPointMarkers == null) {
			interestPointMarkers = new ArrayList<Marker>();
		}

		for (Marker m : interestPointMarkers) {

			m.remove();
		}
		interestPointMarkers.clear();

		if (poiOverlayShown) {
			this.hideInfoWindowMarker();
		}

		// Recording the target also satisfies the cameraTarget null check in onCameraChangeFinish,
		// so later searches need a zoom change or a pan instead.
		cameraTarget = aMap.getCameraPosition().target;
		LatLonPoint llp = new LatLonPoint(cameraTarget.latitude, cameraTarget.longitude);

		for (PoiSearch.Query q : poiQueries) {
			PoiSearch poiSearch = new PoiSearch(this, q);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(llp, 2000, true));
			poiSearch.searchPOIAsyn();
		}
	}

	/**
	 * Chooses the icon by the query keyword, using a generic icon for unknown keywords, and tags
	 * the marker with an "overlay_poi" bundle carrying the POI details that onMarkerClick reads.
	 */
	private void addInterestPointMarker(PoiItem poi, String category) {

		if (poi == null) {
			return;
		}

		BitmapDescriptor icon = null;

		if (!StringUtils.isEmpty(category) && category.equals("停车场")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_park);
		} else if (!StringUtils.isEmpty(category) && category.equals("加油站")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_gas);
		} else if (!StringUtils.isEmpty(category) && category.equals("维修厂")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_fix);
		} else if (!StringUtils.isEmpty(category) && category.equals("银行")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_bank);
		} else if (!StringUtils.isEmpty(category) && category.equals("厕所")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_toilet);
		} else if (!StringUtils.isEmpty(category) && category.equals("景点")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_spot);
		} else if (!StringUtils.isEmpty(category) && category.equals("餐饮")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_catering);
		} else if (!StringUtils.isEmpty(category) && category.equals("酒店")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_hotel);
		} else if (!StringUtils.isEmpty(category) && category.equals("服务区")) {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_service_area);
		} else {
			icon = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_empty);
		}

		LatLng pos = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());

		MyPoiInfo poiInfo = new MyPoiInfo();
		poiInfo.poiId = poi.getPoiId();
		poiInfo.poiName = poi.getTitle();
		poiInfo.poiAddress = poi.getSnippet();
		poiInfo.poiTel = poi.getTel();

		Bundle option = new Bundle();
		option.putSerializable("poiInfo", poiInfo);
		option.putString("type", "overlay_poi");

		MarkerOptions markerOptions = new MarkerOptions().position(pos).icon(icon).draggable(false).anchor(0.5f, 1.0f).zIndex(8.0f);

		Marker marker = aMap.addMarker(markerOptions);
		marker.setObject(option);

		interestPointMarkers.add(marker);
	}

	//// 初始化拖拽控件的布局
	private void initDragLayout() {

		// The drag listener fades leftButton2 as the drawer opens: at 30 % open its alpha is 1 -
		// 0.3 = 0.7, and fully open it is 0.
		dragLayout = (DragLayout) findViewById(R.id.dl);
		deviceListView = (ListView) findViewById(R.id.lv);

		dragLayout.setDragListener(new DragLayout.DragListener() {

			@Override
			public void onOpen() {
				// Scrolls the list to a random position from 0 to 29 each time the drawer opens.
				deviceListView.smoothScrollToPosition(new Random().nextInt(30));
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onDrag(float percent) {
				com.nineoldandroids.view.ViewHelper.setAlpha(leftButton2, 1 - percent);
			}

		});
	}

	/**
	 * Inflates a fresh popup and rebinds every pop* field to it; views from an earlier call are
	 * left behind, so listeners are attached again each time.
	 */
	private void initPopupView() {

		popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_new, null);

		popNameText = (TextView) popupView.findViewById(R.id.pop_name);
		popNumberText = (TextView) popupView.findViewById(R.id.pop_number);
		popStateText = (TextView) popupView.findViewById(R.id.pop_state);

		popAddressText = (TextView) popupView.findViewById(R.id.pop_address);
		popAddressText.setOnClickListener(this);

		popTrackImage = (ImageView) popupView.findViewById(R.id.pop_track);
		popTrackImage.setOnClickListener(this);
		popHistoryImage = (ImageView) popupView.findViewById(R.id.pop_histroy);
		popHistoryImage.setOnClickListener(this);
		deviceSettingImage = (ImageView) popupView.findViewById(R.id.device_setting);
		deviceSettingImage.setOnClickListener(this);

		popNowTimeText = (TextView) popupView.findViewById(R.id.nowTimeTv);

		rightLayout = (LinearLayout) popupView.findViewById(R.id.right_layout);
		rightLayout.setVisibility(View.VISIBLE);
		rightIconImage = (ImageView) popupView.findViewById(R.id.rightIconTv);
		rightIconImage.setOnClickListener(this);

		popSpeedText = (TextView) popupView.findViewById(R.id.pop_speed);
		popupView.findViewById(R.id.llayout).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.line_show3).setVisibility(View.VISIBLE);

		popContentView = popupView.findViewById(R.id.popContentOut);

		line2View = popupView.findViewById(R.id.line_show2);
		pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
		plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
		accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);

		popAccStateText = (TextView) popupView.findViewById(R.id.pop_acc_state);
		popAccSecondsText = (TextView) popupView.findViewById(R.id.pop_acc_seconcds);

		powerLayout = popupView.findViewById(R.id.power_ll);
		locationLayout = popupView.findViewById(R.id.location_ll);

		popAccStateLocationText = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
		popAccStatePowerText = (TextView) popupView.findViewById(R.id.pop_acc_state_power);
	}

	/**
	 * Fills the drawer header, then builds the three car icons from one layout and three
	 * drawables, the empty anchor icon and the ad-window views.
	 */
	private void initMainViews() {
		if (!StringUtils.isEmpty(CarOnlineApp.token.name))
			nameText.setText(CarOnlineApp.token.name);
		if (!StringUtils.isEmpty(CarOnlineApp.account))
			accountText.setText(CarOnlineApp.account);

		toMainListImage = (ImageView) findViewById(R.id.toMianListImage);
		toMainListImage.setOnClickListener(this);

		warningImage = (ImageView) findViewById(R.id.clickWarmImage);
		warningImage.setOnClickListener(this);

		// 滑动菜单打开时，触摸该视图关闭菜单
		slidingMenuView = findViewById(R.id.slidingMenuView);
		// Consumes every touch on this view and closes the drawer.
		slidingMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dragLayout.close();
				return true;
			}
		});

		View carGreenView = LayoutInflater.from(this).inflate(
				R.layout.car, null);
		ImageView carGreenImage = (ImageView) carGreenView
				.findViewById(R.id.car_iv);
		carGreenImage.setImageResource(R.drawable.car_green);
		carGreenIcon = BitmapDescriptorFactory.fromView(carGreenView);

		View carBlueView = LayoutInflater.from(this)
				.inflate(R.layout.car, null);
		ImageView carBlueImage = (ImageView) carBlueView
				.findViewById(R.id.car_iv);
		carBlueImage.setImageResource(R.drawable.car_blue);
		carBlueIcon = BitmapDescriptorFactory.fromView(carBlueView);

		View carGrayView = LayoutInflater.from(this)
				.inflate(R.layout.car, null);
		ImageView carGrayImage = (ImageView) carGrayView
				.findViewById(R.id.car_iv);
		carGrayImage.setImageResource(R.drawable.car_gray);
		carGrayIcon = BitmapDescriptorFactory.fromView(carGrayView);

		emptyIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.nothing, null));

		adPopLayout = findViewById(R.id.ad_pop_rl);
		adWindowImage = (ImageView) findViewById(R.id.ad_window_image);
		adWindowClose = (ImageView) findViewById(R.id.ad_window_close);
		adPopLayout.setOnClickListener(this);
		adWindowImage.setOnClickListener(this);
		adWindowClose.setOnClickListener(this);
	}

	// 清除并重新添加设备标注，设备数较多时聚合显示
	private void refreshMarkers() {
		// Removes every device and cluster marker first; in big-customer mode only the selected
		// device is redrawn.
		if (stateMarkers == null) {
			stateMarkers = new ArrayList<Marker>();
		}

		for (Marker m : stateMarkers) {
			m.remove();
		}

		stateMarkers.clear();

		if (CarOnlineApp.bigCustomerMode) {
			if (hasSelectedDevice && selectedDevice != null) {
				this.addStateMarker(selectedDevice.state);
			}
		} else if (deviceStates != null && deviceStates.size() > 0) {
			// Below 200 states each one is drawn directly on the main thread; from 200 up the
			// ClusterTask groups them in the background.
			if (deviceStates.size() < 200) {
				addDeviceMarkers();
			} else {
				startClusterTask();
			}
		}
	}

	/** 在当前选中的设备上重新显示信息窗 */
	private void showSelectedDeviceWindow() {

		// Markers are recreated on each refresh, so this re-anchors an open device window at the
		// selected device's current position without moving the camera.
		if (!deviceWindowShown) {
			return;
		}
		// Guards against a stale index, for example after deviceImeis shrank or moveToAllDevices
		// set -1.
		if (selectedIndex < 0 || selectedIndex >= deviceImeis.size()) {
			return;
		}

		String imei = deviceImeis.get(selectedIndex);
		if (imei != null) {
			Device device = AppUtils.devicesByImei.get(imei);
			showDeviceInfo(device);

			Bundle marker = new Bundle();
			marker.putString("type", "overlay_marker");
			marker.putString("content", "");

			if (device != null && device.state != null) {
				showInfoWindowMarker(new LatLng(device.state.lat, device.state.lng), marker);
			}
		}
	}

	private void addDeviceMarkers() {

		if (deviceStates != null) {
			for (int i = 0; i < deviceStates.size(); i++) {
				addStateMarker(deviceStates.get(i));
			}

			showSelectedDeviceWindow();
		}
	}

	/**
	 * Draws one rotated car marker tagged with its IMEI. State 3 and expired devices at (0,0) are
	 * skipped, and any state code other than 0 to 4 gets no icon, so nothing is drawn.
	 */
	private void addStateMarker(DeviceState state) {

		if (state == null) {
			return;
		}

		// 已停用 || 已过期并且lat == 0 && lng == 0，返回不显示点，其他正常显示点
		if (state.getState() == 3
				|| (state.getState() == 4
				&& state.lat == 0 && state.lng == 0)) {
			return;
		}

		BitmapDescriptor icon = null;

		if (state.getState() == 0) {
			icon = carGreenIcon;
		} else if (state.getState() == 1) {
			icon = carBlueIcon;
		} else if (state.getState() == 2) {
			icon = carGrayIcon;
		} else {
			// 过期并且有最后的定位信息
			if (state.getState() == 4
					&& (state.lat != 0 || state.lng != 0)) {
				icon = carGrayIcon;
			}
		}

		if (icon != null) {
			LatLng pos = new LatLng(state.lat, state.lng);

			Bundle marker = new Bundle();
			marker.putString("imei", state.imei);
			marker.putString("type", "overlay_marker");

			MarkerOptions markerOptions = new MarkerOptions().position(pos).icon(icon).draggable(false).zIndex(9.0f).anchor(0.5f, 0.5f);

			Marker mapMarker = aMap.addMarker(markerOptions);
			// The marker is rotated by the negative course: a course of 90 gives a rotate angle of
			// -90.
			mapMarker.setRotateAngle(-1 * state.course);
			mapMarker.setObject(marker);

			stateMarkers.add(mapMarker);
		}
	}

	// 启动聚合显示任务，AsyncTask
	private void startClusterTask() {

		if (deviceStates != null) {

			clusterLock.writeLock().lock();

			try {

				clusterTask.cancel(true);
				clusterTask = new ClusterTask();
				clusterTask.execute();
			} finally {
				clusterLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Synchronized because it touches stateMarkers, which refreshMarkers also clears. A cluster
	 * becomes one count bubble only when the zoom is below 15 and it has at least two members;
	 * otherwise each member is drawn on its own.
	 */
	private synchronized void addClusterMarkers(ArrayList<ClusterDevice> clusters) {
		if (clusters != null) {
			// 聚合标注
			for (ClusterDevice item : clusters) {
				View view = LayoutInflater.from(this).inflate(R.layout.drawable_mark, null);
				TextView markText = (TextView) view.findViewById(R.id.drawble_mark);
				markText.setPadding(3, 3, 3, 3);// 设置text的偏移量
				ArrayList<DeviceState> markers = item.getmMarkers();

				if (markers != null) {
					int count = markers.size();
					if (mapZoom < 15 && count >= 2) {
						markText.setText("" + count);

						// Bubble background by count: below 10 gives m0, 10–49 m1, 50–99 m2,
						// 100–499 m3, 500 and more m4; for example 37 devices give m1.
						if (count < 10) {
							markText.setBackgroundResource(R.drawable.m0);
						} else if (count >= 10 && count < 50) {
							markText.setBackgroundResource(R.drawable.m1);
						} else if (count >= 50 && count < 100) {
							markText.setBackgroundResource(R.drawable.m2);
						} else if (count >= 100 && count < 500) {
							markText.setBackgroundResource(R.drawable.m3);
						} else {
							markText.setBackgroundResource(R.drawable.m4);
						}

						LatLng pos = new LatLng(item.getCenterLat(), item.getCenterLng());

						Bundle marker = new Bundle();
						// The whole cluster travels in the bundle so a tap can zoom to its members
						// through zoomToCluster.
						marker.putSerializable("cluster", item);
						marker.putString("type", "overlay_cluster");

						BitmapDescriptor icon = BitmapDescriptorFactory.fromView(view);

						MarkerOptions markerOptions = new MarkerOptions().position(pos).icon(icon).draggable(false).anchor(0.5f, 0.5f).zIndex(9.0f);

						Marker mapMarker = aMap.addMarker(markerOptions);
						mapMarker.setObject(marker);

						stateMarkers.add(mapMarker);
					} else {
						for (DeviceState state : markers) {
							addStateMarker(state);
						}
					}
				}
			}

			showSelectedDeviceWindow();
		}
	}

	/**
	 * When another screen left an edited device in CarOnlineApp.currentDevice, this copies name,
	 * number and phone into the cached device, redraws and asks for fresh states, then clears the
	 * hand-off.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (CarOnlineApp.currentDevice != null) {
			Device device = CarOnlineApp.currentDevice;
			Device oldDevice = AppUtils.devicesByImei.get(device.imei);

			// Copies only when at least one of name, number or phone differs; the popup is updated
			// at once so an open window shows the new name.
			if (oldDevice != null && oldDevice.imei.equals(device.imei) &&
					(!oldDevice.name.equals(device.name) ||
							!oldDevice.number.equals(device.number) || !oldDevice.phone.equals(device.phone))) {

				oldDevice.name = device.name;
				oldDevice.number = device.number;
				oldDevice.phone = device.phone;

				popNameText.setText(device.name);

				if (TextUtils.isEmpty(device.number)) {
					popNumberText.setText("");
				} else {
					popNumberText.setText(device.number);
				}
			}

			refreshMarkers();

			if (CarOnlineApp.bigCustomerMode) {
				if (hasSelectedDevice && selectedDevice != null) {
					singleStateRequestId = apiClient.requestDeviceState(
							selectedDevice.imei, CarOnlineApp.account, CarOnlineApp.token.access_token,
							CarOnlineApp.getMapType());
				}
			} else {
				deviceListRequestId = apiClient.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
						CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
			}

			CarOnlineApp.deviceChanged = false;
			CarOnlineApp.currentDevice = null;
		}

		// The preference defaults to true, so the first start reloads the queries too; the flag is
		// then cleared until another screen sets it again.
		if (PrefUtils.getBoolean("change_interest_point", true)) {
			PrefUtils.putBoolean("change_interest_point", false);

			if (interestPointMarkers == null) {
				interestPointMarkers = new ArrayList<Marker>();
			}

			// Existing POI markers are removed before the queries are rebuilt; new markers appear
			// at the next search.
			for (Marker m : interestPointMarkers) {
				m.remove();
			}

			interestPointMarkers.clear();

			loadInterestPoints();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the drawer, and returning false shows no options menu.
		dragLayout.toggle();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mapView != null) {
			mapView.onResume();
		}

		// Finishes when the shared caches are gone, which would otherwise break the lookups in the
		// refresh path.
		if (AppUtils.devicesByImei == null || deviceStates == null) {
			finish();
			return;
		}

		// Starts the tick whenever an interval is set, whatever the value of monitorRunning.
		startDeviceTimer();
		startLocation();

		signalSimulated = PrefUtils.getBoolean(signalSimulationKey, false);

		setTrafficIcon(signalSimulated);
		setTrafficEnabled(signalSimulated);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mapView != null) {
			mapView.onPause();
		}

		stopLocation();
		stopDeviceTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopDeviceTimer();
	}

	@Override
	protected void onRestart() {

		// Restarts the tick before super.onRestart when auto refresh was on.
		if (monitorRunning) {
			startDeviceTimer();
		}

		super.onRestart();
	}

	/**
	 * Dispatches by view identity for the map buttons, the info window, the drawer entries and the
	 * ad window.
	 */
	@Override
	public void onClick(View v) {
		if (v == mapTypeImage) {
			if (0 == mapTypeIndex) {
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				mapTypeIndex = 1;
				mapTypeImage.setImageResource(R.drawable.nav_more_map_press);
			} else {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				mapTypeIndex = 0;
				mapTypeImage.setImageResource(R.drawable.nav_more_map_normal);
			}
		} else if (v == popTrackImage) {

			openMonitorDetail(1);
		} else if (v == popHistoryImage) {
			openMonitorDetail(2);
		} else if (v == popAddressText) {
			openMonitorDetail(0);
		} else if (v == popInfoButton) {
			this.hideInfoWindowMarker();
		} else if (v == rightButton) {
			// With no refresh interval configured, auto refresh cannot be switched on and a toast
			// says so.
			if (CarOnlineApp.monitorIntervalSeconds > 0) {
				monitorRunning = !monitorRunning;

				if (monitorRunning) {
					startDeviceTimer();
				} else {
					Toast.makeText(this, R.string.monitor_off,
							Toast.LENGTH_SHORT).show();
					stopDeviceTimer();
				}

			} else {
				Toast.makeText(this, getString(R.string.auto_refresh_close),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == leftButton2) {
			dragLayout.open();
		} else if (v == imageButton) {
			refreshSelectedDevice();
		} else if (v == secondImageButton) {
			refreshSelectedDevice();
		} else if (v == leftNavButton) {
			// Stepping left wraps around: with three devices, index 0 goes to 2. Nothing moves
			// with fewer than two devices.
			hideInfoWindowMarker();

			// 处理导航栏车辆切换逻辑
			if (deviceImeis != null && deviceImeis.size() > 1) {
				selectedIndex--;

				if (selectedIndex < 0 || selectedIndex >= deviceImeis.size()) {
					selectedIndex = deviceImeis.size() - 1;
				}

				String imei = deviceImeis.get(selectedIndex);
				Device device = AppUtils.devicesByImei.get(imei);
				focusDevice(device);
			}
		} else if (v == locationModeButton) {
			HashMap<String, String> umeng = new HashMap<String, String>();
			umeng.put("ev_function", "查看本机位置");
			MobclickAgent.onEvent(this, "ev_function", umeng);

			this.hideInfoWindowMarker();
			// When on, the camera moves to the current fix at zoom 18; when off, it returns to the
			// selected device, falling back to index 0 when the index is out of range.
			locationModeOn = !locationModeOn;

			if (locationModeOn) {

				if (myLocation == null || (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)) {
					Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
				} else {

					if (singleDevice) {
						fenceButton.setVisibility(View.VISIBLE);
					} else {
						fenceButton.setVisibility(View.GONE);
					}


					float zoom = 18.0f;

					LatLng pos = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));

					setLocationMode(true);
				}
			} else {
				setLocationMode(false);

				if (deviceImeis != null && deviceImeis.size() != 0) {

					if (selectedIndex < 0 || selectedIndex >= deviceImeis.size()) {
						selectedIndex = 0;
					}

					String imei = deviceImeis.get(selectedIndex);
					Device device = AppUtils.devicesByImei.get(imei);
					focusDevice(device);


				}
			}
		} else if (v == fenceButton) {

			// The account named by this literal is refused fence creation with a warning toast.
			if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_LONG).show();
			} else {
				showFenceDialog();
			}
		} else if (v == rightNavButton) {
			hideInfoWindowMarker();
			// 处理导航栏车辆切换逻辑
			if (deviceImeis != null && deviceImeis.size() > 1) {
				// Stepping right wraps from the last index back to 0.
				selectedIndex++;

				if (selectedIndex < 0 || selectedIndex >= deviceImeis.size()) {
					selectedIndex = 0;

				}

				String imei = deviceImeis.get(selectedIndex);
				Device device = AppUtils.devicesByImei.get(imei);
				focusDevice(device);
			}
		} else if (v == toMainListImage) {
			Intent intent = new Intent(this, CarListActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAR_LIST);
		} else if (v == warningImage) {
			Intent intent = new Intent(this, AlarmCategoryListActivity.class);

			// An empty login type opens alarms filtered by user; otherwise alarms are filtered by
			// device, using the first IMEI in the list.
			if (StringUtils.isEmpty(loginType)) {
				intent.putExtra("FILTER", "user");
			} else {
				intent.putExtra("FILTER", "dev");
				if (deviceImeis != null && deviceImeis.size() > 0 && deviceImeis.get(0) != null)
					intent.putExtra("IMEI", deviceImeis.get(0));
			}

			startActivity(intent);
		} else if (v == rightIconImage) {
			openMonitorDetail(0);
		} else if (v == deviceSettingImage) {
			openMonitorDetail(3);
		} else if (v == serviceMerchantText) {

			Intent intent = new Intent(this, AccountInfoActivity.class);
			startActivity(intent);
		} else if (v == infoCenterText) {
			Intent intent = new Intent(this, AlarmCategoryListActivity.class);
			if (StringUtils.isEmpty(loginType)) {
				intent.putExtra("FILTER", "user");
			} else {
				intent.putExtra("FILTER", "dev");
				if (deviceImeis != null && deviceImeis.size() > 0 && deviceImeis.get(0) != null)
					intent.putExtra("IMEI", deviceImeis.get(0));
			}

			startActivity(intent);
		} else if (v == infoLayout) {
			Intent intent = new Intent(this, AlarmCategoryListActivity.class);
			if (StringUtils.isEmpty(loginType)) {
				intent.putExtra("FILTER", "user");
			} else {
				intent.putExtra("FILTER", "dev");
				if (deviceImeis != null && deviceImeis.size() > 0 && deviceImeis.get(0) != null)
					intent.putExtra("IMEI", deviceImeis.get(0));
			}

			startActivity(intent);
		} else if (v == helpAndFeedbackText) {
			Intent intent = new Intent(this, HelpAndFeedbackActivity.class);
			startActivity(intent);
		} else if (v == feedbackText) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		} else if (v == helpDocText) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (v == voteText) {

			HashMap<String, String> umeng = new HashMap<String, String>();
			umeng.put("ev_function", "好评");
			MobclickAgent.onEvent(this, "ev_function", umeng);

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the app-store page for this package; without a store app, startActivity
				// throws and a toast is shown instead.
				Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
				intent.setData(uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
			}
		} else if (v == instructionsText) {
			Intent intent = new Intent(this, InstructionsActivity.class);
			startActivity(intent);
		} else if (v == blacklistText) {
			Intent intent = new Intent(this, BlacklistActivity.class);
			startActivity(intent);
		} else if (v == aboutText) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (v == helpText) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (v == logoffText) {

			// Confirmed logout: marks the logout as manual for non-trial accounts, calls logout,
			// stops five services, finishes all activities, tells the widget service and exits the
			// process after 500 ms.
			new AlertDialog.Builder(this).setInverseBackgroundForced(true)
					.setMessage(R.string.logoff_notice)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							HashMap<String, String> umeng = new HashMap<String, String>();
							umeng.put("ev_function", "退出系统");
							MobclickAgent.onEvent(AMonitorActivity.this, "ev_function", umeng);

							if (!CarOnlineApp.account.equals("体验用户")) {
								PrefUtils.putBoolean("manual_logout", true);
							}

							apiClient.logout(
									CarOnlineApp.token.access_token,
									CarOnlineApp.account);

							AMonitorActivity.this.stopService(new Intent(AMonitorActivity.this, CarOnlineAppService.class));
							AMonitorActivity.this.stopService(new Intent(AMonitorActivity.this, OfflineMapService.class));
							AMonitorActivity.this.stopService(new Intent(AMonitorActivity.this, OfflineAMapService.class));
							AMonitorActivity.this.stopService(new Intent(AMonitorActivity.this, LocationService.class));
							AMonitorActivity.this.stopService(new Intent(AMonitorActivity.this, CheckVersionService.class));

							ActivityStateManager.finishAll();

							if (AppUtils.hasAppWidgets(AMonitorActivity.this, WidgetProvider.class)) {
								Intent serviceIntent = new Intent(AMonitorActivity.this, WidgetUpdateStateService.class);
								serviceIntent.putExtra("isLogout", "1");
								AMonitorActivity.this.startService(serviceIntent);
							}

							// The 500 ms delay gives the logout call and the widget service start
							// time before System.exit ends the process.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.exit(0);
								}
							}, 500);
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
		} else if (v == settingText) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		} else if (v == headCarIconLayout) {
			Intent intent = new Intent(this, AccountCustomerInfoActivity.class);
			startActivity(intent);
		} else if (v == adPopLayout) {
			hideAdWindow();
		} else if (v == adWindowClose) {
			hideAdWindow();
		} else if (v == adWindowImage) {
			openAdver((Adver) v.getTag());
		}
	}

	/**
	 * Hands the device and the tab index to the detail screen through static fields rather than
	 * extras; callers use 0 for address details, 1 for track, 2 for history and 3 for settings.
	 */
	private void openMonitorDetail(int toIndex) {
		if (CarOnlineApp.bigCustomerMode) {
			if (selectedDevice != null && hasSelectedDevice) {
				Intent intent = new Intent(this, AMapMainActivityFragment.class);
				CarOnlineApp.startTab = toIndex;
				AppUtils.currentDevice = selectedDevice;
				startActivity(intent);
			}
		} else if (deviceImeis != null
				&& selectedIndex >= 0 && selectedIndex < deviceImeis.size()) {
			String imei = deviceImeis.get(selectedIndex);
			Device device = AppUtils.devicesByImei.get(imei);
			if (device != null) {
				Intent intent = new Intent(this, AMapMainActivityFragment.class);
				CarOnlineApp.startTab = toIndex;
				AppUtils.currentDevice = device;
				startActivity(intent);
			}
		}
	}

	/**
	 * Asks for a circular fence around the selected device's last position with a 30-second
	 * loading dialog; nothing happens when there is no selected device or it has no state.
	 */
	private void showFenceDialog() {
		Device device = null;

		if (deviceImeis != null && selectedIndex >= 0
				&& selectedIndex < deviceImeis.size()) {
			String imei = deviceImeis.get(selectedIndex);
			device = AppUtils.devicesByImei.get(imei);
		}

		if (device != null && device.state != null) {

			loadingDialog = LoadingDialog.create(this, "",
					getString(R.string.loading_set_fence),
					true, 30000,
					new LoadingDialog.OnDialogCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							fenceRequestId = -1;
						}

						@Override
						public void onTimeout(DialogInterface dialogInterface) {
							// 此处处理超时逻辑
							fenceRequestId = -1;
							Toast.makeText(AMonitorActivity.this,
									R.string.request_fail, Toast.LENGTH_SHORT)
									.show();
						}
					});
			// Parameters are latitude, longitude and radius joined by commas, for example
			// "22.5,113.9,200".
			String params = device.state.lat + "," + device.state.lng + ","
					+ fenceRadius;
			fenceRequestId = apiClient.addFence(CarOnlineApp.token.access_token, 1, params, 1,
					CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
		}
	}

	/**
	 * Returns the position of the current refresh interval in intervalValues, or 0 when it is not
	 * listed. Comparing Integer.valueOf with an int unboxes, so the values themselves are
	 * compared.
	 */
	private int findCurrentDeviceIndex() {
		for (int i = 0; i < intervalValues.length; i++) {
			if (Integer.valueOf(intervalValues[i]) == CarOnlineApp.monitorIntervalSeconds) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Called once the service is ready. The ad window appears only for a Chinese locale. Launcher
	 * starts skip the rest; otherwise an update check runs on boot starts or when no update info
	 * is cached, and the cached app config is applied before a fresh one is requested.
	 */
	@Override
	public void onServiceReady() {

		if (CarOnlineApp.isChineseLocale()) {
			showAdWindow();
		}

		if (!startFromLauncher) {

			if (fromBoot || CarOnlineApp.updateInfo == null) {

				// Without server time or host the method returns here, so the config request below
				// is skipped as well.
				if (CarOnlineApp.serverTime == 0 ||
						StringUtils.isEmpty(CarOnlineApp.serverHost)) {
					return;
				}

				initUpdateListener();
			}

			String json = PrefUtils.getString(
					"app_config", (String) null);
			if (json != null) {
				AppConfigs configs = new Gson().fromJson(json, AppConfigs.class);
				this.applyAppConfigs(configs);
			}

			appConfigRequestId = apiClient.requestAppConfig(LogUploadInfoFactory.create(this));
		}
	}

	/**
	 * Uploads the log at most once, and only when AppConfigChecker approves the config for the
	 * current network type; the app-wide flag stops later instances from repeating it.
	 */
	private void applyAppConfigs(AppConfigs configs) {
		if (!logUploaded && AppConfigChecker.shouldUpload(configs, NetworkUtils.getNetworkType(this))) {
			logUploaded = true;
			CarOnlineApp.logUploadPending = true;
			LogUploadInfo log = LogUploadInfoFactory.create(AMonitorActivity.this);
			log.setLocal_path(LogFileManager.getInstance().getLogPath());
			logUploadRequestId = apiClient.uploadLog(log);
		}
	}

	/**
	 * Results are matched to the stored request ids, so stale answers, such as those whose dialog
	 * was cancelled, fall through. Any exception in the handling is caught and printed.
	 */
	@Override
	public void onResult(int requestId, Result result) {

		try {
			// Status -10 is treated as a network error: the dialog closes, a toast appears, and
			// polling resumes for refresh requests.
			if (result.statusCode == -10) {
				if (loadingDialog != null)
					loadingDialog.dismiss();

				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				if (monitorRunning && (requestId == deviceListRequestId || requestId == singleStateRequestId)) {
					startDeviceTimer();
				}
				return;
			}

			if (result.statusCode == 1) {
				if (result.apiCode == 1005) {
					if (deviceListRequestId == requestId) {
						// This local shadows the field and is copied into it only when it is not
						// null.
						ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
						if (deviceStates != null) {
							this.deviceStates = deviceStates;
							// Writing back to the shared cache lets other screens read the same
							// state list.
							AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, this.deviceStates);

							// 车辆状态和车辆列表合并
							mergeDeviceStates();

							refreshMarkers();
						}

						// Restarting here resets the countdown, so the next request follows
						// monitorIntervalSeconds after this response.
						if (monitorRunning) {
							startDeviceTimer();
						}
					}

				} else if (result.apiCode == 1819) {
					if (singleStateRequestId == requestId) {

						DeviceState state = (DeviceState) result.mResult;

						if (state != null) {

							// Refreshes the big-customer selection; an invalid state at (0,0) is
							// dropped inside updateSelectedState, but the markers are still
							// redrawn.
							updateSelectedState(state);
							refreshMarkers();

							if (deviceWindowShown) {
								focusDevice(selectedDevice);
							} else {
								if (state.lat != 0 || state.lng != 0) {
									aMap
											.animateCamera(CameraUpdateFactory
													.newLatLngZoom(new LatLng(
																	state.lat, state.lng),
															mapZoom));
								}
							}

						}

						if (monitorRunning) {
							startDeviceTimer();
						}
					}

				} else if (result.apiCode == 1006) {
					String address = result.mResult.toString();

					// Both maps are keyed by the same request id that requestAddress stored.
					String imei = addressRequestImeis.get(requestId);
					LatLng latLng = addressRequestLatLngs.get(requestId);

					if (!StringUtils.isEmpty(imei)) {
						if (CarOnlineApp.bigCustomerMode) {
							if (deviceWindowShown && hasSelectedDevice) {
								selectedDevice.state.address = address;
								// Records which coordinates this address belongs to, so
								// showDeviceInfo does not geocode the same point again.
								selectedDevice.state.oldLat = latLng.latitude;
								selectedDevice.state.oldLng = latLng.longitude;

								popAddressText.setText(selectedDevice.state.address);
							}
						} else {
							Device device = AppUtils.devicesByImei.get(imei);
							if (device != null && device.state != null && device.imei.equals(imei)) {
								device.state.address = address;
								device.state.oldLat = latLng.latitude;
								device.state.oldLng = latLng.longitude;

								String curImei = deviceImeis.get(selectedIndex);

								// The popup text changes only when the window is open and the
								// answer belongs to the device selected right now.
								if (deviceWindowShown && imei.equals(curImei)) {
									popAddressText
											.setText(device.state.address);
								}
							}
						}

						if (address != null) {
							// The cache key is longitude then latitude, the same order
							// getCachedAddress uses in requestAddress.
							CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, address);
							addressRequestLatLngs.remove(requestId);
						}
					}
				} else if (result.apiCode == 1009) {
					if (requestId == fenceRequestId) {
						Toast.makeText(this,
								getString(R.string.add_fence_success),
								Toast.LENGTH_SHORT).show();
					}
				} else if (result.apiCode == 2024) {
					if (appUpdateRequestId == requestId) {
						// Returns early for an id already handled; the loading dialog and the
						// address cleanup below are skipped for that result.
						if (isRequestHandled(appUpdateRequestId)) {
							// 之前处理过该请求
							return;
						}

						handledRequestIds.add(appUpdateRequestId);

						GarroriaUpdateInfo updateInfo = (GarroriaUpdateInfo) result.mResult;

						if (updateInfo != null) {
							CarOnlineApp.updateInfo = updateInfo;

							if (updateInfo.update) {
								updateListener.onUpdateResult(0, updateInfo);
							}
						}
					}
				} else if (result.apiCode == 2283) {
					if (appConfigRequestId == requestId) {
						if (result.statusCode == 1) {
							AppConfigs configs = (AppConfigs) result.mResult;
							PrefUtils.putString("app_config",
									new Gson().toJson(configs));
							CarOnlineApp.setAppConfigs(configs);
							this.applyAppConfigs(configs);
						}
					}
				} else if (result.apiCode == 2282) {
					if (logUploadRequestId == requestId) {
						if (result.statusCode == 1) {
						}
					}
				}

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			} else {
				if (!TextUtils.isEmpty(result.errorMessage)) {
					Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT)
							.show();
				}

				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				// On a failed list or state request, the timer is started here only when
				// monitorRunning is true.
				if (result.apiCode == 1005 || result.apiCode == 1819) {
					if (monitorRunning) {
						startDeviceTimer();
					}
				}
			}

			// Reached after every branch that does not return, so an address request leaves
			// addressRequestImeis whatever its outcome.
			if (addressRequestImeis != null && addressRequestImeis.containsKey(requestId)) {
				// 地址转换请求结束，不管结果如何都从请求列表中删除
				addressRequestImeis.remove(requestId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan of the static list; id == requestId unboxes the Integer, so equal values match.
	 */
	private static boolean isRequestHandled(int requestId) {
		for (Integer id : handledRequestIds) {
			if (id == requestId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps deviceImeis in the order of subAccountDevices and drops disabled devices and expired
	 * devices never located; the list's size then decides the nav buttons and singleDevice.
	 * Big-customer mode leaves the list untouched.
	 */
	private void updateDeviceList() {
		if (!CarOnlineApp.bigCustomerMode) {
			deviceImeis.clear();

			if (subAccountDevices == null || deviceStates == null) {
				return;
			}

			for (Device d : subAccountDevices) {
				if (d != null) {
					deviceImeis.add(d.imei);
				}
			}

			// 从当前所有设备里面，剔除掉已停用或者已过期但是没有定位过的，不应该显示出来的点
			for (DeviceState s : deviceStates) {
				if (s != null && (s.getState() == 3
						|| (s.getState() == 4 && s.lat == 0 && s.lng == 0))) {
					// remove(Object) drops the first entry equal to that IMEI.
					deviceImeis.remove(s.imei);
				}
			}

			if (deviceImeis == null || deviceImeis.size() == 0 || deviceImeis.size() == 1) {
				leftNavButton.setVisibility(View.INVISIBLE);
				rightNavButton.setVisibility(View.INVISIBLE);
				singleDevice = true;
			} else {
				leftNavButton.setVisibility(View.VISIBLE);
				rightNavButton.setVisibility(View.VISIBLE);
				singleDevice = false;
			}
		}
	}


	/**
	 * Swaps in each incoming state but carries over the old address and geocoded coordinates. If
	 * the device has not moved, oldLat and oldLng still equal lat and lng, so showDeviceInfo
	 * reuses the address without a new request.
	 */
	private void mergeDeviceStates() {


		if (AppUtils.devicesByImei == null || deviceStates == null) {
			return;
		}

		for (DeviceState ds : deviceStates) {
			if (ds != null) {
				// States for IMEIs missing from the shared device map are ignored.
				if (AppUtils.devicesByImei.containsKey(ds.imei)) {
					Device device = AppUtils.devicesByImei.get(ds.imei);

					// 保持状态地址信息
					String address = "";
					double oldLat = 0.0, oldLng = 0.0;

					if (device.state != null) {
						address = device.state.address;
						oldLat = device.state.oldLat;
						oldLng = device.state.oldLng;
					}

					device.state = ds;

					device.state.address = address;
					device.state.oldLat = oldLat;
					device.state.oldLng = oldLng;
				}
			}
		}
	}

	/**
	 * Ignores null states and states at (0,0), so an invalid reply keeps the last good position.
	 * Otherwise it swaps in the new state with the old address data and mirrors it into
	 * CarOnlineApp.selectedDevice.
	 */
	private void updateSelectedState(DeviceState newSate) {
		// 判断新状态是否有效
		if (newSate == null || (newSate.lat == 0 && newSate.lng == 0)) {
			return;
		}

		// 保存状态地址信息
		String formerAddr = "";
		double former1 = 0.0, former2 = 0.0;

		DeviceState state = selectedDevice.state;
		if (state != null) {
			formerAddr = state.address;
			former1 = state.oldLat;
			former2 = state.oldLng;
		}

		selectedDevice.state = newSate;
		selectedDevice.state.address = formerAddr;
		selectedDevice.state.oldLat = former1;
		selectedDevice.state.oldLng = former2;
		CarOnlineApp.selectedDevice.state = selectedDevice.state;
	}

	/**
	 * Manual refresh: shows a 30-second loading dialog, sends a list or single-state request and
	 * stops the tick until a reply, a cancel or a timeout restarts it.
	 */
	private void refreshSelectedDevice() {

		loadingDialog = LoadingDialog.create(this, "",
				getString(R.string.loading), true,
				30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Clearing both ids makes a reply that arrives after a cancel or timeout
						// fail the id checks in onResult.
						deviceListRequestId = -1;
						singleStateRequestId = -1;
						if (monitorRunning) {
							startDeviceTimer();
						}
					}

					@Override
					public void onTimeout(DialogInterface dialogInterface) {
						// 此处处理超时逻辑
						deviceListRequestId = -1;
						singleStateRequestId = -1;
						if (monitorRunning) {
							startDeviceTimer();
						}
						Toast.makeText(AMonitorActivity.this,
								getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
					}
				});

		if (CarOnlineApp.bigCustomerMode) {
			if (hasSelectedDevice && selectedDevice != null) {

				singleStateRequestId = apiClient.requestDeviceState(CarOnlineApp.selectedDevice.imei, CarOnlineApp.account,
						CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
			}
		} else {
			deviceListRequestId = apiClient.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account,
					CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
		}

		stopDeviceTimer();
	}

	/**
	 * Stops the service, any cluster work, the receiver, the tick and location updates before the
	 * map is destroyed, and drops the pending ad-hide message.
	 */
	@Override
	protected void onDestroy() {

		if (apiClient != null) {
			apiClient.stop();
		}

		if (clusterTask != null) {
			clusterTask.cancel(true);
		}

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		stopDeviceTimer();

		if (aMap != null) {
			aMap.clear();
		}

		if (mapView != null) {
			mapView.onDestroy();
		}

		releaseLocation();

		if (handler != null) {
			handler.removeMessages(HIDE_AD_WINDOW);
		}

		super.onDestroy();
	}

	public void dismissOverlays() {
		this.hideInfoWindowMarker();
	}

	/**
	 * Resets the countdown and posts one message at once. With an interval of 10 the countdown
	 * runs 10, 9, … 1, and the message at about ten seconds finds 0 and sends the request.
	 */
	private void startDeviceTimer() {
		if (CarOnlineApp.monitorIntervalSeconds > 0) {
			refreshCountdown = CarOnlineApp.monitorIntervalSeconds;

			if (handler != null) {
				// Removing queued ticks first keeps a single tick chain, even when this is called
				// again from onResult.
				handler.removeMessages(MONITOR_REFRESH_WHAT);
				handler.sendEmptyMessage(MONITOR_REFRESH_WHAT);
			}
		}
	}

	/**
	 * Only drops queued ticks and resets the countdown; monitorRunning is left alone, so the
	 * screen-on receiver and onRestart can resume.
	 */
	private void stopDeviceTimer() {
		refreshCountdown = CarOnlineApp.monitorIntervalSeconds;

		if (handler != null) {
			handler.removeMessages(MONITOR_REFRESH_WHAT);
		}
	}

	@Override
	public void onMapLoaded() {
		// Waits 100 ms after the map loads before drawing markers and moving the camera.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshMarkers();
				moveToDevices();
			}
		}, 100);
	}

	/**
	 * Without a clicked IMEI it shows all devices. Otherwise it focuses the clicked device; when
	 * the IMEI is not in the list, it only zooms to 18 at the current centre.
	 */
	private void moveToDevices() {
		if (TextUtils.isEmpty(clickedImei)) {
			this.moveToAllDevices();
		} else {
			if (CarOnlineApp.bigCustomerMode) {
				if (hasSelectedDevice && selectedDevice != null) {
					focusDevice(selectedDevice);
				} else {
					mapZoom = 18.0f;
					aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
				}
			} else {
				for (int i = 0; i < deviceImeis.size(); i++) {
					String imei = deviceImeis.get(i);
					if (imei != null && imei.equals(clickedImei)) {
						selectedIndex = i;

						Device device = AppUtils.devicesByImei.get(imei);

						focusDevice(device);
						return;
					}
				}

				mapZoom = 18.0f;
				aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
			}
		}
	}

	// 当设备不为空的时候，让地图显示最佳状态
	private void moveToAllDevices() {

		try {
			if (CarOnlineApp.bigCustomerMode) {
				if (hasSelectedDevice && selectedDevice != null) {
					mapZoom = 18.0f;
					focusDevice(selectedDevice);
				} else {
					mapZoom = 9.0f;
					aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
				}
			} else {
				if (deviceImeis == null || deviceImeis.size() == 0) {
					selectedIndex = -1;
					mapZoom = 9.0f;
					aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
				} else {

					// 默认选择车辆列表中的第一辆车
					selectedIndex = 0;

					if (deviceImeis.size() == 1) {
						String imei = deviceImeis.get(selectedIndex);
						Device device = AppUtils.devicesByImei.get(imei);

						mapZoom = 18.0f;
						focusDevice(device);
					} else {
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						// Stays false when no device has a position, which avoids building empty
						// bounds.
						boolean valid = false;

						for (String imei : deviceImeis) {
							Device device = AppUtils.devicesByImei.get(imei);
							if (device != null && device.state != null
									&& (device.state.lat != 0 || device.state.lng != 0)) {
								valid = true;
								LatLng pos = new LatLng(device.state.lat, device.state.lng);
								builder.include(pos);
							}
						}

						if (valid) {
							LatLngBounds bounds = builder.build();
							aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes an open drawer first. Otherwise two back presses within 2000 ms stop the services and
	 * exit, while a single press only shows a hint and records its time.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (dragLayout.getStatus() != DragLayout.Status.Close) {
				dragLayout.close();
			} else {
				// 正常的后退行为
				if (SystemClock.elapsedRealtime() - lastBackTime <= 2000) {
					stopService(new Intent(this, CarOnlineAppService.class));
					stopService(new Intent(this, OfflineMapService.class));
					stopService(new Intent(this, OfflineAMapService.class));
					stopService(new Intent(this, LocationService.class));
					stopService(new Intent(this, CheckVersionService.class));

					ActivityStateManager.finishAll();

					if (AppUtils.hasAppWidgets(this, WidgetProvider.class)) {
						Intent intent = new Intent(this, WidgetUpdateStateService.class);
						intent.putExtra("isLogout", "1");
						startService(intent);
					}

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MobclickAgent.onKillProcess(AMonitorActivity.this);
							System.exit(0);
						}
					}, 500);
				} else {
					Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
					lastBackTime = SystemClock.elapsedRealtime();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	/**
	 * Binds the drawer entries. A Chinese locale shows the instructions entry; other locales show
	 * feedback and hide help and instructions. The blacklist entry appears only for lease users in
	 * a Chinese locale.
	 */
	private void initDrawerTexts() {
		// 侧滑菜单的项目
		nameText = (TextView) findViewById(R.id.tv_name);
		accountText = (TextView) findViewById(R.id.tv_account);

		serviceMerchantText = (TextView) findViewById(R.id.tv_servemerchant_info);
		serviceMerchantText.setOnClickListener(this);

		infoCenterText = (TextView) findViewById(R.id.tv_info_center);
		infoCenterText.setOnClickListener(this);

		helpAndFeedbackText = (TextView) findViewById(R.id.helpandfeedback);
		helpAndFeedbackText.setOnClickListener(this);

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

		headCarIconLayout = findViewById(R.id.headCarIconLayout);
		headCarIconLayout.setOnClickListener(this);

		carIconImage = (ImageView) findViewById(R.id.img_caricon);

		infoLayout = findViewById(R.id.infoLayout);
		infoLayout.setOnClickListener(this);

		if (CarOnlineApp.isChineseLocale()) {
			instructionsText.setVisibility(View.VISIBLE);
		} else {
			helpAndFeedbackText.setVisibility(View.GONE);

			feedbackText.setVisibility(View.VISIBLE);

			instructionsText.setVisibility(View.GONE);
		}

		// 只有租赁用户才显示
		if (CarOnlineApp.isChineseLocale() && CarOnlineApp.token != null
				&& CarOnlineApp.token.usertype == Token.UserType.LEASE) {
			blacklistText.setVisibility(View.VISIBLE);
		} else {
			blacklistText.setVisibility(View.GONE);
		}
	}

	/**
	 * Computes a compass heading from the latest accelerometer and magnetic readings.
	 */
	private void initSensors() {
		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		sensorAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMagnetic = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		mSensorEventListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magneticValues = event.values;
				}

				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					accelerometerValues = event.values;
				}

				float[] values = new float[3];
				float[] R = new float[9];
				SensorManager.getRotationMatrix(R, null, accelerometerValues,
						magneticValues);
				SensorManager.getOrientation(R, values);

				// 要经过一次数据格式的转换，转换为度
				currentDegree = (float) Math.toDegrees(values[0]);

				if (currentDegree < 0) {
					currentDegree = 360 + currentDegree;
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}
		};
	}

	private void startLocation() {
		if (locationClient != null) {
			locationClient.startLocation();
		}
	}

	private void stopLocation() {
		if (locationClient != null) {
			locationClient.stopLocation();
		}
	}

	/**
	 * 初始化定位
	 */
	private void initLocationClient() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.point6));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 100));
		myLocationStyle.strokeWidth(0.1f);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationRotateAngle(180);

		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		locationClient = new AMapLocationClient(this);
		locationClient.setLocationListener(this);
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationOption.setInterval(1000);

		locationClient.setLocationOption(locationOption);

	}

	/**
	 * Unregisters and destroys the client, then deactivate clears the map listener so no later fix
	 * is forwarded.
	 */
	private void releaseLocation() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.onDestroy();
			locationClient = null;
		}

		if (locationClient == null) {
			locationOption = null;
		}

		this.deactivate();
	}

	/**
	 * 获取imei对应的index
	 *
	 * @param imei
	 * @return index, -1表示未找到
	 */
	private int indexOfImei(String imei) {
		if (StringUtils.isEmpty(imei)) {
			return -1;
		}
		for (int index = 0; index < deviceImeis.size(); index++) {
			if (imei.equals(deviceImeis.get(index))) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Closes any open window and leaves location mode, then acts by marker type: devices are
	 * focused, clusters zoomed into and POIs shown in detail. Returning true marks the click as
	 * consumed.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		this.hideInfoWindowMarker();

		Bundle options = (Bundle) marker.getObject();
		if (options != null) {

			this.setLocationMode(false);

			String markerType = options.getString("type");

			if (markerType != null && markerType.equals("overlay_marker")) {
				String imei = options.getString("imei");

				if (CarOnlineApp.bigCustomerMode) {
					if (hasSelectedDevice && selectedDevice != null) {
						focusDevice(selectedDevice);
					}
				} else {
					// Outside big-customer mode only devices still in deviceImeis can be focused,
					// and the index is updated so the nav buttons continue from there.
					int index = indexOfImei(imei);
					if (index != -1) {
						Device device = AppUtils.devicesByImei.get(imei);
						if (device != null && device.state != null) {
							selectedIndex = index;
							focusDevice(device);
						}
					}
				}
			} else if (markerType != null && markerType.equals("overlay_cluster")) {
				ClusterDevice cluster = (ClusterDevice) options.getSerializable("cluster");
				zoomToCluster(marker.getPosition(), cluster);
			} else if (markerType != null && markerType.equals("overlay_poi")) {
				MyPoiInfo poiInfo = (MyPoiInfo) options.getSerializable("poiInfo");
				if (poiInfo != null) {
					showPoiDetail(marker.getPosition(), poiInfo);
				}
			}
		}

		return true;
	}

	/**
	 * locationModeState caches which icon is set, 3 for location and 1 for person, so the image is
	 * replaced only on a real change.
	 */
	private void setLocationMode(boolean on) {
		this.locationModeOn = on;

		if (this.locationModeOn) {
			if (locationModeState != 3) {
				locationModeState = 3;
				locationModeButton.setImageResource(R.drawable.nav_location_map);
			}
		} else {
			if (locationModeState != 1) {
				locationModeState = 1;
				locationModeButton.setImageResource(R.drawable.nav_person_map);
			}
		}
	}

	private TextView poiAddressText;
	private TextView poiNameText;
	private TextView poiPhoneText;
	private View poiDetailView;

	/**
	 * Inflates a new detail view for each tap and fills name, address and phone, hiding the phone
	 * row when it is blank after trimming.
	 */
	private void showPoiDetail(LatLng where, MyPoiInfo poiInfo) {

		if (poiInfo == null) {
			return;
		}

		poiDetailView = LayoutInflater.from(this).inflate(R.layout.poi_detail_view, null);

		poiAddressText = (TextView) poiDetailView.findViewById(R.id.addressTv);
		poiNameText = (TextView) poiDetailView.findViewById(R.id.nameTv);
		poiPhoneText = (TextView) poiDetailView.findViewById(R.id.phoneTv);

		poiNameText.setText(poiInfo.poiName.trim());
		poiAddressText.setText(poiInfo.poiAddress.trim());

		// 无电话号码时隐藏
		if (!StringUtils.isEmpty(poiInfo.poiTel.trim())) {
			poiPhoneText.setText(poiInfo.poiTel.trim());
			poiPhoneText.setVisibility(View.VISIBLE);
		} else {
			poiPhoneText.setVisibility(View.GONE);
		}

		Bundle options = new Bundle();
		options.putString("type", "overlay_poi");

		// The flags are set before showInfoWindowMarker so the fence button hides for a POI
		// window.
		poiOverlayShown = true;
		deviceWindowShown = false;

		showInfoWindowMarker(where, options);
	}

	/**
	 * Ignores null devices, missing states and (0,0); otherwise it moves the camera at the current
	 * mapZoom and opens the device window there.
	 */
	private void focusDevice(Device device) {
		if (device != null && device.state != null && (device.state.lat != 0 || device.state.lng != 0)) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(device.state.lat, device.state.lng), mapZoom));

			this.setLocationMode(false);

			deviceWindowShown = true;
			poiOverlayShown = false;

			fenceButton.setVisibility(View.VISIBLE);
			showDeviceInfo(device);


			Bundle marker = new Bundle();
			marker.putString("type", "overlay_marker");

			this.showInfoWindowMarker(new LatLng(device.state.lat, device.state.lng), marker);
		}
	}

	//// 聚合点点击：范围很小时放大到固定级别，否则缩放到能容纳所有点的范围
	private void zoomToCluster(LatLng center, ClusterDevice cluster) {

		if (cluster == null) {
			if (mapZoom < 19) {
				mapZoom = aMap.getCameraPosition().zoom + 1;
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, mapZoom));
			}
		} else {
			ArrayList<DeviceState> markers = cluster.getmMarkers();
			if (markers != null) {
				LatLngBounds bounds = boundsOf(markers);
				if (bounds != null) {

					if (AMapUtils.calculateLineDistance(bounds.northeast, bounds.southwest) < 50.0f) {
						mapZoom = 18.0f;
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, mapZoom));
					} else {
						aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
				}
			}
		}
	}

	/**
	 * Returns null for null or empty input; otherwise a box spanning the smallest and largest
	 * latitude and longitude, seeded from the state at index 0. States at (30.1,120.2) and
	 * (30.3,120.0) give a southwest corner of (30.1,120.0) and a northeast corner of (30.3,120.2).
	 */
	private LatLngBounds boundsOf(ArrayList<DeviceState> states) {
		LatLngBounds bounds = null;
		double minLat = 39.54, minLng = 116.23, maxLat = 39.54, maxLng = 116.23;

		if (states == null || states.size() == 0) {
			return bounds;
		}

		for (int i = 0; i < states.size(); i++) {
			DeviceState state = states.get(i);
			if (state == null) {
				continue;
			}

			if (i == 0) {
				minLat = maxLat = state.lat;
				minLng = maxLng = state.lng;
			} else {
				if (state.lat < minLat) {
					minLat = state.lat;
				}
				if (state.lng < minLng) {
					minLng = state.lng;
				}
				if (state.lat > maxLat) {
					maxLat = state.lat;
				}
				if (state.lng > maxLng) {
					maxLng = state.lng;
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
	 * 在信息窗中显示设备相关的一些参数
	 */
	private void showDeviceInfo(Device device) {

		this.initPopupView();

		if (device == null || device.state == null) {
			return;
		}

		popNameText.setText(device.name);

		if (TextUtils.isEmpty(device.number)) {
			popNumberText.setText("");
		} else {
			popNumberText.setText(device.number);
		}

		// 显示车辆状态文字
		if ((device.state.acc == -1
				|| device.state.acc_seconds <= 0)
				&& StringUtils.isEmpty(device.state.locationType)
				&& StringUtils.isEmpty(device.state.power)) {
			line2View.setVisibility(View.GONE);
			pldaLayout.setVisibility(View.GONE);
		} else if ((device.state.acc == -1 || device.state.acc_seconds <= 0)
				&& (StringUtils.isEmpty(device.state.locationType)
				&& !StringUtils.isEmpty(device.dev_type)
				&& device.dev_type.equals("GM08A"))) {
			line2View.setVisibility(View.GONE);
			pldaLayout.setVisibility(View.GONE);
		} else {
			line2View.setVisibility(View.VISIBLE);
			pldaLayout.setVisibility(View.VISIBLE);

			if ((StringUtils.isEmpty(device.state.locationType) && StringUtils
					.isEmpty(device.state.power))) {
				plLayout.setVisibility(View.GONE);
			} else if ((StringUtils.isEmpty(device.state.locationType) && !StringUtils
					.isEmpty(device.dev_type)
					&& device.dev_type.equals("GM08A"))) {
				plLayout.setVisibility(View.GONE);
			} else {
				plLayout.setVisibility(View.VISIBLE);

				if (StringUtils.isEmpty(device.state.locationType)) {
					locationLayout.setVisibility(View.GONE);
				} else {
					locationLayout.setVisibility(View.VISIBLE);
					popAccStateLocationText.setText(device.state.locationType);
				}

				if (StringUtils.isEmpty(device.state.power)
						|| (!StringUtils.isEmpty(device.dev_type) && device.dev_type
						.equals("GM08A"))) {
					powerLayout.setVisibility(View.GONE);
				} else {
					powerLayout.setVisibility(View.VISIBLE);
					popAccStatePowerText.setText(device.state.power);
				}
			}

			if (device.state.acc != -1 && device.state.acc_seconds > 0) {
				accLayout.setVisibility(View.VISIBLE);

				if (device.state.acc == 1) {
					popAccStateText.setText(getString(R.string.acc_open));
				} else if (device.state.acc == 0) {
					popAccStateText.setText(getString(R.string.acc_close));
				}
			} else {
				accLayout.setVisibility(View.GONE);
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// heart_time is in seconds and is multiplied by 1000 for Date, which expects milliseconds.
		String nowTime = sdf.format(new Date(device.state.heart_time * 1000L));
		popNowTimeText.setText(nowTime);

		// Running devices show their speed in km/h; stopped, offline and expired devices show the
		// duration of their seconds field; disabled devices show only the state text.
		switch (device.state.getState()) {
			case 0:
				popSpeedText.setVisibility(View.VISIBLE);
				popSpeedText.setText(device.state.speed + "km/h");
				popStateText.setText(R.string.car_state_runing2);
				break;
			case 1:
				popSpeedText.setVisibility(View.VISIBLE);
				popSpeedText.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popStateText.setText(R.string.car_state_stop2);
				break;
			case 2:
				popSpeedText.setVisibility(View.VISIBLE);
				popSpeedText.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popStateText.setText(R.string.car_state_offline2);
				break;
			case 3:
				popStateText.setText(R.string.car_state_disable2);
				break;
			case 4:
				popSpeedText.setVisibility(View.VISIBLE);
				popSpeedText.setText(TimeFormatUtils.formatDuration(this,
						device.state.seconds));
				popStateText.setText(R.string.car_state_expire2);
				break;
			default:
				break;
		}

		popAddressText.setText(device.state.address);

		if (device.state.lat == 0 && device.state.lng == 0) {
			popAddressText.setText(getString(R.string.not_positioned));
		} else {
			// Storing the new position before requesting stops repeated opens of the same point
			// from sending more requests.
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

				requestAddress(device);
			}

			// A blank address shows the placeholder until the geocode result fills it in.
			if (TextUtils.isEmpty(device.state.address)) {
				popAddressText.setText(getString(R.string.reverse));
			}
		}
	}

	/**
	 * Uses the cached address for this point when there is one; otherwise it sends a request and
	 * remembers the IMEI and coordinates under its id for onResult.
	 */
	protected void requestAddress(Device device) {

		String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
		if (StringUtils.isEmpty(address)) {
			int requestId = apiClient.requestAddress(CarOnlineApp.token.access_token,
					device.state.lng, device.state.lat,
					CarOnlineApp.account, CarOnlineApp.getMapType());
			addressRequestImeis.put(requestId, device.imei);
			addressRequestLatLngs.put(requestId, new LatLng(device.state.lat,
					device.state.lng));
		} else {
			device.state.address = address;
			popAddressText.setText(device.state.address);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		this.hideInfoWindowMarker();
	}

	/**
	 * Exact coordinate equality; false when either point is null.
	 */
	private boolean isSameLatLng(LatLng a, LatLng b) {
		if (a == null || b == null) {
			return false;
		}

		return a.latitude == b.latitude && a.longitude == b.longitude;
	}

	/**
	 * Pixel distance between the two points, truncated to an int: 120 px across and 160 px down
	 * give 200, which is not above the 200 threshold used by the caller.
	 */
	private float distanceOnScreen(MapView map, LatLng a, LatLng b) {

		if (map == null || a == null || b == null) {
			return 0f;
		}

		Projection projection = map.getMap().getProjection();
		Point pa = projection.toScreenLocation(a);
		Point pb = projection.toScreenLocation(b);
		return (int) Math.sqrt(Math.pow(pa.x - pb.x, 2) + Math.pow(pa.y - pb.y, 2));
	}

	@Override
	public void onCameraChange(CameraPosition cameraposition) {
		// Tracks the zoom while the camera is moving, so focusDevice and clustering use the level
		// the user is looking at.
		mapZoom = cameraposition.zoom;
	}

	/**
	 * From 200 states up, clusters are rebuilt after a zoom change or a pan of more than 200 px.
	 * POIs are searched again under the same conditions above zoom 15 and removed at 15 or below.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraposition) {

		if ((lastCameraPosition == null
				|| lastCameraPosition.zoom != cameraposition.zoom
				|| distanceOnScreen(mapView, lastCameraPosition.target,
				cameraposition.target) > 200.0f)
				&& deviceStates.size() >= 200) {

			refreshMarkers();
		}

		if ((lastCameraPosition == null
				|| lastCameraPosition.zoom != cameraposition.zoom
				|| cameraTarget == null
				|| distanceOnScreen(mapView, lastCameraPosition.target,
				cameraposition.target) > 200.0f)
				&& cameraposition.zoom > 15.0f) {
			searchInterestPoints();
		}

		if (interestPointMarkers != null && interestPointMarkers.size() != 0) {
			if (cameraposition.zoom <= 15.0f) {
				for (Marker m : interestPointMarkers) {
					m.remove();
				}

				interestPointMarkers.clear();

				if (poiOverlayShown) {
					this.hideInfoWindowMarker();
				}
			}
		}

		// Stored last so every check above compares against the previous finished position.
		lastCameraPosition = cameraposition;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Bundle options = (Bundle) marker.getObject();
		if (options != null) {
			String markerType = options.getString("type");

			if (markerType != null && markerType.equals("overlay_marker")) {
				return popupView;
			} else if (markerType != null && markerType.equals("overlay_cluster")) {
				return null;
			} else if (markerType != null && markerType.equals("overlay_poi")) {
				return poiDetailView;
			}
		}

		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Shared by the location button, setLocationMode and focusDevice; it only tracks which icon
	 * and mode are active.
	 */
	private boolean locationModeOn = false;
	private int locationModeState = 1;

	/**
	 * doInBackground builds the clusters off the main thread, using the map projection to place
	 * each state on screen; onPostExecute adds the markers on the main thread.
	 */
	private class ClusterTask extends AsyncTask<Void, Void, ArrayList<ClusterDevice>> {

		@Override
		protected ArrayList<ClusterDevice> doInBackground(Void... params) {
			return loadClusters(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ClusterDevice> result) {
			showClusters(result);
		}

		protected ArrayList<ClusterDevice> loadClusters(Void... params) {
			return deviceStates == null ? null
					: new ClusterBuilder(CLUSTER_RADIUS, new ClusterBuilder.ScreenProjection() {
						public Point toScreenLocation(double lat, double lng) {
							return aMap.getProjection().toScreenLocation(new LatLng(lat, lng));
						}
					}).build(deviceStates);
		}

		protected void showClusters(ArrayList<ClusterDevice> clusters) {
			AMonitorActivity.this.addClusterMarkers(clusters);
		}
	}

	/** 屏幕关闭，开启广播接收者 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				stopDeviceTimer();

			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				if (monitorRunning) {
					startDeviceTimer();
				}

			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {

		// Forwards a fix only while the map has activated this source and the fix has error code
		// 0; failed fixes leave myLocation unchanged.
		if (locationChangedListener != null && location != null) {
			if (location != null) {
				if (location.getErrorCode() == 0) {
					myLocation = location;
					locationChangedListener.onLocationChanged(location);
				}
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		locationChangedListener = listener;
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
	}

	/**
	 * rCode 0 is the success code here; the query string serves as the category that picks each
	 * marker's icon.
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果

				String category = result.getQuery().getQueryString();

				List<PoiItem> items = result.getPois();

				if (items != null && items.size() > 0) {
					for (PoiItem subItem : items) {
						this.addInterestPointMarker(subItem, category);
					}
				}
			}
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {

	}

	/**
	 * Handles the car list's result code 1638. It reloads the current sub-account's lists,
	 * redraws, then focuses the chosen IMEI at zoom 18, or without one shows all devices after a
	 * sub-account change or zooms out to 9.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CAR_LIST
				&& resultCode == 1638 && data != null) {

			if (CarOnlineApp.bigCustomerMode) {
				// In big-customer mode the old selection and its markers are cleared before the
				// new one is applied.
				clearStateMarkers();
				hasSelectedDevice = false;
				selectedDevice = null;

				this.hideInfoWindowMarker();
			}

			boolean subAccountChanged = data.getBooleanExtra("isSubAccountChange", false);
			if (subAccountChanged) {
				selectedIndex = 0;
				this.hideInfoWindowMarker();
			}

			subAccountDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
			deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
			updateDeviceList();

			refreshMarkers();

			String clickedImei = data.getStringExtra("clickedImei");

			if (!StringUtils.isEmpty(clickedImei)) {
				if (CarOnlineApp.bigCustomerMode) {
					hasSelectedDevice = true;
					selectedDevice = CarOnlineApp.selectedDevice;

					mapZoom = 18.0f;
					this.addStateMarker(selectedDevice.state);
					this.focusDevice(selectedDevice);
				} else {
					int index = indexOfImei(clickedImei);
					if (index != -1) {
						Device device = AppUtils.devicesByImei.get(clickedImei);
						if (device != null && device.state != null) {
							selectedIndex = index;

							mapZoom = 18.0f;
							focusDevice(device);
						}
					}
				}
			} else {
				hasSelectedDevice = false;
				selectedDevice = null;

				if (subAccountChanged) {
					this.moveToAllDevices();
				} else {
					mapZoom = 9.0f;
					aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Removes every device and cluster marker without redrawing; the caller decides what to add
	 * next.
	 */
	private void clearStateMarkers() {
		if (stateMarkers == null) {
			stateMarkers = new ArrayList<Marker>();
		}

		for (Marker m : stateMarkers) {
			m.remove();
		}

		stateMarkers.clear();
	}

	/**
	 * Hides any current ad, then shows each window-type ad whose picture file decodes, reporting a
	 * view with code 2. Each match overwrites the same image view, so the last one stays, and it
	 * hides after 5000 ms.
	 */
	private void showAdWindow() {

		this.hideAdWindow();

		try {
			if (AppUtils.adverList != null) {
				for (Adver adver : AppUtils.adverList) {
					if (adver.adverType == Adver.AdType.AdTypeWindow &&
							!StringUtils.isEmpty(adver.adverUrl)) {
						String file = FileNameUtils.getFileName(adver.adverUrl);
						File picFile = this.getFileStreamPath(file);

						Bitmap bitmap = BitmapFactory.decodeFile(picFile.getPath());
						if (bitmap != null) {
							apiClient.reportAdver(adver.adverId, adver.cityCode,
									CarOnlineApp.longitude,
									CarOnlineApp.latitude, "BAIDU", "BAIDU",
									2);

							adWindowImage.setTag(adver);
							adWindowImage.setImageBitmap(bitmap);
							// The configured map size overrides the image view's size only when
							// both values are non-zero.
							if (CarOnlineApp.mapWidth != 0
									&& CarOnlineApp.mapHeight != 0) {
								RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) adWindowImage
										.getLayoutParams();
								layout.width = CarOnlineApp.mapWidth;
								layout.height = CarOnlineApp.mapHeight;
								adWindowImage.setLayoutParams(layout);
							}

							adPopLayout.setVisibility(View.VISIBLE);
							handler.sendEmptyMessageDelayed(HIDE_AD_WINDOW, 5000);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are sent to the crash reporter instead of crashing the screen.
			CrashReport.postCatchedException(e);
		}
	}

	private void hideAdWindow() {

		if (handler != null) {
			handler.removeMessages(HIDE_AD_WINDOW);
		}

		if (adPopLayout != null) {
			adPopLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Ads without a usable jump URL do nothing. Otherwise it reports a click with code 1, opens
	 * AdverActivity with the ad and hides the window.
	 */
	private void openAdver(Adver adver) {
		if (adver != null) {
			String url = adver.adverJpumpUrl;
			if (!StringUtils.isEmpty(url) && !StringUtils.isBlank(url)) {
				apiClient.reportAdver(adver.adverId, adver.cityCode,
						CarOnlineApp.longitude, CarOnlineApp.latitude,
						"BAIDU", "BAIDU", 1);

				Intent intent = new Intent(this, AdverActivity.class);
				intent.putExtra("adver", adver);
				startActivity(intent);

				hideAdWindow();
			}
		}
	}

	/** 定时刷新设备状态，并处理广告窗口的隐藏 */
	private static class MonitorHandler extends Handler {

		/** 弱引用 */
		WeakReference<AMonitorActivity> activityRef;

		public MonitorHandler(AMonitorActivity activity) {
			activityRef = new WeakReference<AMonitorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			AMonitorActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == MONITOR_REFRESH_WHAT) {
					// The request goes out when the countdown reaches 0, and the countdown is then
					// reset to the interval.
					if (activity.refreshCountdown <= 0) {
						if (CarOnlineApp.bigCustomerMode) {
							if (hasSelectedDevice && selectedDevice != null) {
								activity.singleStateRequestId = activity.apiClient
										.requestDeviceState(selectedDevice.imei, CarOnlineApp.account,
												CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
							}
						} else {
							activity.deviceListRequestId = activity.apiClient.requestDeviceStates(
									CarOnlineApp.userName, CarOnlineApp.account,
									CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						}

						activity.refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
					}

					// Reschedules itself every second whether or not a request went out;
					// stopDeviceTimer or startDeviceTimer end or replace this chain.
					this.sendEmptyMessageDelayed(MONITOR_REFRESH_WHAT, 1000);
					activity.refreshCountdown--;
				} else if (msg.what == HIDE_AD_WINDOW) {
					activity.hideAdWindow();
				}
			}
		}
	}

}
