/*
 * Stand-in for the place data behind the map SDKs' interest-point searches (Baidu PoiSearch, AMap
 * PoiSearch, TencentSearch: the vendors' cloud, not served). A small table of named places, each
 * of one kind (the categories the app searches: 停车场, 加油站, 维修厂, 银行, 厕所, 景点, 餐饮,
 * 酒店, 服务区) at its own coordinates around Shenzhen, where the stand-in server's vehicles are:
 * Shekou, Nanshan, Bao'an and Futian. A keyword matches a place when it holds the place's kind or
 * is part of its kind or name. Searches far from these places find none.
 */
package com.calsalin.stubplaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    /** One place of the table; id is its row, which stays the same from search to search. */
    public static final class Place {
        public final String id;
        public final String kind;
        public final String name;
        public final String address;
        public final String phone;
        public final double lat;
        public final double lng;

        Place(String id, String kind, String name, String address, String phone, double lat, double lng) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.address = address;
            this.phone = phone;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final Place[] TABLE = {
        // Shekou, round the stopped car 粤B·7L30C (22.4835, 113.915)
        new Place("P01", "停车场", "海上世界停车场", "南山区望海路", "0755-00001001", 22.4843, 113.9160),
        new Place("P02", "停车场", "海上世界地面停车场", "南山区兴华路", null, 22.4826, 113.9141),
        new Place("P03", "停车场", "蛇口港停车场", "南山区港湾大道", "0755-00001002", 22.4800, 113.9110),
        new Place("P04", "加油站", "蛇口加油站", "南山区工业八路", "0755-00002001", 22.4878, 113.9205),
        new Place("P05", "维修厂", "蛇口汽车维修厂", "南山区工业七路", "0755-00003001", 22.4889, 113.9105),
        new Place("P06", "银行", "蛇口支行", "南山区太子路", "0755-00004001", 22.4862, 113.9176),
        new Place("P07", "厕所", "海上世界公厕", "南山区望海路", null, 22.4830, 113.9125),
        new Place("P08", "景点", "海上世界", "南山区望海路", "0755-00006001", 22.4850, 113.9128),
        new Place("P09", "餐饮", "海上世界美食街", "南山区兴华路", null, 22.4858, 113.9150),
        new Place("P10", "酒店", "蛇口港湾酒店", "南山区港湾大道", "0755-00008001", 22.4815, 113.9172),
        // Nanshan: the science park, where the phone is, and the running car's round
        new Place("P11", "停车场", "科技园停车场", "南山区科苑路", "0755-00001003", 22.5425, 113.9468),
        new Place("P12", "停车场", "深圳湾公园停车场", "南山区滨海大道", null, 22.5152, 113.9480),
        new Place("P13", "加油站", "科技园加油站", "南山区高新南一道", "0755-00002002", 22.5380, 113.9530),
        new Place("P14", "加油站", "沙河西路加油站", "南山区沙河西路", "0755-00002003", 22.5210, 113.9660),
        new Place("P15", "维修厂", "南山汽车维修厂", "南山区南海大道", "0755-00003002", 22.5330, 113.9365),
        new Place("P16", "银行", "科技园支行", "南山区科苑路", "0755-00004002", 22.5405, 113.9445),
        new Place("P17", "厕所", "深圳湾公园公厕", "南山区滨海大道", null, 22.5160, 113.9505),
        new Place("P18", "景点", "深圳湾公园", "南山区滨海大道", null, 22.5170, 113.9490),
        new Place("P19", "餐饮", "科技园餐厅", "南山区科苑路", "0755-00007001", 22.5440, 113.9420),
        new Place("P20", "酒店", "科技园酒店", "南山区高新南一道", "0755-00008002", 22.5415, 113.9488),
        // Bao'an, round the fleet's trucks
        new Place("P21", "停车场", "机场货运区停车场", "宝安区机场南路", "0755-00001004", 22.6410, 113.8165),
        new Place("P22", "加油站", "机场加油站", "宝安区机场南路", "0755-00002004", 22.6372, 113.8190),
        new Place("P23", "维修厂", "宝安货车维修厂", "宝安区福永大道", "0755-00003003", 22.6430, 113.8120),
        new Place("P24", "服务区", "沿江高速服务区", "宝安区沿江高速", "0755-00009001", 22.6650, 113.8200),
        new Place("P25", "停车场", "前海停车场", "南山区前海路", null, 22.5340, 113.8985),
        new Place("P26", "餐饮", "机场餐厅", "宝安区机场南路", null, 22.6385, 113.8130),
        // Futian and Longhua
        new Place("P27", "停车场", "华强北停车场", "福田区华强北路", "0755-00001005", 22.5455, 114.0870),
        new Place("P28", "加油站", "深南大道加油站", "福田区深南中路", "0755-00002005", 22.5420, 114.0800),
        new Place("P29", "银行", "华强北支行", "福田区华强北路", "0755-00004003", 22.5462, 114.0845),
        new Place("P30", "酒店", "华强北酒店", "福田区华强北路", "0755-00008003", 22.5440, 114.0880),
        new Place("P31", "服务区", "机荷高速服务区", "龙华区机荷高速", null, 22.6120, 114.0300),
    };

    private Places() {
    }

    /** The places of the keyword within radius metres of the point, nearest first. */
    public static List<Place> around(String keyword, double lat, double lng, double radius) {
        List<Place> found = new ArrayList<Place>();
        for (Place place : TABLE) {
            if (matches(place, keyword) && metres(lat, lng, place.lat, place.lng) <= radius) {
                found.add(place);
            }
        }
        return nearestFirst(found, lat, lng);
    }

    /** The places of the keyword inside the box (edges included), nearest its middle first. */
    public static List<Place> inBox(String keyword, double south, double west, double north, double east) {
        List<Place> found = new ArrayList<Place>();
        for (Place place : TABLE) {
            if (matches(place, keyword) && place.lat >= south && place.lat <= north
                    && place.lng >= west && place.lng <= east) {
                found.add(place);
            }
        }
        return nearestFirst(found, (south + north) / 2, (west + east) / 2);
    }

    /** The distance in metres between two points on the sphere (haversine). */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private static boolean matches(Place place, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return false;
        }
        String key = keyword.trim();
        return key.contains(place.kind) || place.kind.contains(key) || place.name.contains(key);
    }

    private static List<Place> nearestFirst(List<Place> places, final double lat, final double lng) {
        Collections.sort(places, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(metres(lat, lng, a.lat, a.lng), metres(lat, lng, b.lat, b.lng));
            }
        });
        return places;
    }
}
