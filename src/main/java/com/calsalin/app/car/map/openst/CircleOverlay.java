/*
 * Wraps osmdroid's Polygon so that a fence circle can be set from a centre and a radius in metres.
 */
package com.calsalin.app.car.map.openst;

import android.content.Context;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;

/**
 * A circle fence on an osmdroid map. It is drawn as a polygon through points on the circle's edge,
 * so it keeps its place and its size in metres as the map moves and zooms; colours, width and
 * visibility are Polygon's.
 */
public class CircleOverlay extends Polygon {

    public CircleOverlay(Context context) {
        super(context);
    }

    /** Places the circle around center with a radius of radius metres. */
    public void setCircle(GeoPoint center, int radius) {
        // Each call replaces all earlier edge points, so calling it again moves or resizes the
        // circle.
        setPoints(Polygon.pointsAsCircle(center, radius));
    }
}
