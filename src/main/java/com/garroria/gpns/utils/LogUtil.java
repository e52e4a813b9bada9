/*
 * Wraps android.util.Log under one fixed tag. v, d, i and w read the static DEBUG switch on every
 * call, so a later change to it takes effect at once, while e never looks at it.
 */
package com.garroria.gpns.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.garroria.gpns.GPNSInterface;

/**
 * The push SDK's logcat output. Errors are always written; the other levels only while DEBUG is
 * set, which init() takes from the app's debuggable flag.
 */
public class LogUtil {

	private static final String TAG = "GPNS";

	/**
	 * Public and writable, so callers may force it either way. init overwrites it with the
	 * debuggable flag whenever the context is set.
	 */
	public static boolean DEBUG = false;

	/** Needs GPNSInterface.appContext; without it DEBUG stays as it is. */
	public static void init() {
		Context context = GPNSInterface.appContext;
		if (context != null) {
			DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}

	public static void v(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	/** The exception and its stack trace on standard error. */
	public static void printException2Console(Exception e) {
		e.printStackTrace();
	}
}
