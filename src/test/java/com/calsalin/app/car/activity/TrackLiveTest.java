/*
 * Checks, for each map provider, that the track tab re-centres the map on the current car as the
 * stub server moves it, once an interval is picked from the dropdown. Each test logs in, picks a
 * car, builds the host on tab 1 and selects the second interval row. It then waits up to
 * trackInterval * 2000 ms plus 3 s for the map centre to follow. center reads that centre from
 * whichever map view the screen holds. The third test pauses, stops and restarts the host between
 * choosing the interval and moving the car.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.omap.OMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/** Track: the track tab follows the car live, at the chosen interval, on every provider. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackLiveTest {
	/**
	 * The first test never calls moveDevice: it relies on the stub server moving this car by
	 * itself.
	 */
	private static final String RUNNING_CAR = "868120201000011";

	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<? extends Activity> host;

	public TrackLiveTest(int mapType, Class<? extends Activity> host) {
		this.mapType = mapType;
		this.host = host;
	}

	/** The host the monitor opens; Google's TbMainActivity (a TabActivity) is given by its track tab's activity. */
	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// Each row is {mapType, host}; for type 3 the track activity is built directly, so no tab
		// has to be opened.
		return Arrays.asList(new Object[][] { { 1, BMapMainActivityFragment.class }, { 2, OMapMainActivityFragment.class },
				{ 3, GTrackActivity.class }, { 4, AMapMainActivityFragment.class }, { 5, TMapMainActivityFragment.class } });
	}

	@Test
	public void theTrackTabFollowsTheCarAtTheChosenInterval() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		// as the monitor's device menu does
		AppUtils.currentDevice = AppUtils.devicesByImei.get(RUNNING_CAR);
		// Tab 1 is the track tab and must be set before the host is built.
		CarOnlineApp.startTab = 1;
		final Activity screen = Robolectric.buildActivity(host).setup().get();
		stub.runFor(1000);
		// Centre before any interval is picked; the wait below requires the latitude to have moved
		// away from it.
		final double[] before = center(screen);

		// Zoomed in fully, the car soon leaves the view (AMap and Google follow it only then).
		ViewGroup zoom = screen.findViewById(R.id.zoomControl);
		// Each press of the control's first child is followed by 400 ms of stub time so that the
		// map settles before the next press.
		for (int i = 0; i < 8; i++) {
			zoom.getChildAt(0).performClick();
			stub.runFor(400);
		}
		screen.findViewById(R.id.dropdown).performClick();
		AlertDialog intervals = (AlertDialog) ShadowDialog.getLatestDialog();
		// trackInterval is read only after this click, so the timeout below reflects the interval
		// just chosen.
		intervals.getListView().performItemClick(null, 1, 1);
		// once the car has moved, the map is centred on its newest place
		stub.runUntil(() -> center(screen)[0] != before[0] && near(center(screen), AppUtils.currentDevice.state),
				CarOnlineApp.trackInterval * 2000L + 3000);
		// The wait's own result is not asserted, so these three asserts report which condition
		// failed; with trackInterval 10 the wait allowed 10 * 2000 + 3000 = 23000 ms.
		assertNotEquals(before[0], center(screen)[0], 1e-5);
		assertEquals(AppUtils.currentDevice.state.lat, center(screen)[0], 1e-5);
		assertEquals(AppUtils.currentDevice.state.lng, center(screen)[1], 1e-5);
	}

	@Test
	public void aCarDrivingDueNorthMovesOnTheMap() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029"); // stopped at 22.4835, 113.915
		CarOnlineApp.startTab = 1;
		final Activity screen = Robolectric.buildActivity(host).setup().get();
		stub.runFor(1000);
		// The second interval row is picked before the car moves, as in the first test.
		screen.findViewById(R.id.dropdown).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// The tolerance below is 1e-3 degrees, about 110 m of latitude, which is looser than the
		// first test's 1e-5.
		stub.server.moveDevice("868120201000029", 22.5835, 113.915); // out of view, its longitude unchanged
		// the map follows the car (OSM to the pixel)
		assertTrue(stub.runUntil(() -> Math.abs(center(screen)[0] - 22.5835) < 1e-3 && Math.abs(center(screen)[1] - 113.915) < 1e-3,
				CarOnlineApp.trackInterval * 2000L + 3000));
	}

	@Test
	public void theChosenIntervalStillFollowsTheCarAfterThePageIsLeftAndShownAgain() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029");
		CarOnlineApp.startTab = 1;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(host).setup();
		final Activity screen = controller.get();
		stub.runFor(1000);
		screen.findViewById(R.id.dropdown).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// The same activity instance is stopped and then restarted, so screen still refers to the
		// views being checked.
		controller.pause().stop();
		stub.runFor(1000);
		controller.restart().start().resume();
		// The move comes only after resume, so following it needs tracking to run again at the
		// chosen interval.
		stub.server.moveDevice("868120201000029", 22.5835, 113.915);
		assertTrue(stub.runUntil(() -> Math.abs(center(screen)[0] - 22.5835) < 1e-3 && Math.abs(center(screen)[1] - 113.915) < 1e-3,
				CarOnlineApp.trackInterval * 2000L + 3000));
	}

	/**
	 * Latitude is at index 0 and longitude at index 1, each compared within 1e-5 degrees.
	 */
	private static boolean near(double[] c, DeviceState car) {
		return Math.abs(c[0] - car.lat) < 1e-5 && Math.abs(c[1] - car.lng) < 1e-5;
	}

	/** The centre of the screen's map. */
	private static double[] center(Activity screen) {
		// map_view is a MapView for Baidu, OSM, AMap and Tencent; for any other view it is taken
		// to hold a SupportMapFragment, handled last.
		View map = screen.findViewById(R.id.map_view);
		if (map instanceof com.baidu.mapapi.map.MapView) {
			com.baidu.mapapi.model.LatLng c = ((com.baidu.mapapi.map.MapView) map).getMap().getMapStatus().target;
			return new double[] { c.latitude, c.longitude };
		} else if (map instanceof org.osmdroid.views.MapView) { // the real library: drawn, its projection is current
			View root = screen.getWindow().getDecorView(); // drawn by its parent, it also scrolls
			// The bitmap takes the decor view's size, so the window must already be laid out with
			// non-zero width and height, or createBitmap throws.
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			IGeoPoint c = ((org.osmdroid.views.MapView) map).getMapCenter();
			return new double[] { c.getLatitude(), c.getLongitude() };
		} else if (map instanceof com.amap.api.maps.MapView) {
			com.amap.api.maps.model.LatLng c = ((com.amap.api.maps.MapView) map).getMap().getCameraPosition().target;
			return new double[] { c.latitude, c.longitude };
		} else if (map instanceof com.tencent.tencentmap.mapsdk.map.MapView) {
			com.tencent.mapsdk.raster.model.LatLng c = ((com.tencent.tencentmap.mapsdk.map.MapView) map).getMap().getMapCenter();
			return new double[] { c.getLatitude(), c.getLongitude() };
		}
		// Reached for any other map view; this requires the screen to be a FragmentActivity
		// holding the fragment under map_view.
		com.google.android.gms.maps.model.LatLng c = ((SupportMapFragment) ((FragmentActivity) screen)
				.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap().getCameraPosition().target;
		return new double[] { c.latitude, c.longitude };
	}
}
