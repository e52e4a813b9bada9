/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the corners and style of a filled
 * shape. Each setter keeps its value for AMap.addPolygon and returns the options for chaining.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int fillColor = 0xFF000000;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10f;

    public PolygonOptions() {
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
