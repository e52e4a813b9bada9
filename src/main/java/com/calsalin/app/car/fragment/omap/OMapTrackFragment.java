/*
 * Shows one tracked device on an OpenStreetMap view: the device's latest state comes from
 * DeviceService, and the map draws the trail of its positions, the phone's own location and a line
 * between the two. Lifecycle callbacks drive the flow. onCreateView binds the views and creates
 * TrackHandler, onResume adds the map overlays when they are missing and starts location updates,
 * the refresh countdown and the sensors, and onPause stops them. TrackHandler ticks once a second
 * and calls requestDeviceStates when refreshCountdown reaches zero. onResult then stores the
 * reply, extends trackPoints and redraws the marker, the track and the phone-to-device line.
 * Request ids returned by DeviceService are kept so that onResult acts only on the latest reply of
 * each kind.
 */
package com.calsalin.app.car.fragment.omap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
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
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.views.overlay.Overlay;

/**
 * Several roles meet in one object: LocationListener receives phone fixes, View.OnClickListener
 * serves the toolbar buttons, FenceCallback receives every DeviceService reply through onResult,
 * MapEventsReceiver gets taps and long presses on the map, and OnMarkerClickListener gets taps on
 * the device marker.
 */
public class OMapTrackFragment extends Fragment implements LocationListener, View.OnClickListener,
        DeviceService.FenceCallback, MapEventsReceiver,
        Marker.OnMarkerClickListener {
    /**
     * Static, so its value is shared by every instance of this fragment and outlives any one of
     * them. When it is true, a new device position or a new phone fix refills and reopens the
     * device popup through showDeviceInfoWindow.
     */
    public static boolean infoWindowShown = false;     //设备信息窗口显示状态，默认不显示

    /**
     * Message codes for TrackHandler. The hide code runs the full-screen countdown that hides the
     * bars, and the tick code runs the once-a-second refresh countdown. Both chains post
     * themselves again every second until removeMessages cuts them.
     */
    protected final static int MSG_HIDE_BARS = 11111;
    protected final static int MSG_REFRESH_TICK = 2;
    private final String tag = "TrackActivity";

    private TextView nameText;                  //设备名称
    private TextView deviceNameText;
    private TextView stateText;                 //设备状态
    private TextView addressText;               //设备地址
    private TextView speedText;                 //速度
    private TextView distanceText;
    private TextView accStateText;              //acc
    private TextView accSecondsText;
    private TextView nowTimeText;               //当前时间
    private TextView gpsTimeText;               //gps时间
    private TextView numberText;
    private TextView refreshCountText;          //刷新计时,点击直接刷新

    /**
     * Inflated on its own in bindViews from the popup layout; the popup text views below are
     * looked up inside it and filled by showDeviceInfoWindow.
     */
    private View popupView;
    private View distanceRow;
    private View separatorView;
    private ImageButton fullScreenButton;
    private ImageButton backButton;             //返回
    private TextView titleText;
    private ImageButton signalButton;           //信号切换
    private ImageButton mapButton;              //地图切换
    private ImageButton locateButton;           //手机定位
    private ImageButton navigateButton;         //语音导航
    private ImageButton panoramaButton;         //全景
    private ImageButton navBackButton;          //退出全屏
    private TextView dropdownText;              //点击刷新内容
    private TextView intervalText;              //刷新时间

    private TextView locationStateText;         //定位信息，gps、基站等
    private TextView powerStateText;            //电量信息

    private View actionBar;                     //actionbar，导航栏
    private View powerRow;                      //电量栏
    private View clickToOpenView;
    private View locationRow;                   //定位栏

    private ZoomControlView zoomControl;        //缩放
    private MapView mapView = null;
    private ImageView tempImage;

    private LinearLayout accLayout;
    private LinearLayout pldaLayout;
    private LinearLayout plLayout;

    private PopupWindow unusedPopup;
    private ImageView unusedIconA;              //未使用
    private TextView unusedTextA;               //未使用
    private ImageView unusedIconB;              //未使用
    private TextView unusedTextB;               //未使用

    /**
     * updateDeviceMarker removes and recreates this marker, while moveMarkerToDevice only moves
     * and rotates it; null while the device has no non-zero position.
     */
    private Marker targetMarker;//目标标志，即目标所在的地图位置标志
    private Marker secondaryMarker;//未使用

    /**
     * Each drawTrack call replaces this overlay instead of updating it: the old polyline is
     * removed and a new one is built from all of trackPoints.
     */
    private Polyline trackLine;                   //轨迹线
    private Polyline targetLine;                  //目标指示线

    private FragmentActivity activity;

    /**
     * Created in onCreateView. Until then startRefresh, stopRefresh and the hide-countdown methods
     * see null and skip posting or removing messages.
     */
    private Handler tickHandler;
    private LocationManager locationManager;
    /**
     * Latest fix from either the GPS or the network provider, whichever reported last. While it is
     * null, computeDistance returns 0 and drawLocationLine does nothing.
     */
    private Location lastLocation = null;

    /////////传感器///////////////
    private Sensor gravitySensor;
    private Sensor magnetometer;
    private SensorEventListener sensorListener;
    private SensorManager sensorManager;
    ///////////////////////////////////

    private PowerManager.WakeLock wakeLock;
    private ScreenOnOffReceiver screenReceiver;
    /**
     * Both filters are registered for the same receiver in onCreate, so screen-off pauses the
     * refresh countdown and screen-on resumes it.
     */
    private IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
    private IntentFilter screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
    private ScaleBarOverlay scaleBarOverlay;
    private org.osmdroid.views.overlay.compass.CompassOverlay rotationOverlay;
    private MyLocationNewOverlay locationOverlay;

    private org.osmdroid.views.overlay.gestures.RotationGestureOverlay compassOverlay;
    private org.osmdroid.views.overlay.infowindow.InfoWindow popupInfoWindow;           //信息框
    private org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay myLocationOverlay;

    /**
     * -1 means no request of that kind is awaited. onResult compares each reply's id with the
     * matching field and ignores stale replies; cancelling or timing out the loading dialog resets
     * pendingRequestId to -1.
     */
    private int pendingRequestId = -1;
    private int addressRequestId = -1;
    private int fenceRequestId = -1;

    /**
     * Seconds left before TrackHandler sends the next state request. startRefresh and stopRefresh
     * reset it to the full interval.
     */
    private int refreshCountdown = CarOnlineApp.trackInterval;
    /**
     * Counts down once a second while in full screen. TrackHandler hides the bars when it reaches
     * 4 and resets it to hideDelay at 3 or below.
     */
    private int hideCountdown = 10;
    private int hideDelay = 10;

    /**
     * True means the action bar is showing, so the next tap, or the hide countdown at 4, hides it.
     * Each hide or show flips the flag.
     */
    private boolean barsHidden = true;
    /**
     * Keeps the moving notification to one per running period; any state other than running clears
     * it.
     */
    private boolean voiceNotified = false;

    /**
     * Phone coordinates captured when the locate button switches locateMode to 1.
     */
    private double lockedLat = 0.0;
    private double lockedLng = 0.0;

    /**
     * Flipped from false to true the first time onCreateView runs with a non-zero interval. It
     * gates the refresh restarts after replies, after dialog cancel or timeout, and on screen-on,
     * as well as the wake-lock acquire in onStart.
     */
    private boolean autoRefreshOn = false;  //自动刷新状态
    private boolean navSignalOn;

    private boolean locked = false;
    private boolean followingLocation;

    /**
     * Compass heading in degrees, 0 to 360, changed only when a new reading differs by more than
     * one degree.
     */
    private float azimuth = .0f;
    /**
     * Replaced by the value arrays of the latest accelerometer and magnetic-field events; both
     * feed getRotationMatrix.
     */
    private float[] gravity = new float[3];
    private float[] geomagnetic = new float[3];
    private Fence currentFence;
    protected DeviceService deviceService;
    private LoadingDialog loadingDialog;
    private Device currentDevice;
    private Location lastOverlayLocation = null;   //位置

    /**
     * onResume seeds it with the device's first position, and onResult appends each new distinct
     * position. Nothing in this class removes points, so the track grows for the life of the
     * fragment.
     */
    private ArrayList<GeoPoint> trackPoints = new ArrayList<GeoPoint>();

    private ArrayList<String> cachedLabels;
    /**
     * Keyed by address request id and holding the point that was asked about. The reply is cached
     * under that point even if the device has moved since; an entry is removed only when a
     * non-null address arrives.
     */
    private SparseArray<GeoPoint> pendingAddresses = new SparseArray<GeoPoint>();
    private int unusedCounter = 0;

    /**
     * Interval values parsed as integers; they match the dialog entries by index, and index 0
     * turns auto refresh off.
     */
    private String[] intervalValues;
    /**
     * Ensures the direction-arrow timer in onLocationChanged is scheduled only once.
     */
    private boolean timerScheduled = false;
    /**
     * Becomes 1 when the locate button centres the map on the phone, and goes back to 0 on the
     * next press.
     */
    private int locateMode = 0;             //定位指示，初始为0即没有定位
    private boolean unusedFlag = false;

    /**
     * Builds an explicit broadcast to the settings app's widget provider with the alternative
     * category and a custom data URI, wraps it in a PendingIntent and sends it; a
     * CanceledException is only printed.
     */
    private void sendSettingsIntent() {
        Intent i = new Intent();
        i.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        i.addCategory(Intent.CATEGORY_ALTERNATIVE);
        i.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(activity, 0, i, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * GPS 是否已经打开
     */
    public boolean isGpsEnabled(Context context) {
        // Reads the secure setting that lists the allowed location providers and checks it for the
        // substring "gps"; a missing setting counts as disabled.
        String gpsPermission = "location_providers_allowed";
        String str = Settings.Secure.getString(context.getContentResolver(), gpsPermission);
        if (str != null) {
            return str.contains("gps");
        } else {
            return false;
        }
    }

    /**
     * The first resume on a map adds the device's current position to the track and places a fixed
     * marker there; each resume then starts location updates, the refresh and hide countdowns, and
     * the sensors; onPause undoes the updates, countdowns and sensors.
     */
    @Override
    public void onResume() {
        super.onResume();

        System.out.println("Otrack--------------onresume");

        // False on the first resume, and whenever mapView no longer holds the location overlay, in
        // which case initMap rebuilds all overlays.
        boolean mapReady = (this.locationOverlay != null) && this.mapView.getOverlays().contains(this.locationOverlay);
        if (!mapReady) {
            initMap();
        } else {
            // onPause disabled it, so a later resume on a ready map has to enable it again.
            this.locationOverlay.enableMyLocation();
        }
        // Without a device state there is nothing to place, so location updates, countdowns and
        // sensors are not started either.
        if (currentDevice == null || currentDevice.state == null) {
            return;
        }
        if (!mapReady) {
            // 添加设备图标
            Drawable deviceIcon = getResources().getDrawable(R.drawable.icons_gz1);

            // Seeds trackPoints; onResult reads its last element to decide whether a reply is a
            // new position.
            GeoPoint gp2 = new GeoPoint(currentDevice.state.lat, currentDevice.state.lng);
            trackPoints.add(gp2);
            // A start marker at the first position. No field keeps it, so later code neither moves
            // nor removes it.
            Marker overlayItem2 = new Marker(mapView);
            overlayItem2.setPosition(gp2);
            overlayItem2.setAnchor(0.5f, 0.5f);
            overlayItem2.setIcon(deviceIcon);

            mapView.getOverlays().add(overlayItem2);
        }
        // Builds the moving targetMarker, opens the popup and centres the map on the device.
        updateDeviceMarker(currentDevice.state);

        if (rotationOverlay != null) {
            rotationOverlay.enableCompass(new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(getActivity()));// 启动指南针
        }

        try {
            // A minimum time of 0 and a distance of 0 ask both providers for every fix; each fix
            // arrives in onLocationChanged.
            locationManager.requestLocationUpdates("gps", 0, 0, this);
            locationManager.requestLocationUpdates("network", 0, 0, this);
        } catch (Exception e) {// 未开启gps时，异常，不定位
        }
        // Does nothing when the interval is 0, leaving auto refresh off.
        startRefresh();
        startHideCountdown();
        registerSensors();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Setup runs only on a fresh creation. After a restore from saved state, the analytics
        // event, service start and receiver registration are skipped, just as onCreateView then
        // returns no view.
        if (null == savedInstanceState) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "openstreet地图追踪");
            MobclickAgent.onEvent(activity, "ev_function", map);

            ActivityStateManager.register(activity);

            PrefUtils.init(activity);

            // The fragment is passed as the callback, so every reply to requestDeviceStates,
            // requestAddress and requestFence comes back through onResult.
            deviceService = new DeviceService(activity.getApplicationContext(), this);
            deviceService.start();

            screenReceiver = new ScreenOnOffReceiver();
            // One receiver object is registered for both filters; onDestroy unregisters it once
            // when it exists.
            activity.registerReceiver(screenReceiver, screenOffFilter);
            activity.registerReceiver(screenReceiver, screenOnFilter);
        }
    }

    private void initPopup() {
        // A single popup reused for every rebuild of targetMarker; it must exist before
        // updateDeviceMarker runs.
        popupInfoWindow = new DevicePopupOverlay(R.layout.popup_layout_omap, mapView);
    }

    /**
     * Removes the current marker and closes the popup, then creates a fresh marker only for a
     * non-zero position. For example, a state at latitude 0, longitude 0 leaves the map with no
     * device marker. The distance is computed before the popup is filled, so it reflects the
     * latest phone fix.
     */
    private void updateDeviceMarker(DeviceState state) {
        if (targetMarker != null) {
            mapView.getOverlays().remove(targetMarker);
            targetMarker = null;
            popupInfoWindow.close();
        }

        // Both coordinates at zero is taken as "no position", the same test showDeviceInfoWindow
        // uses for its not-positioned text.
        if (state != null && (state.lat != 0 || state.lng != 0)) {
            GeoPoint gp0 = new GeoPoint(state.lat, state.lng);
            Drawable deviceIcon = getResources().getDrawable(R.drawable.icons_gz4);
            double distance = computeDistance();
            targetMarker = new Marker(mapView);
            targetMarker.setOnMarkerClickListener(this);
            targetMarker.setPosition(gp0);
            targetMarker.setAnchor(0.5f, 0.5f);
            targetMarker.setIcon(deviceIcon);

            // The marker icon turns to the device's course in degrees.
            targetMarker.setRotation((float) state.course);
            ((DevicePopupOverlay) popupInfoWindow).showDevice(currentDevice, distance);
            targetMarker.setInfoWindow(popupInfoWindow);
            popupInfoWindow.open(targetMarker, gp0, 0, 0);

            mapView.getOverlays().add(targetMarker);
            mapView.getController().animateTo(gp0);// 地图重置中心点
        }
    }

    /**
     * Must run after onCreateView has assigned mapView. onResume calls it only when the map does
     * not yet hold these overlays.
     */
    private void initMap() {
        // locationManager is first assigned here. onPause calls removeUpdates on it without a null
        // check, which relies on onResume having run initMap first.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Context mContext = getActivity();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        /* 设置我的位置*/
        this.locationOverlay = new MyLocationNewOverlay(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(mContext), mapView);
        this.mapView.getOverlays().add(this.locationOverlay);

        this.scaleBarOverlay = new ScaleBarOverlay(mapView);
        this.scaleBarOverlay.setCentred(true);
        // With centring on, the bar sits at half the screen width and 10 pixels from the top.
        this.scaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
        this.mapView.getOverlays().add(this.scaleBarOverlay);

        // Added disabled, so two-finger rotation of the map is off.
        this.compassOverlay = new org.osmdroid.views.overlay.gestures.RotationGestureOverlay(mContext, mapView);
        this.compassOverlay.setEnabled(false);
        this.mapView.getOverlays().add(this.compassOverlay);
        this.mapView.setBuiltInZoomControls(false);              // 关闭默认缩放按键
        this.mapView.setMultiTouchControls(true);               // 设置多点触控
        this.mapView.setTilesScaledToDpi(true);
        this.locationOverlay.enableMyLocation();
        // 指南针
        if (Build.VERSION.SDK_INT > 8) {// 仅在 API 9 及以上
            // Created and enabled here; onResume enables it again after onPause disabled it.
            this.rotationOverlay = new org.osmdroid.views.overlay.compass.CompassOverlay(mContext, new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(mContext), this.mapView);
            this.rotationOverlay.enableCompass();
        }
        // 当前位置
        myLocationOverlay = new org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay(getActivity());
        myLocationOverlay.setShowAccuracy(true);
        mapView.getOverlays().add(myLocationOverlay);

        // 地图触摸事件监听放在第 0 层，原第 0 层移到末尾
        MapEventsOverlay m = new MapEventsOverlay(getActivity(), this);
        // set returns the overlay it replaced, which is appended at the end so that nothing is
        // lost. Overlays near the top of the list are drawn first and receive touch events last,
        // so taps reach this receiver only when no other overlay has consumed them.
        Overlay overlay = mapView.getOverlays().set(0, m);
        this.mapView.getOverlays().add(overlay);
        // Starting zoom; drawLocationLine later changes it based on the phone-to-device distance.
        this.mapView.getController().setZoom(9);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // A restore from saved state shows no view, matching onCreate, which skips its setup in
        // that case.
        if (null != paramBundle) {
            return null;
        }
        // The inflated root is cached and detached from any old parent, so the same hierarchy, map
        // overlays included, can be returned again when the view is recreated.
        if (this.rootView == null) {
            this.rootView = paramLayoutInflater.inflate(R.layout.activity_track_omap, null);
        }
        ViewGroup localViewGroup = (ViewGroup) this.rootView.getParent();
        if (localViewGroup != null) {
            localViewGroup.removeView(this.rootView);
        }

        mapView = (MapView) rootView.findViewById(R.id.map_view);
        mapView.setTileSource(AppUtils.MAPNIK_TILE_SOURCE);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Acquired in onStart only while auto refresh is on, and released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Without a device or its state the fragment returns no view, and the popup, sensors and
        // handler are never created.
        currentDevice = AppUtils.currentDevice;
        if (currentDevice == null || currentDevice.state == null) {
            return null;
        }

        intervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        // 绑定控件
        bindViews(rootView);
        // 传感器
        setupSensors();
        // 初始化信息窗口
        initPopup();

        // Must exist before startRefresh below, or the first tick would not be posted.
        tickHandler = new TrackHandler(this);

        if (CarOnlineApp.trackInterval > 0) {
            // autoRefreshOn starts false, so the first view creation makes it true and starts the
            // countdown. If the view is created again for the same instance, the flip turns it
            // false and refresh stops.
            autoRefreshOn = !autoRefreshOn;// 第一次进来为true
            if (autoRefreshOn) {// 切换后为true，即自动刷新
                startRefresh();    // 进入开始刷新
            } else {// 切换后为false，即自动刷新关闭
                stopRefresh();    // 进入不刷新
            }
        } else {
            // An interval of 0 hides the countdown and shows the refresh-off text.
            intervalText.setVisibility(View.GONE);
            dropdownText.setText(R.string.auto_refresh_close);
        }
        // 获取导航开关
        navSignalOn = PrefUtils.getBoolean("nav_signal", false);
        setSignalIcon(navSignalOn);

        MobclickAgent.onEvent(activity, "ev_track");

        return this.rootView;
    }

    protected void bindViews(View paramView) {
        this.actionBar = paramView.findViewById(R.id.actionbar);

        this.zoomControl = (ZoomControlView) paramView.findViewById(R.id.zoomControl);
        // The zoom control acts on mapView, so mapView must already be assigned.
        this.zoomControl.setMap(this.mapView);

        // Inflated apart from the map's info window; the fields below point into this copy.
        this.popupView = LayoutInflater.from(this.activity).inflate(R.layout.popup_layout_omap, null);
        this.nameText = (TextView) this.popupView.findViewById(R.id.pop_name);
        this.numberText = (TextView) this.popupView.findViewById(R.id.pop_number);
        this.stateText = (TextView) this.popupView.findViewById(R.id.pop_state);
        this.addressText = (TextView) this.popupView.findViewById(R.id.pop_address);
        this.speedText = (TextView) this.popupView.findViewById(R.id.pop_speed);
        this.distanceRow = this.popupView.findViewById(R.id.distance);
        this.distanceRow.setVisibility(View.VISIBLE);
        this.distanceText = (TextView) this.popupView.findViewById(R.id.pop_distance);
        this.accLayout = (LinearLayout) this.popupView.findViewById(R.id.acc_ll);
        this.accStateText = (TextView) this.popupView.findViewById(R.id.pop_acc_state);
        this.accSecondsText = (TextView) this.popupView.findViewById(R.id.pop_acc_seconcds);
        this.separatorView = this.popupView.findViewById(R.id.line_show2);
        separatorView.setVisibility(View.VISIBLE);
        this.pldaLayout = (LinearLayout) this.popupView.findViewById(R.id.plda_layout);
        this.plLayout = (LinearLayout) this.popupView.findViewById(R.id.pl_layout);
        pldaLayout.setVisibility(View.VISIBLE);
        plLayout.setVisibility(View.VISIBLE);

        // Placeholder text until a distance can be computed.
        if (StringUtils.isEmpty(this.distanceText.getText().toString()))
            this.distanceText.setText(R.string.cacu_distance);
        this.powerRow = this.popupView.findViewById(R.id.power_ll);
        this.locationRow = this.popupView.findViewById(R.id.location_ll);

        this.locationStateText = (TextView) this.popupView.findViewById(R.id.pop_acc_state_location);
        this.powerStateText = (TextView) this.popupView.findViewById(R.id.pop_acc_state_power);
        this.nowTimeText = ((TextView) this.popupView.findViewById(R.id.nowTimeTv));

        // The ACC row shows only when the state has an ACC value other than -1 and a positive
        // duration.
        if ((this.currentDevice == null) || (this.currentDevice.state == null)
                || (this.currentDevice.state.acc == -1) || (this.currentDevice.state.acc_seconds <= 0)) {
            this.accLayout.setVisibility(View.GONE);
        } else {
            this.accLayout.setVisibility(View.VISIBLE);
        }

        this.deviceNameText = ((TextView) paramView.findViewById(R.id.device_name));
        this.gpsTimeText = ((TextView) paramView.findViewById(R.id.gps_time));

        this.locateButton = ((ImageButton) paramView.findViewById(R.id.nav_right));
        this.locateButton.setOnClickListener(this);
        this.signalButton = ((ImageButton) paramView.findViewById(R.id.nav_signal));
        this.signalButton.setOnClickListener(this);
        this.navigateButton = ((ImageButton) paramView.findViewById(R.id.navigationBtn));
        this.navigateButton.setOnClickListener(this);
        this.mapButton = ((ImageButton) paramView.findViewById(R.id.nav_map));
        this.mapButton.setOnClickListener(this);

        this.intervalText = ((TextView) paramView.findViewById(R.id.interval));
        this.dropdownText = ((TextView) paramView.findViewById(R.id.dropdown));
        this.dropdownText.setOnClickListener(this);
        this.titleText = ((TextView) paramView.findViewById(R.id.title_text));
        // currentDevice is non-null here because onCreateView returned early without it.
        this.titleText.setText(this.currentDevice.name);
        this.clickToOpenView = paramView.findViewById(R.id.clickToOpen);
        this.clickToOpenView.setVisibility(View.VISIBLE);

        this.refreshCountText = ((TextView) paramView.findViewById(R.id.showclockNum));
        this.refreshCountText.setOnClickListener(this);

        this.tempImage = ((ImageView) paramView.findViewById(R.id.tempTv));
        this.tempImage.setOnClickListener(this);

        this.panoramaButton = ((ImageButton) paramView.findViewById(R.id.panorama_ib));
        this.panoramaButton.setOnClickListener(this);

        // Hidden, but still wired to requestLatestData through onClick.
        this.fullScreenButton = ((ImageButton) paramView.findViewById(R.id.image_button));
        this.fullScreenButton.setVisibility(View.INVISIBLE);
        this.fullScreenButton.setBackgroundResource(R.drawable.icon_9);
        this.fullScreenButton.setOnClickListener(this);


        this.backButton = ((ImageButton) paramView.findViewById(R.id.left_button));
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setBackgroundResource(R.drawable.icon_back);
        this.backButton.setOnClickListener(this);

        this.navBackButton = ((ImageButton) paramView.findViewById(R.id.leftBackButton));
        this.navBackButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh tick chain; onPause already does the same, and this covers the stop
        // that follows it.
        stopRefresh();
    }

    @Override
    public void onClick(View paramView) {
        // Dispatch goes by view identity against the bound fields. The map, panorama, navigation
        // and signal buttons only show the same not-supported toast, after their small side
        // effects.
        if (paramView == this.mapButton) {
            Toast.makeText(activity, activity.getString(R.string.osmap_support), Toast.LENGTH_SHORT).show();
        } else if ((paramView == this.backButton) || (paramView == this.navBackButton)) {
            this.activity.finish();
        } else if (paramView == this.panoramaButton) {
            Toast.makeText(activity, activity.getString(R.string.osmap_support), Toast.LENGTH_SHORT).show();
        } else if (paramView == this.fullScreenButton) {
            requestLatestData();
        } else if (paramView == this.navigateButton) {
            // 友盟统计自定义事件
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "语音导航");
            MobclickAgent.onEvent(activity, "ev_function", map);
            Toast.makeText(activity, activity.getString(R.string.osmap_support), Toast.LENGTH_SHORT).show();
        } else if (paramView == this.signalButton) {
            this.navSignalOn = (!this.navSignalOn);
            Toast.makeText(activity, activity.getString(R.string.osmap_support), Toast.LENGTH_SHORT).show();
        } else if (paramView == this.locateButton) {// 手机定位
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("ev_function", "查看本机位置");
            MobclickAgent.onEvent(activity, "ev_function", map1);

            // Mode 0 to 1 needs a phone fix; without one it only shows the locating toast and the
            // mode stays 0.
            if (locateMode == 0) {
                MobclickAgent.onEvent(activity, "ev_locate");
                // A fix at 0,0 counts as no fix, as it does for device positions.
                if (lastLocation != null && (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {
                    this.followingLocation = true;
                    this.mapView.getController().animateTo(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    locateMode = 1;
                    lockedLat = lastLocation.getLatitude();
                    lockedLng = lastLocation.getLongitude();
                    locateButton.setImageResource(R.drawable.nav_location_map);// 副图
                    myLocationOverlay.setLocation(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    locked = true;
                } else {
                    Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
                }
            } else {
                // lastLocation is non-null here because mode 1 is entered only with a fix.
                // showDeviceInfoWindow rebuilds the marker, which also centres the map back on the
                // device.
                this.followingLocation = false;
                locateMode = 0;
                showDeviceInfoWindow();
                locateButton.setImageResource(R.drawable.nav_person_map);// 副图
                myLocationOverlay.setLocation(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                locked = false;
            }

        } else if (paramView == this.refreshCountText) {
            requestLatestData();
        } else if (paramView == this.tempImage) {
            // The dialog preselects the entry matching the current interval; an unknown value
            // preselects the first entry.
            final int index = findIntervalIndex();
            new AlertDialog.Builder(activity).setTitle(R.string.preference_title_track_interval).setSingleChoiceItems(
                    R.array.entries_list_preference_monitor_interval, index,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            // Index 0 turns refresh off, and any other index restarts the
                            // countdown with the new interval. Both the value and the index are
                            // saved to preferences.
                            CarOnlineApp.trackInterval = Integer.valueOf(OMapTrackFragment.this.intervalValues[paramAnonymousInt]);
                            if (paramAnonymousInt == 0) {
                                OMapTrackFragment.this.intervalText.setVisibility(View.GONE);
                                OMapTrackFragment.this.dropdownText.setText(R.string.auto_refresh_close);
                                OMapTrackFragment.this.stopRefresh();
                                Toast.makeText(OMapTrackFragment.this.activity, OMapTrackFragment.this.activity.getString(R.string.refresh_off), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(OMapTrackFragment.this.activity, OMapTrackFragment.this.activity.getString(R.string.refresh_on), Toast.LENGTH_SHORT).show();
                                OMapTrackFragment.this.intervalText.setVisibility(View.VISIBLE);
                                OMapTrackFragment.this.dropdownText.setText(R.string.refresh_after_second);
                                OMapTrackFragment.this.startRefresh();
                            }
                            PrefUtils.putString("key_list_preference_track_interval", String.valueOf(CarOnlineApp.trackInterval));
                            PrefUtils.putInt("trackPreferenceChoosed", paramAnonymousInt);
                            paramAnonymousDialogInterface.dismiss();
                        }
                    }).create().show();
        } else if (paramView == this.dropdownText) {
            // Same choice dialog as the temperature image, without the on and off toasts.
            final int index = findIntervalIndex();
            new AlertDialog.Builder(this.activity).setTitle(R.string.preference_title_track_interval).setSingleChoiceItems(
                    R.array.entries_list_preference_monitor_interval, index,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            CarOnlineApp.trackInterval = Integer.valueOf(OMapTrackFragment.this.intervalValues[paramAnonymousInt]);
                            if (paramAnonymousInt == 0) {
                                OMapTrackFragment.this.intervalText.setVisibility(View.GONE);
                                OMapTrackFragment.this.dropdownText.setText(R.string.auto_refresh_close);
                                OMapTrackFragment.this.stopRefresh();
                            } else {
                                OMapTrackFragment.this.intervalText.setVisibility(View.VISIBLE);
                                OMapTrackFragment.this.dropdownText.setText(R.string.refresh_after_second);
                                OMapTrackFragment.this.startRefresh();
                            }
                            PrefUtils.putString("key_list_preference_track_interval", String.valueOf(CarOnlineApp.trackInterval));
                            PrefUtils.putInt("trackPreferenceChoosed", paramAnonymousInt);
                            paramAnonymousDialogInterface.dismiss();
                        }
                    }).create().show();
        }
    }

    private void setSignalIcon(Boolean navSignalOn) {
        // Pressed icon while the signal switch is on, normal icon otherwise.
        if (navSignalOn) {
            this.signalButton.setImageResource(R.drawable.nav_map_load_press);
        } else {
            this.signalButton.setImageResource(R.drawable.nav_map_load_normal);
        }
    }

    private void showSignalToast(Boolean navSignalOn) {
        if (navSignalOn) {
            Toast.makeText(this.activity, this.activity.getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search of intervalValues for CarOnlineApp.trackInterval. For example, an interval
     * equal to the third entry returns 2, and no match returns 0.
     */
    private int findIntervalIndex() {
        int i = 0;
        while (i < this.intervalValues.length) {
            if (Integer.valueOf(this.intervalValues[i]).intValue() == CarOnlineApp.trackInterval)
                return i;
            i++;
        }
        return 0;
    }

    @Override
    public void onServiceReady() {

    }

    @Override
    public void onResult(int paramInt, Result paramResult) {
        // 异步接口有关回调的处理
        if (paramResult.statusCode == -10) {// 网络不给力
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
            Toast.makeText(this.activity, this.activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (paramResult.statusCode == 1) {// 网络ok
            double lng = 0.0;
            // 成功
            if (paramResult.apiCode == 1003) {// targets/latest
                // 获取状态，返回结果
                if (this.pendingRequestId == paramInt) {// 判断是否为当前请求
                    if (paramResult.mResult == null) {
                        return;
                    }
                    // Only the first state in the returned list is used, since a single IMEI was
                    // requested.
                    DeviceState localState = (DeviceState) ((ArrayList) paramResult.mResult).get(0);
                    // The old address and old coordinates are carried into the new state. The
                    // popup then keeps showing the previous address, and because oldLat and oldLng
                    // differ from a new position, showDeviceInfoWindow requests a new address.
                    String addressString = "";
                    double lat = 0.0;
                    lng = 0.0;
                    if (this.currentDevice.state != null) {
                        addressString = this.currentDevice.state.address;
                        lat = this.currentDevice.state.oldLat;
                        lng = this.currentDevice.state.oldLng;
                    }
                    this.currentDevice.state = localState;
                    this.currentDevice.state.address = addressString;
                    this.currentDevice.state.oldLat = lat;
                    this.currentDevice.state.oldLng = lng;

                    // trackPoints always holds at least the point added in onResume, so get(size -
                    // 1) does not fail here. A point is appended when the latitude or the
                    // longitude differs from the last one.
                    GeoPoint geopoint = trackPoints.get(trackPoints.size() - 1);
                    // A reply at the same position changes neither the map nor the popup; only the
                    // countdown restarts.
                    if ((localState.lat != geopoint.getLatitude()) || (localState.lng != geopoint.getLongitude())) {
                        trackPoints.add(new GeoPoint(localState.lat, localState.lng));
                        // The marker moves first; drawTrack needs at least two points, and the
                        // phone line is redrawn with the new device end.
                        moveMarkerToDevice();
                        drawTrack();
                        drawLocationLine();
                        if (this.infoWindowShown) {
                            showDeviceInfoWindow();
                        }
                    }
                    // requestLatestData stopped the countdown; each answered state request starts
                    // a full interval again.
                    if (this.autoRefreshOn) {
                        startRefresh();
                    }
                }
            } else if (paramResult.apiCode == 1006) {// regeocoding
                // 信息框中地址转换
                if (this.addressRequestId == paramInt) {   // 如果是当前请求
                    String addressString = paramResult.mResult.toString();
                    // The point recorded when the request was made, so the cache key matches what
                    // was asked even if the device has moved since.
                    GeoPoint localGeoPoint = this.pendingAddresses.get(paramInt);
                    if (this.currentDevice.state != null) {
                        this.currentDevice.state.address = addressString;
                        // Marks the current position as resolved, so showDeviceInfoWindow does not
                        // ask for the same address again.
                        this.currentDevice.state.oldLat = this.currentDevice.state.lat;
                        this.currentDevice.state.oldLng = this.currentDevice.state.lng;
                        if (this.infoWindowShown) {// 设备信息窗口显示状态
                            showDeviceInfoWindow();
                        }
                        // A null address is neither cached nor cleared from pendingAddresses.
                        if (addressString != null) {// 地址非空，保存至缓存
                            CarOnlineApp.cacheAddress(localGeoPoint.getLongitude(), localGeoPoint.getLatitude(), addressString);
                            this.pendingAddresses.remove(paramInt);
                        }
                    }
                }
            } else if (paramResult.apiCode == 1008) {// fence
                if (this.fenceRequestId == paramInt) {              // 地理围栏
                    // The stored fence is what onActivityResult updates before asking for it
                    // again.
                    this.currentFence = ((Fence) paramResult.mResult);
                }
            }
            // Every successful reply closes the loading dialog, whichever request it answers.
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
        } else {// 失败
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
            // Only failures of API 1005 show the failure toast.
            if (paramResult.apiCode == 1005) {
                Toast.makeText(this.activity, this.activity.getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
            }
        }
        // A failed latest-state request restarts refresh, which a manual request has stopped.
        if (paramResult.statusCode != 1 && paramResult.apiCode == 1003 && this.autoRefreshOn) {
            startRefresh();
        }
    }

    private void requestLatestData() {
        // The loading dialog times out after 30000 ms. Cancel and timeout both set the pending id
        // to -1, so a late reply is ignored, and both restart auto refresh.
        this.loadingDialog = LoadingDialog.create(this.activity, "", this.activity.getString(R.string.loading), true, 30000, new LoadingDialog.OnDialogCancelListener() {
            public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                OMapTrackFragment.this.pendingRequestId = -1;//置-1代表可以进行新的获取
                if (OMapTrackFragment.this.autoRefreshOn) {
                    startRefresh();
                }
            }

            public void onTimeout(DialogInterface paramAnonymousDialogInterface) {
                OMapTrackFragment.this.pendingRequestId = -1;
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(OMapTrackFragment.this.activity, R.string.request_fail, 0).show();
                if (OMapTrackFragment.this.autoRefreshOn) {
                    startRefresh();
                }
            }
        });

        // Sends the request, then stops the countdown so that no automatic request overlaps;
        // onResult or the dialog callbacks restart it.
        this.pendingRequestId = this.deviceService.requestDeviceStates(new String[]{this.currentDevice.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        stopRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("Otrack------------onpause");
        // locationManager was set by initMap in onResume, which always runs before onPause.
        locationManager.removeUpdates(this);  // 停止更新侦听，在不使用定位的时候及时关闭，以减少不必要的电量消耗
        if (this.rotationOverlay != null) {
            this.rotationOverlay.disableCompass();
        }
        this.locationOverlay.disableMyLocation();
        // Released here and acquired again in onStart while auto refresh is on.
        if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {
            this.wakeLock.release();
        }
        stopRefresh();
        cancelHideCountdown();
        unregisterSensors();
        if (this.mapView != null) {
        }
    }

    @Override
    public void onStart() {
        // The screen stays lit only while auto refresh is on.
        if ((this.wakeLock != null) && (!this.wakeLock.isHeld()) && (this.autoRefreshOn)) {
            this.wakeLock.acquire();
        }

        // When the globally selected device has the same IMEI but a changed name, number or phone,
        // those fields are copied and the popup is refilled. In every other case the popup is only
        // flagged as shown.
        if (CarOnlineApp.currentDevice != null) {
            Device localDevice = CarOnlineApp.currentDevice;
            if (localDevice != null) {
                // equals is called on this fragment's fields, so it compares against the global
                // device's values.
                if ((this.currentDevice.imei.equals(localDevice.imei))
                        && ((!this.currentDevice.name.equals(localDevice.name))
                        || (!this.currentDevice.number.equals(localDevice.number))
                        || (!this.currentDevice.phone.equals(localDevice.phone)))) {
                    this.currentDevice.name = localDevice.name;
                    this.currentDevice.number = localDevice.number;
                    this.currentDevice.phone = localDevice.phone;
                    showDeviceInfoWindow();
                } else {
                    this.infoWindowShown = true;
                }
            }
        } else {
            this.infoWindowShown = true;
        }
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the map releases its resources; mapView is set to null so that onDestroy does
        // not detach it twice.
        if (mapView != null) {
            mapView.onDetach();
            mapView = null;
        }
    }


    @Override
    public void onDestroy() {
        // screenReceiver is null when onCreate skipped registration after a restore, so no
        // unregister is attempted then.
        if (this.activity != null && this.screenReceiver != null) {
            this.activity.unregisterReceiver(this.screenReceiver);
        }
        if (this.deviceService != null) {
            this.deviceService.stop();
        }
        if (this.mapView != null) {
            this.mapView.onDetach();
            this.mapView = null;
        }
        stopRefresh();
        cancelHideCountdown();
        cleanup();
        NotificationUtils.cancelVibration();
        super.onDestroy();
    }

    /**
     * Resets the countdown and posts an immediate tick; removing first keeps a single tick chain.
     * For example, with an interval of 10 the ticks show 10, 9 and so on down to 1, and the tick
     * about 10 seconds later finds 0 and sends the request.
     */
    private void startRefresh() {
        if (CarOnlineApp.trackInterval > 0) {
            this.refreshCountdown = CarOnlineApp.trackInterval;
            if (this.tickHandler != null) {
                this.tickHandler.removeMessages(MSG_REFRESH_TICK);
                this.tickHandler.sendEmptyMessage(MSG_REFRESH_TICK);
            }
        }
    }

    private void stopRefresh() {
        // The countdown is reset so that the next start begins from the full interval.
        this.refreshCountdown = CarOnlineApp.trackInterval;
        if (this.tickHandler != null) {
            this.tickHandler.removeMessages(MSG_REFRESH_TICK);
        }
    }

    private void startHideCountdown() {
        // Only full-screen mode runs the hide countdown; otherwise any pending hide tick is
        // removed.
        if (CarOnlineApp.fullScreen) {
            this.hideCountdown = this.hideDelay;
            if (this.tickHandler != null) {
                this.tickHandler.removeMessages(MSG_HIDE_BARS);
                this.tickHandler.sendEmptyMessage(MSG_HIDE_BARS);
            }

        } else {
            if (this.tickHandler != null) {
                this.tickHandler.removeMessages(MSG_HIDE_BARS);
            }
        }
    }

    private void cancelHideCountdown() {
        // Resets the count so that a later start begins from hideDelay.
        this.hideCountdown = this.hideDelay;
        if (this.tickHandler != null) {
            this.tickHandler.removeMessages(MSG_HIDE_BARS);
        }
    }

    private void initSensors() {
        this.sensorManager = ((SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer and the magnetic-field sensor together give the heading; either may be
        // null on a device without it.
        this.gravitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor paramAnonymousSensor, int paramAnonymousInt) {
            }

            @Override
            public void onSensorChanged(SensorEvent paramAnonymousSensorEvent) {
                // Each event updates only its own sensor's values, and the heading is recomputed
                // from the latest pair.
                if (paramAnonymousSensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic = paramAnonymousSensorEvent.values;
                }
                if (paramAnonymousSensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    gravity = paramAnonymousSensorEvent.values;
                }
                float azimuthInDegress = 0.0f;
                float[] orientation = new float[3];
                float[] arrayOfFloat3 = new float[9];
                // No inclination matrix is requested. getOrientation returns the azimuth in
                // radians, from -pi to pi, as its first element.
                SensorManager.getRotationMatrix(arrayOfFloat3, null, gravity, geomagnetic);
                SensorManager.getOrientation(arrayOfFloat3, orientation);
                azimuthInDegress = (float) (Math.toDegrees(orientation[0]));
                // A negative angle is shifted into 0 to 360. For example, -90 degrees becomes 270.
                if (azimuthInDegress < 0.0f) {
                    azimuthInDegress += 360.0f;
                }
                // A one-degree dead band. With azimuth at 100, a reading of 100.6 keeps 100, while
                // 101.5 replaces it.
                if (Math.abs(azimuth - azimuthInDegress) > 1) {
                    azimuth = azimuthInDegress;
                }
            }
        };
    }

    private void registerSensors() {
        try {
            // Both sensors report to the same listener at the normal rate; any exception from
            // registering is ignored.
            this.sensorManager.registerListener(this.sensorListener, this.gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            this.sensorManager.registerListener(this.sensorListener, this.magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception localException) {
        }

    }

    private void unregisterSensors() {
        try {
            // Also turns off the my-location overlay, which onPause has already disabled.
            this.sensorManager.unregisterListener(this.sensorListener);
        } catch (Exception localException) {
        }
        this.locationOverlay.disableMyLocation();
    }

    private void setupSensors() {
        initSensors();
    }

    private void cleanup() {

    }

    /**
     * 处理回传结果，更新围栏开关并重新获取围栏
     *
     * @param requestCode  请求码
     * @param resultCode   结果码
     * @param intentResult 结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        // Only request code 100 with RESULT_OK is handled. The "switch" extra sets the fence's
        // validate flag when a fence is already loaded, and the fence is then requested again,
        // with the reply arriving in onResult.
        super.onActivityResult(requestCode, resultCode, intentResult);
        if (100 == requestCode && resultCode == Activity.RESULT_OK) {
            if (null != intentResult && intentResult.hasExtra("switch")) {
                if (currentFence != null)
                    currentFence.validateFlag = intentResult.getIntExtra("switch", 0);
            }
            this.fenceRequestId = this.deviceService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account, CarOnlineApp.getMapType(), this.currentDevice.imei);
        }
    }

    private float distancePixels(MapView mapView, GeoPoint geoPointStart, GeoPoint geoPointEnd) {
        // GeoUtils gives metres, and the projection converts them to pixels at the current zoom;
        // any null argument gives 0.
        if ((mapView != null) && (geoPointStart != null) && (geoPointEnd != null)) {
            return mapView.getProjection().metersToPixels(GeoUtils.distance(geoPointStart, geoPointEnd));
        }
        return 0.0f;
    }

    @Override
    public boolean onMarkerClick(Marker markerItem, MapView par1) {
        // Returning true reports the tap as handled after the popup is refilled and reopened.
        this.showDeviceInfoWindow();
        return true;
    }

    // 设备信息框显示
    private void showDeviceInfoWindow() {
        System.out.println("Otrack---------showDeviceInfoWindow");
        // Set before the null check, so later position and fix updates keep refreshing the popup.
        this.infoWindowShown = true;
        if ((this.currentDevice == null) || (this.currentDevice.state == null)) {
            return;
        }
        if ((this.currentDevice != null) && (this.currentDevice.state != null)) {
            this.nameText.setText(this.currentDevice.name);
            // An empty number shows as blank text.
            if (TextUtils.isEmpty(this.currentDevice.number)) {
                this.numberText.setText("");
            } else {
                this.numberText.setText(this.currentDevice.number);
            }
            this.deviceNameText.setText(this.currentDevice.name);

            // ACC 1 and 0 set their own texts with the formatted duration; any other value leaves
            // the previous texts in place.
            if (this.currentDevice.state.acc == 1) {
                this.accStateText.setText(this.activity.getString(R.string.acc_open));
                this.accSecondsText.setText(String.format("(%1$s)", TimeFormatUtils.formatDuration(this.activity, this.currentDevice.state.acc_seconds)));
            } else if (this.currentDevice.state.acc == 0) {
                this.accStateText.setText(this.activity.getString(R.string.acc_close));
                this.accSecondsText.setText(String.format("(%1$s)", TimeFormatUtils.formatDuration(this.activity, this.currentDevice.state.acc_seconds)));
            }

            if (StringUtils.isEmpty(this.currentDevice.state.locationType)) {
                this.locationRow.setVisibility(View.GONE);
            } else {
                this.locationRow.setVisibility(View.VISIBLE);
                this.locationStateText.setText(this.currentDevice.state.locationType);
            }

            // The power row hides when there is no power text, and for the "GM08A" device type.
            if ((StringUtils.isEmpty(this.currentDevice.state.power))
                    || ((!StringUtils.isEmpty(this.currentDevice.dev_type))
                    && (this.currentDevice.dev_type.equals("GM08A")))) {
                this.powerRow.setVisibility(View.GONE);
            } else {
                this.powerRow.setVisibility(View.VISIBLE);
                this.powerStateText.setText(this.currentDevice.state.power);
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // heart_time is in seconds and is multiplied by 1000 for Date. The same text is used
            // for both time fields.
            String lasttime = formatter.format(new Date(this.currentDevice.state.heart_time * 1000L));
            this.gpsTimeText.setText(lasttime);
            this.nowTimeText.setText(lasttime);

            // getState picks the row: case 0 shows the speed, while cases 1, 2 and 4 show the
            // duration from state.seconds. Case 3 leaves speedText as it was.
            switch (this.currentDevice.state.getState()) {
                case 0:
                    this.speedText.setVisibility(View.VISIBLE);
                    this.speedText.setText(this.currentDevice.state.speed + "km/h");
                    //行驶状态
                    this.stateText.setText(R.string.car_state_runing2);
                    // The moving notification fires once per running period; reaching any other
                    // state clears voiceNotified so that the next run can notify again.
                    if ((CarOnlineApp.moveWarm) && (!this.voiceNotified) && (this.currentDevice.state.getState() == 0)) {
                        NotificationUtils.showNotification(this.activity);
                        this.voiceNotified = true;
                    }
                    break;
                case 1:
                    speedText.setVisibility(View.VISIBLE);
                    this.speedText.setText(TimeFormatUtils.formatDuration(this.activity, this.currentDevice.state.seconds));
                    this.stateText.setText(R.string.car_state_stop2);
                    this.voiceNotified = false;//停车状态
                    break;
                case 2:
                    speedText.setVisibility(View.VISIBLE);
                    this.speedText.setText(TimeFormatUtils.formatDuration(this.activity, this.currentDevice.state.seconds));
                    this.stateText.setText(R.string.car_state_offline2);//离线状态
                    this.voiceNotified = false;
                    break;
                case 3:
                    this.stateText.setText(R.string.car_state_disable2);//失效
                    this.voiceNotified = false;
                    break;
                case 4:
                    speedText.setVisibility(View.VISIBLE);
                    this.speedText.setText(TimeFormatUtils.formatDuration(this.activity, this.currentDevice.state.seconds));
                    this.stateText.setText(this.activity.getString(R.string.car_state_expire2));//到期状态
                    this.voiceNotified = false;

            }
            //无法进行定位
            this.addressText.setText(this.currentDevice.state.address);
            // A position of 0,0 overrides any address with the not-positioned text.
            if ((this.currentDevice.state.lat == 0.0) && (this.currentDevice.state.lng == 0.0)) {
                this.addressText.setText(this.activity.getString(R.string.not_positioned));
            } else {
                // oldLat and oldLng are advanced before resolveAddress, so repeated calls at the
                // same position request the address only once. A cached address fills the text at
                // once, while a request leaves the placeholder below until onResult.
                if (this.currentDevice.state.oldLat != this.currentDevice.state.lat
                        || (this.currentDevice.state.oldLng != this.currentDevice.state.lng)) {
                    this.currentDevice.state.oldLng = this.currentDevice.state.lng;
                    this.currentDevice.state.oldLat = this.currentDevice.state.lat;
                    resolveAddress();
                }
                if (TextUtils.isEmpty(this.currentDevice.state.address)) {
                    this.addressText.setText(this.activity.getString(R.string.reverse));
                }
            }

            // A distance of 0, such as before the first phone fix, leaves the distance text
            // unchanged.
            double d = computeDistance();

            if (d != 0) {
                // Above 1000 m the distance is shown in kilometres with one decimal: 2345 m shows
                // as 2.3 with the kilometre unit, and 850 m as 850.0 with the metre unit.
                if (d > 1000)
                    this.distanceText.setText(String.format("%1$.1f%2$s", new Object[]{d / 1000, this.activity.getString(R.string.unit_meter_km)}));
                else {
                    this.distanceText.setText(String.format("%1$.1f%2$s", new Object[]{d, this.activity.getString(R.string.unit_meter)}));
                }
            }

            // Rebuilds the marker, reopens the popup with the fresh distance and centres the map
            // on the device.
            updateDeviceMarker(currentDevice.state);
        }
    }

    protected void resolveAddress() {
        // The cache is looked up by longitude, then latitude. On a hit no request is made; on a
        // miss the requested point is recorded under the new request id for onResult.
        String str = CarOnlineApp.getCachedAddress(this.currentDevice.state.lng, this.currentDevice.state.lat);
        if (StringUtils.isEmpty(str)) {
            this.addressRequestId = this.deviceService.requestAddress(CarOnlineApp.token.access_token, this.currentDevice.state.lng, this.currentDevice.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            this.pendingAddresses.put(this.addressRequestId, new GeoPoint(this.currentDevice.state.lat, this.currentDevice.state.lng));
            return;
        }
        this.currentDevice.state.address = str;
        this.addressText.setText(this.currentDevice.state.address);
    }

    private double computeDistance() {
        // Metres between the device and the last phone fix, or 0 when either is missing.
        if ((this.currentDevice != null) && (this.currentDevice.state != null) && (this.lastLocation != null)) {
            return GeoUtils.distance(new GeoPoint(this.currentDevice.state.lat, this.currentDevice.state.lng), new GeoPoint(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
        }
        return 0.0D;
    }


    /**
     * Same formatting as in showDeviceInfoWindow, except that a distance of 0 is also written, as
     * 0.0 with the metre unit.
     */
    private void updateDistanceText() {

        // 获取当前手机位置 和 设备位置的距离，转换为字符串，显示在输入框上
        if ((this.currentDevice != null) && (this.currentDevice.state != null) && (this.lastLocation != null)) {
            double d = GeoUtils.distance(new GeoPoint(this.currentDevice.state.lat, this.currentDevice.state.lng), new GeoPoint(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
            if (d > 1000)
                this.distanceText.setText(String.format("%1$.1f%2$s", new Object[]{d / 1000, this.activity.getString(R.string.unit_meter_km)}));
            else
                this.distanceText.setText(String.format("%1$.1f%2$s", new Object[]{d, this.activity.getString(R.string.unit_meter)}));
        }
    }

    private void drawTrack() {
        // A line needs two points, so nothing is drawn after only the first position.
        if ((this.trackPoints == null) || (this.trackPoints.size() < 2))
            return;
        if (this.trackLine != null) {
            this.mapView.getOverlays().remove(this.trackLine);
        }
        // A green 7-pixel geodesic polyline through every recorded point replaces the old one.
        this.trackLine = new Polyline(this.activity);
        this.trackLine.setWidth(7.0f);     // 设置线宽
        this.trackLine.setColor(Color.argb(255, 0, 255, 0));
        this.trackLine.setPoints(this.trackPoints);
        this.trackLine.setGeodesic(true);
        this.mapView.getOverlays().add(this.trackLine);
    }

    private void drawLocationLine() {
        // 有设备信息->有手机信息，画一条线
        if ((this.currentDevice == null) || (this.currentDevice.state == null) || (this.lastLocation == null)) {
            return;
        }
        if (this.targetLine != null) {
            this.mapView.getOverlays().remove(this.targetLine);
        }
        List<GeoPoint> localArrayList = new ArrayList<GeoPoint>();
        localArrayList.add(new GeoPoint(this.currentDevice.state.lat, this.currentDevice.state.lng));
        localArrayList.add(new GeoPoint(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
        this.targetLine = new Polyline(this.activity);
        this.targetLine.setWidth(7.0f);
        this.targetLine.setColor(Color.argb(255, 255, 0, 0));
        this.targetLine.setPoints(localArrayList);
        this.targetLine.setGeodesic(true);
        this.mapView.getOverlays().add(this.targetLine);

        // 按设备与手机的距离设置缩放级别
        float f2 = GeoUtils.distance(new GeoPoint(this.currentDevice.state.lat, this.currentDevice.state.lng), new GeoPoint(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
        // The zoom follows the distance: under 1000 m it is 17, from 1000 up to 10000 m it is 13,
        // and from 10000 m on it is left unchanged. For example, 5000 m gives zoom 13.
        if (f2 < 1000)
            this.mapView.getController().setZoom(17);
        else if ((f2 < 10000) && (f2 >= 1000)) {
            this.mapView.getController().setZoom(13);
        }
    }

    /**
     * Creates targetMarker through updateDeviceMarker when it does not exist yet; it is created
     * only for a non-zero position.
     */
    private void moveMarkerToDevice() {
        // When targetMarker does not exist yet, it is created instead of moved.
        if ((this.currentDevice == null) || (this.currentDevice.state == null)) {
            return;
        }
        if (this.targetMarker == null) {
            updateDeviceMarker(this.currentDevice.state);
            return;
        }
        // The marker is moved and rotated in place, and the map animates to it.
        this.targetMarker.setRotation((float) this.currentDevice.state.course);
        GeoPoint point = new GeoPoint(currentDevice.state.lat, currentDevice.state.lng);
        this.targetMarker.setPosition(point);
        this.mapView.getController().animateTo(point);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.lastLocation = location;
            // 手机定位点未变化时不重绘
            if ((this.lastOverlayLocation != null) && (this.lastOverlayLocation.getLatitude() == this.lastLocation.getLatitude()) && (this.lastOverlayLocation.getLongitude() == this.lastLocation.getLongitude())) {
                this.lastOverlayLocation = location;
                return;
            }

            // Redraws the phone-to-device line, which may rezoom, and refills the popup with the
            // new distance.
            drawLocationLine();
            if (this.infoWindowShown) {                 // 设备信息框显示
                showDeviceInfoWindow();
            }
            this.lastOverlayLocation = location;
        }
        // The first fix schedules a one-shot timer 100 ms later. The Timer thread hands off to the
        // UI thread to set the arrow bitmap, and is skipped when the fragment is no longer
        // attached.
        if (!this.timerScheduled) { // 是否调度
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    Activity localActivity = OMapTrackFragment.this.getActivity();
                    if (localActivity != null) {
                        localActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    BitmapDrawable localDrawable = (BitmapDrawable) OMapTrackFragment.this.getResources().getDrawable(R.drawable.point6);
                                    OMapTrackFragment.this.lastOverlayLocation = OMapTrackFragment.this.lastLocation;
                                    OMapTrackFragment.this.myLocationOverlay.setDirectionArrow(localDrawable.getBitmap());
                                    return;
                                } catch (Throwable localThrowable) {
                                    return;
                                }
                            }
                        });
                    }
                }

            };
            new Timer().schedule(timerTask, 100L);// 设置定位点图标
        }
        // Set after the first scheduling, so only one timer is ever created.
        this.timerScheduled = true;
        // The directed overlay moves on every fix, including fixes whose coordinates match the
        // last one.
        this.myLocationOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    public void onStatusChanged(String paramString, int paramInt, Bundle paramBundle) {
    }

    public void onProviderEnabled(String paramString) {
    }

    public void onProviderDisabled(String paramString) {
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint paramGeoPoint) {
        // Only in full screen does a tap toggle the action bar, host bar and back button; it also
        // resets the hide countdown. The tap is consumed either way.
        if (CarOnlineApp.fullScreen) {      // 全屏
            this.hideCountdown = this.hideDelay;
            if (this.barsHidden) {
                this.actionBar.setVisibility(View.GONE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.GONE);
                }
                this.navBackButton.setVisibility(View.VISIBLE);
                this.barsHidden = (!this.barsHidden);
            } else {
                this.actionBar.setVisibility(View.VISIBLE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.VISIBLE);
                }
                this.navBackButton.setVisibility(View.GONE);
                this.barsHidden = (!this.barsHidden);
            }
        }
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint paramGeoPoint) {
        // Closes every info window on the map, the device popup included; a marker tap or a new
        // update reopens it.
        org.osmdroid.views.overlay.infowindow.InfoWindow.closeAllInfoWindowsOn(mapView);
        return true;
    }

    // Never called: osmdroid 5.6.5 has no camera-change listener.
    public void onCameraChange(IGeoPoint center) {
    }

    /**
     * Static and holding only a weak reference, so delayed messages do not keep the fragment
     * alive. Once the fragment is collected, messages are dropped and the chains stop.
     */
    private static class TrackHandler extends Handler {
        WeakReference<OMapTrackFragment> activityRef;

        public TrackHandler(OMapTrackFragment paramTrackActivity) {
            this.activityRef = new WeakReference<OMapTrackFragment>(paramTrackActivity);
        }

        public void handleMessage(Message paramMessage) {
            OMapTrackFragment localTrackActivity = this.activityRef.get();
            if (localTrackActivity != null) {
                if (paramMessage.what == MSG_REFRESH_TICK) {//数据
                    // At 0 the countdown sends a state request and starts over from the full
                    // interval, showing it at once.
                    if (localTrackActivity.refreshCountdown <= 0) {
                        localTrackActivity.pendingRequestId = localTrackActivity.deviceService.requestDeviceStates(new String[]{localTrackActivity.currentDevice.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                        localTrackActivity.intervalText.setText(String.valueOf(localTrackActivity.refreshCountdown = CarOnlineApp.trackInterval));
                        localTrackActivity.refreshCountText.setText(String.valueOf(localTrackActivity.refreshCountdown = CarOnlineApp.trackInterval));
                    } else {
                        localTrackActivity.intervalText.setText(String.valueOf(localTrackActivity.refreshCountdown));
                        localTrackActivity.refreshCountText.setText(String.valueOf(localTrackActivity.refreshCountdown));
                    }
                    // Reposts itself each second until stopRefresh or startRefresh removes the
                    // pending message. The count is decremented after it is shown.
                    sendEmptyMessageDelayed(MSG_REFRESH_TICK, 1000L);
                    localTrackActivity.refreshCountdown -= 1;

                } else if (paramMessage.what == 11) {// 隐藏
                    // Message 11 hides the map view.
                    localTrackActivity.mapView.setVisibility(View.INVISIBLE);
                } else if (paramMessage.what == MSG_HIDE_BARS) {// 11111
                    // Counting down from hideDelay 10, the tick that finds 4 hides the bars, about
                    // 6 seconds after the start, if they are showing. At 3 the count returns to
                    // 10, so the check repeats every 7 ticks.
                    if (localTrackActivity.hideCountdown <= 3) {
                        localTrackActivity.hideCountdown = localTrackActivity.hideDelay;
                    } else if ((localTrackActivity.hideCountdown == 4) && (localTrackActivity.barsHidden)) {
                        localTrackActivity.barsHidden = (!localTrackActivity.barsHidden);
                        localTrackActivity.actionBar.setVisibility(View.GONE);
                        if (TbHostBar.getBar() != null) {
                            TbHostBar.getBar().setVisibility(View.GONE);
                        }
                        localTrackActivity.navBackButton.setVisibility(View.VISIBLE);
                        // The full-screen hint is shown once; the preference is then stored as
                        // false.
                        if (PrefUtils.getBoolean("full_screen_o_track", true)) {
                            PrefUtils.putBoolean("full_screen_o_track", false);
                            Toast.makeText(localTrackActivity.activity, localTrackActivity.activity.getString(R.string.full_screen), Toast.LENGTH_LONG).show();
                        }
                    }
                    sendEmptyMessageDelayed(MSG_HIDE_BARS, 1000L);
                    localTrackActivity.hideCountdown -= 1;
                }
            }
        }
    }

    /**
     * An inner class, so it can reach the fragment's countdown methods and fields directly.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        public ScreenOnOffReceiver() {
        }

        public void onReceive(Context paramContext, Intent paramIntent) {
            // Screen-off stops the countdown. Screen-on with auto refresh on sends a state request
            // at once if the service is bound, then restarts the countdown.
            if ("android.intent.action.SCREEN_OFF".equals(paramIntent.getAction())) {
                OMapTrackFragment.this.stopRefresh();
            } else if (("android.intent.action.SCREEN_ON".equals(paramIntent.getAction())) && (OMapTrackFragment.this.autoRefreshOn)) {
                try {
                    if ((OMapTrackFragment.this.deviceService != null) && (OMapTrackFragment.this.deviceService.isBound())) {
                        OMapTrackFragment.this.pendingRequestId = OMapTrackFragment.this.deviceService.requestDeviceStates(new String[]{OMapTrackFragment.this.currentDevice.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                    }
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
                OMapTrackFragment.this.startRefresh();
            }
        }
    }
}
