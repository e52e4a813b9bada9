/*
 * Stand-in for the Tencent raster map SDK's Marker (the SDK is not served: renderer and vendor
 * cloud). Keeps its place, turn, visibility and tag as the code sets them, and tells the map that
 * made it about each change, so the map can show or take away the marker's info window, put it on
 * top, or drop it.
 */
package com.tencent.mapsdk.raster.model;

import java.util.function.BiConsumer;

public final class Marker {
    private final BiConsumer<Marker, String> map;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean draggable;
    private final Object tag;
    private LatLng position;
    private float rotation;
    private boolean visible = true;
    private boolean infoWindowShown;
    private boolean removed;

    /**
     * Made by the stand-in map. {@code map} hears each change by name: "remove",
     * "showInfoWindow", "hideInfoWindow", "set2Top" and "update".
     */
    public Marker(MarkerOptions options, BiConsumer<Marker, String> map) {
        this.map = map;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.draggable = options.draggable;
        this.tag = options.tag;
        this.position = options.position;
        this.rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        tell("update");
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        tell("update");
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        tell("update");
    }

    /** Read by the stand-in map: a hidden marker takes no taps. */
    public boolean isVisible() {
        return visible;
    }

    /** Read by the stand-in map: only a draggable marker can be dragged with a long press. */
    public boolean isDraggable() {
        return draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        if (!removed) {
            infoWindowShown = true;
            tell("showInfoWindow");
        }
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            tell("hideInfoWindow");
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void set2Top() {
        tell("set2Top");
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            map.accept(this, "remove");
        }
    }

    private void tell(String change) {
        if (!removed) {
            map.accept(this, change);
        }
    }
}
