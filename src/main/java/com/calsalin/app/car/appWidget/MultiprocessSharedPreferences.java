/*
 * Opens a named preferences file with the multi-process flag added to whatever mode the caller
 * passes.
 */
package com.calsalin.app.car.appWidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that the app and the widget's process share: opened in multi-process mode, so
 * each process reads the file again instead of trusting its own cached copy.
 */
public class MultiprocessSharedPreferences {

	/**
	 * MODE_MULTI_PROCESS is deprecated by the platform. The OR keeps the caller's mode bits and
	 * adds the flag.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode | Context.MODE_MULTI_PROCESS);
	}
}
