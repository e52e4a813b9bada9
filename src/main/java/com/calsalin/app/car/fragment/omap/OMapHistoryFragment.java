/*
 * Adapts the generic track-history screen to an osmdroid map, which has only a plain overlay list:
 * every line and marker a track adds also goes into trackOverlays, and clearTrack removes exactly
 * those, leaving the scale bar and the tap-catching events overlay in place. Stop markers are
 * indexed in stopMarkers in the order they were added, so showStopWindow(i) opens the i-th stop's
 * popup. Each stop marker carries its info Bundle as its related object for the tap handler. A tap
 * on any track marker goes to onStopMarkerClick; a tap elsewhere falls through to the events
 * overlay, which hides the stop.
 */
package com.calsalin.app.car.fragment.omap;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.TrackPoint;
import com.calsalin.app.car.fragment.TrackHistoryFragment;
import com.calsalin.app.car.widget.ZoomControlView;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import java.util.ArrayList;

/**
 * The history tab of the OpenStreetMap device tab host: a TrackHistoryFragment on the osmdroid map,
 * where a tapped stop opens a TrackPointPopupOverlay with when the car arrived and left, how long it
 * stayed, the address and the device's name. Opened from the map's history button
 * (OMapMainActivityFragment.sHistoryMode), it shows today's track at once.
 */
