/*
 * Stand-in for the Tencent raster map SDK's CameraUpdate (the SDK is not served: renderer and
 * vendor cloud). Says how to move the camera; the stand-in map works out the new centre and zoom
 * when the code hands it over.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

public final class CameraUpdate {
    enum Kind {
        TARGET_AND_ZOOM, ZOOM, BOUNDS
    }

    final Kind kind;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(Kind kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
