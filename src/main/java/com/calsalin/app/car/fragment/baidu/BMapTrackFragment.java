/*
 * Shows one tracked vehicle on a Baidu map and keeps its position, path and status up to date.
 * onCreate starts a DeviceService with this fragment as its callback and registers a screen on/off
 * receiver. onCreateView builds the views, markers, location client and keyword POI searches, then
 * starts the refresh countdown. A weakly held Handler ticks once a second to request new device
 * states and to auto-hide the action bar. Replies reach onResult, which matches them to the stored
 * request ids, merges the new state into the shared device object, extends trackPoints, moves the
 * car marker and redraws the path and the line to the phone's own position. The car info window is
 * rebuilt by showCarInfo, which also starts reverse geocoding when the coordinates have changed.
 */
package com.calsalin.app.car.fragment.baidu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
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
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.IllegalNaviArgumentException;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.BPanoramaActivity;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.map.baidu.InterestPoiOverlay;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.TbHostBar;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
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

/**
 * Implements the click, location, map and DeviceService callback interfaces itself, so one
 * instance receives user taps, location fixes, map events and network replies, and all of them
 * work on the same fields.
 */
public class BMapTrackFragment extends Fragment implements View.OnClickListener,
        BDLocationListener, BaiduMap.OnMapClickListener, BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapLongClickListener, BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener,
        DeviceService.FenceCallback {
    private final String tag = "TrackActivity";

    /**
     * Both message codes are handled by TrackHandler, and each handled message posts the next one
     * itself, so a countdown only stops when its pending message is removed from the queue.
     */
    protected static final int MSG_REFRESH_TRACK = 2;
    protected static final int MSG_AUTO_HIDE = 11111;
    /**
     * Set true in onCreateView when the stored interval is positive. It decides whether results,
     * cancels, timeouts and screen-on restart the countdown, and whether onStart takes the wake
     * lock.
     */
    private boolean autoRefresh = false;
    /**
     * Holds the id of the newest device-state request. onResult applies a state reply only when
     * its id matches, and the cancel and timeout handlers reset it to -1 so a late reply with the
     * old id is dropped.
     */
    private int requestId = -1;
    /**
     * Holds the id of the fence request sent from onActivityResult; only the reply carrying this
     * id replaces the fence.
     */
    private int fenceRequestId = -1;
    //刷新倒计时秒数
    private int refreshCountdown = CarOnlineApp.trackInterval;
    private int mapTypeIndex = 0; // 0:vector 1:satellite
    /**
     * Latest accelerometer and magnetometer readings. onSensorChanged stores whichever sensor
     * fired and then combines both, so the first events work against the zero-filled starting
     * arrays.
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    /**
     * Kept in degrees from 0 to 360 and passed as the direction of each MyLocationData built in
     * onReceiveLocation.
     */
    private float azimuth = 0; //方位角（角度）

    //百度定位
    private LocationClient locationClient = null;
    //百度定位选项
    private LocationClientOption locationOption;
    //定位数据
    private MyLocationData myLocationData;
    //百度SDK map view
    private MapView mapView = null;
    //百度SDK map
    private BaiduMap baiduMap = null;

    //运动路线
    private Polyline trackLine;
    //当前定位者与车辆之间的连线
    private Polyline distanceLine;
    //车辆
    private Marker carMarker;
    /**
     * Placed once at the first track point in onCreateView and never moved, so it marks where
     * tracking began.
     */
    private Marker startMarker;
    /**
     * The car info window most recently shown; showCarInfo replaces it on every call.
     */
    private InfoWindow infoWindow;

    private LinearLayout accLayout;
    private TextView accStateTv;
    private TextView accSecondsTv;
    private View line2View;
    private LinearLayout pldaLayout;
    private LinearLayout plLayout;
    private TextView showClockNumTv;
    private TextView nowTimeTv;
    //车名、车牌、状态、地址、设备名
    private TextView nameTv, numberTv, stateTv, addressTv, deviceNameTv;
    //车速或时长
    private TextView speedTv;
    //离车距离、最后定位时间
    private TextView distanceTv, gpsTimeTv;
    /**
     * Inflated once in initViews and reused as the content of every car info window, so its text
     * views keep their last values between shows.
     */
    private View popupView;
    //距离
    private View distanceRow;
    //电量
    private View powerLayout;
    //定位方式
    private View locationLayout;
    private TextView accPowerTv;
    private TextView accLocationTv;

    protected DeviceService trackService;
    private LoadingDialog loadingDialog;
    private Handler handler;
    protected PowerManager.WakeLock wakeLock = null;

    private boolean fullScreen = true;
    private PopupWindow popupWindow;
    private ImageView iconView;
    private TextView iconTextView;
    private ImageView tempImageView;
    private TextView tempTextView;
    private Fence fence;
    //地图定位方式：0-停在原地，1-跟随你的移动(定位成功后)
    private int locateMode = 0;
    //地图缩放控制器
    private ZoomControlView zoomControlView;
    //是否定位到本机位置
    private boolean locating = false;

    private View actionBarView;
    private TextView intervalTv;
    private TextView dropdownTv;
    private TextView titleTv;
    private ImageButton leftButton;
    private ImageButton leftBackButton;
    private ImageButton panoramaButton;
    private ImageButton imageButton;
    private ImageButton navRightButton;
    private ImageButton signalButton;
    private FragmentActivity activity;

    private View clickToOpenView;

    /**
     * The phone's coordinates at the moment the locate button switched to mode 1.
     * onMapStatusChangeFinish measures how far the map centre has moved from here to decide when
     * to leave compass following.
     */
    private double lastLat = 0;
    private double lastLng = 0;
    /**
     * True while the location layer is in COMPASS mode; it is cleared by the locate button and by
     * panning more than 10 metres away.
     */
    private boolean followMode = false;
    private boolean trafficEnabled;
    //处理唤醒与挂起事件的receiver
    private ScreenOnOffReceiver screenReceiver;
    //屏幕点亮的intent filter
    private IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    //屏幕关闭的intent filter
    private IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    // 反地址编码请求id
    private int reverseGeoRequestId = -1;
    /**
     * Maps each reverse-geocode request id to the coordinates it asked about. The address reply is
     * cached under these coordinates, even if the car has moved since the request was sent.
     */
    private SparseArray<LatLng> pendingAddresses = new SparseArray<LatLng>();
    //刷新间隔的取值
    private String[] intervalValues;
    //当前车辆
    private Device device;
    //轨迹点
    private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
    //多久后隐藏actionbar，隐藏用时，秒
    private int hideCountdown = 10;
    /**
     * The value hideCountdown is reset to whenever the hide countdown starts, stops or wraps
     * around.
     */
    private int hideDelay = 10;
    private View rootView;
    //多个同时启用的百度POI检索者
    private ArrayList<PoiSearch> poiSearches;
    //每个关键字对应的POI覆盖层
    private ArrayList<InterestPoiOverlay> poiOverlays;
    //每个POI关键字
    private ArrayList<String> poiKeywords;
    // 兴趣点弹出界面
    private View poiInfoView;
    private TextView poiNameTv, poiAddressTv, poiPhoneTv;
    /**
     * Makes sure the movement notification fires only once per stretch in which the car is in
     * state 0; every other state clears it.
     */
    private boolean alarmPlayed = false;
    private boolean flagX = false;

    // 车辆信息窗是否跟随刷新
    private boolean infoFollow = false;

    /**
     * Set true only by showPoiInfo and cleared by showCarInfo and map clicks. Zooming out hides
     * the info window only while this is true, so a car window stays open.
     */
    private boolean infoWindowShown = false;

    // 记录上次地图状态，主要用于比较指定距离范围外的才个别更新POI标注
    private MapStatus lastMapStatus;

    // 记录点中的PoiInfo
    private PoiInfo selectedPoi = null;


    /**
     * Pauses the refresh countdown while the screen is off. On screen-on it asks for a fresh state
     * at once instead of waiting out a full interval.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                //关闭刷新
                stopRefreshTimer();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (autoRefresh) {
                    try {
                        // The service may not be bound yet after wake-up; the check skips the
                        // request, and any exception is only logged so the countdown below still
                        // restarts.
                        if (trackService != null && trackService.isBound())
                            requestId = trackService.requestDeviceStates(new String[]{device.imei},
                                    CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startRefreshTimer();
                }
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so queued delayed messages do not keep a
     * destroyed fragment reachable. Each message is ignored once the fragment has been collected.
     */
    private static class TrackHandler extends Handler {
        WeakReference<BMapTrackFragment> fragmentRef;

        public TrackHandler(BMapTrackFragment fragment) {
            fragmentRef = new WeakReference<BMapTrackFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BMapTrackFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == MSG_REFRESH_TRACK) {
                    // Worked trace with an interval of 30: startRefreshTimer sets 30 and the ticks
                    // show 30, 29 down to 1. On the 31st tick the countdown is 0, so a request
                    // goes out, 30 is shown again and the countdown drops to 29. One request is
                    // therefore sent every 30 seconds.
                    if (fragment.refreshCountdown <= 0) {
                        //自动刷新时，重新计时
                        fragment.requestId = fragment.trackService.requestDeviceStates(
                                new String[]{fragment.device.imei}, CarOnlineApp.account,
                                CarOnlineApp.token.access_token, CarOnlineApp.getMapType());

                        fragment.intervalTv.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
                        fragment.showClockNumTv.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
                    } else {
                        //否则，每隔一秒更新一下时间即可
                        fragment.intervalTv.setText(String.valueOf(fragment.refreshCountdown));
                        fragment.showClockNumTv.setText(String.valueOf(fragment.refreshCountdown));
                    }
                    // The next tick is posted before the decrement, so the displayed number is
                    // always the value before the decrement.
                    sendEmptyMessageDelayed(MSG_REFRESH_TRACK, 1000);
                    fragment.refreshCountdown--;
                } else if (msg.what == 11) {
                    fragment.mapView.setVisibility(View.INVISIBLE);
                } else if (msg.what == MSG_AUTO_HIDE) {
                    // Worked trace with hideDelay 10: ticks see 10, 9 down to 4, and at 4 the bars
                    // are hidden if they are shown. The next tick sees 3, resets to 10, and the
                    // cycle repeats, so hiding is checked every seven seconds.
                    if (fragment.hideCountdown <= 3) {
                        fragment.hideCountdown = fragment.hideDelay;
                    } else if (fragment.hideCountdown == 4) {
                        //自动隐藏
                        if (fragment.fullScreen) {
                            fragment.fullScreen = false;
                            fragment.actionBarView.setVisibility(View.GONE);
                            if (TbHostBar.getBar() != null) {
                                TbHostBar.getBar().setVisibility(View.GONE);
                            }
                            fragment.leftBackButton.setVisibility(View.VISIBLE);
                            //提醒
                            if (PrefUtils.getBoolean("full_screen_b_track", true)) {
                                PrefUtils.putBoolean("full_screen_b_track", false);
                                Toast.makeText(fragment.activity, fragment.activity.getString(R.string.full_screen),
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

    /**
     * Builds an explicit broadcast to the system settings app widget provider and sends it through
     * a PendingIntent. A cancelled PendingIntent is only logged.
     */
    private void sendSettingsWidgetIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory("android.intent.category.ALTERNATIVE");
        intent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(activity, 0, intent, 0).send();
        } catch (CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the comma-separated list of allowed location providers and reports whether it contains
     * the gps provider; a null list counts as disabled.
     */
    public boolean isGpsEnabled(Context context) {
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (locationProviders != null) {
            return locationProviders.contains("gps");
        } else {
            return false;
        }
    }

    /**
     * Restarts the timers and sensor listeners that onPause stopped; registerSensors also restarts
     * the location client.
     */
    @Override
    public void onResume() {
        // 锁屏唤醒继续
        startRefreshTimer();
        startHideTimer();
        registerSensors();
        if (mapView != null)
            mapView.onResume();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached because dialogs, toasts, receivers and services created later all
        // need it.
        activity = getActivity();

        // Setup runs only on first creation. A restored instance has no service, receiver or
        // analytics event, which matches onCreateView building no view in that case.
        if (savedInstanceState == null) {
            HashMap<String, String> umengParams = new HashMap<String, String>();
            umengParams.put("ev_function", "百度地图追踪");
            MobclickAgent.onEvent(activity, "ev_function", umengParams);

            ActivityStateManager.register(activity);
            PrefUtils.init(activity);
            // The service gets this fragment as its callback, so every reply from
            // requestDeviceStates, requestAddress and requestFence comes back through onResult.
            trackService = new DeviceService(activity.getApplicationContext(), this);
            //启动网络服务
            trackService.start();

            //屏幕开关的监听
            screenReceiver = new ScreenOnOffReceiver();

            //注册receiver
            activity.registerReceiver(screenReceiver, screenOffFilter);
            // One receiver is registered twice, once per action. The single unregisterReceiver
            // call in onDestroy removes both registrations.
            activity.registerReceiver(screenReceiver, screenOnFilter);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored instance returns no view, so none of the view, map or timer setup below runs
        // for it.
        if (savedInstanceState != null) {
            return null;
        }

        // The inflated root is kept and detached from any earlier parent, so a second onCreateView
        // can return the same view without a parent clash.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_track_bmap, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // 保持屏幕唤醒
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here. onStart acquires it when auto refresh is on, and
        // onPause releases it.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // The vehicle comes from shared app state. Without it or its state, no view is built,
        // because initViews and the markers below read device.name and its coordinates.
        device = AppUtils.currentDevice;
        //验证
        if (device == null || device.state == null) {
            return null;
        }

        // These values line up index for index with the entries array shown in the interval
        // dialogs, so a chosen index picks its value from here.
        intervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);

        // The order matters: initViews sets mapView and baiduMap, which the markers and listeners
        // below use. The handler must exist before startRefreshTimer, which does nothing while the
        // handler is null.
        initViews(rootView);
        initLocation();
        initPoiSearch();
        handler = new TrackHandler(this);
        if (CarOnlineApp.trackInterval > 0) {
            // The flag starts false, so on the first call this toggle turns auto refresh on and
            // starts the countdown.
            autoRefresh = !autoRefresh;
            if (autoRefresh)
                startRefreshTimer();
            else
                stopRefreshTimer();
        } else {
            // A non-positive interval means auto refresh is off: the countdown text is hidden and
            // the off label is shown.
            intervalTv.setVisibility(View.GONE);
            dropdownTv.setText(R.string.auto_refresh_close);
        }

        //更新轨迹点
        LatLng latLng = new LatLng(device.state.lat, device.state.lng);
        // The first track point is the current position. onResult compares each new state against
        // the last point, and both markers start here.
        trackPoints.add(latLng);
        //添加起点标注
        BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icons_gz1);
        MarkerOptions startOptions = new MarkerOptions().position(latLng).icon(startBitmap).
                zIndex(9).perspective(false).anchor(0.5f, 0.5f);
        startMarker = (Marker) (baiduMap.addOverlay(startOptions));

        //添加车辆标注
        BitmapDescriptor bb = BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4);
        // The marker is rotated by the negated course, the same rotation updateCarMarker applies
        // on later updates.
        MarkerOptions marker = new MarkerOptions().position(latLng).icon(bb).
                zIndex(9).perspective(false).rotate((-1) * device.state.course).anchor(0.5f, 0.5f);
        carMarker = (Marker) (baiduMap.addOverlay(marker));
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMapStatusChangeListener(this);
        baiduMap.setOnMapLongClickListener(this);
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);
        mapView.showScaleControl(true);//设置是否显示比例尺控件
        mapView.showZoomControls(false);//去掉缩放控制器
        //地图支持定位
        baiduMap.setMyLocationEnabled(true);

        // For this account zoom is clamped between 3 and 13. Because POI search needs a zoom above
        // 15, these accounts never get keyword POIs.
        if (CarOnlineApp.account.equals("体验用户")) {//体验用户限制缩放级别
            baiduMap.setMaxAndMinZoomLevel(13f, 3F);
        }

        // The traffic layer setting is persisted under nav_signal and restored here before the
        // icon and the map layer are updated.
        trafficEnabled = PrefUtils.getBoolean("nav_signal", false);
        updateSignalIcon(trafficEnabled);
        applyTrafficState(trafficEnabled);
        //友盟统计
        MobclickAgent.onEvent(activity, "ev_track");

        //设置地图级别
        MapStatus.Builder builder = new MapStatus.Builder();
        // The camera starts at zoom 17 centred on the car.
        builder.zoom(17.0f);
        if (device.state != null) {
            builder.target(new LatLng(device.state.lat, device.state.lng));
        }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        return rootView;
    }

    // 设置交通状况显示
    private void applyTrafficState(boolean trafficEnabled) {
        baiduMap.setTrafficEnabled(this.trafficEnabled);
    }

    /**
     * 初始化兴趣点POI覆盖层
     */
    private void initPoiSearch() {
        // The lists are created even when POIs are disabled, so searchPois and
        // onMapStatusChangeFinish can iterate them without null checks.
        poiSearches = new ArrayList<PoiSearch>();
        poiOverlays = new ArrayList<InterestPoiOverlay>();
        boolean isChecked = PrefUtils.getBoolean("toggle_interest_point", true);
        if (!isChecked
                || CarOnlineApp.interestPointSet == null
                || CarOnlineApp.interestPointSet.isEmpty()) {
            return;
        }

        // The set is copied into a list so each keyword has a fixed index that searchPois reads
        // with the same counter as the search list.
        poiKeywords = new ArrayList<String>(CarOnlineApp.interestPointSet);
        for (String keyword : poiKeywords) {
            // Empty keywords get no PoiSearch instance.
            if (StringUtils.isEmpty(keyword))
                continue;

            PoiSearch poiSearch = PoiSearch.newInstance();
            // Each listener carries its keyword, so every overlay it creates is labelled with the
            // keyword that produced it.
            poiSearch.setOnGetPoiSearchResultListener(new PoiResultListener(poiSearch, keyword));
            poiSearches.add(poiSearch);
        }
    }

    /**
     * Runs one bounded search per keyword over the visible map area. Results come back
     * asynchronously through PoiResultListener, which adds a new overlay for each result.
     */
    private void searchPois() {
        // Earlier overlays are taken off the map and dropped first, so each round of searches
        // replaces the previous markers instead of stacking on them.
        for (InterestPoiOverlay overlay : poiOverlays) {
            overlay.removeFromMap();
        }
        poiOverlays.clear();
        // Returning early also keeps poiKeywords from being read: it stays null when initPoiSearch
        // exited before filling it.
        if (poiSearches == null || poiSearches.size() < 1)
            return;

        for (int i = 0; i < poiSearches.size(); i++) {
            PoiSearch poiSearch = poiSearches.get(i);
            String keyword = poiKeywords.get(i);
            // The bounds are read from the current map status, so only what is on screen is
            // searched, and only the first result page is requested.
            LatLngBounds bounds = baiduMap.getMapStatus().bound;
            poiSearch.searchInBound(new PoiBoundSearchOption()
                    .bound(bounds).keyword(keyword).pageNum(0));
        }
    }

    /**
     * Turns the search results for one keyword into an InterestPoiOverlay on the map.
     */
    private class PoiResultListener implements OnGetPoiSearchResultListener {
        PoiSearch poiSearch;
        String keyword;

        public PoiResultListener(PoiSearch poiSearch, String keyword) {
            super();
            this.poiSearch = poiSearch;
            this.keyword = keyword;
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult result) {
            if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            }
        }

        @Override
        public void onGetPoiResult(PoiResult res) {
            // A not-found result or a null result adds nothing; any other error code is also
            // ignored by the check below.
            if (res == null || res.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                return;
            }
            // Each successful reply appends its overlay, so with several keywords poiOverlays
            // grows by one overlay per keyword that found results.
            if (res.error == SearchResult.ERRORNO.NO_ERROR) {
                InterestPoiOverlay poiOverlay = new InterestPoiOverlay(baiduMap, keyword);
                poiOverlay.setData(res);
                poiOverlay.addToMap();//添加到地图
                poiOverlays.add(poiOverlay);
            }
        }

        @Override
        public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
        }
    }

    /**
     * Fills the shared POI popup and anchors it at the POI. The phone row is hidden when there is
     * no number, so an earlier POI's number is not shown.
     */
    private void showPoiInfo(PoiInfo info) {
        if (info == null)
            return;
        poiNameTv.setText(info.name);
        poiAddressTv.setText(info.address);
        if (!StringUtils.isEmpty(info.phoneNum)) {
            poiPhoneTv.setText(info.phoneNum);
            poiPhoneTv.setVisibility(View.VISIBLE);
        } else {
            poiPhoneTv.setVisibility(View.GONE);
        }
        // The negative y offset places the window relative to the POI marker.
        InfoWindow infoWindow = new InfoWindow(poiInfoView, info.location, -5);
        baiduMap.showInfoWindow(infoWindow);

        // Showing the POI window replaces the car window. Clearing infoFollow stops location fixes
        // and state results from reopening the car window over it.
        infoWindowShown = true;
        selectedPoi = info;
        infoFollow = false;
    }

    /**
     * Finds every view, attaches the click listeners and inflates the car and POI popups. It must
     * run before any method that touches baiduMap or these views.
     */
    protected void initViews(View v) {
        mapView = (MapView) v.findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        actionBarView = v.findViewById(R.id.actionbar);
        zoomControlView = (ZoomControlView) v
                .findViewById(R.id.zoomControl);
        zoomControlView.setMap(mapView);
        popupView = LayoutInflater.from(activity).inflate(R.layout.popup_layout_new, null);
        nameTv = (TextView) popupView.findViewById(R.id.pop_name);
        numberTv = (TextView) popupView.findViewById(R.id.pop_number);
        stateTv = (TextView) popupView.findViewById(R.id.pop_state);
        addressTv = (TextView) popupView.findViewById(R.id.pop_address);
        speedTv = (TextView) popupView.findViewById(R.id.pop_speed);//在线时长、车速
        distanceRow = popupView.findViewById(R.id.distance);
        distanceRow.setVisibility(View.VISIBLE);
        distanceTv = (TextView) popupView.findViewById(R.id.pop_distance);
        accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
        accStateTv = (TextView) popupView.findViewById(R.id.pop_acc_state);
        accSecondsTv = (TextView) popupView.findViewById(R.id.pop_acc_seconcds);
        line2View = popupView.findViewById(R.id.line_show2);
        line2View.setVisibility(View.VISIBLE);
        pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
        plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
        pldaLayout.setVisibility(View.VISIBLE);
        plLayout.setVisibility(View.VISIBLE);
        // The distance field shows a placeholder until updateDistance has both positions.
        if (StringUtils.isEmpty(distanceTv.getText().toString())) {
            distanceTv.setText(R.string.cacu_distance);
        }
        powerLayout = popupView.findViewById(R.id.power_ll);
        locationLayout = popupView.findViewById(R.id.location_ll);
        accLocationTv = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
        accPowerTv = (TextView) popupView.findViewById(R.id.pop_acc_state_power);
        nowTimeTv = (TextView) popupView.findViewById(R.id.nowTimeTv);
        // The ACC row appears only when the state has a known ACC value and a positive ACC
        // duration.
        if (device != null && device.state != null
                && device.state.acc != -1 && device.state.acc_seconds > 0) {
            accLayout.setVisibility(View.VISIBLE);
        } else {
            accLayout.setVisibility(View.GONE);
        }
        deviceNameTv = (TextView) v.findViewById(R.id.device_name);
        gpsTimeTv = (TextView) v.findViewById(R.id.gps_time);

        navRightButton = (ImageButton) v.findViewById(R.id.nav_right);
        navRightButton.setOnClickListener(this);

        //实时路况控制
        signalButton = (ImageButton) v.findViewById(R.id.nav_signal);
        signalButton.setOnClickListener(this);

        //语音导航按钮
        navigationBtn = (ImageButton) v.findViewById(R.id.navigationBtn);
        navigationBtn.setOnClickListener(this);

        mapTypeButton = (ImageButton) v.findViewById(R.id.nav_map);
        mapTypeButton.setOnClickListener(this);

        intervalTv = (TextView) v.findViewById(R.id.interval);
        dropdownTv = (TextView) v.findViewById(R.id.dropdown);
        dropdownTv.setOnClickListener(this);

        titleTv = (TextView) v.findViewById(R.id.title_text);
        // device.name is read here, so device must already be set; onCreateView assigns it before
        // calling this method.
        titleTv.setText(device.name);

        clickToOpenView = v.findViewById(R.id.clickToOpen);
        clickToOpenView.setVisibility(View.VISIBLE);
        showClockNumTv = (TextView) v.findViewById(R.id.showclockNum);
        showClockNumTv.setOnClickListener(this);
        //定时器功能(修改定位时间间隔)
        tempImageView = (ImageView) v.findViewById(R.id.tempTv);
        tempImageView.setOnClickListener(this);

        panoramaButton = (ImageButton) v.findViewById(R.id.panorama_ib);
        panoramaButton.setVisibility(View.VISIBLE);
        panoramaButton.setOnClickListener(this);
        imageButton = (ImageButton) v.findViewById(R.id.image_button);
        // The refresh button stays invisible while its listener is still set; manual refresh is
        // reached through showClockNumTv.
        imageButton.setVisibility(View.INVISIBLE);
        imageButton.setBackgroundResource(R.drawable.icon_9);
        imageButton.setOnClickListener(this);

        leftButton = (ImageButton) v.findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);

        leftButton.setOnClickListener(this);
        leftBackButton = (ImageButton) v.findViewById(R.id.leftBackButton);
        leftBackButton.setOnClickListener(this);

        poiInfoView = LayoutInflater.from(activity).inflate(R.layout.popview_poi, null);
        poiAddressTv = (TextView) poiInfoView.findViewById(R.id.addressTv);
        poiNameTv = (TextView) poiInfoView.findViewById(R.id.nameTv);
        poiPhoneTv = (TextView) poiInfoView.findViewById(R.id.phoneTv);
    }

    /**
     * The countdown also stops here, in addition to onPause, so no request is sent while the
     * fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRefreshTimer();
    }

    //功能
    private ImageButton mapTypeButton;//地图显示方式
    //语音导航
    private ImageButton navigationBtn;

    /**
     * Dispatches on the view that was clicked; each branch handles one control.
     */
    @Override
    public void onClick(View arg0) {
        //地图显示方式切换
        if (arg0 == mapTypeButton) {
            // Switches between the normal and satellite map types, and mapTypeIndex records which
            // one is shown so the icon matches.
            if (mapTypeIndex == 0) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                mapTypeIndex = 1;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                mapTypeIndex = 0;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        } else if (arg0 == leftButton || arg0 == leftBackButton) {
            activity.finish();
        } else if (arg0 == panoramaButton) {
            //百度全景地图
            Intent intent = new Intent(activity, BPanoramaActivity.class);
            intent.putExtra("device", device);
            startActivity(intent);
        } else if (arg0 == imageButton) {
            // 刷新
            requestTrackData();
        } else if (arg0 == navigationBtn) {
            //友盟统计
            HashMap<String, String> umengParams = new HashMap<String, String>();
            umengParams.put("ev_function", "语音导航");
            MobclickAgent.onEvent(activity, "ev_function", umengParams);
            startNavigation();
        } else if (arg0 == signalButton) {
            //切换实时路况图标
            trafficEnabled = !trafficEnabled;
            updateSignalIcon(trafficEnabled);
            showSignalToast(trafficEnabled);
            applyTrafficState(trafficEnabled);
            PrefUtils.putBoolean("nav_signal", trafficEnabled);
        } else if (arg0 == navRightButton) {
            //友盟统计
            HashMap<String, String> umengParams = new HashMap<String, String>();
            umengParams.put("ev_function", "查看本机位置");
            MobclickAgent.onEvent(activity, "ev_function", umengParams);

            // Mode 0 keeps the map on the car and mode 1 centres it on the phone with the compass
            // layer. Each press switches to the other mode.
            if (locateMode == 0) {
                //友盟统计
                MobclickAgent.onEvent(activity, "ev_locate");

                // Before the first fix myLocationData is the empty placeholder from initLocation
                // with zero coordinates, so a "still locating" toast is shown instead.
                if (myLocationData != null
                        && (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
                    locating = true;
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(
                            new LatLng(myLocationData.latitude, myLocationData.longitude)));
                    locateMode = 1;
                    lastLat = myLocationData.latitude;
                    lastLng = myLocationData.longitude;
                    navRightButton.setImageResource(R.drawable.nav_location_map);
                    // COMPASS mode draws the location arrow using the direction built from the
                    // sensor azimuth in onReceiveLocation.
                    baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                            LocationMode.COMPASS, true, null));
                    followMode = true;
                } else {
                    Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Returning to mode 0 also clears locating, so onResult goes back to moving the
                // camera with the car.
                locating = false;
                locateMode = 0;
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(
                        new LatLng(device.state.lat, device.state.lng)));
                navRightButton.setImageResource(R.drawable.nav_person_map);
                baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                        LocationMode.NORMAL, true, null));
                followMode = false;
            }
        } else if (arg0 == showClockNumTv) {// 刷新
            requestTrackData();
        } else if (arg0 == tempImageView) {//修改刷新时间
            // The dialog preselects the entry matching the current interval. Index 0 is handled as
            // switching auto refresh off, whatever its value is.
            int currentItem = getIntervalIndex();
            new AlertDialog.Builder(activity).setTitle(R.string.preference_title_track_interval)
                    .setSingleChoiceItems(R.array.entries_list_preference_monitor_interval,
                            currentItem, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen value becomes the shared interval at once.
                                    // startRefreshTimer needs it to be positive to start ticking.
                                    CarOnlineApp.trackInterval = Integer.valueOf(intervalValues[which]);
                                    if (which == 0) {
                                        intervalTv.setVisibility(View.GONE);
                                        dropdownTv.setText(R.string.auto_refresh_close);
                                        stopRefreshTimer(); //取消定时
                                        Toast.makeText(activity,
                                                activity.getString(R.string.refresh_off),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity,
                                                activity.getString(R.string.refresh_on),
                                                Toast.LENGTH_SHORT).show();
                                        intervalTv.setVisibility(View.VISIBLE);
                                        dropdownTv.setText(R.string.refresh_after_second);
                                        startRefreshTimer(); //启动定时
                                    }

                                    // The value and the chosen index are both persisted.
                                    PrefUtils.putString("key_list_preference_track_interval", String.valueOf(CarOnlineApp.trackInterval));
                                    PrefUtils.putInt("trackPreferenceChoosed", which);
                                    dialog.dismiss();
                                }
                            })
                    .create().show();
        } else if (arg0 == dropdownTv) {//设置刷新时间
            // Same interval picker as the timer icon, but without the on/off toasts.
            int currentItem = getIntervalIndex();
            new AlertDialog.Builder(activity).setTitle(R.string.preference_title_track_interval)
                    .setSingleChoiceItems(R.array.entries_list_preference_monitor_interval,
                            currentItem, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    CarOnlineApp.trackInterval = Integer.valueOf(intervalValues[which]);
                                    if (which == 0) {
                                        intervalTv.setVisibility(View.GONE);
                                        dropdownTv.setText(R.string.auto_refresh_close);
                                        stopRefreshTimer(); //取消定时
                                    } else {
                                        intervalTv.setVisibility(View.VISIBLE);
                                        dropdownTv.setText(R.string.refresh_after_second);
                                        startRefreshTimer(); //启动定时
                                    }

                                    PrefUtils.putString("key_list_preference_track_interval", String.valueOf(CarOnlineApp.trackInterval));
                                    PrefUtils.putInt("trackPreferenceChoosed", which);
                                    dialog.dismiss();
                                }
                            })
                    .create().show();
        }

    }

    /**
     * Swaps the traffic button image between the pressed and normal drawables.
     */
    private void updateSignalIcon(Boolean trafficEnabled) {
        if (trafficEnabled) {
            signalButton.setImageResource(R.drawable.nav_map_load_press);
        } else {
            signalButton.setImageResource(R.drawable.nav_map_load_normal);

        }
    }

    private void showSignalToast(Boolean trafficEnabled) {
        if (trafficEnabled) {
            Toast.makeText(activity, activity.getString(R.string.nav_signal_true),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.nav_signal_false),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 百度语音导航
     * 百度直接跳转
     */
    public void startNavigation() {
        // 起点终点方式
        if (myLocationData != null
                && (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
            // Navigation goes from the phone's last fix to the car's current position and needs a
            // non-zero fix first.
            LatLng sLatLng = new LatLng(myLocationData.latitude, myLocationData.longitude);
            LatLng eLatLng = new LatLng(device.state.lat, device.state.lng);
            NaviParaOption para = new NaviParaOption().startPoint(sLatLng).endPoint(eLatLng).
                    startName("从这里开始").endName("到这里结束");
            try {
                BaiduMapNavigation.openBaiduMapNavi(para, activity);
            } catch (BaiduMapAppNotSupportNaviException e) {
                e.printStackTrace();
                //假如百度地图app程序不支持导航,就有提示
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.baidu_navi_message));
                builder.setTitle(activity.getResources().getString(R.string.baidu_navi_title));
                // 设置确定按钮
                builder.setPositiveButton(
                        activity.getResources().getString(R.string.baidu_navi_sure),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭dialog
                                dialog.dismiss();
                                OpenClientUtil.getLatestBaiduMapApp(activity);
                            }

                        });
                // 设置取消按钮
                builder.setNegativeButton(
                        activity.getResources().getString(R.string.baidu_navi_fail),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭dialog
                                dialog.dismiss();
                            }
                        }).create().show();
            } catch (IllegalNaviArgumentException e1) {
                e1.printStackTrace();
            }
        } else {
            Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the index of the value equal to the current interval. For example, an interval of 30
     * with "30" as the third value gives 2. When no value matches it falls back to index 0.
     */
    private int getIntervalIndex() {
        for (int index = 0; index < intervalValues.length; index++) {
            // Integer.valueOf returns a boxed value, but comparing it with an int unboxes it, so
            // this is a numeric comparison.
            if (Integer.valueOf(intervalValues[index]) == CarOnlineApp.trackInterval) {
                return index;
            }
        }
        return 0;
    }

    @Override
    public void onServiceReady() {
    }

    /**
     * Every DeviceService reply lands here and is sorted by statusCode and then apiCode. Each
     * branch checks the stored request id, so replies for superseded requests are dropped.
     */
    @Override
    public void onResult(int requestId, Result result) {
        // A status of -10 shows the network error toast and closes any loading dialog.
        if (result.statusCode == -10) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            Toast.makeText(activity, activity.getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1) {
            if (result.apiCode == 1003) {
                // A state reply whose id is not the current requestId is ignored, for example one
                // that arrives after the loading dialog was cancelled.
                if (this.requestId == requestId) {
                    ArrayList<DeviceState> items = (ArrayList<DeviceState>) result.mResult;
                    // Only one IMEI is ever requested, so the first item is the vehicle's state.
                    DeviceState s = items.get(0);

                    //更新轨迹点记录
                    LatLng latLng = trackPoints.get(trackPoints.size() - 1);
                    String addr = "";
                    double oldLat = 0, oldLng = 0;
                    // The address and the last geocoded coordinates are carried over from the old
                    // state. Without this, showCarInfo would see oldLat and oldLng reset and
                    // geocode again even when the car has not moved.
                    if (device.state != null) {
                        addr = device.state.address;
                        oldLat = device.state.oldLat;
                        oldLng = device.state.oldLng;
                    }
                    //赋值
                    device.state = s;
                    device.state.address = addr;
                    device.state.oldLat = oldLat;
                    device.state.oldLng = oldLng;
                    // Any change of position from the last track point adds a point and moves the
                    // marker, also a move with the latitude or the longitude unchanged.
                    if (s.lat != latLng.latitude || s.lng != latLng.longitude) {
                        //更新轨迹点
                        trackPoints.add(new LatLng(device.state.lat, device.state.lng));
                        //更新车辆位置
                        updateCarMarker();
                        // The path is redrawn from all track points, and then the red line to the
                        // phone is redrawn from the new car position.
                        drawTrackLine();
                        //更新当前位置与车辆的连线
                        drawDistanceLine();
                        if (infoFollow)
                            showCarInfo();
                        // The camera follows the car only while the user has not switched to
                        // following their own location.
                        if (!locating && locateMode == 0) {
                            baiduMap.animateMapStatus(MapStatusUpdateFactory
                                    .newLatLng(new LatLng(device.state.lat, device.state.lng)));
                        }
                    }
                    // The countdown restarts from the full interval after each handled reply,
                    // because a manual refresh stopped it.
                    if (autoRefresh) {
                        startRefreshTimer();
                    }
                }

            } else if (result.apiCode == 1006) {
                // Only the reply to the latest address request is applied; the request's
                // coordinates are looked up before the address is stored.
                if (reverseGeoRequestId == requestId) {
                    String newAddr = result.mResult.toString();
                    LatLng newCenter = pendingAddresses.get(requestId);
                    if (device.state != null) {
                        device.state.address = newAddr;
                        device.state.oldLat = device.state.lat;
                        device.state.oldLng = device.state.lng;
                        if (infoFollow)
                            showCarInfo();
                        if (newAddr != null) {
                            // The address is cached under the requested coordinates, passed
                            // longitude first as cacheAddress expects. The pending entry is
                            // removed only when an address came back.
                            CarOnlineApp.cacheAddress(newCenter.longitude, newCenter.latitude, newAddr);
                            pendingAddresses.remove(requestId);
                        }
                    }
                }
            } else if (result.apiCode == 1008) {
                // Stores the fence returned for the request made in onActivityResult.
                if (fenceRequestId == requestId) {
                    fence = (Fence) result.mResult;
                }
            }

            // Any successful reply closes the loading dialog, whatever its api code.
            if (loadingDialog != null)
                loadingDialog.dismiss();

        } else {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            // Only this api code gets a failure toast and a countdown restart here.
            if (result.apiCode == 1005) {
                Toast.makeText(activity, activity.getString(R.string.request_fail),
                        Toast.LENGTH_SHORT).show();
                if (autoRefresh)
                    startRefreshTimer();
            }
        }
        // A failed state request restarts the countdown, which a manual refresh has stopped.
        if (result.statusCode != 1 && result.apiCode == 1003 && autoRefresh)
            startRefreshTimer();
    }

    /**
     * Manual refresh shows a 30-second loading dialog, sends a state request and stops the
     * countdown until onResult, cancel or timeout restarts it.
     */
    private void requestTrackData() {
        loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.loading), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Resetting requestId makes onResult ignore the reply to the abandoned
                        // request.
                        requestId = -1;
                        if (autoRefresh)
                            startRefreshTimer();
                    }

                    @Override
                    public void onTimeout(DialogInterface arg0) {
                        requestId = -1;
                        Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
                        if (autoRefresh)
                            startRefreshTimer();
                    }
                });
        requestId = trackService.requestDeviceStates(new String[]{device.imei}, CarOnlineApp.account,
                CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        // The countdown is stopped after the request so the timer does not send a second request
        // while this one is pending.
        stopRefreshTimer();
    }

    /**
     * Releases the wake lock and stops timers, sensors and the location client; onResume and
     * onStart restore them.
     */
    @Override
    public void onPause() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopRefreshTimer();
        stopHideTimer();
        unregisterSensors();
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        // The screen is kept on only while auto refresh is running.
        if (wakeLock != null && !wakeLock.isHeld() && autoRefresh) {
            wakeLock.acquire();
        }

        //其它地方修改了车辆的车牌或者车名
        if (CarOnlineApp.currentDevice != null) {
            Device compare = CarOnlineApp.currentDevice;
            if (compare != null && device.imei.equals(compare.imei)) {
                if (!device.name.equals(compare.name) || !device.number.equals(compare.number) || !device.phone.equals(compare.phone)) {
                    device.name = compare.name;
                    device.number = compare.number;
                    device.phone = compare.phone;
                    showCarInfo();
                }
            }
        }

        super.onStart();
    }

    /**
     * Tears down what onCreate and onCreateView set up: the receiver, the service, the map
     * overlays and view, the timers, the location listener, the vibration and Baidu navigation.
     * Errors from navigation finishing are only logged.
     */
    @Override
    public void onDestroy() {
        if (activity != null && screenReceiver != null)
            activity.unregisterReceiver(screenReceiver);
        if (trackService != null) {
            trackService.stop();
        }
        if (baiduMap != null) {
            baiduMap.clear();
            baiduMap.setMyLocationEnabled(false);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        stopRefreshTimer();
        stopHideTimer();
        unregisterLocation();
        NotificationUtils.cancelVibration();
        try {
            BaiduMapNavigation.finish(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Restarts the countdown from the full interval and posts an immediate tick. It does nothing
     * when auto refresh is off (interval not positive) or when the handler does not exist yet.
     */
    private void startRefreshTimer() {
        if (CarOnlineApp.trackInterval > 0) {
            refreshCountdown = CarOnlineApp.trackInterval;
            if (handler != null) {
                // Pending ticks are removed first, so repeated starts never run two tick chains at
                // once.
                handler.removeMessages(MSG_REFRESH_TRACK);
                handler.sendEmptyMessage(MSG_REFRESH_TRACK);
            }
        }
    }

    /**
     * Removes the pending tick and resets the counter, so the next start always begins at the full
     * interval.
     */
    private void stopRefreshTimer() {
        refreshCountdown = CarOnlineApp.trackInterval;
        if (handler != null) {
            handler.removeMessages(MSG_REFRESH_TRACK);
        }
    }

    /**
     * Auto-hide runs only when the app-wide full-screen option is on; otherwise any pending hide
     * tick is cancelled.
     */
    private void startHideTimer() {
        if (CarOnlineApp.fullScreen) {
            hideCountdown = hideDelay;
            if (handler != null) {
                handler.removeMessages(MSG_AUTO_HIDE);
                handler.sendEmptyMessage(MSG_AUTO_HIDE);
            }
        } else {
            if (handler != null) {
                handler.removeMessages(MSG_AUTO_HIDE);
            }
        }
    }

    private void stopHideTimer() {
        hideCountdown = hideDelay;
        if (handler != null) {
            handler.removeMessages(MSG_AUTO_HIDE);
        }
    }

    private Sensor accelSensor, magneticSensor;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    /**
     * Builds the compass: the listener combines accelerometer and magnetometer readings into an
     * azimuth. It must run before registerSensors uses the manager and listener.
     */
    private void initSensors() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magnetValues = event.values;
                }
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelValues = event.values;
                }
                float[] orientation = new float[3];
                float[] R = new float[9];
                // The rotation matrix comes from gravity and the magnetic field; getOrientation
                // puts the azimuth in radians into element 0.
                SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
                SensorManager.getOrientation(R, orientation);
                // For example, -1.5708 radians becomes -90 degrees, and the line below shifts it
                // to 270, so the value always lies between 0 and 360.
                float curAzimuth = (float) Math.toDegrees(orientation[0]);
                // 方向为正方向
                curAzimuth = curAzimuth < 0.0f ? curAzimuth + 360f : curAzimuth;
                // Changes of one degree or less are ignored to damp jitter in the arrow direction.
                if (Math.abs(azimuth - curAzimuth) > 1.0f) {
                    azimuth = curAzimuth;
                }
            }
        };
    }

    /**
     * Exceptions from sensor registration are swallowed, for example on devices without a sensor,
     * so the location client still starts.
     */
    private void registerSensors() {
        try {
            sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        if (locationClient != null) {
            locationClient.start();
        }
    }

    private void unregisterSensors() {
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    /**
     * Sets up the compass and a Baidu LocationClient that delivers fixes to onReceiveLocation. The
     * client itself is started and stopped by registerSensors and unregisterSensors.
     */
    private void initLocation() {
        //初始化方向感应器
        initSensors();
        // 定位初始化
        locationClient = new LocationClient(activity.getApplicationContext());
        // An empty placeholder, so myLocationData is non-null but has zero coordinates until the
        // first fix. The locate and navigation checks test for exactly this.
        myLocationData = new MyLocationData.Builder()
                .build();

        locationOption = new LocationClientOption();
        locationOption.setProdName("carTrackLoc");
        locationOption.setCoorType("bd09ll");// 设置坐标类型设置定位模式
        /*
         *LocationMode.Hight_Accuracy:高精度；
         *LocationMode. Battery_Saving：低功耗；
         *LocationMode. Device_Sensors：仅使用设备；
         */
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationOption.setIsNeedAddress(true);
        // A fix is requested every second while the client runs.
        locationOption.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
        locationClient.setLocOption(locationOption);
        locationClient.registerLocationListener(this);
    }

    private void unregisterLocation() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
        }
    }

    /**
     * Each fix rebuilds the location data with the current compass azimuth, redraws the line to
     * the car and feeds the map's location layer. It refreshes the car window only while that
     * window is followed.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location != null) {
            // construct the mylocationdata object.
            myLocationData = new MyLocationData.Builder().accuracy(location.getRadius())
                    .direction(azimuth).latitude(location.getLatitude()).
                            longitude(location.getLongitude()).satellitesNum(location.getSatelliteNumber()).build();
            //绘制当前位置
            drawDistanceLine();
            baiduMap.setMyLocationData(myLocationData);
            if (infoFollow)
                showCarInfo();
        }
    }

    /**
     * Request code 100 returns a fence on/off choice, which is applied to the local fence; the
     * fence is then fetched again from the service.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("switch") && fence != null) {
                fence.validateFlag = data.getIntExtra("switch", 0);
            }
            fenceRequestId = trackService.requestFence(CarOnlineApp.token.access_token,
                    CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
        }

    }


    /**
     * Long press toggles the action bars between shown and hidden when full screen is enabled. It
     * also restarts the hide countdown so the new state is not overridden at once.
     */
    @Override
    public void onMapLongClick(LatLng arg0) {
        if (CarOnlineApp.fullScreen) {
            hideCountdown = hideDelay;
            if (fullScreen) {
                actionBarView.setVisibility(View.GONE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.GONE);
                }
                leftBackButton.setVisibility(View.VISIBLE);
                fullScreen = false;
            } else {
                actionBarView.setVisibility(View.VISIBLE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.VISIBLE);
                }
                leftBackButton.setVisibility(View.GONE);
                fullScreen = true;
            }
        }

    }

    @Override
    public void onMapStatusChange(MapStatus arg0) {
    }

    /**
     * The parameter is replaced by the map's current status, and comparisons use lastMapStatus
     * from the previous call.
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        mapStatus = baiduMap.getMapStatus();

        // 缩放等级变化时更新缩放控制器
        if (lastMapStatus == null || lastMapStatus.zoom != mapStatus.zoom) {
            // The zoom control is updated only when the zoom level changed.
            zoomControlView.updateZoomLevel(mapStatus.zoom);
        }

        // 比较目标点的距离是否在可重绘的范围之内，若不在范围则重绘POI
        if (lastMapStatus == null || lastMapStatus.zoom != mapStatus.zoom
                || pixelDistance(baiduMap, lastMapStatus.target, mapStatus.target) > 200) {
            // A new zoom level or a pan of more than 200 equator pixels starts a fresh POI search,
            // but only when zoomed in past 15.
            if (mapStatus.zoom > 15) {
                searchPois();
            }
        }

        // 地图缩放范围过大，清除POI标注
        if (poiOverlays != null && poiOverlays.size() != 0 && mapStatus.zoom <= 15) {
            // At zoom 15 or less the overlays are taken off the map but stay in poiOverlays until
            // the next searchPois clears the list.
            for (InterestPoiOverlay overlay : poiOverlays) {
                overlay.removeFromMap();
            }
            if (infoWindowShown) {
                baiduMap.hideInfoWindow();
                infoWindowShown = false;
            }
        }
        // 更新当前地图状态供其它比较
        lastMapStatus = baiduMap.getMapStatus();

        // Following stops once the map centre is more than 10 metres from the position where
        // following began. locateMode stays 1, so the next button press still returns to the car.
        if (followMode) {
            LatLng center = new LatLng(lastLat, lastLng);
            double distance = DistanceUtil.getDistance(center, lastMapStatus.target);
            if (distance > 10) {
                // 离开跟随模式
                baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                        LocationMode.NORMAL, true, null));
                followMode = false;
            }
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
    }

    /**
     * Converts the ground distance between two points into equator pixels at the current zoom.
     * Missing input counts as 0 pixels, which never triggers a search.
     */
    private float pixelDistance(BaiduMap mBaiduMap, LatLng end1, LatLng end2) {
        if (mBaiduMap == null || end1 == null || end2 == null)
            return 0;
        Projection projection = mBaiduMap.getProjection();
        double meters = DistanceUtil.getDistance(end1, end2);
        return projection.metersToEquatorPixels((float) meters);
    }

    /**
     * A car marker tap opens the car window and consumes the event. POI markers are recognised by
     * an overlay_poi type with a poiInfo parcelable in their extra bundle; every other tap returns
     * false.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker == carMarker) {
            showCarInfo();
            return true;
        }
        Bundle bundle = marker.getExtraInfo();
        if (bundle != null) {
            String type = bundle.getString("type");
            if (type != null && type.equals("overlay_poi")) {
                PoiInfo poiInfo = bundle.getParcelable("poiInfo");
                if (poiInfo != null)
                    showPoiInfo(poiInfo);
            }
        }
        return false;
    }

    /**
     * 显示车辆信息窗
     */
    @SuppressLint("SimpleDateFormat")
    private void showCarInfo() {
        // Marking the window as followed makes later location fixes and state updates rebuild it.
        // infoWindowShown stays false because it tracks only the POI window.
        infoFollow = true;
        infoWindowShown = false;
        if (device == null || device.state == null) {
            return;
        }

        if (device == null || device.state == null)
            return;
        nameTv.setText(device.name);
        if (TextUtils.isEmpty(device.number)) {
            numberTv.setText("");
        } else {
            numberTv.setText(device.number);
        }
        deviceNameTv.setText(device.name);
        // ACC text is written only for values 1 and 0; any other value keeps whatever the shared
        // popup showed before.
        if (device.state.acc == 1) {
            accStateTv.setText(activity.getString(R.string.acc_open));
            String accText = TimeFormatUtils.formatDuration(activity, device.state.acc_seconds);
            accSecondsTv.setText(String.format("(%1$s)", accText));
        } else if (device.state.acc == 0) {
            accStateTv.setText(activity.getString(R.string.acc_close));
            String accText = TimeFormatUtils.formatDuration(activity, device.state.acc_seconds);
            accSecondsTv.setText(String.format("(%1$s)", accText));
        }
        //定位方式
        if (StringUtils.isEmpty(device.state.locationType)) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            accLocationTv.setText(device.state.locationType);
        }
        //电量
        // GM08A不显示电量
        if (StringUtils.isEmpty(device.state.power)
                || (!StringUtils.isEmpty(device.dev_type)
                && device.dev_type.equals("GM08A"))) {
            // Power is hidden when empty or for the GM08A device type.
            powerLayout.setVisibility(View.GONE);
        } else {
            powerLayout.setVisibility(View.VISIBLE);
            accPowerTv.setText(device.state.power);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // heart_time is taken as seconds since the epoch and multiplied by 1000 for Date's
        // milliseconds. The same text goes to the map label and to the popup.
        Date  curDate = new Date(device.state.heart_time*1000);
        String str = formatter.format(curDate);
        gpsTimeTv.setText(str);
        nowTimeTv.setText(str);

        // The state code chooses the status label. Codes 1, 2 and 4 show a duration from seconds,
        // code 0 shows speed, and code 3 changes only the label.
        switch (device.state.getState()) {
            case 0:
                speedTv.setVisibility(View.VISIBLE);
                speedTv.setText(device.state.speed + "km/h");
                stateTv.setText(R.string.car_state_runing2);
                //vibrate一下
                if (CarOnlineApp.moveWarm && !alarmPlayed && device.state.getState() == 0) {
                    // Fires only on entering state 0 with the movement warning enabled;
                    // alarmPlayed blocks repeats until another state clears it.
                    NotificationUtils.showNotification(activity);
                    alarmPlayed = true;
                }
                break;
            case 1:
                speedTv.setVisibility(View.VISIBLE);
                String timeText = TimeFormatUtils.formatDuration(activity, device.state.seconds);
                speedTv.setText(timeText);
                stateTv.setText(R.string.car_state_stop2);
                alarmPlayed = false;
                break;
            case 2:
                speedTv.setVisibility(View.VISIBLE);
                timeText = TimeFormatUtils.formatDuration(activity, device.state.seconds);
                speedTv.setText(timeText);
                stateTv.setText(R.string.car_state_offline2);
                alarmPlayed = false;
                break;
            case 3:
                stateTv.setText(R.string.car_state_disable2);
                alarmPlayed = false;
                break;
            case 4:
                speedTv.setVisibility(View.VISIBLE);
                timeText = TimeFormatUtils.formatDuration(activity, device.state.seconds);
                speedTv.setText(timeText);
                stateTv.setText(activity.getString(R.string.car_state_expire2));
                alarmPlayed = false;
                break;
            default:
                break;
        }
        addressTv.setText(device.state.address);
        // Both coordinates at zero is treated as "not positioned", and no geocoding is done.
        if (device.state.lat == 0 && device.state.lng == 0) {
            addressTv.setText(activity.getString(R.string.not_positioned));
        } else {
            // 未赋值或经纬度发生变化，重新反编码
            if (device.state.oldLat != device.state.lat || device.state.oldLng != device.state.lng) {
                // The old coordinates are updated before the request is sent, so repeated calls at
                // the same position do not send duplicate address requests.
                device.state.oldLng = device.state.lng;
                device.state.oldLat = device.state.lat;
                reverseGeocode();
            }
            if (TextUtils.isEmpty(device.state.address))
                addressTv.setText(activity.getString(R.string.reverse));
        }
        // The distance is updated only when location data exists; before the first fix it is
        // measured against the zero placeholder.
        if (myLocationData != null) {
            updateDistance();
        }
        LatLng latLng = new LatLng(device.state.lat, device.state.lng);
        infoWindow = new InfoWindow(popupView, latLng, 0);
        baiduMap.showInfoWindow(infoWindow);

    }

    /**
     * Uses the app's address cache, keyed by longitude and latitude, when it has an entry.
     * Otherwise it sends a request whose reply onResult matches through reverseGeoRequestId and
     * pendingAddresses.
     */
    protected void reverseGeocode() {
        String addr = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
        if (StringUtils.isEmpty(addr)) {
            reverseGeoRequestId = trackService.requestAddress(CarOnlineApp.token.access_token, device.state.lng, device.state.lat,
                    CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingAddresses.put(reverseGeoRequestId, new LatLng(device.state.lat, device.state.lng));
        } else {
            device.state.address = addr;
            addressTv.setText(device.state.address);
        }
    }

    /**
     * 更新距离
     */
    private void updateDistance() {
        // Straight-line distance from the car to the phone. For example, 2345 m shows as 2.3 with
        // the kilometre unit, and 850 m shows as 850.0 with the metre unit.
        if (device != null && device.state != null && myLocationData != null) {
            LatLng sLatLng = new LatLng(device.state.lat, device.state.lng);
            LatLng eLatLng = new LatLng(myLocationData.latitude, myLocationData.longitude);
            double mDistance = DistanceUtil.getDistance(sLatLng, eLatLng);
            if (mDistance > 1000) {
                distanceTv.setText(String.format("%1$.1f%2$s", mDistance / 1000,
                        activity.getString(R.string.unit_meter_km)));
            } else {
                distanceTv.setText(String.format("%1$.1f%2$s", mDistance,
                        activity.getString(R.string.unit_meter)));
            }
        }
    }

    /**
     * 轨迹追踪
     */
    private void drawTrackLine() {
        // A path needs at least two points. The old polyline is removed first, so only one green
        // track line is ever on the map.
        if (trackPoints == null || trackPoints.size() < 2)
            return;
        if (trackLine != null) {
            trackLine.remove();
        }

        //添加运行轨迹
        PolylineOptions polyline = new PolylineOptions().
                width(7).color(Color.argb(255, 0, 255, 0)).points(trackPoints);
        // The whole point list is redrawn on each update, so the cost grows with the number of
        // track points.
        trackLine = (Polyline) baiduMap.addOverlay(polyline);
    }

    /**
     * 显示距离
     */
    private void drawDistanceLine() {
        // The old red line is removed before drawing, so at most one line joins the car and the
        // phone.
        if (device == null || device.state == null || myLocationData == null) {
            return;
        }
        if (distanceLine != null) {
            distanceLine.remove();
        }

        List<LatLng> pointsList = new ArrayList<LatLng>();
        pointsList.add(new LatLng(device.state.lat, device.state.lng));
        pointsList.add(new LatLng(myLocationData.latitude, myLocationData.longitude));
        PolylineOptions polyline = new PolylineOptions().width(7)
                .color(Color.argb(255, 255, 0, 0)).points(pointsList);
        distanceLine = (Polyline) baiduMap.addOverlay(polyline);
    }

    /**
     * 更新车辆位置和方向
     */
    private void updateCarMarker() {
        // Moves and rotates the single car marker to match the latest state, using the same
        // negated course as at creation.
        if (device != null && device.state != null) {
            carMarker.setRotate((-1) * device.state.course);
            LatLng latLng = new LatLng(device.state.lat, device.state.lng);
            carMarker.setPosition(latLng);
        }
    }

    /**
     * Tapping empty map closes whichever info window is open and stops the car window from
     * reopening on updates.
     */
    @Override
    public void onMapClick(LatLng arg0) {
        baiduMap.hideInfoWindow();
        infoFollow = false;
        infoWindowShown = false;
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    /**
     * Once the map has loaded, the car window is opened, so the first position shows with its
     * details and starts the first reverse geocode.
     */
    @Override
    public void onMapLoaded() {
        showCarInfo();
    }


}
