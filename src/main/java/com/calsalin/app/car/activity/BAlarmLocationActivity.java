/*
 * Shows one alarm, read from the launching intent, as a marker on a Baidu map whose info window is
 * a view filled by AlarmPopup.bind and opened at once. onCreate sets up the views, then the map,
 * then starts a DeviceService. When the service reports ready, requestAddress asks for the address
 * only if CarOnlineApp has none cached for the alarm's coordinates. onResult accepts only the
 * reply to the newest request, caches the address under the coordinates stored with that request
 * id, and writes it into the window. infoWindowShown mirrors whether the window is open, and taps
 * on the marker, the map and the window itself flip or clear it.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.BaseMapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;


/**
 * An alarm's place on the Baidu map: a marker with a window of the alarm (device, type, time,
 * address, and the speed of an overspeed alarm). The alarm comes in the "ALARM" extra.
 */
public class BAlarmLocationActivity extends BaseMapActivity implements View.OnClickListener,
        BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener, DeviceService.FenceCallback {

    private ImageButton mapTypeButton;
    /**
     * 0 is the normal map and 1 the satellite map; onClick flips between them, 0 to 1 to 0.
     */
    private int mapType = 0;
    private TextView titleText;
    private ImageButton backButton;
    private ZoomControlView zoomControl;

    private Marker marker;
    /**
     * True while the window is open. Only showInfoWindow and hideInfoWindow change it, and
     * onMarkerClick, onMapClick and onResult read it to decide whether to open, close or refresh
     * the window.
     */
    private boolean infoWindowShown = false;

    protected DeviceService alarmService;
    /**
     * Set by each address request and -1 before the first; onResult ignores replies with any other
     * id.
     */
    private int pendingRequestId = -1;
    /**
     * Maps each request id to the coordinates that were sent, so the address is cached under the
     * place it was asked for. The entry is removed once its address arrives.
     */
    private SparseArray<LatLng> pendingPositions = new SparseArray<LatLng>();

    private View popupView;
    private TextView addressText;
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns here with alarm and alarmService still null, which is why
        // onDestroy checks the service for null.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_location_bmap);
        alarm = (Alarm) getIntent().getSerializableExtra("ALARM");
        // Without an alarm there is nothing to place, so the screen closes before any view or map
        // call could dereference it.
        if (alarm == null) {
            finish();
            return;
        }
        initViews();
        initMap();
        // Started last, because its callbacks call requestAddress and write to addressText and the
        // window, which must already exist.
        alarmService = new DeviceService(this, this);
        alarmService.start();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.alarm);
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        backButton.setOnClickListener(this);
        mapTypeButton = (ImageButton) findViewById(R.id.nav_map);
        mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
        mapTypeButton.setOnClickListener(this);
        zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);

        // Inflated with no parent, because the map holds it as the window content rather than the
        // layout.
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_alarm, null);
        // A tap on the window closes it.
        popupView.setOnClickListener(this);

        // bind fills the window from the alarm and returns the address field, which onResult later
        // writes into.
        addressText = AlarmPopup.bind(popupView, alarm);
        // A cached address shows at once; otherwise the field keeps what bind put there until the
        // lookup answers.
        String address = CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat);
        if (!StringUtils.isEmpty(address)) {
            addressText.setText(address);
        }
    }

    private void initMap() {
        // The built-in zoom buttons are hidden because ZoomControlView drives the map instead.
        mapView.showZoomControls(false);
        mapView.showScaleControl(true);
        zoomControl.setMap(mapView);
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);

        LatLng latLng = new LatLng(alarm.lat, alarm.lng);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 15));
        marker = (Marker) baiduMap.addOverlay(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker))
                .anchor(0.5f, 0.5f).zIndex(9));
        showInfoWindow();
    }

    private void showInfoWindow() {
        // The third argument is the window's y offset from the marker position.
        baiduMap.showInfoWindow(new InfoWindow(popupView, marker.getPosition(), -30));
        infoWindowShown = true;
    }

    private void hideInfoWindow() {
        baiduMap.hideInfoWindow();
        infoWindowShown = false;
    }

    @Override
    public void onServiceReady() {
        requestAddress();
    }

    private void requestAddress() {
        // A place of exactly 0, 0 is no place, so no address is looked up.
        if (alarm.lng == 0 && alarm.lat == 0) {
            return;
        }
        // With a cached address the window already shows it from initViews, so no request is sent.
        if (StringUtils.isEmpty(CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat))) {
            // Each call replaces pendingRequestId, so a reply to an earlier request fails
            // onResult's id check.
            pendingRequestId = alarmService.requestAddress(CarOnlineApp.token.access_token,
                    alarm.lng, alarm.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingPositions.put(pendingRequestId, new LatLng(alarm.lat, alarm.lng));
        }
    }

    @Override
    public void onResult(int requestId, Result result) {
        // A network failure only shows a toast, and the pending entry stays.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1 && result.apiCode == 1006
                && pendingRequestId == requestId && result.mResult != null) {
            // Reached only for statusCode 1 with apiCode 1006, the newest request id and a
            // non-null result; every other reply is dropped.
            String address = result.mResult.toString();
            LatLng latLng = pendingPositions.get(requestId);
            CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, address);
            pendingPositions.remove(requestId);
            addressText.setText(address);
            // An open window is shown again so the map displays the new text; a closed one shows
            // it on its next opening.
            if (infoWindowShown) {
                showInfoWindow();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker clicked) {
        // Only the alarm marker toggles the window and returns true to mark the tap handled; any
        // other marker returns false and is left to the map.
        if (clicked == marker) {
            if (infoWindowShown) {
                hideInfoWindow();
            } else {
                showInfoWindow();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (infoWindowShown) {
            hideInfoWindow();
        }
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // false leaves taps on map points of interest to the map's default handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mapTypeButton) {
            if (mapType == 0) {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                mapType = 1;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                mapType = 0;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        } else if (v == backButton) {
            finish();
        } else if (v == popupView) {
            // The window view itself is a click target here, so tapping it closes the window and
            // clears infoWindowShown.
            hideInfoWindow();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped first, so no reply reaches the map after it is torn down.
        if (alarmService != null) {
            alarmService.stop();
        }
        super.onDestroy();
    }
}
