/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): screen positions of the map as it is shown now. It is the spherical Web-Mercator
 * projection: at zoom z the whole world is 256 * 2^z density-independent pixels wide, the map
 * status target sits at the middle of the map view, and north is up (the stand-in neither
 * rotates nor tilts). Metres on the ground are converted on a sphere of radius 6378137 m.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    static final double EARTH_RADIUS = 6378137.0;
    static final double TILE_DP = 256.0;
    private static final double MAX_SIN_LAT = 0.9999;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = worldSize(zoom, density);
        this.centerX = mercatorX(target.longitude) * worldSize;
        this.centerY = mercatorY(target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    /** The pixel of the map view where the point is shown (it may lie outside the view). */
    public Point toScreenLocation(LatLng point) {
        if (point == null) {
            return null;
        }
        double x = mercatorX(point.longitude) * worldSize - centerX + width / 2.0;
        double y = mercatorY(point.latitude) * worldSize - centerY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** The point shown at the given pixel of the map view. */
    public LatLng fromScreenLocation(Point point) {
        if (point == null) {
            return null;
        }
        double x = (point.x - width / 2.0 + centerX) / worldSize;
        double y = (point.y - height / 2.0 + centerY) / worldSize;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /** Pixels that the given number of metres along the equator take at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize / (2 * Math.PI * EARTH_RADIUS));
    }

    static double worldSize(double zoom, float density) {
        return TILE_DP * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at 180° west. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-MAX_SIN_LAT, Math.min(MAX_SIN_LAT, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double fractionX) {
        return fractionX * 360.0 - 180.0;
    }

    static double latitudeOf(double fractionY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fractionY))));
    }
}
