/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a marker on a GoogleMap. It keeps what the code sets (position, title, snippet, icon,
 * rotation, draggable) and gives it back; its info window is shown and hidden by the map, which
 * asks the map's InfoWindowAdapter for the window's view, one window at a time.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import com.google.android.gms.maps.model.internal.OverlayHost;

public final class Marker {
    private final OverlayHost host;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float rotation;
    private final boolean flat;
    private boolean draggable;

    /** Made by GoogleMap.addMarker only. */
    public Marker(MarkerOptions options, OverlayHost host) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.rotation = options.rotation;
        this.flat = options.flat;
        this.draggable = options.draggable;
    }

    public void remove() {
        host.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this, iconTop(host.context()));
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    /** Pixels from the marker's position up to the top of its icon; the info window sits there. */
    private int iconTop(Context context) {
        // A marker without an icon gives 0, so its window sits on the position, while Google Play
        // services draws the default pin and opens the window above it. Rotation, flat and anchorU
        // are not used. Example: a 48-pixel icon gives 48 at anchorV 1.0 and 24 at 0.5.
        return icon == null ? 0 : Math.round(icon.height(context) * anchorV);
    }
}
