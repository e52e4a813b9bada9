/*
 * Checks that each map provider's street-panorama screen opens for a car and shows its address.
 * Every test runs once per row of providers, with the map type, activity class and expected
 * address prefix from that row. A test logs in against the stub server, opens the activity with a
 * device looked up by IMEI, advances stub time, then reads the address text view.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** Street panorama: the panorama of a moving car opens at its place and shows the address. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PanoramaTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Filled per row of providers through the constructor; each test sets this on the app before
	 * logging in.
	 */
	private final int mapType;
	private final Class<? extends Activity> screen;
	private final String label;

	public PanoramaTest(int mapType, Class<? extends Activity> screen, String label) {
		this.mapType = mapType;
		this.screen = screen;
		this.label = label;
	}

	/** Baidu's track tab opens the Baidu panorama; Tencent's (and AMap's) the Tencent one, labelled with the car's number. */
	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		// Row 1 expects the address with no prefix; row 5 expects it after the car number and a
		// colon.
		return Arrays.asList(new Object[][] { { 1, BPanoramaActivity.class, "" },
				{ 5, TPanoramaActivity.class, "1440100000011: " } });
	}

	@After
	public void back() {
		// Restores map type 3 so later tests don't inherit 1 or 5.
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void thePanoramaFollowsTheCarAndShowsItsAddress() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		// Emptied so the address shown comes from a lookup made in this test.
		CarOnlineApp.addressCache.clear();

		// as the track tab's panorama button does
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("device", AppUtils.devicesByImei.get("868120201000011"));
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, intent).setup();
		// Lets the stub answer the screen's requests before the view is read.
		stub.runFor(3000);

		String address = ((TextView) shown.get().findViewById(R.id.address_tv)).getText().toString();
		assertTrue(address, address.startsWith(label + "广东省深圳市南山区"));
		shown.pause().stop().destroy(); // the user leaves: its poll thread ends
	}

	@Test
	public void aCarMovedToAPlaceWhoseAddressIsKnownShowsThatAddress() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("device", AppUtils.devicesByImei.get("868120201000029"));
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, intent).setup();
		stub.runFor(3000);

		// the parked car drives to a place looked up before
		CarOnlineApp.cacheAddress(113.93, 22.52, "深圳湾公园");
		stub.server.moveDevice("868120201000029", 22.52, 113.93);
		stub.runFor(12000);

		String address = ((TextView) shown.get().findViewById(R.id.address_tv)).getText().toString();
		// Checked with endsWith, so either row's prefix passes.
		assertTrue(address, address.endsWith("深圳湾公园"));
		shown.pause().stop().destroy();
	}
}
