/*
 * Stand-in for the Tencent raster map SDK's Circle (the SDK is not served: renderer and vendor
 * cloud). Keeps the centre, radius and visibility the code set.
 */
package com.tencent.mapsdk.raster.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private boolean visible = true;

    /** Made by the stand-in map. */
    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
