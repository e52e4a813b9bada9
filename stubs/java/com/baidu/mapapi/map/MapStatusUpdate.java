/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a change of where the map looks, made by MapStatusUpdateFactory and applied by
 * BaiduMap.setMapStatus or animateMapStatus. Fitting a box picks the zoom at which the box's
 * Mercator extent just fills the map view, and looks at the box's Mercator middle.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    enum Kind { TARGET, TARGET_ZOOM, BOUNDS, STATUS, ZOOM_BY, ZOOM_TO }

    private final Kind kind;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(Kind kind, LatLng target, float zoom, LatLngBounds bounds) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    boolean fitsBox() {
        return kind == Kind.BOUNDS;
    }

    /** Moves the map's target and zoom as this update says. */
    void applyTo(BaiduMap map) {
        LatLng newTarget = map.target;
        float newZoom = map.zoom;
        switch (kind) {
            case TARGET:
                newTarget = target;
                break;
            case TARGET_ZOOM:
                newTarget = target;
                newZoom = zoom;
                break;
            case STATUS:
                if (target != null) {
                    newTarget = target;
                }
                if (!Float.isNaN(zoom)) {
                    newZoom = zoom;
                }
                break;
            case ZOOM_BY:
                newZoom = map.zoom + zoom;
                break;
            case ZOOM_TO:
                newZoom = zoom;
                break;
            case BOUNDS: {
                double west = Projection.mercatorX(bounds.southwest.longitude);
                double east = Projection.mercatorX(bounds.northeast.longitude);
                double north = Projection.mercatorY(bounds.northeast.latitude);
                double south = Projection.mercatorY(bounds.southwest.latitude);
                newTarget = new LatLng(Projection.latitudeOf((north + south) / 2),
                        Projection.longitudeOf((west + east) / 2));
                int[] size = map.viewSize();
                double unit = Projection.worldSize(0, map.density());
                double dx = Math.abs(east - west) * unit;
                double dy = Math.abs(south - north) * unit;
                double fit = Double.POSITIVE_INFINITY;
                if (dx > 0) {
                    fit = Math.min(fit, Math.log(size[0] / dx) / Math.log(2));
                }
                if (dy > 0) {
                    fit = Math.min(fit, Math.log(size[1] / dy) / Math.log(2));
                }
                // a hair under the exact fit, so that the box's edges stay inside the view
                newZoom = Double.isInfinite(fit) ? map.getMaxZoomLevel()
                        : (float) (fit - 0.001);
                break;
            }
        }
        if (newTarget != null) {
            map.target = newTarget;
        }
        map.zoom = map.clampZoom(newZoom);
    }
}
