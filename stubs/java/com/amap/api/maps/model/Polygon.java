/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a filled shape that AMap.addPolygon
 * put on the map. It keeps a copy of its corners and its visibility; the map hears of removal
 * through the protected hook, which only the stand-in AMap overrides.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible = true;
    private boolean removed;

    protected Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.points);
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    /**
     * Only stored, as nothing is drawn here; in the SDK this shows or hides the shape on the map.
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
