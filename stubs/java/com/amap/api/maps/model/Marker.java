/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a marker that AMap.addMarker put on
 * the map. It keeps its options, the object the code attaches and whether its info window is
 * shown; the map it belongs to hears of removal and of info-window changes through the
 * protected hooks, which only the stand-in AMap overrides.
 */
package com.amap.api.maps.model;

public class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final String title;
    private final boolean draggable;
    private final boolean perspective;
    private final boolean flat;
    private final float zIndex;
    private String snippet;
    private Object object;
    private float rotateAngle;
    private boolean visible = true;
    private boolean infoWindowShown;
    private boolean removed;

    protected Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
        snippet = options.snippet;
        draggable = options.draggable;
        perspective = options.perspective;
        flat = options.flat;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onMoved();
    }

    /** Kept only: the stand-in map draws no icons. */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** Kept only: the stand-in map draws no icons. */
    public void setRotateAngle(float angle) {
        this.rotateAngle = angle;
    }

    /** A hidden marker stays on the map but cannot be tapped. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFlat() {
        return flat;
    }

    /** Takes the marker (and its info window) off the map; later calls do nothing. */
    public void remove() {
        if (removed) {
            return;
        }
        hideInfoWindow();
        removed = true;
        onRemoved();
    }

    /** Asks the map's InfoWindowAdapter for the window at once; a removed marker shows none. */
    public void showInfoWindow() {
        if (removed) {
            return;
        }
        infoWindowShown = true;
        onInfoWindowShown();
    }

    public void hideInfoWindow() {
        if (!infoWindowShown) {
            return;
        }
        infoWindowShown = false;
        onInfoWindowHidden();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    // --- for the map that holds the marker ---

    protected void onRemoved() {
    }

    protected void onInfoWindowShown() {
    }

    protected void onMoved() {
    }

    protected void onInfoWindowHidden() {
    }

    protected final boolean isTappable() {
        return visible && !removed;
    }

    protected final float anchorU() {
        return anchorU;
    }

    protected final float anchorV() {
        return anchorV;
    }

    protected final float zIndex() {
        return zIndex;
    }
}
