/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): route planning. calculateDriveRouteAsyn
 * answers through OnRouteSearchListener.onDriveRouteSearched on the main looper: code 0 with one
 * straight DrivePath from start to end (its distance by the haversine formula), or no result and
 * code ERROR_INVALID_PARAMS when the query lacks a start or an end. Mode, pass-by points and
 * avoided areas and roads are kept only: there is no road network to plan on.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class RouteSearch {
    private static final int ERROR_INVALID_PARAMS = -1;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidPolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnRouteSearchListener target = listener;
                if (target == null) {
                    return;
                }
                FromAndTo ends = query == null ? null : query.fromAndTo;
                if (ends == null || ends.from == null || ends.to == null) {
                    target.onDriveRouteSearched(null, ERROR_INVALID_PARAMS);
                    return;
                }
                float distance = AMapUtils.calculateLineDistance(
                        new LatLng(ends.from.getLatitude(), ends.from.getLongitude()),
                        new LatLng(ends.to.getLatitude(), ends.to.getLongitude()));
                List<DrivePath> paths = Collections.singletonList(new DrivePath(distance));
                target.onDriveRouteSearched(new DriveRouteResult(ends.from, ends.to, paths), 0);
            }
        });
    }
}
