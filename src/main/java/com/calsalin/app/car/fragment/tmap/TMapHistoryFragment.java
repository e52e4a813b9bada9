/*
 * Adapts the generic track-history screen to the Tencent raster map. Stops are markers tagged with
 * their info Bundle and indexed in stopMarkers in the order they were added. A marker tap passes
 * the tag to onStopMarkerClick, and the map asks getInfoWindow for a window's view, which is the
 * shared popup for stop markers and nothing for the rest. Windows open and close through the
 * markers themselves, so hideStopWindow reads the base class's shownStop to know which marker to
 * close. clearTrack wipes all overlays, after which the car and stops must be added again.
 */
package com.calsalin.app.car.fragment.tmap;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.TrackHistoryFragment;
import com.calsalin.app.car.widget.ZoomControlView;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;

/**
 * The history tab of the Tencent device tab host: a TrackHistoryFragment on the Tencent map, where a
 * tapped stop opens the window of its marker. Opened from the map's history button
 * (TMapMainActivityFragment.sHistoryMode), it shows today's track at once.
 */
public class TMapHistoryFragment extends TrackHistoryFragment<LatLng> implements
        TencentMap.OnMapClickListener, TencentMap.OnMarkerClickListener, TencentMap.InfoWindowAdapter {

    private MapView mapView;
    private TencentMap tencentMap;
    private View stopPopupView;
    // the stops' markers, in the order of the stops
    private ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
    private Marker carMarker;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_tmap;
    }

    @Override
    protected boolean isOpenedFromMap() {
        return TMapMainActivityFragment.sHistoryMode;
    }

    @Override
    protected void bindMap(View root) {
        mapView = (MapView) root.findViewById(R.id.map_view);
        tencentMap = mapView.getMap();
        ZoomControlView zoomControlView = (ZoomControlView) root.findViewById(R.id.zoomControl);
        // On this map the zoom control is given the TencentMap, not the MapView.
        zoomControlView.setMap(tencentMap);

        stopPopupView = inflateStopPopup(R.layout.popup_history_stop_tmap);
    }

    @Override
    protected void setUpMap() {
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMarkerClickListener(this);
        // Needed for stop windows, because showInfoWindow asks this adapter for the view to show.
        tencentMap.setInfoWindowAdapter(this);
        mapView.getUiSettings().setScaleControlsEnabled(true);
    }

    @Override
    protected LatLng toPlace(DeviceState state) {
        return new LatLng(state.lat, state.lng);
    }

    @Override
    protected void centerMap(LatLng place, int zoom) {
        // zoom is the integer level the base class passes, and the camera animates to it.
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, zoom));
    }

    @Override
    protected void fitMap(ArrayList<LatLng> line) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLng : line) {
            bounds.include(latLng);
        }
        // 40 is the padding in pixels kept between the track's bounds and the map's edges.
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
    }

    @Override
    protected void clearTrack() {
        // This also removes the car and stop markers, so their references are dropped and
        // stopMarkers restarts at index 0.
        tencentMap.clearAllOverlays();
        carMarker = null;
        stopMarkers = new ArrayList<Marker>();
    }

    @Override
    protected void addTrackLine(ArrayList<LatLng> line) {
        tencentMap.addPolyline(new PolylineOptions().width(7)
                .color(Color.argb(255, 30, 136, 229)).addAll(line));
    }

    @Override
    protected void addEndMarker(LatLng place) {
        tencentMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_end))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void addStartMarker(LatLng place) {
        tencentMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_start))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void addStopMarker(LatLng place, Bundle info) {
        // The tag is the Bundle that onMarkerClick and getInfoWindow read back, and the list order
        // matches the stop index used by showStopWindow and shownStop.
        stopMarkers.add(tencentMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_stop))
                .anchor(0.5f, 0.5f).tag(info)));
    }

    @Override
    protected void addCarMarker(LatLng place) {
        // Kept for moveCar; the start and end markers are not referenced.
        carMarker = tencentMap.addMarker(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4))
                .anchor(0.5f, 0.5f));
    }

    @Override
    protected void moveCar(LatLng place, int course) {
        carMarker.setPosition(place);
        carMarker.setRotation(course);
    }

    @Override
    protected void followCar(LatLng place) {
        // toScreenLocation gives pixels in the map view; a point outside its width or height pans
        // the map to the car, e.g. p.y equal to the height already lies just below the view.
        Point p = mapView.getProjection().toScreenLocation(place);
        if (p.x < 0 || p.y < 0 || p.x >= mapView.getWidth() || p.y >= mapView.getHeight()) {
            tencentMap.animateTo(place);
        }
    }

    @Override
    protected void showStopWindow(int i, LatLng place) {
        stopMarkers.get(i).showInfoWindow();
    }

    @Override
    protected void hideStopWindow() {
        // shownStop is -1 while no stop window is open; otherwise it is used as an index into the
        // current stopMarkers.
        if (shownStop != -1) {
            stopMarkers.get(shownStop).hideInfoWindow();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Start, end and car markers carry no tag, so onStopMarkerClick receives null for them.
        return onStopMarkerClick(marker.getTag());
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only a stop marker has a window.
        if (isStopInfo(marker.getTag())) {
            return stopPopupView;
        }
        return null;
    }

    @Override
    public void onInfoWindowDettached(Marker marker, View view) {
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on bare map hides the open stop.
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
    public void onStop() {
        // Forwarded before super.onStop, and skipped while mapView is still unset before bindMap.
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onMapDestroy() {
        // The overlays are cleared while the map still exists, and then the view is destroyed.
        if (tencentMap != null) {
            tencentMap.clearAllOverlays();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
