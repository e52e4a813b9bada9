/*
 * Each call reads every value anew, so an info made before LogFileManager.init has run, or after
 * it failed, carries a null local_path.
 */
package com.calsalin.app.car.log;

import android.content.Context;
import android.os.Build;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.framework.util.StringUtils;

/**
 * 用当前帐号、应用版本、手机型号和日志文件路径填一个 LogUploadInfo。
 */
public class LogUploadInfoFactory {

	public static LogUploadInfo create(Context context) {
		LogUploadInfo info = new LogUploadInfo();
		info.account = CarOnlineApp.account;
		info.app_version = StringUtils.getVersionName(context);
		info.phone_model = Build.MODEL;
		info.local_path = LogFileManager.getInstance().getLogPath();
		return info;
	}
}
