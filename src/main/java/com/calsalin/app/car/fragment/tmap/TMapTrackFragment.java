/*
 * Shows one tracked device on a Tencent map. It draws the car marker, the trail of reported
 * positions, a red line to the phone's own position and nearby points of interest, opens an info
 * window with the device state and address, and can plan an AMap drive route to the car. A
 * RefreshHandler ticks once a second: one timer counts down and polls DeviceService for the device
 * state, and a second timer hides the action bars for full-screen viewing. Replies arrive in
 * onResult and are matched against the stored request ids before they change device.state, the
 * trail or the window. Map, location, navigation and screen-broadcast callbacks all land on this
 * fragment and share device, trackPoints and the popup fields, so initViews must run before any
 * marker is added because it obtains tencentMap.
 */
package com.calsalin.app.car.fragment.tmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.autonavi.tbt.TrafficFacilityInfo;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AlarmCategoryListActivity;
import com.calsalin.app.car.activity.CommandListWebActivity;
import com.calsalin.app.car.activity.TFenceActivity;
import com.calsalin.app.car.activity.TPanoramaActivity;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.bean.MyPoiInfo;
import com.calsalin.app.car.fragment.amap.NaviCustomActivity;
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
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
import com.tencent.tencentmap.mapsdk.map.TencentMap.InfoWindowAdapter;
import com.tencent.tencentmap.mapsdk.map.TencentMap.OnMapCameraChangeListener;
import com.tencent.tencentmap.mapsdk.map.TencentMap.OnMapClickListener;
import com.tencent.tencentmap.mapsdk.map.TencentMap.OnMapLoadedListener;
import com.tencent.tencentmap.mapsdk.map.TencentMap.OnMapLongClickListener;
import com.tencent.tencentmap.mapsdk.map.TencentMap.OnMarkerClickListener;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * The fragment is its own listener for clicks, AMap navigation, DeviceService results, Tencent
 * location fixes, info windows, camera changes, map clicks, map loading, long clicks and marker
 * clicks, so every callback below reads and writes the same fields.
 */
