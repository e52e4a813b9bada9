/*
 * Stand-in for the Baidu map SDK, its location part (not served; a map renderer, a location
 * device, the vendor's cloud): one position fix, taken from an android.location.Location.
 * Coordinates are passed on as the phone reports them; no datum shift is applied.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int satelliteNumber;

    BDLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.hasAccuracy() ? location.getAccuracy() : 0;
        this.satelliteNumber = location.getExtras() == null ? 0
                : location.getExtras().getInt("satellites", 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The accuracy radius in metres, 0 when unknown. */
    public float getRadius() {
        return radius;
    }

    /** Satellites used for the fix, from the fix's "satellites" extra; 0 when unknown. */
    public int getSatelliteNumber() {
        return satelliteNumber;
    }
}
