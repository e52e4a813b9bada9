/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a line on the map, drawn by the map view through its points.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    /**
     * The SDK's Polyline has getters and setters for these; this stub has none.
     */
    int width;
    int color;
    List<LatLng> points;

    Polyline() {
    }
}
