/*
 * Stand-in for Google Play services (the location client talks to the Google Play services app
 * at run time): the fused location client. It reports the phone's own Android location, as
 * android.location.LocationManager has it (the last known fix that a test or the host sets, and
 * each new fix from any provider), instead of asking Google Play services.
 *
 * connect() succeeds at once and calls onConnected on the main thread; requestLocationUpdates
 * (only while connected, as in the real client) first reports the newest last-known fix, then
 * every fix that lies at least the request's smallest displacement (great-circle distance) from
 * the last one reported; disconnect() stops all updates and, as in the real client, calls no
 * callback.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<Forwarder> forwarders = new ArrayList<Forwarder>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (connectionCallbacks != null) {
            this.connectionCallbacks.add(connectionCallbacks);
        }
    }

    @Override
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connected = false;
        for (Forwarder forwarder : new ArrayList<Forwarder>(forwarders)) {
            forwarder.stop();
        }
        forwarders.clear();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return connectionCallbacks.contains(listener);
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        if (listener != null && !connectionCallbacks.contains(listener)) {
            connectionCallbacks.add(listener);
        }
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        connectionCallbacks.remove(listener);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        if (!connected) {
            throw new IllegalStateException(
                    "Not connected. Call connect() and wait for onConnected() to be called.");
        }
        for (Forwarder forwarder : new ArrayList<Forwarder>(forwarders)) {
            if (forwarder.listener == listener) {
                forwarder.stop();
                forwarders.remove(forwarder);
            }
        }
        // Of the request, only its smallest displacement is used here; its interval, priority and
        // other settings are ignored, so fixes come as often as the Android providers send them,
        // while the real client uses those settings to pace and choose its fixes.
        final Forwarder forwarder = new Forwarder(listener, request.getSmallestDisplacement());
        forwarders.add(forwarder);
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        for (String provider : manager.getAllProviders()) {
            try {
                manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // A provider this phone or this app may not use is skipped.
            }
        }
        final Location last = newestLastKnown(manager);
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    forwarder.onLocationChanged(last);
                }
            });
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location newestLastKnown(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (RuntimeException e) {
                // Not allowed or not known: skipped.
            }
        }
        return newest;
    }

    /** Great-circle (haversine) distance in metres. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Passes Android fixes on to one listener, skipping those closer than the displacement. */
    private final class Forwarder implements android.location.LocationListener {
        final LocationListener listener;
        private final float smallestDisplacement;
        private Location lastReported;
        private boolean active = true;

        Forwarder(LocationListener listener, float smallestDisplacement) {
            this.listener = listener;
            this.smallestDisplacement = smallestDisplacement;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active || !connected || location == null) {
                return;
            }
            if (lastReported != null && distanceMeters(lastReported.getLatitude(),
                    lastReported.getLongitude(), location.getLatitude(),
                    location.getLongitude()) < smallestDisplacement) {
                return;
            }
            lastReported = new Location(location);
            listener.onLocationChanged(location);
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

        void stop() {
            active = false;
            LocationManager manager = locationManager();
            if (manager != null) {
                try {
                    manager.removeUpdates(this);
                } catch (RuntimeException e) {
                    // Nothing was registered.
                }
            }
        }
    }
}
