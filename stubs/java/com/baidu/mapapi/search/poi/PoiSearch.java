/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): POI search. searchInBound answers through the listener's onGetPoiResult on the main
 * looper. The places come from a small table in this file: for each kind that the app searches
 * (parking, fuel, repair, bank, toilet, sights, food, hotel, service area) a few places at fixed
 * distances (metres) and bearings (degrees from north) from the middle of the searched box. A
 * keyword asks for a kind when it holds one of the kind's words or is part of one (letters in
 * any case). Places outside the box are left out; the rest come nearest first, cut to the asked
 * page of 10. No place, an unknown keyword or no box gives RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    private static final double EARTH_RADIUS = 6378137.0;

    /** A place at a distance and bearing from the searched point. */
    private static final class Place {
        final String name;
        final int distance;
        final int bearing;
        final String address;
        final String phone;

        Place(String name, int distance, int bearing, String address, String phone) {
            this.name = name;
            this.distance = distance;
            this.bearing = bearing;
            this.address = address;
            this.phone = phone;
        }
    }

    /** A kind of place: the words that ask for it and its places, nearest first. */
    private static final class Kind {
        final String[] words;
        final Place[] places;

        Kind(String[] words, Place... places) {
            this.words = words;
            this.places = places;
        }
    }

    private static final Kind[] KINDS = {
        new Kind(new String[] {"停车场", "停车", "parking"},
                new Place("路边停车位", 90, 300, "站前路", null),
                new Place("大厦地下停车场", 260, 35, "中心大道88号", "0000-1001"),
                new Place("公园停车场", 540, 160, "滨河路12号", null),
                new Place("立体停车楼", 1300, 250, "新华路210号", "0000-1002")),
        new Kind(new String[] {"加油站", "加油", "gas", "fuel", "petrol"},
                new Place("城区加油站", 320, 80, "建设路66号", "0000-2001"),
                new Place("环线加油站", 780, 200, "环城西路3号", "0000-2002"),
                new Place("北门加油站", 1600, 350, "北门外大街1号", null)),
        new Kind(new String[] {"维修厂", "维修", "汽修", "修理", "repair"},
                new Place("汽车维修厂", 410, 130, "工业路19号", "0000-3001"),
                new Place("快修养护中心", 690, 300, "长安街南段7号", "0000-3002"),
                new Place("轮胎店", 1200, 45, "和平路101号", null)),
        new Kind(new String[] {"银行", "bank", "atm"},
                new Place("银行营业网点", 180, 220, "中心大道20号", "0000-4001"),
                new Place("自助银行", 430, 20, "人民路5号", null),
                new Place("银行支行", 950, 110, "解放路36号", "0000-4002")),
        new Kind(new String[] {"厕所", "公厕", "卫生间", "toilet", "wc"},
                new Place("公共厕所", 110, 60, "站前路口", null),
                new Place("公园公厕", 500, 170, "滨河公园内", null),
                new Place("广场卫生间", 880, 280, "市民广场东侧", null)),
        new Kind(new String[] {"景点", "景区", "风景", "旅游", "sight", "scenic"},
                new Place("滨河公园", 520, 150, "滨河路", "0000-6001"),
                new Place("古城墙", 1400, 320, "城墙路", "0000-6002")),
        new Kind(new String[] {"美食", "餐饮", "餐厅", "饭店", "food", "restaurant"},
                new Place("家常菜馆", 140, 100, "人民路18号", "0000-7001"),
                new Place("牛肉面馆", 360, 260, "建设路9号", null),
                new Place("快餐店", 620, 10, "中心大道102号", "0000-7002"),
                new Place("火锅店", 1100, 190, "解放路80号", "0000-7003")),
        new Kind(new String[] {"酒店", "宾馆", "旅馆", "住宿", "hotel"},
                new Place("商务酒店", 280, 240, "中心大道56号", "0000-8001"),
                new Place("快捷宾馆", 760, 70, "站前路31号", "0000-8002"),
                new Place("度假酒店", 1900, 140, "湖滨路1号", "0000-8003")),
        new Kind(new String[] {"服务区", "service area"},
                new Place("高速公路服务区", 1500, 90, "高速公路旁", "0000-9001"),
                new Place("国道服务区", 3800, 270, "国道旁", null)),
    };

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
        Kind kind = kindOf(keyword);
        if (bound == null || kind == null || pageNum < 0) {
            return new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        LatLng center = bound.getCenter();
        List<PoiInfo> inside = new ArrayList<PoiInfo>();
        for (Place place : kind.places) {
            LatLng location = offset(center, place.distance, place.bearing);
            if (bound.contains(location)) {
                PoiInfo info = new PoiInfo();
                info.name = place.name;
                info.address = place.address;
                info.phoneNum = place.phone;
                info.location = location;
                inside.add(info);
            }
        }
        int from = pageNum * PoiBoundSearchOption.PAGE_CAPACITY;
        if (from >= inside.size()) {
            return new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
        }
        int to = Math.min(inside.size(), from + PoiBoundSearchOption.PAGE_CAPACITY);
        return new PoiResult(SearchResult.ERRORNO.NO_ERROR,
                new ArrayList<PoiInfo>(inside.subList(from, to)));
    }

    private static Kind kindOf(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return null;
        }
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        for (Kind kind : KINDS) {
            for (String word : kind.words) {
                if (key.contains(word) || word.contains(key)) {
                    return kind;
                }
            }
        }
        return null;
    }

    /** The point the given metres away along the given bearing, on the sphere. */
    private static LatLng offset(LatLng from, double meters, double bearingDegrees) {
        double angle = meters / EARTH_RADIUS;
        double bearing = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(from.latitude);
        double lng1 = Math.toRadians(from.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}
