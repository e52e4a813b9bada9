/*
 * Wraps the default SharedPreferences in static methods. The instance is taken from the
 * application context, so no activity is held. Every put commits before returning, so a following
 * get sees the value.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * Static access to the app's default preferences (the ones the settings screens write); init must
 * run once before any get or put.
 */
public class PrefUtils {
	/**
	 * Null until init runs, so any get or put before then throws a NullPointerException.
	 */
	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/** Any stored value is given back as its text, so a number stored with putInt reads too. */
	public static String getString(String key, String defValue) {
		// Reading through getAll avoids the ClassCastException that getString throws for a value
		// of another type, and a string set comes back in its toString form.
		Object value = prefs.getAll().get(key);
		return value == null ? defValue : String.valueOf(value);
	}

	public static Set<String> getStringSet(String key, Set<String> defValues) {
		return prefs.getStringSet(key, defValues);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		// Unlike getString, the typed getters throw when the key holds a value of another type.
		return prefs.getInt(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit writes on the calling thread before returning.
		prefs.edit().putString(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public static void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public static void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public static void remove(String key) {
		prefs.edit().remove(key).commit();
	}
}
