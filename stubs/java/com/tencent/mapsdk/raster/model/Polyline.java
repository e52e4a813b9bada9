/*
 * Stand-in for the Tencent raster map SDK's Polyline (the SDK is not served: renderer and vendor
 * cloud). Keeps the points and visibility; removing it takes it off the map that made it.
 */
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> onRemove;
    private final List<LatLng> points;
    private boolean visible = true;
    private boolean removed;

    /** Made by the stand-in map; {@code onRemove} takes the line off that map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
        this.points = new ArrayList<LatLng>(options.points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }
}
