/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): converts between latitude/longitude and pixels of the map view by the Web-Mercator
 * projection. The world is 256 * density * 2^zoom pixels wide and the camera target sits at the
 * centre of the view. A Projection is a snapshot of the camera and the view size taken when
 * GoogleMap.getProjection was called, as in the real SDK.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;
    private final float density;

    /**
     * Only the target and zoom of the camera are kept, so tilt and bearing play no part in these
     * conversions, unlike the real projection, which turns and tilts with the camera.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        this.target = camera.target;
        this.zoom = camera.zoom;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(zoom, density);
        double dx = mercatorX(location.longitude) - mercatorX(target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double x = dx * scale + width / 2.0;
        double y = (mercatorY(location.latitude) - mercatorY(target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** The corners of the view (far = top edge, near = bottom edge) and the box around them. */
    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLngBounds bounds;
        if (width / worldSize(zoom, density) >= 1.0) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farLeft.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude),
                    new LatLng(farRight.latitude, nearRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    LatLng fromScreen(double x, double y) {
        double scale = worldSize(zoom, density);
        double mx = mercatorX(target.longitude) + (x - width / 2.0) / scale;
        double my = mercatorY(target.latitude) + (y - height / 2.0) / scale;
        return new LatLng(latitudeOf(my), longitudeOf(mx));
    }

    static double worldSize(double zoom, float density) {
        return TILE_SIZE * density * Math.pow(2.0, zoom);
    }

    /** 0 at longitude -180, 1 at +180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the top (north) of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitudeOf(double mercatorX) {
        double x = mercatorX - Math.floor(mercatorX);
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double mercatorY) {
        double y = Math.max(0.0, Math.min(1.0, mercatorY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
