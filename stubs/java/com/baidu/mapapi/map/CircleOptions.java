/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): how a circle of a radius in metres is to be added.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    LatLng center;
    int radius;
    int fillColor = 0xFF000000;
    Stroke stroke = new Stroke(5, 0xFF000000);

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    @Override
    Overlay createOverlay() {
        if (center == null) {
            throw new IllegalStateException("a circle needs its centre");
        }
        Circle circle = new Circle();
        circle.center = center;
        circle.radius = radius;
        circle.fillColor = fillColor;
        circle.stroke = stroke;
        return circle;
    }
}
