/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): POI search. searchPOIAsyn answers
 * through OnPoiSearchListener.onPoiSearched on the main looper with code 0. The places come from
 * a small table in this file: for each kind (parking, fuel, repair, bank, toilet, sights, food,
 * hotel, service area) a few places at fixed distances and bearings from the searched point. A
 * query matches a kind when its text holds one of the kind's words (or is part of one). Places
 * outside the bound's radius are left out; with distance sorting the nearest come first; the
 * query's page size and page number (0 is the first page) cut the page. Without a bound there is
 * no point to search around, and the answer has no places. The query's category and city are
 * kept only.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /** One kind of place: the words that ask for it and its places. */
    private static final class Kind {
        final String code;
        final String[] words;
        final Place[] places;

        Kind(String code, String[] words, Place... places) {
            this.code = code;
            this.words = words;
            this.places = places;
        }
    }

    /** A place at a distance (metres) and bearing (degrees from north) from the searched point. */
    private static final class Place {
        final String name;
        final int distance;
        final int bearing;
        final boolean hasTel;

        Place(String name, int distance, int bearing, boolean hasTel) {
            this.name = name;
            this.distance = distance;
            this.bearing = bearing;
            this.hasTel = hasTel;
        }
    }

    private static final Kind[] KINDS = {
        new Kind("PARK", new String[] {"停车场", "停车", "parking"},
                new Place("广场地面停车场", 180, 40, false),
                new Place("商场地下停车场", 650, 200, true),
                new Place("立体停车库", 1400, 310, true),
                new Place("换乘停车场", 2600, 120, false)),
        new Kind("FUEL", new String[] {"加油站", "加油", "gas", "fuel", "petrol"},
                new Place("城区加油站", 350, 75, true),
                new Place("环路加油站", 900, 250, true),
                new Place("北站加油站", 1700, 10, false)),
        new Kind("FIX", new String[] {"维修厂", "汽修", "维修", "repair"},
                new Place("汽车维修厂", 500, 150, true),
                new Place("快修中心", 1200, 330, true),
                new Place("轮胎养护店", 1900, 60, false)),
        new Kind("BANK", new String[] {"银行", "bank", "atm"},
                new Place("银行营业厅", 260, 300, true),
                new Place("自助银行", 800, 95, false),
                new Place("银行支行", 1500, 210, true)),
        new Kind("WC", new String[] {"厕所", "公厕", "卫生间", "toilet"},
                new Place("公共厕所", 120, 10, false),
                new Place("公园厕所", 560, 180, false),
                new Place("加油站卫生间", 1100, 270, false)),
        new Kind("SIGHT", new String[] {"景点", "景区", "风景", "sight", "scenic"},
                new Place("城市公园", 900, 45, true),
                new Place("古塔景区", 1800, 225, true)),
        new Kind("FOOD", new String[] {"餐饮", "美食", "餐厅", "饭店", "food", "restaurant"},
                new Place("家常菜馆", 150, 120, true),
                new Place("面馆", 420, 340, false),
                new Place("快餐店", 980, 200, true),
                new Place("火锅店", 1600, 80, true)),
        new Kind("HOTEL", new String[] {"酒店", "宾馆", "旅馆", "hotel"},
                new Place("商务酒店", 300, 260, true),
                new Place("快捷宾馆", 1000, 20, true),
                new Place("度假酒店", 2200, 140, true)),
        new Kind("SERVICE", new String[] {"服务区", "service area"},
                new Place("高速服务区", 1500, 90, true),
                new Place("国道服务区", 4000, 270, false)),
    };

    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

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
        final List<Object[]> found = new ArrayList<Object[]>();
        for (Kind kind : KINDS) {
            if (!matches(kind, query.queryString)) {
                continue;
            }
            for (int i = 0; i < kind.places.length; i++) {
                Place place = kind.places[i];
                if (place.distance <= bound.radiusInMeters) {
                    found.add(new Object[] {place.distance, toItem(kind, i, bound.center)});
                }
            }
        }
        if (bound.distanceSort) {
            Collections.sort(found, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    return Integer.compare((Integer) a[0], (Integer) b[0]);
                }
            });
        }
        int size = Math.max(0, query.pageSize);
        int from = Math.max(0, query.pageNum) * size;
        for (int i = from; i < found.size() && i < from + size; i++) {
            page.add((PoiItem) found.get(i)[1]);
        }
        return page;
    }

    private static boolean matches(Kind kind, String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        String asked = text.trim().toLowerCase(Locale.ROOT);
        for (String word : kind.words) {
            if (asked.contains(word) || word.contains(asked)) {
                return true;
            }
        }
        return false;
    }

    private static PoiItem toItem(Kind kind, int index, LatLonPoint center) {
        Place place = kind.places[index];
        LatLonPoint point = offset(center, place.distance, place.bearing);
        String direction = DIRECTIONS[(int) Math.round(place.bearing / 45.0) % 8];
        String id = String.format(Locale.ROOT, "%s%d@%.4f,%.4f", kind.code, index + 1,
                center.getLatitude(), center.getLongitude());
        String snippet = "搜索点" + direction + "约" + place.distance + "米";
        String tel = place.hasTel ? String.format(Locale.ROOT, "000-0000%03d", index + 1) : "";
        return new PoiItem(id, point, place.name, snippet, tel);
    }

    /** The point the given metres away along the given bearing, on a sphere. */
    private static LatLonPoint offset(LatLonPoint from, double meters, double bearingDegrees) {
        double angle = meters / EARTH_RADIUS_METERS;
        double bearing = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(from.getLatitude());
        double lng1 = Math.toRadians(from.getLongitude());
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                + Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLonPoint(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}
