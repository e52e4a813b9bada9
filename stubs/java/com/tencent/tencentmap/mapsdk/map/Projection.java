/*
 * Stand-in for the Tencent raster map SDK's Projection (the SDK is not served: renderer and vendor
 * cloud). Real geometry: a Web Mercator projection of square tiles of 256 dp, 2^zoom tiles across
 * the world, centred on the camera target in the middle of the map view (the screen size stands in
 * for the view's until the view is laid out). Distances are great-circle distances on a sphere of
 * 6,371,000 m (haversine).
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.VisibleRegion;

public final class Projection {
    static final double EARTH_RADIUS = 6371000.0;
    /** The sphere of the Web Mercator projection (its equator is 40,075,017 m long). */
    static final double MERCATOR_RADIUS = 6378137.0;
    static final double MAX_LATITUDE = 85.05112878;

    private final TencentMap map;

    Projection(TencentMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        int width = map.viewWidth();
        int height = map.viewHeight();
        LatLng topLeft = fromScreenLocation(0, 0);
        LatLng bottomRight = fromScreenLocation(width, height);
        LatLngBounds bounds = new LatLngBounds.Builder().include(topLeft).include(bottomRight).build();
        return new VisibleRegion(bounds);
    }

    public double distanceBetween(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Pixels that so many metres take on the screen at the equator, at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize(map.zoom()) / (2 * Math.PI * MERCATOR_RADIUS));
    }

    /** Pixels that so many metres take on the screen at this latitude, at the current zoom. */
    public float metersToPixels(double latitude, double meters) {
        double cos = Math.cos(Math.toRadians(clampLatitude(latitude)));
        return (float) (meters * worldSize(map.zoom()) / (2 * Math.PI * MERCATOR_RADIUS * cos));
    }

    /**
     * The pixel of the map view where a place shows now. No caller calls it yet: it is what the
     * shared ClusterBuilder needs from each map, and what the stand-in map uses for taps and
     * info windows.
     */
    public Point toScreenLocation(LatLng point) {
        double world = worldSize(map.zoom());
        LatLng center = map.center();
        double x = (mercatorX(point.getLongitude()) - mercatorX(center.getLongitude())) * world + map.viewWidth() / 2.0;
        double y = (mercatorY(point.getLatitude()) - mercatorY(center.getLatitude())) * world + map.viewHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    LatLng fromScreenLocation(double x, double y) {
        double world = worldSize(map.zoom());
        LatLng center = map.center();
        double mx = mercatorX(center.getLongitude()) + (x - map.viewWidth() / 2.0) / world;
        double my = mercatorY(center.getLatitude()) + (y - map.viewHeight() / 2.0) / world;
        return new LatLng(latitudeOf(my), Math.max(-180.0, Math.min(180.0, longitudeOf(mx))));
    }

    double worldSize(int zoom) {
        return 256.0 * map.density() * Math.pow(2, zoom);
    }

    /** Longitude as a share of the world's width, 0 at 180 W. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, 0 at the top (85.05 N). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(clampLatitude(latitude)));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double mercatorX) {
        return mercatorX * 360.0 - 180.0;
    }

    static double latitudeOf(double mercatorY) {
        double y = Math.max(0.0, Math.min(1.0, mercatorY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }
}
