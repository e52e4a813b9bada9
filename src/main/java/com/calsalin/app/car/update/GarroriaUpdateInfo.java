package com.calsalin.app.car.update;

/**
 * 版本检查（API 2024）的结果。
 */
public class GarroriaUpdateInfo {

	/** 是否有新版本 */
	public boolean update;

	/** 新版本的版本名 */
	public String verName;

	/** 新版本 apk 的下载地址 */
	public String url;

}
