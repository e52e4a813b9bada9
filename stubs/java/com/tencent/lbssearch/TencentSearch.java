/*
 * Stand-in for the Tencent search SDK's TencentSearch (the SDK is not served: its searches are the
 * vendor's cloud). A keyword search inside a box answers on the main looper, after the call
 * returns, from a small table of places laid around the middle of the box: parking (停车场),
 * fuel (加油站), repair (维修厂), bank (银行), toilet (厕所), sights (景点), food (餐饮),
 * hotel (酒店) and service area (服务区), each a few places at fixed distances east and north of
 * the middle. A keyword picks the kind whose name it equals, holds, or is part of. The places that
 * lie inside the box come back nearest first, one page (page 0 or 1 is the first), each with an
 * address that says where it lies from the middle of the search ("搜索中心东北约 180 米").
 * A keyword of no kind finds nothing (onSuccess with no data); a search with no keyword or no box
 * answers onFailure with status 400. It can be subclassed, as the code does.
 */
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TencentSearch {
    private static final double EARTH_RADIUS = 6371000.0;
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    /** kind, then for each place: name, metres east, metres north of the middle of the search. */
    private static final Object[][] PLACES = {
            {"停车场", "地面停车场", 150, 90, "地下停车库", -220, 160, "立体停车楼", 310, -240,
                    "路边停车位", -120, -380, "商场停车场", 520, 410},
            {"加油站", "城东加油站", 260, 60, "环路加油站", -430, 220, "便民加油站", 120, -510},
            {"维修厂", "汽车维修厂", -180, -140, "快修养护中心", 390, 280, "轮胎修理店", -350, 470},
            {"银行", "银行营业厅", 90, 180, "自助银行", -200, -60, "储蓄所", 330, -320},
            {"厕所", "公共厕所", 60, -110, "公园公厕", -280, 300, "公共卫生间", 410, 150},
            {"景点", "城市公园", -320, -250, "博物馆", 480, 360, "古塔", -540, 510},
            {"餐饮", "家常菜馆", 110, 130, "面馆", -160, 40, "快餐店", 240, -190, "茶餐厅", -90, -300},
            {"酒店", "商务酒店", 200, 250, "快捷酒店", -310, -120, "宾馆", 440, -380},
            {"服务区", "高速服务区", 650, 520, "国道服务区", -700, -480},
    };

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
        this.context = context;
    }

    public void search(final SearchParam param, final HttpResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(param, listener);
            }
        });
    }

    private void answer(SearchParam param, HttpResponseListener listener) {
        String keyword = param.getKeyword();
        SearchParam.Rectangle box = param.getBoundary();
        if (keyword == null || keyword.trim().isEmpty()) {
            listener.onFailure(400, new Header[0], "keyword is required",
                    new IllegalArgumentException("keyword is required"));
            return;
        }
        if (box == null || box.getSouthwest() == null) {
            listener.onFailure(400, new Header[0], "boundary is required",
                    new IllegalArgumentException("boundary is required"));
            return;
        }
        final double middleLat = (box.getSouthwest().lat + box.getNortheast().lat) / 2.0;
        final double middleLng = (box.getSouthwest().lng + box.getNortheast().lng) / 2.0;

        List<SearchResultObject.SearchResultData> found = new ArrayList<SearchResultObject.SearchResultData>();
        final List<Double> distances = new ArrayList<Double>();
        for (int k = 0; k < PLACES.length; k++) {
            Object[] kind = PLACES[k];
            String name = (String) kind[0];
            String word = keyword.trim();
            if (!(word.equals(name) || word.contains(name) || name.contains(word))) {
                continue;
            }
            for (int i = 1; i + 2 < kind.length; i += 3) {
                int east = (Integer) kind[i + 1];
                int north = (Integer) kind[i + 2];
                double lat = middleLat + Math.toDegrees(north / EARTH_RADIUS);
                double lng = middleLng + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(middleLat))));
                if (lat < box.getSouthwest().lat || lat > box.getNortheast().lat
                        || lng < box.getSouthwest().lng || lng > box.getNortheast().lng) {
                    continue;
                }
                SearchResultObject.SearchResultData place = new SearchResultObject.SearchResultData();
                place.id = String.format(Locale.ROOT, "poi-%d-%d-%d-%d", k, i / 3,
                        Math.round(lat * 1e5), Math.round(lng * 1e5));
                place.title = (String) kind[i];
                place.address = where(east, north);
                place.tel = String.format(Locale.ROOT, "400-000-%02d%02d", k + 1, i / 3 + 1);
                place.location = new Location((float) lat, (float) lng);
                found.add(place);
                distances.add(Math.hypot(east, north));
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < found.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });

        int pageSize = param.getPageSize() > 0 ? param.getPageSize() : 10;
        int first = (Math.max(1, param.getPageIndex()) - 1) * pageSize;
        SearchResultObject result = new SearchResultObject();
        for (int n = first; n < order.size() && n < first + pageSize; n++) {
            result.data.add(found.get(order.get(n)));
        }
        listener.onSuccess(200, new Header[0], result);
    }

    /** Where a place lies from the middle of the search, in the words of an address line. */
    private static String where(int east, int north) {
        double bearing = Math.toDegrees(Math.atan2(east, north));
        int sector = (int) Math.round(((bearing + 360.0) % 360.0) / 45.0) % 8;
        long metres = Math.round(Math.hypot(east, north) / 10.0) * 10;
        return "搜索中心" + DIRECTIONS[sector] + "约 " + metres + " 米";
    }
}
