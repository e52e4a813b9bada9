/*
 * Call init once with the map and offset, and setMarkerWithInfoWindow whenever a window opens;
 * until both are done, every touch goes straight to the map. The routing happens in
 * dispatchTouchEvent, so the window's view sees each event before the map does.
 */
package com.calsalin.app.car.map.google;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The layout around the Google map fragment of the monitor. The map shows an info window as a
 * picture of its view, so the views in it get no touches of their own. While the window of the
 * marker set here is open, this layout hands each touch, moved into the window's coordinates, to
 * the window's view first, so the touch listeners on its buttons see presses and taps; a touch
 * that no view there takes goes on to the map.
 * <p>
 * The window stands centred above the marker's anchor, its bottom edge bottomOffsetPixels above
 * the anchor.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;
    private int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param bottomOffsetPixels the distance from the marker's anchor up to the window's bottom
     *                           edge, e.g. half the icon's height for an icon anchored at its centre
     */
    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    /** The marker whose window is (about to be) open, and the view that window shows. */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // isInfoWindowShown is checked on every event, so once the window closes a leftover marker
        // reference only sends touches on to the map.
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // The window is never attached here, so it is measured and laid out at its own size
            // whenever its content asked for a new layout, as the map does before drawing it.
            if (infoWindow.isLayoutRequested()) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                infoWindow.measure(unspecified, unspecified);
                infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
            }
            // The map view fills this layout, so the anchor's screen point is in this layout's
            // coordinates.
            Point anchor = map.getProjection().toScreenLocation(marker.getPosition());
            // A shifted copy is used, so ev stays unchanged for super if the window does not take
            // the touch.
            MotionEvent copy = MotionEvent.obtain(ev);
            // The window's left edge lies at anchor.x - width/2 and its top at anchor.y -
            // bottomOffset - height, and subtracting these gives window coordinates; e.g. anchor
            // (500, 800), a 200 by 100 window and offset 30 turn a touch at (450, 700) into (50,
            // 30).
            copy.offsetLocation(-anchor.x + infoWindow.getWidth() / 2,
                    -anchor.y + infoWindow.getHeight() + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(copy);
            // The copy was obtained here, so it is recycled here.
            copy.recycle();
        }
        // super runs only when the window did not handle the touch, so a press on a window button
        // does not also pan the map.
        return handled || super.dispatchTouchEvent(ev);
    }
}
