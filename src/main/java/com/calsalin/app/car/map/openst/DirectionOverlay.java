/*
 * Extends osmdroid's DirectedLocationOverlay and adds only a setter for the arrow picture; the
 * place, the bearing and the drawing all come from the parent class.
 */
package com.calsalin.app.car.map.openst;

import android.content.Context;
import android.graphics.Bitmap;

import org.osmdroid.views.overlay.mylocation.DirectedLocationOverlay;

/**
 * The phone's place on the monitor map: a direction arrow at the place set by setLocation, turned
 * to its bearing.
 */
public class DirectionOverlay extends DirectedLocationOverlay {

    public DirectionOverlay(Context context) {
        super(context);
    }

    /** Draws the place with this bitmap instead of osmdroid's arrow. */
    public void setDirectionBitmap(Bitmap bitmap) {
        setDirectionArrow(bitmap);
    }
}
