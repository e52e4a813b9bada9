/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): the map behind a SupportMapFragment. It draws nothing itself (its view is a plain
 * background) but keeps what the code puts on it: markers, lines, polygons and circles, the
 * camera, the map type, traffic and my-location switches and the UiSettings.
 *
 * Listeners are called when the map's own state implies it, on the main thread:
 * - the camera-change listener after moveCamera/animateCamera (once per batch of moves, posted
 *   like the real map's notification), once when the view is first laid out (the map loaded),
 *   and at the end of a pan gesture;
 * - the location source is activated while the my-location layer is on and deactivated when it
 *   is turned off or replaced;
 * - Marker.showInfoWindow asks the InfoWindowAdapter (getInfoWindow, then getInfoContents), and
 *   only one info window is open at a time;
 * - touches on the view: a tap on a marker (within 24 dp of its anchor) goes to the
 *   marker-click listener and, unless that consumes it, centres the marker and opens its info
 *   window; a tap on the open info window goes to the info-window-click listener; any other tap
 *   closes the info window and goes to the map-click listener; a long press drags a draggable
 *   marker (drag start, drag, drag end) or else goes to the map-long-click listener; a drag of
 *   the map pans the camera.
 * Camera moves are applied at once (an animation ends where it would end) and the zoom is kept
 * within 2..21. The geometry is the Web-Mercator one of Projection and uses the size of the map
 * view, or the display's size while the view has none yet.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.internal.OverlayHost;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    private static final float TOUCH_RADIUS_DP = 24.0f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Host host = new Host();
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private View view;
    private boolean laidOut;
    private boolean cameraChangePending;

    private int mapType = 1;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean locationSourceActive;
    private Location myLocation;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoMarker;
    private View infoView;
    private int infoIconTop;

    private Marker draggedMarker;
    private boolean panned;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    GoogleMap() {
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.move.apply(camera, width(), height(), density()));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public float getMaxZoomLevel() {
        // A fixed 21 for every map type and place; the real map's maximum depends on the map type
        // and on the location shown.
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- objects on the map ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, host);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, host);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, host);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, line, polygon and circle, and closes the info window. */
    public void clear() {
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        draggedMarker = null;
    }

    // ---- layers ----

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        if (enabled) {
            activateLocationSource();
        } else {
            deactivateLocationSource();
        }
    }

    public void setLocationSource(LocationSource source) {
        deactivateLocationSource();
        this.locationSource = source;
        if (myLocationEnabled) {
            activateLocationSource();
        }
    }

    /**
     * With no source set, nothing supplies a fix here, while the real map falls back to its
     * built-in location provider when the source is null.
     */
    private void activateLocationSource() {
        if (locationSource != null && !locationSourceActive) {
            locationSourceActive = true;
            locationSource.activate(myLocationListener);
        }
    }

    private void deactivateLocationSource() {
        if (locationSource != null && locationSourceActive) {
            locationSourceActive = false;
            locationSource.deactivate();
        }
    }

    // ---- listeners ----

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        this.markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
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
        android.view.View getInfoWindow(Marker marker);

        android.view.View getInfoContents(Marker marker);
    }

    // ---- the view (SupportMapFragment) ----

    void attachView(View view) {
        this.view = view;
        this.laidOut = false;
    }

    void detachView(View view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    /** The view got a size: the first time, the map has loaded and reports its camera. */
    void onViewSized(int width, int height) {
        if (!laidOut && width > 0 && height > 0) {
            laidOut = true;
            notifyCameraChange();
        }
    }

    void onTap(float x, float y) {
        // A window from the default title path leaves infoView null, so a tap on it never reaches
        // the info-window-click listener here, unlike the real map, which reports taps on its
        // default window too.
        if (infoMarker != null && infoView != null && insideInfoWindow(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoMarker);
            }
            return;
        }
        Marker hit = markerAt(x, y);
        if (hit != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(hit);
            if (!consumed) {
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
                hit.showInfoWindow();
            }
            return;
        }
        closeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    void onLongPress(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit != null && hit.isDraggable()) {
            draggedMarker = hit;
            hit.setPosition(getProjection().fromScreen(x, y));
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(hit);
            }
            return;
        }
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    /** A finger move: drags the marker picked up by a long press; false when none is. */
    boolean onDragTo(float x, float y) {
        if (draggedMarker == null) {
            return false;
        }
        draggedMarker.setPosition(getProjection().fromScreen(x, y));
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(draggedMarker);
        }
        return true;
    }

    /**
     * Pans even when UiSettings turns scroll gestures off, because nothing here reads uiSettings;
     * the real map ignores drags then. There is no pinch zoom, fling, rotation or tilt either.
     */
    void onScroll(float x, float y, float distanceX, float distanceY) {
        if (draggedMarker != null) {
            return;
        }
        Projection projection = getProjection();
        LatLng target = projection.fromScreen(width() / 2.0 + distanceX, height() / 2.0 + distanceY);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        panned = true;
    }

    void onGestureEnd() {
        if (draggedMarker != null) {
            Marker marker = draggedMarker;
            draggedMarker = null;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragEnd(marker);
            }
        }
        if (panned) {
            panned = false;
            notifyCameraChange();
        }
    }

    // ---- inside ----

    private void applyCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (Float.isNaN(zoom)) {
            zoom = camera.zoom;
        }
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        notifyCameraChange();
    }

    private void notifyCameraChange() {
        if (cameraChangePending) {
            return;
        }
        cameraChangePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        // Hit testing is a circle around the anchor regardless of the marker's icon, whereas the
        // real map hits a marker on its icon's area.
        double radius = TOUCH_RADIUS_DP * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            double dx = p.x - x;
            double dy = p.y - y;
            if (dx * dx + dy * dy <= radius * radius) {
                return marker;
            }
        }
        return null;
    }

    private boolean insideInfoWindow(float x, float y) {
        if (infoView.getMeasuredWidth() == 0 && infoView.getMeasuredHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            infoView.measure(unspecified, unspecified);
        }
        Point anchor = getProjection().toScreenLocation(infoMarker.getPosition());
        float bottom = anchor.y - infoIconTop;
        float top = bottom - infoView.getMeasuredHeight();
        float left = anchor.x - infoView.getMeasuredWidth() / 2f;
        float right = left + infoView.getMeasuredWidth();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private void closeInfoWindow() {
        infoMarker = null;
        infoView = null;
    }

    private int width() {
        if (view != null && view.getWidth() > 0) {
            return view.getWidth();
        }
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int height() {
        if (view != null && view.getHeight() > 0) {
            return view.getHeight();
        }
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private float density() {
        if (view != null) {
            return view.getResources().getDisplayMetrics().density;
        }
        return Resources.getSystem().getDisplayMetrics().density;
    }

    private final class Host implements OverlayHost {
        @Override
        public void remove(Object overlay) {
            if (overlay == infoMarker) {
                closeInfoWindow();
            }
            if (overlay == draggedMarker) {
                draggedMarker = null;
            }
            markers.remove(overlay);
            polylines.remove(overlay);
            polygons.remove(overlay);
            circles.remove(overlay);
        }

        @Override
        public void showInfoWindow(Marker marker, int iconTop) {
            if (!markers.contains(marker)) {
                return;
            }
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    // The contents view is taken as the whole window, with no frame round it, and
                    // insideInfoWindow measures it alone; the real map wraps getInfoContents' view
                    // in its default window frame.
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (window == null && marker.getTitle() == null) {
                // The default window shows the title; without one there is nothing to show.
                if (infoMarker == marker) {
                    closeInfoWindow();
                }
                return;
            }
            infoMarker = marker;
            infoView = window;
            infoIconTop = iconTop;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoMarker == marker) {
                closeInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoMarker == marker;
        }

        @Override
        public Context context() {
            return view != null ? view.getContext() : null;
        }
    }
}
