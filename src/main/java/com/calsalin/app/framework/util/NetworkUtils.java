/*
 * Reads the active network from ConnectivityManager and the location providers from
 * LocationManager on each call. Nothing is cached, so the results follow the phone's current
 * state.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and location state of the phone.
 */
public class NetworkUtils {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 40;
	public static final int TYPE_MOBILE = 50;

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network can be present but not yet connected, and only a connected one counts.
		return info != null && info.isConnected();
	}

	/** 40 on Wi-Fi, 50 on any other connected network, 0 when offline. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return TYPE_NONE;
		}
		// Every connected type other than Wi-Fi, mobile or not, is reported as TYPE_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or network location is enough, and a missing service gives false.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, and callers treat that
		// as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
