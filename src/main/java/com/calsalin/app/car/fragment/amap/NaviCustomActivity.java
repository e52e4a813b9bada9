/*
 * Shows where the car is relative to the phone while AMapNavi guides to it. onCreate lays out the
 * screen, draws the car marker, a straight geodesic line from the phone and its length once
 * through showRoute, then registers for navigation callbacks. Only the spoken text, arrival and
 * the end of simulated navigation are acted on; every other callback is left empty. The listener
 * is removed in onDestroy, because AMapNavi.getInstance hands out a shared engine that would
 * otherwise keep calling this finished screen.
 */
package com.calsalin.app.car.fragment.amap;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.tbhost.BaseAMapMapActivity;

/**
 * Navigation to the car, opened by the track screens once AMapNavi has calculated the drive
 * route to AppUtils.currentDevice. The map shows the car and the straight line to it from the
 * phone's last known place, with its length; the navigation engine's spoken instructions are
 * shown as text as they come, and arriving closes the screen.
 */
public class NaviCustomActivity extends BaseAMapMapActivity implements AMapNaviListener {

	private TextView naviText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance skips the layout and listener, so none of the later setup runs for
		// it.
		if (isRestored()) {
			return;
		}
		setContentView(R.layout.activity_navi_custom);
		mapView.onCreate(savedInstanceState);
		naviText = (TextView) findViewById(R.id.navi_text);
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showRoute();
		// Registered after the layout, so onGetNavigationText always finds naviText already set.
		AMapNavi.getInstance(this).setAMapNaviListener(this);
	}

	private void showRoute() {
		Device device = AppUtils.currentDevice;
		Location phone = AppUtils.currentLocation;
		if (device == null || device.state == null || phone == null) {
			// With no device, no device state or no phone location nothing is drawn and the
			// distance text keeps what the layout gives it.
			return;
		}
		LatLng start = new LatLng(phone.getLatitude(), phone.getLongitude());
		LatLng car = new LatLng(device.state.lat, device.state.lng);
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(car)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icons_gz4)));
		aMap.addPolyline(new PolylineOptions().add(start, car).width(5).color(Color.RED).geodesic(true));
		// The camera is fitted to the two points with 50 pixels of padding, so both the phone and
		// the car are in view.
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
				LatLngBounds.builder().include(start).include(car).build(), 50));

		// Above 1000 m the length is shown in km, as on the track screen.
		double distance = AMapUtils.calculateLineDistance(start, car);
		TextView distanceText = (TextView) findViewById(R.id.navi_distance);
		// Exactly 1000 m still uses metres: 1000 gives "1000.0" with the metre unit, 2345 gives
		// "2.3" with the km unit, and 850 gives "850.0".
		if (distance > 1000) {
			distanceText.setText(String.format("%1$.1f%2$s", distance / 1000, getString(R.string.unit_meter_km)));
		} else {
			distanceText.setText(String.format("%1$.1f%2$s", distance, getString(R.string.unit_meter)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before the map and the activity are torn down, so no callback arrives for a
		// finished screen.
		AMapNavi.getInstance(this).removeAMapNaviListener(this);
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		// The type of instruction is not used; each new text replaces the last.
		naviText.setText(text);
	}

	@Override
	public void onArriveDestination() {
		// Reaching the car closes the screen, and the listener is then removed in onDestroy.
		finish();
	}

	@Override
	public void onEndEmulatorNavi() {
		// A simulated run ending closes the screen the same way as a real arrival.
		finish();
	}

	// The guidance along the roads (lanes, crossings, facilities, progress) is drawn by the
	// vendor's navigation view, which this screen does not have.

	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
	}

	@Override
	public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onArrivedWayPoint(int wayId) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo info) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
	}

	@Override
	public void showCross(AMapNaviCross cross) {
	}

	@Override
	public void hideCross() {
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
	}

	@Override
	public void hideLaneInfo() {
	}
}
