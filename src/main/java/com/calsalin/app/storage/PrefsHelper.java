/*
 * Reads and writes single string values in the default preferences, the same store PrefUtils uses,
 * with no init step needed.
 */
package com.calsalin.app.storage;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes single text settings in the app's default preferences.
 */
public class PrefsHelper {

	public static String getString(Context context, String key) {
		// Null when the key is missing.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void putString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
