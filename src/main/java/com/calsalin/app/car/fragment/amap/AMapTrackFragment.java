/*
 * Shows one tracked device on an AMap map: it polls the device's state through DeviceService,
 * moves a rotated car marker, and extends a green track polyline with each new position. The
 * phone's own location fixes draw a red straight line to the car and show the distance.
 * TrackHandler ticks once a second and drives two countdowns, one for the state refresh and one
 * for hiding the header in full-screen mode. onCreate starts the service, screen receivers and
 * navigation listener. onCreateView must then run initMap, findViews, initTrack, initInfoWindow
 * and initLocation in that order. Service replies come back through onServiceReady and onResult,
 * which match each reply to the stored request id.
 */
package com.calsalin.app.car.fragment.amap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMapLongClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.RouteSearch.DriveRouteQuery;
import com.amap.api.services.route.RouteSearch.FromAndTo;
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener;
import com.amap.api.services.route.WalkRouteResult;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AMapFenceActivity;
import com.calsalin.app.car.activity.AlarmCategoryListActivity;
import com.calsalin.app.car.activity.CommandListWebActivity;
import com.calsalin.app.car.activity.TPanoramaActivity;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.TbHostBar;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.GeoUtils;
import com.calsalin.app.framework.util.NotificationUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.car.c.LoadingDialog.OnDialogCancelListener;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 实时跟踪
 */
