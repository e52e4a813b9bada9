/*
 * Pauses and resumes the widget's polling with the screen, through a shared static flag and a
 * service start.
 */
package com.calsalin.app.car.appWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsalin.app.car.AppUtils;

/**
 * Registered by WidgetUpdateStateService. Screen off pauses the widget's polling: setting
 * AppUtils.isTrackingEnabled ends the polling loop at its next turn. Screen on clears it and starts
 * the service again, which starts a new polling loop.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions other than screen off and screen on are ignored.
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			AppUtils.isTrackingEnabled = true;
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			AppUtils.isTrackingEnabled = false;
			// If the service is already running, startService delivers a new start command to it
			// rather than creating a second instance.
			context.startService(new Intent(context, WidgetUpdateStateService.class));
		}
	}
}
