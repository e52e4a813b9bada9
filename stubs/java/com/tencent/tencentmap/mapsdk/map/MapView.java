/*
 * Stand-in for the Tencent raster map SDK's MapView (the SDK is not served: its view draws tiles
 * that a renderer fetches from the vendor's cloud). A real Android view: it draws a plain
 * background, holds the one TencentMap that getMap() returns, shows the current info window as a
 * child placed above its marker, and turns taps, long presses and drags on it into the map's
 * clicks, marker drags and pans. The lifecycle calls are bookkeeping; onDestroy stops every
 * callback the map still had to make.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends FrameLayout {
    private final TencentMap map;
    private final UiSettings uiSettings = new UiSettings();
    private final int touchSlop;
    private final float hitRadius;

    private boolean resumed;
    private boolean stopped;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private Marker downMarker;
    private boolean panning;
    private boolean dragging;
    private boolean longPressed;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (downMarker != null && downMarker.isDraggable()) {
                dragging = true;
                map.dragStart(downMarker);
            } else {
                map.longPress(downX, downY);
            }
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new TencentMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        hitRadius = 28 * context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    public TencentMap getMap() {
        return map;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return map.projection();
    }

    public void onResume() {
        resumed = true;
        stopped = false;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        resumed = false;
        stopped = true;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
        removeCallbacks(longPress);
        map.onViewDestroyed();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !destroyed) {
            map.onViewSized();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.layoutInfoWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.backgroundColor());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                downMarker = map.markerAt(x, y, hitRadius);
                panning = false;
                dragging = false;
                longPressed = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && !dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    removeCallbacks(longPress);
                    panning = true;
                }
                if (dragging) {
                    map.dragTo(downMarker, x, y);
                } else if (panning) {
                    map.panBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragging) {
                    map.dragEnd(downMarker);
                } else if (panning) {
                    map.panEnded();
                } else if (!longPressed) {
                    map.tap(x, y, hitRadius);
                }
                endGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragging) {
                    map.dragEnd(downMarker);
                } else if (panning) {
                    map.panEnded();
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void endGesture() {
        downMarker = null;
        panning = false;
        dragging = false;
    }
}
