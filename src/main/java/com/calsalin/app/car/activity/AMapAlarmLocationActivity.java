/*
 * Shows one alarm on an AMap map as a marker with a custom info window listing device name, alarm
 * type, time, an optional speed and the address; the alarm arrives in the intent as a serialized
 * Alarm under "ALARM". onCreate reads the alarm and builds the popup views, and onStart configures
 * the map once and places the marker. The DeviceService started in onCreate calls back
 * onServiceReady to look up the address. The address comes either from the app-level cache or from
 * a request whose reply arrives in onResult. Either way it lands in infoWindowText, and
 * marker.showInfoWindow() is called again so the adapter redraws the popup with it.
 */
package com.calsalin.app.car.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.GeoUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;

import java.util.Date;

public class AMapAlarmLocationActivity extends BaseActivity implements View.OnClickListener, AMap.OnInfoWindowClickListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, DeviceService.FenceCallback {

    private ImageButton mapTypeButton;
    /**
     * 0 means the normal map and 1 the satellite map; onClick flips it when the map-type button is
     * tapped.
     */
    private int mapType = 0;
    private MapView mapView;
    private AMap aMap;

    //title bar
    private TextView titleText;

    private CameraPosition cameraPosition;
    private Marker marker;
    private Context context;

    protected DeviceService alarmService;
    //service
    private int pendingRequestId = -1;
    /**
     * Maps each outstanding address request id to the position it was sent for, so the reply can
     * be cached under that same position.
     */
    private SparseArray<LatLng> pendingPositions = new SparseArray<LatLng>();

    //window 相关
    private TextView deviceNameText;
    private TextView alarmTypeText;
    private TextView alarmTimeText;
    private TextView addressText;
    private TextView speedText;
    private LinearLayout speedLayout;
    private View speedLine;
    /**
     * Address shown in the popup; while it is null or empty the popup keeps its layout text.
     */
    private static String infoWindowText;
    private View popupView;
    private ImageButton backButton;
    private Alarm alarm;
    private UiSettings uiSettings;
    private ZoomControlView zoomControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestored() reports true, onCreate returns before any view, map or service setup,
        // so those fields stay null.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_location_amap);
        GeoUtils.init(this);
        mapView = (MapView) findViewById(R.id.map_view);
        // MapView needs the activity's lifecycle calls forwarded to it, starting here; onResume,
        // onPause, onSaveInstanceState and onDestroy below do the same.
        mapView.onCreate(savedInstanceState);
        // The alarm must be read before initViews, which fills the popup from its fields.
        alarm = (Alarm) getIntent().getSerializableExtra("ALARM");
        // Clears the static address left by any earlier instance, so this alarm never shows
        // another alarm's address.
        infoWindowText = null;

