/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): POI search. searchInBound answers through the listener's onGetPoiResult on the main
 * looper with the places of the keyword inside the searched box, from the shared table of places
 * around Shenzhen (com.calsalin.stubplaces.Places), nearest the middle of the box first, cut to
 * the asked page of 10. No place, a keyword of no place or no box gives RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.calsalin.stubplaces.Places;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Starts the search; false when there is no option or no listener to answer. */
    public boolean searchInBound(PoiBoundSearchOption option) {
        if (option == null || listener == null) {
            return false;
        }
        final PoiResult result = find(option.bound, option.keyword, option.pageNum);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    private static PoiResult find(LatLngBounds bound, String keyword, int pageNum) {
        if (bound == null || pageNum < 0) {
            return new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        List<PoiInfo> inside = new ArrayList<PoiInfo>();
        for (Places.Place place : Places.inBox(keyword, bound.southwest.latitude,
                bound.southwest.longitude, bound.northeast.latitude, bound.northeast.longitude)) {
            PoiInfo info = new PoiInfo();
            info.name = place.name;
            info.address = place.address;
            info.phoneNum = place.phone;
            info.location = new LatLng(place.lat, place.lng);
            inside.add(info);
        }
        int from = pageNum * PoiBoundSearchOption.PAGE_CAPACITY;
        if (from >= inside.size()) {
            return new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        int to = Math.min(inside.size(), from + PoiBoundSearchOption.PAGE_CAPACITY);
        return new PoiResult(SearchResult.ERRORNO.NO_ERROR,
                new ArrayList<PoiInfo>(inside.subList(from, to)));
    }
}
