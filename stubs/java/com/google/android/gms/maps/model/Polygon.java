/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a filled shape on a GoogleMap. It keeps its outline (a copy of what the code hands it),
 * colours and visibility.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.OverlayHost;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final OverlayHost host;
    private List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible = true;

    /** Made by GoogleMap.addPolygon only. */
    public Polygon(PolygonOptions options, OverlayHost host) {
        this.host = host;
        this.points = new ArrayList<LatLng>(options.points);
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void remove() {
        host.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
