/*
 * Stand-in for the Tencent raster map SDK's CameraPosition (the SDK is not served: renderer and
 * vendor cloud). The map's centre and its whole zoom level at one moment.
 */
package com.tencent.mapsdk.raster.model;

public final class CameraPosition {
    private final LatLng target;
    private final float zoom;

    /** Made by the stand-in map when it reports a camera change. */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition(" + target + ", zoom " + zoom + ")";
    }
}
