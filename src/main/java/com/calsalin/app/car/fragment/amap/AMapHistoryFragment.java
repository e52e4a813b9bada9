/*
 * Draws a recorded track on an AMap map for TrackHistoryFragment, which decides what to draw and
 * calls the hooks here. bindMap must run first, since every other hook uses aMap and the stop
 * popup it sets up. After clearTrack the base adds the line, markers and car, then drives playback
 * through moveCar and followCar. Each stop marker carries its info Bundle as its object, and its
 * list index is the stop number the base keeps in shownStop. Marker taps, map taps and the info
 * window adapter all lead back into the base's stop handling.
 */
package com.calsalin.app.car.fragment.amap;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.TrackHistoryFragment;
import com.calsalin.app.car.widget.ZoomControlView;

import java.util.ArrayList;

/**
 * The history tab of the AMap device tab host: a TrackHistoryFragment on the AMap map, where a
 * tapped stop opens the window of its marker. Opened from the map's history button
 * (AMapMainActivityFragment.sHistoryMode), it shows today's track at once.
 */
public class AMapHistoryFragment extends TrackHistoryFragment<LatLng> implements
        AMap.OnMapClickListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

    private MapView mapView;
    private AMap aMap;
    private View stopPopupView;
    // the stops' markers, in the order of the stops
    private ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    /**
     * Null until addCarMarker runs, and again after clearTrack, so moveCar needs addCarMarker
     * first.
     */
    private Marker carMarker;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_amap;
    }

    @Override
    protected boolean isOpenedFromMap() {
        return AMapMainActivityFragment.sHistoryMode;
    }

    @Override
    protected void bindMap(View root) {
        mapView = (MapView) root.findViewById(R.id.map_view);
        // MapView must get onCreate before getMap is used.
        mapView.onCreate(null);
        aMap = mapView.getMap();
        ZoomControlView zoomControlView = (ZoomControlView) root.findViewById(R.id.zoomControl);
        zoomControlView.setMap(aMap);

        // Inflated once and reused for every stop, so its contents must be filled by the base
        // before a window is shown.
        stopPopupView = inflateStopPopup(R.layout.popup_history_stop_tmap);
    }

    @Override
    protected void setUpMap() {
        aMap.setOnMapClickListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.getUiSettings().setScaleControlsEnabled(true);
    }

    @Override
    protected LatLng toPlace(DeviceState state) {
        return new LatLng(state.lat, state.lng);
    }

    @Override
    protected void centerMap(LatLng place, int zoom) {
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, zoom));
    }

    @Override
    protected void fitMap(ArrayList<LatLng> line) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLng : line) {
            bounds.include(latLng);
        }
        // The 40 is the padding in pixels kept between the track's bounding box and the map's
        // edges.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
    }

    @Override
    protected void clearTrack() {
        // aMap.clear removes every overlay, so the old car and stop markers are gone and their
        // references must be dropped too.
        aMap.clear();
        carMarker = null;
        // A new list rather than clear(), so stop numbers from the old track no longer match any
        // marker.
        stopMarkers = new ArrayList<Marker>();
    }

    @Override
    protected void addTrackLine(ArrayList<LatLng> line) {
        aMap.addPolyline(new PolylineOptions().width(7)
                .color(Color.argb(255, 30, 136, 229)).addAll(line));
    }

    @Override
    protected void addEndMarker(LatLng place) {
        aMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_end))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void addStartMarker(LatLng place) {
        aMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_start))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void addStopMarker(LatLng place, Bundle info) {
        Marker marker = aMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_stop))
                .anchor(0.5f, 0.5f));
        // The Bundle is what isStopInfo and onStopMarkerClick later use to tell a stop marker from
        // the start, end and car markers.
        marker.setObject(info);
        stopMarkers.add(marker);
    }

    @Override
    protected void addCarMarker(LatLng place) {
        carMarker = aMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void moveCar(LatLng place, int course) {
        carMarker.setPosition(place);
        // The marker's angle is turned the opposite way from the course, so the course is
        // subtracted from 360; a course of 90 gives 270, and 0 gives 360, the same as 0.
        carMarker.setRotateAngle(360 - course);
    }

    @Override
    protected void followCar(LatLng place) {
        // The camera pans only when the car's screen point leaves the view; with a width of 1080,
        // x = 1080 already counts as outside, since pixels run 0 to 1079.
        Point p = aMap.getProjection().toScreenLocation(place);
        if (p.x < 0 || p.y < 0 || p.x >= mapView.getWidth() || p.y >= mapView.getHeight()) {
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(place));
        }
    }

    @Override
    protected void showStopWindow(int i, LatLng place) {
        stopMarkers.get(i).showInfoWindow();
    }

    @Override
    protected void hideStopWindow() {
        // -1 means no stop window is open; any other value must still be a valid index into
        // stopMarkers.
        if (shownStop != -1) {
            stopMarkers.get(shownStop).hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The result tells AMap whether the tap was handled; true stops AMap's own handling of the
        // marker tap.
        return onStopMarkerClick(marker.getObject());
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only a stop marker has a window.
        if (isStopInfo(marker.getObject())) {
            return stopPopupView;
        }
        // For the start, end and car markers no custom window is given, and getInfoContents
        // returns null as well.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map outside a marker closes the open stop window.
        hideStop();
    }

    @Override
    protected void onMapResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onMapPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onMapDestroy() {
        if (aMap != null) {
            // Overlays are removed before the view itself is destroyed.
            aMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
