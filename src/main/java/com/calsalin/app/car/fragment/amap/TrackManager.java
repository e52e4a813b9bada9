/*
 * Holds one lazily created, process-wide tracker whose start only raises the shared
 * AppUtils.isTrackingEnabled flag; nothing in this class lowers it again.
 */
package com.calsalin.app.car.fragment.amap;

import android.content.Context;

import com.calsalin.app.car.AppUtils;

/**
 * The app's live tracking of a device. Once it is started (AppUtils.isTrackingEnabled), the
 * home-screen widget's service stops its own state polling and leaves it to the app; the widget
 * clears the flag again when the app logs it in.
 */
public class TrackManager {

	private static TrackManager instance;

	/**
	 * The context is ignored; the first call creates the instance and later calls return it, with
	 * the lock keeping two threads from creating two.
	 */
	public static synchronized TrackManager getInstance(Context context) {
		if (instance == null) {
			instance = new TrackManager();
		}
		return instance;
	}

	public void start() {
		AppUtils.isTrackingEnabled = true;
	}
}
