/*
 * Robolectric tests of AMonitorActivity on map type 4, run against StubServerRule's server. Each
 * test logs in, opens the monitor screen from the intent the login starts, and drives the map with
 * touch events built by tap and tapIcon. The first test taps the car, zooms in and runs AMap's POI
 * search around the camera target, then checks the place's name in the screen's info window for a
 * POI marker. The second taps the icons in the car's window and checks the track and history tabs
 * they open.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AMap's monitor: interest points marked around the car it shows close up; the icons of the car's window. */
@RunWith(RobolectricTestRunner.class)
public class AMapInterestPointTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private String name;
	private Point at;

	@After
	public void back() {
		// Puts the map type back to 3, the value a first English start stores, so that later tests
		// start from it.
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void aParkingPlaceNearTheCarIsMarkedAndShowsItsName() throws Exception {
		CarOnlineApp.getInstance().setMapType(4);
		stub.logIn("demo_ns", "ns2024");
		// runFor(10000) waits up to ten seconds for the login to start an activity, and that
		// intent, with whatever extras the login put in it, builds the monitor screen.
		AMonitorActivity shown = Robolectric.buildActivity(AMonitorActivity.class, stub.runFor(10000)).setup().get();
		stub.runFor(3000);

		MapView mapView = (MapView) shown.findViewById(R.id.map_view);
		final AMap map = mapView.getMap();
		// The car's last known position is read from AppUtils.devicesByImei and projected to
		// screen pixels, so the tap lands where its marker is drawn.
		DeviceState car = AppUtils.devicesByImei.get("868120201000029").state;
		tap(mapView, map.getProjection().toScreenLocation(new LatLng(car.lat, car.lng))); // the car, then closer up
		stub.runFor(500);
		for (int i = 0; i < 3; i++) {
			((ViewGroup) shown.findViewById(R.id.zoomControl)).getChildAt(0).performClick();
			stub.runFor(200);
		}

		// the nearest parking place that the map's search finds around what it shows
		LatLng centre = map.getCameraPosition().target;
		PoiSearch.Query query = new PoiSearch.Query("停车场", "汽车", "");
		query.setPageSize(5);
		PoiSearch search = new PoiSearch(shown, query);
		// A 2000 m circle around the camera target; the true asks AMap to sort results by
		// distance, which is why get(0) below is taken as the nearest.
		search.setBound(new PoiSearch.SearchBound(new LatLonPoint(centre.latitude, centre.longitude), 2000, true));
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
			public void onPoiSearched(PoiResult result, int code) {
				List<PoiItem> places = result.getPois();
				PoiItem nearest = places.get(0);
				// Results go into fields because the anonymous listener cannot assign the test
				// method's locals; the place is projected now, while the camera is still
				// unchanged.
				name = nearest.getTitle();
				at = map.getProjection().toScreenLocation(
						new LatLng(nearest.getLatLonPoint().getLatitude(), nearest.getLatLonPoint().getLongitude()));
			}
			public void onPoiItemSearched(PoiItem item, int code) { }
		});
		search.searchPOIAsyn();
		stub.runFor(200);
		// A null name means the search callback had not run within the 200 ms.
		assertNotNull(name);

		tap(mapView, new Point(1, mapView.getHeight() - 1)); // off the car's window, which covers the place
		stub.runFor(200);
		tap(mapView, new Point(at.x, at.y - 10));
		stub.runFor(200);

		// the window the map asks the screen for, for the place's detail marker
		Bundle detail = new Bundle();
		detail.putString("type", "overlay_poi");
		// getInfoWindow is called directly with a Marker whose object is just a Bundle of type
		// overlay_poi, so the name it shows must come from the place selected by the tap above.
		Marker shownWindow = new Marker(new MarkerOptions()) { };
		shownWindow.setObject(detail);
		assertEquals(name, ((TextView) shown.getInfoWindow(shownWindow).findViewById(R.id.nameTv)).getText().toString());
	}

	@Test
	public void theTrackAndHistoryIconsInTheCarsWindowOpenTheirTabs() throws Exception {
		CarOnlineApp.getInstance().setMapType(4);
		stub.logIn("demo_ns", "ns2024");
		AMonitorActivity shown = Robolectric.buildActivity(AMonitorActivity.class, stub.runFor(10000)).setup().get();
		stub.runFor(3000);

		MapView mapView = (MapView) shown.findViewById(R.id.map_view);
		DeviceState car = AppUtils.devicesByImei.get("868120201000029").state;
		tap(mapView, mapView.getMap().getProjection().toScreenLocation(new LatLng(car.lat, car.lng)));
		stub.runFor(500);
		tapIcon(mapView, R.id.pop_track); // the window is shown over the map, at the car

		Intent next = stub.runFor(500);
		assertNotNull(next);
		assertEquals(AMapMainActivityFragment.class.getName(), next.getComponent().getClassName());
		// The track icon's effect is checked through the app's statics: startTab 1, and the tapped
		// car as currentDevice.
		assertEquals(1, CarOnlineApp.startTab);
		assertEquals("868120201000029", AppUtils.currentDevice.imei);

		tapIcon(mapView, R.id.pop_histroy);
		// The history icon's intent builds a second host screen, whose tab_rb_c button must be
		// checked and whose history_query view must exist.
		AMapMainActivityFragment host = Robolectric.buildActivity(AMapMainActivityFragment.class, stub.runFor(500)).setup().get();
		assertTrue(((RadioButton) host.findViewById(R.id.tab_rb_c)).isChecked());
		assertNotNull(host.findViewById(R.id.history_query));
	}

	private static void tapIcon(MapView mapView, int id) {
		View icon = mapView.findViewById(id);
		int[] map = new int[2];
		int[] at = new int[2];
		mapView.getLocationInWindow(map);
		icon.getLocationInWindow(at);
		// The icon's centre in window coordinates, minus the map's own window offset, gives a
		// point in the map view's coordinates, which dispatchTouchEvent expects.
		tap(mapView, new Point(at[0] - map[0] + icon.getWidth() / 2, at[1] - map[1] + icon.getHeight() / 2));
	}

	private static void tap(MapView view, Point p) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart by event time, form a tap; the metaState
		// 0 means no modifier keys.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}
}
