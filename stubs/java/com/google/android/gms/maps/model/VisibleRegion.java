/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): the four corners of the map view on the earth (far = top edge, near = bottom edge) and
 * the smallest box around them, as Projection.getVisibleRegion computes them.
 */
package com.google.android.gms.maps.model;

/**
 * With no equals here, regions compare by identity; the real class compares all five fields.
 */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
            LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
