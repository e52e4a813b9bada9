/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): one place that a POI search found in
 * the stand-in's small table of places (see PoiSearch).
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private final String tel;

    /** Made by the stand-in PoiSearch; tel is "" when the place has no number. */
    public PoiItem(String poiId, LatLonPoint point, String title, String snippet, String tel) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.tel = tel;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTel() {
        return tel;
    }

    @Override
    public String toString() {
        return title;
    }
}
