/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a point in degrees for route
 * calculation.
 */
package com.amap.api.navi.model;

public class NaviLatLng {
    private final double latitude;
    private final double longitude;

    public NaviLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Read by the stand-in AMapNavi. */
    public double getLatitude() {
        return latitude;
    }

    /** Read by the stand-in AMapNavi. */
    public double getLongitude() {
        return longitude;
    }
}
