package com.calsalin.app.car.activity;

import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.calsalin.app.car.R;
import com.calsalin.app.car.QQSlidingMenu.qqLayout.DragLayout;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.fragment.omap.DeviceInfoWindow;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.calsalin.app.car.log.AppConfigChecker;
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogFileManager;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.car.log.LogUploadInfoFactory;
import com.calsalin.app.car.map.openst.DirectionOverlay;
import com.calsalin.app.car.map.openst.OpenStClusterOverlay;
import com.calsalin.app.car.markColection.baidu.ClusterBuilder;
import com.calsalin.app.car.markColection.baidu.ClusterDevice;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.app.car.service.CheckVersionService;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.service.LocationService;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.service.OfflineMapService;
import com.calsalin.app.car.tbhost.BaseOMapMapActivity;
import com.calsalin.app.car.update.GarroriaUpdateHelper;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.car.update.UpdateCallback;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.GeoUtils;
import com.calsalin.app.framework.util.FileNameUtils;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;

/**
 * 实时监控界面，提供地图及车辆定位、实时状态等功能
 * Openst版本
 */
public class OMonitorActivity extends BaseOMapMapActivity implements LocationListener,
        View.OnClickListener, DeviceService.FenceCallback, org.osmdroid.events.MapEventsReceiver, org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    /**
     * Request code for the CarListActivity launched from the side menu. onActivityResult only acts
     * when this code comes back together with result code 1638 and a non-null Intent; any other
     * combination goes to the superclass.
     */
    public static final int CAR_LIST_REQUEST = 1365;
    /**
     * Message code of the one-second countdown tick handled by MonitorHandler. startAutoRefresh
     * and stopAutoRefresh remove every pending message with this code before posting again, so at
     * most one tick chain is queued at a time.
     */
    protected static final int REFRESH_MESSAGE_WHAT = 2;
    /**
     * Static, so the selection outlives this activity instance. Only the big customer mode paths
     * read it: it is the one vehicle drawn by refreshOverlays and the one whose state is
     * requested. onActivityResult sets it from CarOnlineApp.selectedDevice, or to a new empty
     * Device when no vehicle was clicked.
     */
    private static Device singleDevice; // 单车监控场景下的当前车辆对象
    /**
     * Radius handed to ClusterBuilder in ClusterLoadTask.buildClusters; the OpenStClusterOverlay
     * built by addClusterOverlay does not take it.
     */
    public static final int CLUSTER_RADIUS = 90;                // 海量车辆情况下聚类方法的中心距离
    /**
     * Public and static, so other screens can read it. focusOnDevice sets it true; hideInfoWindow
     * and longPressHelper set it false. updatePopInfoWindow and onResult read it to choose between
     * reopening the bubble with fresh data and only moving the map.
     */
    public static boolean infoWindowShown = false;              // 车辆定位窗口是否正在显示
    /**
     * Static; only consulted when CarOnlineApp.bigCustomerMode is on. It is true only after a
     * vehicle is picked from the car list in that mode.
     */
    private static boolean singleDeviceMode = false;            // 是否是单车监控模式
    /**
     * Static list of check-update request IDs that onResult has already acted on. A second 2024
     * reply with the same ID returns early, so the update prompt is shown once per ID even across
     * activity instances. One ID is added per handled reply and none is ever removed.
     */
    private static ArrayList<Integer> handledRequestIds = new ArrayList<Integer>();

    private final String TAG = OMonitorActivity.class.getSimpleName();
    private LocationManager locationManager;        // 定位管理器，用来定位本机所在地理位置与位置更新
    private ImageButton locationButton;             // 本机定位按钮
    private View customTextView;                    // 自定义文字视图
    private ImageView mapLoadImage;                 // 地图信号开关图标
    private ImageButton autoRefreshButton;          // 右上角自动刷新的开关按钮
    /**
     * Starts false, but onCreate simulates a click on the auto refresh button when the configured
     * interval is positive, which flips it to true. The screen-on receiver, onRestart and onResult
     * read it to decide whether the countdown resumes.
     */
    private boolean autoRefreshOn = false;          // 当前是否自动刷新
    /**
     * ID of the pending vehicle-list request, or -1 when none is awaited. onResult only applies a
     * 1005 reply whose ID matches, so a reply to a request cancelled through the loading dialog,
     * which resets this to -1, is ignored.
     */
    private int monitorRequestId = -1;              // 当前请求车辆列表的ID
    /**
     * Seconds left before the next automatic request. MonitorHandler lowers it by one per tick,
     * and startAutoRefresh and stopAutoRefresh reset it to CarOnlineApp.monitorIntervalSeconds.
     */
    private int refreshCountdown = CarOnlineApp.monitorIntervalSeconds;     // 自动刷新倒数，自动刷新时使用
    /**
     * String values of the refresh-interval preference list; indexOfMonitorInterval parses each
     * with Integer.valueOf, so every entry must be integer text.
     */
    private String[] monitorIntervals;              // 自动刷新时间数组
    private ImageButton prevButton;                 // 向左切换车辆的按钮
    private ImageButton nextButton;                 // 向右切换车辆的按钮
    private ImageButton locateButton;               // 地图上定位图标，用于切换到本机定位及取消定位模式
    private ImageButton fenceButton;                // 设置圈子的快捷按钮
    /**
     * Changed only through the locate button handler and setLocatingMode; setLocatingMode also
     * swaps the locate button icon to match.
     */
    private boolean locating = false;               // 是否是本机定位模式
    private TextView titleText;                     // 主界面标题栏显示的文字
    private ImageButton refreshButton;              // 右上角刷新按钮（车辆数据）
    private ImageView secondRefreshButton;          // 右上角第二个刷新按钮
    private ImageView menuButton;                   // 打开侧拉菜单的按钮
    private ImageView mapButton;                    // 地图切换按钮
    private Handler uiHandler;                      // 主线程handler，用来处理倒计时
    private SensorManager sensorManager;            // 传感器管理器
    private Sensor accelerometer, magnetometer;     // 传感器对象
    private float[] accelValues = new float[3];     // 加速度传感器数据
    private float[] magnetValues = new float[3];    // 磁场传感器数据
    private float azimuth;                          // 由加速度及磁场传感器数据计算出的角度
    private SensorEventListener sensorListener;
    private DirectionOverlay directionOverlay;
    /**
     * Last non-null position delivered to onLocationChanged. The location and locate buttons treat
     * a null value or latitude and longitude both 0 as having no position yet and only show a
     * toast.
     */
    private Location lastLocation = null;
    /**
     * Set true at the end of the first onLocationChanged, so the direction bitmap timer and the
     * big customer mode recentering happen once per instance.
     */
    private boolean firstLocationFixed = false;

    private LoadingDialog loadingDialog;
    private ScreenOnOffReceiver screenReceiver;
    private IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    private IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

    /**
     * The current sub-account's device list, fetched from AppUtils.devicesByGroup by
     * AppUtils.currentSubAccount.id in onCreate and again in onActivityResult after a car list
     * selection.
     */
    private ArrayList<Device> devicesList;              // 存储当前上下文环境内所有车辆
    /**
     * Replaced by each successful 1005 reply, which also writes it back into
     * AppUtils.deviceStatesByGroup, so this field and the global map refer to the same list.
     */
    private ArrayList<DeviceState> deviceStates = null; // 存储当前上下文环境内所有车辆状态
    /**
     * IMEIs of vehicles the prev and next buttons cycle through, rebuilt by rebuildImeiList;
     * selectedIndex, indexOfImei and the alarm list intent all read it.
     */
    private ArrayList<String> imeis = new ArrayList<String>();
    private ArrayList<String> imeiOrder;
    /**
     * Index into imeis of the selected vehicle. Prev and next wrap it around, focusFirstDevice
     * sets -1 when imeis is empty, and each reader checks the bounds before calling imeis.get.
     */
    private int selectedIndex;                          // 当前选中的车辆
    /**
     * Set to 18 when a single vehicle is targeted, 9 when no vehicle is, and derived from the
     * current zoom in focusOnCluster.
     */
    private float zoomForSelection = 18;                // 切换车辆定位时的缩放等级
    private String clickedImei;                         // 从列表点击进入时选中车辆的IMEI
    /**
     * Maps an address request ID to the IMEI it was made for. resolveAddress adds the pair, the
     * 1006 branch of onResult looks it up, and onResult removes the entry once any reply with that
     * ID arrives.
     */
    private HashMap<Integer, String> addressRequestImeis = new HashMap<Integer, String>();
    /**
     * elapsedRealtime of the last back press that only showed the exit toast; onBackPressed
     * compares the next press against it.
     */
    private long lastBackPressTime;
    /**
     * Empty means an account login: alarm lists open with FILTER "user". Otherwise they open with
     * FILTER "dev" and the first switchable IMEI.
     */
    private String loginType;
    private TextView nowTimeText;
    private ImageView rightIconImage;
    private TextView popSpeedText;
    private LinearLayout plLayout;
    private LinearLayout accLayout;
    private TextView popAccStateText;
    private TextView popAccSecondsText;
    private View powerLayout;
    private View locationLayout;
    private TextView locationStateText;
    private TextView powerStateText;
    private View popContentOut;
    private LinearLayout rightLayout;
    private View line2View;
    private ZoomControlView zoomControl;
    private int mapLevel;

    /**
     * Created in onCreate with this activity as both context and callback, so every reply arrives
     * in onResult and onServiceReady. Its request methods return the IDs stored in the request ID
     * fields.
     */
    protected DeviceService carService;
    /**
     * Reloaded from the preference key "nav_signal_moni" on every resume. A click on the signal
     * icon flips the field but writes no preference.
     */
    private boolean navSignalOn = false;
    /**
     * Every Marker the add methods create is recorded here so refreshOverlays and
     * clearMarkerOverlays can remove them with Marker.remove. Group markers and markers inside the
     * cluster overlay are recorded here too, not just the ones added directly to the map.
     */
    private ArrayList<org.osmdroid.views.overlay.Marker> markerOverlays = new ArrayList<org.osmdroid.views.overlay.Marker>();
    private int unusedCount = 0;        // 未使用
    /**
     * Overwritten in onCreate from the preference key_list_preference_fence_radius, default 200;
     * setFence appends it as the third field of the fence string.
     */
    private int fenceRadius = 200;      // 默认圆圈的半径
    /**
     * ID of the pending fence upload, or -1. The loading dialog's cancel and timeout reset it, so
     * a late 1009 reply no longer matches and shows no success toast.
     */
    private int fenceRequestId = -1;    // 上传圈子请求的ID
    private TextView popNameText;
    private TextView popNumberText;
    private TextView popStateText;
    private TextView popAddressText;
    private ImageView popTrackImage;    // 点击跳转至实时轨迹
    private ImageView popHistoryImage;  // 点击跳转至历史轨迹
    private ImageView deviceSettingImage;   // 车辆设置按钮
    private LinearLayout platformLayout;
    private LinearLayout loginEnterLayout;
    private boolean switchButtonsHidden = false;    // 是否需要隐藏切换车辆

    private View popupView;                                     // 图层气泡的外层视图
    /**
     * Marker placed at the selected vehicle that carries the bubble. Each showInfoWindow call
     * removes the previous one from the map before creating the next.
     */
    private org.osmdroid.views.overlay.Marker infoWindow;            // 图标上的车辆点击气泡
    /**
     * The single DeviceInfoWindow made in initPopupAdapter; showInfoWindow rebinds it to each
     * vehicle instead of creating a new window.
     */
    private org.osmdroid.views.overlay.infowindow.InfoWindow infoWindowPopup;   // 车辆信息气泡窗口
    private org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay locationOverlay;     // 地图上的本机标记
    private org.osmdroid.views.overlay.compass.CompassOverlay compassOverlay = null;    // 展示指南针的地图图层
    private ScaleBarOverlay scaleBarOverlay;
    private org.osmdroid.views.overlay.gestures.RotationGestureOverlay locationMarkerOverlay;
    private GeoPoint lastPoint;
    /**
     * Stays 0 until initUpdateChecker stores the ID returned by carService.checkUpdate; onResult
     * only handles a 2024 reply with this ID.
     */
    private int updateRequestId = 0;                            // 检查更新的请求ID
    private UpdateCallback updateListener;                      // 注册检查更新回调监听器
    /**
     * Makes initUpdateChecker send at most one update request per activity instance, however often
     * onServiceReady calls it.
     */
    private boolean updateChecked = false;                      // 是否已经检查过更新
    private int spareRequestId;
    /**
     * When true, onServiceReady skips the update check entirely.
     */
    private boolean startedFromProgram = false;                 // 是否带start_program标记启动
    /**
     * ID of the pending single-vehicle state request (reply code 1819), or -1 after the loading
     * dialog is cancelled or times out.
     */
    private int deviceStateRequestId = -1;                      // 单车状态请求ID
    /**
     * Everything refreshOverlays must take off mapView: individual vehicle markers and the cluster
     * overlay. Group markers are not listed here.
     */
    private List<Overlay> overlayList = new ArrayList<Overlay>();           // 地图上添加的车辆图层
    /**
     * Zoom level 10 applied when the overlays are first set up and when the map recenters on a
     * vehicle without a bubble.
     */
    private int zoomLevel = 10;                                 // 默认缩放等级
    /**
     * Screen size in pixels read in onCreate; ClusterLoadTask hands it to ClusterBuilder.build.
     */
    private int screenWidth;                                    // 屏幕的像素宽度
    private int screenHeight;                                   // 屏幕的像素高度
    /**
     * Once true, updatePopInfoWindowCluster stops recentering. Nothing in this class sets it back
     * to false, so it recenters on the selected vehicle at most once per instance.
     */
    private boolean centeredOnCluster = false;                  // 是否以某个聚合圈为中心，标记变量便于调整缩放等级
    /**
     * Same one-shot guard for updatePopInfoWindow on the individual-marker path.
     */
    private boolean centeredOnDevice = false;                   // 是否以某辆车为中心，标记变量便于调整缩放等级
    /**
     * Starts from the process-wide CarOnlineApp.logUploadPending, and applyAppConfigs sets both to
     * true, so the log is uploaded at most once per app process, not once per activity.
     */
    private boolean logUploadDone = CarOnlineApp.logUploadPending; // 日志是否已上传，全局应用周期内保存此变量
    /**
     * Rebuilt on every addClusterOverlay call; the old instance is removed from the map first.
     */
    private OpenStClusterOverlay clusterOverlay;
    private int appConfigRequestId;
    private int logUploadRequestId;
    private boolean fromBoot;
    private TextView nameText;
    private TextView accountText;
    private View headCarIconLayout;
    private ImageView carIconImage;
    private View infoLayout;
    private TextView serviceMerchantText;
    private TextView infoCenterText;
    private TextView helpFeedbackText;
    private TextView feedbackText;
    private TextView helpDocText;
    private TextView voteText;
    private TextView instructionsText;
    private TextView blacklistText;
    private TextView aboutText;
    private TextView helpText;
    private TextView logoffText;
    private TextView settingText;
    private ImageView toMainListImage;
    private ImageView warmImage;
    private View slidingMenuView;
    private View adLayout;
    private ImageView adImage;
    private ImageView adCloseButton;
    /**
     * Both constants match the literal delays used by showAdvertisement (5000 ms) and
     * MonitorHandler (1000 ms).
     */
    private final int adDisplayMillis = 5000;
    private final int refreshTickMillis = 1000;

    // 侧拉菜单
    private DragLayout slidingLayout;
    private ListView deviceListView;

    /**
     * Maps an address request ID to the point that was looked up. onResult writes that point into
     * oldLat and oldLng and into the address cache, then removes the entry once an address has
     * arrived.
     */
    private SparseArray<GeoPoint> clusterPoints = new SparseArray<GeoPoint>();
    /**
     * Output object passed to Projection.toPixels so pixel conversions do not allocate a new
     * Point.
     */
    private final Point reusablePoint = new Point(); // to avoid allocations
    /**
     * Its write lock is held while addClusterOverlay swaps and fills the cluster overlay.
     */
    private final ReadWriteLock overlayLock = new ReentrantReadWriteLock();
    private int pendingOverlayCount = 0;
    /**
     * Created once with the activity and cancelled in onDestroy; an AsyncTask instance can be
     * executed only once.
     */
    private ClusterLoadTask clusterTask = new ClusterLoadTask();

    /**
     * 注册检查更新回调，有新版本时弹出更新提示，并在首次调用时发起检查更新请求
     */
    private void initUpdateChecker() {
        // Only request ID 0 triggers the prompt; onResult calls this callback with 0 when the
        // server reports an available update.
        updateListener = new UpdateCallback() {

            @Override
            public void onUpdateResult(int requestId, GarroriaUpdateInfo updateInfo) {
                if (requestId == 0) {
                    GarroriaUpdateHelper.showUpdate(OMonitorActivity.this, updateInfo);
                }
            }
        };
        // The flag is set before the request is sent, so a second call while the first is still
        // pending sends nothing.
        if (!this.updateChecked) {
            this.updateChecked = true;
            updateRequestId = carService.checkUpdate();
        }
    }

    /**
     * A status of 0 stores the response in CarOnlineApp.updateResponse and shows the Umeng update
     * dialog; every other status is ignored.
     */
    private void checkAppUpdate() {
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0:
                        // 有更新
                        CarOnlineApp.updateResponse = updateInfo;
                        UmengUpdateAgent.showUpdateDialog(OMonitorActivity.this, updateInfo);
                        break;
                    default:
                        break;
                }
            }
        });
        // The listener is registered before update is called, so it is in place when the check
        // returns.
        UmengUpdateAgent.update(this);
    }

    /**
     * 根据当前是否开启地图信号，设置地图下方的一个小控件(mapLoadImage)的显示
     */
    private void showNavSignalIcon(Boolean b) {
        if (b)
            mapLoadImage.setImageResource(R.drawable.nav_map_load_press);
        else
            mapLoadImage.setImageResource(R.drawable.nav_map_load_normal);
    }

    private void onNavSignalChanged(boolean open) {

    }

    /**
     * 弹出地图信号开启或关闭的提示
     */
    private void showNavSignalToast(Boolean b) {
        if (b)
            Toast.makeText(this, getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the one bubble window from popup_layout_omap on mapView. It runs at the end of
     * onCreate, and showInfoWindow depends on it having run because it casts and reuses this
     * window.
     */
    private void initPopupAdapter() {
        infoWindowPopup = new DeviceInfoWindow(R.layout.popup_layout_omap, mapView);
    }

    /**
     * 显示车辆信息气泡，设置位置，并显示对应车辆窗口
     */
    private void showInfoWindow(Device _myDevice, Bundle _myBundle) {
        // No bubble is drawn without a state, without a bundle, or at latitude and longitude both
        // 0, which this screen treats as no position.
        if (_myDevice.state == null || _myBundle == null || (_myDevice.state.lat == 0 && _myDevice.state.lng == 0)) {
            return;
        }
        // The previous bubble is closed and removed from the map before a new one replaces the
        // reference, so only one is shown at a time.
        if (infoWindow != null) {
            infoWindow.closeInfoWindow();
            mapView.getOverlays().remove(infoWindow);
        }

        // The layout is inflated only to borrow the background drawable of its infoback view as
        // the icon of the bubble marker.
        View view = LayoutInflater.from(this).inflate(R.layout.nothing, null);
        Drawable markerDrawable = view.findViewById(R.id.infoback).getBackground();
        GeoPoint _myPoint = new GeoPoint(_myDevice.state.lat, _myDevice.state.lng);
        infoWindow = new org.osmdroid.views.overlay.Marker(mapView);

        infoWindow.setOnMarkerClickListener(this);
        infoWindow.setPosition(_myPoint);
        // Bottom-center anchor: the icon's bottom edge sits on the vehicle point, unlike vehicle
        // markers, which are centered on it.
        infoWindow.setAnchor(0.5f, 1.0f);
        infoWindow.setIcon(markerDrawable);
        infoWindow.setTitle("infoWindow");
        // onMarkerClick reads this bundle. focusOnDevice passes one with only a type, so a tap on
        // the bubble marker finds a null IMEI, indexOfImei returns -1, and nothing happens.
        infoWindow.setRelatedObject(_myBundle);

        infoWindow.setDraggable(false);

        ((DeviceInfoWindow) infoWindowPopup).bindDevice(_myDevice);
        // bindDevice runs before the window is attached and opened, so the bubble shows this
        // vehicle's data.
        infoWindow.setInfoWindow(infoWindowPopup);

        // 根据车辆朝向调整气泡的垂直偏移
        if (isDiagonalHeading(_myDevice.state.course)) {
            // Example: course 90 lies in 45..135, so the bubble is lifted by 5 pixels; course 0 or
            // 180 lies outside both bands, so it is lifted by 30.
            infoWindowPopup.open(infoWindow, _myPoint, 0, -5);
        } else {
            infoWindowPopup.open(infoWindow, _myPoint, 0, -30);
        }
        // Added last, so it is drawn above the overlays already on the map, which osmdroid draws
        // in list order.
        mapView.getOverlays().add(infoWindow);
        fenceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both bands include their ends: 45 and 315 return true, while 44 and 316 return false.
     */
    private boolean isDiagonalHeading(int heading) {
        return (heading >= 45 && heading <= 135) || (heading >= 225 && heading <= 315);
    }

    /**
     * 根据气泡是否显示，刷新圈子按钮的显隐
     */
    public void updateFenceButton() {
        // Public so other code can sync the fence button with the static infoWindowShown flag.
        if (infoWindowShown)
            fenceButton.setVisibility(View.VISIBLE);
        else
            fenceButton.setVisibility(View.GONE);
    }

    /**
     * Closes the bubble but leaves its marker on the map; the next showInfoWindow removes that
     * marker before adding a new one.
     */
    private void hideInfoWindow() {
        infoWindowShown = false;
        fenceButton.setVisibility(View.GONE);
        if (infoWindow != null)
            infoWindow.closeInfoWindow();
    }

    /**
     * 初始化OpenSt地图上的图层覆盖物，包括本机定位、比例尺、指南针与方向标记
     */
    protected void initMapOverlays() {
        // Fetched here, and onResume calls this method before requestLocationUpdates on the first
        // resume, so locationManager is set by the time it is used.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        DisplayMetrics mDensityMetrics = getResources().getDisplayMetrics();

        // The GPS provider feeds the overlay that draws this device's own position; onResume and
        // onPause enable and disable it.
        locationOverlay = new org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay(new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(this), mapView);

        mapView.getOverlays().add(locationOverlay);

        scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        // Centered scale bar, offset by half the screen width horizontally and 10 pixels
        // vertically.
        scaleBarOverlay.setScaleBarOffset(mDensityMetrics.widthPixels / 2, 10);
        mapView.getOverlays().add(this.scaleBarOverlay);

        // The rotation gesture overlay is added disabled, so two-finger rotation does not rotate
        // the map.
        locationMarkerOverlay = new org.osmdroid.views.overlay.gestures.RotationGestureOverlay(this, mapView);
        locationMarkerOverlay.setEnabled(false);
        mapView.getOverlays().add(locationMarkerOverlay);

        // Built-in zoom buttons are off because ZoomControlView handles zoom. Pinch zoom stays on,
        // and tiles are scaled to screen density.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        locationOverlay.enableMyLocation();
        // Below this SDK level compassOverlay stays null, which is why onResume and onPause check
        // it before use.
        if (Build.VERSION.SDK_INT > 8) {
            compassOverlay = new org.osmdroid.views.overlay.compass.CompassOverlay(this, new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(this), mapView);
            compassOverlay.enableCompass();
        }

        // DirectionOverlay draws this device's position and heading; onLocationChanged and the
        // locate button feed it positions.
        directionOverlay = new DirectionOverlay(this);
        directionOverlay.setShowAccuracy(true);
        mapView.getOverlays().add(directionOverlay);

        // 地图事件图层放在最底层，原第一个图层移到末尾
        MapEventsOverlay events = new MapEventsOverlay(this, this);
        // The events overlay goes to index 0, and whatever was first is moved to the end, so the
        // list keeps the same overlays. This assumes the list is not empty, which holds because
        // overlays are added above.
        Overlay removedElement = mapView.getOverlays().set(0, events);
        mapView.getOverlays().add(removedElement);

        // Starting zoom is zoomLevel, 10.
        mapView.getController().setZoom(zoomLevel);
    }

    /**
     * Both flags default to false when the extras are absent.
     */
    private void readIntentFlags() {
        if (getIntent() != null) {
            fromBoot = getIntent().getBooleanExtra("fromBoot", false);
            startedFromProgram = getIntent().getBooleanExtra("start_program", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs only when the base class reports the activity is not restored; a restored
        // instance sets up no views, service or receivers here.
        if (!this.isRestored()) {
            if (CarOnlineApp.bigCustomerMode)
                Toast.makeText(this, getString(R.string.big_customers_prompt), Toast.LENGTH_LONG).show();

            // Analytics event recording that the OpenStreetMap monitor was opened.
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("ev_function", "openstreet地图监控");

            MobclickAgent.onEvent(this, "ev_function", map);

            setContentView(R.layout.activity_qq_main_omap);
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
            readIntentFlags();

            PrefUtils.init(this);
            // Page type 1 shows the login entry and 3 hides it; any other value keeps the layout's
            // own visibility. hideLoginEntry, checked next, hides it in every case.
            int m = StringUtils.getPageType();
            System.out.println("Bmonitor-----------------page=" + m);
            loginEnterLayout = (LinearLayout) findViewById(R.id.login_enter_layout);
            if (m == 1) {
                loginEnterLayout.setVisibility(View.VISIBLE);
            } else if (m == 3) {
                loginEnterLayout.setVisibility(View.GONE);
            }
            if (CarOnlineApp.hideLoginEntry) {
                loginEnterLayout.setVisibility(View.GONE);
            }
            // The login entry opens LoginActivity with fromBoot false and finishes this screen.
            loginEnterLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(OMonitorActivity.this, LoginActivity.class);
                    i.putExtra("fromBoot", false);
                    startActivity(i);
                    finish();
                }
            });

            customTextView = LayoutInflater.from(this).inflate(R.layout.custom_text_view, null);
            locationButton = (ImageButton) findViewById(R.id.nav_map_location);

            // Pans to this device's last known position only when one exists and is not at
            // latitude and longitude both 0; otherwise a "locating" toast is shown.
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 本机定位
                    if (lastLocation != null && !(lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0))
                    {
                        hideInfoWindow();
                        GeoPoint myLocationPoint = new GeoPoint(lastLocation.getLatitude(),
                                                                lastLocation.getLongitude());
                        mapView.getController().animateTo(myLocationPoint);
                    } else {
                            Toast.makeText(OMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mapLoadImage = (ImageView) findViewById(R.id.nav_map_load);
            mapLoadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the in-memory flag changes, and the toast only says the map type
                    // supports the feature; the next resume reloads the flag from preferences.
                    navSignalOn = !navSignalOn;
                    Toast.makeText(OMonitorActivity.this, OMonitorActivity.this.getResources().getString(R.string.osmap_support),
                            Toast.LENGTH_SHORT).show();

                }
            });

            // Prefers the login type held in CarOnlineApp and falls back to the stored
            // "loginTypeN" preference, default empty.
            if (StringUtils.isEmpty(CarOnlineApp.loginType))
                loginType = PrefUtils.getString("loginTypeN", "");
            else
                loginType = CarOnlineApp.loginType;

            monitorIntervals = getResources().getStringArray(
                    R.array.entryvalues_list_preference_monitor_interval);

            // The popup views must exist before onStart, which writes the name and number texts.
            initPopupViews();

            zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);

            // mapView comes from the base class; the zoom control drives it directly.
            zoomControl.setMap(mapView);

            customTextView.setOnClickListener(this);
            prevButton = (ImageButton) findViewById(R.id.nav_left);
            prevButton.setOnClickListener(this);
            nextButton = (ImageButton) findViewById(R.id.nav_right);
            nextButton.setOnClickListener(this);
            // In big customer mode the switch buttons are hidden, and rebuildImeiList returns at
            // once in that mode, so nothing shows them again.
            if (CarOnlineApp.bigCustomerMode) {
                // 大客户模式，隐藏车辆切换按钮
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }

            locateButton = (ImageButton) findViewById(R.id.navlocationBtn);
            locateButton.setOnClickListener(this);
            fenceButton = (ImageButton) findViewById(R.id.btn_set_fence);
            fenceButton.setOnClickListener(this);
            // Fence radius comes from the preference, default 200.
            fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);
            mapButton = (ImageView) findViewById(R.id.nav_map);
            mapButton.setOnClickListener(this);
            titleText = (TextView) findViewById(R.id.title_text);
            titleText.setText(R.string.car_monitor);
            refreshButton = (ImageButton) findViewById(R.id.image_button);
            refreshButton.setOnClickListener(this);
            secondRefreshButton = (ImageView) findViewById(R.id.image_button2);
            secondRefreshButton.setOnClickListener(this);
            menuButton = (ImageView) findViewById(R.id.left_button2);
            menuButton.setOnClickListener(this);

            autoRefreshButton = (ImageButton) findViewById(R.id.right_button);

            // uiHandler must exist before the simulated click below, because startAutoRefresh
            // posts on it.
            uiHandler = new MonitorHandler(this);
            // With a positive interval this click flips autoRefreshOn to true and starts the
            // countdown.
            if (CarOnlineApp.monitorIntervalSeconds > 0)
                onClick(autoRefreshButton);

            Intent it = getIntent();
            // Widget launch: account, token and lists come from the extras and are written into
            // the globals by storeAccountData before the global check below reads them.
            if (it.getBooleanExtra("isFromAppWidget", false)) {
                loginEnterLayout.setVisibility(View.GONE);
                PrefUtils.init(this);
                CarOnlineApp.getInstance().initMapType();
                AppUtils.currentActivity = this;
                String _acc = it.getStringExtra("account");
                if (_acc != null && _acc.length() > 0) {
                    CarOnlineApp.account = _acc;
                    CarOnlineApp.userName = _acc;
                }
                // A token in the extras also replaces the global login type; storeAccountData then
                // reads CarOnlineApp.token.name, so a token must already be present globally.
                Token _token = (Token) it.getSerializableExtra("token");
                if (_token != null) {
                    CarOnlineApp.token = _token;
                    CarOnlineApp.loginType = _token.loginType;
                }
                // Unchecked casts of serializable extras; null lists are accepted by
                // storeAccountData.
                ArrayList<SubAccount> _acclist = (ArrayList<SubAccount>) it.getSerializableExtra("SUBACCOUNTS");
                ArrayList<Device> _ds = (ArrayList<Device>) it.getSerializableExtra("DEVICES");
                ArrayList<DeviceState> _dss = (ArrayList<DeviceState>) it.getSerializableExtra("STATES");
                storeAccountData(_acclist, _ds, _dss);
            }

            // Map level from the extra "level_set", default 12; the clicked IMEI comes from
            // "CLICKED".
            mapLevel = it.getIntExtra("level_set", 12);
            clickedImei = it.getStringExtra("CLICKED");
            it.getIntExtra("map_main", 0);

            // Without a current sub-account or the global maps, the activity finishes before
            // registering receivers or starting the service, and onDestroy's null checks then skip
            // their cleanup.
            if (AppUtils.currentSubAccount == null || AppUtils.devicesByGroup == null
                    || AppUtils.deviceStatesByGroup == null) {
                finish();
                return;
            }
            // Both lists are looked up by the current sub-account ID; after a widget launch that
            // ID is "0".
            devicesList = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
            deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);

            if (devicesList == null || deviceStates == null) {
                finish();
                return;
            }

            // rebuildImeiList sets the visibility of prevButton and nextButton, so it must run
            // after they are looked up above.
            rebuildImeiList();
            // One receiver is registered under two filters; the single unregisterReceiver call in
            // onDestroy removes both registrations.
            screenReceiver = new ScreenOnOffReceiver();
            registerReceiver(screenReceiver, screenOffFilter);
            registerReceiver(screenReceiver, screenOnFilter);
            MobclickAgent.onEvent(this, "ev_monitor");

            // The service reports back through onResult, so the callbacks that read request IDs
            // rely on the fields being written by the calls made on it.
            carService = new DeviceService(this, this);
            carService.start();

            // 重置手动注销的标志
            if (!CarOnlineApp.account.equals("体验用户"))
                PrefUtils.putBoolean("manual_logout", false);

            // bindMenuTexts must run before initMenuViews, which writes into the name and account
            // texts looked up there.
            initSlidingMenu();//初始化滑动菜单
            bindMenuTexts();
            initMenuViews();

            initPopupAdapter();
        }
    }

    /**
     * Rebuilds the four global maps from widget extras: each is created if null and then cleared,
     * so earlier contents are dropped. A synthetic sub-account with id and pid "0" is made
     * current, named after the account, with its display name from the token. Devices are stored
     * under "0" and indexed by IMEI, and each state is attached to the device with the same IMEI.
     * Example: devices A and B with states for A and C: A gets its state, C stays in the list
     * without a device, and B keeps no state.
     */
    private void storeAccountData(ArrayList<SubAccount> _acclist, ArrayList<Device> _ds, ArrayList<DeviceState> _dss) {
        if (AppUtils.subAccounts == null)
            AppUtils.subAccounts = new ArrayList<SubAccount>();
        if (AppUtils.devicesByGroup == null)
            AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
        if (AppUtils.deviceStatesByGroup == null)
            AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
        if (AppUtils.devicesByImei == null)
            AppUtils.devicesByImei = new HashMap<String, Device>();

        AppUtils.subAccounts.clear();
        AppUtils.devicesByGroup.clear();
        AppUtils.deviceStatesByGroup.clear();
        AppUtils.devicesByImei.clear();

        // This sub-account's id "0" is the key onCreate then uses to read the lists back.
        AppUtils.currentSubAccount = new SubAccount();
        AppUtils.currentSubAccount.id = "0";
        AppUtils.currentSubAccount.pid = "0";
        AppUtils.currentSubAccount.name = CarOnlineApp.account;
        AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;

        if (_acclist != null) {
            AppUtils.subAccounts.addAll(_acclist);
        }
        // States are stored only when device data is present, because attaching them needs the
        // IMEI index built in this block.
        if (_ds != null) {
            AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, _ds);
            for (Device d : _ds) {
                AppUtils.devicesByImei.put(d.imei, d);
            }
            if (_dss != null) {
                AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, _dss);
                for (DeviceState ds : _dss) {
                    Device d = AppUtils.devicesByImei.get(ds.imei);
                    if (d != null) {
                        d.state = ds;
                    }
                }
            }
        }
    }

    /**
     * Opening the drawer scrolls the device list to a random position from 0 to 29. Dragging fades
     * the menu button to 1 minus the drag fraction: 0.25 open gives alpha 0.75.
     */
    private void initSlidingMenu() {
        slidingLayout = (DragLayout) findViewById(R.id.dl);
        deviceListView = (ListView) findViewById(R.id.lv);

        slidingLayout.setDragListener(new DragLayout.DragListener() {

            @Override
            public void onOpen() {
                deviceListView.smoothScrollToPosition(new Random().nextInt(30));
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onDrag(float percent) {
                com.nineoldandroids.view.ViewHelper.setAlpha(menuButton, 1.0F - percent);
            }
        });
    }

    /**
     * Inflates a fresh popup_layout_omap and rebinds every popup field to it. showDeviceInfo calls
     * this again each time, so the fields always point at the latest inflated view, and listeners
     * are attached to it anew.
     */
    private void initPopupViews() {
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_omap, null);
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

        nowTimeText = (TextView) popupView.findViewById(R.id.nowTimeTv);
        rightLayout = (LinearLayout) popupView.findViewById(R.id.right_layout);
        rightLayout.setVisibility(View.VISIBLE);
        rightIconImage = (ImageView) popupView.findViewById(R.id.rightIconTv);
        rightIconImage.setVisibility(View.VISIBLE);
        popSpeedText = (TextView) popupView.findViewById(R.id.pop_speed);

        popupView.findViewById(R.id.llayout).setVisibility(View.VISIBLE);
        popupView.findViewById(R.id.line_show3).setVisibility(View.VISIBLE);
        popContentOut = popupView.findViewById(R.id.popContentOut);
        line2View = popupView.findViewById(R.id.line_show2);

        platformLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
        plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
        accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
        popAccStateText = (TextView) popupView.findViewById(R.id.pop_acc_state);
        popAccSecondsText = (TextView) popupView.findViewById(R.id.pop_acc_seconcds);
        powerLayout = popupView.findViewById(R.id.power_ll);
        locationLayout = popupView.findViewById(R.id.location_ll);
        locationStateText = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
        powerStateText = (TextView) popupView.findViewById(R.id.pop_acc_state_power);
    }

    /**
     * Reads CarOnlineApp.token.name, so a token must be set before this runs.
     */
    private void initMenuViews() {
        if (!StringUtils.isEmpty(CarOnlineApp.token.name)) {
            nameText.setText(CarOnlineApp.token.name);
        }
        if (!StringUtils.isEmpty(CarOnlineApp.account)) {
            accountText.setText(CarOnlineApp.account);
        }

        toMainListImage = (ImageView) findViewById(R.id.toMianListImage);
        toMainListImage.setOnClickListener(this);
        warmImage = (ImageView) findViewById(R.id.clickWarmImage);
        warmImage.setOnClickListener(this);
        slidingMenuView = findViewById(R.id.slidingMenuView);
        // Any touch on this view closes the drawer, and returning true consumes the touch.
        slidingMenuView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slidingLayout.close();
                return true;
            }
        });

        adLayout = findViewById(R.id.ad_pop_rl);
        adImage = (ImageView) findViewById(R.id.ad_window_image);
        adCloseButton = (ImageView) findViewById(R.id.ad_window_close);
        adLayout.setOnClickListener(this);
        adImage.setOnClickListener(this);
        adCloseButton.setOnClickListener(this);
    }

    /**
     * 刷新地图上的车辆标记，对较大数量车辆实施聚类或者单车窗口分析
     */
    private void refreshOverlays() {
        // Takes every tracked marker and overlay off the map, then redraws. In big customer mode
        // only the single chosen vehicle is drawn; otherwise 199 states take the individual-marker
        // path and 200 or more take the cluster overlay path. An empty or null state list draws
        // nothing.
        if (markerOverlays == null) {
            markerOverlays = new ArrayList<org.osmdroid.views.overlay.Marker>();
        }
        for (org.osmdroid.views.overlay.Marker overlay : markerOverlays) {
            overlay.remove(mapView);
        }
        markerOverlays.clear();
        // A new list replaces the cleared one.
        if (overlayList != null) {
            for (Overlay overlay : overlayList) {
                mapView.getOverlays().remove(overlay);
            }
            overlayList.clear();
            overlayList = new ArrayList<Overlay>();
        }
        if (CarOnlineApp.bigCustomerMode) {
            if (singleDeviceMode && singleDevice != null) {
                addMarkerOverlay(singleDevice.state);
            }
        } else {
            if (deviceStates != null && deviceStates.size() > 0) {
                if (deviceStates.size() < 200) {
                    addDeviceMarkers();
                } else {
                    addClusterOverlay();
                }
            }
        }
    }

    /**
     * For the selected IMEI: if a bubble is open, its data and position are refreshed; otherwise
     * the map recenters on the vehicle at zoomLevel, only the first time, because of
     * centeredOnDevice.
     */
    private void updatePopInfoWindow() {
        // 判断车辆标记点的气泡显示
        System.out.println("Omonitor--------updatePopInfoWindow," + infoWindowShown);
        if (selectedIndex >= 0 && selectedIndex < imeis.size()) {
            String selectedImei = imeis.get(selectedIndex);
            if (selectedImei != null) {
                Device selectedDevice = AppUtils.devicesByImei.get(selectedImei);
                if (infoWindowShown) {
                    showDeviceInfo(selectedDevice);
                    Bundle _bundle = new Bundle();
                    _bundle.putString("type", "overlay_marker");
                    _bundle.putString("content", "");
                    _bundle.putString("imei", selectedDevice.imei);
                    showInfoWindow(selectedDevice, _bundle);
                } else {
                    if (!centeredOnDevice && selectedDevice != null && selectedDevice.state != null) {
                        GeoPoint _myPoint = new GeoPoint(selectedDevice.state.lat, selectedDevice.state.lng);
                        mapView.getController().setZoom(zoomLevel);
                        mapView.getController().animateTo(_myPoint);
                        centeredOnDevice = true;
                    }
                }
            }
        }
    }

    /**
     * Counterpart of updatePopInfoWindow for the cluster path: the bubble bundle is typed
     * overlay_cluster, and centeredOnCluster guards the one-time recentering.
     */
    private void updatePopInfoWindowCluster() {
        // 判断车辆标记点气泡显示
        System.out.println("Omonitor---------updatePopInfoWindowClutor," + infoWindowShown);
        if (selectedIndex >= 0 && selectedIndex < imeis.size()) {
            String selectedImei = imeis.get(selectedIndex);
            if (selectedImei != null) {
                Device selectedDevice = AppUtils.devicesByImei.get(selectedImei);
                if (infoWindowShown) {
                    showDeviceInfo(selectedDevice);
                    Bundle _bundle = new Bundle();
                    _bundle.putString("type", "overlay_cluster");
                    _bundle.putString("content", "");
                    _bundle.putString("imei", selectedDevice.imei);
                    showInfoWindow(selectedDevice, _bundle);
                } else {
                    if (!centeredOnCluster && selectedDevice != null && selectedDevice.state != null) {
                        GeoPoint _myPoint = new GeoPoint(selectedDevice.state.lat, selectedDevice.state.lng);
                        mapView.getController().setZoom(zoomLevel);
                        mapView.getController().animateTo(_myPoint);
                        centeredOnCluster = true;
                    }
                }
            }
        }
    }

    /**
     * States that are hidden or have no position are skipped inside addMarkerOverlay; the bubble
     * is updated once after all markers are added.
     */
    private void addDeviceMarkers() {
        if (deviceStates != null) {
            for (int i = 0; i < deviceStates.size(); i++) {
                addMarkerOverlay(deviceStates.get(i));
            }
            updatePopInfoWindow();
        }
    }

    /**
     * 根据车辆状态选取车辆图标
     */
    private Drawable pickCarIcon(DeviceState ds) {
        // Only states 0 and 1 get a color, green and blue. A null state, states 2, 3 and 4, and
        // any other value all get the gray icon.
        Drawable carIcon = getResources().getDrawable(R.drawable.car_gray);

        if (ds == null || ds.getState() == 3 || (ds.getState() == 4 && ds.lat == 0 && ds.lng == 0)) {
            return carIcon;
        }

        if (ds.getState() == 0) {
            carIcon = getResources().getDrawable(R.drawable.car_green);
        } else if (ds.getState() == 1) {
            carIcon = getResources().getDrawable(R.drawable.car_blue);
        } else if (ds.getState() == 2) {
            carIcon = getResources().getDrawable(R.drawable.car_gray);
        } else if ((ds.getState() == 4 && (ds.lat != 0 || ds.lng != 0))) {
            carIcon = getResources().getDrawable(R.drawable.car_gray);
        }

        return carIcon;
    }

    /**
     * Skips the same states rebuildImeiList removes: disabled (3), and expired (4) at latitude and
     * longitude both 0. A state whose IMEI has no cached device is skipped too.
     */
    private void addMarkerOverlay(DeviceState ds) {
        if (ds == null || ds.getState() == 3 || (ds.getState() == 4 && ds.lat == 0 && ds.lng == 0))
            return;
        Drawable icon = pickCarIcon(ds);
        Device device = AppUtils.devicesByImei.get(ds.imei);
        if (icon == null || device == null)
            return;

        GeoPoint _myPoint = new GeoPoint(ds.lat, ds.lng);

        Bundle _bundle = new Bundle();
        _bundle.putString("imei", ds.imei);
        _bundle.putString("type", "overlay_marker");

        org.osmdroid.views.overlay.Marker _myOverlay = new org.osmdroid.views.overlay.Marker(mapView);

        _myOverlay.setOnMarkerClickListener(this);

        _myOverlay.setPosition(_myPoint);

        // A centered anchor keeps the rotated icon pivoting on the vehicle point.
        _myOverlay.setAnchor(0.5f, 0.5f);

        _myOverlay.setIcon(icon);

        // The icon is turned by the vehicle's course in degrees.
        _myOverlay.setRotation((float) ds.course);

        _myOverlay.setRelatedObject(_bundle);

        _myOverlay.setDraggable(false);

        mapView.getOverlays().add(_myOverlay);
        // Recorded in both lists: overlayList for removal from mapView, markerOverlays for
        // Marker.remove.
        overlayList.add(_myOverlay);
        markerOverlays.add(_myOverlay);
    }

    /**
     * Same filters and marker setup as addMarkerOverlay, but the bundle type is overlay_cluster
     * and the marker is not listed in overlayList; addClusterMarkers uses it for groups with a
     * single vehicle.
     */
    private void addClusterMarker(DeviceState ds) {
        if (ds == null || ds.getState() == 3 || (ds.getState() == 4 && ds.lat == 0 && ds.lng == 0))
            return;

        Drawable icon = pickCarIcon(ds);
        Device device = AppUtils.devicesByImei.get(ds.imei);
        if (icon == null || device == null)
            return;

        GeoPoint _myPoint = new GeoPoint(ds.lat, ds.lng);

        Bundle _bundle = new Bundle();
        _bundle.putString("imei", ds.imei);
        _bundle.putString("type", "overlay_cluster");

        org.osmdroid.views.overlay.Marker _myMarker = new org.osmdroid.views.overlay.Marker(mapView);

        _myMarker.setOnMarkerClickListener(this);

        _myMarker.setPosition(_myPoint);

        _myMarker.setAnchor(0.5f, 0.5f);

        _myMarker.setIcon(icon);

        _myMarker.setRotation((float) ds.course);

        _myMarker.setRelatedObject(_bundle);

        _myMarker.setDraggable(false);

        mapView.getOverlays().add(_myMarker);
        markerOverlays.add(_myMarker);
    }

    /**
     * 根据ClusterDevice组装设备是否仅含有一个车辆，生成一个车辆标记点或者组装后的车辆标记点，并为每一组添加一个信息标记
     * 获取ClusterDevice组装设备的中心点Point对象，并取出第一个DeviceState获取对应的设备，取出状态的IMEI和对应Device对象，生成Bundle对象
     * 创建一个组装标记点Marker，设置图标，气泡以及点击监听器，传入Bundle对象，加入markerOverlays
     */
    private synchronized void addClusterMarkers(ArrayList<ClusterDevice> clusterDevices) {
        // Turns built groups into markers: a group with at least two vehicles gets one marker
        // labeled with its count, placed at the group center, with a background chosen by size; a
        // smaller group gets a vehicle marker for each member. Examples: 5 gives m0, 30 gives m1,
        // 75 gives m2, 200 gives m3 and 600 gives m4. The method is synchronized, and a null list
        // returns at once.
        if (clusterDevices == null)
            return;

        for (ClusterDevice clusterDevice : clusterDevices) {
            Drawable clusterMark = null;
            View view = LayoutInflater.from(this).inflate(R.layout.drawable_mark, null);
            TextView textView = (TextView) view.findViewById(R.id.drawble_mark);
            textView.setPadding(3, 3, 3, 3);
            ArrayList<DeviceState> markers = clusterDevice.getmMarkers();
            if (markers != null) {
                getResources().getDrawable(R.drawable.m0);
                int size = markers.size();
                if (size >= 2) {
                    textView.setText(size + "");
                    if (size < 10) {
                        textView.setBackgroundResource(R.drawable.m0);
                        clusterMark = getResources().getDrawable(R.drawable.m0);
                    } else if (size > 10 && size < 50) {
                        textView.setBackgroundResource(R.drawable.m1);
                        clusterMark = getResources().getDrawable(R.drawable.m1);
                    } else if (size > 50 && size < 100) {
                        textView.setBackgroundResource(R.drawable.m2);
                        clusterMark = getResources().getDrawable(R.drawable.m2);
                    } else if (size > 100 && size < 500) {
                        textView.setBackgroundResource(R.drawable.m3);
                        clusterMark = getResources().getDrawable(R.drawable.m3);
                    } else {
                        textView.setBackgroundResource(R.drawable.m4);
                        clusterMark = getResources().getDrawable(R.drawable.m4);
                    }
                    // Group markers sit at the group's center, not at any vehicle.
                    GeoPoint markerOsmdroid = new GeoPoint(clusterDevice.getCenterLat(), clusterDevice.getCenterLng());
                    // The group's IMEI is taken from its first member, so a tap selects that
                    // vehicle.
                    Device cdevice = AppUtils.devicesByImei.get(markers.get(0).imei);

                    Bundle _bundle = new Bundle();

                    _bundle.putSerializable("cluster", clusterDevice);
                    _bundle.putString("type", "overlay_cluster");
                    _bundle.putString("content", "");
                    _bundle.putString("imei", cdevice.imei);

                    org.osmdroid.views.overlay.Marker _marker = new org.osmdroid.views.overlay.Marker(mapView);

                    _marker.setOnMarkerClickListener(this);
                    _marker.setAnchor(0.5f, 0.5f);
                    _marker.setPosition(markerOsmdroid);
                    _marker.setIcon(clusterMark);
                    // A null info window means a tap opens no default osmdroid bubble;
                    // onMarkerClick handles it.
                    _marker.setInfoWindow((MarkerInfoWindow) null);
                    _marker.setRelatedObject(_bundle);
                    _marker.setDraggable(false);
                    // Recorded in markerOverlays so clearMarkerOverlays and refreshOverlays take
                    // it away with the rest.
                    markerOverlays.add(_marker);
                } else {
                    for (DeviceState ds : markers) {
                        addClusterMarker(ds);
                    }
                }
            }

        }
    }

    /**
     * 根据设备在线标记设置标记点的可见性
     */
    public static void updateMarkerVisibility(DeviceState state, org.osmdroid.views.overlay.Marker marker) {

        // Enabled when the IMEI has no flag or a flag of 1 or 2; any other flag, for example 0,
        // disables the marker. Each Integer is unboxed for the comparison.
        if (AppUtils.deviceOnlineFlags.get(state.imei) != null
                && AppUtils.deviceOnlineFlags.get(state.imei) != 1
                && AppUtils.deviceOnlineFlags.get(state.imei) != 2) {
            marker.setEnabled(false);
        } else {

            marker.setEnabled(true);
        }
    }

    /**
     * 从其他界面返回时，同步已修改的车辆信息并重新请求车辆数据
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Acts only when another screen left a vehicle in CarOnlineApp.currentDevice. A changed
        // name, number or phone is copied into the cached Device and shown in the popup; then the
        // overlays are redrawn and fresh states are requested.
        if (CarOnlineApp.currentDevice != null) {
            Device device = CarOnlineApp.currentDevice;
            Device device2 = AppUtils.devicesByImei.get(device.imei);
            if (device2 != null && device2.imei.equals(device.imei)) {
                // Any one differing field copies all three, so the cached device ends up matching
                // the edited one.
                if (!device2.name.equals(device.name) || !device2.number.equals(device.number) || !device2.phone.equals(device.phone)) {
                    device2.name = device.name;
                    device2.number = device.number;
                    device2.phone = device.phone;
                    popNameText.setText(device.name);
                    if (TextUtils.isEmpty(device.number))
                        popNumberText.setText("");
                    else
                        popNumberText.setText(device.number);
                }
            }
            // The redraw uses the cached states; the request below brings fresh ones through
            // onResult.
            refreshOverlays();
            if (CarOnlineApp.bigCustomerMode) {
                if (singleDeviceMode && singleDevice != null) {
                    this.deviceStateRequestId = carService.requestDeviceState(singleDevice.imei, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                }
            } else {
                this.monitorRequestId = carService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
            }
            // Both flags are cleared, so later onStart calls do nothing until another screen sets
            // a vehicle again.
            CarOnlineApp.deviceChanged = false;
            CarOnlineApp.currentDevice = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu key toggles the drawer; returning false keeps the options menu from
        // being shown.
        slidingLayout.toggle();
        return false;
    }

    /**
     * 恢复可交互状态，再次配置各种东西
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Omonitor-------onResume");

        // initMapOverlays runs on the first resume only and adds its overlays once. It also
        // replaces the overlay at index 0 with a new events overlay. Later resumes re-enable the
        // location overlay that onPause disabled; the compass gets a new orientation provider
        // below, because disableCompass drops the old one.
        if (locationOverlay == null) {
            initMapOverlays();
        } else {
            locationOverlay.enableMyLocation();
        }

        // The redraw is posted 100 ms later on the UI handler instead of running inline.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshOverlays();
            }
        }, 100);
        if (compassOverlay != null)
            compassOverlay.enableCompass(new org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider(this));
        // GPS and network providers are both asked for every update, with 0 ms and 0 m limits; any
        // exception, such as a missing provider, is ignored so the rest of resume still runs.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch (Exception e) {
        }
        // Finishes if the global device index or the state list has gone away while the screen was
        // in the background.
        if (AppUtils.devicesByImei == null || deviceStates == null) {
            finish();
            return;
        }
        // startAutoRefresh only checks the interval setting, so each resume with a positive
        // interval starts the countdown again.
        startAutoRefresh();
        navSignalOn = PrefUtils.getBoolean("nav_signal_moni", false);
        showNavSignalIcon(navSignalOn);
        onNavSignalChanged(navSignalOn);
    }

    /**
     * 暂停本机定位、指南针与定位图层，并停止自动刷新
     */
    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Omonitor-------onPause");
        // Each call here reverses one made in onResume: location updates, compass, own-location
        // overlay and the tick chain.
        locationManager.removeUpdates(this);
        if (compassOverlay != null)
            compassOverlay.disableCompass();
        locationOverlay.disableMyLocation();
        stopAutoRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping twice, in onPause and here, is harmless: both calls only remove pending ticks
        // and reset the countdown.
        stopAutoRefresh();
    }

    @Override
    protected void onRestart() {
        // Restarts the countdown only when the user left auto refresh on.
        if (this.autoRefreshOn) {
            startAutoRefresh();
        }
        super.onRestart();
    }

    /**
     * 对整个监控界面的所有点击事件进行统一管理
     */
    @Override
    public void onClick(View view) {
        // Clicks are told apart by comparing view identity with the stored fields; each branch
        // above the menu section returns after handling its view.
        if (view == mapButton) {
            Toast.makeText(this, this.getResources().getString(R.string.osmap_support),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        /** 车辆信息气泡中的控件监听 */
        if (view == popTrackImage) {
            // 实时轨迹
            openMapForDevice(1);
            return;
        }
        if (view == popHistoryImage) {
            // 历史轨迹
            openMapForDevice(2);
            return;
        }
        if (view == popAddressText) {
            openMapForDevice(0);
            return;
        }

        if (view == autoRefreshButton) {
            // With no positive interval configured, the toggle only shows a toast and
            // autoRefreshOn is left unchanged.
            if (CarOnlineApp.monitorIntervalSeconds <= 0) {
                Toast.makeText(this, getString(R.string.auto_refresh_close), Toast.LENGTH_SHORT).show();
            } else {
                // Turning it on posts an immediate tick; turning it off removes pending ticks and
                // resets the countdown.
                autoRefreshOn = !autoRefreshOn;
                if (autoRefreshOn) {
                    startAutoRefresh();
                } else {
                    Toast.makeText(this, R.string.monitor_off, Toast.LENGTH_SHORT).show();
                    stopAutoRefresh();
                }
            }
            return;
        }
        if (view == menuButton) {
            slidingLayout.open();
            return;
        }
        if (view == refreshButton) {
            requestRefresh();
            return;
        }
        if (view == secondRefreshButton) {
            requestRefresh();
            return;
        }
        // Moves back one vehicle and wraps around: with five IMEIs, index 0 becomes -1 and then 4.
        // With one vehicle or none, it only closes the bubble.
        if (view == prevButton) {
            hideInfoWindow();
            if (imeis == null || imeis.size() <= 1) {
                return;
            }
            // focusOnDevice below reopens the bubble for the new vehicle, provided it has a
            // position.
            selectedIndex--;
            if (selectedIndex < 0 || selectedIndex >= imeis.size()) {
                selectedIndex = imeis.size() - 1;
            }
            String imei = imeis.get(selectedIndex);
            Device device = AppUtils.devicesByImei.get(imei);
            focusOnDevice(device);
            return;
        }
        // Toggles between showing this device's own position and the selected vehicle. Turning it
        // on pans to the own position and marks it with the direction overlay; turning it off
        // returns to the selected or single vehicle. Either way a toast is shown instead when
        // there is no known position.
        if (view == locateButton) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("ev_function", "查看本机位置");

            MobclickAgent.onEvent(this, "ev_function", map);
            hideInfoWindow();
            // The flag flips before the position check, so the next tap takes the other branch
            // even when this one only showed the toast.
            locating = !locating;
            if (locating) {
                if (lastLocation != null && !(lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)) {
                    GeoPoint myLocationPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                    mapView.getController().animateTo(myLocationPoint);
                    this.setLocatingMode(true);
                    directionOverlay.setLocation(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                } else {
                    Toast.makeText(OMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
                }
            } else {
                // When the index is out of range it falls back to the first vehicle before
                // focusing.
                if (lastLocation != null && !(lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)) {
                    this.setLocatingMode(false);
                    if (CarOnlineApp.bigCustomerMode) {
                        if (singleDevice != null)
                            focusOnDevice(singleDevice);
                    } else {
                        if (imeis != null && imeis.size() != 0) {
                            if (selectedIndex < 0 || selectedIndex >= imeis.size()) {
                                selectedIndex = 0;
                            }
                            String imei = imeis.get(selectedIndex);
                            focusOnDevice(AppUtils.devicesByImei.get(imei));
                        }
                    }
                    directionOverlay.setLocation(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
                } else {
                    Toast.makeText(OMonitorActivity.this, R.string.locating, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }

        // The literal account name 体验用户 may not set fences and only gets a toast; other accounts
        // upload a fence when a bubble is open, otherwise the stray button is hidden.
        if (view == fenceButton) {
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户"))
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_LONG).show();
            else {
                if (infoWindowShown)
                    setFence();
                else
                    fenceButton.setVisibility(View.GONE);
            }
            return;
        }

        // Moves forward one vehicle and wraps around: with five IMEIs, index 4 becomes 5 and then
        // 0.
        if (view == nextButton) {
            hideInfoWindow();
            if (imeis == null || imeis.size() <= 1) {
                return;
            }
            selectedIndex++;
            if (selectedIndex < 0 || selectedIndex >= imeis.size()) {
                selectedIndex = 0;
            }
            String imei = imeis.get(selectedIndex);
            Device device = AppUtils.devicesByImei.get(imei);
            focusOnDevice(device);
            return;
        }
        //侧拉菜单事件
        if (view == toMainListImage) {
            // The chosen vehicle or sub-account comes back through onActivityResult with this
            // request code.
            Intent intent = new Intent(this, CarListActivity.class);
            startActivityForResult(intent, CAR_LIST_REQUEST);
            return;
        }

        // An account login (empty loginType) opens the user alarm list; a device login opens the
        // device list for the first switchable IMEI.
        if (view == warmImage) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType))
                intent.putExtra("FILTER", "user");
            else {
                intent.putExtra("FILTER", "dev");
                if (imeis != null && imeis.size() > 0) {
                    if (imeis.get(0) != null) {
                        intent.putExtra("IMEI", imeis.get(0));
                    }
                }
            }
            startActivity(intent);
            return;
        }

        if (view == rightIconImage) {
            openMapForDevice(0);
            return;
        }
        if (view == deviceSettingImage) {
            openMapForDevice(3);
        }

        //菜单界面的点击事件监听
        if (view == serviceMerchantText) {
            // Side menu items: each one opens its screen; the info center entries build the same
            // alarm list intent as the alarm button above.
            Intent intent = new Intent(this, AccountInfoActivity.class);
            startActivity(intent);
        } else if (view == infoCenterText) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType))
                intent.putExtra("FILTER", "user");
            else {
                intent.putExtra("FILTER", "dev");
                if (imeis != null && imeis.size() > 0) {
                    if (imeis.get(0) != null) {
                        intent.putExtra("IMEI", imeis.get(0));
                    }
                }
            }
            startActivity(intent);
        } else if (view == infoLayout) {
            Intent intent = new Intent(this, AlarmCategoryListActivity.class);
            if (StringUtils.isEmpty(loginType))
                intent.putExtra("FILTER", "user");
            else {
                intent.putExtra("FILTER", "dev");
                if (imeis != null && imeis.size() > 0) {
                    if (imeis.get(0) != null) {
                        intent.putExtra("IMEI", imeis.get(0));
                    }
                }
            }
            startActivity(intent);
        } else if (view == helpFeedbackText) {
            Intent intent = new Intent(this, HelpAndFeedbackActivity.class);
            startActivity(intent);
        } else if (view == this.feedbackText) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (view == helpDocText) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (view == voteText) {
            // Opens the store page for this package through a market URI; when no app can handle
            // it, the exception is caught and a toast is shown.
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("ev_function", "好评");

            MobclickAgent.onEvent(this, "ev_function", map);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName())); // 跳转到应用市场评价
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
            }
        } else if (view == instructionsText) {
            Intent intent = new Intent(this, InstructionsActivity.class);
            startActivity(intent);
        } else if (view == blacklistText) {
            Intent intent = new Intent(this, BlacklistActivity.class);
            startActivity(intent);
        } else if (view == aboutText) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (view == helpText) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (view == logoffText) {
            // Asks for confirmation before logging off; only the positive button does anything.
            new AlertDialog.Builder(this)
                    .setInverseBackgroundForced(true).setMessage(R.string.logoff_notice)
                    .setPositiveButton(R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    HashMap<String, String> map = new HashMap<String, String>();

                                    map.put("ev_function", "退出系统");

                                    MobclickAgent.onEvent(OMonitorActivity.this, "ev_function", map);
                                    // manual_logout is recorded for every account except 体验用户,
                                    // which onCreate clears again for the same accounts.
                                    if (!CarOnlineApp.account.equals("体验用户"))
                                        PrefUtils.putBoolean("manual_logout", true);

                                    carService.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
                                    stopService(new Intent(OMonitorActivity.this, CarOnlineAppService.class));
                                    stopService(new Intent(OMonitorActivity.this, OfflineMapService.class));
                                    stopService(new Intent(OMonitorActivity.this, OfflineAMapService.class));
                                    stopService(new Intent(OMonitorActivity.this, LocationService.class));
                                    stopService(new Intent(OMonitorActivity.this, CheckVersionService.class));
                                    // All activities are finished and the widget service is told
                                    // with isLogout "1" before the process ends.
                                    ActivityStateManager.finishAll();
                                    if (AppUtils.hasAppWidgets(OMonitorActivity.this, WidgetProvider.class)) {
                                        Intent _widget = new Intent(OMonitorActivity.this, WidgetUpdateStateService.class);
                                        _widget.putExtra("isLogout", "1");
                                        startService(_widget);
                                    }

                                    // The process exit is posted 500 ms later instead of running
                                    // inline, so the logout request and the started service get
                                    // that time first.
                                    uiHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            System.exit(0);
                                        }
                                    }, 500);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else if (view == settingText) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (view == headCarIconLayout) {
            Intent intent = new Intent(this, AccountCustomerInfoActivity.class);
            startActivity(intent);
        }

        //广告弹框的监听
        if (view == adLayout) {
            hideAdvertisement();
        } else if (view == adCloseButton) {
            hideAdvertisement();
        } else if (view == adImage) {
            // The ad image's tag holds the Adver set by showAdvertisement.
            openAdvertisement((Adver) view.getTag());
        }
    }

    /**
     * 根据当前选中的车辆，跳转到相应的地图模式
     */
    private void openMapForDevice(int mode) {
        // Stores the mode in CarOnlineApp.startTab and the vehicle in AppUtils.currentDevice, then
        // opens OMapMainActivityFragment, which reads both. Big customer mode needs the chosen
        // single vehicle; otherwise the selected index must be in range and its device cached.
        if (CarOnlineApp.bigCustomerMode) {
            if (singleDevice != null && singleDeviceMode) {
                Intent intent = new Intent(OMonitorActivity.this, OMapMainActivityFragment.class);
                CarOnlineApp.startTab = mode;
                AppUtils.currentDevice = singleDevice;
                startActivity(intent);
            }
        } else {
            if (imeis != null && selectedIndex >= 0 && selectedIndex < imeis.size()) {
                String imei = imeis.get(selectedIndex);
                Device device = AppUtils.devicesByImei.get(imei);
                if (device != null) {
                    Intent intent = new Intent(OMonitorActivity.this, OMapMainActivityFragment.class);
                    CarOnlineApp.startTab = mode;
                    AppUtils.currentDevice = device;
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Uploads a circular fence around the selected vehicle's current position; without a selected
     * vehicle that has a state, nothing is sent.
     */
    private void setFence() {
        Device device = null;
        if (imeis != null && selectedIndex >= 0 && selectedIndex < imeis.size()) {
            String imei = imeis.get(selectedIndex);
            device = AppUtils.devicesByImei.get(imei);
        }
        if (device != null && device.state != null) {
            // The loading dialog times out after 30000 ms; cancel and timeout both clear
            // fenceRequestId so a late reply is ignored.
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
                            Toast.makeText(OMonitorActivity.this,
                                    R.string.request_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
            // Fence string is "lat,lng,radius", for example 22.5, 113.9 and the default radius
            // give "22.5,113.9,200".
            String priJson = "" + device.state.lat + "," + device.state.lng
                    + "," + fenceRadius;
            // onResult shows the success toast when a 1009 reply with this ID arrives.
            fenceRequestId = carService.addFence(CarOnlineApp.token.access_token,
                    1, priJson, 1,
                    CarOnlineApp.account, CarOnlineApp.getMapType(),
                    device.imei);
        }
    }

    /**
     * Returns the first position whose parsed value equals the configured interval, else 0. If the
     * array held "0", "30" and "60" and the interval were 60, the result would be 2.
     */
    private int indexOfMonitorInterval() {
        for (int index = 0; index < monitorIntervals.length; index++) {
            // Integer.valueOf returns an Integer that is unboxed for the == comparison, so values
            // are compared, not references.
            if (Integer.valueOf(monitorIntervals[index]) == CarOnlineApp.monitorIntervalSeconds) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Runs when the device service reports it is ready. The ad popup is shown only in a Chinese
     * locale.
     */
    @Override
    public void onServiceReady() {
        if (CarOnlineApp.isChineseLocale()) {
            showAdvertisement();
        }

        // The update check runs unless the app was started with start_program, and only when
        // started at boot or when no update info is cached yet.
        if (!startedFromProgram && (fromBoot || CarOnlineApp.updateInfo == null)) {
            // Without a server time or server host the method returns here, which also skips the
            // app config steps below.
            if (CarOnlineApp.serverTime == 0
                    || StringUtils.isEmpty(CarOnlineApp.serverHost)) {
                return;
            }
            initUpdateChecker();
        }
        // Applies the config cached from the previous 2283 reply at once, then asks for a fresh
        // one, which onResult saves and applies again.
        String appConfigs = PrefUtils.getString("app_config", (String) null);
        if (appConfigs != null) {
            Gson gson = new Gson();
            AppConfigs configs = gson.fromJson(appConfigs,
                    AppConfigs.class);
            applyAppConfigs(configs);
        }
        appConfigRequestId = carService.requestAppConfig(LogUploadInfoFactory.create(this));
    }

    /**
     * Uploads the log at most once per process, and only when AppConfigChecker approves it for the
     * current network type.
     */
    private void applyAppConfigs(AppConfigs configs) {
        // Both flags are set before the request is sent, so a second config arriving before the
        // upload reply does not upload again.
        if (!logUploadDone && AppConfigChecker.shouldUpload(configs, NetworkUtils.getNetworkType(this))) {
            logUploadDone = true;
            CarOnlineApp.logUploadPending = true;
            LogUploadInfo info = LogUploadInfoFactory.create(this);
            info.setLocal_path(LogFileManager.getInstance().getLogPath());
            logUploadRequestId = carService.uploadLog(info);
        }
    }

    /**
     * 网络请求回调，按接口类型处理车辆列表、单车状态、地址解析、圈子、检查更新及应用配置等结果，
     * 处理完毕后隐藏加载对话框
     */
    @Override
    public void onResult(int requestId, Result result) {
        // Dispatches replies by status and API code. Status -10 is a network error; status 1 is
        // handled per API code with the request ID checked; any other status shows the server's
        // error message.
        try {
            // On a network error the countdown restarts only when the failed request was a list or
            // single-vehicle refresh and auto refresh is on.
            if (result.statusCode == -10) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                if (autoRefreshOn && (requestId == monitorRequestId || requestId == deviceStateRequestId))
                    startAutoRefresh();
                return;
            }

            // Status 1 is success; inside it each branch also checks that the reply belongs to the
            // request this activity is waiting for.
            if (result.statusCode == 1) {
                if (result.apiCode == 1005) {
                    // 车辆列表状态查询请求返回
                    if (monitorRequestId == requestId) {
                        // A null list leaves the current states untouched, but the countdown is
                        // still restarted below.
                        ArrayList<DeviceState> ds = (ArrayList<DeviceState>) result.mResult;
                        if (ds != null) {
                            this.deviceStates = ds;
                            // The new list is written back to the global map so other screens read
                            // the same states.
                            AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, deviceStates);
                            // Merging keeps each vehicle's last resolved address before the
                            // markers are redrawn from the new states.
                            mergeDeviceStates();
                            refreshOverlays();
                        }
                        if (autoRefreshOn) {
                            startAutoRefresh();
                        }
                    }
                } else if (result.apiCode == 1819) {
                    // 更新当前单车监控状态
                    if (deviceStateRequestId == requestId) {
                        // A null state still restarts the countdown, but changes nothing on the
                        // map.
                        DeviceState deviceState = (DeviceState) result.mResult;
                        if (deviceState != null) {
                            updateSelfState(deviceState);
                            refreshOverlays();
                            // With a bubble open, focusOnDevice reopens it with the new data;
                            // otherwise the map only pans, and only when the new state has a
                            // position.
                            if (infoWindowShown) {
                                focusOnDevice(singleDevice);
                            } else {
                                if (deviceState.lat != 0 || deviceState.lng != 0) {
                                    GeoPoint myLocationPoint = new GeoPoint(deviceState.lat, deviceState.lng);
                                    mapView.getController().animateTo(myLocationPoint);
                                }
                            }
                        }
                        if (autoRefreshOn) {
                            startAutoRefresh();
                        }
                    }
                } else if (result.apiCode == 1006) {
                    // 地址解析返回
                    String address = result.mResult.toString();
                    // The IMEI and point were recorded by resolveAddress under the same request
                    // ID; an unknown ID gives an empty IMEI and the reply is ignored.
                    String imei = addressRequestImeis.get(requestId);
                    GeoPoint point = clusterPoints.get(requestId);
                    if (!StringUtils.isEmpty(imei)) {
                        // In big customer mode the address goes to the single vehicle, and only
                        // while its bubble is open.
                        if (CarOnlineApp.bigCustomerMode) {
                            if (infoWindowShown && singleDeviceMode) {
                                singleDevice.state.address = address;
                                singleDevice.state.oldLat = point.getLatitude();
                                singleDevice.state.oldLng = point.getLongitude();
                                popAddressText.setText(singleDevice.state.address);
                                focusOnDevice(singleDevice);
                            }
                        } else {
                            // The cached device keeps the address, and its oldLat and oldLng
                            // become the looked-up point, so showDeviceInfo makes no new request
                            // until the vehicle moves.
                            Device myDevice = AppUtils.devicesByImei.get(imei);
                            if (myDevice != null && myDevice.state != null && myDevice.imei.equals(imei)) {
                                myDevice.state.address = address;
                                myDevice.state.oldLat = point.getLatitude();
                                myDevice.state.oldLng = point.getLongitude();

                                // The bubble text changes only if that vehicle is still the
                                // selected one and its bubble is open; focusOnDevice then redraws
                                // it.
                                String currentImei = imeis.get(selectedIndex);
                                if (infoWindowShown && imei.equals(currentImei)) {
                                    popAddressText.setText(myDevice.state.address);
                                    focusOnDevice(myDevice);
                                }
                            }
                        }
                        // The address is cached under the looked-up point so later requests for
                        // the same coordinates skip the network, and the point entry is dropped.
                        if (address != null) {
                            CarOnlineApp.cacheAddress(point.getLongitude(), point.getLatitude(), address);
                            clusterPoints.remove(requestId);
                        }
                    }
                } else if (requestId == fenceRequestId && result.apiCode == 1009) {
                    // Fence upload succeeded for the pending fence request.
                    Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
                } else if (result.apiCode == 2024 && updateRequestId == requestId) {
                    // 检查更新：先判定请求是否已处理，后执行更新回调
                    if (isHandledRequest(updateRequestId)) {
                        return;
                    } else {
                        // The ID is recorded before the update info is used, so a repeated reply
                        // with the same ID stops at the check above.
                        handledRequestIds.add(updateRequestId);
                    }
                    System.out.println("Omonitor----------- activity callback:" + updateRequestId);
                    // A non-null result is cached globally whether or not an update exists.
                    GarroriaUpdateInfo update = (GarroriaUpdateInfo) result.mResult;
                    if (update != null) {
                        CarOnlineApp.updateInfo = update;
                        // The prompt appears only when the reply says an update is available.
                        if (update.update)
                            updateListener.onUpdateResult(0, update);
                    }
                } else if (result.apiCode == 2283 && appConfigRequestId == requestId) {
                    if (result.statusCode == 1) {
                        // The config is saved as JSON under "app_config", which onServiceReady
                        // reads on the next start, then set globally and applied.
                        AppConfigs configs = (AppConfigs) result.mResult;
                        Gson gson = new Gson();
                        PrefUtils.putString("app_config",
                                gson.toJson(configs));
                        CarOnlineApp.setAppConfigs(configs);
                        applyAppConfigs(configs);
                    }
                } else if (result.apiCode == 2282 && logUploadRequestId == requestId) {
                    if (result.statusCode == 1) {
                        // 日志上传成功，无需处理
                    }
                }
                // Any successful reply dismisses the loading dialog, even an address reply that
                // arrives while a refresh is still pending.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            } else {
                // The server's message is shown only when it is not empty.
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
                }
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // After a failed list or state request with auto refresh on, the countdown starts
                // again, so the list is asked for again after the interval.
                if (result.apiCode == 1005 || result.apiCode == 1819) {
                    if (autoRefreshOn) {
                        startAutoRefresh();
                    }
                }
            }

            // The IMEI entry for an address request is dropped after any reply with that ID,
            // success or error; network errors return earlier and keep it.
            if (addressRequestImeis != null && addressRequestImeis.containsKey(requestId)) {
                addressRequestImeis.remove(requestId);
            }
        } catch (Exception e) {
            // Any exception thrown while handling a reply is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * 此方法用来判定当前请求是否已经处理
     */
    private static boolean isHandledRequest(int updateRequestId32) {
        // Linear search; each stored Integer is unboxed for the comparison.
        boolean handled = false;
        for (Integer requestId : handledRequestIds) {
            if (requestId == updateRequestId32) {
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * 根据当前车辆列表生成可切换的IMEI列表，车辆不足两辆时隐藏切换按钮
     */
    private void rebuildImeiList() {
        // In big customer mode the list is left as it is. Otherwise it starts with every non-null
        // device IMEI in list order, and IMEIs whose state is disabled, or expired with no
        // position, are then removed.
        if (!CarOnlineApp.bigCustomerMode) {
            // Cleared first, so IMEIs of vehicles no longer in the list do not linger.
            imeis.clear();
            if (devicesList != null && deviceStates != null) {
                for (Device d : devicesList) {
                    if (d == null)
                        continue;
                    imeis.add(d.imei);
                }
                // Example: devices A, B and C with B disabled give [A, C], and both switch buttons
                // stay visible. List.remove drops only the first matching entry.
                for (DeviceState state : deviceStates) {
                    if (state == null) {
                        continue;
                    }
                    if (state.getState() == 3 || (state.getState() == 4 && state.lat == 0 && state.lng == 0)) {
                        imeis.remove(state.imei);
                    }
                }
                // With zero or one vehicle the switch buttons are made invisible and
                // switchButtonsHidden records that.
                if (imeis == null || imeis.size() == 0 || imeis.size() == 1) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    switchButtonsHidden = true;
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    switchButtonsHidden = false;
                }
            }
        }
    }

    /**
     * Replaces each cached device's state with the new one but carries over the address and the
     * oldLat and oldLng of the last lookup. showDeviceInfo compares the new position against that
     * point. A device without a previous state gets an empty address and 0, 0, so its first
     * display starts a lookup unless it is at 0, 0.
     */
    private void mergeDeviceStates() {
        if (AppUtils.devicesByImei == null || deviceStates == null)
            return;

        for (DeviceState ds : deviceStates) {
            if (ds != null && AppUtils.devicesByImei.containsKey(ds.imei)) {
                Device device = AppUtils.devicesByImei.get(ds.imei);
                DeviceState oldState = device.state;
                String address = "";
                double oldLat = 0, oldLng = 0;
                if (oldState != null) {
                    address = oldState.address;
                    oldLat = oldState.oldLat;
                    oldLng = oldState.oldLng;
                }
                // The new state object itself receives the copied fields, so the list and the
                // device share one object.
                device.state = ds;
                device.state.address = address;
                device.state.oldLat = oldLat;
                device.state.oldLng = oldLng;
            }
        }
    }

    /**
     * Applies a single-vehicle reply in the same way as mergeDeviceStates, ignoring null states
     * and states at latitude and longitude both 0. singleDevice and CarOnlineApp.selectedDevice
     * must both be set.
     */
    private void updateSelfState(DeviceState deviceState) {
        if (deviceState == null || (deviceState.lat == 0 && deviceState.lng == 0)) {
            return;
        }
        // The previous address and lookup point carry over so the popup does not show an empty
        // address.
        DeviceState oldState = singleDevice.state;
        String address = "";
        double oldLat = 0, oldLng = 0;
        if (oldState != null) {
            address = oldState.address;
            oldLat = oldState.oldLat;
            oldLng = oldState.oldLng;
        }
        singleDevice.state = deviceState;
        singleDevice.state.address = address;
        singleDevice.state.oldLat = oldLat;
        singleDevice.state.oldLng = oldLng;
        // The global selection shares the updated state object, so other screens reading it see
        // the new state.
        CarOnlineApp.selectedDevice.state = singleDevice.state;
    }

    /**
     * 请求刷新车辆列表或者单车状态，并停止自动刷新
     */
    private void requestRefresh() {
        // Manual refresh: shows a loading dialog, sends the request for the current mode and stops
        // the countdown; the reply's onResult branch restarts it when auto refresh is on.
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading), true,
                30000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel and timeout clear both request IDs, so a reply arriving later is
                        // ignored, and they restart the countdown if auto refresh is on.
                        monitorRequestId = -1;
                        deviceStateRequestId = -1;
                        if (autoRefreshOn)
                            startAutoRefresh();
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        monitorRequestId = -1;
                        deviceStateRequestId = -1;
                        if (autoRefreshOn)
                            startAutoRefresh();
                        Toast.makeText(OMonitorActivity.this,
                                getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                    }
                });
        // Big customer mode refreshes only the chosen vehicle, using CarOnlineApp.selectedDevice's
        // IMEI; without a chosen vehicle no request is sent, though the dialog stays up until
        // cancelled or timed out.
        if (CarOnlineApp.bigCustomerMode) {
            if (singleDeviceMode && singleDevice != null) {
                this.deviceStateRequestId = carService.requestDeviceState(CarOnlineApp.selectedDevice.imei, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
            }
        } else {
            this.monitorRequestId = carService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        }
        // The countdown is stopped so no automatic request overlaps this one.
        this.stopAutoRefresh();
    }

    /**
     * 监控界面销毁，释放服务、聚类任务、广播接收器、自动刷新以及地图
     */
    @Override
    protected void onDestroy() {
        // The service is stopped first, so no more replies reach a destroyed activity.
        if (carService != null)
            carService.stop();
        // Cancelling an AsyncTask that never ran is allowed and has no effect.
        if (clusterTask != null)
            clusterTask.cancel(true);

        // Only registered when onCreate got past its data checks.
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);

        stopAutoRefresh();
        // mapView.onDetach releases the map's resources.
        if (mapView != null) {
            mapView.onDetach();
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(MonitorHandler.AD_DISPLAY_TIME_WHAT);
        }
        super.onDestroy();
    }

    /**
     * 隐藏车辆信息气泡
     */
    public void hidePopup() {
        // Public entry for other code to close the bubble and hide the fence button.
        hideInfoWindow();
    }

    /**
     * Resets the countdown and posts an immediate tick. With an interval of 30, the first tick
     * sees 30 and leaves 29; each tick lowers it by one, and the tick that finds 0, about 30
     * seconds later, sends the request. Does nothing when the interval is 0 or below.
     */
    private void startAutoRefresh() {
        if (CarOnlineApp.monitorIntervalSeconds > 0) {
            refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
            if (uiHandler != null) {
                uiHandler.removeMessages(REFRESH_MESSAGE_WHAT);
                // Pending ticks are removed first so two chains never run side by side.
                uiHandler.sendEmptyMessage(REFRESH_MESSAGE_WHAT);
            }
        }
    }

    /**
     * Removes only refresh ticks; a pending ad-hide message stays queued.
     */
    private void stopAutoRefresh() {
        refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
        if (uiHandler != null) {
            uiHandler.removeMessages(REFRESH_MESSAGE_WHAT);
        }
    }

    /**
     * Selects the vehicle whose IMEI came in the "CLICKED" extra, or falls back to
     * focusFirstDevice when none was given.
     */
    private void focusFromClickedImei() {
        if (TextUtils.isEmpty(clickedImei)) {
            focusFirstDevice();
        } else {
            if (!CarOnlineApp.bigCustomerMode) {
                // A match sets selectedIndex and focuses that vehicle; with no match, only
                // zoomForSelection changes.
                for (int i = 0; i < imeis.size(); i++) {
                    String imei = imeis.get(i);
                    if (imei != null && imei.equals(clickedImei)) {
                        selectedIndex = i;
                        focusOnDevice(AppUtils.devicesByImei.get(imei));
                        return;
                    }
                }
                // The IMEI is not among the switchable vehicles, for example because it is
                // disabled.
                zoomForSelection = 18;
            } else {
                if (singleDeviceMode && singleDevice != null) {
                    focusOnDevice(singleDevice);
                } else {
                    zoomForSelection = 18;
                }
            }
        }
    }

    /**
     * Chooses the starting vehicle. With none, selectedIndex is -1 and the zoom target is 9; with
     * exactly one, that vehicle is focused at zoom target 18.
     */
    private void focusFirstDevice() {
        if (CarOnlineApp.bigCustomerMode) {
            if (singleDeviceMode && singleDevice != null) {
                zoomForSelection = 18;
                focusOnDevice(singleDevice);
            } else
                zoomForSelection = 9;
        } else {
            // Big customer mode is handled above; this branch works on the switchable list.
            if (imeis == null || imeis.size() == 0) {
                selectedIndex = -1;
                zoomForSelection = 9;
            } else {
                selectedIndex = 0;
                if (imeis.size() == 1) {
                    String imei = imeis.get(selectedIndex);
                    zoomForSelection = 18;
                    focusOnDevice(AppUtils.devicesByImei.get(imei));
                } else {
                    // With two or more vehicles, selectedIndex is 0 and a point list is gathered
                    // from the vehicles that have a state.
                    List<GeoPoint> list = new ArrayList<GeoPoint>();
                    for (String imei : imeis) {
                        Device _cacheDev = AppUtils.devicesByImei.get(imei);
                        if (_cacheDev != null && _cacheDev.state != null)
                            list.add(new GeoPoint(_cacheDev.state.lat, _cacheDev.state.lng));
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first closes an open drawer.
            if (slidingLayout.getStatus() != DragLayout.Status.Close) {
                slidingLayout.close();
                return;
            }
            // 两次返回间隔不超过2秒时退出程序
            if ((SystemClock.elapsedRealtime() - lastBackPressTime) <= 2000) {
                // A second press within 2000 ms shuts down the same services as logoff and
                // finishes all activities, without a server logout or the manual_logout flag, then
                // ends the process 500 ms later. Example: presses at 10.0 s and 11.5 s are 1500 ms
                // apart and exit; a press at 12.5 s would be 2500 ms after the first, so it shows
                // the toast again and becomes the new reference.
                stopService(new Intent(OMonitorActivity.this, CarOnlineAppService.class));
                stopService(new Intent(OMonitorActivity.this, OfflineMapService.class));
                stopService(new Intent(OMonitorActivity.this, OfflineAMapService.class));
                stopService(new Intent(OMonitorActivity.this, LocationService.class));
                stopService(new Intent(OMonitorActivity.this, CheckVersionService.class));
                ActivityStateManager.finishAll();
                if (AppUtils.hasAppWidgets(OMonitorActivity.this, WidgetProvider.class)) {
                    Intent _widget = new Intent(OMonitorActivity.this, WidgetUpdateStateService.class);
                    _widget.putExtra("isLogout", "1");
                    startService(_widget);
                }
                // 延迟 0.5 秒杀死进程
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MobclickAgent.onKillProcess(OMonitorActivity.this);
                        System.exit(0);
                    }
                }, 500);
            } else {
                // The first press only warns and records the time.
                Toast.makeText(OMonitorActivity.this, this.getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
                lastBackPressTime = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If anything above throws, the default back handling runs.
            super.onBackPressed();
        }
    }

    /**
     * Looks up the side menu texts and routes their clicks to onClick. The locale decides which
     * help entries appear.
     */
    private void bindMenuTexts() {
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
        headCarIconLayout = findViewById(R.id.headCarIconLayout);
        headCarIconLayout.setOnClickListener(this);
        carIconImage = (ImageView) findViewById(R.id.img_caricon);

        infoLayout = findViewById(R.id.infoLayout);
        infoLayout.setOnClickListener(this);
        // Outside a Chinese locale the feedback entry replaces help-and-feedback and the
        // instructions are hidden.
        if (CarOnlineApp.isChineseLocale()) {
            instructionsText.setVisibility(View.VISIBLE);
        } else {
            helpFeedbackText.setVisibility(View.GONE);
            feedbackText.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.GONE);
        }
        // The blacklist entry shows only in a Chinese locale for a logged-in lease user.
        if (!CarOnlineApp.isChineseLocale() || CarOnlineApp.token == null
                || CarOnlineApp.token.usertype != Token.UserType.LEASE) {
            blacklistText.setVisibility(View.GONE);
        } else {
            blacklistText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化传感器
     */
    private void initSensors() {
        // Prepares an accelerometer and magnetometer listener that turns their readings into the
        // compass azimuth stored in the azimuth field.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event updates only the readings of its own sensor; the other sensor's last
                // readings are reused for the matrix.
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    magnetValues = event.values;
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    accelValues = event.values;

                float values[] = new float[3];
                float[] R = new float[9];
                // getRotationMatrix combines gravity and the magnetic field into a rotation
                // matrix, and getOrientation reads the azimuth in radians from it into values[0].
                SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
                SensorManager.getOrientation(R, values);

                // Degrees range from -180 to 180; negative values are shifted into 0..360, so -90
                // becomes 270.
                azimuth = (float) Math.toDegrees(values[0]);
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
     * 查找IMEI在可切换车辆列表中的位置，找不到时返回-1
     */
    private int indexOfImei(String imei) {
        // Linear search through imeis; an empty or null IMEI, or no match, returns -1.
        if (StringUtils.isEmpty(imei)) {
            return -1;
        }
        for (int i = 0; i < imeis.size(); i++) {
            if (imei.equals(imeis.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 车辆标记及聚合标记的点击事件：大客户模式下定位到单车，
     * 否则根据标记中的IMEI选中对应车辆并显示气泡
     */
    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
        // A tap on a marker selects the vehicle named in its bundle and opens its bubble; both
        // marker types are handled the same way. Returning true consumes the tap, so osmdroid's
        // default marker handling does not run.
        Bundle _bundle = (Bundle) marker.getRelatedObject();
        if (_bundle != null) {
            // Any marker tap leaves own-location mode so the map can follow the vehicle.
            setLocatingMode(false);
            String type = _bundle.getString("type");
            if (type != null && type.equals("overlay_marker")) {
                String imei = _bundle.getString("imei");
                if (CarOnlineApp.bigCustomerMode) {
                    if (singleDeviceMode && singleDevice != null) {
                        focusOnDevice(singleDevice);
                    }
                } else {
                    // The IMEI must be switchable and its device must have a state; otherwise the
                    // tap changes nothing but the locating mode.
                    int index = this.indexOfImei(imei);
                    if (index != -1) {
                        Device device = AppUtils.devicesByImei.get(imei);
                        if (device != null && device.state != null) {
                            selectedIndex = index;
                            focusOnDevice(device);
                        }
                    }
                }
            } else if (type != null && type.equals("overlay_cluster")) {
                // For a group marker the IMEI is its first member's, so that vehicle becomes
                // selected.
                String imei = _bundle.getString("imei");
                if (CarOnlineApp.bigCustomerMode) {
                    if (singleDeviceMode && singleDevice != null) {
                        focusOnDevice(singleDevice);
                    }
                } else {
                    int index = indexOfImei(imei);
                    if (index != -1) {
                        Device device = AppUtils.devicesByImei.get(imei);
                        if (device != null && device.state != null) {
                            selectedIndex = index;
                            focusOnDevice(device);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Keeps the locating flag and the locate button icon in step.
     */
    private void setLocatingMode(boolean locatingMode) {
        this.locating = locatingMode;
        if (locating) {
            locateButton.setImageResource(R.drawable.nav_location_map);
        } else {
            locateButton.setImageResource(R.drawable.nav_person_map);
        }
    }

    /**
     * Centers on the vehicle without animation or a zoom change, marks the bubble as shown, fills
     * the popup and opens the bubble. A vehicle without a state, or at latitude and longitude both
     * 0, leaves everything unchanged.
     */
    private void focusOnDevice(Device device) {
        if (device != null && device.state != null && !(device.state.lat == 0 && device.state.lng == 0)) {
            GeoPoint _myLocationPoint = new GeoPoint(device.state.lat, device.state.lng);
            // setCenter jumps straight to the point, unlike the animateTo calls elsewhere.
            mapView.getController().setCenter(_myLocationPoint);

            setLocatingMode(false);
            infoWindowShown = true;
            fenceButton.setVisibility(View.VISIBLE);
            showDeviceInfo(device);
            // The bundle has no IMEI, so a tap on the bubble marker selects nothing in
            // onMarkerClick.
            Bundle _bundle = new Bundle();
            _bundle.putString("type", "overlay_marker");
            showInfoWindow(device, _bundle);
        }
    }

    /**
     * Without a group, while the zoom target is below 19, it becomes the map's current zoom plus
     * one, for example 12 gives 13, and the map centers on the point. With a group that has
     * members, the target is 18.
     */
    private void focusOnCluster(GeoPoint mPoint, ClusterDevice cluster) {
        if (cluster == null) {
            if (zoomForSelection < 19) {
                zoomForSelection = (mapView.getZoomLevel() + 1);
                mapView.getController().setCenter(mPoint);
            }
        } else {
            if (cluster.getmMarkers() != null) {
                zoomForSelection = 18;
                mapView.getController().setCenter(mPoint);
            }
        }
    }

    /**
     * Builds a bounding box around the given states, then either pans to the center or zooms to
     * the box.
     */
    private void zoomToFit(ArrayList<DeviceState> ms, GeoPoint centerPoint) {
        ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
        for (DeviceState deviceState : ms) {
            list.add(new GeoPoint(deviceState.lat, deviceState.lng));
        }
        BoundingBoxE6 latLngBounds = BoundingBoxE6.fromGeoPoints(list);
        org.osmdroid.views.Projection mapProjection = mapView.getProjection();
        if (latLngBounds == null) {
            return;
        }

        // The distance is measured between the corners of the currently visible map, not of the
        // box.
        float dist = GeoUtils.distance((GeoPoint) mapProjection.getNorthEast(), (GeoPoint) mapProjection.getSouthWest());

        // A visible span under 1000 as reported by GeoUtils.distance only pans; a larger one zooms
        // to the box.
        if (dist < 1000) {
            mapView.getController().animateTo(centerPoint);
        } else {
            mapView.zoomToBoundingBox(latLngBounds);
        }
        mapView.invalidate();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is not stored, so lastLocation keeps the previous position.
        if (location != null) {
            lastLocation = location;
        }

        // On the first position the direction bitmap is set 100 ms later on the UI thread through
        // a one-off Timer; any error while loading it is caught and ignored.
        if (!firstLocationFixed) {
            // 延迟设置方向标记图标
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    Activity activity = OMonitorActivity.this;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    BitmapDrawable directionDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.point6);
                                    directionOverlay.setDirectionBitmap(directionDrawable.getBitmap());
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                }
            };
            // A new Timer thread is created for this; it happens once per instance because
            // firstLocationFixed is set below.
            Timer timer = new Timer();
            timer.schedule(timerTask, 100);
            // In big customer mode the first position of this device also centers the map on it at
            // zoomLevel.
            if (CarOnlineApp.bigCustomerMode) {
                GeoPoint _myLocation = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                mapView.getController().animateTo(_myLocation);
                mapView.getController().setZoom(zoomLevel);
            }
        }
        // The direction overlay follows every later position.
        firstLocationFixed = true;
        directionOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        // Returning false leaves single taps to the other overlays.
        return false;
    }

    /**
     * 地图长按事件，隐藏车辆信息气泡及圈子按钮
     */
    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        // A long press on the map closes the bubble and hides the fence button.
        infoWindowShown = false;
        fenceButton.setVisibility(View.GONE);
        // closeAllInfoWindowsOn closes every open bubble on this map, and returning true consumes
        // the long press.
        org.osmdroid.views.overlay.infowindow.InfoWindow.closeAllInfoWindowsOn(mapView);
        return true;
    }

    // Never called: osmdroid 5.6.5 has no camera-change listener.
    public void onCameraChange(org.osmdroid.api.IGeoPoint center) {
    }

    // 倒计时结束后请求刷新车辆数据，每秒递减一次倒计时；到时隐藏广告
    private static class MonitorHandler extends Handler {
        /**
         * A weak reference, so queued delayed messages do not keep a destroyed activity alive; a
         * cleared reference drops the message.
         */
        WeakReference<OMonitorActivity> activityRef;

        /**
         * Distinct from REFRESH_MESSAGE_WHAT (2), so ad-hide and refresh messages can be removed
         * separately.
         */
        public static final int AD_DISPLAY_TIME_WHAT = 1000;

        public MonitorHandler(OMonitorActivity activity) {
            activityRef = new WeakReference<OMonitorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler reaches the activity's private fields directly, which a nested class may
            // do.
            OMonitorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Each tick counts refreshCountdown down by one. When it reaches zero or below, a
            // request is sent and the countdown is reset to the interval; startAutoRefresh resets
            // it again when a list or state result arrives.
            if (msg.what == REFRESH_MESSAGE_WHAT) {
                if (activity.refreshCountdown <= 0) {
                    if (CarOnlineApp.bigCustomerMode) {
                        if (OMonitorActivity.singleDeviceMode && OMonitorActivity.singleDevice != null) {
                            activity.deviceStateRequestId = activity.carService.requestDeviceState(OMonitorActivity.singleDevice.imei, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                        }
                    } else {
                        activity.monitorRequestId = activity.carService.requestDeviceStates(CarOnlineApp.userName, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                    }
                    activity.refreshCountdown = CarOnlineApp.monitorIntervalSeconds;
                }
                // The next tick is queued before the decrement, so the chain keeps running until
                // stopAutoRefresh removes it; a request in flight does not pause it.
                sendEmptyMessageDelayed(REFRESH_MESSAGE_WHAT, 1000);
                activity.refreshCountdown--;
            } else if (msg.what == AD_DISPLAY_TIME_WHAT) {
                // The 5000 ms delay posted by showAdvertisement ends here.
                activity.hideAdvertisement();
            }
        }
    }

    /**
     * Builds clusters in the background and adds their markers on the UI thread in onPostExecute.
     */
    private class ClusterLoadTask extends AsyncTask<Void, Void, ArrayList<ClusterDevice>> {

        @Override
        protected ArrayList<ClusterDevice> doInBackground(Void... params) {
            return buildClusters(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ClusterDevice> result) {
            showClusters(result);
        }

        /**
         * A null state list yields null, which addClusterMarkers accepts and ignores.
         */
        protected ArrayList<ClusterDevice> buildClusters(Void... params) {
            // ClusterBuilder groups states within CLUSTER_RADIUS of each other in screen pixels,
            // using the screen size given.
            return deviceStates == null ? null : new ClusterBuilder(CLUSTER_RADIUS, new ClusterBuilder.ScreenProjection() {
                @Override
                public Point toScreenLocation(double lat, double lng) {
                    // Latitude and longitude are turned into screen pixels through the map's
                    // current projection.
                    return mapView.getProjection().toPixels(new GeoPoint(lat, lng), new Point());
                }
            }).build(deviceStates, screenWidth, screenHeight);
        }

        /**
         * Runs on the UI thread, as onPostExecute does.
         */
        protected void showClusters(ArrayList<ClusterDevice> clusterDevices) {
            addClusterMarkers(clusterDevices);
        }
    }

    public class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off stops the countdown; screen on restarts it only when auto refresh is on.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopAutoRefresh();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (autoRefreshOn) {
                    startAutoRefresh();
                }
            }

        }

    }

    /**
     * 海量车辆聚合处理
     * 车辆较多时，使用聚合图层显示车辆标记
     */
    private void addClusterOverlay() {
        // Draws 200 or more vehicles inside one OpenStClusterOverlay, which groups them itself.
        // The write lock covers replacing and filling the overlay and is released in finally, even
        // if something throws. A null state list does nothing.
        if (deviceStates != null) {
            overlayLock.writeLock().lock();
            // The previous cluster overlay is taken off the map before its replacement is built.
            if (clusterOverlay != null) {
                mapView.getOverlays().remove(clusterOverlay);
            }
            try {
                // The overlay's group icon is the m0 bitmap with white 40-pixel count text.
                clusterOverlay = new OpenStClusterOverlay(this);

                Bitmap clusterBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.m0)).getBitmap();

                // The anchors set below are fractions of the group icon for the icon and its count
                // text.
                clusterOverlay.setIcon(clusterBitmap);
                clusterOverlay.getTextPaint().setTextSize(40);
                clusterOverlay.getTextPaint().setColor(Color.WHITE);
                clusterOverlay.iconAnchorV = 1.0f;
                clusterOverlay.textAnchorU = 0.5f;
                clusterOverlay.textAnchorV = 0.15f;
                mapView.getOverlays().add(clusterOverlay);
                // Listed in overlayList so refreshOverlays removes the whole overlay next time.
                overlayList.add(clusterOverlay);
                for (DeviceState ds : deviceStates) {
                    // Same filter as the individual-marker path: disabled states and expired
                    // states without a position are left out.
                    if (ds == null || ds.getState() == 3 || (ds.getState() == 4 && ds.lat == 0 && ds.lng == 0))
                        continue;

                    Drawable icon = pickCarIcon(ds);
                    GeoPoint _myPoint = new GeoPoint(ds.lat, ds.lng);

                    Bundle _bundle = new Bundle();
                    _bundle.putString("type", "overlay_cluster");
                    _bundle.putString("imei", ds.imei);

                    org.osmdroid.views.overlay.Marker _myMarker = new org.osmdroid.views.overlay.Marker(mapView);

                    _myMarker.setRotation((float) ds.course);

                    _myMarker.setPosition(_myPoint);
                    _myMarker.setIcon(icon);
                    _myMarker.setOnMarkerClickListener(this);
                    _myMarker.setAnchor(0.5f, 0.5f);

                    _myMarker.setRelatedObject(_bundle);
                    _myMarker.setDraggable(false);

                    // Markers go into the cluster overlay, not straight onto the map, and are also
                    // recorded in markerOverlays.
                    clusterOverlay.add(_myMarker);
                    markerOverlays.add(_myMarker);
                }
                // The bubble is refreshed after every marker exists.
                updatePopInfoWindowCluster();
            } finally {
                overlayLock.writeLock().unlock();
            }
        }
    }

    /**
     * 在气泡中显示车辆名称、状态、时间和地址
     */
    private void showDeviceInfo(Device device) {
        // Fills the popup for one vehicle: name, number, status rows, heartbeat time, state text
        // and address. The popup views are inflated again first, and a vehicle without a state
        // returns after that.
        initPopupViews();
        if (device == null || device.state == null) {
            return;
        }
        popNameText.setText(device.name);

        if (TextUtils.isEmpty(device.number))
            popNumberText.setText("");
        else
            popNumberText.setText(device.number);

        // True when any of acc, location type or power is known; acc counts only when it is not -1
        // and its seconds are positive.
        if ((device.state.acc != -1 && device.state.acc_seconds > 0)
                || !StringUtils.isEmpty(device.state.locationType) || !StringUtils.isEmpty(device.state.power)) {
            // Fails only for a GM08A device with neither acc nor location type, which then gets
            // the plain layout in the else below.
            if ((device.state.acc != -1 && device.state.acc_seconds > 0)
                    || !StringUtils.isEmpty(device.state.locationType)
                    || StringUtils.isEmpty(device.dev_type) || !device.dev_type.equals("GM08A")) {
                line2View.setVisibility(View.VISIBLE);
                platformLayout.setVisibility(View.VISIBLE);

                // The location and power row is hidden when both are empty, and also when a GM08A
                // device has no location type.
                if (StringUtils.isEmpty(device.state.locationType) && StringUtils.isEmpty(device.state.power)) {
                    plLayout.setVisibility(View.GONE);
                } else if (StringUtils.isEmpty(device.state.locationType)
                        && !StringUtils.isEmpty(device.dev_type) && device.dev_type.equals("GM08A")) {
                    plLayout.setVisibility(View.GONE);
                } else {
                    plLayout.setVisibility(View.VISIBLE);

                    if (StringUtils.isEmpty(device.state.locationType)) {
                        locationLayout.setVisibility(View.GONE);
                    } else {
                        locationLayout.setVisibility(View.VISIBLE);
                        locationStateText.setText(device.state.locationType);
                    }

                    // Power is never shown for GM08A devices.
                    if (!StringUtils.isEmpty(device.state.power)
                            && (StringUtils.isEmpty(device.dev_type) || !device.dev_type.equals("GM08A"))) {
                        powerLayout.setVisibility(View.VISIBLE);
                        powerStateText.setText(device.state.power);
                    } else {
                        powerLayout.setVisibility(View.GONE);
                    }
                }

                // The acc row shows "open" for 1 and "closed" for 0; any other value leaves the
                // earlier text.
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
            } else {
                // Plain layout: the location row is visible but empty, and power and acc are
                // hidden.
                line2View.setVisibility(View.VISIBLE);
                platformLayout.setVisibility(View.VISIBLE);
                plLayout.setVisibility(View.VISIBLE);
                powerLayout.setVisibility(View.GONE);
                accLayout.setVisibility(View.GONE);
                locationLayout.setVisibility(View.VISIBLE);
                locationStateText.setText("");
            }
        } else {
            // Same plain layout when nothing is known.
            line2View.setVisibility(View.VISIBLE);
            platformLayout.setVisibility(View.VISIBLE);
            plLayout.setVisibility(View.VISIBLE);
            powerLayout.setVisibility(View.GONE);
            accLayout.setVisibility(View.GONE);
            locationLayout.setVisibility(View.VISIBLE);
            locationStateText.setText("");
        }

        // heart_time is in seconds and is multiplied by 1000 for Date; it is formatted in the
        // device's default time zone, so 0 prints the epoch in local time.
        String nowTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(device.state.heart_time * 1000L));
        nowTimeText.setText(nowTimeString);
        // States 0, 1, 2 and 4 show speed or a duration in the speed field; state 3 only sets the
        // text, and other values change nothing.
        switch (device.state.getState()) {
            case 0:
                popSpeedText.setVisibility(View.VISIBLE);
                popSpeedText.setText(device.state.speed + "km/h");
                popStateText.setText(R.string.car_state_runing2);
                break;

            case 1:
                popSpeedText.setVisibility(View.VISIBLE);
                popSpeedText.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
                popStateText.setText(R.string.car_state_stop2);
                break;

            case 2:
                popSpeedText.setVisibility(View.VISIBLE);
                popSpeedText.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
                popStateText.setText(R.string.car_state_offline2);
                break;

            case 3:
                popStateText.setText(R.string.car_state_disable2);
                break;

            case 4:
                popSpeedText.setVisibility(View.VISIBLE);
                popSpeedText.setText(TimeFormatUtils.formatDuration(this, device.state.seconds));
                popStateText.setText(R.string.car_state_expire2);
                break;

            default:
                break;
        }
        // Set first, then replaced by "not positioned" at latitude and longitude both 0, or by a
        // placeholder while no address is known.
        popAddressText.setText(device.state.address);

        if (device.state.lat == 0 && device.state.lng == 0) {
            popAddressText.setText(getString(R.string.not_positioned));
        } else {
            /*
             * 如果上次更新地址时经纬度的值没有变，不再重新获取
             */
            if (device.state.oldLat != device.state.lat
                    || device.state.oldLng != device.state.lng) {
                // A lookup runs only when the position differs from the last looked-up point. The
                // point is recorded before the request, so showing the same vehicle again while
                // the reply is pending does not send another. Example: old 0, 0 and new 22.5,
                // 113.9 trigger one lookup.
                if (CarOnlineApp.bigCustomerMode && singleDevice != null) {
                    singleDevice.state.oldLat = device.state.lat;
                    singleDevice.state.oldLng = device.state.lng;
                }
                if (!CarOnlineApp.bigCustomerMode) {
                    device.state.oldLat = device.state.lat;
                    device.state.oldLng = device.state.lng;
                }
                resolveAddress(device);
            }

            // A placeholder stays until the address reply fills the text.
            if (TextUtils.isEmpty(device.state.address)) {
                popAddressText.setText(getString(R.string.reverse));
            }
        }
    }

    /**
     * Uses the address cache keyed by longitude then latitude, the same order onResult stores it
     * in; only a cache miss sends a request.
     */
    private void resolveAddress(final Device device) {
        // 优先使用缓存的地址，否则请求地址解析
        String cachedAddress = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
        if (StringUtils.isEmpty(cachedAddress)) {
            // The request ID is recorded in both maps so onResult can find the vehicle and the
            // point.
            int requestId = carService.requestAddress(CarOnlineApp.token.access_token, device.state.lng, device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            addressRequestImeis.put(requestId, device.imei);
            clusterPoints.put(requestId, new GeoPoint(device.state.lat, device.state.lng));
        } else {
            // A cache hit updates the device and the popup at once, with no request.
            device.state.address = cachedAddress;
            popAddressText.setText(device.state.address);
        }
    }

    /**
     * Exact double comparison; a null point always gives false.
     */
    private boolean samePoint(GeoPoint point1, GeoPoint point2) {
        return point1 != null && point2 != null
                && point1.getLatitude() == point2.getLatitude()
                && point1.getLongitude() == point2.getLongitude();
    }

    /**
     * Returns 0 when the view or either point is null.
     */
    private float pixelDistance(MapView view, GeoPoint point1, GeoPoint point2) {
        if (view == null || point1 == null || point2 == null) {
            return 0;
        }
        org.osmdroid.views.Projection projection = mapView.getProjection();
        Point pt1 = projection.toPixels((org.osmdroid.api.IGeoPoint) point1, reusablePoint);
        Point pt2 = projection.toPixels((org.osmdroid.api.IGeoPoint) point2, reusablePoint);
        double dis = Math.sqrt(Math.pow(pt1.x - pt2.x, 2) + Math.pow(pt1.y - pt2.y, 2));
        return (int) dis;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the car list result: reloads the current sub-account's lists, rebuilds the
        // switchable IMEIs, redraws, and then focuses the clicked vehicle if one came back.
        if (requestCode == CAR_LIST_REQUEST && resultCode == 1638 && data != null) {
            if (CarOnlineApp.bigCustomerMode) {
                // Big customer mode drops the previous single vehicle and its markers before
                // reloading.
                clearMarkerOverlays();
                singleDeviceMode = false;
                singleDevice = null;
                hideInfoWindow();
            }
            String _clicked;
            // A sub-account change resets the selection to the first vehicle and closes the
            // bubble.
            boolean _fromSub = data.getBooleanExtra("isSubAccountChange", false);
            if (_fromSub) {
                selectedIndex = 0;
                hideInfoWindow();
            }
            // The sub-account may have changed, so both lists are fetched again by its ID.
            devicesList = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
            deviceStates = AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id);
            // The IMEI list is rebuilt before indexOfImei below looks up the clicked vehicle.
            rebuildImeiList();
            refreshOverlays();
            _clicked = data.getStringExtra("clickedImei");
            if (!StringUtils.isEmpty(_clicked)) {
                if (CarOnlineApp.bigCustomerMode) {
                    singleDeviceMode = true;
                    // The single vehicle comes from CarOnlineApp.selectedDevice, which the car
                    // list is expected to have set.
                    singleDevice = CarOnlineApp.selectedDevice;
                    zoomForSelection = 18;
                    // refreshOverlays ran while single mode was still off, so this adds the single
                    // vehicle's marker.
                    addMarkerOverlay(singleDevice.state);
                    focusOnDevice(singleDevice);
                } else {
                    // The clicked IMEI must be switchable and its device must have a state;
                    // otherwise nothing is focused.
                    int index = indexOfImei(_clicked);
                    if (index != -1) {
                        Device _cdev = AppUtils.devicesByImei.get(_clicked);
                        if (_cdev != null && _cdev.state != null) {
                            selectedIndex = index;
                            zoomForSelection = 18;
                            focusOnDevice(_cdev);
                        }
                    }
                }
            } else {
                // With no clicked vehicle, single mode ends and singleDevice becomes an empty
                // Device.
                singleDeviceMode = false;
                singleDevice = new Device();
                if (_fromSub) {
                    focusFirstDevice();
                } else {
                    zoomForSelection = 9;
                }
            }
        } else {
            // Other request codes, other result codes and null data go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 清除全部的标记点图层
     */
    private void clearMarkerOverlays() {
        // Removes only the tracked markers; the cluster overlay and other overlayList entries stay
        // until refreshOverlays.
        if (markerOverlays == null) {
            markerOverlays = new ArrayList<org.osmdroid.views.overlay.Marker>();
        }
        for (org.osmdroid.views.overlay.Marker overlay : markerOverlays) {
            overlay.remove(mapView);
        }
        markerOverlays.clear();
    }

    /**
     * 显示已下载的弹窗广告图片，5秒后自动隐藏
     */
    private void showAdvertisement() {
        // Hides any ad first, which also cancels its pending hide message. Each window-type ad
        // with a URL is loaded from the app's private file named after that URL; every one that
        // decodes is reported as shown (code 2) and put in the image, so the last one decoded
        // stays visible. Any exception is swallowed.
        hideAdvertisement();
        try {
            if (AppUtils.adverList != null) {
                for (Adver adver : AppUtils.adverList) {
                    // Only window-type ads with a non-empty URL are considered.
                    if (adver.adverType == Adver.AdType.AdTypeWindow && !StringUtils.isEmpty(adver.adverUrl)) {
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; decodeFile returns null when the file is absent or not an
                        // image, and the ad is then skipped.
                        Bitmap adBitmap = BitmapFactory.decodeFile(getFileStreamPath(FileNameUtils.getFileName(adver.adverUrl)).getPath());
                        if (adBitmap != null) {
                            // The impression is reported only for an ad whose image actually
                            // decoded.
                            carService.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.longitude, CarOnlineApp.latitude, "BAIDU", "BAIDU", 2);
                            adImage.setTag(adver);
                            adImage.setImageBitmap(adBitmap);
                            // When the map size is known, the image is sized to it; otherwise the
                            // layout size is kept.
                            if (CarOnlineApp.mapWidth != 0 && CarOnlineApp.mapHeight != 0) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
                                layoutParams.width = CarOnlineApp.mapWidth;
                                layoutParams.height = CarOnlineApp.mapHeight;
                                adImage.setLayoutParams(layoutParams);
                            }
                            adLayout.setVisibility(View.VISIBLE);
                            // The ad hides itself after 5000 ms unless hideAdvertisement removes
                            // the message first.
                            uiHandler.sendEmptyMessageDelayed(MonitorHandler.AD_DISPLAY_TIME_WHAT, 5000);
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * 隐藏广告弹窗
     */
    private void hideAdvertisement() {
        // Does nothing for views or the handler that have not been set up yet.
        if (uiHandler != null) {
            uiHandler.removeMessages(MonitorHandler.AD_DISPLAY_TIME_WHAT);
        }
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the click (code 1), opens AdverActivity with the ad as an extra, and hides the
     * popup; a null ad does nothing.
     */
    private void openAdvertisement(Adver adver) {
        if (adver != null) {
            String adUrl = adver.adverJpumpUrl;
            // Only a non-empty jump target that StringUtils.isInvalidUrl does not reject (an http or
            // https address) opens AdverActivity. Any other target does nothing.
            if (!StringUtils.isEmpty(adUrl) && !StringUtils.isInvalidUrl(adUrl)) {
                // The click is reported before the activity starts.
                carService.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.longitude, CarOnlineApp.latitude, "BAIDU", "BAIDU", 1);
                Intent intent = new Intent(OMonitorActivity.this, AdverActivity.class);
                intent.putExtra("adver", adver);
                startActivity(intent);
                hideAdvertisement();
            }
        }
    }
}
