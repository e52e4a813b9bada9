/*
 * Stand-in for the Tencent raster map SDK's Polygon (the SDK is not served: renderer and vendor
 * cloud). Keeps the outline and visibility and gives the outline back; removing it takes it off
 * the map that made it.
 */
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class Polygon {
    private final Consumer<Polygon> onRemove;
    private final List<LatLng> points;
    private boolean visible = true;
    private boolean removed;

    /** Made by the stand-in map; {@code onRemove} takes the polygon off that map. */
    public Polygon(PolygonOptions options, Consumer<Polygon> onRemove) {
        this.onRemove = onRemove;
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.points));
    }

    public List<LatLng> getPoints() {
        return points;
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
