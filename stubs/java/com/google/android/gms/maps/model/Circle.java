/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a circle on a GoogleMap, with its centre and radius in metres. It keeps what the code
 * hands it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.OverlayHost;

public final class Circle {
    private final OverlayHost host;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle only. */
    public Circle(CircleOptions options, OverlayHost host) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        this.host = host;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void remove() {
        host.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
