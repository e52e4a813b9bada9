/*
 * Registers for updates from every enabled location provider while the service lives, and copies
 * each fix into AppUtils.currentLocation and CarOnlineApp.latitude/longitude. onCreate first
 * replays any location that AppUtils already holds, so the shared coordinates match it before the
 * first new fix arrives. onDestroy drops the registration.
 */
package com.calsalin.app.car.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;

/**
 * Follows the phone's own location while it runs and keeps it in AppUtils.currentLocation and
 * CarOnlineApp.latitude/longitude.
 */
public class LocationService extends Service implements LocationListener {
	/**
	 * This is the least time between updates that each provider is asked for. The distance passed
	 * with it is 0, so only time limits how often updates come.
	 */
	private static final long MIN_TIME_MS = 10000;
	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.init(this);
		if (AppUtils.currentLocation != null) {
			onLocationChanged(AppUtils.currentLocation);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only the providers enabled right now. onProviderEnabled is
			// empty, so a provider turned on later is never registered here. Missing location
			// permission shows up as the SecurityException below, and the service then keeps
			// running with no updates.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		AppUtils.currentLocation = location;
		CarOnlineApp.latitude = location.getLatitude();
		CarOnlineApp.longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only while it is started.
		return null;
	}
}
