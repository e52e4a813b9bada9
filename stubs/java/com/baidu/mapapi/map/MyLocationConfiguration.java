/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): how the phone's own position is shown; the map keeps it.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    final LocationMode locationMode;
    final boolean enableDirection;
    final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection,
            BitmapDescriptor customMarker) {
        this.locationMode = mode == null ? LocationMode.NORMAL : mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    /**
     * The SDK's LocationMode also has FOLLOWING, which this stub leaves out; only NORMAL and
     * COMPASS can be chosen here.
     */
    public enum LocationMode {
        NORMAL,
        COMPASS
    }
}
