/*
 * Two stacked buttons, + and -, zoom whatever map was last handed to a setMap overload. Each
 * overload wraps one provider's map (Baidu, AMap, Google, osmdroid, Tencent) in a ZoomableMap, so
 * the rest of the class never needs to know the provider. Button enabled states come from
 * updateZoomLevel, which runs when a map is set, on each touch down, after each click and whenever
 * the screen reports a new zoom. Until setMap is called, clicks do nothing and both buttons stay
 * enabled.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

/**
 * Zoom in and zoom out buttons for the map handed to setMap. A button is disabled while the map
 * is at its largest or smallest zoom level.
 */
public class ZoomControlView extends LinearLayout implements View.OnClickListener {

    // What the buttons need from each provider's map.
    private interface ZoomableMap {
        float getZoom();

        float getMaxZoom();

        float getMinZoom();

        void zoomIn();

        void zoomOut();
    }

    private Button zoomInButton;
    private Button zoomOutButton;
    /**
     * Null until setMap; a later setMap replaces it.
     */
    private ZoomableMap map;

    public ZoomControlView(Context context) {
        super(context);
        init(context);
    }

    public ZoomControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * + sits on top and - below it. Both use this view as their click listener, and onClick tells
     * them apart by identity.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        zoomInButton = new Button(context);
        zoomInButton.setText("+");
        zoomInButton.setOnClickListener(this);
        addView(zoomInButton);
        zoomOutButton = new Button(context);
        zoomOutButton.setText("-");
        zoomOutButton.setOnClickListener(this);
        addView(zoomOutButton);
    }

    public void setMap(com.baidu.mapapi.map.MapView mapView) {
        final BaiduMap baiduMap = mapView.getMap();
        setZoomableMap(new ZoomableMap() {
            @Override
            public float getZoom() {
                return baiduMap.getMapStatus().zoom;
            }

            @Override
            public float getMaxZoom() {
                return baiduMap.getMaxZoomLevel();
            }

            @Override
            public float getMinZoom() {
                return baiduMap.getMinZoomLevel();
            }

            @Override
            public void zoomIn() {
                // Baidu, osmdroid and Tencent zoom by their own one-step calls; AMap and Google
                // zoom to the current level plus or minus one.
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            }

            @Override
            public void zoomOut() {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            }
        });
    }

    public void setMap(final AMap aMap) {
        setZoomableMap(new ZoomableMap() {
            @Override
            public float getZoom() {
                return aMap.getCameraPosition().zoom;
            }

            @Override
            public float getMaxZoom() {
                return aMap.getMaxZoomLevel();
            }

            @Override
            public float getMinZoom() {
                return aMap.getMinZoomLevel();
            }

            @Override
            public void zoomIn() {
                // From 12.4 this animates to 13.4; the level is not rounded to a whole number.
                aMap.animateCamera(com.amap.api.maps.CameraUpdateFactory.zoomTo(getZoom() + 1));
            }

            @Override
            public void zoomOut() {
                aMap.animateCamera(com.amap.api.maps.CameraUpdateFactory.zoomTo(getZoom() - 1));
            }
        });
    }

    public void setMap(final GoogleMap googleMap) {
        setZoomableMap(new ZoomableMap() {
            @Override
            public float getZoom() {
                return googleMap.getCameraPosition().zoom;
            }

            @Override
            public float getMaxZoom() {
                return googleMap.getMaxZoomLevel();
            }

            @Override
            public float getMinZoom() {
                return googleMap.getMinZoomLevel();
            }

            @Override
            public void zoomIn() {
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(getZoom() + 1));
            }

            @Override
            public void zoomOut() {
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(getZoom() - 1));
            }
        });
    }

    public void setMap(final org.osmdroid.views.MapView mapView) {
        setZoomableMap(new ZoomableMap() {
            @Override
            public float getZoom() {
                // The level a running zoom animation is heading for.
                return mapView.getZoomLevel(true);
            }

            @Override
            public float getMaxZoom() {
                return mapView.getMaxZoomLevel();
            }

            @Override
            public float getMinZoom() {
                return mapView.getMinZoomLevel();
            }

            @Override
            public void zoomIn() {
                mapView.getController().zoomIn();
            }

            @Override
            public void zoomOut() {
                mapView.getController().zoomOut();
            }
        });
    }

    public void setMap(final TencentMap tencentMap) {
        setZoomableMap(new ZoomableMap() {
            @Override
            public float getZoom() {
                return tencentMap.getZoomLevel();
            }

            @Override
            public float getMaxZoom() {
                return tencentMap.getMaxZoomLevel();
            }

            @Override
            public float getMinZoom() {
                return tencentMap.getMinZoomLevel();
            }

            @Override
            public void zoomIn() {
                tencentMap.zoomIn();
            }

            @Override
            public void zoomOut() {
                tencentMap.zoomOut();
            }
        });
    }

    private void setZoomableMap(ZoomableMap zoomableMap) {
        map = zoomableMap;
        // Sets the buttons for the new map at once, from its current zoom.
        updateZoomLevel(map.getZoom());
    }

    /**
     * Enables each button only while the map can still zoom that way from zoom. The map screens
     * call it when their camera's zoom has changed.
     */
    public void updateZoomLevel(float zoom) {
        if (map == null) {
            return;
        }
        // Strict comparisons: at zoom 19 with a maximum of 19, + is disabled, and - stays enabled
        // as long as the minimum is below 19.
        zoomInButton.setEnabled(zoom < map.getMaxZoom());
        zoomOutButton.setEnabled(zoom > map.getMinZoom());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Not every screen reports pinch zooms, so the buttons are brought up to date with the
        // map before a touch reaches them.
        if (event.getAction() == MotionEvent.ACTION_DOWN && map != null) {
            // Only ACTION_DOWN refreshes, once per gesture. The event is then passed on as usual,
            // so a button disabled here ignores the tap.
            updateZoomLevel(map.getZoom());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (map == null) {
            return;
        }
        // The map animates to the new level; the buttons already show what it will allow there.
        float zoom = map.getZoom();
        if (v == zoomInButton) {
            map.zoomIn();
            // The expected level is clamped to the limits: from 18.5 with a maximum of 19,
            // min(19.5, 19) is 19 and + turns disabled.
            updateZoomLevel(Math.min(zoom + 1, map.getMaxZoom()));
        } else if (v == zoomOutButton) {
            map.zoomOut();
            // Likewise, from 3.5 with a minimum of 3 the expected level is 3, and - turns
            // disabled.
            updateZoomLevel(Math.max(zoom - 1, map.getMinZoom()));
        }
    }
}
