/*
 * Static helpers for text checks, dates, the start page, pixel sizes and package version data.
 * getPageType reads the manual_logout preference through PrefUtils, so PrefUtils.init must have
 * run before it.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calsalin.app.car.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * 字符串、版本与界面尺寸相关的工具方法
 */
public class StringUtils {
	/**
	 * The start page: 1 opens the map without logging in, 2 the login page, 3 logs in with the
	 * remembered account (and falls back to the login page when that fails). After a logout the
	 * user chose (manual_logout) the start goes to the login page.
	 */
	public static final int PAGE_TYPE = 3;

	/**
	 * These are the characters hasIllegalChars rejects, besides white space.
	 */
	private static final String ILLEGAL_CHARS = "'\"<>\\&%;";

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Null and empty are taken as the same value. */
	public static boolean isEqual(String a, String b) {
		// Mapping null to empty makes isEqual(null, "") true and spares the callers a null check.
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	public static boolean sameElements(Set<String> a, Set<String> b) {
		// Two null sets are equal, but null and an empty set are not, unlike isEqual.
		return a == null ? b == null : a.equals(b);
	}

	/** True when the text holds a quote, angle bracket, backslash, &, %, ; or white space. */
	public static boolean hasIllegalChars(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (ILLEGAL_CHARS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
				return true;
			}
		}
		return false;
	}

	/** True unless the text is an http or https address. */
	public static boolean isInvalidUrl(String url) {
		if (url == null) {
			return true;
		}
		String lower = url.trim().toLowerCase(Locale.US);
		return !(lower.startsWith("http://") || lower.startsWith("https://")) || lower.indexOf("://") + 3 >= lower.length();
	}

	public static String formatDate(long millis) {
		// A new SimpleDateFormat is made per call, since its instances are not thread-safe to
		// share.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
	}

	public static int getPageType() {
		// A logout the user chose overrides PAGE_TYPE with the login page for as long as the flag
		// is set.
		return PrefUtils.getBoolean("manual_logout", false) ? 2 : PAGE_TYPE;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Empty when the package lookup fails or the package has no versionName.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** The day this version was installed or updated on the phone. */
	public static String getReleaseDate(Context context) {
		PackageInfo info = getPackageInfo(context);
		// lastUpdateTime is in milliseconds and is formatted as a day.
		return info == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(info.lastUpdateTime));
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text for an offline map's download status (1 downloading, 2 waiting, 3 paused, 4 finished);
	 * empty for any other status.
	 */
	public static String getStatusText(Context context, int status) {
		switch (status) {
		case 1:
			return context.getString(R.string.status_downloading);
		case 2:
			return context.getString(R.string.status_waiting);
		case 3:
			return context.getString(R.string.status_paused);
		case 4:
			return context.getString(R.string.download_finish);
		default:
			return "";
		}
	}
}
