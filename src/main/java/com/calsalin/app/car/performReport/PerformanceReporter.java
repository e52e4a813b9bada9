/*
 * Measures the time between markStart and report, even across app restarts, by keeping the start
 * time in the default shared preferences. report logs the difference and then clears the start, so
 * each start is reported only once.
 */
package com.calsalin.app.car.performReport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 记录使用时长：开始时间存在应用偏好里，report 时把经过的时间写进 logcat 并清除开始时间。
 */
public class PerformanceReporter {

	private static final String TAG = "PerformanceReporter";
	private static final String KEY_START = "perform_start_time";

	private final SharedPreferences prefs;

	private PerformanceReporter(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static PerformanceReporter from(Context context) {
		return new PerformanceReporter(context);
	}

	public boolean isStarted() {
		// A stored start of 0 or less counts as no start, because 0 is also the default for a
		// missing key.
		return prefs.getLong(KEY_START, 0L) > 0L;
	}

	public void markStart(long timeMillis) {
		// commit writes the value before it returns.
		prefs.edit().putLong(KEY_START, timeMillis).commit();
	}

	/** 没有开始时间时什么都不做 */
	public void report() {
		long start = prefs.getLong(KEY_START, 0L);
		if (start <= 0L) {
			return;
		}
		Log.i(TAG, "elapsed " + (System.currentTimeMillis() - start) + " ms");
		prefs.edit().remove(KEY_START).commit();
	}
}
