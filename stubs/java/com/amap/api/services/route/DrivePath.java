/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a driving path. Without a road
 * network the stand-in's path is the straight line from start to end; it keeps that line's
 * length in metres.
 */
package com.amap.api.services.route;

public class DrivePath {
    private final float distance;

    DrivePath(float distance) {
        this.distance = distance;
    }
}
