/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the map view. It is a plain Android
 * view group that fills itself with one colour (light for the normal map, dark for satellite) and
 * holds one AMap, which keeps whatever the code hands it. The shown info window's view is its
 * child, placed above its marker, so the window's own buttons take their taps. Its first layout
 * with a size loads the map; onSaveInstanceState keeps the camera and onCreate restores it;
 * onDestroy clears the map, stops its my-location source and drops its pending callbacks. A tap,
 * a long press or a one-finger drag on the view reaches the map's listeners (see AMap).
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "com.amap.api.maps.MapView.latitude";
    private static final String KEY_LONGITUDE = "com.amap.api.maps.MapView.longitude";
    private static final String KEY_ZOOM = "com.amap.api.maps.MapView.zoom";
    private static final int NORMAL_COLOUR = 0xFFF2EFE9;
    private static final int SATELLITE_COLOUR = 0xFF33412F;

    private AMap map;
    private View window;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean longPressed;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            getMap().onLongPress(downX, downY);
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            getMap().setCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                            savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    /**
     * Only sets a flag and draws nothing, whereas the SDK's map view resumes its rendering when
     * this is called.
     */
    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = getMap().getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        resumed = false;
        removeCallbacks(longPress);
        if (map != null) {
            map.destroy();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !destroyed) {
            getMap().viewSized();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (window != null) {
            float[] box = getMap().shownWindowBox();
            window.layout((int) box[0], (int) box[1], (int) box[2], (int) box[3]);
        }
    }

    /** Shows the given info window's view (null: none) in place of the one shown. */
    void setWindow(View next) {
        if (window != null && window != next) {
            removeView(window);
        }
        if (next != null && next != window) {
            if (next.getParent() instanceof ViewGroup) {
                ((ViewGroup) next.getParent()).removeView(next);
            }
            addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        window = next;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map != null && map.isSatellite() ? SATELLITE_COLOUR : NORMAL_COLOUR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed || !isEnabled()) {
            return false;
        }
        // Only a one-finger drag, a tap and a long press are handled here. A second finger starts
        // no pinch zoom, rotation or tilt, which the SDK's map view does while those gestures are
        // enabled.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                longPressed = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !longPressed) {
                    float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                        dragging = true;
                        removeCallbacks(longPress);
                    }
                }
                if (dragging) {
                    getMap().panBy(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (!dragging && !longPressed) {
                    getMap().onTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                return true;
            default:
                return true;
        }
    }
}
