package com.calsalin.app.car.log;

/**
 * 服务器下发的应用配置（API 2283），保存在 "app_config" 偏好中；目前只含日志上传策略。
 * 缺省值表示不上传日志。
 */
public class AppConfigs {

	/** 服务器是否要求上传日志 */
	public boolean uploadLog;

	/** 是否只在 Wi-Fi 下上传 */
	public boolean wifiOnly;

}
