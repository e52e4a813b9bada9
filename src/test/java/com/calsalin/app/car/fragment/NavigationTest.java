/*
 * Runs one navigation flow per map type. It fakes a GPS fix for the phone, logs in, starts the
 * phone-location service that login requested, opens the track screen for a known car and taps the
 * navigation button. For Baidu only the dialog message is checked. For the others, the intent
 * started by the click must open NaviCustomActivity, whose shown distance is compared with the
 * straight-line distance from the fix to the car's reported position.
 */
package com.calsalin.app.car.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.fragment.amap.AMapMainActivityFragment;
import com.calsalin.app.car.fragment.amap.NaviCustomActivity;
import com.calsalin.app.car.fragment.baidu.BMapMainActivityFragment;
import com.calsalin.app.car.fragment.tmap.TMapMainActivityFragment;
import com.calsalin.app.car.service.LocationService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Navigation to the car from the track screen: AMap and Tencent open the navigation screen
 * from the phone to the car; Baidu hands it to the Baidu map app, which this phone lacks, and offers it.
 * Google's track screen has no navigation; OpenStreetMap's only says it is not supported.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NavigationTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private final int mapType;
	private final Class<? extends Activity> host;

	public NavigationTest(int mapType, Class<? extends Activity> host) {
		this.mapType = mapType;
		this.host = host;
	}

	@Parameters(name = "map type {0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] { { 1, BMapMainActivityFragment.class },
				{ 4, AMapMainActivityFragment.class }, { 5, TMapMainActivityFragment.class } });
	}

	@After
	public void back() {
		CarOnlineApp.getInstance().setMapType(3);
	}

	@Test
	public void navigatingStartsFromThePhoneAndEndsAtTheCar() throws Exception {
		CarOnlineApp.getInstance().setMapType(mapType);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.5431);
		here.setLongitude(113.9440);
		here.setTime(System.currentTimeMillis());
		// Fakes the phone's GPS position through Robolectric's shadow LocationManager.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
		AppUtils.currentLocation = null; // no phone place left by an earlier test

		stub.logIn("demo_ns", "ns2024");
		assertNotNull(stub.runFor(10000));
		Intent service; // the phone-location service that login starts
		// Drains started services until the LocationService intent turns up. If none does, the
		// loop ends on null and buildService receives null.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !LocationService.class.getName().equals(service.getComponent().getClassName())) { }
		// Robolectric does not run started services by itself, so the service is created by hand
		// from the intent login produced.
		Robolectric.buildService(LocationService.class, service).create();
		// The car is kept so that its state lat and lng can give the expected distance.
		Device car = AppUtils.currentDevice = AppUtils.devicesByImei.get("868120201000029");
		CarOnlineApp.startTab = 1;
		Activity shown = Robolectric.buildActivity(host, null).setup().get();
		stub.runFor(2000);

		shown.findViewById(R.id.navigationBtn).performClick();
		// The intent started by the click, if any. The Baidu branch checks the dialog instead and
		// never reads it.
		Intent next = stub.runFor(2000);

		// Map type 1 is the Baidu row in providers(); that run ends after the dialog check.
		if (mapType == 1) {
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(shown.getString(R.string.baidu_navi_message), shadowOf(offer).getMessage().toString());
			return;
		}
		assertEquals(NaviCustomActivity.class.getName(), next.getComponent().getClassName());
		Activity navi = Robolectric.buildActivity(NaviCustomActivity.class, next).setup().get();
		float[] metres = new float[1];
		// Expected distance in metres from the phone to the car; for example, 1234 metres compares
		// as 1.234 km.
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), car.state.lat, car.state.lng, metres);
		String shownKm = ((TextView) navi.findViewById(R.id.navi_distance)).getText().toString();
		// Removes the km unit text and parses the rest. The 0.1 delta allows 100 metres of
		// difference between the shown figure and this calculation.
		assertEquals(metres[0] / 1000, Double.parseDouble(shownKm.replace(navi.getString(R.string.unit_meter_km), "")), 0.1);
	}
}