public class TMapTrackFragment extends Fragment implements OnClickListener, AMapNaviListener, AMapNaviViewListener,
        DeviceService.FenceCallback, TencentLocationListener, InfoWindowAdapter, OnMapCameraChangeListener, OnMapClickListener, OnMapLoadedListener,
        OnMapLongClickListener, OnMarkerClickListener {

    /**
     * Whether the countdown polling runs. onCreateView flips it on when trackInterval is positive,
     * and the menu, the interval dialogs and the screen receiver read or change it.
     */
    private boolean autoRefreshOn = false;
    protected DeviceService trackService;
    private View actionBarView, clickToOpenView;
    private ImageButton finishButton, queryButton, menuButton, exitFullScreenButton, panoramaButton;
    private TextView titleTv, intervalTv, dropdownTv;
    protected PowerManager.WakeLock wakeLock;

    /**
     * Both timers share refreshHandler, so removeMessages with one of these codes stops one timer
     * without touching the other.
     */
    protected final static int REFRESH_MSG = 2;
    protected final static int SCREEN_CHECK_MSG = 11111;
    private Handler refreshHandler;
    /**
     * A value of -1 means no request of that kind is pending. onResult drops replies whose id
     * differs from the stored one, which discards stale or cancelled state and fence replies.
     */
    private int pendingRequestId = -1, fenceRequestId = -1;
    /**
     * Seconds left before the next automatic state request. RefreshHandler decrements it once per
     * tick, and startRefresh and stopRefresh reset it to trackInterval.
     */
    private int refreshCountdown = CarOnlineApp.trackInterval;
    private Device device;
    private TextView refreshCountTv;
    private ImageView intervalIcon;
    private LoadingDialog loadingDialog;


    private FragmentActivity activity;

    private TencentMap tencentMap = null;

    private ImageButton locateButton, satelliteButton, signalButton, navigateButton;
    /**
     * A value of 0 keeps the view on the car, and 1 follows the phone's location. onResult only
     * pans to new car positions while this is 0 and locateFollow is false.
     */
    private int locateMode = 0;//0-off

    private boolean locateFollow;

    private TencentLocationManager locationManager;
    private TencentLocationRequest locationRequest;

    /**
     * Every distinct car position reported since the view was built, in arrival order.
     * onCreateView seeds it with the starting position and drawTrackLine draws it as one polyline.
     */
    private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
    private Polyline trackLine, directLine;

    private Marker myLocationMarker = null, carMarker, carBaseMarker, poiMarker;
    private TencentLocation myLocation = null;

    private BitmapDescriptor myLocationIcon, poiSelectIcon;
    private View popupView, poiDetailView;

    private TextView deviceNameTv, gpsTimeTv, popNameTv, numberTv, popStateTv, popAddressTv, speedTv, distanceTv, accStateTv, accSecondsTv,
            locationStateTv, powerStateTv, nowTimeTv;
    private TextView poiNameTv, poiAddressTv, poiPhoneTv;
    private LinearLayout accLayout, plLayout, pldaLayout;
    private View distanceLayout, powerLayout, locationLayout, line2View;

    private String[] intervalOptions;

    /**
     * Counts down one per screen-check tick. Reaching 4 hides the bars, and 3 or below resets it
     * to screenCountdownReset, so the hide check repeats.
     */
    private int screenCountdown = 10;
    private int screenCountdownReset = 10;
    private PopupWindow popupMenu;
    private ZoomControlView zoomControl;
    private ImageView refreshIcon, moveWarmIcon;
    private TextView refreshTv, moveWarmTv;
    /**
     * Set after the move notification has fired while the device reports state 0. Any other state
     * clears it, so each new start of movement notifies once.
     */
    private boolean alarmTriggered = false;
    /**
     * The camera from the previous onCameraChangeFinish, compared against the new one to detect
     * zoom changes.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Map centre at the last interest-point search. onCameraChangeFinish measures the pixel
     * distance from it to decide whether to search again.
     */
    private LatLng mapCenter;
    private ArrayList<SearchTask> interestSearches;
    private ArrayList<PoiResultItem> poiResults;
    private ArrayList<Marker> poiMarkers;
    private boolean signalOn;
    private ScreenOnOffReceiver screenReceiver;
    /**
     * The same ScreenOnOffReceiver is registered once with each filter in onCreate.
     */
    private IntentFilter screenOnFilter = new IntentFilter(
            "android.intent.action.SCREEN_ON");
    private IntentFilter screenOffFilter = new IntentFilter(
            "android.intent.action.SCREEN_OFF");
    /**
     * A value of 0 shows the normal map and 1 the satellite layer, toggled by satelliteButton.
     */
    private int mapType = 0;
    private boolean moveWarmChanged = false;
    /**
     * These two flags record which info window is open, the device popup or a point-of-interest
     * detail. Search results and new states use them to redraw an open device window.
     */
    private boolean popupShowingDevice = false;
    private boolean poiInfoShowing = false;
    private ArrayList<String> interestKeywords;
    private final String logTag = TMapTrackFragment.class.getSimpleName();

    /**
     * True while the action bar and host bar are visible. Both the screen-check timer and the
     * long-click toggle flip it.
     */
    private boolean fullScreenOn = true;
    private Fence fence;
    private MapView mapView = null;
    private int addressRequestId = -1;
    private View rootView;
    /**
     * Map position for each address request id, kept until its reply arrives so the address can be
     * cached under that point.
     */
    private SparseArray<LatLng> pendingAddressPoints = new SparseArray<LatLng>();

    /**
     * A TencentSearch that remembers its keyword, so the response handler can tag each result with
     * the keyword that produced it.
     */
    class SearchTask extends TencentSearch {
        String keyword;

        public SearchTask(Context activity, String keyword) {
            super(activity);
            this.keyword = keyword;
        }
    }

    /**
     * One search hit paired with its keyword, which addInterestMarker uses to pick the icon.
     */
    class PoiResultItem {
        String keyword;
        SearchResultObject.SearchResultData poi;
    }

    /**
     * Receives one SearchTask's results. Each non-null hit is appended to poiResults and given a
     * marker, so results from several keywords pile up until searchInterestPoints clears them.
     */
    private class SearchResponseHandler implements HttpResponseListener {
        SearchTask searchTask;

        public SearchResponseHandler(SearchTask task) {
            searchTask = task;
        }

        /**
         * Returns without change when the response or its data list is null. After adding markers,
         * a device window that is already open is rebuilt through showDeviceInfo.
         */
        @Override
        public void onSuccess(int statusCode, final Header[] headers, BaseObject object) {
            if (object != null) {
                SearchResultObject poiList = (SearchResultObject) object;
                if (poiList.data == null) {
                    return;
                }

                for (SearchResultObject.SearchResultData poi : poiList.data) {
                    if (poi != null) {
                        PoiResultItem item = new PoiResultItem();
                        item.keyword = searchTask.keyword;
                        item.poi = poi;
                        poiResults.add(item);
                        addInterestMarker(item);
                    }
                }

                if (popupShowingDevice) {
                    showDeviceInfo();
                }
            }
        }

        /**
         * Failed searches leave the markers and results from other keywords in place.
         */
        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {

        }
    }

    /**
     * Closes any open window first and then dispatches on the marker's Bundle tag. The car arrow
     * reopens the device window, an interest marker opens its detail, and the own-location marker
     * or an untagged marker only closes the window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        hideInfoWindow();

        Bundle bundle = (Bundle) marker.getTag();
        if (bundle != null) {
            String type = bundle.getString("type");
            if (type != null && type.equals("overlay_marker")) {
                showDeviceInfo();
            } else if (type != null && type.equals("overlay_poi")) {
                MyPoiInfo info = (MyPoiInfo) bundle.getSerializable("poiInfo");
                if (info != null) {
                    showPoiDetail(marker.getPosition(), info);
                }
            }
        }

        // Returning true reports the click as handled to the map.
        return true;
    }

    /**
     * Builds a broadcast PendingIntent aimed at the settings widget provider component and sends
     * it. A cancelled PendingIntent is only logged.
     */
    private void sendWidgetIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:3"));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
                intent, 0);

        try {
            pendingIntent.send(); // 发送广播
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the location request with a 1000 ms interval. Updates only start when
     * startLocationUpdates passes this request to the manager.
     */
    private void initLocation() {
        locationManager = TencentLocationManager.getInstance(activity);
        locationRequest = TencentLocationRequest.create();
        locationRequest.setInterval(1000);
    }

    /**
     * The guard makes this a no-op when onCreateView returned before initLocation, for example
     * when no current device exists.
     */
    private void startLocationUpdates() {
        if (locationManager != null && locationRequest != null) {
            locationManager.requestLocationUpdates(locationRequest, this);
        }
    }

    /**
     * Removes this fragment as a listener, which onPause relies on to stop fixes while the
     * fragment is not in front.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Restarts what onPause stopped: location fixes, the countdown when polling is on, the
     * screen-check timer and the map view.
     */
    @Override
    public void onResume() {
        startLocationUpdates();
        if (autoRefreshOn) {
            startRefresh();
        }
        // Starts or clears the screen-check timer depending on CarOnlineApp.fullScreen.
        resumeRefreshIfScreenOn();

        if (mapView != null) {
            mapView.onResume();
        }

        super.onResume();
    }

    /**
     * All setup is guarded by a null savedInstanceState, so a fragment recreated from saved state
     * gets no service, icons or receiver, and onCreateView then returns no view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        if (savedInstanceState == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "腾讯地图追踪");
            MobclickAgent.onEvent(activity, "ev_function", map);

            ActivityStateManager.register(activity);
            PrefUtils.init(activity);

            myLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.point6);
            // The selection marker icon is made from an inflated view. The info window, not this
            // icon, shows the content.
            poiSelectIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(activity).inflate(R.layout.nothing, null));

            // The service reports back through onResult with the request ids returned by its
            // request methods, and onDestroy stops it.
            trackService = new DeviceService(activity.getApplicationContext(), this);
            trackService.start();

            // Route calculation results from startVoiceNavi come back to onCalculateRouteSuccess
            // or onCalculateRouteFailure through this listener, which onDestroy removes.
            AMapNavi.getInstance(activity).setAMapNaviListener(this);

            // Registering one receiver twice with separate filters lets a single
            // unregisterReceiver call in onDestroy remove both.
            screenReceiver = new ScreenOnOffReceiver();
            activity.registerReceiver(screenReceiver, screenOffFilter);
            activity.registerReceiver(screenReceiver, screenOnFilter);
        }
    }

    /**
     * Returns true when the secure setting for allowed location providers contains the GPS
     * provider name, and false when the setting is null.
     */
    public boolean isGpsEnabled(Context context) {
        String allowedProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (allowedProviders != null) {
            return allowedProviders.contains(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * Builds the map screen for AppUtils.currentDevice and returns no view when there is no device
     * or no state yet. The order matters: initViews obtains tencentMap before the markers are
     * added, and refreshHandler exists before startRefresh posts to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return null;
        }

        // The inflated root is kept in a field and reused when the view is created again, so the
        // view state survives.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_track_tmap, null);
        }

        // A reused root may still be attached to the old container, and returning it while it has
        // a parent would make the container's addView fail.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // A new dim wake lock is made on each view creation. It is acquired in onStart or from the
        // menu only while polling is on, and released in onPause or when polling is switched off.
        PowerManager mgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        device = AppUtils.currentDevice;
        if (device == null || device.state == null) {
            return null;
        }

        intervalOptions = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);

        // initMapViews inside initViews needs device already set, because the acc row visibility
        // reads device.state.
        initViews(rootView);
        initLocation();
        loadInterestSearches();

        refreshHandler = new RefreshHandler(this);

        // autoRefreshOn starts false, so on the first view creation with a positive interval the
        // flip turns polling on and the countdown starts.
        if (CarOnlineApp.trackInterval > 0) {
            autoRefreshOn = !autoRefreshOn;
            if (autoRefreshOn) {
                startRefresh();
            } else {
                stopRefresh();
            }
        } else {
            intervalTv.setVisibility(View.GONE);
            dropdownTv.setText(R.string.auto_refresh_close);
        }

        // The first trail point is the car's current position. onResult compares each new state
        // against the last point to decide whether to extend the trail.
        LatLng carLatLng = new LatLng(device.state.lat, device.state.lng);

        this.trackPoints.add(carLatLng);

        // A base marker without a tag sits under the car. Only the rotating arrow below carries
        // the tag that opens the device window.
        BitmapDescriptor carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icons_gz1);
        MarkerOptions carMarkerOptions = new MarkerOptions().position(carLatLng).icon(carDescriptor).anchor(0.5f, 0.5f);
        this.carBaseMarker = this.tencentMap.addMarker(carMarkerOptions);

        Bundle bundle = new Bundle();
        bundle.putString("type", "overlay_marker");

        // The arrow is turned to device.state.course and centred on the position with anchor 0.5,
        // 0.5, and set2Top keeps it above the base marker.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4);
        carMarkerOptions = new MarkerOptions().position(carLatLng).icon(descriptor).rotation(device.state.course).anchor(0.5f, 0.5f).tag(bundle);
        this.carMarker = tencentMap.addMarker(carMarkerOptions);
        this.carMarker.set2Top();

        tencentMap.setOnMapLoadedListener(this);
        tencentMap.setOnMapCameraChangeListener(this);
        tencentMap.setOnMapLongClickListener(this);
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMarkerClickListener(this);
        mapView.getUiSettings().setScaleControlsEnabled(true);
        mapView.getUiSettings().setLogoPosition(0);
        mapView.getUiSettings().setScaleViewPosition(1);
        tencentMap.setInfoWindowAdapter(this);

        // The traffic layer setting persists under nav_signal, and the icon and the layer are
        // brought in line with it before the user can toggle it.
        signalOn = PrefUtils.getBoolean("nav_signal", false);
        setSignalIcon(signalOn);
        setTrafficEnabled(signalOn);

        MobclickAgent.onEvent(activity, "ev_track");

        if (this.device != null && this.device.state != null) {
            // Zoom level 17 is applied with the car in the centre.
            tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(device.state.lat, device.state.lng), 17f));
        }


        return rootView;
    }

    /**
     * Exceptions from the map's traffic switch are logged instead of thrown, so a failure here
     * leaves the icon and preference already changed.
     */
    private void setTrafficEnabled(boolean enabled) {
        try {
            tencentMap.setTrafficEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one SearchTask per non-empty keyword from CarOnlineApp.interestPointSet. It creates
     * none when the toggle_interest_point preference is false (default true) or the set is null or
     * empty, and searchInterestPoints then finds nothing to run.
     */
    private void loadInterestSearches() {
        poiResults = new ArrayList<PoiResultItem>();
        interestSearches = new ArrayList<SearchTask>();
        poiMarkers = new ArrayList<Marker>();

        boolean interestPointEnabled = PrefUtils.getBoolean("toggle_interest_point", true);

        if (interestPointEnabled
                && CarOnlineApp.interestPointSet != null
                && !CarOnlineApp.interestPointSet.isEmpty()) {
            // The set is copied into a list so iteration has a fixed order.
            interestKeywords = new ArrayList<String>(CarOnlineApp.interestPointSet);

            for (String keyword : interestKeywords) {
                if (!StringUtils.isEmpty(keyword)) {
                    SearchTask searchTask = new SearchTask(activity, keyword);
                    interestSearches.add(searchTask);
                }
            }
        }
    }

    /**
     * Clears the previous markers and results, closes an open detail window, then starts one
     * asynchronous search per keyword within the visible region. Results arrive later in
     * SearchResponseHandler.
     */
    private void searchInterestPoints() {
        if (poiMarkers == null) {
            poiMarkers = new ArrayList<Marker>();
        }

        for (Marker marker : poiMarkers) {
            marker.remove();
        }
        poiMarkers.clear();

        poiResults.clear();

        if (poiInfoShowing) {
            hideInfoWindow();
        }

        // The centre is recorded even when there are no searches, so onCameraChangeFinish measures
        // later pans from here.
        mapCenter = tencentMap.getMapCenter();
        if (interestSearches == null || interestSearches.size() < 1) {
            return;
        }

        for (int i = 0; i < interestSearches.size(); i++) {
            SearchTask searchTask = interestSearches.get(i);
            // The visible bounds become a rectangle from the north-east to the south-west corner,
            // narrowed to float for the search Location type.
            LatLngBounds latlngBounds = mapView.getProjection().getVisibleRegion().getLatLngBounds();
            Location location_n = new Location((float) latlngBounds.getNortheast().getLatitude(), (float) latlngBounds.getNortheast().getLongitude());
            Location location_s = new Location((float) latlngBounds.getSouthwest().getLatitude(), (float) latlngBounds.getSouthwest().getLongitude());

            SearchParam.Rectangle r = new SearchParam.Rectangle().point(location_n, location_s);
            // Each keyword asks only for the first page with a page size of five.
            SearchParam param = new SearchParam().keyword(searchTask.keyword).boundary(r).page_index(0).page_size(5);

            SearchResponseHandler handler = new SearchResponseHandler(searchTask);
            searchTask.search(param, handler);
        }
    }

    /**
     * Adds one interest marker whose Bundle tag carries a MyPoiInfo copy of the hit, so
     * onMarkerClick can open its detail without the search object. A null item or hit is skipped.
     */
    private void addInterestMarker(PoiResultItem itemResult) {
        if (itemResult == null || itemResult.poi == null) {
            return;
        }

        BitmapDescriptor carDescriptor;

        // The icon is picked by exact keyword match against nine fixed keywords, such as 加油站
        // giving ic_gas. Any other keyword, or an empty one, gets interestpoint_empty.
        if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("停车场")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_park);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("加油站")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_gas);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("维修厂")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_fix);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("银行")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_bank);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("厕所")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_toilet);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("景点")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_spot);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("餐饮")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_catering);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("酒店")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_hotel);
        } else if (!StringUtils.isEmpty(itemResult.keyword) && itemResult.keyword.equals("服务区")) {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_service_area);
        } else {
            carDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.interestpoint_empty);
        }

        LatLng carLatLng = new LatLng(itemResult.poi.location.lat, itemResult.poi.location.lng);

        MyPoiInfo poi = new MyPoiInfo();
        poi.poiId = itemResult.poi.id;
        poi.poiName = itemResult.poi.title;
        poi.poiAddress = itemResult.poi.address;
        poi.poiTel = itemResult.poi.tel;

        Bundle bundle = new Bundle();
        bundle.putSerializable("poiInfo", poi);
        bundle.putString("type", "overlay_poi");

        // Anchor 0.5, 1 puts the bottom centre of the pin on the point, unlike the car and
        // selection markers, which are centred.
        MarkerOptions carMarkerOptions = new MarkerOptions().position(carLatLng).icon(carDescriptor).draggable(false).anchor(0.5f, 1f).tag(bundle);
        Marker marker = tencentMap.addMarker(carMarkerOptions);
        poiMarkers.add(marker);
    }

    /**
     * Inflates a fresh detail view, fills it and places the tagged selection marker at the point,
     * whose info window then returns poiDetailView. Setting poiInfoShowing lets a new search or a
     * zoom-out close this window.
     */
    private void showPoiDetail(LatLng latLng, MyPoiInfo info) {
        if (info == null) {
            return;
        }

        // Replaces the detail view inflated in initViews, so getInfoWindow returns this newest
        // view.
        poiDetailView = LayoutInflater.from(activity).inflate(R.layout.poi_detail_view, null);

        poiAddressTv = (TextView) poiDetailView.findViewById(R.id.addressTv);
        poiNameTv = (TextView) poiDetailView.findViewById(R.id.nameTv);
        poiPhoneTv = (TextView) poiDetailView.findViewById(R.id.phoneTv);

        poiNameTv.setText(info.poiName.trim());
        poiAddressTv.setText(info.poiAddress.trim());

        // The phone row is shown only when the trimmed phone text is non-empty.
        if (!StringUtils.isEmpty(info.poiTel.trim())) {
            poiPhoneTv.setText(info.poiTel.trim());
            poiPhoneTv.setVisibility(View.VISIBLE);
        } else {
            poiPhoneTv.setVisibility(View.GONE);
        }

        Bundle bundle = new Bundle();
        bundle.putString("type", "overlay_poi");
        showPoiMarker(latLng, bundle);

        poiInfoShowing = true;
        popupShowingDevice = false;
    }

    /**
     * Looks up the views, attaches click listeners and hands the map to the zoom control.
     * tencentMap comes from the MapView here, so onCreateView must call this before adding
     * markers.
     */
    @SuppressWarnings("deprecation")
    protected void initViews(View rootView) {
        mapView = (MapView) rootView.findViewById(R.id.map_view);
        tencentMap = mapView.getMap();

        actionBarView = rootView.findViewById(R.id.actionbar);
        zoomControl = (ZoomControlView) rootView.findViewById(R.id.zoomControl);
        zoomControl.setMap(tencentMap);
        // Builds the device popup once here. showDeviceInfo inflates it again on each call.
        initMapViews();
        deviceNameTv = (TextView) rootView.findViewById(R.id.device_name);
        gpsTimeTv = (TextView) rootView.findViewById(R.id.gps_time);

        locateButton = (ImageButton) rootView.findViewById(R.id.nav_right);
        locateButton.setOnClickListener(this);

        signalButton = (ImageButton) rootView.findViewById(R.id.nav_signal);
        signalButton.setOnClickListener(this);

        navigateButton = (ImageButton) rootView.findViewById(R.id.navigationBtn);
        navigateButton.setOnClickListener(this);

        satelliteButton = (ImageButton) rootView.findViewById(R.id.nav_map);
        satelliteButton.setOnClickListener(this);

        intervalTv = (TextView) rootView.findViewById(R.id.interval);
        dropdownTv = (TextView) rootView.findViewById(R.id.dropdown);
        dropdownTv.setOnClickListener(this);

        titleTv = (TextView) rootView.findViewById(R.id.title_text);
        // Reads device.name, so device must be set before this method runs.
        titleTv.setText(this.device.name);
        clickToOpenView = rootView.findViewById(R.id.clickToOpen);
        clickToOpenView.setVisibility(View.VISIBLE);
        refreshCountTv = (TextView) rootView.findViewById(R.id.showclockNum);
        refreshCountTv.setOnClickListener(this);
        intervalIcon = (ImageView) rootView.findViewById(R.id.tempTv);
        intervalIcon.setOnClickListener(this);

        panoramaButton = (ImageButton) rootView.findViewById(R.id.panorama_ib);
        panoramaButton.setVisibility(View.VISIBLE);
        panoramaButton.setOnClickListener(this);

        queryButton = (ImageButton) rootView.findViewById(R.id.image_button);
        queryButton.setVisibility(View.INVISIBLE);
        queryButton.setBackgroundResource(R.drawable.icon_9);
        queryButton.setOnClickListener(this);

        finishButton = (ImageButton) rootView.findViewById(R.id.left_button);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setBackgroundResource(R.drawable.icon_back);
        finishButton.setOnClickListener(this);

        exitFullScreenButton = (ImageButton) rootView.findViewById(R.id.leftBackButton);
        exitFullScreenButton.setOnClickListener(this);

        // A first detail view so getInfoWindow has a view before any interest marker is opened.
        // showPoiDetail replaces it with poi_detail_view.
        poiDetailView = LayoutInflater.from(activity).inflate(R.layout.popview_poi, null);
        poiAddressTv = (TextView) poiDetailView.findViewById(R.id.addressTv);
        poiNameTv = (TextView) poiDetailView.findViewById(R.id.nameTv);
        poiPhoneTv = (TextView) poiDetailView.findViewById(R.id.phoneTv);
    }

    /**
     * Stops the countdown, which onResume restarts when polling is on.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopRefresh();
    }


    /**
     * Dispatches by view identity. The two interval views open the same single-choice dialog; the
     * icon version adds on and off toasts that the dropdown version lacks.
     */
    @Override
    public void onClick(View v) {
        if (v == satelliteButton) {
            // mapType is the only record of the layer, so the button image and satellite setting
            // are switched together.
            if (mapType == 0) {
                tencentMap.setSatelliteEnabled(true);
                mapType = 1;
                satelliteButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                tencentMap.setSatelliteEnabled(false);
                mapType = 0;
                satelliteButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        } else if (v == menuButton) {
            showPopupMenu(v);
        } else if (v == finishButton || v == exitFullScreenButton) {
            activity.finish();
        } else if (v == panoramaButton) {
            Intent intent = new Intent(activity, TPanoramaActivity.class);
            intent.putExtra("device", this.device);
            startActivity(intent);
        } else if (v == queryButton) {
            queryDevice();
        } else if (v == navigateButton) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "语音导航");
            MobclickAgent.onEvent(activity, "ev_function", map);
            startVoiceNavi();
        } else if (v == signalButton) {
            signalOn = !signalOn;
            setSignalIcon(signalOn);
            showSignalToast(signalOn);
            setTrafficEnabled(signalOn);
            PrefUtils.putBoolean("nav_signal", signalOn);
        } else if (v == locateButton) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "查看本机位置");
            MobclickAgent.onEvent(activity, "ev_function", map);

            // In mode 0 a press follows the phone's location, provided a fix exists. A null fix,
            // or one at exactly 0, 0, only shows a locating toast and stays in mode 0.
            if (locateMode == 0) {
                MobclickAgent.onEvent(activity, "ev_locate");
                if (myLocation == null || (myLocation.getLatitude() == 0 && myLocation.getLongitude() == 0)) {
                    Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
                } else {
                    locateFollow = true;
                    tencentMap.animateTo(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    locateMode = 1;
                    locateButton.setImageResource(R.drawable.nav_location_map);
                }
            } else {
                // A second press goes back to the car and clears locateFollow, so onResult pans to
                // new car positions again.
                locateFollow = false;
                locateMode = 0;
                tencentMap.animateTo(new LatLng(device.state.lat, device.state.lng));
                locateButton.setImageResource(R.drawable.nav_person_map);
            }
        } else if (v == refreshCountTv) {
            queryDevice();
        } else if (v == intervalIcon) {
            // Preselects the current interval. Dialog entries and intervalOptions are read by the
            // same index, so entry arg1 maps to intervalOptions[arg1].
            int indexOfEntryValue = findIntervalIndex();
            new AlertDialog.Builder(activity).setTitle(R.string.preference_title_track_interval)
                    .setSingleChoiceItems(R.array.entries_list_preference_monitor_interval, indexOfEntryValue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Index 0 turns polling off and any other index turns it on. The
                            // choice is stored both as the interval value and as its index in
                            // preferences.
                            CarOnlineApp.trackInterval = Integer.valueOf(intervalOptions[arg1]);
                            autoRefreshOn = arg1 != 0;
                            if (arg1 == 0) {
                                intervalTv.setVisibility(View.GONE);
                                dropdownTv.setText(R.string.auto_refresh_close);
                                stopRefresh();
                                Toast.makeText(activity, activity.getString(R.string.refresh_off), Toast.LENGTH_SHORT).show();
                            } else {
                                (Toast.makeText(activity, activity.getString(R.string.refresh_on), Toast.LENGTH_SHORT)).show();
                                intervalTv.setVisibility(View.VISIBLE);
                                dropdownTv.setText(R.string.refresh_after_second);
                                startRefresh();
                            }
                            PrefUtils.putString("key_list_preference_track_interval",
                                    String.valueOf(CarOnlineApp.trackInterval));
                            PrefUtils.putInt("trackPreferenceChoosed", arg1);

                            arg0.dismiss();
                        }
                    }).create().show();
        } else if (v == dropdownTv) {
            // Same dialog as the interval icon, without the toasts.
            int indexOfEntryValue = findIntervalIndex();
            new AlertDialog.Builder(activity).setTitle(R.string.preference_title_track_interval)
                    .setSingleChoiceItems(R.array.entries_list_preference_monitor_interval, indexOfEntryValue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CarOnlineApp.trackInterval = Integer.valueOf(intervalOptions[arg1]);
                            autoRefreshOn = arg1 != 0;
                            if (arg1 == 0) {
                                intervalTv.setVisibility(View.GONE);
                                dropdownTv.setText(R.string.auto_refresh_close);
                                stopRefresh();
                            } else {
                                intervalTv.setVisibility(View.VISIBLE);
                                dropdownTv.setText(R.string.refresh_after_second);
                                startRefresh();
                            }
                            PrefUtils.putString("key_list_preference_track_interval", String.valueOf(CarOnlineApp.trackInterval));
                            PrefUtils.putInt("trackPreferenceChoosed", arg1);

                            arg0.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Chooses the pressed or normal traffic icon from the flag.
     */
    private void setSignalIcon(Boolean signalOn) {
        if (signalOn) {
            signalButton.setImageResource(R.drawable.nav_map_load_press);
        } else {
            signalButton.setImageResource(R.drawable.nav_map_load_normal);
        }
    }

    private void showSignalToast(Boolean signalOn) {
        if (signalOn) {
            Toast.makeText(activity, activity.getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new drop-down menu on each call. Each item dismisses the menu itself, and the fence
     * item is shown only when the device supports electronic fences.
     */
    private void showPopupMenu(View view) {
        View contentView = activity.getLayoutInflater().inflate(R.layout.layout_popup_menu_track, null);

        LinearLayout item_refresh = (LinearLayout) contentView.findViewById(R.id.item_refresh);
        LinearLayout item_fence = (LinearLayout) contentView.findViewById(R.id.item_fence);
        refreshIcon = (ImageView) contentView.findViewById(R.id.img_fresh);
        refreshTv = (TextView) contentView.findViewById(R.id.tv_refresh);
        moveWarmIcon = (ImageView) contentView.findViewById(R.id.move_warm);
        moveWarmTv = (TextView) contentView.findViewById(R.id.warm_move);

        // When the interval is 0 the refresh label keeps its layout text.
        if (CarOnlineApp.trackInterval > 0) {
            if (autoRefreshOn) {
                refreshTv.setText(R.string.refresh_off);
            } else {
                refreshTv.setText(R.string.refresh_on);
            }
        }

        if (CarOnlineApp.moveWarm) {
            moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
        } else {
            moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
        }

        contentView.findViewById(R.id.item_alarm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }

                Intent intent = new Intent(activity, AlarmCategoryListActivity.class);
                intent.putExtra("FILTER", "dev");
                intent.putExtra("IMEI", device.imei);
                startActivity(intent);
            }
        });

        contentView.findViewById(R.id.item_cmd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
                // Commands are refused while the device reports state 2.
                if ((device.state.getState()) == 2) {
                    Toast.makeText(activity, activity.getString(R.string.device_is_offline), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(activity, CommandListWebActivity.class);
                intent.putExtra("DEVICE", device);
                startActivity(intent);
            }
        });

        contentView.findViewById(R.id.item_move_warm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // moveWarm is a global flag. showDeviceInfo reads it to post a notification when
                // the car starts moving.
                moveWarmChanged = true;
                if (!CarOnlineApp.moveWarm) {
                    moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
                    CarOnlineApp.moveWarm = true;
                    Toast.makeText(activity, activity.getString(R.string.device_move_warm), Toast.LENGTH_SHORT).show();
                } else {
                    moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
                    CarOnlineApp.moveWarm = false;
                    Toast.makeText(activity, activity.getString(R.string.device_move_warm_off), Toast.LENGTH_SHORT).show();
                }

                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
            }
        });

        item_refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With a zero interval polling cannot be turned on, so only a toast is shown.
                // Otherwise the wake lock follows the polling state.
                if (CarOnlineApp.trackInterval > 0) {
                    autoRefreshOn = !autoRefreshOn;
                    if (autoRefreshOn) {
                        if (wakeLock != null && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }

                        Toast.makeText(activity, R.string.refresh_on, Toast.LENGTH_SHORT).show();
                        startRefresh();
                    } else {
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }

                        Toast.makeText(activity, R.string.refresh_off, Toast.LENGTH_SHORT).show();
                        stopRefresh();
                    }
                } else {
                    (Toast.makeText(activity, R.string.auto_refresh_close, Toast.LENGTH_SHORT)).show();
                }

                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
            }
        });

        item_fence.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TFenceActivity.class);
                // The current fence, possibly null before the first fence reply, and the device go
                // to the fence screen. Request code 100 brings the result back to
                // onActivityResult.
                intent.putExtra("FENCE", fence);
                intent.putExtra("IMEI", device);
                startActivityForResult(intent, 100);

                if (popupMenu != null && popupMenu.isShowing()) {
                    popupMenu.dismiss();
                }
            }
        });

        if (device.efence_support) {
            item_fence.setVisibility(View.VISIBLE);
        } else {
            item_fence.setVisibility(View.GONE);
        }

        // Focusable with outside touches enabled. The empty BitmapDrawable background lets an
        // outside tap dismiss the popup.
        popupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupMenu.setTouchable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupMenu.showAsDropDown(view);
    }

    /**
     * Returns the index of the option whose numeric value equals trackInterval, or 0 when none
     * matches. For example, with values 0, 10 and 30 and an interval of 30 it returns 2.
     */
    private int findIntervalIndex() {
        int indexOfEntryValue = 0;
        // Set the correct index when dialog open.
        for (int i = 0; i < intervalOptions.length; i++) {
            if (Integer.valueOf(intervalOptions[i]) == CarOnlineApp.trackInterval) {
                indexOfEntryValue = i;
                break;
            }
        }
        return indexOfEntryValue;
    }

    /**
     * The service's ready callback needs no action here, because requests are sent on demand.
     */
    @Override
    public void onServiceReady() {
    }

    /**
     * Routes DeviceService replies. Status -10 shows a network error, status 1 is handled per
     * apiCode, and any other status is a failure. The loading dialog is dismissed on every path
     * shown, and polling is restarted where needed because queryDevice stopped it.
     */
    @Override
    public void onResult(int requestId, final com.calsalin.app.framework.app.Result result) {
        if (result.statusCode == -10) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            (Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT)).show();
        } else if (result.statusCode == 1) {
            // apiCode 1003 carries the device state list. A reply is used only when its id equals
            // pendingRequestId, so a reply to a cancelled or timed-out query is ignored.
            if (result.apiCode == 1003) {
                if (pendingRequestId == requestId) {
                    ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
                    // Only the first state is used, matching the single imei sent in each request.
                    DeviceState state = deviceStates.get(0);
                    String address = "";
                    double oldLat = 0, oldLng = 0;
                    // The address and the position it was resolved for are carried into the new
                    // state object. showDeviceInfo then requests a new address only when the
                    // position has actually changed.
                    DeviceState originalDeviceState = device.state;
                    if (originalDeviceState != null) {
                        address = originalDeviceState.address;
                        oldLat = originalDeviceState.oldLat;
                        oldLng = originalDeviceState.oldLng;
                    }
                    device.state = state;

                    device.state.address = address;
                    device.state.oldLat = oldLat;
                    device.state.oldLng = oldLng;

                    // trackPoints always holds at least the starting car position added in
                    // onCreateView, so taking the last element is safe here. A point is appended
                    // when the latitude or the longitude differs from the last point.
                    LatLng state1LatLng = trackPoints.get(trackPoints.size() - 1);
                    if (state.lat != state1LatLng.getLatitude() || state.lng != state1LatLng.getLongitude()) {
                        trackPoints.add(new LatLng(state.lat, state.lng));

                        rotateCarMarker();
                        drawTrackLine();
                        drawDirectLine();

                        if (popupShowingDevice) {
                            showDeviceInfo();
                        }

                        // The view follows the car only while the user is not following their own
                        // location.
                        if (!locateFollow && locateMode == 0) {
                            tencentMap.animateTo(new LatLng(state.lat, state.lng));
                        }
                    }

                    // Every matched state reply restarts the countdown from trackInterval, even
                    // when the position did not change.
                    if (autoRefreshOn) {
                        startRefresh();
                    }
                }
            } else if (result.apiCode == 1006) {
                // apiCode 1006 carries an address whose text comes from mResult. It is applied
                // only for the latest address request id.
                if (addressRequestId == requestId) {
                    String address = result.mResult.toString();
                    // The point recorded in requestAddress is the key for the address cache, and
                    // it stays in the map until this reply caches it.
                    LatLng pointLatLng = pendingAddressPoints.get(addressRequestId);
                    if (device.state != null) {
                        device.state.address = result.mResult.toString();
                        device.state.oldLat = device.state.lat;
                        device.state.oldLng = device.state.lng;
                        if (popupShowingDevice) {
                            popAddressTv.setText(device.state.address);
                        }
                        if (address != null) {
                            CarOnlineApp.cacheAddress(pointLatLng.getLongitude(), pointLatLng.getLatitude(), address);
                            pendingAddressPoints.remove(addressRequestId);
                        }
                    }
                }
            } else if (result.apiCode == 1008) {
                // apiCode 1008 carries the fence, kept for the fence menu and onActivityResult.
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
            if (result.apiCode == 1005) {
                (Toast.makeText(activity, activity.getString(R.string.request_fail), Toast.LENGTH_SHORT)).show();
                // After a failed 1005 request with auto refresh on, the countdown starts again.
                if (autoRefreshOn) {
                    startRefresh();
                }
            }
        }
        // A failed state request restarts the countdown, which a manual query has stopped.
        if (result.statusCode != 1 && result.apiCode == 1003 && autoRefreshOn) {
            startRefresh();
        }
    }

    /**
     * A manual state query. It shows a cancellable loading dialog, sends the request and stops the
     * countdown until the reply, a cancel or the dialog timeout restarts it.
     */
    private void queryDevice() {
        loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.loading), true,
                30000, new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Clearing the id makes onResult ignore a late reply to this query.
                        pendingRequestId = -1;
                        if (autoRefreshOn) {
                            startRefresh();
                        }
                    }

                    @Override
                    public void onTimeout(DialogInterface dialogInterface) {
                        pendingRequestId = -1;
                        (Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT)).show();
                        if (autoRefreshOn) {
                            startRefresh();
                        }
                    }
                });

        // The returned id is what onResult matches the 1003 reply against.
        pendingRequestId = trackService.requestDeviceStates(new String[]{device.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
        stopRefresh();
    }

    /**
     * Releases the wake lock and stops the location updates and both timers. onResume and onStart
     * restore them.
     */
    @Override
    public void onPause() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        stopLocationUpdates();
        stopRefresh();
        cancelScreenCheck();

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    /**
     * Acquires the wake lock only when polling is on, then copies name, number and phone from
     * CarOnlineApp.currentDevice when it has the same imei and any of them differs, and redraws
     * the device window.
     */
    @Override
    public void onStart() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            if (autoRefreshOn) {
                wakeLock.acquire();
            }
        }

        if (CarOnlineApp.currentDevice != null) {
            Device currentDevice = CarOnlineApp.currentDevice;
            if (currentDevice != null && device.imei.equals(currentDevice.imei)) {
                if (!device.name.equals(currentDevice.name) || !device.number.equals(currentDevice.number) || !device.phone.equals(currentDevice.phone)) {
                    device.name = currentDevice.name;
                    device.number = currentDevice.number;
                    device.phone = currentDevice.phone;
                    showDeviceInfo();
                }
            }
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // One unregister call removes the receiver for both filters registered in onCreate.
        if (activity != null && screenReceiver != null) {
            activity.unregisterReceiver(screenReceiver);
        }

        if (trackService != null) {
            trackService.stop();
        }

        // Overlays are cleared before the MapView is destroyed.
        if (tencentMap != null) {
            tencentMap.clearAllOverlays();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        stopRefresh();
        cancelScreenCheck();
        NotificationUtils.cancelVibration();

        // Any exception from removing the navigation listener is swallowed, so the rest of
        // teardown finishes.
        try {
            if (activity != null) {
                AMapNavi.getInstance(activity).removeAMapNaviListener(this);
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Static with a weak reference, so messages still queued after the fragment is gone do nothing
     * and do not keep it alive. It runs two self-reposting one-second timers, REFRESH_MSG and
     * SCREEN_CHECK_MSG, which are told apart by message code.
     */
    private static class RefreshHandler extends Handler {
        WeakReference<TMapTrackFragment> fragmentRef;

        public RefreshHandler(TMapTrackFragment fragment) {
            fragmentRef = new WeakReference<TMapTrackFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TMapTrackFragment fragment = fragmentRef.get();

            if (fragment != null) {
                if (msg.what == REFRESH_MSG) {
                    // 刷新
                    if (fragment.refreshCountdown <= 0) {
                        // At zero a state request goes out and the counter and both labels reset
                        // to trackInterval, and the decrement below makes the next tick show one
                        // less. With an interval of 10, the immediate tick shows 10, later ticks
                        // show 9 down to 1, and the tick ten seconds in sends the request. Further
                        // requests come every ten ticks unless a reply restarts the count.
                        fragment.pendingRequestId = fragment.trackService.requestDeviceStates(new String[]{fragment.device.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                        fragment.intervalTv.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
                        fragment.refreshCountTv.setText(String.valueOf(fragment.refreshCountdown = CarOnlineApp.trackInterval));
                    } else {
                        fragment.intervalTv.setText(String.valueOf(fragment.refreshCountdown));
                        fragment.refreshCountTv.setText(String.valueOf(fragment.refreshCountdown));
                    }

                    // The next tick is posted before the decrement, so the timer keeps running
                    // until stopRefresh removes REFRESH_MSG.
                    sendEmptyMessageDelayed(REFRESH_MSG, 1000);
                    fragment.refreshCountdown--;
                } else if (msg.what == 11) {
                    fragment.mapView.setVisibility(View.INVISIBLE);
                } else if (msg.what == SCREEN_CHECK_MSG) {
                    // From the reset value 10, the ticks see 10 down to 5 and then 4 on the
                    // seventh tick, six seconds after the first, which hides the bars. The
                    // following tick sees 3 and resets the counter, so a hide check comes every
                    // seven ticks.
                    if (fragment.screenCountdown <= 3) {
                        fragment.screenCountdown = fragment.screenCountdownReset;
                    } else if (fragment.screenCountdown == 4) {
                        // Hiding happens only while the bars are shown. A long click that shows
                        // them again resets the countdown, so they hide again about seven ticks
                        // later.
                        if (fragment.fullScreenOn) {
                            fragment.fullScreenOn = false;
                            fragment.actionBarView.setVisibility(View.GONE);
                            if (TbHostBar.getBar() != null) {
                                TbHostBar.getBar().setVisibility(View.GONE);
                            }
                            fragment.exitFullScreenButton.setVisibility(View.VISIBLE);

                            // The full-screen hint toast is shown once, and the preference is then
                            // set to false.
                            if (PrefUtils.getBoolean("full_screen_t_track", true)) {
                                PrefUtils.putBoolean("full_screen_t_track", false);
                                Toast.makeText(fragment.activity, fragment.activity.getString(R.string.full_screen), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    sendEmptyMessageDelayed(SCREEN_CHECK_MSG, 1000);
                    fragment.screenCountdown--;
                }
            }
        }
    }

    /**
     * Resets the countdown and posts an immediate tick. Removing queued REFRESH_MSG first keeps a
     * single tick chain, so repeated calls do not speed up the countdown. It does nothing when the
     * interval is 0 or below.
     */
    private void startRefresh() {
        if (CarOnlineApp.trackInterval > 0) {
            refreshCountdown = CarOnlineApp.trackInterval;
            if (refreshHandler != null) {
                refreshHandler.removeMessages(REFRESH_MSG);
                refreshHandler.sendEmptyMessage(REFRESH_MSG);
            }
        }
    }

    /**
     * Removes the pending tick and resets the counter, so the next startRefresh begins a full
     * interval.
     */
    private void stopRefresh() {
        refreshCountdown = CarOnlineApp.trackInterval;

        if (refreshHandler != null) {
            refreshHandler.removeMessages(REFRESH_MSG);
        }
    }

    /**
     * With CarOnlineApp.fullScreen set, restarts the screen-check timer from the reset value as a
     * single tick chain. Otherwise it removes any pending check.
     */
    private void resumeRefreshIfScreenOn() {
        if (CarOnlineApp.fullScreen) {
            screenCountdown = screenCountdownReset;

            if (refreshHandler != null) {
                refreshHandler.removeMessages(SCREEN_CHECK_MSG);
                refreshHandler.sendEmptyMessage(SCREEN_CHECK_MSG);
            }
        } else {
            if (refreshHandler != null) {
                refreshHandler.removeMessages(SCREEN_CHECK_MSG);
            }
        }

    }

    /**
     * Resets the counter and drops the pending screen-check tick. onPause and onDestroy call it.
     */
    private void cancelScreenCheck() {
        screenCountdown = screenCountdownReset;

        if (refreshHandler != null) {
            refreshHandler.removeMessages(SCREEN_CHECK_MSG);
        }
    }

    /**
     * Plans a drive route from the phone's fix to the car. It needs a location fix, and
     * calculateDriveRoute returns before the route exists; the result arrives in
     * onCalculateRouteSuccess or onCalculateRouteFailure, which dismiss the loading dialog created
     * here.
     */
    private void startVoiceNavi() {
        if (myLocation == null || device == null) {
            return;
        }

        NaviLatLng startLatLng = new NaviLatLng(myLocation.getLatitude(), myLocation.getLongitude());
        NaviLatLng endLatLng = new NaviLatLng(device.state.lat, device.state.lng);
        ArrayList<NaviLatLng> startPoints = new ArrayList<NaviLatLng>();
        ArrayList<NaviLatLng> endPoints = new ArrayList<NaviLatLng>();
        startPoints.add(startLatLng);
        endPoints.add(endLatLng);

        AMapNavi.getInstance(activity).calculateDriveRoute(startPoints, endPoints, null, AMapNavi.DrivingDefault);

        loadingDialog = LoadingDialog.create(activity, "", activity.getString(R.string.warm_amap), true,
                30000, new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }

                    @Override
                    public void onTimeout(DialogInterface dialogInterface) {
                    }
                });
    }

    /**
     * Handles the fence screen, request 100. On RESULT_OK it copies an optional switch extra into
     * the local fence and then fetches the fence again, and the reply is stored by onResult under
     * fenceRequestId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (100 == requestCode && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("switch") && fence != null) {
                fence.validateFlag = data.getIntExtra("switch", 0);
            }
            fenceRequestId = trackService.requestFence(CarOnlineApp.token.access_token, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
        }
    }

    /**
     * Navigation callbacks with empty bodies, like this one, ignore their events. Route results
     * are handled in onCalculateRouteFailure and onCalculateRouteSuccess.
     */
    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onArrivedWayPoint(int wayID) {
    }

    @Override
    public void onArriveDestination() {
    }

    /**
     * Only the loading dialog is closed, and no message is shown.
     */
    @Override
    public void onCalculateRouteFailure(int arg0) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCalculateRouteSuccess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Intent intent = new Intent(activity, NaviCustomActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running navigation activity to the front instead
        // of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle bundle = new Bundle();
        // Extras read by NaviCustomActivity. isemulator is false here.
        bundle.putInt("activityindex", 2);
        bundle.putBoolean("isemulator", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onNaviCancel() {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo arg0) {
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo arg0) {

    }

    /**
     * Returning false does not take over the back click.
     */
    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    /**
     * Toggles the action bar, host bar and exit button when CarOnlineApp.fullScreen is set.
     * Resetting the countdown first delays the next automatic hide.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (CarOnlineApp.fullScreen) {
            screenCountdown = screenCountdownReset;

            if (fullScreenOn) {
                actionBarView.setVisibility(View.GONE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.GONE);
                }
                exitFullScreenButton.setVisibility(View.VISIBLE);
                fullScreenOn = false;
            } else {
                actionBarView.setVisibility(View.VISIBLE);
                if (TbHostBar.getBar() != null) {
                    TbHostBar.getBar().setVisibility(View.VISIBLE);
                }
                exitFullScreenButton.setVisibility(View.GONE);
                fullScreenOn = true;
            }
        }
    }

    /**
     * Converts the ground distance between two points into an on-screen pixel length at the
     * current zoom, and returns 0 when the view or either point is null.
     */
    private float pixelDistance(MapView mapView, LatLng p1, LatLng p2) {
        float pixelDistance = 0.0f;

        if (mapView != null && p1 != null && p2 != null) {
            Projection proj = mapView.getProjection();

            // distanceBetween gives metres, and metersToEquatorPixels scales them to pixels.
            pixelDistance = proj.metersToEquatorPixels((float) proj.distanceBetween(p1, p2));
        }

        return pixelDistance;
    }

    @Override
    public void onNaviMapMode(int arg0) {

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
    public void onLockMap(boolean arg0) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo arg0) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onCalculateMultipleRoutesSuccess(int[] arg0) {

    }

    @Override
    public void showCross(AMapNaviCross arg0) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] arg0, byte[] arg1, byte[] arg2) {

    }

    @Override
    public void onNaviSetting() {

    }

    /**
     * Replaces the single selection marker with a new one at the point carrying the given tag,
     * then opens its info window. getInfoWindow picks the device popup or the detail view from
     * that tag.
     */
    private void showPoiMarker(LatLng latLng, Bundle bundle) {
        if (latLng == null || bundle == null) {
            return;
        }

        // Only one selection marker exists at a time, so its window is hidden and the marker
        // removed before the new one is added.
        if (poiMarker != null) {
            if (poiMarker.isInfoWindowShown()) {
                poiMarker.hideInfoWindow();
            }

            poiMarker.remove();
            poiMarker = null;
        }

        MarkerOptions carMarkerOptions = new MarkerOptions().position(latLng).icon(poiSelectIcon).draggable(false).anchor(0.5f, 0.5f).tag(bundle);
        poiMarker = tencentMap.addMarker(carMarkerOptions);
        // The window content comes from getInfoWindow, so popupView or poiDetailView must be
        // filled before this call.
        poiMarker.showInfoWindow();
    }

    /**
     * Redraws the own-location marker at the latest fix by removing the old marker and adding a
     * new one. It is tagged overlay_mylocation, which onMarkerClick and getInfoWindow do not
     * match.
     */
    private void updateMyLocationMarker() {
        if (myLocation != null) {
            if (myLocationMarker != null) {
                myLocationMarker.remove();
                myLocationMarker = null;
            }

            LatLng lng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            Bundle bundle = new Bundle();
            bundle.putString("type", "overlay_mylocation");

            MarkerOptions carMarkerOptions = new MarkerOptions().position(lng).icon(myLocationIcon).draggable(false).anchor(0.5f, 0.5f).tag(bundle);
            myLocationMarker = tencentMap.addMarker(carMarkerOptions);
        }
    }

    /**
     * Shows the straight-line distance from the phone to the car. The method returns early without
     * a device state or a location fix.
     */
    private void updateDistance() {
        if (device == null || device.state == null || myLocation == null) {
            return;
        }

        LatLng deviceLatLng = new LatLng(this.device.state.lat, this.device.state.lng);
        LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        // Metres from the map projection. Above 1000 the value is divided by 1000 and shown with
        // one decimal, so 2345 m gives 2.3 with the km unit and 850 m gives 850.0 with the metre
        // unit.
        double distance = mapView.getProjection().distanceBetween(deviceLatLng, myLatLng);

        if (distance > 1000d) {
            //KM
            distanceTv.setText(String.format("%1$.1f%2$s", distance / 1000, activity.getString(R.string.unit_meter_km)));
        } else {
            distanceTv.setText(String.format("%1$.1f%2$s", distance, activity.getString(R.string.unit_meter)));
        }
    }

    /**
     * Redraws the whole trail as one green polyline, 7 wide, replacing the previous one. Fewer
     * than two points draw nothing.
     */
    private void drawTrackLine() {
        if (trackPoints == null || trackPoints.size() < 2) {
            return;
        }

        if (trackLine != null) {
            trackLine.remove();
        }

        PolylineOptions option = new PolylineOptions().width(7).color(Color.argb(255, 0, 255, 0)).addAll(this.trackPoints);
        trackLine = tencentMap.addPolyline(option);
    }

    /**
     * Redraws the red line from the car to the phone. It is skipped without a state or a fix, and
     * it replaces the previous line.
     */
    private void drawDirectLine() {
        if (device == null || device.state == null || myLocation == null) {
            return;
        }

        if (directLine != null) {
            directLine.remove();
        }

        List<LatLng> polylineLatLngs1 = new ArrayList<LatLng>();
        polylineLatLngs1.add(new LatLng(device.state.lat, device.state.lng));
        polylineLatLngs1.add(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));

        PolylineOptions option1 = new PolylineOptions().width(7).color(Color.argb(255, 255, 0, 0)).addAll(polylineLatLngs1);
        directLine = tencentMap.addPolyline(option1);
    }

    /**
     * Moves and turns only the arrow marker. carBaseMarker keeps the position set in onCreateView.
     */
    private void rotateCarMarker() {
        if (this.device == null || this.device.state == null) {
            return;
        }

        this.carMarker.setRotation(this.device.state.course);
        LatLng latLng = new LatLng(this.device.state.lat, this.device.state.lng);
        this.carMarker.setPosition(latLng);
    }

    /**
     * Fills a freshly inflated device popup and opens it over the car through the selection
     * marker. Calling it marks the device window as open even when the early return below skips
     * the filling.
     */
    private void showDeviceInfo() {
        initMapViews();

        popupShowingDevice = true;
        poiInfoShowing = false;

        if (this.device == null || this.device.state == null) {
            return;
        }

        if (device != null && device.state != null) {
            popNameTv.setText(this.device.name);
            if (TextUtils.isEmpty(this.device.number)) {
                numberTv.setText("");

            } else {
                numberTv.setText(this.device.number);
            }
            deviceNameTv.setText(this.device.name);

            // The acc rows are set only for acc values 1 and 0, so other values leave the layout
            // text.
            if (this.device.state.acc == 1) {
                accStateTv.setText(activity.getString(R.string.acc_open));
                accSecondsTv.setText(String.format("(%1$s)", TimeFormatUtils.formatDuration(activity, this.device.state.acc_seconds)));
            } else if (this.device.state.acc == 0) {
                accStateTv.setText(activity.getString(R.string.acc_close));
                accSecondsTv.setText(String.format("(%1$s)", TimeFormatUtils.formatDuration(activity, this.device.state.acc_seconds)));
            }

            if (StringUtils.isEmpty(this.device.state.locationType)) {
                locationLayout.setVisibility(View.GONE);
            } else {
                locationLayout.setVisibility(View.VISIBLE);
                locationStateTv.setText(this.device.state.locationType);
            }

            // The power row is hidden when power is empty or the device type is GM08A.
            if (StringUtils.isEmpty(this.device.state.power) || (!StringUtils.isEmpty(this.device.dev_type) && this.device.dev_type.equals("GM08A"))) {
                powerLayout.setVisibility(View.GONE);
            } else {
                powerLayout.setVisibility(View.VISIBLE);
                powerStateTv.setText(this.device.state.power);
            }

            // heart_time is in seconds. The L suffix makes the product long milliseconds for Date,
            // and the same text fills both time fields.
            String timeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.device.state.heart_time * 1000L));
            gpsTimeTv.setText(timeString);
            nowTimeTv.setText(timeString);

            // Picks the speed or duration text and the state label by device state. Any state
            // other than 0 clears alarmTriggered.
            switch (this.device.state.getState()) {
                case 0:
                    speedTv.setVisibility(View.VISIBLE);
                    speedTv.setText(this.device.state.speed + "km/h");
                    popStateTv.setText(R.string.car_state_runing2);

                    // With movement alerts on, a notification fires on the first state-0 display
                    // and not again until the car reports another state.
                    if (CarOnlineApp.moveWarm) {
                        if (!alarmTriggered) {
                            if (this.device.state.getState() == 0) {
                                NotificationUtils.showNotification(activity);
                                alarmTriggered = true;
                            }
                        }
                    }
                    break;
                case 1:
                    speedTv.setVisibility(View.VISIBLE);
                    speedTv.setText(TimeFormatUtils.formatDuration(activity, this.device.state.seconds));
                    popStateTv.setText(R.string.car_state_stop2);
                    alarmTriggered = false;
                    break;
                case 2:
                    speedTv.setVisibility(View.VISIBLE);
                    speedTv.setText(TimeFormatUtils.formatDuration(activity, this.device.state.seconds));
                    popStateTv.setText(R.string.car_state_offline2);
                    alarmTriggered = false;
                    break;
                case 3:
                    popStateTv.setText(R.string.car_state_disable2);
                    alarmTriggered = false;
                    break;
                case 4:
                    speedTv.setVisibility(View.VISIBLE);
                    speedTv.setText(TimeFormatUtils.formatDuration(activity, this.device.state.seconds));
                    popStateTv.setText(activity.getString(R.string.car_state_expire2));
                    alarmTriggered = false;
                    break;
                default:
                    break;
            }

            popAddressTv.setText(this.device.state.address);
            // A position of exactly 0, 0 is shown as not positioned, and no address is requested.
            if (this.device.state.lat == 0 && this.device.state.lng == 0) {
                popAddressTv.setText(activity.getString(R.string.not_positioned));
            } else {
                // Records the position before requesting, so later calls for the same point do not
                // request again. onResult carries these old values across new states for the same
                // reason.
                if (this.device.state.oldLat != this.device.state.lat || this.device.state.oldLng != this.device.state.lng) {
                    this.device.state.oldLng = this.device.state.lng;
                    this.device.state.oldLat = this.device.state.lat;
                    requestAddress();
                }
                // While the address is still empty, a placeholder is shown until the reply or a
                // cache hit fills it.
                if (TextUtils.isEmpty(this.device.state.address)) {
                    popAddressTv.setText(activity.getString(R.string.reverse));
                }
            }

            if (myLocation != null) {
                updateDistance();
            }

            // The selection marker at the car, tagged overlay_marker, makes getInfoWindow return
            // the popup filled above.
            LatLng latLng = new LatLng(device.state.lat, device.state.lng);

            Bundle bundle = new Bundle();
            bundle.putString("type", "overlay_marker");
            showPoiMarker(latLng, bundle);
        }
    }

    /**
     * Uses a cached address for the current point when one exists. Otherwise it sends a request
     * and records the point under its id, and the reply is applied in onResult.
     */
    protected void requestAddress() {
        String address = CarOnlineApp.getCachedAddress(this.device.state.lng, this.device.state.lat);
        if (StringUtils.isEmpty(address)) {
            addressRequestId = trackService.requestAddress(CarOnlineApp.token.access_token, this.device.state.lng, this.device.state.lat,
                    CarOnlineApp.account, CarOnlineApp.getMapType());

            pendingAddressPoints.put(addressRequestId, new LatLng(this.device.state.lat, this.device.state.lng));
        } else {
            this.device.state.address = address;
            this.popAddressTv.setText(this.device.state.address);
        }
    }

    /**
     * Inflates a new device popup and rebinds all its field references, so text set on an earlier
     * popup is not carried over. The acc row is hidden when there is no state, acc is -1 or
     * acc_seconds is zero or less.
     */
    private void initMapViews() {
        popupView = LayoutInflater.from(activity).inflate(R.layout.popup_layout_new, null);

        popNameTv = (TextView) popupView.findViewById(R.id.pop_name);
        numberTv = (TextView) popupView.findViewById(R.id.pop_number);
        popStateTv = (TextView) popupView.findViewById(R.id.pop_state);
        popAddressTv = (TextView) popupView.findViewById(R.id.pop_address);
        speedTv = (TextView) popupView.findViewById(R.id.pop_speed);
        distanceLayout = popupView.findViewById(R.id.distance);
        distanceLayout.setVisibility(View.VISIBLE);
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

        if (this.device == null || this.device.state == null || this.device.state.acc == -1 || this.device.state.acc_seconds <= 0) {
            accLayout.setVisibility(View.GONE);
        } else {
            accLayout.setVisibility(View.VISIBLE);
        }

        // A distance placeholder is set while the text is empty, and updateDistance replaces it
        // once a fix exists.
        if (StringUtils.isEmpty(distanceTv.getText().toString()))
            distanceTv.setText(R.string.cacu_distance);
        powerLayout = popupView.findViewById(R.id.power_ll);
        locationLayout = popupView.findViewById(R.id.location_ll);
        locationStateTv = (TextView) popupView.findViewById(R.id.pop_acc_state_location);
        powerStateTv = (TextView) popupView.findViewById(R.id.pop_acc_state_power);
        nowTimeTv = (TextView) popupView.findViewById(R.id.nowTimeTv);
    }

    /**
     * Each non-null fix becomes the phone's position, redrawing the red line and own marker. The
     * distance updates only while the device window is open.
     */
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        if (tencentLocation != null) {
            myLocation = tencentLocation;

            drawDirectLine();
            updateMyLocationMarker();

            if (popupShowingDevice) {
                updateDistance();
            }
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    /**
     * A tap on empty map closes whichever info window is open.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        hideInfoWindow();

        popupShowingDevice = false;
        poiInfoShowing = false;
    }

    /**
     * The device window opens once the map has loaded, because its marker and info window need the
     * map ready.
     */
    @Override
    public void onMapLoaded() {
        showDeviceInfo();
    }

    /**
     * Clears both window flags and removes the selection marker, which also takes its info window
     * away.
     */
    private void hideInfoWindow() {
        popupShowingDevice = false;
        poiInfoShowing = false;

        if (poiMarker != null) {
            if (poiMarker.isInfoWindowShown()) {
                poiMarker.hideInfoWindow();
            }

            poiMarker.remove();
            poiMarker = null;
        }
    }

    /**
     * Returns the view for a marker's info window by its tag: popupView for the car, poiDetailView
     * for an interest point, and null otherwise.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Bundle bundle = (Bundle) marker.getTag();

        if (bundle != null) {
            String type = bundle.getString("type");

            if (type != null && type.equals("overlay_marker")) {
                return popupView;
            } else if (type != null && type.equals("overlay_poi")) {
                return poiDetailView;
            }
        }

        return null;
    }

    @Override
    public void onInfoWindowDettached(Marker marker, View view) {
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Keeps the zoom control in step, and re-runs the interest search after a zoom change or a pan
     * of more than 200 pixels from the last search centre, but only above zoom 15. At zoom 15 or
     * less the interest markers are removed.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (this.lastCameraPosition == null || this.lastCameraPosition.getZoom() != cameraPosition.getZoom()) {
            zoomControl.updateZoomLevel(cameraPosition.getZoom());
        }

        // mapCenter is null until the first search, so the first camera change above zoom 15
        // searches.
        if ((this.lastCameraPosition == null || this.lastCameraPosition.getZoom() != cameraPosition.getZoom())
                || this.mapCenter == null || this.pixelDistance(this.mapView, this.mapCenter, cameraPosition.getTarget()) > 200.0f) {
            if (cameraPosition.getZoom() > 15.0f) {
                searchInterestPoints();
            }
        }

        // With no interest markers nothing is cleared. Otherwise, zooming out to 15 or below
        // removes the markers, the results and an open detail window.
        if (this.poiMarkers == null || this.poiMarkers.size() == 0) {
        } else if (cameraPosition.getZoom() <= 15.0f) {
            for (Marker marker : this.poiMarkers) {
                marker.remove();
            }
            poiMarkers.clear();
            this.poiResults.clear();
            if (poiInfoShowing) {
                hideInfoWindow();
            }
        }

        // Stored last, so the next call compares against this camera.
        this.lastCameraPosition = cameraPosition;
    }


    /**
     * Pauses the countdown while the screen is off. When the screen comes back on with polling
     * enabled, it sends an immediate state request and restarts the countdown.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopRefresh();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && autoRefreshOn) {
                try {
                    // The request is sent only while the service reports itself bound, and any
                    // exception is logged without stopping startRefresh below.
                    if (trackService != null && trackService.isBound()) {
                        pendingRequestId = trackService.requestDeviceStates(new String[]{device.imei}, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                startRefresh();
            }
        }
    }

}
