/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a line that AMap.addPolyline put on
 * the map. It keeps a copy of its points and its visibility; the map hears of removal through
 * the protected hook, which only the stand-in AMap overrides.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean visible = true;
    private boolean removed;

    protected Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.points);
        width = options.width;
        color = options.color;
    }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    /**
     * Only stored, as nothing is drawn here; the SDK shows or hides the line.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemoved();
        }
    }

    protected void onRemoved() {
    }
}
