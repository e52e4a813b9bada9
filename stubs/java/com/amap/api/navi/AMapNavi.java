/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the navigation engine, one per
 * process. calculateDriveRoute takes the first start and the first end point and, on the main
 * looper, tells every registered listener onCalculateRouteSuccess when both are real coordinates
 * (the route is the straight line between them), or onCalculateRouteFailure(ERROR_INVALID_POINTS)
 * when a list is empty or a point is out of range. Way points and the strategy are not used:
 * there is no road network. It does not guide.
 */
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
    public static final int DrivingDefault = 0;

    private static final int ERROR_INVALID_POINTS = -1;
    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<AMapNaviListener>();

    private AMapNavi() {
    }

    /**
     * This stub ignores the context and only hands out the single instance, unlike the SDK's
     * engine, which keeps the context to run navigation.
     */
    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** True when the calculation was started; the answer comes through the listeners. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to,
            List<NaviLatLng> wayPoints, int strategy) {
        final NaviLatLng start = from == null || from.isEmpty() ? null : from.get(0);
        final NaviLatLng end = to == null || to.isEmpty() ? null : to.get(0);
        final boolean valid = isCoordinate(start) && isCoordinate(end);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener listener : listeners) {
                    if (valid) {
                        listener.onCalculateRouteSuccess();
                    } else {
                        listener.onCalculateRouteFailure(ERROR_INVALID_POINTS);
                    }
                }
            }
        });
        return true;
    }

    private static boolean isCoordinate(NaviLatLng point) {
        return point != null
                && Math.abs(point.getLatitude()) <= 90 && Math.abs(point.getLongitude()) <= 180;
    }
}
