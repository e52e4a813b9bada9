package com.calsalin.app.car.update;

/**
 * 版本检查结果的回调。
 */
public interface UpdateCallback {

	/**
	 * @param status 0 表示有新版本
	 */
	void onUpdateResult(int status, GarroriaUpdateInfo info);
}
