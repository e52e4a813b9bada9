/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the map view. Its first child is a GLSurfaceView, where the vendor's renderer would
 * draw; nothing renders into it here, so it stays hidden, and the view itself draws a plain
 * light background (grey-green for the satellite type) with the overlays of its BaiduMap
 * projected onto it: polygons and circles filled and outlined, lines, marker icons (a dot when an
 * icon has no picture) turned by their rotation, and the phone's position as a blue dot. The
 * info window's view is added as a child and placed centred above its point. A tap or a long
 * press is passed to the map's listeners; a one-finger drag pans the map. The scale and zoom
 * control settings are only kept.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private static final int NORMAL_BACKGROUND = 0xFFF2EFE9;
    private static final int SATELLITE_BACKGROUND = 0xFFDCE3D3;

    private final BaiduMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View shownInfoView;
    private boolean scaleControlShown = true;
    private boolean zoomControlsShown = true;
    private Point scaleControlPosition;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new BaiduMap(this);
        GLSurfaceView surface = new GLSurfaceView(context);
        surface.setVisibility(View.INVISIBLE);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        // Only taps, long presses and one-finger drags are recognised here. The SDK's map view
        // also zooms on a pinch and rotates on a two-finger turn by default.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tapped(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPressed(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.panBy(distanceX, distanceY);
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public void setScaleControlPosition(Point position) {
        scaleControlPosition = position;
    }

    /**
     * Does nothing in this stub. The SDK's MapView resumes its map rendering here, which is why it
     * is meant to be called from the activity's onResume.
     */
    public void onResume() {
    }

    /**
     * Does nothing in this stub. The SDK's MapView pauses its map rendering here.
     */
    public void onPause() {
    }

    /** The map stops: no more callbacks reach the code. */
    public void onDestroy() {
        map.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            map.panEnded();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeInfoWindow();
        if (getWidth() > 0 && getHeight() > 0) {
            map.viewLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE
                ? SATELLITE_BACKGROUND : NORMAL_BACKGROUND);
        Projection projection = map.getProjection();
        for (Overlay overlay : drawOrder()) {
            if (!overlay.visible) {
                continue;
            }
            if (overlay instanceof Polygon) {
                drawPolygon(canvas, projection, (Polygon) overlay);
            } else if (overlay instanceof Circle) {
                drawCircle(canvas, projection, (Circle) overlay);
            } else if (overlay instanceof Polyline) {
                drawPolyline(canvas, projection, (Polyline) overlay);
            } else if (overlay instanceof Marker) {
                drawMarker(canvas, projection, (Marker) overlay);
            }
        }
        MyLocationData me = map.myLocationData;
        if (map.myLocationEnabled && me != null) {
            Point p = projection.toScreenLocation(new LatLng(me.latitude, me.longitude));
            float density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x332A7FFF);
            canvas.drawCircle(p.x, p.y, Math.max(12 * density,
                    projection.metersToEquatorPixels(me.accuracy)), paint);
            paint.setColor(0xFF2A7FFF);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
    }

    // ---- inside the stand-in ----

    void statusChanged() {
        if (shownInfoView != null) {
            placeInfoWindow();
            requestLayout();
        }
        invalidate();
    }

    void infoWindowChanged() {
        InfoWindow window = map.infoWindow;
        View wanted = window == null ? null : window.view;
        if (shownInfoView != null && shownInfoView != wanted) {
            removeView(shownInfoView);
            shownInfoView = null;
        }
        if (wanted != null && shownInfoView == null) {
            if (wanted.getParent() instanceof ViewGroup) {
                ((ViewGroup) wanted.getParent()).removeView(wanted);
            }
            addView(wanted, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            shownInfoView = wanted;
        }
        requestLayout();
        invalidate();
    }

    private void placeInfoWindow() {
        InfoWindow window = map.infoWindow;
        if (window == null || shownInfoView == null || window.position == null) {
            return;
        }
        Point p = map.getProjection().toScreenLocation(window.position);
        int w = shownInfoView.getMeasuredWidth();
        int h = shownInfoView.getMeasuredHeight();
        int left = p.x - w / 2;
        int bottom = p.y + window.yOffset;
        shownInfoView.layout(left, bottom - h, left + w, bottom);
    }

    /** The topmost visible marker whose icon (or dot) covers the point, or null. */
    Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Overlay> order = drawOrder();
        float slop = 8 * getResources().getDisplayMetrics().density;
        for (int i = order.size() - 1; i >= 0; i--) {
            Overlay overlay = order.get(i);
            if (!(overlay instanceof Marker) || !overlay.visible) {
                continue;
            }
            Marker marker = (Marker) overlay;
            Point p = projection.toScreenLocation(marker.position);
            float[] box = markerBox(marker, p);
            if (x >= box[0] - slop && x <= box[2] + slop && y >= box[1] - slop
                    && y <= box[3] + slop) {
                return marker;
            }
        }
        return null;
    }

    private List<Overlay> drawOrder() {
        List<Overlay> order = new ArrayList<Overlay>(map.overlays);
        Collections.sort(order, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        return order;
    }

    /** left, top, right, bottom of the marker's unturned icon. */
    private float[] markerBox(Marker marker, Point p) {
        Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getContext());
        if (icon == null || icon.isRecycled()) {
            float r = 6 * getResources().getDisplayMetrics().density;
            return new float[] {p.x - r, p.y - r, p.x + r, p.y + r};
        }
        float left = p.x - marker.anchorX * icon.getWidth();
        float top = p.y - marker.anchorY * icon.getHeight();
        return new float[] {left, top, left + icon.getWidth(), top + icon.getHeight()};
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        Point p = projection.toScreenLocation(marker.position);
        Bitmap icon = marker.icon == null ? null : marker.icon.bitmap(getContext());
        if (icon == null || icon.isRecycled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(p.x, p.y, 6 * getResources().getDisplayMetrics().density, paint);
            return;
        }
        canvas.save();
        canvas.translate(p.x, p.y);
        canvas.rotate(-marker.rotate);
        canvas.drawBitmap(icon, -marker.anchorX * icon.getWidth(),
                -marker.anchorY * icon.getHeight(), null);
        canvas.restore();
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline line) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line.width);
        paint.setColor(line.color);
        canvas.drawPath(path(projection, line.points, false), paint);
    }

    private void drawPolygon(Canvas canvas, Projection projection, Polygon polygon) {
        Path path = path(projection, polygon.points, true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(polygon.fillColor);
        canvas.drawPath(path, paint);
        if (polygon.stroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.stroke.strokeWidth);
            paint.setColor(polygon.stroke.color);
            canvas.drawPath(path, paint);
        }
    }

    private void drawCircle(Canvas canvas, Projection projection, Circle circle) {
        Point p = projection.toScreenLocation(circle.center);
        // metres on the ground at this latitude, as pixels of the Mercator map
        float r = projection.metersToEquatorPixels(circle.radius)
                / (float) Math.cos(Math.toRadians(circle.center.latitude));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.fillColor);
        canvas.drawCircle(p.x, p.y, r, paint);
        if (circle.stroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.stroke.strokeWidth);
            paint.setColor(circle.stroke.color);
            canvas.drawCircle(p.x, p.y, r, paint);
        }
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }
}
