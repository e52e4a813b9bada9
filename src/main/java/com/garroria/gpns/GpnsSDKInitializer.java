/*
 * Sets up the SDK: stores the application context on GPNSInterface, initialises both loggers, and
 * installs the crash handler only when LogUtil.DEBUG is set.
 */
package com.garroria.gpns;

import android.content.Context;

import com.garroria.gpns.crashhandler.CrashHandler;
import com.garroria.gpns.logger.LoggerUtil;
import com.garroria.gpns.utils.LogUtil;

public class GpnsSDKInitializer {

	public static void initialize(Context context) {

		LogUtil.i("context" + context);
		// Keeping the application context avoids a static field holding an Activity.
		GPNSInterface.appContext = context.getApplicationContext();
		LogUtil.init();
		LoggerUtil.init(context);
		if (LogUtil.DEBUG) {
			CrashHandler.getInstance().init();
		}
	}

}