public class OMapHistoryFragment extends TrackHistoryFragment<GeoPoint> implements MapEventsReceiver,
        Marker.OnMarkerClickListener {

    private MapView mapView;
    /**
     * One popup shared by all stop markers; hideStopWindow closes it whichever stop it is showing.
     */
    private TrackPointPopupOverlay stopPopup;
    // the stops' markers, in the order of the stops
    private ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    // the track's line and markers, removed when another track is shown
    private ArrayList<org.osmdroid.views.overlay.Overlay> trackOverlays =
            new ArrayList<org.osmdroid.views.overlay.Overlay>();
    private Marker carMarker;
    /**
     * Reused by followCar as the output of toPixels, so no Point is allocated on each car step.
     */
    private final Point screenPoint = new Point();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_omap;
    }

    @Override
    protected boolean isOpenedFromMap() {
        return OMapMainActivityFragment.sHistoryMode;
    }

    @Override
    protected void bindMap(View root) {
        mapView = (MapView) root.findViewById(R.id.map_view);
        ZoomControlView zoomControlView = (ZoomControlView) root.findViewById(R.id.zoomControl);
        zoomControlView.setMap(mapView);

        // Built once with the map; addStopMarker gives this same window to every stop marker.
        stopPopup = new TrackPointPopupOverlay(R.layout.popup_history_stop_omap, mapView);
    }

    @Override
    protected void setUpMap() {
        mapView.setTileSource(AppUtils.MAPNIK_TILE_SOURCE);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        // With the bar centred, an x offset of half the screen width puts its middle near the
        // screen's horizontal centre, 10 pixels from the top; e.g. a 1080-pixel-wide screen gives
        // an x offset of 540.
        scaleBarOverlay.setScaleBarOffset(activity.getResources().getDisplayMetrics().widthPixels / 2, 10);
        mapView.getOverlays().add(scaleBarOverlay);
        // Taps reach the markers first; the events overlay at the bottom gets the rest.
        mapView.getOverlays().add(0, new MapEventsOverlay(activity, this));
    }

    @Override
    protected GeoPoint toPlace(DeviceState state) {
        return new GeoPoint(state.lat, state.lng);
    }

    @Override
    protected void centerMap(GeoPoint place, int zoom) {
        // Zoom is set first and the centre after it, so the place ends up in the middle at the new
        // zoom level.
        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(place);
    }

    @Override
    protected void fitMap(ArrayList<GeoPoint> line) {
        // zoomToSpan takes spans in microdegrees, e.g. a track spanning 0.02 degrees of latitude
        // gives 20000; it sets only the zoom, which is why the centre is set separately
        // afterwards.
        BoundingBoxE6 bounds = BoundingBoxE6.fromGeoPoints(line);
        mapView.getController().zoomToSpan(bounds.getLatitudeSpanE6(), bounds.getLongitudeSpanE6());
        mapView.getController().setCenter(bounds.getCenter());
    }

    @Override
    protected void clearTrack() {
        // The popup is closed first because it may belong to a stop marker about to be removed.
        // Fresh lists replace the old ones, so stop indices start again at 0 for the next track.
        hideStopWindow();
        for (org.osmdroid.views.overlay.Overlay overlay : trackOverlays) {
            mapView.getOverlays().remove(overlay);
        }
        trackOverlays = new ArrayList<org.osmdroid.views.overlay.Overlay>();
        carMarker = null;
        stopMarkers = new ArrayList<Marker>();
    }

    private Marker addMarker(GeoPoint position, int iconId) {
        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setIcon(getResources().getDrawable(iconId));
        marker.setAnchor(0.5f, 0.5f);
        // No window by default; only stop markers get one, set afterwards in addStopMarker.
        marker.setInfoWindow((MarkerInfoWindow) null);
        // Every track marker, not just stops, routes its taps to onMarkerClick, which consumes
        // them.
        marker.setOnMarkerClickListener(this);
        // Appended at the top of the overlay list, above the events overlay at index 0.
        mapView.getOverlays().add(marker);
        trackOverlays.add(marker);
        return marker;
    }

    @Override
    protected void addTrackLine(ArrayList<GeoPoint> line) {
        Polyline polyline = new Polyline(activity);
        polyline.setWidth(7.0f);
        polyline.setColor(Color.argb(255, 30, 136, 229));
        polyline.setPoints(line);
        mapView.getOverlays().add(polyline);
        trackOverlays.add(polyline);
    }

    @Override
    protected void addEndMarker(GeoPoint place) {
        addMarker(place, R.drawable.osm_history_end);
    }

    @Override
    protected void addStartMarker(GeoPoint place) {
        addMarker(place, R.drawable.osm_history_start);
    }

    @Override
    protected void addStopMarker(GeoPoint place, Bundle info) {
        // The related object is what onMarkerClick passes on, and the list keeps stops in the
        // order added, which the index given to showStopWindow relies on.
        Marker stopMarker = addMarker(place, R.drawable.osm_history_stop);
        stopMarker.setRelatedObject(info);
        stopMarker.setInfoWindow(stopPopup);
        stopMarkers.add(stopMarker);
    }

    @Override
    protected void addCarMarker(GeoPoint place) {
        carMarker = addMarker(place, R.drawable.icons_gz4);
    }

    @Override
    protected void moveCar(GeoPoint place, int course) {
        carMarker.setPosition(place);
        carMarker.setRotation(course);
    }

    @Override
    protected void followCar(GeoPoint place) {
        // toPixels gives the car's position in the view's pixels; anything outside 0 to width-1 or
        // 0 to height-1 is off screen, so e.g. x = -5 or y = height makes the map animate to the
        // car.
        Point p = mapView.getProjection().toPixels(place, screenPoint);
        if (p.x < 0 || p.y < 0 || p.x >= mapView.getWidth() || p.y >= mapView.getHeight()) {
            mapView.getController().animateTo(place);
        }
    }

    @Override
    protected void refreshMap() {
        // Redraws the view so marker moves and other overlay changes appear.
        mapView.invalidate();
    }

    @Override
    protected void showStopTexts(TrackPoint stop, String address) {
        // This map's popup fills its own texts and also shows the name from the base class's
        // device.
        stopPopup.showTrackPoint(stop, address, device.name);
    }

    @Override
    protected void showStopWindow(int i, GeoPoint place) {
        // i is the stop's position in stopMarkers; opening that marker's window shows the shared
        // stopPopup over it.
        stopMarkers.get(i).showInfoWindow();
    }

    @Override
    protected void hideStopWindow() {
        // stopPopup is null until bindMap runs, and clearTrack also calls this method.
        if (stopPopup != null) {
            stopPopup.close();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView view) {
        // Start, end and car markers have no related object, so onStopMarkerClick receives null
        // for them.
        onStopMarkerClick(marker.getRelatedObject());
        // Every track marker takes its own tap, so the map under it does not close the window.
        return true;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // The tap is consumed after the stop is hidden.
        hideStop();
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are left unconsumed.
        return false;
    }

    @Override
    protected void onMapDestroy() {
        // Only destruction is forwarded to this map view; onDetach lets it release its resources.
        if (mapView != null) {
            mapView.onDetach();
        }
    }
}
