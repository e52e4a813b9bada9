/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): what a marker, line, polygon or circle asks of the GoogleMap that holds it (the real SDK
 * has internal delegates for this). No app code uses it.
 */
package com.google.android.gms.maps.model.internal;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;

public interface OverlayHost {
    /** Drops the object from the map. */
    void remove(Object overlay);

    /** iconTop: pixels from the marker's position up to the top of its icon. */
    void showInfoWindow(Marker marker, int iconTop);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);

    /** The context of the map's view, or null before the view exists. */
    Context context();
}