@SuppressLint("NewApi")
public class AMapTrackFragment extends Fragment implements OnClickListener, AMapLocationListener,
		OnCameraChangeListener, OnInfoWindowClickListener, OnMapClickListener, OnMapLoadedListener,
		OnMapLongClickListener, OnMarkerClickListener, OnMarkerDragListener, LocationSource, AMapNaviListener,
		AMapNaviViewListener, OnPoiSearchListener, OnRouteSearchListener, DeviceService.FenceCallback {

	private final String tag = "ThirdFragment";

	/**
	 * Cached context for the whole fragment: set in onCreate and fetched again in onCreateView if
	 * still null. Dialogs, toasts, intents and the map helpers all use it.
	 */
	private Activity activity;

	private AMap map;
	/**
	 * Listener AMap hands over in activate and that deactivate clears. onLocationChanged forwards
	 * fixes to the blue location dot only while this is non-null.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	/**
	 * Created in initLocation, started in onResume, stopped in onPause, and destroyed and nulled
	 * in releaseLocation. The start and stop helpers null-check it because of this lifecycle.
	 */
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;

	private View rootView;
	private MapView mapView;

	private TextView titleView;
	private TextView intervalView;
	private TextView dropdownView;
	private TextView deviceNameView;
	private TextView gpsTimeView;
	private TextView nowTimeView;

	/**
	 * These views live inside popupView, the custom info window. findViews inflates it again on
	 * every call, so these fields always point into the newest popup instance.
	 */
	private TextView popNameView;
	private TextView popNumberView;
	private TextView popStateView;
	private TextView popAddressView;
	private TextView popSpeedView;
	private TextView popDistanceView;
	private LinearLayout accLayout;
	private LinearLayout plLayout;
	private LinearLayout pldaLayout;
	private View lineShow2View;
	private View distanceView;
	private TextView popAccStateView;
	private TextView popAccSecondsView;
	private View powerLayout;
	private View locationLayout;
	private TextView locationStateView;
	private TextView powerStateView;
	
	private ImageButton backButton;
	private ImageButton imageButton;
	private ImageButton menuButton;
	private ImageButton fullScreenBackButton;
	private ImageButton signalButton;
	private ImageButton navigationButton;
	private ImageButton navLeftButton;
	private ImageButton navRightButton;
	private ImageButton navMapButton;
	private ImageButton panoramaButton;
	private ImageView refreshIcon;
	private ImageView moveWarmIcon;
	private ZoomControlView zoomControl;

	private TextView refreshText;
	private View popupView;
	private View actionBarView;
	private View clickToOpenView;// 点击展开
	private TextView clockNumView;// 倒计时时间
	private ImageView tempView;
	/**
	 * about navi
	 */
	private NaviLatLng startPoint;
	private NaviLatLng endPoint;
	/**
	 * Single-element lists that startVoiceNavigation fills with the phone position as start and
	 * the device position as end before asking AMapNavi for a driving route.
	 */
	private ArrayList<NaviLatLng> naviStartPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> naviEndPoints = new ArrayList<NaviLatLng>();

	/**
	 * Red straight line from the phone to the device. showDistance and updateDistanceToDevice
	 * remove the previous line before adding a new one, and routeToDevice removes it before route
	 * planning.
	 */
	private Polyline routeLine;
	private UiSettings uiSettings;
	/**
	 * Interval choices as numeric strings, parsed with Integer.valueOf. showIntervalDialog treats
	 * index 0 as refresh off, whatever its value.
	 */
	private String[] intervalValues;
	/**
	 * What codes TrackHandler handles: MSG_REFRESH for the refresh countdown and MSG_AUTO_HIDE for
	 * the full-screen countdown. It also accepts codes 11 and 12, which hide and show the map
	 * view.
	 */
	protected static final int MSG_REFRESH = 2;
	protected static final int MSG_AUTO_HIDE = 11111;
	/**
	 * The flat car marker. The flat flag is how getInfoWindow and onMarkerClick tell it apart from
	 * the non-flat start marker and POI markers. onMarkerClick may set it to null.
	 */
	private Marker deviceMarker;
	private boolean marker_clicked;

	/**
	 * Rotated car icon rebuilt on every state reply. onDestroy recycles the last one.
	 */
	private Bitmap carBitmap;

	private PopupWindow menuPopup;

	/**
	 * Same object as AppUtils.currentDevice when onCreate runs. If that is null or has no state,
	 * onCreate returns before the wake lock and the service are created.
	 */
	private Device device;
	protected DeviceService deviceService;

	/**
	 * TrackHandler created in initTrack. startRefresh, stopRefresh and the auto-hide helpers
	 * null-check it, so calling them earlier does nothing.
	 */
	private Handler handler;
	private ScreenOnOffReceiver screenReceiver;

	private LoadingDialog loadingDialog;

	protected WakeLock wakeLock;
	/**
	 * Starts false. initTrack flips it, so it becomes true whenever the saved interval is above
	 * zero. The menu and the interval dialog toggle it later, and it gates the wake lock and the
	 * restart in onResume.
	 */
	private boolean refreshEnabled = false;
	private boolean refreshPaused;
	private boolean trafficEnabled;

	/**
	 * 0 means the camera follows the car, 1 means it was last moved to the phone's position.
	 * onResult recenters on an off-screen car only in mode 0.
	 */
	private int locateMode = 0;
	private DriveRouteResult driveResult;
	private RouteSearch routeSearch;
	private boolean routeMode;
	/**
	 * Written by showDistance and then applied to popDistanceView through runOnUiThread.
	 */
	private String distanceText = "";

	private PoiSearch poiSearch;
	private Query poiQuery;
	private PoiResult poiResult;
	private List<PoiItem> poiItems;
	private PoiOverlay poiOverlay;
	private Marker popMarker;

	private IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	private IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

	/**
	 * Id of the outstanding device-state request. The dialog's timeout and cancel set it back to
	 * -1, and onResult handles a state reply only when its id equals this value.
	 */
	private int stateRequestId = -1;
	private int fenceRequestId = -1;
	private Fence fence;

	/**
	 * Seconds left before TrackHandler sends the next state request. startRefresh and stopRefresh
	 * reset it to CarOnlineApp.trackInterval, and each MSG_REFRESH tick decrements it.
	 */
	private int refreshCountdown = CarOnlineApp.trackInterval;
	/**
	 * Auto-hide countdown that starts from hideDelay. TrackHandler hides the header when it
	 * reaches 4 and reloads it from hideDelay when it reaches 3.
	 */
	private int hideCountdown = 10;
	private int hideDelay = 10;
	private List<Marker> poiMarkers = new ArrayList<Marker>();
	/**
	 * 0 for the normal map and 1 for satellite, toggled by the nav_map button.
	 */
	private int mapType = 0;
	/**
	 * Points not yet drawn, plus the last drawn point. After each polyline is added the list is
	 * cut back to its last point, so the next segment starts where the previous one ended. onStop
	 * sets it to null, and the drawing code creates it again when needed.
	 */
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
	/**
	 * Makes the movement notification fire once per running period. Any non-running state in
	 * updateDevice clears it, so the next running state notifies again.
	 */
	private boolean warnSent = false;
	private int addressRequestId = -1;
	/**
	 * Latest valid phone fix. It stays null until the location client delivers a fix with error
	 * code 0, and routing, navigation and distance code all skip work while it is null.
	 */
	private LatLng myLatLng = null;
	private LatLng deviceLatLng = null;
	/**
	 * Where the car was when the screen opened. refreshDeviceMarker redraws the start marker here
	 * after it clears the map.
	 */
	private LatLng initialLatLng = null;

	/**
	 * Makes onLocationChanged animate to the car exactly once, on the first callback, even when
	 * that fix failed.
	 */
	private boolean firstLocate = true;
	/**
	 * Read by onPoiSearched to pick the marker icon: 0 gives the gas icon, any other value the
	 * repair icon.
	 */
	private int poiType;

	private boolean needRecenter;// 是否需要重新设置视角为车辆当前位置
	/**
	 * One PolylineOptions object shared by refreshDeviceMarker and onResult. addAll appends to its
	 * point list, so each polyline added from it contains every point appended so far. Whichever
	 * path creates it first sets the width, 6 or 8.
	 */
	private PolylineOptions trackOptions;
	private boolean headerVisible = true;
	private CameraPosition cameraPosition;
	/**
	 * Maps an address request id to the coordinates that were asked for, so onResult can cache the
	 * reply under those coordinates.
	 */
	private SparseArray<LatLng> pendingAddresses = new SparseArray<LatLng>();

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public AMapTrackFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();

		// On re-creation everything below is skipped, so the service, wake lock and receivers
		// exist only for a fresh start. onCreateView likewise returns no view in that case.
		if (savedInstanceState != null)
			return;
		HashMap<String, String> eventFrom = new HashMap<String, String>();
		eventFrom.put("ev_function", "高德地图追踪");
		MobclickAgent.onEvent(activity, "ev_function", eventFrom);

		GeoUtils.init(activity);
		ActivityStateManager.register(activity);
		PrefUtils.init(activity);

		device = AppUtils.currentDevice;
		if (device == null || device.state == null)
			return;

		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// The screen-dim wake lock keeps the display on while auto-refresh runs. onStart and the
		// menu toggle acquire it only when refresh is enabled, and onPause and the menu toggle
		// release it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		// 开启服务
		deviceService = new DeviceService(activity.getApplicationContext(), this);
		// The service calls back on onServiceReady and onResult, which this fragment implements as
		// DeviceService.FenceCallback.
		deviceService.start();

		screenReceiver = new ScreenOnOffReceiver();
		MobclickAgent.onEvent(activity, "ev_track");

		// 注册监听
		activity.registerReceiver(screenReceiver, screenOffFilter);
		activity.registerReceiver(screenReceiver, screenOnFilter);
		// 开启追踪服务
		TrackManager.getInstance(activity).start();
		// Route calculations started by startVoiceNavigation come back through
		// onCalculateRouteSuccess and onCalculateRouteFailure. onDestroy removes this listener.
		AMapNavi.getInstance(activity).setAMapNaviListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null)
			return null;
		// 防止重复inflate
		if (rootView == null) {
			// rootView is kept across calls to onCreateView, so the layout is inflated only once
			// per fragment instance.
			rootView = inflater.inflate(R.layout.activity_track_amap, null);
		}
		mapView = (MapView) rootView.findViewById(R.id.map_view);
		// Starts forwarding the MapView lifecycle. onResume, onPause, onSaveInstanceState and
		// onDestroy forward the remaining steps.
		mapView.onCreate(savedInstanceState);

		if (activity == null) {
			activity = getActivity();
		}
		// Order matters here. initMap must run before findViews, which passes map to the zoom
		// control, and before initInfoWindow, which adds markers. findViews must run before
		// initTrack and initInfoWindow, which write into the views it binds.
		initMap();
		findViews(rootView);
		initTrack();
		initInfoWindow();
		initLocation();
		if (StringUtils.isEmpty(popDistanceView.getText().toString()))
			popDistanceView.setText(R.string.cacu_distance);
		// Restores the traffic-layer choice that the nav_signal button saves under the same
		// preference key.
		trafficEnabled = PrefUtils.getBoolean("nav_signal_amap", false);
		setTrafficIcon(trafficEnabled);
		map.setTrafficEnabled(trafficEnabled);
		return rootView;
	}

	/**
	 * Binds the header views and builds a fresh info-window popup. getInfoWindow calls it on every
	 * redraw, so click listeners and popup fields are set again each time.
	 */
	private void findViews(View view) {
		zoomControl = (ZoomControlView) view.findViewById(R.id.zoomControl);
		zoomControl.setMap(map);
		popupView = LayoutInflater.from(activity).inflate(R.layout.popup_layout_new, null);
		popNameView = (TextView) popupView.findViewById(R.id.pop_name);
		popNumberView = (TextView) popupView.findViewById(R.id.pop_number);
		popStateView = (TextView) popupView.findViewById(R.id.pop_state);
		popAddressView = (TextView) popupView.findViewById(R.id.pop_address);
		popSpeedView = (TextView) popupView.findViewById(R.id.pop_speed);
		distanceView = popupView.findViewById(R.id.distance);
		popDistanceView = (TextView) popupView.findViewById(R.id.pop_distance);
		accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
		popAccStateView = (TextView) popupView.findViewById(R.id.pop_acc_state);
		popAccSecondsView = (TextView) popupView.findViewById(R.id.pop_acc_seconcds);
		lineShow2View = popupView.findViewById(R.id.line_show2);
		// A visibility of 0 is View.VISIBLE.
		lineShow2View.setVisibility(0);

		pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
		plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
		pldaLayout.setVisibility(0);
		plLayout.setVisibility(0);

		powerLayout = popupView.findViewById(R.id.power_ll);
		locationLayout = popupView.findViewById(R.id.location_ll);
		locationStateView = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
		powerStateView = (TextView) popupView.findViewById(R.id.pop_acc_state_power);

		distanceView.setVisibility(0);

		deviceNameView = (TextView) view.findViewById(R.id.device_name);
		gpsTimeView = (TextView) view.findViewById(R.id.gps_time);
		nowTimeView = (TextView) popupView.findViewById(R.id.nowTimeTv);

		// An acc value of -1 means the ACC row has nothing to show. Otherwise the row appears only
		// when acc_seconds is positive.
		if (device != null && device.state != null && device.state.acc != -1) {
			if (device.state.acc_seconds > 0)
				accLayout.setVisibility(View.VISIBLE);
			else
				accLayout.setVisibility(View.GONE);
		} else {
			accLayout.setVisibility(View.GONE);
		}

		actionBarView = view.findViewById(R.id.actionbar);
		clickToOpenView = view.findViewById(R.id.clickToOpen);
		clickToOpenView.setVisibility(View.VISIBLE);
		clockNumView = (TextView) view.findViewById(R.id.showclockNum);
		clockNumView.setOnClickListener(this);
		tempView = (ImageView) view.findViewById(R.id.tempTv);
		tempView.setOnClickListener(this);

		navLeftButton = (ImageButton) view.findViewById(R.id.nav_left);
		navLeftButton.setOnClickListener(this);
		navRightButton = (ImageButton) view.findViewById(R.id.nav_right);
		navRightButton.setOnClickListener(this);
		navMapButton = (ImageButton) view.findViewById(R.id.nav_map);
		navMapButton.setOnClickListener(this);
		intervalView = (TextView) view.findViewById(R.id.interval);
		dropdownView = (TextView) view.findViewById(R.id.dropdown);
		dropdownView.setOnClickListener(this);

		titleView = (TextView) view.findViewById(R.id.title_text);
		titleView.setText(device.name);

		signalButton = (ImageButton) view.findViewById(R.id.nav_signal);
		signalButton.setOnClickListener(this);

		imageButton = (ImageButton) view.findViewById(R.id.image_button);
		imageButton.setVisibility(View.INVISIBLE);
		imageButton.setBackgroundResource(R.drawable.icon_9);
		imageButton.setOnClickListener(this);

		backButton = (ImageButton) view.findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);

		fullScreenBackButton = (ImageButton) view.findViewById(R.id.leftBackButton);
		fullScreenBackButton.setOnClickListener(this);

		navigationButton = (ImageButton) view.findViewById(R.id.navigationBtn);
		navigationButton.setOnClickListener(this);

		menuButton = (ImageButton) view.findViewById(R.id.right_button);
		menuButton.setVisibility(View.GONE);
		menuButton.setBackgroundResource(R.drawable.btn_right_menu);
		menuButton.setOnClickListener(this);
	}

	/**
	 * The map and its UiSettings are fetched only once, but the route search and all listeners are
	 * set up on every call. The built-in zoom buttons are turned off because ZoomControlView takes
	 * their place.
	 */
	private void initMap() {
		if (map == null) {
			map = mapView.getMap();
			uiSettings = map.getUiSettings();
		}
		routeSearch = new RouteSearch(activity);
		routeSearch.setRouteSearchListener(this);
		uiSettings.setZoomControlsEnabled(false);
		map.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setCompassEnabled(true);
		map.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		map.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		map.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		map.setOnMapClickListener(this);// 对amap添加单击地图事件监听器
		map.setOnMapLongClickListener(this);
		map.setOnCameraChangeListener(this);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setRotateGesturesEnabled(true);
	}

	/**
	 * Reads the interval choices, creates the handler, and starts the countdown if an interval
	 * above zero is saved. With no interval, the countdown label is hidden and the dropdown shows
	 * the auto-refresh-off text.
	 */
	protected void initTrack() {

		intervalValues = getResources()
				.getStringArray(R.array.entryvalues_list_preference_monitor_interval);
		handler = new TrackHandler(this);

		if (CarOnlineApp.trackInterval > 0) {
			// refreshEnabled is still false here, so this toggle always turns it on and starts
			// refreshing.
			refreshEnabled = !refreshEnabled;
			if (refreshEnabled)
				startRefresh();
			else
				stopRefresh();
		} else {
			intervalView.setVisibility(View.GONE);
			dropdownView.setText(R.string.auto_refresh_close);
		}
		panoramaButton = (ImageButton) rootView.findViewById(R.id.panorama_ib);
		panoramaButton.setVisibility(View.VISIBLE);
		panoramaButton.setOnClickListener(this);
	}

	/**
	 * Centers the map on the car at zoom 17. It adds a non-flat start marker and the flat car
	 * marker, then opens the car's info window so the custom popup shows at once.
	 */
	private void initDeviceMarker() {
		deviceLatLng = new LatLng(device.state.lat, device.state.lng);
		initialLatLng = deviceLatLng;
		map.moveCamera(CameraUpdateFactory.changeLatLng(deviceLatLng));
		map.moveCamera(CameraUpdateFactory.zoomTo(17));

		// 初始设备位置点
		map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(deviceLatLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz1)));
		// Seeds the track with the start point so the first green segment begins there.
		trackPoints.add(deviceLatLng);

		MarkerOptions options = new MarkerOptions();
		options.anchor(0.5f, 0.5f).position(deviceLatLng).title("").snippet(" ").draggable(false)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4));
		options.setFlat(true);
		deviceMarker = map.addMarker(options);

		deviceMarker.showInfoWindow();
	}

	// 清屏后重画设备位置
	private void refreshDeviceMarker() {
		// clear removes everything drawn on the map, including the route overlay, the red line and
		// any POI markers, so only the start marker, the car and the track are rebuilt below.
		map.clear();
		deviceLatLng = new LatLng(device.state.lat, device.state.lng);
		// 初始设备位置点
		map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(initialLatLng)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz1)));
		map.moveCamera(CameraUpdateFactory.changeLatLng(deviceLatLng));
		map.moveCamera(CameraUpdateFactory.zoomTo(17));
		// trackPoints is null after onStop.
		if (trackPoints == null)
			trackPoints = new ArrayList<LatLng>();
		try {
			trackPoints.add(deviceLatLng);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MarkerOptions options = new MarkerOptions();
		options.anchor(0.5f, 0.5f).position(deviceLatLng).title("").snippet(" ").perspective(true).draggable(false)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4));// 标记物
		options.setFlat(true);
		deviceMarker = map.addMarker(options);
		deviceMarker.showInfoWindow();

		if (trackOptions == null)
			trackOptions = new PolylineOptions().width(6).color(Color.argb(255, 0, 255, 0)).geodesic(true);
		trackOptions.addAll(trackPoints);

		try {
			// A polyline needs at least two points. Once drawn, the list keeps only its last point
			// as the anchor for the next segment.
			if (trackPoints != null && trackPoints.size() > 1) {
				map.addPolyline(trackOptions);

				LatLng lastPoint = trackPoints.get(trackPoints.size() - 1);
				trackPoints.clear();
				trackPoints.add(lastPoint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动导航
	 */
	private void startVoiceNavigation() {
		// Nothing happens until both the phone fix and the car position are known. The route
		// result arrives in onCalculateRouteSuccess or onCalculateRouteFailure, and both dismiss
		// the dialog created below.
		if (myLatLng != null && deviceLatLng != null) {
			startPoint = new NaviLatLng(myLatLng.latitude, myLatLng.longitude);
			endPoint = new NaviLatLng(deviceLatLng.latitude, deviceLatLng.longitude);
			// The start and end lists are cleared first, so each tap uses only the current pair.
			naviStartPoints.clear();
			naviEndPoints.clear();
			naviStartPoints.add(startPoint);
			naviEndPoints.add(endPoint);
			AMapNavi.getInstance(activity).calculateDriveRoute(naviStartPoints, naviEndPoints, null,
					AMapNavi.DrivingDefault);

			// The dialog times out after 30000 ms. Its callbacks are empty, so timing out or
			// cancelling only closes it.
			loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.warm_amap), true, 30000,
					new OnDialogCancelListener() {

						@Override
						public void onTimeout(DialogInterface dialog) {
						}

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
		}
	}

	/**
	 * 快捷查找时
	 */
	private void searchNearby(Device mdevice, String searchText) {
		// Asks for the first page of up to 10 POIs for the given text around the device, within a
		// 2000 m circle. The result goes to onPoiSearched, which ignores any result whose query is
		// no longer poiQuery.
		poiQuery = new Query(searchText, "汽车", "");
		poiQuery.setPageSize(10);
		poiQuery.setPageNum(0);
		LatLonPoint lp = new LatLonPoint(mdevice.state.lat, mdevice.state.lng);
		if (lp != null) {
			poiSearch = new PoiSearch(activity, poiQuery);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new SearchBound(lp, 2000, true));
			poiSearch.searchPOIAsyn();
		}
	}

	/**
	 * 初始化弹出窗
	 */
	private void initInfoWindow() {
		initDeviceMarker();

		map.setInfoWindowAdapter(new InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				View infoWindow = null;
				// Re-inflates the popup before each use, so the returned view is a new instance
				// filled by updateDevice just below.
				findViews(rootView);
				if (marker != null) {
					if (!marker.isFlat())
						return null;
				}
				if (deviceMarker != null && marker.equals(deviceMarker) && marker.isFlat()) {
					// Remembered so that onResult can still move the car icon after onMarkerClick
					// has set deviceMarker to null.
					selectedMarker = deviceMarker;
					updateDevice(device);
					infoWindow = popupView;
				}

				return infoWindow;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});
	}

	/**
	 * The map's location layer uses this fragment as its LocationSource. A separate
	 * AMapLocationClient in high-accuracy mode produces a fix every 1000 ms, and onLocationChanged
	 * passes each good fix on to the layer's listener. The client is only configured here;
	 * onResume starts it.
	 */
	private void initLocation() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.point6));// 设置小蓝点的图标样式
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 100));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
		map.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的style
		map.setMyLocationRotateAngle(180);
		map.setLocationSource(this);// 设置定位监听
		map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		locationClient = new AMapLocationClient(activity);
		locationOption = new AMapLocationClientOption();
		// 设置定位监听
		locationClient.setLocationListener(this);
		// 设置为高精度定位模式
		locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy).setInterval(1000);
		// 设置定位参数
		locationClient.setLocationOption(locationOption);
	}

	/**
	 * Unregisters and destroys the client, then drops the layer's listener through deactivate so
	 * no later fix reaches the map.
	 */
	private void releaseLocation() {
		if (null != locationClient) {
			locationClient.unRegisterLocationListener(this);
			/**
			 * 销毁掉定位
			 */
			locationClient.onDestroy();
			locationClient = null;
		}
		if (locationClient == null) {
			locationOption = null;
		}
		deactivate();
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
	 * Needs both positions. It removes the straight red line, restarts the refresh countdown, and
	 * starts an asynchronous driving-route search whose answer arrives in onDriveRouteSearched.
	 */
	private void routeToDevice() {
		if (myLatLng != null && deviceLatLng != null) {
			LatLonPoint start = GeoUtils.toLatLonPoint(myLatLng);
			LatLonPoint end = GeoUtils.toLatLonPoint(deviceLatLng);
			if (popDistanceView.getText().toString().equals("") || popDistanceView.getText().toString() == null)
				popDistanceView.setText(R.string.cacu_distance);
			if (routeLine != null)
				routeLine.remove();
			startRefresh();
			calculateRoute(start, end);
		}
	}

	/**
	 * 计算两点之间最合适路线
	 */
	public void calculateRoute(LatLonPoint start, LatLonPoint end) {
		// The answer goes to onDriveRouteSearched through the listener set in initMap.
		FromAndTo ft = new FromAndTo(start, end);
		DriveRouteQuery query = new DriveRouteQuery(ft, 2, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
	}

	/**
	 * Stops both countdowns, the wake lock and location updates. refreshEnabled keeps its value,
	 * so onResume can pick up where it left off.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopRefresh();
		stopAutoHide();
		mapView.onPause();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		stopLocation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		if (refreshEnabled)
			startRefresh();
		startAutoHide();
		startLocation();

	}

	/**
	 * 显示上下文菜单
	 */
	private void showMenu(View v) {
		View view = activity.getLayoutInflater().inflate(R.layout.layout_popup_menu_track, null);

		LinearLayout nav_refresh = (LinearLayout) view.findViewById(R.id.item_refresh);
		LinearLayout nav_fence = (LinearLayout) view.findViewById(R.id.item_fence);
		refreshIcon = (ImageView) view.findViewById(R.id.img_fresh);
		refreshText = (TextView) view.findViewById(R.id.tv_refresh);
		moveWarmIcon = (ImageView) view.findViewById(R.id.move_warm);

		// When no interval is set, the refresh label keeps its layout text.
		if (CarOnlineApp.trackInterval > 0) {
			if (refreshEnabled)
				refreshText.setText(R.string.refresh_off);
			else
				refreshText.setText(R.string.refresh_on);
		}
		if (CarOnlineApp.moveWarm)
			moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
		else
			moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
		View alarmView = view.findViewById(R.id.item_alarm);
		alarmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AlarmCategoryListActivity.class);
				intent.putExtra("FILTER", "dev");
				intent.putExtra("IMEI", device.imei);
				startActivity(intent);
				if (menuPopup != null && menuPopup.isShowing())
					menuPopup.dismiss();
			}
		});

		/**
		 * 指令
		 */
		View itemCmd = view.findViewById(R.id.item_cmd);
		itemCmd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State 2 is the same value updateDevice shows as offline, so commands are refused
				// for an offline device.
				if (device.state.getState() == 2) {
					Toast.makeText(activity, activity.getString(R.string.device_is_offline), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(activity, CommandListWebActivity.class);
					intent.putExtra("DEVICE", device);
					startActivity(intent);
				}
				if (menuPopup != null && menuPopup.isShowing())
					menuPopup.dismiss();
			}
		});

		/**
		 * 在线移动提醒
		 */
		View item_move_warm = view.findViewById(R.id.item_move_warm);
		item_move_warm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// CarOnlineApp.moveWarm is app-wide, so the choice applies beyond this screen.
				// updateDevice reads it to decide on the movement notification.
				if (!CarOnlineApp.moveWarm) {
					moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
					CarOnlineApp.moveWarm = true;
					Toast.makeText(activity, activity.getString(R.string.device_move_warm), Toast.LENGTH_SHORT).show();
				} else {
					moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
					CarOnlineApp.moveWarm = false;
					Toast.makeText(activity, activity.getString(R.string.device_move_warm_off), Toast.LENGTH_SHORT)
							.show();
				}
				if (menuPopup != null && menuPopup.isShowing())
					menuPopup.dismiss();
			}
		});
		/**
		 * 自动刷新
		 */
		nav_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning refresh on takes the wake lock and restarts the countdown; turning it
				// off releases the lock and removes pending ticks. Without a saved interval, only
				// a toast is shown.
				if (CarOnlineApp.trackInterval > 0) {
					refreshEnabled = !refreshEnabled;
					if (refreshEnabled) {
						if (wakeLock != null && !wakeLock.isHeld())
							wakeLock.acquire();
						Toast.makeText(activity, R.string.refresh_on, Toast.LENGTH_SHORT).show();
						refreshPaused = false;
						startRefresh();
					} else {
						if (wakeLock != null && wakeLock.isHeld())
							wakeLock.release();
						Toast.makeText(activity, R.string.refresh_off, Toast.LENGTH_SHORT).show();
						refreshPaused = true;
						stopRefresh();
					}

				} else {
					Toast.makeText(activity, R.string.auto_refresh_close, Toast.LENGTH_SHORT).show();
				}
				if (menuPopup != null && menuPopup.isShowing())
					menuPopup.dismiss();
			}
		});

		nav_fence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AMapFenceActivity.class);
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);
				if (menuPopup != null && menuPopup.isShowing())
					menuPopup.dismiss();
			}
		});

		if (device.efence_support) {
			nav_fence.setVisibility(View.VISIBLE);
		} else {
			nav_fence.setVisibility(View.GONE);
		}

		menuPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		menuPopup.setTouchable(true);
		menuPopup.setOutsideTouchable(true);
		// A background drawable is set so that the outside-touchable popup closes on outside taps
		// on older Android versions.
		menuPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		menuPopup.showAsDropDown(v);
	}

	/**
	 * 开始自动刷新
	 */
	private void startRefresh() {
		// Reloads the countdown, drops any pending tick and sends one at once, so only one tick
		// loop runs. With an interval of 10, the ticks show 10 down to 1 and the request goes out
		// on the 11th tick, 10 s later.
		if (CarOnlineApp.trackInterval > 0) {
			refreshCountdown = CarOnlineApp.trackInterval;
			if (handler != null) {
				handler.removeMessages(MSG_REFRESH);
				handler.sendEmptyMessage(MSG_REFRESH);
			}
		}
	}

	/**
	 * 暂停自动刷新
	 */
	private void stopRefresh() {
		// Reloads the countdown even when the interval is 0, so a later startRefresh starts from a
		// full count.
		refreshCountdown = CarOnlineApp.trackInterval;
		if (handler != null)
			handler.removeMessages(MSG_REFRESH);
	}

	private void startAutoHide() {
		// The auto-hide countdown runs only in full-screen mode. Otherwise any pending tick is
		// cancelled.
		if (CarOnlineApp.fullScreen) {
			hideCountdown = hideDelay;
			if (handler != null) {
				handler.removeMessages(MSG_AUTO_HIDE);
				handler.sendEmptyMessage(MSG_AUTO_HIDE);
			}
		} else {
			if (handler != null)
				handler.removeMessages(MSG_AUTO_HIDE);
		}
	}

	// 取消无操作时隐藏状态栏、地址栏的倒计时
	private void stopAutoHide() {
		hideCountdown = hideDelay;
		if (handler != null)
			handler.removeMessages(MSG_AUTO_HIDE);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopRefresh();
		stopAutoHide();
		// Drops the unsent track points. The next state reply creates a new list, so its segment
		// does not connect to points collected before the stop.
		if (trackPoints != null)
			trackPoints = null;
	}

	/**
	 * 立即刷新
	 * 
	 */
	private void refreshNow() {
		// On timeout or cancel the pending id is cleared, so a late reply is ignored. stopRefresh
		// pauses the countdown until onResult restarts it, if refresh is enabled.
		loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.loading), true, 30000,
				new OnDialogCancelListener() {

					@Override
					public void onTimeout(DialogInterface dialog) {
						stateRequestId = -1;
						Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						stateRequestId = -1;
					}
				});

		// Asks for the state of this one device. The reply is matched by stateRequestId in
		// onResult under apiCode 1003.
		stateRequestId = deviceService.requestDeviceStates(new String[] { device.imei }, CarOnlineApp.account,
				CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
		stopRefresh();
	}

	@Override
	public void onDestroy() {
		// Teardown runs in this order: receiver, POI list, car bitmap, service, countdown,
		// vibration, navi listener, map overlays, MapView, then the location client. Errors while
		// removing the navi listener are ignored so the rest still runs.
		if (activity != null && screenReceiver != null)
			activity.unregisterReceiver(screenReceiver);
		if (poiMarkers != null)
			poiMarkers.clear();
		if (carBitmap != null) {
			if (!carBitmap.isRecycled())
				carBitmap.recycle();
		}
		if (deviceService != null)
			deviceService.stop();
		stopRefresh();
		NotificationUtils.cancelVibration();
		try {
			AMapNavi.getInstance(activity).removeAMapNaviListener(this);
		} catch (Exception e) {
		}
		if (map != null) {
			map.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		releaseLocation();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The wake lock is taken again only if auto-refresh is on.
		if (wakeLock != null && !wakeLock.isHeld() && refreshEnabled)
			wakeLock.acquire();

		if (CarOnlineApp.currentDevice != null) {
			Device mdevice = CarOnlineApp.currentDevice;
			// When the app's current device is still the same device (same imei) but its name,
			// number or phone changed, these fields are copied over and the popup is repainted.
			if (mdevice != null && device.imei.equals(mdevice.imei)) {
				if (!device.name.equals(mdevice.name) || !device.number.equals(mdevice.number)
						|| !device.phone.equals(mdevice.phone)) {
					device.name = mdevice.name;
					device.number = mdevice.number;
					device.phone = mdevice.phone;
					updateDevice(mdevice);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * POI 信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// An rCode other than 0, or a missing result or query, is ignored. So is a result for an
		// earlier query, because poiQuery always points at the latest search.
		if (rCode != 0 || result == null || result.getQuery() == null)
			return;
		if (!result.getQuery().equals(poiQuery)) {
			return;
		}
		poiResult = result;
		poiItems = poiResult.getPois();
		if (poiItems != null && poiItems.size() > 0) {
			poiOverlay = new PoiOverlay(map, poiItems);
			for (int i = 0; i < poiItems.size(); i++)// 判断网点类型
			{
				PoiItem poiItem = poiOverlay.getPoiItem(i);
				LatLonPoint point = poiItem.getLatLonPoint();
				LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
				String snippetPhone = "";
				// A phone number, when present, goes on its own line under the snippet in the
				// default info window.
				String phoneString = poiItem.getTel();
				if (phoneString.equals(""))
					snippetPhone = "";
				else
					snippetPhone = "\n" + phoneString;
				int res;
				if (poiType == 0)
					res = R.drawable.ic_gas; // marker图
				else
					res = R.drawable.ic_car_fix;
				if (map != null) {
					// POI markers are non-flat, so tapping one never replaces the car popup. They
					// are kept in poiMarkers until onDestroy clears the list.
					Marker newMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng)
							.title(poiItem.getTitle()).snippet(poiItem.getSnippet() + snippetPhone)
							.icon(BitmapDescriptorFactory.fromResource(res)));
					poiMarkers.add(newMarker);
				}
			}
		}
	}

	/**
	 * POI 信息查询回调方法
	 */
	@Override
	public void onPoiItemSearched(PoiItem item, int rCode) {
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Only when zoomed in past level 13 does a finished camera move clear the marker-click
		// flag, and the recenter flag if the car marker exists.
		if (map.getCameraPosition().zoom > 13) {
			if (marker_clicked)
				marker_clicked = false;
			if (refreshPaused) {
			}
			if (needRecenter) {
				if (deviceMarker != null) {
					needRecenter = false;
				}
			}
		}
	}

	/**
	 * Converts the middle pixel of the whole display, not of the map view, into map coordinates.
	 */
	private LatLng getMapCenter() {
		int x = getResources().getDisplayMetrics().widthPixels;
		int y = getResources().getDisplayMetrics().heightPixels;
		Point center = new Point(x / 2, y / 2);
		return map.getProjection().fromScreenLocation(center);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// A tap on the map hides the info windows of the car marker and popMarker, through the
		// same method that info-window clicks use.
		if (deviceMarker != null)
			onInfoWindowClick(deviceMarker);
		if (popMarker != null)
			onInfoWindowClick(popMarker);
	}

	/**
	 * 搜索周边
	 */
	private void searchNearby(LatLng latLng, String key) {
		// Same search as the device overload, but around any point and within a 1000 m circle.
		poiQuery = new Query(key, "汽车", "");
		poiQuery.setPageSize(10);
		poiQuery.setPageNum(0);
		LatLonPoint lp = new LatLonPoint(latLng.latitude, latLng.longitude);
		if (lp != null) {
			poiSearch = new PoiSearch(activity, poiQuery);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new SearchBound(lp, 1000, true));
			poiSearch.searchPOIAsyn();
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int errorCode) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		// An errorCode of 0 means success. The first path is drawn as a driving overlay and the
		// camera is fitted to it. Codes 27 and 32 show the network and key error strings; any
		// other code shows the generic error. On failure the loading dialog is left to its own
		// timeout.
		if (errorCode == 0) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					driveResult = result;

					DrivePath drivePath = driveResult.getPaths().get(0);
					DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(activity, map, drivePath,
							driveResult.getStartPos(), driveResult.getTargetPos());
					drivingRouteOverlay.removeFromMap();
					drivingRouteOverlay.addToMap();
					drivingRouteOverlay.zoomToSpan();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} else {
					Toast.makeText(activity, activity.getString(R.string.no_result), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(activity, activity.getString(R.string.no_result), Toast.LENGTH_SHORT).show();
			}
		} else if (errorCode == 27) {
			Toast.makeText(activity, activity.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
		} else if (errorCode == 32) {
			Toast.makeText(activity, activity.getString(R.string.error_key), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.error_other), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only fixes with error code 0 update myLatLng, the blue dot and the red line, and only
		// while the layer is active.
		if (locationListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				myLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
				locationListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				updateDistanceToDevice();
			}
		}
		if (firstLocate) {
			// Runs on the first callback whether or not the fix was valid, and frames the car, not
			// the phone, at zoom 15.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(deviceLatLng, 15));
			firstLocate = false;
		}

	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// AMap calls this after setMyLocationEnabled(true) and passes the listener for the blue
		// dot.
		locationListener = listener;
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		locationListener = null;
	}

	/**
	 * Fills the header and the popup from the given device's state. The parameter shadows the
	 * field, and onStart passes the app's current device. States 0 to 4 pick the status text and
	 * whether speed or duration is shown; any other state leaves them as they are.
	 */
	@SuppressLint("SimpleDateFormat") public void updateDevice(Device device) {
		if (device == null || device.state == null)
			return; // avoid Nullpoint Exception
		popNameView.setText(device.name);
		if (TextUtils.isEmpty(device.number))
			popNumberView.setText("");
		else
			popNumberView.setText(device.number);
		deviceNameView.setText(device.name);
		if (device.state == null)
			return; // avoid Nullpoint Exception

		showDistance(device);

		// Only acc values 1 and 0 update the ACC text; any other value leaves it as it was.
		if (device.state.acc == 1) {
			popAccStateView.setText(activity.getString(R.string.acc_open));
			popAccSecondsView.setText(String.format("(%1$s)",
					com.calsalin.app.framework.util.TimeFormatUtils.formatDuration(activity, device.state.acc_seconds)));
		} else if (device.state.acc == 0) {
			popAccStateView.setText(activity.getString(R.string.acc_close));
			popAccSecondsView.setText(String.format("(%1$s)",
					com.calsalin.app.framework.util.TimeFormatUtils.formatDuration(activity, device.state.acc_seconds)));
		}

		if (StringUtils.isEmpty(device.state.locationType)) {
			locationLayout.setVisibility(View.GONE);
		} else {
			locationLayout.setVisibility(View.VISIBLE);
			locationStateView.setText(device.state.locationType);
		}

		// 电量
		if (StringUtils.isEmpty(device.state.power)
				|| (!StringUtils.isEmpty(device.dev_type) && device.dev_type.equals("GM08A"))) {
			powerLayout.setVisibility(View.GONE);
		} else {
			powerLayout.setVisibility(View.VISIBLE);
			powerStateView.setText(device.state.power);
		}
		// heart_time is treated as seconds; the 1000L literal keeps the conversion to milliseconds
		// in long arithmetic.
		String gpsTimestampString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(device.state.heart_time * 1000L));
		gpsTimeView.setText(gpsTimestampString);
		nowTimeView.setText(gpsTimestampString);
		switch (device.state.getState()) {
		case 0:
			popSpeedView.setVisibility(View.VISIBLE);
			popSpeedView.setText(device.state.speed + "km/h");
			popStateView.setText(R.string.car_state_runing2);

			// 移动提醒
			if (CarOnlineApp.moveWarm && !warnSent && device.state.getState() == 0) {
				NotificationUtils.showNotification(activity);
				warnSent = true;
			}
			break;
		case 3:
			popStateView.setText(R.string.car_state_disable2);
			warnSent = false;
			break;
		case 4:
			popSpeedView.setVisibility(View.VISIBLE);
			popSpeedView.setText(com.calsalin.app.framework.util.TimeFormatUtils.formatDuration(activity,
					device.state.seconds));
			popStateView.setText(activity.getString(R.string.car_state_expire2));
			warnSent = false;
			break;
		case 2:
			popSpeedView.setVisibility(View.VISIBLE);
			popSpeedView.setText(com.calsalin.app.framework.util.TimeFormatUtils.formatDuration(activity,
					device.state.seconds));
			popStateView.setText(R.string.car_state_offline2);
			warnSent = false;
			break;
		case 1:
			popSpeedView.setVisibility(View.VISIBLE);
			popSpeedView.setText(com.calsalin.app.framework.util.TimeFormatUtils.formatDuration(activity,
					device.state.seconds));
			popStateView.setText(R.string.car_state_stop2);
			warnSent = false;
			break;
		}
		if (TextUtils.isEmpty(device.state.address)) {
			// Shows the reverse string as a placeholder until updateAddress or its reply fills in
			// the address.
			popAddressView.setText(activity.getString(R.string.reverse));
		} else {
			popAddressView.setText(device.state.address);
		}
	}

	@Override
	public void onClick(View v) {
		// Three views (dropdown, clickToOpen and tempTv) open the interval dialog, and two
		// (image_button and showclockNum) refresh at once.
		switch (v.getId()) {
		case R.id.dropdown:
			showIntervalDialog();
			break;
		case R.id.image_button:// 刷新
			refreshNow();
			break;
		case R.id.left_button:
			activity.finish();
			break;
		case R.id.nav_left:
			// Turning route mode on stops the countdown, shows a dialog and plans a driving route,
			// and routeToDevice restarts the countdown. Turning it off clears the map through
			// refreshDeviceMarker, which removes the route overlay, then redraws the car, the line
			// and the track.
			routeMode = !routeMode;
			if (routeMode) {
				distanceView.setVisibility(View.VISIBLE);
				navRightButton.setVisibility(View.VISIBLE);
				stopRefresh();
				loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.warm), true, 30000,
						new OnDialogCancelListener() {

							@Override
							public void onTimeout(DialogInterface dialog) {
							}

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
				routeToDevice();
			} else {
				LatLng latlng = new LatLng(device.state.lat, device.state.lng);
				refreshDeviceMarker();
				updateDistanceToDevice();
				navRightButton.setVisibility(View.GONE);
				distanceView.setVisibility(View.VISIBLE);
				map.moveCamera(CameraUpdateFactory.changeLatLng(latlng));// 设置当前地图显示为当前位置
				locateMode = 0;
				navRightButton.setImageResource(R.drawable.nav_person_map);

			}
			break;
		case R.id.nav_map:// 地图样式
			if (mapType == 0) {
				map.setMapType(AMap.MAP_TYPE_SATELLITE);
				mapType = 1;
				navMapButton.setBackgroundResource(R.drawable.nav_more_map_press);
			} else {
				map.setMapType(AMap.MAP_TYPE_NORMAL);
				mapType = 0;
				navMapButton.setBackgroundResource(R.drawable.nav_more_map_normal);
			}
			break;
		case R.id.nav_right:// 本机&&车辆位置操作
			HashMap<String, String> eventFrom = new HashMap<String, String>();
			eventFrom.put("ev_function", "查看本机位置");
			MobclickAgent.onEvent(activity, "ev_function", eventFrom);
			MobclickAgent.onEvent(activity, "ev_locate");
			// Alternates the camera between the phone (if a fix exists) and the car at zoom 15.
			// The icon always shows the target of the next tap, and returning to the car also
			// reopens its popup.
			if (locateMode == 0) {
				if (myLatLng != null) {
					map.moveCamera(CameraUpdateFactory.changeLatLng(myLatLng));
					map.moveCamera(CameraUpdateFactory.zoomTo(15));
				}
				locateMode = 1;
				navRightButton.setImageResource(R.drawable.nav_location_map);
			} else {
				locateMode = 0;
				if (device != null && device.state != null) {
					deviceLatLng = new LatLng(device.state.lat, device.state.lng);
					map.moveCamera(CameraUpdateFactory.changeLatLng(deviceLatLng));
					map.moveCamera(CameraUpdateFactory.zoomTo(15));
				}
				navRightButton.setImageResource(R.drawable.nav_person_map);
				if (deviceMarker != null && deviceMarker.isFlat()) {
					deviceMarker.showInfoWindow();
				}
			}
			break;
		case R.id.right_button:
			showMenu(v);
			break;
		case R.id.clickToOpen:
			showIntervalDialog();// 刷新时间设置
			break;
		case R.id.showclockNum:// 点击倒计时
			refreshNow();
			break;
		case R.id.tempTv:
			showIntervalDialog();
			break;
		case R.id.leftBackButton:// 全屏左上角返回键
			activity.finish();
			break;
		case R.id.nav_signal:// 路况信息
			// The toggle is applied to the map and saved under the key that onCreateView reads.
			trafficEnabled = !trafficEnabled;
			setTrafficIcon(trafficEnabled);
			showTrafficToast(trafficEnabled);
			map.setTrafficEnabled(trafficEnabled);
			PrefUtils.putBoolean("nav_signal_amap", trafficEnabled);
			break;
		case R.id.navigationBtn:
			// From this declaration to the end of the switch, map names this HashMap rather than
			// the AMap field.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "语音导航");
			MobclickAgent.onEvent(activity, "ev_function", map);
			startVoiceNavigation();// 开始导航
			break;
		case R.id.panorama_ib:
			Intent intent = new Intent(activity, TPanoramaActivity.class);
			// The device is passed as an extra, so Device must be serializable or parcelable for
			// putExtra.
			intent.putExtra("device", device);
			startActivity(intent);
			break;
		}
	}

	private void setTrafficIcon(Boolean trafficEnabled) {
		if (trafficEnabled) {
			signalButton.setImageResource(R.drawable.nav_map_load_press);
		} else {
			signalButton.setImageResource(R.drawable.nav_map_load_normal);
		}
	}

	private void showTrafficToast(Boolean trafficEnabled) {
		if (trafficEnabled) {
			Toast.makeText(activity, activity.getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the position of the current interval among the choices, or 0 when none matches, so
	 * an unknown value preselects the first entry.
	 */
	private int findIntervalIndex() {
		for (int i = 0; i < intervalValues.length; i++) {
			if (Integer.valueOf(intervalValues[i]) == CarOnlineApp.trackInterval)
				return i;
		}

		return 0;
	}

	private void showIntervalDialog() {
		int n = findIntervalIndex();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.preference_title_track_interval).setSingleChoiceItems(
				R.array.entries_list_preference_monitor_interval, n, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 turns refresh off even though its value is still stored. Both
						// the interval and the chosen index are saved to preferences.
						CarOnlineApp.trackInterval = Integer.valueOf(intervalValues[which]);
						refreshEnabled = which != 0;
						if (which == 0) {
							Toast.makeText(activity, activity.getString(R.string.refresh_off), Toast.LENGTH_SHORT)
									.show();
							intervalView.setVisibility(View.GONE);
							dropdownView.setText(R.string.auto_refresh_close);
							stopRefresh();
						} else {
							Toast.makeText(activity, activity.getString(R.string.refresh_on), Toast.LENGTH_SHORT)
									.show();
							intervalView.setVisibility(View.VISIBLE);
							dropdownView.setText(R.string.refresh_after_second);
							startRefresh();
						}
						PrefUtils.putString("key_list_preference_track_interval",
								String.valueOf(CarOnlineApp.trackInterval));
						PrefUtils.putInt("trackPreferenceChoosed", which);
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	/**
	 * 点击infoWindow 信息窗口事件回调方法
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Tapping an open info window closes it. onMapClick also calls this.
		if (marker.isInfoWindowShown())
			marker.hideInfoWindow();
	}

	/**
	 * Set by getInfoWindow to the marker whose popup was last built. onResult moves it only when
	 * deviceMarker is null.
	 */
	private Marker selectedMarker;

	/**
	 * 点击marker事件回调方法
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// A non-flat marker sets deviceMarker to null, so later state replies update
		// selectedMarker instead. Returning true tells AMap the click has been handled.
		marker_clicked = true;
		refreshPaused = false;
		if (marker.isFlat()) {
			deviceMarker = marker;
		} else {
			deviceMarker = null;
		}

		if (deviceMarker != null) {
			deviceMarker.showInfoWindow();
		}

		return true;
	}

	/**
	 * Measures the straight-line distance in meters from the phone to the device and redraws the
	 * red line. For example, 2345 m is shown as 2.3 with the km unit string, and 850 m as 850.0
	 * with the meter unit string. The text is set through runOnUiThread.
	 */
	private void showDistance(Device device) {

		if (myLatLng != null && device != null) {
			float[] results = new float[1];
			AMapLocation.distanceBetween(myLatLng.latitude, myLatLng.longitude, device.state.lat, device.state.lng,
					results);
			LatLng myLatLng2 = myLatLng;
			LatLng deviceLatLng = new LatLng(device.state.lat, device.state.lng);
			if (routeLine != null)
				routeLine.remove();

			routeLine = map.addPolyline(new PolylineOptions().add(myLatLng2, deviceLatLng).width(5).color(Color.RED)
					.geodesic(true));

			double distance = results[0];
			if (distance > 1000)
				distanceText = String.format("%1$.1f%2$s", distance / 1000, activity.getString(R.string.unit_meter_km));
			else
				distanceText = String.format("%1$.1f%2$s", distance, activity.getString(R.string.unit_meter));
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					popDistanceView.setText(distanceText);
				}
			});
		}
	}

	private void updateDistanceToDevice() {
		// The distance is measured to the deviceLatLng field, while the line's end comes from
		// device.state, because the local variable of the same name shadows the field.
		if (myLatLng != null && deviceLatLng != null) {
			float[] results = new float[1];
			AMapLocation.distanceBetween(myLatLng.latitude, myLatLng.longitude, deviceLatLng.latitude,
					deviceLatLng.longitude, results);

			LatLng myLatLng2 = myLatLng;
			LatLng deviceLatLng = new LatLng(device.state.lat, device.state.lng);
			if (routeLine != null)
				routeLine.remove();
			routeLine = map.addPolyline(new PolylineOptions().add(myLatLng2, deviceLatLng).width(5).color(Color.RED)
					.geodesic(true));

			double distance = results[0];
			if (distance > 1000)
				popDistanceView.setText(String.format("%1$.1f%2$s", distance / 1000,
						activity.getString(R.string.unit_meter_km)));
			else
				popDistanceView.setText(String.format("%1$.1f%2$s", distance, activity.getString(R.string.unit_meter)));
		}
	}

	@Override
	public void onServiceReady() {
		// Runs once the service can take requests. It loads the address and fills the popup, then
		// asks for the device's fence, which onResult stores under apiCode 1008.
		if (device != null && device.state != null) {
			updateAddress();
			updateDevice(device);
		}
		if (device != null) {
			fenceRequestId = deviceService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account,
					CarOnlineApp.getMapType(), device.imei);
		}
	}

	protected void updateAddress() {
		// A position of exactly 0,0 is skipped. A cached address is used at once; otherwise a
		// request goes out and its coordinates are remembered by id.
		if (device.state.lng != 0 || device.state.lat != 0) {
			String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
			if (StringUtils.isEmpty(address)) {
				addressRequestId = deviceService.requestAddress(CarOnlineApp.token.access_token, device.state.lng,
						device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
				pendingAddresses.put(addressRequestId, new LatLng(device.state.lat, device.state.lng));
			} else {
				device.state.address = address;
				popAddressView.setText(device.state.address);
			}
		}
	}

	@Override
	public void onResult(int requestId, Result result) {
		// Status -10 only closes the dialog and shows the network-error toast. Status 1 is
		// dispatched by apiCode, and every other status goes to the failure branch.
		if (result.statusCode == -10) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		} else if (result.statusCode == 1) {
			if (result.apiCode == 1006) {
				// Only the latest address request is used. The address is cached under the
				// coordinates it was asked for, not under the car's current position.
				if (addressRequestId == requestId) {
					String address = result.mResult.toString();
					LatLng latLng = pendingAddresses.get(addressRequestId);
					if (device.state != null)
						device.state.address = address;
					popAddressView.setText(address);
					if (deviceMarker != null) {
						updateDevice(device);
						deviceMarker.showInfoWindow();
					}
					if (address != null) {
						// cache
						CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, address);
						pendingAddresses.remove(requestId);
					}
				}
			} else if (result.apiCode == 1003) {
				if (stateRequestId == requestId) {
					@SuppressWarnings("unchecked")
					ArrayList<DeviceState> arrayList = (ArrayList<DeviceState>) result.mResult;
					// Only one imei was requested, so the first entry of the list is copied into
					// the existing state object.
					device.state.copy(arrayList.get(0));
					needRecenter = true;
					if (map.getCameraPosition().zoom > 13) {
					}
					LatLng latLng = new LatLng(device.state.lat, device.state.lng);
					// 更新设备最新位置
					carBitmap = rotateBitmap(getResources(),
							getResources().getDrawable(R.drawable.icons_gz4), device.state.course);
					boolean showingInfoWindow = false;
					if (deviceMarker != null) {
						deviceMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carBitmap));
						deviceMarker.setPosition(latLng);
						showingInfoWindow = deviceMarker.isInfoWindowShown();
					} else if (selectedMarker != null) {
						selectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carBitmap));
						selectedMarker.setPosition(latLng);
					}

					// If the popup is open, the address and all popup fields are refreshed;
					// otherwise only the distance and the red line are updated.
					if (showingInfoWindow) {
						if (device != null && device.state != null) {
							updateAddress();
							updateDevice(device);
						}
					} else {
						if (device != null)
							showDistance(device);
					}

					try {
						if (trackPoints == null) {
							trackPoints = new ArrayList<LatLng>();
						}
						trackPoints.add(latLng);

						if (trackOptions == null)
							trackOptions = new PolylineOptions().width(8).color(Color.argb(255, 0, 255, 0))
									.geodesic(true); // 画笔
						// The shared options keep growing, so this polyline contains every point
						// appended so far, drawn over the earlier ones.
						trackOptions.addAll(trackPoints);

						if (trackPoints != null && trackPoints.size() > 0) {
							map.addPolyline(trackOptions);
							LatLng lastPoint = trackPoints.get(trackPoints.size() - 1);
							trackPoints.clear();
							trackPoints.add(lastPoint);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The camera moves only when the car leaves the visible area and the user is
					// not viewing their own position.
					if (!isInView(map, latLng)) {
						if (locateMode == 0)
							map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
					}

					// Restarts the countdown from the full interval, so the next request comes one
					// interval after this reply.
					if (refreshEnabled)
						startRefresh();
				}
			} else if (result.apiCode == 1008) {
				if (fenceRequestId == requestId) {
					fence = (Fence) result.mResult;
				}
			}

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// After a failed state request with refresh on, the loop is restarted by
			// startRefresh.
			if (result.apiCode == 1005) {
				Toast.makeText(activity, activity.getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
				if (refreshEnabled)
					startRefresh();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 comes from the fence item in the menu. The "switch" extra updates the
		// cached flag at once, and the fence is then fetched again from the service.
		if (100 == requestCode && resultCode == Activity.RESULT_OK) {

			if (data != null && data.hasExtra("switch")) {
				if (fence != null) {
					fence.validateFlag = data.getIntExtra("switch", 0);
				}
			}

			fenceRequestId = deviceService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account,
					CarOnlineApp.getMapType(), device.imei);
		}
	}

	/**
	 * Uses the bounds of the region the map currently shows.
	 */
	private boolean isInView(AMap mapView, LatLng latLng) {
		VisibleRegion region = mapView.getProjection().getVisibleRegion();
		LatLngBounds bounds = region.latLngBounds;
		if (bounds.contains(latLng)) {
			return true;
		}
		return false;
	}

	/**
	 * Only BitmapDrawable sources are accepted; anything else throws IllegalArgumentException. The
	 * bitmap is copied as ARGB_8888 and drawn through a rotation matrix with filtering, and the
	 * copy is recycled unless createBitmap returned it unchanged.
	 */
	private static Bitmap rotateBitmap(Resources res, Drawable d, float degrees) {
		if (!(d instanceof BitmapDrawable)) {
			throw new IllegalArgumentException("source drawable must be an instance of BitmapDrawable");
		}
		int width = d.getIntrinsicHeight();
		int height = d.getIntrinsicHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap source = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		Bitmap result = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
		if (result != source)
			source.recycle();
		return result;
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		try {
			// In full-screen mode a long press shows or hides the header, host bar and floating
			// back button, and reloads the auto-hide countdown.
			if (CarOnlineApp.fullScreen) {
				hideCountdown = hideDelay;

				if (headerVisible) {
					headerVisible = false;
					actionBarView.setVisibility(View.GONE);
					if (TbHostBar.getBar() != null)
						TbHostBar.getBar().setVisibility(View.GONE);
					fullScreenBackButton.setVisibility(View.VISIBLE);
				} else {
					headerVisible = true;
					actionBarView.setVisibility(View.VISIBLE);
					if (TbHostBar.getBar() != null)
						TbHostBar.getBar().setVisibility(View.VISIBLE);
					fullScreenBackButton.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * region 高德导航需要实现的接口
	 */
	/**
	 * 实现导航主界面的回调接口
	 */
	@Override
	public void onNaviCancel() {

	}

	@Override
	public void onNaviSetting() {

	}

	@Override
	public void onNaviMapMode(int mapMode) {
	}

	@Override
	public void onNaviTurnClick() {

	}

	@Override
	public void onNextRoadClick() {

	}

	@Override
	public void onScanViewButtonClick() {

	}

	@Override
	public void onLockMap(boolean isLock) {
	}

	@Override
	public boolean onNaviBackClick() {
		return false;
	}

	/**
	 * 实现导航主界面的回调接口
	 */
	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onStartNavi(int i) {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onGetNavigationText(int type, String text) {

	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onArrivedWayPoint(int way) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviinfo) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviinfo) {

	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo arg0) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo arg0) {

	}

	@Override
	public void showCross(AMapNaviCross arg0) {
	}

	@Override
	public void hideCross() {
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
	}

	@Override
	public void hideLaneInfo() {

	}

	@Override
	public void onCalculateRouteFailure(int i) {
		// A failed route calculation only closes the navigation dialog.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCalculateRouteSuccess() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Opens the navigation screen with activityindex 2 and isemulator false. REORDER_TO_FRONT
		// brings an existing instance forward instead of stacking a new one.
		Intent intent = new Intent(activity, NaviCustomActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putInt("activityindex", 2);
		bundle.putBoolean("isemulator", false);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	@Override
	public void onCalculateMultipleRoutesSuccess(int[] routeId) {
	}

	// endRegion
	/**
	 * 屏幕状态变化
	 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When the screen turns off, the countdown stops. When it turns on with refresh
			// enabled, a state request is sent at once if the service is bound, and the countdown
			// restarts.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				stopRefresh();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				if (refreshEnabled) {
					try {
						if (deviceService != null && deviceService.isBound())
							stateRequestId = deviceService.requestDeviceStates(new String[] { device.imei },
									CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
					} catch (Exception e) {
						e.printStackTrace();
					}
					startRefresh();
				}
			}
		}
	}

	/**
	 * 刷新Handler
	 * 
	 */
	private static class TrackHandler extends Handler {

		/**
		 * The weak reference means queued and delayed messages do not keep the fragment alive;
		 * once it is gone, ticks are dropped.
		 */
		WeakReference<AMapTrackFragment> fragmentRef;

		public TrackHandler(AMapTrackFragment fragment) {
			fragmentRef = new WeakReference<AMapTrackFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			AMapTrackFragment fragment = fragmentRef.get();
			if (fragment != null) {
				if (msg.what == MSG_REFRESH) {
					// request

					if (fragment.refreshCountdown <= 0) {
						fragment.stateRequestId = fragment.deviceService.requestDeviceStates(
								new String[] { fragment.device.imei }, CarOnlineApp.account,
								CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
						fragment.intervalView.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
						fragment.clockNumView.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
					} else {
						fragment.intervalView.setText(String.valueOf(fragment.refreshCountdown));
						fragment.clockNumView.setText(String.valueOf(fragment.refreshCountdown));
					}
					// Each tick schedules the next one a second later, so the loop runs until
					// removeMessages is called. The decrement comes after the value is shown.
					sendEmptyMessageDelayed(MSG_REFRESH, 1000);
					fragment.refreshCountdown--;
				} else if (msg.what == 11) {
					fragment.mapView.setVisibility(View.INVISIBLE);
				} else if (msg.what == 12) {
					fragment.mapView.setVisibility(View.VISIBLE);
				} else if (msg.what == MSG_AUTO_HIDE) {
					// Starting from a delay of 10, ticks 10 to 5 do nothing, 4 hides the header
					// and 3 reloads the count. The first hide comes about 6 s after the countdown
					// starts, and the check repeats every 7 ticks after that.
					if (fragment.hideCountdown <= 3) {
						fragment.hideCountdown = fragment.hideDelay;
					} else if (fragment.hideCountdown == 4) {
						if (fragment.headerVisible) {
							fragment.headerVisible = false;
							fragment.actionBarView.setVisibility(View.GONE);
							if (TbHostBar.getBar() != null)
								TbHostBar.getBar().setVisibility(View.GONE);
							fragment.fullScreenBackButton.setVisibility(View.VISIBLE);

							// Shows the full-screen hint only the first time, using a preference
							// flag.
							if (PrefUtils.getBoolean("full_screen_a_track", true)) {
								PrefUtils.putBoolean("full_screen_a_track", false);
								Toast.makeText(fragment.activity, fragment.getString(R.string.full_screen),
										Toast.LENGTH_LONG).show();
							}
						}
					}
					sendEmptyMessageDelayed(MSG_AUTO_HIDE, 1000);
					fragment.hideCountdown--;
				}

			}
		}

	}

}
