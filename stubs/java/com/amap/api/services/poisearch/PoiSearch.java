/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): POI search. searchPOIAsyn answers
 * through OnPoiSearchListener.onPoiSearched on the main looper with code 0: the places of the
 * query's text within the bound's radius, from the shared table of places around Shenzhen
 * (com.calsalin.stubplaces.Places), nearest first (the bound's distance-sort flag is kept only),
 * cut by the query's page size and page number (0 is the first page); each item's snippet is its
 * address. Without a bound there is no point to search around, and the answer has no places.
 * The query's category and city are kept only.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.calsalin.stubplaces.Places;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String query, String category, String city) {
            this.queryString = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int size) {
            this.pageSize = size;
        }

        public void setPageNum(int num) {
            this.pageNum = num;
        }

        public String getQueryString() {
            return queryString;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.distanceSort = isDistanceSort;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final Query asked = query;
        final SearchBound around = bound;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnPoiSearchListener target = listener;
                if (target != null) {
                    target.onPoiSearched(new PoiResult(asked, search(asked, around)), 0);
                }
            }
        });
    }

    private static ArrayList<PoiItem> search(Query query, SearchBound bound) {
        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        if (query == null || bound == null || bound.center == null) {
            return page;
        }
        List<Places.Place> found = Places.around(query.queryString, bound.center.getLatitude(),
                bound.center.getLongitude(), bound.radiusInMeters);
        int size = Math.max(0, query.pageSize);
        int from = Math.max(0, query.pageNum) * size;
        for (int i = from; i < found.size() && i < from + size; i++) {
            Places.Place place = found.get(i);
            page.add(new PoiItem(place.id, new LatLonPoint(place.lat, place.lng), place.name,
                    place.address, place.phone == null ? "" : place.phone));
        }
        return page;
    }
}
