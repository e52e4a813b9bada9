/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the map object behind a MapView. It keeps what the code hands it and gives it back:
 * overlays (added in order, removed one by one or all by clear, which also closes the info
 * window), the info window, the phone's position and how it is shown, the map type and traffic
 * switch, the zoom limits, and the status (target and zoom; the map starts over Beijing,
 * 39.915/116.404, at zoom 12, and zoom stays within 3..21 unless the code narrows it).
 * Setting or animating the status applies it at once; the status listener then hears
 * start/change/finish with the new status on the main looper, once per batch of changes, and
 * only after the map view has been laid out (the map "loads" at its first layout with a size,
 * when the loaded callback is called). Taps on the map view reach the marker click listener
 * (the topmost visible marker under the finger) or else the map click listener, with the point
 * under the finger; a long press reaches the long click listener. A drag on it moves the target
 * with the finger, and the status listener hears the new status when the finger lifts, as for a
 * change the code makes. Nothing is rendered from the vendor's data: the map view draws a plain
 * background with the overlays on it.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float LOWEST_ZOOM = 3;
    private static final float HIGHEST_ZOOM = 21;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    LatLng target = new LatLng(39.915, 116.404);
    float zoom = 12;
    private float maxZoom = HIGHEST_ZOOM;
    private float minZoom = LOWEST_ZOOM;

    final List<Overlay> overlays = new ArrayList<Overlay>();
    InfoWindow infoWindow;
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    MyLocationConfiguration myLocationConfiguration;
    int mapType = MAP_TYPE_NORMAL;
    boolean trafficEnabled;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    private boolean loaded;
    private boolean destroyed;
    private boolean statusNoticeDue;
    private boolean statusNoticePosted;
    private boolean panned;
    private MapStatusUpdate fittedBeforeLayout;

    BaiduMap(MapView view) {
        this.view = view;
    }

    // ---- status ----

    public MapStatus getMapStatus() {
        Projection projection = getProjection();
        int[] size = viewSize();
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(size[0], size[1]));
        LatLngBounds bound = new LatLngBounds.Builder()
                .include(new LatLng(topLeft.latitude, clampLongitude(topLeft.longitude)))
                .include(new LatLng(bottomRight.latitude, clampLongitude(bottomRight.longitude)))
                .build();
        return new MapStatus(target, zoom, bound);
    }

    public void setMapStatus(MapStatusUpdate update) {
        apply(update);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        apply(update);
    }

    public Projection getProjection() {
        int[] size = viewSize();
        return new Projection(target, zoom, size[0], size[1], density());
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        if (max < min) {
            return;
        }
        maxZoom = Math.min(HIGHEST_ZOOM, max);
        minZoom = Math.max(LOWEST_ZOOM, min);
        float clamped = clampZoom(zoom);
        if (clamped != zoom) {
            zoom = clamped;
            statusChanged();
        }
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    // ---- overlays ----

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            return null;
        }
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        overlaysChanged();
        return overlay;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        infoWindow = null;
        view.infoWindowChanged();
        overlaysChanged();
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        view.infoWindowChanged();
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            infoWindow = null;
            view.infoWindowChanged();
        }
    }

    // ---- my location, look ----

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        overlaysChanged();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        overlaysChanged();
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
        overlaysChanged();
    }

    public void setMapType(int type) {
        mapType = type;
        overlaysChanged();
    }

    public void setTrafficEnabled(boolean enabled) {
        // The switch is only recorded and no traffic is drawn. The real map lays live traffic
        // conditions over the roads when this is on.
        trafficEnabled = enabled;
    }

    // ---- listeners ----

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /** Called once, when the map view is first laid out with a size. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Kept; the stand-in map view does not drag markers. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    // ---- inside the stand-in ----

    private void apply(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        update.applyTo(this);
        // A box fitted before the view has its size was fitted to the screen's size; it is
        // fitted again to the view's size when the view is laid out.
        fittedBeforeLayout = !loaded && update.fitsBox() ? update : null;
        statusChanged();
    }

    private void statusChanged() {
        view.statusChanged();
        statusNoticeDue = true;
        postStatusNotice();
    }

    private void postStatusNotice() {
        if (!loaded || destroyed || !statusNoticeDue || statusNoticePosted) {
            return;
        }
        statusNoticePosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusNoticePosted = false;
                if (destroyed || !statusNoticeDue) {
                    return;
                }
                statusNoticeDue = false;
                OnMapStatusChangeListener listener = statusChangeListener;
                if (listener != null) {
                    MapStatus status = getMapStatus();
                    listener.onMapStatusChangeStart(status);
                    listener.onMapStatusChange(status);
                    listener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    /** The map view has its first size: the map is loaded. */
    void viewLaidOut() {
        if (loaded || destroyed) {
            return;
        }
        loaded = true;
        if (fittedBeforeLayout != null) {
            fittedBeforeLayout.applyTo(this);
            fittedBeforeLayout = null;
            view.statusChanged();
            statusNoticeDue = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (mapLoadedCallback != null) {
                    mapLoadedCallback.onMapLoaded();
                }
                postStatusNotice();
            }
        });
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    void tapped(float x, float y) {
        if (destroyed) {
            return;
        }
        Marker marker = view.markerAt(x, y);
        if (marker != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
            return;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(
                    getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    /** A drag moved the finger back by (distanceX, distanceY) pixels: the map follows it. */
    void panBy(float distanceX, float distanceY) {
        if (destroyed) {
            return;
        }
        int[] size = viewSize();
        target = getProjection().fromScreenLocation(new Point(Math.round(size[0] / 2f + distanceX),
                Math.round(size[1] / 2f + distanceY)));
        panned = true;
        view.statusChanged();
    }

    /** The finger lifted: a pan is reported like any change of the status. */
    void panEnded() {
        if (panned) {
            panned = false;
            statusNoticeDue = true;
            postStatusNotice();
        }
    }

    void longPressed(float x, float y) {
        if (!destroyed && mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(
                    getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void removeOverlay(Overlay overlay) {
        if (overlays.remove(overlay)) {
            overlay.map = null;
            overlaysChanged();
        }
    }

    void overlaysChanged() {
        view.invalidate();
    }

    float clampZoom(float z) {
        if (Float.isNaN(z)) {
            return zoom;
        }
        return Math.max(minZoom, Math.min(maxZoom, z));
    }

    /** The map view's size, or the screen's while the view has none yet. */
    int[] viewSize() {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[] {view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return new int[] {Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels)};
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static double clampLongitude(double longitude) {
        return Math.max(-180, Math.min(180, longitude));
    }
}
