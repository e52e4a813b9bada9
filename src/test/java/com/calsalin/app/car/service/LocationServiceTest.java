/*
 * Creates LocationService, feeds one GPS fix through the shadow LocationManager and checks that
 * the fix is copied into AppUtils.currentLocation and into CarOnlineApp's latitude and longitude.
 */
package com.calsalin.app.car.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's own place: LocationService keeps the newest fix for the app. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	@Test
	public void theNewestFixIsKeptForTheApp() {
		// The service is set up before the fix is simulated, so that it is already running when
		// the location arrives.
		Robolectric.setupService(LocationService.class);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.5431);
		here.setLongitude(113.9440);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(here);
		// Idles the main looper before the checks so that anything the fix posted there has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(22.5431, AppUtils.currentLocation.getLatitude(), 1e-9);
		assertEquals(22.5431, CarOnlineApp.latitude, 1e-9);
		assertEquals(113.9440, CarOnlineApp.longitude, 1e-9);
	}
}
