/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): an icon for a marker. The stand-in
 * map draws no icons; the descriptor keeps what it was made from (a resource id, a bitmap or a
 * view).
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    private final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor(" + source + ")";
    }
}
