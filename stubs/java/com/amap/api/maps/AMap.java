/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): the map behind a MapView.
 *
 * It keeps the markers, lines and shapes the code adds, the camera, the map type, the settings
 * and the my-location source, and calls the code's listeners when the code's own calls (or a
 * touch on the view) imply it, always on the main looper:
 * - onMapLoaded once, after the view is first laid out (or at once if the listener is set later);
 * - onCameraChange then onCameraChangeFinish after moveCamera/animateCamera or a pan, once the
 *   map has loaded; changes made in a row are reported once, with the last position. The camera
 *   moves at once: animateCamera does not animate;
 * - LocationSource.activate when a source is set and my-location is on, deactivate when it is
 *   turned off, the source is replaced or the view is destroyed;
 * - InfoWindowAdapter.getInfoWindow (then getInfoContents) each time a marker's window is shown;
 *   one window is shown at a time, its view in the map view above the marker;
 * - a tap on a shown window's view that none of its own views takes calls
 *   OnInfoWindowClickListener; on a visible marker (a 48 dp square placed by the marker's anchor,
 *   topmost zIndex first) OnMarkerClickListener, whose false answer toggles the window; elsewhere
 *   OnMapClickListener; a long press OnMapLongClickListener. Markers are not dragged, so
 *   OnMarkerDragListener is only kept.
 * The zoom range is 3 to 20; before the view has a size the screen's size stands in for it.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int LOCATION_TYPE_LOCATE = 1;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final float MARKER_TOUCH_DP = 48f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapMarker> markers = new ArrayList<MapMarker>();
    private final List<MapPolyline> polylines = new ArrayList<MapPolyline>();
    private final List<MapPolygon> polygons = new ArrayList<MapPolygon>();

    // Until the code moves it, the camera looks at Beijing.
    private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private MapMarker windowMarker;
    private View windowView;

    private MyLocationStyle myLocationStyle;
    private float myLocationRotateAngle;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    view.invalidate();
                }
            };

    private boolean loadPosted;
    private boolean loaded;
    private boolean destroyed;
    private boolean cameraChanged;
    private boolean cameraNoticePosted;

    private final Runnable loadNotice = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            loaded = true;
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
            postCameraNotice();
        }
    };

    private final Runnable cameraNotice = new Runnable() {
        @Override
        public void run() {
            cameraNoticePosted = false;
            if (destroyed || !cameraChanged) {
                return;
            }
            cameraChanged = false;
            CameraPosition position = camera;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // --- listeners ---

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        mapLoadedListener = listener;
        if (loaded && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && mapLoadedListener == listener) {
                        listener.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // --- camera ---

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        int[] size = viewSize();
        setCamera(update.change.apply(camera, size[0], size[1]));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        int[] size = viewSize();
        return new Projection(camera, size[0], size[1]);
    }

    // --- overlays ---

    public final Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        MapPolyline line = new MapPolyline(options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        MapPolygon shape = new MapPolygon(options);
        polygons.add(shape);
        view.invalidate();
        return shape;
    }

    /** Removes every marker, line and shape (and so the shown info window). */
    public void clear() {
        for (MapMarker marker : new ArrayList<MapMarker>(markers)) {
            marker.remove();
        }
        for (MapPolyline line : new ArrayList<MapPolyline>(polylines)) {
            line.remove();
        }
        for (MapPolygon shape : new ArrayList<MapPolygon>(polygons)) {
            shape.remove();
        }
        view.invalidate();
    }

    // --- map type and layers ---

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        // This stub only stores the flag and never reads it, so no traffic is drawn, unlike the
        // AMap SDK, which shows its live traffic layer when this is on.
        trafficEnabled = enabled;
    }

    // --- my location ---

    public void setMyLocationStyle(MyLocationStyle style) {
        // The style, like the rotate angle and location type below, is only stored and nothing
        // here reads it, whereas in the AMap SDK these change how the my-location point is drawn
        // and followed.
        myLocationStyle = style;
    }

    public void setMyLocationRotateAngle(float angle) {
        myLocationRotateAngle = angle;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setLocationSource(LocationSource source) {
        if (source == locationSource) {
            return;
        }
        stopLocationSource();
        locationSource = source;
        startLocationSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startLocationSource();
        } else {
            stopLocationSource();
        }
    }

    private void startLocationSource() {
        if (myLocationEnabled && locationSource != null && !locationActive && !destroyed) {
            locationActive = true;
            locationSource.activate(myLocationListener);
        }
    }

    private void stopLocationSource() {
        if (locationActive) {
            locationActive = false;
            locationSource.deactivate();
        }
    }

    // --- for MapView ---

    boolean isSatellite() {
        return mapType == MAP_TYPE_SATELLITE;
    }

    void setCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, next.target.latitude));
        camera = new CameraPosition(new LatLng(latitude, next.target.longitude), zoom);
        view.invalidate();
        if (windowView != null) {
            view.requestLayout();
        }
        cameraChanged = true;
        postCameraNotice();
    }

    /** The view was laid out with a size: the map counts as loaded from the next loop. */
    void viewSized() {
        if (!loadPosted && !destroyed) {
            loadPosted = true;
            handler.post(loadNotice);
        }
    }

    void onTap(float x, float y) {
        if (windowMarker != null && windowView != null && windowView.getVisibility() == View.VISIBLE) {
            float[] box = windowBox(windowMarker, windowView);
            if (x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3]) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(windowMarker);
                }
                return;
            }
        }
        MapMarker hit = markerAt(x, y);
        if (hit != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            if (!consumed) {
                if (hit.isInfoWindowShown()) {
                    hit.hideInfoWindow();
                } else {
                    hit.showInfoWindow();
                }
            }
            return;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    /** A one-finger drag moved the content by (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        if (!uiSettings.scrollGesturesEnabled) {
            return;
        }
        int[] size = viewSize();
        LatLng target = getProjection().fromScreen(size[0] / 2.0 - dx, size[1] / 2.0 - dy);
        setCamera(new CameraPosition(target, camera.zoom));
    }

    void destroy() {
        stopLocationSource();
        clear();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void postCameraNotice() {
        if (loaded && cameraChanged && !cameraNoticePosted && !destroyed) {
            cameraNoticePosted = true;
            handler.post(cameraNotice);
        }
    }

    private int[] viewSize() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[] {width, height};
    }

    private float markerSize() {
        return MARKER_TOUCH_DP * view.getResources().getDisplayMetrics().density;
    }

    private MapMarker markerAt(float x, float y) {
        Projection projection = getProjection();
        float size = markerSize();
        MapMarker best = null;
        for (MapMarker marker : markers) {
            if (!marker.tappable()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            float left = p.x - marker.u() * size;
            float top = p.y - marker.v() * size;
            if (x >= left && x <= left + size && y >= top && y <= top + size
                    && (best == null || marker.z() >= best.z())) {
                best = marker;
            }
        }
        return best;
    }

    /** Where the shown window's view goes in the map view: see windowBox. */
    float[] shownWindowBox() {
        return windowBox(windowMarker, windowView);
    }

    /** left, top, right, bottom of a window: centred above the top of the marker's square. */
    private float[] windowBox(MapMarker marker, View window) {
        if (window.getMeasuredWidth() == 0 && window.getMeasuredHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
        }
        Point p = getProjection().toScreenLocation(marker.getPosition());
        float bottom = p.y - marker.v() * markerSize();
        float left = p.x - window.getMeasuredWidth() / 2f;
        return new float[] {left, bottom - window.getMeasuredHeight(),
                left + window.getMeasuredWidth(), bottom};
    }

    private void showWindow(MapMarker marker) {
        if (windowMarker != null && windowMarker != marker) {
            windowMarker.hideInfoWindow();
        }
        windowMarker = marker;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        windowView = window;
        view.setWindow(window);
    }

    private final class MapMarker extends Marker {
        MapMarker(MarkerOptions options) {
            super(options);
        }

        boolean tappable() {
            return isTappable();
        }

        float u() {
            return anchorU();
        }

        float v() {
            return anchorV();
        }

        float z() {
            return zIndex();
        }

        @Override
        protected void onRemoved() {
            markers.remove(this);
            view.invalidate();
        }

        @Override
        protected void onInfoWindowShown() {
            showWindow(this);
        }

        @Override
        protected void onMoved() {
            view.invalidate();
            if (windowMarker == this) {
                view.requestLayout();
            }
        }

        @Override
        protected void onInfoWindowHidden() {
            if (windowMarker == this) {
                windowMarker = null;
                windowView = null;
                view.setWindow(null);
            }
        }
    }

    private final class MapPolyline extends Polyline {
        MapPolyline(PolylineOptions options) {
            super(options);
        }

        @Override
        protected void onRemoved() {
            polylines.remove(this);
            view.invalidate();
        }
    }

    private final class MapPolygon extends Polygon {
        MapPolygon(PolygonOptions options) {
            super(options);
        }

        @Override
        protected void onRemoved() {
            polygons.remove(this);
            view.invalidate();
        }
    }
}
