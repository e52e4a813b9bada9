/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a line on a GoogleMap. It keeps its points (a copy of what the code hands it), width,
 * colour and geodesic flag.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.OverlayHost;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final OverlayHost host;
    private List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    /** Made by GoogleMap.addPolyline only. */
    public Polyline(PolylineOptions options, OverlayHost host) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.geodesic = options.geodesic;
    }

    public void remove() {
        host.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }
}
