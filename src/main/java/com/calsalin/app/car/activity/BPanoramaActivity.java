/*
 * Shows a street-level panorama at a device's position, with a small map overlaid that marks the
 * car, and keeps both following the device. onCreate reads the device from the intent and, only
 * when it has a state, starts a DeviceService. Once the service reports ready, RefreshTask polls
 * the device state every REFRESH_INTERVAL while the screen is visible. onResult moves the panorama
 * and marker when the coordinates change, then resolves an address from the cache or through an
 * address request. The panorama name (from onLoadPanoramaEnd) and the address are kept in
 * locationInfo; each posts MSG_REFRESH once the other is already set, and the handler then builds
 * the label on the UI thread.
 */
package com.calsalin.app.car.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.lbsapi.panoramaview.OnTabMarkListener;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.lbsapi.panoramaview.TextMarker;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.PanoramaInfo;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseMapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BPanoramaActivity extends BaseMapActivity implements View.OnClickListener, PanoramaViewListener, BaiduMap.OnMapClickListener, BaiduMap.OnMapLongClickListener, DeviceService.FenceCallback {
    /**
     * Message codes handled by PanoramaHandler: MSG_ERROR shows a toast and closes the screen, and
     * MSG_REFRESH rebuilds the address label.
     */
    private static final int MSG_ERROR = 1;
    private static final int MSG_REFRESH = 2;
    /**
     * Computed once at class load, so a later change to CarOnlineApp.trackIntervalSeconds has no
     * effect; a setting of 5 gives 5000 ms.
     */
    private static Integer REFRESH_INTERVAL = CarOnlineApp.trackIntervalSeconds * 1000;
    private RelativeLayout titleLayout;
    private RelativeLayout mapLayout;
    private TextView addressView;
    private ImageButton backButton;
    /**
     * Pixel sizes for the map container in its small and large forms, recomputed by computeSizes
     * on every layout change.
     */
    private Point miniSize, fullSize;
    private GLSurfaceView glView;
    private PanoramaView panoramaView;
    /**
     * Car icons chosen by state code when the marker is first created.
     */
    private BitmapDescriptor greenIcon, blueIcon, grayIcon;
    /**
     * Created lazily on the first position update and only moved afterwards.
     */
    private Marker carMarker;
    private TextMarker nameMarker;
    /**
     * Created only when the device has a state, as are the service and receiver; every callback
     * that posts to it relies on that setup having run.
     */
    private Handler handler;
    private Thread refreshThread;
    /**
     * Holds the address and panorama name for the label. It is replaced by a fresh instance on
     * each position change, so a name or address from the old spot is never combined with the new
     * one.
     */
    private LocationInfo locationInfo;
    private ScreenOnOffReceiver screenReceiver;
    private Device device;
    public BMapManager mapManager = null;
    protected DeviceService carService;
    /**
     * running is cleared in onDestroy to end the polling loop; visible follows pause/resume and
     * screen off/on and gates polling; miniMode picks the small or large map; uiHidden is flipped
     * by toggleUi.
     */
    private boolean running = true, visible = true, miniMode = true, uiHidden = false;
    /**
     * Id of the latest address request; address results carrying any other id are ignored in
     * onResult.
     */
    private int pendingRequestId = -1;
    /**
     * Maps an address request id to the coordinates it asked about, so the answer is cached under
     * those coordinates. An entry is removed only when a non-empty address comes back.
     */
    private SparseArray<LatLng> pendingLocations = new SparseArray<LatLng>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup below is skipped when isRestored() returns true.
        if (!isRestored()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "百度全景");
            MobclickAgent.onEvent(BPanoramaActivity.this, "ev_function", map);
            initMapManager();
            setContentView(R.layout.activity_bpanorama);
            device = (Device) getIntent().getSerializableExtra("device");
            // Without a device state only the layout is set; no service, handler, receiver, icons
            // or view wiring are created.
            if (device != null && device.state != null) {
                handler = new PanoramaHandler(this);
                // The activity is also passed as the FenceCallback, so service events arrive at
                // onServiceReady and onResult.
                carService = new DeviceService(this, this);
                carService.start();
                // Unregistered in onDestroy.
                registerScreenReceiver();
                greenIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_green);
                blueIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_blue);
                grayIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_gray);
                initViews();
            }
        }
    }

    /**
     * The large map spans the full screen width and is 200 dp tall; the small map is a 100 dp
     * square, converted to pixels by dip2px.
     */
    private void computeSizes() {
        Point screenSize = StringUtils.getScreenSize(this);
        fullSize = new Point();
        fullSize.x = screenSize.x;
        fullSize.y = StringUtils.dip2px(this, 200);
        miniSize = new Point();
        miniSize.x = StringUtils.dip2px(this, 100);
        miniSize.y = miniSize.x;
    }

    /**
     * Creates the manager once per activity instance but calls init on every call; the listener
     * ignores the permission state, and the return value of init does not change what follows.
     */
    public void initMapManager() {
        if (mapManager == null) {
            mapManager = new BMapManager(getApplicationContext());
        }
        MKGeneralListener mkGeneralListener = new MKGeneralListener() {
            @Override
            public void onGetPermissionState(int arg0) {
            }
        };
        if (!mapManager.init(mkGeneralListener)) {

        }
    }

    /**
     * Binds the header and map views, registers the map tap listeners, loads the panorama at the
     * device position and seeds locationInfo with the device's current address.
     */
    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.title_rl);
        mapLayout = (RelativeLayout) findViewById(R.id.map_rl);
        addressView = (TextView) findViewById(R.id.address_tv);
        if (!StringUtils.isEmpty(device.state.address)) {
            addressView.setText(device.state.address);
        }
        backButton = (ImageButton) findViewById(R.id.back_ib);
        backButton.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.map_view);
        mapView.showScaleControl(true);
        mapView.showZoomControls(false);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(18));
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMapLongClickListener(this);
        // keep the small map drawn above the panorama surface
        glView = (GLSurfaceView) mapView.getChildAt(0);
        glView.setZOrderMediaOverlay(true);
        panoramaView = (PanoramaView) findViewById(R.id.panorama);
        panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
        panoramaView.setPanoramaViewListener(this);
        // Also places the car marker and centres the small map on it.
        moveToPanorama(new LatLng(device.state.lat, device.state.lng));
        // panoramaName starts null, so no refresh is posted for the address until
        // onLoadPanoramaEnd has run.
        locationInfo = new LocationInfo();
        locationInfo.location = new LatLng(device.state.lat, device.state.lng);
        locationInfo.address = device.state.address;
    }

    /**
     * 请求当前设备状态。
     */
    private void refreshDeviceState() {
        // Requests the state of this single device by its imei; the answer comes back to onResult
        // with apiCode 1003. Called from the polling thread and from the screen-on receiver.
        carService.requestDeviceStates(new String[]{ device.imei }, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
    }

    /**
     * Flips uiHidden, then hides or shows the title bar, the map container and the map together,
     * leaving only the panorama when hidden.
     */
    private void toggleUi() {
        uiHidden = !uiHidden;
        if (uiHidden) {
            titleLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon and rotation are fixed when the marker is created: state 0 is green, 1 is blue, and
     * any other value is gray. Rotation is the course negated, so a course of 90 gives -90. Later
     * calls only move the marker and animate the map centre to it.
     */
    private void updateCarMarker(LatLng latLng) {
        if (device != null && device.state != null) {
            if (carMarker == null) {
                BitmapDescriptor icon = grayIcon;
                if (device.state.getState() == 0) {
                    icon = greenIcon;
                } else if (device.state.getState() == 1) {
                    icon = blueIcon;
                }
                MarkerOptions options = new MarkerOptions().position(latLng).icon(icon).zIndex(9).draggable(false).anchor(0.5f, 0.5f).rotate(device.state.course * -1);
                carMarker = (Marker) baiduMap.addOverlay(options);
            }
            carMarker.setPosition(latLng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
        }
    }

    private void showNameMarker(LatLng latLng) {
        // Clearing every marker first leaves at most one label on the panorama.
        panoramaView.removeAllMarker();
        nameMarker = new TextMarker();
        // The panorama Point takes longitude before latitude, the same order as setPanorama.
        nameMarker.setMarkerPosition(new com.baidu.lbsapi.tools.Point(latLng.longitude, latLng.latitude));
        nameMarker.setFontColor(Color.RED);
        // The label prefers the device number, then the device name, and falls back to the
        // my_location string when both are empty.
        String name = getString(R.string.my_location);
        if (device != null) {
            if (!StringUtils.isEmpty(device.number)) {
                name = device.number;
            } else if (!StringUtils.isEmpty(device.name)) {
                name = device.name;
            }
        }
        nameMarker.setText(name);
        nameMarker.setFontSize(16);
        nameMarker.setBgColor(Color.WHITE);
        nameMarker.setPadding(5, 5, 5, 5);
        nameMarker.setOnTabMarkListener(new OnTabMarkListener() {
            @Override
            public void onTab() {

            }
        });
        panoramaView.addMarker(nameMarker);
    }

    /**
     * The panorama load reports back through onLoadPanoramaEnd or onLoadPanoramaError; the marker
     * update runs right away without waiting for it.
     */
    private void moveToPanorama(LatLng latLng) {
        panoramaView.setPanorama(latLng.longitude, latLng.latitude);
        updateCarMarker(latLng);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only stops requests; the polling thread keeps running and sleeping until
        // onDestroy.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onDestroy() {
        // Clearing running and interrupting the thread wakes it from its sleep, so the loop ends
        // at once instead of after a full interval.
        unregisterScreenReceiver();
        if (panoramaView != null) {
            panoramaView.destroy();
        }
        if (carService != null) {
            carService.stop();
        }
        running = false;
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceReady() {
        refreshThread = new Thread(new RefreshTask());
        refreshThread.start();
    }

    // uses the cached address if there is one, otherwise asks the service for it
    protected void resolveAddress(Device d) {
        // Cached addresses are looked up by longitude and latitude, the same order used by
        // cacheAddress below.
        String address = CarOnlineApp.getCachedAddress(d.state.lng, d.state.lat);
        if (StringUtils.isEmpty(address)) {
            // Overwriting pendingRequestId means an answer to any earlier request still in flight
            // is dropped in onResult.
            pendingRequestId = carService.requestAddress(CarOnlineApp.token.access_token, d.state.lng, d.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingLocations.put(pendingRequestId, new LatLng(d.state.lat, d.state.lng));
        } else {
            device.state.address = address;
            locationInfo.address = address;
            // If the panorama has not finished loading yet, onLoadPanoramaEnd posts the refresh
            // instead.
            if (locationInfo.panoramaName != null) {
                handler.sendEmptyMessage(MSG_REFRESH);
            }
        }
    }

    @Override
    public void onResult(int startId, Result result) {
        try {
            if (result.statusCode == -10) {
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else if (result.statusCode == 1) {
                if (result.apiCode == 1003) {
                    @SuppressWarnings("unchecked")
                    ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
                    if (states != null && states.size() > 0) {
                        DeviceState s = states.get(0);
                        if (s != null) {
                            // The new state object replaces the old one, so the previous address
                            // and coordinates are copied onto it before comparing.
                            String lastAddress = "";
                            DeviceState ds = device.state;
                            double oldLat = 0.0d, oldLng = 0.0d;
                            if (ds != null) {
                                lastAddress = ds.address;
                                oldLat = ds.lat;
                                oldLng = ds.lng;
                            }
                            device.state = s;
                            device.state.address = lastAddress;
                            device.state.oldLat = oldLat;
                            device.state.oldLng = oldLng;
                            // A reported position of exactly (0, 0) changes nothing. Otherwise the
                            // view moves only when a coordinate differs: old (30.1, 120.2) and new
                            // (30.1, 120.3) reloads the panorama, while identical values leave it
                            // alone, so steady polling does not reload it.
                            if (device.state.lng != 0.0 || device.state.lat != 0.0) {
                                if (device.state.oldLat != device.state.lat || device.state.oldLng != device.state.lng) {
                                    device.state.oldLat = device.state.lat;
                                    device.state.oldLng = device.state.lng;
                                    moveToPanorama(new LatLng(s.lat, s.lng));
                                    // The fresh LocationInfo has no panorama name, so the label
                                    // waits for the new panorama before refreshing.
                                    locationInfo = new LocationInfo();
                                    locationInfo.location = new LatLng(s.lat, s.lng);
                                    resolveAddress(device);
                                }
                            }
                        }
                    }
                } else if (result.apiCode == 1006 && pendingRequestId == startId) {
                    String address = result.mResult.toString();
                    LatLng point = pendingLocations.get(pendingRequestId);
                    // An empty address clears the stored text and leaves the pending entry in
                    // place.
                    if (StringUtils.isEmpty(address)) {
                        locationInfo.address = "";
                    } else {
                        locationInfo.address = address;
                        device.state.address = address;
                        // Cached under the coordinates that were requested, not the device's
                        // current ones.
                        CarOnlineApp.cacheAddress(point.longitude, point.latitude, address);
                        pendingLocations.remove(pendingRequestId);
                    }
                    if (locationInfo.panoramaName != null) {
                        handler.sendEmptyMessage(MSG_REFRESH);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Repeats until running is false, skipping the request while not visible but still sleeping
     * each interval; any exception, including the interrupt from onDestroy, ends the loop.
     */
    class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                while (running) {
                    if (visible) {
                        refreshDeviceState();
                    }
                    Thread.sleep(REFRESH_INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null panoramaName means the panorama has not loaded; an empty one means it loaded without
     * a road name.
     */
    class LocationInfo {
        LatLng location;
        String panoramaName;
        String address;
    }

    /**
     * On screen-on a state request is sent at once instead of waiting for the next poll.
     */
    public class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                visible = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                visible = true;
                refreshDeviceState();
            }
        }
    }

    /**
     * Sizes are recomputed each time so a rotation picks up the new screen width. The small map
     * sits 10 dp from the left and bottom edges, and the large one sits flush. The marker is then
     * re-centred on the stored device position.
     */
    private void updateLayout() {
        computeSizes();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapLayout.getLayoutParams();
        if (miniMode) {
            params.width = miniSize.x;
            params.height = miniSize.y;
            params.leftMargin = StringUtils.dip2px(this, 10);
            params.bottomMargin = StringUtils.dip2px(this, 10);
        } else {
            params.width = fullSize.x;
            params.height = fullSize.y;
            params.leftMargin = 0;
            params.bottomMargin = 0;
        }
        mapLayout.setLayoutParams(params);
        updateCarMarker(new LatLng(device.state.lat, device.state.lng));
    }

    /**
     * Called on rotation and other configuration changes that the activity handles itself, so only
     * the map container is resized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onCustomMarkerClick(String arg0) {

    }

    @Override
    public void onDescriptionLoadEnd(String arg0) {

    }

    @Override
    public void onLoadPanoramaBegin() {

    }

    /**
     * The name label is added only when the parsed panorama has an id. The road name is stored as
     * "" when there is none, and the label refreshes only if an address is already known.
     */
    @Override
    public void onLoadPanoramaEnd(String json) {
        PanoramaInfo info = new PanoramaInfo(json);
        if (info != null && !StringUtils.isEmpty(info.id)) {
            if (device != null && device.state != null) {
                showNameMarker(new LatLng(device.state.lat, device.state.lng));
            }
        }
        if (info != null && !StringUtils.isEmpty(info.rname)) {
            locationInfo.panoramaName = info.rname;
        } else {
            locationInfo.panoramaName = "";
        }
        if (locationInfo.address != null) {
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    /**
     * Builds "name: address" when both are set, for example "X: Y", and shows either one alone
     * otherwise. When both are empty the current text is kept.
     */
    private void refreshAddressText() {
        if (locationInfo != null) {
            if (!StringUtils.isEmpty(locationInfo.panoramaName) && !StringUtils.isEmpty(locationInfo.address)) {
                addressView.setText(locationInfo.panoramaName + ": " + locationInfo.address);
            } else if (StringUtils.isEmpty(locationInfo.panoramaName) && !StringUtils.isEmpty(locationInfo.address)) {
                addressView.setText(locationInfo.address);
            } else if (!StringUtils.isEmpty(locationInfo.panoramaName) && StringUtils.isEmpty(locationInfo.address)) {
                addressView.setText(locationInfo.panoramaName);
            }
        }
    }

    /**
     * Routed through the handler, which shows a toast and closes the screen.
     */
    @Override
    public void onLoadPanoramaError(String arg0) {
        handler.sendEmptyMessage(MSG_ERROR);
    }

    @Override
    public void onMessage(String arg0, int arg1) {
    }

    /**
     * Keeps the activity only through a weak reference, so messages still queued do not keep it
     * reachable.
     */
    static class PanoramaHandler extends Handler {
        WeakReference<BPanoramaActivity> activityRef;

        public PanoramaHandler(BPanoramaActivity activity) {
            activityRef = new WeakReference<BPanoramaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BPanoramaActivity activity = activityRef.get();
            switch (msg.what) {
                case MSG_REFRESH:
                    activity.refreshAddressText();
                    break;
                case MSG_ERROR:
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_panorama_data), Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMapClick(LatLng arg0) {
        // Each map tap switches between the small and large map.
        miniMode = !miniMode;
        updateLayout();
    }

    @Override
    public boolean onMapPoiClick(MapPoi arg0) {
        // Tapping a point of interest toggles the same way, and false is returned.
        miniMode = !miniMode;
        updateLayout();
        return false;
    }

    @Override
    public void onMapLongClick(LatLng arg0) {
    }
}
