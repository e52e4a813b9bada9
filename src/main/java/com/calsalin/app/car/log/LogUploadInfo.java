/*
 * Plain data with public fields; only local_path has a setter, which lets the path be replaced
 * after creation.
 */
package com.calsalin.app.car.log;

/**
 * 日志上传（API 2282）和应用配置请求（API 2283）带给服务器的信息。
 */
public class LogUploadInfo {

	/** 登录帐号，未登录时为 null */
	public String account;

	/** 应用版本名 */
	public String app_version;

	/** 手机型号 */
	public String phone_model;

	/** 要上传的本地日志文件 */
	public String local_path;

	public void setLocal_path(String local_path) {
		this.local_path = local_path;
	}
}
