/*
 * Shows one alarm from the intent as a marker on a Google map, whose info window is the inflated
 * popup supplied by a custom InfoWindowAdapter. The map setup runs only when the base class found
 * a googleMap. Without one, marker stays null and the map-related calls check for that.
 * DeviceService is started last and triggers requestAddress, which either uses the cached address
 * or sends a lookup. The address ends up in infoWindowText, and showAddress reopens the window so
 * the adapter copies it into addressText. Taps on the map or on the window close it, and marker
 * taps open it through the map's default handling.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Alarm;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.BaseGoogleMapActivity;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;


/**
 * An alarm's place on the Google map: a marker with a window of the alarm (device, type, time,
 * address, and the speed of an overspeed alarm). The alarm comes in the "ALARM" extra; the map is
 * the SupportMapFragment map_view that BaseGoogleMapActivity finds.
 */
public class GAlarmLocationActivity extends BaseGoogleMapActivity implements View.OnClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        DeviceService.FenceCallback {

    private ImageButton mapTypeButton;
    private int mapType = 0;
    private TextView titleText;
    private ImageButton backButton;
    private ZoomControlView zoomControl;

    /**
     * Null when no map was found; showAddress and onMapClick check it before use.
     */
    private Marker marker;

    protected DeviceService alarmService;
    /**
     * Set by each address request; -1 before the first.
     */
    private int pendingRequestId = -1;
    /**
     * Maps a request id to the coordinates sent with it, so the reply is cached under the place
     * that was asked for.
     */
    private SparseArray<LatLng> pendingPositions = new SparseArray<LatLng>();

    private View popupView;
    private TextView addressText;
    /**
     * Address for the window; null or empty until known. getInfoWindow copies it into addressText
     * only when it is non-empty, so otherwise the text from AlarmPopup.bind stays.
     */
    private String infoWindowText;
    private Alarm alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns with alarm and alarmService null, which the null check in
        // onDestroy covers.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_location_gmap);
        alarm = (Alarm) getIntent().getSerializableExtra("ALARM");
        // Without an alarm there is nothing to place, so the screen closes before initViews
        // dereferences it.
        if (alarm == null) {
            finish();
            return;
        }
        initViews();
        // googleMap comes from BaseGoogleMapActivity. When it is null the title bar still works,
        // but there is no marker and the map-type button does nothing.
        if (googleMap != null) {
            configureMap();
        }
        // The service calls back through onServiceReady and onResult, so the views and the
        // marker exist before it starts.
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

        // Inflated once and returned every time the window is shown. It has no click listener of
        // its own, so taps on the window reach onInfoWindowClick instead.
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_layout_alarm, null);

        // bind fills the window from the alarm and returns the address field, which the adapter
        // later overwrites.
        addressText = AlarmPopup.bind(popupView, alarm);
    }

    private void configureMap() {
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setTiltGesturesEnabled(true);
        // The activity is the marker, window and map click listener, so all three tap kinds come
        // back to the handlers below.
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        zoomControl.setMap(googleMap);

        // Only the alarm marker gets the alarm window.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // The parameter shadows the field, so the comparison names the activity's marker
                // explicitly. Any other marker gets null and is left to the map's default window.
                if (marker.equals(GAlarmLocationActivity.this.marker)) {
                    if (!StringUtils.isEmpty(infoWindowText)) {
                        addressText.setText(infoWindowText);
                    }
                    return popupView;
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Never used for the alarm marker, because getInfoWindow already returns a
                // complete view for it.
                return null;
            }
        });

        // After the adapter is set, because showInfoWindow asks it for the view at once.
        addAlarmMarker();
    }

    private void addAlarmMarker() {
        LatLng latLng = new LatLng(alarm.lat, alarm.lng);
        // Jumps without animation to zoom 15 centred on the alarm, so the window opens in view.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        marker = googleMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker)));
        // Opens the window as soon as the screen shows, before any address has arrived.
        marker.showInfoWindow();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // false keeps the map's own handling, which opens the marker's window.
        return false;
    }

    @Override
    public void onServiceReady() {
        requestAddress();
    }

    protected void requestAddress() {
        // 0, 0 is no location: no address is looked up.
        if (alarm.lng == 0 && alarm.lat == 0) {
            return;
        }
        // The cache is keyed by longitude and then latitude, the same order that cacheAddress uses
        // in onResult.
        String address = CarOnlineApp.getCachedAddress(alarm.lng, alarm.lat);
        if (StringUtils.isEmpty(address)) { // 没有缓存
            // Each call overwrites pendingRequestId, so a reply to an earlier request fails the
            // check in onResult.
            pendingRequestId = alarmService.requestAddress(CarOnlineApp.token.access_token,
                    alarm.lng, alarm.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            pendingPositions.put(pendingRequestId, new LatLng(alarm.lat, alarm.lng));
        } else {
            // With a cached address no request is sent. The window is reopened with that address
            // at once, which does nothing when there is no marker.
            infoWindowText = address;
            showAddress();
        }
    }

    // The map shows the window as a picture, so it is opened again to show the new address.
    private void showAddress() {
        if (marker != null) {
            marker.showInfoWindow();
        }
    }

    @Override
    public void onResult(int requestId, Result result) {
        // A network failure only shows a toast; the pending entry is kept.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1) {
            switch (result.apiCode) {
                case 1006:
                    // Only the newest request counts.
                    if (pendingRequestId == requestId) {
                        // A null result sets infoWindowText to null, so getInfoWindow leaves the
                        // text that addressText already had.
                        infoWindowText = result.mResult == null ? null : result.mResult.toString();
                        LatLng latLng = pendingPositions.get(pendingRequestId);
                        // The address is cached and the pending entry cleared only when both
                        // exist; otherwise the entry stays in the map.
                        if (infoWindowText != null && latLng != null) {
                            CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, infoWindowText);
                            pendingPositions.remove(pendingRequestId);
                        }
                        // Runs even when no address came back, which reopens the window with its
                        // previous text.
                        showAddress();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mapTypeButton) {
            // mapType 0 is the normal map, 1 the satellite map; each tap flips it.
            if (googleMap == null) {
                // Without a map the tap does nothing, and mapType stays as it was.
                return;
            }
            if (mapType == 0) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mapType = 1;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_press);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mapType = 0;
                mapTypeButton.setBackgroundResource(R.drawable.nav_more_map_normal);
            }
        } else if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Closes the window only if it is open, so a repeated call does nothing.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the empty map closes the alarm window.
        if (marker != null) {
            // Reuses onInfoWindowClick, which closes the window only when it is showing.
            onInfoWindowClick(marker);
        }
    }

    @Override
    protected void onDestroy() {
        // The service stops first, so no reply reaches the map after it is cleared.
        if (alarmService != null) {
            alarmService.stop();
        }
        if (googleMap != null) {
            // Removes the marker and any other overlays from the map before the base class runs
            // its own teardown.
            googleMap.clear();
        }
        super.onDestroy();
    }
}
