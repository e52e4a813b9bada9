/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the changes of map status that the code asks for.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newLatLng(LatLng target) {
        return target == null ? null
                : new MapStatusUpdate(MapStatusUpdate.Kind.TARGET, target, 0, null);
    }

    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
        return target == null ? null
                : new MapStatusUpdate(MapStatusUpdate.Kind.TARGET_ZOOM, target, zoom, null);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return bounds == null ? null
                : new MapStatusUpdate(MapStatusUpdate.Kind.BOUNDS, null, 0, bounds);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return status == null ? null
                : new MapStatusUpdate(MapStatusUpdate.Kind.STATUS, status.target, status.zoom,
                        null);
    }

    public static MapStatusUpdate zoomIn() {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_BY, null, 1, null);
    }

    public static MapStatusUpdate zoomOut() {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_BY, null, -1, null);
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(MapStatusUpdate.Kind.ZOOM_TO, null, zoom, null);
    }
}
