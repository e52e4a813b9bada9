/*
 * Stand-in for the Tencent location SDK's TencentLocationManager (the SDK is not served: it reads
 * the device's positioning and asks the vendor's cloud). It reports the phone's own Android
 * location: on the main looper, at once and then every interval of the request (once only when
 * the interval is not above 0), it takes the newest last known location of Android's
 * LocationManager over all providers (what a test or the host sets there) and hands it to the
 * listener with error 0 and reason "OK". With none known it reports a null location with error 1
 * ("no location known"); without the location permission, error 2. Coordinates are passed on as
 * Android gives them.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TencentLocationManager {
    private static final int ERROR_OK = 0;
    private static final int ERROR_NO_LOCATION = 1;
    private static final int ERROR_NO_PERMISSION = 2;

    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<TencentLocationListener, Runnable>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new TencentLocationManager(app);
        }
        return instance;
    }

    /** Returns 0: the updates are started. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        final long interval = request.getInterval();
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (updates.get(listener) != this) {
                    return;
                }
                if (interval > 0) {
                    handler.postDelayed(this, interval);
                } else {
                    updates.remove(listener);
                }
                report(listener);
            }
        };
        updates.put(listener, tick);
        handler.post(tick);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable tick = updates.remove(listener);
        if (tick != null) {
            handler.removeCallbacks(tick);
        }
    }

    private void report(TencentLocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            if (manager != null) {
                for (String provider : manager.getAllProviders()) {
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                        newest = known;
                    }
                }
            }
        } catch (SecurityException e) {
            listener.onLocationChanged(null, ERROR_NO_PERMISSION, "location permission not granted");
            return;
        }
        if (newest == null) {
            listener.onLocationChanged(null, ERROR_NO_LOCATION, "no location known");
        } else {
            listener.onLocationChanged(new Fix(newest.getLatitude(), newest.getLongitude()), ERROR_OK, "OK");
        }
    }

    private static final class Fix implements TencentLocation {
        private final double latitude;
        private final double longitude;

        Fix(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }
    }
}
