/*
 * Stand-in for the Tencent raster map SDK's CameraUpdateFactory (the SDK is not served: renderer
 * and vendor cloud). Makes the camera moves the code asks for.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(CameraUpdate.Kind.TARGET_AND_ZOOM, target, zoom, null, 0);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraUpdate.Kind.ZOOM, null, zoom, null, 0);
    }

    /** Centres the box and takes the closest zoom at which it fits inside the view less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.Kind.BOUNDS, null, 0f, bounds, padding);
    }
}
