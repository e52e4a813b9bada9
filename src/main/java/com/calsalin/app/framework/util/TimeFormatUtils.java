/*
 * Turns Date values and counts of seconds into display text, with unit words taken from the string
 * resources.
 */
package com.calsalin.app.framework.util;

import android.content.Context;

import com.calsalin.app.car.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and durations for display.
 */
public class TimeFormatUtils {

	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
	}

	/**
	 * Each non-zero part with its unit, e.g. 3725 seconds gives 1 hour 2 minutes 5 seconds; zero or
	 * less gives an empty string.
	 */
	public static String formatDuration(Context context, long seconds) {
		// Days first, then the remainder split into hours, minutes and seconds: 90061 gives 1, 1,
		// 1 and 1.
		long[] parts = { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60 };
		int[] units = { R.string.unit_day, R.string.unit_hour, R.string.unit_minute, R.string.unit_second };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// Zero parts are skipped, so 3600 gives only the hour part.
			if (parts[i] > 0) {
				sb.append(parts[i]).append(context.getString(units[i]));
			}
		}
		return sb.toString();
	}
}
