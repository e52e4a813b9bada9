/*
 * Draws one drawable icon at a geographic place, sized in dp and turned about that place. The
 * setters only store values. draw reads them all on every frame and converts the place to pixels
 * with the map's current projection, so any change shows on the next redraw.
 */
package com.calsalin.app.car.map.openst;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A pin icon standing on a place of the map, as the centre of a saved circle fence. The icon is a
 * square of size dp; its bottom edge rests on the place, which lies at anchor times its width from
 * its left edge, and it is turned by rotation degrees clockwise about the place.
 */
public class PinOverlay extends Overlay {

    /**
     * Screen density, read once, used to turn size from dp into pixels.
     */
    private final float density;
    private final Point point = new Point();
    private GeoPoint position;
    private Drawable icon;
    private float size;
    private float anchor;
    private float rotation;

    public PinOverlay(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setAnchor(float anchor) {
        this.anchor = anchor;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        // Hides the pin through Overlay's enabled flag instead of keeping a field of its own.
        setEnabled(visible);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn until both a place and an icon have been set.
        if (shadow || position == null || icon == null) {
            return;
        }
        mapView.getProjection().toPixels(position, point);
        // Size 40 at density 2 gives a side of 80; with anchor 0.5, left is 40 px to the left of
        // the place, and the bounds run from 80 px above the place down to it.
        int side = Math.round(size * density);
        int left = point.x - Math.round(anchor * side);
        // Saving and restoring the canvas keeps the rotation from reaching anything drawn after
        // this overlay.
        canvas.save();
        canvas.rotate(rotation, point.x, point.y);
        icon.setBounds(left, point.y - side, left + side, point.y);
        icon.draw(canvas);
        canvas.restore();
    }
}
