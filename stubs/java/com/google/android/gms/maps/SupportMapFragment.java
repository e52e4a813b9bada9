/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): the support-library fragment that layouts place with a <fragment> tag. Its view draws a
 * plain background and hands its size and touches to the fragment's one GoogleMap, which
 * getMap returns.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    /**
     * Never null here: the map is made on first call, even before onCreateView. The real getMap
     * returns null while the fragment's view is not yet ready.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), getMap());
        getMap().attachView(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (map != null && view != null) {
            map.detachView(view);
        }
        super.onDestroyView();
    }

    /** The plain map view: a background, its size, and touches for the map. */
    private static final class MapSurface extends View {
        private static final int LAND_COLOUR = 0xFFE8E4DA;

        private final GoogleMap map;
        private final GestureDetector detector;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(LAND_COLOUR);
            setClickable(true);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    MapSurface.this.map.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    MapSurface.this.map.onLongPress(e.getX(), e.getY());
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    MapSurface.this.map.onScroll(e2.getX(), e2.getY(), distanceX, distanceY);
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            map.onViewSized(w, h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && map.onDragTo(event.getX(), event.getY())) {
                return true;
            }
            detector.onTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                map.onGestureEnd();
            }
            return true;
        }
    }
}
