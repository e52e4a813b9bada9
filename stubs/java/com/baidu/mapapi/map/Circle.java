/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a circle on the map, its radius in metres on the ground.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    LatLng center;
    int radius;
    int fillColor;
    Stroke stroke;

    Circle() {
    }
}
