/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the helper that holds a POI search's
 * places for a map. It keeps the map and the places and hands a place back by index; it puts
 * nothing on the map by itself.
 */
package com.amap.api.maps.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
    private final AMap map;
    private final List<PoiItem> pois;

    public PoiOverlay(AMap map, List<PoiItem> pois) {
        this.map = map;
        this.pois = new ArrayList<PoiItem>(pois);
    }

    public PoiItem getPoiItem(int index) {
        if (index < 0 || index >= pois.size()) {
            return null;
        }
        return pois.get(index);
    }
}