        initViews();
        context = this;
        // The activity is passed as the callback, so the service reports readiness through
        // onServiceReady and replies through onResult.
        alarmService = new DeviceService(this, this);
        alarmService.start();
    }

    private void setupMap() {
        // onStart runs on every return to the foreground; this null check keeps the map from being
        // configured, and the marker from being added, more than once.
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            configureMap();
        }
    }

    private void configureMap() {
        uiSettings.setMyLocationButtonEnabled(false);// 隐藏地图默认的定位按钮
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        aMap.setOnMapClickListener(this);
        // 放大缩小控制按钮
        zoomControl.setMap(aMap);

        // Only the alarm marker gets popupView; any other marker gets null.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // initViews runs on each call, inflating a fresh popup filled from alarm before
                // the address is applied, so the returned view shows the current infoWindowText.
                initViews();
                if (marker.equals(AMapAlarmLocationActivity.this.marker)) {
                    // 当前点击的Marker是报警点，更新弹出框中的地址
                    if (!StringUtils.isEmpty(infoWindowText)) {
                        addressText.setText(infoWindowText);
                    }
                    return popupView;
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Needs both alarm and aMap set, so it comes last in the configuration.
        addAlarmMarker();
    }
    private void addAlarmMarker() {
        LatLng latLng = new LatLng(alarm.lat, alarm.lng);
        // Centers the camera on the alarm at zoom level 15 before the marker is added.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        // anchor(0.5f, 0.5f) puts the icon's center on the alarm position. The marker is kept so
        // the adapter can compare against it and the address code can refresh it.
        marker = aMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(latLng)
                .snippet("")
                .icon(BitmapDescriptorFactory
                .fromResource(R.drawable.alarm_marker)));
        // Opens the popup right away; it shows without an address until one arrives.
        marker.showInfoWindow();
    }
    /**
     * Besides the popup, also looks up the title bar, the map-type button and the back button. It
     * is called from onCreate and again from the info window adapter.
     */
    protected void initViews() {
        zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_alarm, null);
        deviceNameText = (TextView) popupView.findViewById(R.id.device_name);
        alarmTypeText = (TextView) popupView.findViewById(R.id.alarm_type);
        alarmTimeText = (TextView) popupView.findViewById(R.id.alarm_time);
        addressText = (TextView) popupView.findViewById(R.id.alarm_address);
        speedText = (TextView) popupView.findViewById(R.id.alarm_speed);
        speedLayout = (LinearLayout) popupView.findViewById(R.id.alarm_speed_ll);
        speedLine = popupView.findViewById(R.id.line_show2);
        deviceNameText.setText(alarm.dev_name);

        alarmTypeText.setText(alarm.alarm_type);
        // alarm_time is in seconds, while Date takes milliseconds; for example, 90 becomes 90000.
        alarmTimeText.setText(TimeFormatUtils.format(new Date(alarm.alarm_time * 1000L)));

        // The speed row and its divider show only for the overspeed alarm type string; for
        // example, speed 80 is displayed as "80km/h".
        if (alarm.alarm_type != null && alarm.alarm_type.equals("超速报警")) {
            speedLayout.setVisibility(View.VISIBLE);
            speedLine.setVisibility(View.VISIBLE);
            speedText.setText(alarm.speed + "km/h");
        } else {
            speedLayout.setVisibility(View.GONE);
            speedLine.setVisibility(View.GONE);
        }

        mapTypeButton = (ImageButton) findViewById(R.id.nav_map);
        mapTypeButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.alarm);
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Map setup waits until onStart, after initViews has set zoomControl, which configureMap
        // uses.
        setupMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the click unconsumed by this listener.
        return false;
    }

    @Override
    public void onServiceReady() {
        // The address lookup waits until the service is ready, because a cache miss sends a
        // request through it.
        requestAddress();
    }

    protected void requestAddress(){
        // A position of exactly 0,0 counts as no position, so no address is looked up.
        if (alarm.lng == 0 && alarm.lat == 0) {
            return;
        }
        String address = CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat);
        if (StringUtils.isEmpty(address)) { // 没有缓存
            pendingRequestId = alarmService.requestAddress(
                    CarOnlineApp.token.access_token,
                    alarm.lng,
                    alarm.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            // Remembers which coordinates this request was for, so onResult can cache the reply
            // under them.
            pendingPositions.put(pendingRequestId, new LatLng(alarm.lat, alarm.lng));
        } else {
            // Held in a static field, which each new instance clears in onCreate before use.
            infoWindowText = address;
            //刷新地址界面
            marker.showInfoWindow();
        }
    }

    @Override
    public void onResult(int requestId, Result result) {
        // Status -10 shows a network error toast. Only status 1 is processed further, and within
        // it only apiCode 1006, whose mResult is taken as the address text.
        if (result.statusCode == -10) {
            Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1) {
            switch (result.apiCode) {
                case 1006:
                    // Replies to older requests are dropped.
                    if (pendingRequestId == requestId) {
                        infoWindowText = result.mResult.toString();
                        //缓存地址信息
                        LatLng latLng = pendingPositions.get(pendingRequestId);
                        // The pending entry is removed once the address is cached; showInfoWindow
                        // below re-runs the adapter to display it.
                        if (infoWindowText != null) {
                            CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, infoWindowText);
                            pendingPositions.remove(pendingRequestId);
                        }
                        //刷新地址界面
                        marker.showInfoWindow();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mapTypeButton) {
            // Toggles between the normal and satellite maps; the button background shows the
            // current mode.
            if (mapType == 0) {
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                mapType = 1;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                mapType = 0;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        }  else if (v == backButton) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // These null checks cover the restored case, where onCreate returned early. The service is
        // stopped first, then the map is cleared and the MapView destroyed, all before
        // super.onDestroy.
        if (alarmService != null) {
            alarmService.stop();
        }
        if (aMap != null) {
            aMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the popup closes it.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping anywhere on the map also closes the alarm popup, by reusing the info window
        // click handling.
        if (marker != null) {
            onInfoWindowClick(marker);
        }
    }
}
