/*
 * Shows one alarm from the intent as a marker on a Tencent map. The activity itself is the
 * InfoWindowAdapter and returns the popup view filled by AlarmPopup.bind for the alarm marker.
 * onCreate sets up the views, then the map, then starts a DeviceService, whose ready callback runs
 * requestAddress only when no address is cached. onResult writes the newest reply into addressText
 * and caches it under the coordinates kept with that request id. Taps on the marker toggle the
 * window, and taps on the map or the window close it.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.BaseTmapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.TencentMap;


/**
 * An alarm's place on the Tencent map: a marker with a window of the alarm (device, type, time,
 * address, and the speed of an overspeed alarm). The alarm comes in the "ALARM" extra.
 */
public class TAlarmLocationActivity extends BaseTmapActivity implements View.OnClickListener,
        TencentMap.OnMapClickListener, TencentMap.OnMarkerClickListener, TencentMap.InfoWindowAdapter,
        DeviceService.FenceCallback {

    private ImageButton mapTypeButton;
    /**
     * 0 is the normal map and 1 satellite; onClick flips it, 0 to 1 to 0.
     */
    private int mapType = 0;
    private TextView titleText;
    private ImageButton backButton;
    private ZoomControlView zoomControl;

    private Marker marker;

    protected DeviceService alarmService;
    // Only the newest address request is used; a reply whose id does not match is dropped.
    private int pendingRequestId = -1;
    /**
     * Maps a request id to the coordinates sent with it, so the reply is cached under the place
     * that was asked for.
     */
    private SparseArray<LatLng> pendingPositions = new SparseArray<LatLng>();

    private View popupView;
    /**
     * Returned by AlarmPopup.bind; initViews and onResult write addresses into it.
     */
    private TextView addressText;
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns with alarm and alarmService null, which the null check in
        // onDestroy covers.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_location_tmap);
        alarm = (Alarm) getIntent().getSerializableExtra("ALARM");
        // Without an alarm there is nothing to place, so the screen closes before initViews
        // dereferences it.
        if (alarm == null) {
            finish();
            return;
        }
        initViews();
        initMap();
        // The service calls back into this activity, so the views exist before it starts.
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

        popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_alarm, null);
        // A tap on the window closes it.
        popupView.setOnClickListener(this);

        // bind fills the window from the alarm and returns the address field.
        addressText = AlarmPopup.bind(popupView, alarm);
        // A cached address shows at once; otherwise the field keeps what bind set until the lookup
        // answers.
        String address = CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat);
        if (!StringUtils.isEmpty(address)) {
            addressText.setText(address);
        }
    }

    private void initMap() {
        zoomControl.setMap(tencentMap);
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMarkerClickListener(this);
        // Set before the marker is added, because showInfoWindow in this method asks the adapter
        // for the view.
        tencentMap.setInfoWindowAdapter(this);

        LatLng latLng = new LatLng(alarm.lat, alarm.lng);
        // Centres on the alarm at zoom level 15, so the window opens in view.
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        marker = tencentMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker))
                .anchor(0.5f, 0.5f));
        // Opens the window as soon as the screen shows.
        marker.showInfoWindow();
    }

    /**
     * Returns the one popupView each time, the same view that addressText lives in.
     */
    @Override
    public View getInfoWindow(Marker m) {
        // Only the alarm marker has a window.
        return m == marker ? popupView : null;
    }

    /**
     * Nothing needs releasing when the window detaches, because popupView is kept for the next
     * opening.
     */
    @Override
    public void onInfoWindowDettached(Marker m, View view) {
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
            // Each call overwrites pendingRequestId, so a reply to an earlier request fails the
            // check in onResult.
            pendingRequestId = alarmService.requestAddress(CarOnlineApp.token.access_token,
                    alarm.lng, alarm.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingPositions.put(pendingRequestId, new LatLng(alarm.lat, alarm.lng));
        }
    }

    @Override
    public void onResult(int requestId, Result result) {
        // -10 is a network failure and only shows a toast.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1 && result.apiCode == 1006
                && pendingRequestId == requestId && result.mResult != null) {
            // Reached only for statusCode 1 with apiCode 1006, the newest request id and a
            // non-null result.
            String address = result.mResult.toString();
            LatLng latLng = pendingPositions.get(requestId);
            CarOnlineApp.cacheAddress(latLng.getLongitude(), latLng.getLatitude(), address);
            pendingPositions.remove(requestId);
            // Written into the shared popup view; unlike the Baidu and Google screens, the window
            // is not reopened here.
            addressText.setText(address);
        }
    }

    @Override
    public boolean onMarkerClick(Marker clicked) {
        // Only the alarm marker toggles and returns true; any other marker returns false and is
        // left to the map.
        if (clicked == marker) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on empty map closes the alarm window.
        if (marker != null) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mapTypeButton) {
            // mapType 0 is the normal map and 1 satellite; each tap flips the map and the button.
            if (mapType == 0) {
                tencentMap.setSatelliteEnabled(true);
                mapType = 1;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                tencentMap.setSatelliteEnabled(false);
                mapType = 0;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        } else if (v == backButton) {
            finish();
        } else if (v == popupView) {
            // marker is set here, because popupView exists only after initViews, and initMap runs
            // right after it.
            marker.hideInfoWindow();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped first, so no reply reaches the map after it is torn down.
        if (alarmService != null) {
            // If the service was never created because of a restore or a missing alarm, only the
            // base teardown runs.
            alarmService.stop();
        }
        super.onDestroy();
    }
}
