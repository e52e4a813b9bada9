/*
 * Draws a set of vehicle markers as one overlay and folds markers that crowd each other on screen
 * into counted group icons. Markers are handed in through add, which marks the grouping as stale.
 * Before painting, draw rebuilds the groups through group whenever the zoom differs from the one
 * they were built at. The tap handler walks the same groups in reverse order, so it sees exactly
 * what was last drawn. The two scratch Points are shared by group, draw and the tap handler.
 */
package com.calsalin.app.car.map.openst;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * Many vehicle markers on an osmdroid map, grouped by their places on the screen. Each marker not
 * yet in a group starts one and takes every other free marker within RADIUS_DP of it; a group of
 * one is drawn as its marker, a larger group as the icon with the count of its markers, at the
 * place of its first marker. The groups are made again when the zoom level changes or a marker is
 * added. A tap on a lone marker goes to that marker's click listener; a tap on a group icon
 * centres the map there and zooms in one level.
 */
public class OpenStClusterOverlay extends Overlay {

    /**
     * Group reach in density-independent pixels; at a density of 2 it becomes 100 screen pixels.
     */
    private static final int RADIUS_DP = 50;

    /** Where the place lies on the group icon, from its top, as a fraction of its height. */
    public float iconAnchorV = 0.5f;
    /** Where the count's centre lies on the group icon, as fractions of its width and height. */
    public float textAnchorU = 0.5f;
    public float textAnchorV = 0.5f;

    /**
     * Every marker added, in the order added; a marker's place in this list decides whether it
     * starts a group or joins one.
     */
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Groups built at the zoom stored in groupedZoom; each holds at least one marker, and its
     * first marker is the one that started it.
     */
    private final ArrayList<ArrayList<Marker>> groups = new ArrayList<ArrayList<Marker>>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radiusPx;
    /**
     * Scratch points reused for every projection, so drawing allocates no Point per marker.
     */
    private final Point point = new Point();
    private final Point other = new Point();
    private Bitmap icon;
    /**
     * Zoom the groups were built for; -1 forces a rebuild at the next draw.
     */
    private int groupedZoom = -1;

    public OpenStClusterOverlay(Context context) {
        super(context);
        // Converts the reach from dp to pixels once, using the density of the context given here.
        radiusPx = Math.round(RADIUS_DP * context.getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /** The paint of the count drawn on a group icon. */
    public Paint getTextPaint() {
        return textPaint;
    }

    public void add(Marker marker) {
        markers.add(marker);
        // The new marker is in no group yet, so the next draw must regroup.
        groupedZoom = -1;
    }

    private void group(MapView mapView) {
        groups.clear();
        // The limit is compared with squared pixel distances, so no square root is needed; long
        // keeps the product from overflowing.
        long limit = (long) radiusPx * radiusPx;
        // Markers leave this working copy as they join a group, so each marker ends up in exactly
        // one group.
        ArrayList<Marker> free = new ArrayList<Marker>(markers);
        while (!free.isEmpty()) {
            Marker first = free.remove(0);
            ArrayList<Marker> group = new ArrayList<Marker>();
            group.add(first);
            mapView.getProjection().toPixels(first.getPosition(), point);
            // i advances only when nothing was removed, because a removal shifts the next marker
            // into slot i.
            for (int i = 0; i < free.size(); ) {
                mapView.getProjection().toPixels(free.get(i).getPosition(), other);
                long dx = other.x - point.x;
                long dy = other.y - point.y;
                // Distance is measured from the first marker only, so two members of one group can
                // be up to twice the reach apart.
                if (dx * dx + dy * dy <= limit) {
                    group.add(free.remove(i));
                } else {
                    i++;
                }
            }
            groups.add(group);
        }
        groupedZoom = mapView.getZoomLevel();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        if (groupedZoom != mapView.getZoomLevel()) {
            group(mapView);
        }
        for (ArrayList<Marker> group : groups) {
            // Without an icon a group cannot be drawn as one, so every member is drawn as its own
            // marker; the tap handler follows the same rule.
            if (group.size() == 1 || icon == null) {
                for (Marker marker : group) {
                    marker.draw(canvas, mapView, false);
                }
                continue;
            }
            mapView.getProjection().toPixels(group.get(0).getPosition(), point);
            // The icon is centred horizontally on the first marker's point, and iconAnchorV places
            // it vertically: 0.5 on a 60 px icon puts its top 30 px above the point.
            float left = point.x - icon.getWidth() / 2f;
            float top = point.y - iconAnchorV * icon.getHeight();
            canvas.drawBitmap(icon, left, top, null);
            // The text is drawn from its baseline, so it is moved down by half its height.
            float textHeight = textPaint.descent() + textPaint.ascent();
            // With an ascent of -30 and a descent of 8, textHeight is -22, so the baseline drops
            // 11 px below the anchor.
            canvas.drawText(String.valueOf(group.size()), left + textAnchorU * icon.getWidth(),
                    top + textAnchorV * icon.getHeight() - textHeight / 2, textPaint);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // The last drawn is on top, so it is asked first.
        for (int g = groups.size() - 1; g >= 0; g--) {
            ArrayList<Marker> group = groups.get(g);
            // Each lone marker decides for itself whether the tap hit it; the first marker to
            // accept the tap ends the search.
            if (group.size() == 1 || icon == null) {
                for (int i = group.size() - 1; i >= 0; i--) {
                    if (group.get(i).onSingleTapConfirmed(event, mapView)) {
                        return true;
                    }
                }
                continue;
            }
            mapView.getProjection().toPixels(group.get(0).getPosition(), point);
            // This is the same rectangle that draw computes, so the tap area matches the icon on
            // screen.
            float left = point.x - icon.getWidth() / 2f;
            float top = point.y - iconAnchorV * icon.getHeight();
            if (event.getX() >= left && event.getX() <= left + icon.getWidth()
                    && event.getY() >= top && event.getY() <= top + icon.getHeight()) {
                // Centring on the first marker before zooming keeps the group in view; the new
                // zoom then triggers a regroup at the next draw.
                mapView.getController().setCenter(group.get(0).getPosition());
                mapView.getController().zoomIn();
                return true;
            }
        }
        // No group or marker took the tap, so other overlays may handle it.
        return false;
    }

    @Override
    public void onDetach(MapView mapView) {
        // Passes the detach on to every marker, whether it was last drawn alone or inside a group.
        for (Marker marker : markers) {
            marker.onDetach(mapView);
        }
    }
}
