/*
 * Shows one alarm from the intent as a marker on an osmdroid map, with an AlarmPopupOverlay as its
 * info window. Taps reach the marker first and then a MapEventsOverlay at the bottom of the
 * overlay list, which closes the window on an empty tap. DeviceService is started last; when it is
 * ready, requestAddress sends a lookup only if no address is cached. onResult caches the newest
 * reply under the coordinates stored with its id and refills the popup through showAlarm. The
 * map-type button only shows a toast.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.car.fragment.omap.AlarmPopupOverlay;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.BaseOMapMapActivity;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * An alarm's place on the OpenStreetMap map: a marker with an AlarmPopupOverlay of the alarm
 * (device, type, time, address, and the speed of an overspeed alarm). The alarm comes in the
 * "ALARM" extra.
 */
public class OAlarmLocationActivity extends BaseOMapMapActivity implements View.OnClickListener,
        MapEventsReceiver, Marker.OnMarkerClickListener, DeviceService.FenceCallback {

    private ImageButton mapTypeButton;
    private TextView titleText;
    private ImageButton backButton;
    private ZoomControlView zoomControl;

    private Marker marker;
    /**
     * The marker's info window. showAlarm fills it from the alarm and an address that may be null
     * or empty when nothing is cached.
     */
    private AlarmPopupOverlay popup;

    protected DeviceService alarmService;
    // Only the newest address request is used; a reply whose id does not match is dropped.
    private int pendingRequestId = -1;
    /**
     * Maps a request id to the point that was sent, so the reply is cached under the place that
     * was asked for; the entry is removed once the address arrives.
     */
    private SparseArray<GeoPoint> pendingPositions = new SparseArray<GeoPoint>();

    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns with alarm and alarmService null, which the null check in
        // onDestroy covers.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_location_omap);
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

        // Built before initMap because the marker takes it as its window.
        popup = new AlarmPopupOverlay(R.layout.popup_layout_alarm_omap, mapView);
        popup.showAlarm(alarm, CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat));
    }

    private void initMap() {
        // The built-in zoom buttons are off because ZoomControlView drives the map instead.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        zoomControl.setMap(mapView);
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        // The x offset is half the screen width in pixels, for example 540 on a screen 1080 pixels
        // wide; the y offset is 10.
        scaleBarOverlay.setScaleBarOffset(getResources().getDisplayMetrics().widthPixels / 2, 10);
        mapView.getOverlays().add(scaleBarOverlay);
        // Taps reach the marker first; the events overlay at the bottom gets the rest.
        mapView.getOverlays().add(0, new MapEventsOverlay(this, this));

        GeoPoint point = new GeoPoint(alarm.lat, alarm.lng);
        marker = new Marker(mapView);
        marker.setPosition(point);
        marker.setIcon(getResources().getDrawable(R.drawable.alarm_marker));
        marker.setAnchor(0.5f, 0.5f);
        // With the popup as the marker's window, showInfoWindow and closeInfoWindow open and close
        // it.
        marker.setInfoWindow(popup);
        marker.setOnMarkerClickListener(this);
        mapView.getOverlays().add(marker);
        // Centres on the alarm at zoom level 15, so the window opens in view.
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(point);
        marker.showInfoWindow();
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
        // With a cached address the popup already shows it from initViews, so no request is sent.
        if (StringUtils.isEmpty(CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat))) {
            // Each call overwrites pendingRequestId, so a reply to an earlier request fails the
            // check in onResult.
            pendingRequestId = alarmService.requestAddress(CarOnlineApp.token.access_token,
                    alarm.lng, alarm.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingPositions.put(pendingRequestId, new GeoPoint(alarm.lat, alarm.lng));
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
            GeoPoint point = pendingPositions.get(requestId);
            CarOnlineApp.cacheAddress(point.getLongitude(), point.getLatitude(), address);
            pendingPositions.remove(requestId);
            // showAlarm refills the whole popup with the alarm and the new address.
            popup.showAlarm(alarm, address);
        }
    }

    @Override
    public boolean onMarkerClick(Marker clicked, MapView view) {
        // Toggles the window, then returns true so the tap is consumed and does not reach the
        // events overlay beneath.
        if (clicked.isInfoWindowShown()) {
            clicked.closeInfoWindow();
        } else {
            clicked.showInfoWindow();
        }
        return true;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // A tap on empty map closes the alarm window.
        if (marker != null) {
            marker.closeInfoWindow();
        }
        // true marks the tap as handled whether or not a window was open.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // false leaves long presses unhandled.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mapTypeButton) {
            // OpenStreetMap has only the street map.
            Toast.makeText(this, getString(R.string.osmap_support), Toast.LENGTH_SHORT).show();
        } else if (v == backButton) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped first, so no reply reaches the map after it is torn down.
        if (alarmService != null) {
            alarmService.stop();
        }
        if (mapView != null) {
            // The map view is detached before the base class runs its own teardown.
            mapView.onDetach();
        }
        super.onDestroy();
    }
}
