/*
 * Writes an error message and its throwable to the Android log under the one tag ixvavo-api.
 */
package com.ixvavo.api.client.util;

import android.util.Log;

/**
 * 日志工具
 *
 */
public final class LogUtil {

	//日志标签
	private static final String TAG = "ixvavo-api";

	private LogUtil() {
	}

	/**
	 * 记录错误
	 * @param msg 信息
	 * @param e 异常
	 */
	public static void error(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}

}
