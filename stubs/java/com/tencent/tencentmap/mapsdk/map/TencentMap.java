/*
 * Stand-in for the Tencent raster map SDK's TencentMap (the SDK is not served: a tile renderer fed
 * by the vendor's cloud). It keeps the markers, lines, polygons and circles the code adds and hands
 * them back, keeps the camera (centre and a whole zoom level from 3 to 19, starting over Beijing at
 * 11), and calls the code's listeners when something happens to it:
 * - the map is loaded once its view has first been laid out with a size (onMapLoaded, once);
 * - each camera move the code asks for (animateCamera, animateTo, zoomIn, zoomOut) takes effect at
 *   once and is reported afterwards on the main looper as onCameraChange then onCameraChangeFinish
 *   with the camera as it then is (moves made before the map is loaded are reported after
 *   onMapLoaded); a pan by touch reports onCameraChange as it goes and both at its end;
 * - a tap on the view calls onMarkerClick for the topmost visible marker within 28 dp of the tap
 *   (and shows that marker's info window when no listener takes the click), else onMapClick; a
 *   long press on a draggable marker drags it (onMarkerDragStart, onMarkerDrag, onMarkerDragEnd),
 *   elsewhere it calls onMapLongClick;
 * - a marker's info window is the view the code's InfoWindowAdapter gives for it, shown as a child
 *   of the map view just above the marker; one at a time, and onInfoWindowDettached is called when
 *   it goes.
 * Traffic and satellite switches are kept; satellite mode darkens the plain background.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polygon;
import com.tencent.mapsdk.raster.model.PolygonOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        void onInfoWindowDettached(Marker marker, View view);
    }

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDraggedListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    static final int MIN_ZOOM = 3;
    static final int MAX_ZOOM = 19;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);

    private LatLng center = new LatLng(39.908692, 116.397477);
    private int zoom = 11;

    /** Drawing order: the last one is on top. */
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();

    private Marker windowMarker;
    private View windowView;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDraggedListener markerDraggedListener;

    private boolean trafficEnabled;
    private boolean satelliteEnabled;

    private boolean loadPosted;
    private boolean loaded;
    private boolean destroyed;
    private boolean cameraMovedBeforeLoad;
    private boolean cameraReportPosted;

    private final Runnable cameraReport = new Runnable() {
        @Override
        public void run() {
            cameraReportPosted = false;
            if (!destroyed && cameraChangeListener != null) {
                CameraPosition position = position();
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        }
    };

    TencentMap(MapView view) {
        this.view = view;
    }

    // ---- overlays

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::onMarkerChange);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons::remove);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void clearAllOverlays() {
        for (Marker marker : new ArrayList<Marker>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<Polyline>(polylines)) {
            polyline.remove();
        }
        for (Polygon polygon : new ArrayList<Polygon>(polygons)) {
            polygon.remove();
        }
        circles.clear();
        view.invalidate();
    }

    private void onMarkerChange(Marker marker, String change) {
        switch (change) {
            case "remove":
                markers.remove(marker);
                if (marker == windowMarker) {
                    takeInfoWindowAway();
                }
                break;
            case "showInfoWindow":
                showInfoWindow(marker);
                break;
            case "hideInfoWindow":
                if (marker == windowMarker) {
                    takeInfoWindowAway();
                }
                break;
            case "set2Top":
                markers.remove(marker);
                markers.add(marker);
                if (marker == windowMarker && windowView != null && windowView.getParent() == view) {
                    windowView.bringToFront();
                }
                break;
            default:
                break;
        }
        view.requestLayout();
        view.invalidate();
    }

    private void showInfoWindow(Marker marker) {
        if (windowMarker != null && windowMarker != marker) {
            // one info window at a time: the other marker's goes first
            windowMarker.hideInfoWindow();
        }
        if (windowMarker != null) {
            takeInfoWindowAway();
        }
        windowMarker = marker;
        windowView = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (windowView != null && windowView.getParent() == null) {
            view.addView(windowView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void takeInfoWindowAway() {
        Marker marker = windowMarker;
        View window = windowView;
        windowMarker = null;
        windowView = null;
        if (window != null) {
            if (window.getParent() == view) {
                view.removeView(window);
            }
            if (infoWindowAdapter != null) {
                infoWindowAdapter.onInfoWindowDettached(marker, window);
            }
        }
    }

    // ---- camera

    public LatLng getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void animateTo(LatLng target) {
        moveCamera(target, zoom);
    }

    public void zoomIn() {
        moveCamera(center, zoom + 1);
    }

    public void zoomOut() {
        moveCamera(center, zoom - 1);
    }

    public void animateCamera(CameraUpdate update) {
        switch (update.kind) {
            case TARGET_AND_ZOOM:
                moveCamera(update.target, Math.round(update.zoom));
                break;
            case ZOOM:
                moveCamera(center, Math.round(update.zoom));
                break;
            case BOUNDS:
                fitBounds(update.bounds, update.padding);
                break;
            default:
                break;
        }
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        double west = Projection.mercatorX(bounds.getSouthwest().getLongitude());
        double east = Projection.mercatorX(bounds.getNortheast().getLongitude());
        double north = Projection.mercatorY(bounds.getNortheast().getLatitude());
        double south = Projection.mercatorY(bounds.getSouthwest().getLatitude());
        double roomX = Math.max(1, viewWidth() - 2 * padding);
        double roomY = Math.max(1, viewHeight() - 2 * padding);
        int fit = MIN_ZOOM;
        for (int z = MAX_ZOOM; z >= MIN_ZOOM; z--) {
            double world = projection.worldSize(z);
            if ((east - west) * world <= roomX && (south - north) * world <= roomY) {
                fit = z;
                break;
            }
        }
        LatLng middle = new LatLng(Projection.latitudeOf((north + south) / 2),
                Projection.longitudeOf((west + east) / 2));
        moveCamera(middle, fit);
    }

    private void moveCamera(LatLng target, int newZoom) {
        center = target;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.requestLayout();
        view.invalidate();
        reportCameraLater();
    }

    private void reportCameraLater() {
        if (destroyed) {
            return;
        }
        if (!loaded) {
            cameraMovedBeforeLoad = true;
        } else if (!cameraReportPosted) {
            cameraReportPosted = true;
            handler.post(cameraReport);
        }
    }

    // ---- switches and listeners

    public void setTrafficEnabled(boolean enabled) {
        // Only stored and never read here, where the SDK's switch shows a live traffic layer on
        // the map.
        trafficEnabled = enabled;
    }

    public void setSatelliteEnabled(boolean enabled) {
        satelliteEnabled = enabled;
        view.invalidate();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDraggedListener(OnMarkerDraggedListener listener) {
        markerDraggedListener = listener;
    }

    // ---- what the map view tells the map

    void onViewSized() {
        if (loadPosted || destroyed) {
            return;
        }
        loadPosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
                if (cameraMovedBeforeLoad) {
                    cameraMovedBeforeLoad = false;
                    reportCameraLater();
                }
            }
        });
    }

    void onViewDestroyed() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** The topmost visible marker within {@code radius} pixels of a point of the view, or null. */
    Marker markerAt(float x, float y, float radius) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null) {
                android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
                if (Math.hypot(p.x - x, p.y - y) <= radius) {
                    return marker;
                }
            }
        }
        return null;
    }

    void tap(float x, float y, float radius) {
        Marker marker = markerAt(x, y, radius);
        if (marker != null) {
            boolean taken = markerClickListener != null && markerClickListener.onMarkerClick(marker);
            if (!taken) {
                marker.showInfoWindow();
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    void longPress(float x, float y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(projection.fromScreenLocation(x, y));
        }
    }

    void dragStart(Marker marker) {
        if (markerDraggedListener != null) {
            markerDraggedListener.onMarkerDragStart(marker);
        }
    }

    void dragTo(Marker marker, float x, float y) {
        marker.setPosition(projection.fromScreenLocation(x, y));
        if (markerDraggedListener != null) {
            markerDraggedListener.onMarkerDrag(marker);
        }
    }

    void dragEnd(Marker marker) {
        if (markerDraggedListener != null) {
            markerDraggedListener.onMarkerDragEnd(marker);
        }
    }

    /** Moves the centre by a drag of the finger of so many pixels; reports onCameraChange now. */
    void panBy(float dx, float dy) {
        center = projection.fromScreenLocation(viewWidth() / 2.0 - dx, viewHeight() / 2.0 - dy);
        view.requestLayout();
        view.invalidate();
        if (loaded && !destroyed && cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position());
        }
    }

    void panEnded() {
        reportCameraLater();
    }

    /** Where the current info window goes: its bottom middle on the marker's place. */
    void layoutInfoWindow() {
        if (windowView != null && windowView.getParent() == view && windowMarker.getPosition() != null) {
            android.graphics.Point p = projection.toScreenLocation(windowMarker.getPosition());
            int width = windowView.getMeasuredWidth();
            int height = windowView.getMeasuredHeight();
            int left = p.x - width / 2;
            int top = p.y - height;
            windowView.layout(left, top, left + width, top + height);
        }
    }

    int backgroundColor() {
        return satelliteEnabled ? 0xFF3B4A3A : 0xFFF2EFE9;
    }

    Projection projection() {
        return projection;
    }

    LatLng center() {
        return center;
    }

    int zoom() {
        return zoom;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    int viewWidth() {
        int width = view.getWidth();
        return width > 0 ? width : view.getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        int height = view.getHeight();
        return height > 0 ? height : view.getResources().getDisplayMetrics().heightPixels;
    }

    private CameraPosition position() {
        return new CameraPosition(center, zoom);
    }
}
