/*
 * Shows a device's place on a satellite map at street level, with a car marker and a line of label
 * and address, and keeps both current. onCreate checks the device it was handed, builds the views
 * and starts a DeviceService whose callbacks come back to this activity. onServiceReady looks up a
 * missing address and arms RefreshHandler, which asks for the device state every trackInterval
 * seconds. onResult handles two kinds of reply: state replies (api 1003) move the marker, and
 * address replies (api 1006) are cached app-wide and shown. onDestroy removes the handler's
 * messages and stops the service, which ends the polling.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.BaseTmapActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The street view of a device's place on the Tencent side, opened by the Tencent and AMap track
 * screens with the device in the "device" extra. Their places are in the Tencent/AMap coordinates,
 * not the Baidu ones that the Baidu panorama takes, and there is no Tencent street imagery, so the
 * screen shows the place itself: the satellite map at street level with the car on it, and its
 * name and address above. Like BPanoramaActivity it polls the device state every
 * CarOnlineApp.trackInterval while in the foreground, following the car and its address.
 */
public class TPanoramaActivity extends BaseTmapActivity implements View.OnClickListener,
        DeviceService.FenceCallback {
    /**
     * The only message RefreshHandler acts on; each one polls once and queues the next.
     */
    private static final int MSG_REFRESH = 1;

    private TextView addressView;
    private ImageButton backButton;
    private Marker carMarker;
    private Device device;
    private Handler handler;
    /**
     * Created only when onCreate gets past its checks, so onDestroy tests it for null.
     */
    protected DeviceService carService;
    // Polls are skipped while the activity is not in the foreground.
    private boolean visible = true;
    /**
     * Only the reply to the newest address request is applied; each request's place is kept so the
     * reply is cached under it.
     */
    private int pendingRequestId = -1;
    private SparseArray<LatLng> pendingLocations = new SparseArray<LatLng>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restored instance nothing is set up.
        if (isRestored()) {
            return;
        }
        // Records an analytics event for opening this function, before the content view is set.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "腾讯全景");
        MobclickAgent.onEvent(this, "ev_function", map);
        setContentView(R.layout.activity_tpanorama);
        device = (Device) getIntent().getSerializableExtra("device");
        // A device with no place (none, or 0,0) has nothing to show.
        if (device == null || device.state == null || (device.state.lat == 0 && device.state.lng == 0)) {
            Toast.makeText(this, getString(R.string.no_panorama_data), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The handler must exist before the service starts, because onServiceReady schedules on
        // it.
        handler = new RefreshHandler(this);
        initViews();
        // This activity is the service's callback. The service starts only after initViews, since
        // its replies write to carMarker and addressView.
        carService = new DeviceService(this, this);
        carService.start();
    }

    private void initViews() {
        addressView = (TextView) findViewById(R.id.address_tv);
        backButton = (ImageButton) findViewById(R.id.back_ib);
        backButton.setOnClickListener(this);
        refreshAddressText();

        // Satellite tiles stand in for the missing street imagery.
        tencentMap.setSatelliteEnabled(true);
        LatLng latLng = new LatLng(device.state.lat, device.state.lng);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.car_gray);
        // State 0 is green and state 1 is blue; any other value stays gray. The icon is chosen once.
        if (device.state.getState() == 0) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.car_green);
        } else if (device.state.getState() == 1) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.car_blue);
        }
        // With the anchor at the icon's centre, turning the marker to the course spins the car
        // about its middle.
        carMarker = tencentMap.addMarker(new MarkerOptions().position(latLng).icon(icon)
                .anchor(0.5f, 0.5f).rotation(device.state.course));
        // Zoom 18, with the car in the centre of the view.
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
    }

    /** The device's label (number, else name, else "my location"), then its address if known. */
    private void refreshAddressText() {
        // Example: an empty number and the name "Car A" with a known address gives "Car A: "
        // followed by the address.
        String name = getString(R.string.my_location);
        if (!StringUtils.isEmpty(device.number)) {
            name = device.number;
        } else if (!StringUtils.isEmpty(device.name)) {
            name = device.name;
        }
        if (StringUtils.isEmpty(device.state.address)) {
            addressView.setText(name);
        } else {
            addressView.setText(name + ": " + device.state.address);
        }
    }

    private void refreshDeviceState() {
        // Asks for a single IMEI; the reply comes back to onResult as api 1003, and only its first
        // state is used.
        carService.requestDeviceStates(new String[]{ device.imei }, CarOnlineApp.account,
                CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
    }

    // uses the cached address if there is one, otherwise asks the service for it
    private void resolveAddress() {
        // Longitude comes first, in the same order onResult uses when it stores an address with
        // cacheAddress.
        String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
        if (StringUtils.isEmpty(address)) {
            // Each new request overwrites pendingRequestId, so a reply to an older request fails
            // the id check in onResult and is not shown.
            pendingRequestId = carService.requestAddress(CarOnlineApp.token.access_token,
                    device.state.lng, device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
            // The place is stored here rather than read from device.state later, because the car
            // may move before the reply arrives.
            pendingLocations.put(pendingRequestId, new LatLng(device.state.lat, device.state.lng));
        } else {
            device.state.address = address;
            refreshAddressText();
        }
    }

    /** Starts the polls, and looks the address up when the caller handed none. */
    @Override
    public void onServiceReady() {
        // When the caller handed over a state that already has an address, no lookup is made.
        if (StringUtils.isEmpty(device.state.address)) {
            resolveAddress();
        }
        // The first poll comes one full interval after the service is ready. Example:
        // trackInterval 10 gives 10000 ms, and the 1000L keeps the product a long.
        handler.sendEmptyMessageDelayed(MSG_REFRESH, CarOnlineApp.trackInterval * 1000L);
    }

    @Override
    public void onResult(int requestId, Result result) {
        // A status of -10 shows the network error toast; statuses other than -10 and 1 are
        // ignored.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1) {
            if (result.apiCode == 1003) {
                // The cast relies on api 1003 replies carrying a list of DeviceState.
                @SuppressWarnings("unchecked")
                ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
                // A null or empty list leaves the state as it was.
                DeviceState s = states != null && states.size() > 0 ? states.get(0) : null;
                // A 0,0 fix is ignored; the car and the address move only when the place has
                // changed, and the last address stays until the new one resolves.
                if (s != null && (s.lat != 0 || s.lng != 0)) {
                    // The comparison is exact, so a change in either coordinate counts as a move.
                    boolean moved = s.lat != device.state.lat || s.lng != device.state.lng;
                    // The old address is copied onto the new state, so the text keeps it until
                    // resolveAddress replaces it.
                    s.address = device.state.address;
                    device.state = s;
                    if (moved) {
                        LatLng latLng = new LatLng(s.lat, s.lng);
                        carMarker.setPosition(latLng);
                        carMarker.setRotation(s.course);
                        // The camera follows the car to its new place.
                        tencentMap.animateTo(latLng);
                        resolveAddress();
                    }
                }
            } else if (result.apiCode == 1006 && pendingRequestId == requestId && result.mResult != null) {
                String address = result.mResult.toString();
                // The address is cached under the place where the car was when it was asked for,
                // not where it is now.
                LatLng point = pendingLocations.get(requestId);
                pendingLocations.remove(requestId);
                // An empty address is neither cached nor shown, but its pending entry has already
                // been removed.
                if (!StringUtils.isEmpty(address)) {
                    CarOnlineApp.cacheAddress(point.getLongitude(), point.getLatitude(), address);
                    device.state.address = address;
                    refreshAddressText();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        if (v == backButton) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // RefreshHandler keeps running while paused; this flag only makes it skip the poll.
        visible = false;
    }

    @Override
    protected void onDestroy() {
        // handler and carService stay null when onCreate returned early, because the instance was
        // restored or the device had no place.
        if (handler != null) {
            // Removing the queued message ends the chain, since only handleMessage queues the next
            // one.
            handler.removeMessages(MSG_REFRESH);
        }
        if (carService != null) {
            carService.stop();
        }
        super.onDestroy();
    }

    /**
     * A static class holding the activity weakly, so a queued message does not keep a finished
     * activity alive.
     */
    static class RefreshHandler extends Handler {
        WeakReference<TPanoramaActivity> activityRef;

        RefreshHandler(TPanoramaActivity activity) {
            activityRef = new WeakReference<TPanoramaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TPanoramaActivity activity = activityRef.get();
            // Once the activity has been collected, the chain ends here and nothing more is
            // queued.
            if (activity == null || msg.what != MSG_REFRESH) {
                return;
            }
            if (activity.visible) {
                activity.refreshDeviceState();
            }
            // The next poll is queued even while the activity is hidden, so polling picks up again
            // within one interval after onResume.
            sendEmptyMessageDelayed(MSG_REFRESH, CarOnlineApp.trackInterval * 1000L);
        }
    }
}
