/*
 * Adapts the generic track-history screen to the Baidu map, where each hook the base class drives
 * draws, moves or clears Baidu overlays. Stops carry their info Bundle as marker extra info, so a
 * marker tap hands that Bundle back to onStopMarkerClick, and a tap on bare map hides the stop.
 * The car marker is the only overlay kept by reference. clearTrack wipes the whole map, so moveCar
 * needs a fresh addCarMarker after it. Map lifecycle calls are forwarded only once bindMap has set
 * the views.
 */
package com.calsalin.app.car.fragment.baidu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.TrackHistoryFragment;
import com.calsalin.app.car.widget.ZoomControlView;

import java.util.ArrayList;

/**
 * The history tab of the Baidu device tab host: a TrackHistoryFragment on the Baidu map, where a
 * tapped stop opens an InfoWindow over its place. Opened from the map's history button
 * (BMapMainActivityFragment.sMapMode), it shows today's track at once.
 */
public class BMapHistoryFragment extends TrackHistoryFragment<LatLng> implements
        BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {

    private MapView mapView;
    private BaiduMap baiduMap;
    private View stopPopupView;
    private Marker carMarker;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_bmap;
    }

    @Override
    protected boolean isOpenedFromMap() {
        return BMapMainActivityFragment.sMapMode;
    }

    @Override
    protected void bindMap(View root) {
        mapView = (MapView) root.findViewById(R.id.map_view);
        baiduMap = mapView.getMap();
        ZoomControlView zoomControlView = (ZoomControlView) root.findViewById(R.id.zoomControl);
        zoomControlView.setMap(mapView);

        // The popup view is built once and reused for every stop; each showStopWindow wraps this
        // same view in a new InfoWindow.
        stopPopupView = inflateStopPopup(R.layout.popup_history_stop_bmap);
    }

    @Override
    protected void setUpMap() {
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);
        mapView.showZoomControls(false);
        mapView.showScaleControl(true);
        // For this one fixed account name the zoom is clamped to levels 3 through 13, so the map
        // can never be zoomed in past 13.
        if (CarOnlineApp.account.equals("体验用户")) {
            baiduMap.setMaxAndMinZoomLevel(13f, 3f);
        }
    }

    @Override
    protected LatLng toPlace(DeviceState state) {
        return new LatLng(state.lat, state.lng);
    }

    @Override
    protected void centerMap(LatLng place, int zoom) {
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(place, zoom));
    }

    @Override
    protected void fitMap(ArrayList<LatLng> line) {
        // The bounds grow to hold every point, and the map is then fitted to them; e.g. a line
        // from (30.1, 120.2) to (30.3, 120.0) gives bounds spanning latitudes 30.1 to 30.3 and
        // longitudes 120.0 to 120.2.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng latLng : line) {
            bounds.include(latLng);
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
    }

    @Override
    protected void clearTrack() {
        // clear removes every overlay, the car marker included, so its reference is dropped as
        // well, and the stop window is hidden too so it does not outlive the track.
        baiduMap.clear();
        baiduMap.hideInfoWindow();
        carMarker = null;
    }

    @Override
    protected void addTrackLine(ArrayList<LatLng> line) {
        // Seven pixels wide and opaque blue (RGB 30, 136, 229), the same line style the osmdroid
        // and Tencent history screens use.
        baiduMap.addOverlay(new PolylineOptions().width(7)
                .color(Color.argb(255, 30, 136, 229)).points(line));
    }

    @Override
    protected void addEndMarker(LatLng place) {
        // Start and end markers share zIndex 8, stops sit at 9 and the car at 10, so where they
        // overlap the car draws over a stop and a stop over the ends.
        baiduMap.addOverlay(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bmap_history_end))
                .anchor(0.5f, 0.5f).zIndex(8));
    }

    @Override
    protected void addStartMarker(LatLng place) {
        baiduMap.addOverlay(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bmap_history_start))
                .anchor(0.5f, 0.5f).zIndex(8));
    }

    @Override
    protected void addStopMarker(LatLng place, Bundle info) {
        baiduMap.addOverlay(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bmap_history_stop))
                .anchor(0.5f, 0.5f).zIndex(9).extraInfo(info));
    }

    @Override
    protected void addCarMarker(LatLng place) {
        // addOverlay returns a plain Overlay, which for MarkerOptions is a Marker; it is kept so
        // moveCar can reposition and rotate it without redrawing the track.
        carMarker = (Marker) baiduMap.addOverlay(new MarkerOptions().position(place)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4))
                .anchor(0.5f, 0.5f).zIndex(10).perspective(false));
    }

    @Override
    protected void moveCar(LatLng place, int course) {
        // Needs addCarMarker to have run since the last clearTrack, because carMarker is null
        // until then.
        carMarker.setPosition(place);
        carMarker.setRotate(-course);
    }

    @Override
    protected void followCar(LatLng place) {
        // The map pans only when the car leaves the visible bounds, so it stays still while the
        // car moves inside the view; a null bound skips the pan.
        LatLngBounds visible = baiduMap.getMapStatus().bound;
        if (visible != null && !visible.contains(place)) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(place));
        }
    }

    @Override
    protected void showStopWindow(int i, LatLng place) {
        // i is unused here because all stops share one popup view.
        baiduMap.showInfoWindow(new InfoWindow(stopPopupView, place, -20));
    }

    @Override
    protected void hideStopWindow() {
        baiduMap.hideInfoWindow();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every marker tap arrives here; the extra info decides whether it is a stop, and the
        // returned value tells the map whether the tap was consumed.
        return onStopMarkerClick(marker.getExtraInfo());
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideStop();
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // Returning false leaves taps on the map's own points of interest unconsumed.
        return false;
    }

    @Override
    protected void onMapResume() {
        // mapView is null until bindMap runs, so lifecycle calls that come before it are skipped.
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
        // The overlays are cleared while baiduMap is still usable, and only then is the view
        // destroyed.
        if (baiduMap != null) {
            baiduMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
