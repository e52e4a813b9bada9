/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a camera change that
 * CameraUpdateFactory built and AMap.moveCamera/animateCamera applies to the current camera and
 * view size.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
