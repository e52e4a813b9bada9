/*
 * Declares a Service with no work of its own whose onBind returns null, so clients can start or
 * stop it but never bind to it.
 */
package com.calsalin.app.car.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the monitors and the login screen stop when the app closes; the version check
 * itself runs through DeviceService.checkUpdate, and nothing starts this one.
 */
public class CheckVersionService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
