/*
 * A pure function of its two arguments that reads no Android or app state.
 */
package com.calsalin.app.car.log;

import com.calsalin.app.framework.util.NetworkUtils;

/**
 * 按应用配置和当前网络判断是否上传日志。
 */
public class AppConfigChecker {

	/**
	 * @param networkType NetworkUtils.getNetworkType 的值：40 Wi-Fi，50 移动网络，0 无网络
	 */
	public static boolean shouldUpload(AppConfigs configs, int networkType) {
		if (configs == null || !configs.uploadLog || networkType == NetworkUtils.TYPE_NONE) {
			return false;
		}
		// E.g. wifiOnly on mobile data (50) gives false, while without wifiOnly any network
		// passes.
		return !configs.wifiOnly || networkType == NetworkUtils.TYPE_WIFI;
	}
}
