/*
 * Reads the app instance, its configs and the live network type on every call, so nothing is
 * cached and the answer follows network changes.
 */
package com.calsalin.app.car.log;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.framework.util.NetworkUtils;

/**
 * AppConfigChecker 的检查，用当前的应用配置和网络。
 */
public class LogPolicy {

	/** 应用尚未初始化时为 false */
	public static boolean isLogRequired() {
		CarOnlineApp app = CarOnlineApp.getInstance();
		if (app == null) {
			return false;
		}
		return AppConfigChecker.shouldUpload(CarOnlineApp.getAppConfigs(), NetworkUtils.getNetworkType(app));
	}
}
