/*
 * Plugs the Google map into TrackHistoryFragment. The fragment supplies the map operations the
 * base class calls: turning a DeviceState into a LatLng, drawing the line and the start, end, stop
 * and car markers, and moving the camera and the car. It also feeds map and marker taps back to
 * the base class. Stop markers and their info bundles sit in two parallel lists, so a marker's
 * index picks its bundle, and clearTrack resets both lists together with the map. The other
 * overrides use the googleMap that bindMap sets.
 */
package com.calsalin.app.car.tbhost;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.TrackHistoryFragment;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.BaseActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * The history tab of TbMainActivity: a TrackHistoryFragment on the Google map, where a tapped stop
 * opens the window of its marker. When the host opens on this tab (CarOnlineApp.startTab 2, the
 * map's history button), it shows today's track at once.
 */
public class TabHostHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is already on its way back to the boot screen.
        if (!isRestored()) {
            // The fragment replaces the whole content view, so it is the screen's only content.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new HistoryFragment()).commit();
        }
    }

    public static class HistoryFragment extends TrackHistoryFragment<LatLng> implements
            GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

        private View mapLayout;
        private GoogleMap googleMap;
        private View stopPopupView;
        // the stops' markers and their infos, in the order of the stops
        private ArrayList<Marker> stopMarkers = new ArrayList<Marker>();
        private ArrayList<Bundle> stopInfos = new ArrayList<Bundle>();
        /**
         * carMarker is null until addCarMarker runs, and null again after clearTrack.
         */
        private Marker carMarker;

        @Override
        protected int getLayoutId() {
            return R.layout.fragment_history_gmap;
        }

        @Override
        protected boolean isOpenedFromMap() {
            // Tab 2 is history in TbMainActivity's tab order, so this is true when the host opened
            // directly on the history tab.
            return CarOnlineApp.startTab == 2;
        }

        @Override
        protected void bindMap(View root) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map_view);
            // This is the map fragment's own view; followCar measures the car's position against
            // its width and height.
            mapLayout = mapFragment.getView();
            googleMap = mapFragment.getMap();
            ZoomControlView zoomControlView = (ZoomControlView) root.findViewById(R.id.zoomControl);
            zoomControlView.setMap(googleMap);

            // The popup is inflated once and reused as the window of every stop marker.
            stopPopupView = inflateStopPopup(R.layout.popup_history_stop_tmap);
        }

        @Override
        protected void setUpMap() {
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setInfoWindowAdapter(this);
            // The map's built-in zoom buttons are turned off because the ZoomControlView wired up
            // in bindMap drives zooming.
            googleMap.getUiSettings().setZoomControlsEnabled(false);
        }

        @Override
        protected LatLng toPlace(DeviceState state) {
            return new LatLng(state.lat, state.lng);
        }

        @Override
        protected void centerMap(LatLng place, int zoom) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place, zoom));
        }

        @Override
        protected void fitMap(ArrayList<LatLng> line) {
            // LatLngBounds.Builder.build throws when no point was included, so line must hold at
            // least one point.
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (LatLng latLng : line) {
                bounds.include(latLng);
            }
            // 40 is the padding in pixels kept between the track's bounds and the edge of the map.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
        }

        @Override
        protected void clearTrack() {
            // clear() removes every marker and line, so the references held to them are dropped as
            // well. Fresh lists keep the stop indexes aligned with the stops drawn next.
            googleMap.clear();
            carMarker = null;
            stopMarkers = new ArrayList<Marker>();
            stopInfos = new ArrayList<Bundle>();
        }

        @Override
        protected void addTrackLine(ArrayList<LatLng> line) {
            googleMap.addPolyline(new PolylineOptions().width(7)
                    .color(Color.argb(255, 30, 136, 229)).add(line.toArray(new LatLng[line.size()])));
        }

        @Override
        protected void addEndMarker(LatLng place) {
            googleMap.addMarker(new MarkerOptions().position(place)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_end))
                    .anchor(0.5f, 0.5f));
        }

        @Override
        protected void addStartMarker(LatLng place) {
            googleMap.addMarker(new MarkerOptions().position(place)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_start))
                    .anchor(0.5f, 0.5f));
        }

        @Override
        protected void addStopMarker(LatLng place, Bundle info) {
            // The marker and its info are appended together, so index i in both lists is the i-th
            // stop; onMarkerClick and showStopWindow depend on this.
            stopMarkers.add(googleMap.addMarker(new MarkerOptions().position(place)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.tmap_history_stop))
                    .anchor(0.5f, 0.5f)));
            stopInfos.add(info);
        }

        @Override
        protected void addCarMarker(LatLng place) {
            carMarker = googleMap.addMarker(new MarkerOptions().position(place)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4))
                    .anchor(0.5f, 0.5f));
        }

        @Override
        protected void moveCar(LatLng place, int course) {
            carMarker.setPosition(place);
            // The marker is anchored at the centre of its icon, so rotating it by course turns the
            // car in place.
            carMarker.setRotation(course);
        }

        @Override
        protected void followCar(LatLng place) {
            // This is the car's screen position inside the map view. The camera moves only when
            // the point falls outside the view, for example when x is -5 or x equals the width. A
            // car still on screen therefore leaves the map where it is.
            Point p = googleMap.getProjection().toScreenLocation(place);
            if (p.x < 0 || p.y < 0 || p.x >= mapLayout.getWidth() || p.y >= mapLayout.getHeight()) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(place));
            }
        }

        @Override
        protected void showStopWindow(int i, LatLng place) {
            // i counts stops in the order they were added. showInfoWindow asks getInfoWindow,
            // which returns the shared popup for a stop marker.
            stopMarkers.get(i).showInfoWindow();
        }

        @Override
        protected void hideStopWindow() {
            // -1 means no stop window is open, so there is nothing to hide.
            if (shownStop != -1) {
                stopMarkers.get(shownStop).hideInfoWindow();
            }
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            int i = stopMarkers.indexOf(marker);
            // The start, end and car markers give -1 and return false, leaving the tap to the
            // map's default handling. For a stop, the base class's onStopMarkerClick decides
            // whether the tap is consumed.
            return i != -1 && onStopMarkerClick(stopInfos.get(i));
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Only a stop marker has a window.
            return stopMarkers.contains(marker) ? stopPopupView : null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // This is never reached for a stop marker, because getInfoWindow already supplies its
            // whole window; for any other marker, null leaves the map's default.
            return null;
        }

        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map closes any open stop window.
            hideStop();
        }
    }
}
