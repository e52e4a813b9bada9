/*
 * Runs the monitor scenarios once per map type, each pairing a setMapType value with the monitor
 * activity the login must lead to. openMonitor logs in as fleet, checks that the login's Intent
 * names that monitor, and builds the monitor from it, so each test starts where a real login
 * would. Vehicle lists and states come from AppUtils' per-group maps, keyed by the current
 * sub-account's id. Overlays are counted and drawn only when an osmdroid MapView is found in the
 * view tree. For the other providers the tests check AppUtils state, plus the camera target for
 * the Google monitor.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.DeviceState;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** After login the chosen provider's map monitor opens and shows the account's vehicles with their states. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MonitorTest {
	private static final String FLEET_CAR = "868120201000060"; // fleet's stopped car, without a loop track

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<?> monitor;

	public MonitorTest(int mapType, Class<?> monitor) {
		this.mapType = mapType;
		this.monitor = monitor;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] { { 1, BMonitorActivity.class }, { 2, OMonitorActivity.class },
				{ 3, GMonitorActivity.class }, { 4, AMonitorActivity.class }, { 5, TMonitorActivity.class } });
	}

	@Test
	public void theMonitorShowsTheAccountsVehicles() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);
		assertNotNull(next);
		assertEquals(monitor.getName(), next.getComponent().getClassName());

		@SuppressWarnings("unchecked")
		Activity shown = Robolectric.buildActivity((Class<? extends Activity>) monitor, next).setup().get();
		// Three seconds of stub time let the monitor fetch devices and states before the counts
		// are read.
		stub.runFor(3000);

		assertFalse(shown.isFinishing());
		// fleet's current group has two devices, and each device has a state.
		assertEquals(2, AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size());
		assertEquals(2, AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id).size());
		MapView osm = find(shown.getWindow().getDecorView(), MapView.class);
		if (osm != null) { // osmdroid is the real library: its overlays can be counted and drawn
			// The map is drawn once onto a 480 by 800 bitmap before its overlays are counted, as a
			// real frame would draw it.
			osm.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
			int markers = 0;
			for (Overlay overlay : osm.getOverlays()) {
				// Other overlay kinds are skipped, so only the vehicles' Markers count toward the
				// two.
				markers += overlay instanceof Marker ? 1 : 0;
			}
			assertEquals(2, markers);
		}
	}

	@Test
	public void aRefusedRefreshLeavesMonitoringOn() throws Exception {
		ActivityController<? extends Activity> shown = openMonitor();
		String token = CarOnlineApp.token.access_token;
		// The bad token lasts for this one tap on the refresh button and is put back right after.
		CarOnlineApp.token.access_token = "expired"; // the server refuses this one refresh
		shown.get().findViewById(R.id.image_button).performClick();
		stub.runFor(2000);
		CarOnlineApp.token.access_token = token;
		// The car is moved on the server. The new latitude must reach local state within one
		// monitor interval plus 3 s, which shows the periodic refresh kept running after the
		// refused one.
		stub.server.moveDevice(FLEET_CAR, 22.61, 113.95);
		assertTrue(stub.runUntil(() -> Math.abs(stateOf(FLEET_CAR).lat - 22.61) < 1e-6,
				CarOnlineApp.monitorIntervalSeconds * 1000L + 3000));
	}

	/** Back from a pause, OSM keeps one set of overlays and Google still gets the phone's place. */
	@Test
	public void theMonitorComesBackWholeFromAPause() throws Exception {
		ActivityController<? extends Activity> shown = openMonitor();
		MapView osm = find(shown.get().getWindow().getDecorView(), MapView.class);
		// The count is 0 when the monitor has no osmdroid map, and the overlay check below is then
		// skipped.
		int overlays = osm == null ? 0 : osm.getOverlays().size();
		// Pause then resume must not leave a second set of overlays on the map.
		shown.pause().resume();
		stub.runFor(1000);
		if (osm != null) {
			assertEquals(overlays, osm.getOverlays().size());
		}
		if (monitor == GMonitorActivity.class) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(22.5431);
			here.setLongitude(113.9440);
			here.setTime(System.currentTimeMillis());
			// Robolectric's LocationManager shadow hands this GPS fix to the registered listeners.
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
			stub.runFor(500);
			// The locate button must centre the Google camera on that fix, within 1e-5 degrees.
			shown.get().findViewById(R.id.navlocationBtn).performClick();
			stub.runFor(500);
			LatLng c = ((SupportMapFragment) ((GMonitorActivity) shown.get()).getSupportFragmentManager()
					.findFragmentById(R.id.map_view)).getMap().getCameraPosition().target;
			assertEquals(22.5431, c.latitude, 1e-5);
			assertEquals(113.9440, c.longitude, 1e-5);
		}
	}

	/** Logs in as fleet and opens the monitor the login leads to, as the app does. */
	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> openMonitor() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);
		// Fails early when the login leads to another provider's monitor, for example because the
		// map type was not applied.
		assertEquals(monitor.getName(), next.getComponent().getClassName());
		ActivityController<? extends Activity> shown = Robolectric.buildActivity((Class<? extends Activity>) monitor, next).setup();
		stub.runFor(3000);
		return shown;
	}

	private static DeviceState stateOf(String imei) {
		// Searches the current sub-account group's states and returns null when no IMEI matches.
		for (DeviceState state : AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id)) {
			if (imei.equals(state.imei)) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Depth-first search in child order that also checks the root view. It returns the first view
	 * of the type, or null if there is none; the tests rely on null to recognise a monitor without
	 * an osmdroid map.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof check comes before the cast, so leaf views just have no children to
		// visit.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
