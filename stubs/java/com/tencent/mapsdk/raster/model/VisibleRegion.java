/*
 * Stand-in for the Tencent raster map SDK's VisibleRegion (the SDK is not served: renderer and
 * vendor cloud). Holds the box of the map that the map view shows, as the stand-in projection
 * computes it from the view size, the camera target and the zoom.
 */
package com.tencent.mapsdk.raster.model;

public final class VisibleRegion {
    private final LatLngBounds latLngBounds;

    /** Made by the stand-in projection. */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }
}
