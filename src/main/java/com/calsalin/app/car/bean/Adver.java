/*
 * Serializable advertisement record holding an id, city code, numeric type, image and jump URLs,
 * and an md5 string.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class Adver  implements Serializable { 

	private static final long serialVersionUID = 1L;

	public int adverId;
	
	public int cityCode;
	
	public int type;
	
	public String adverUrl;
	
	public String adverJpumpUrl;
	
	public String md5;

	/**
	 * Kept beside the int type field; no code here maps one to the other.
	 */
	public AdType adverType;
	
	/**
	 * 广告类型
	 * 
	 */
	public static enum AdType {

		/** 登陆闪屏 */
		AdTypeLaunch, 
		/** 主页Banner */
		AdTypeHome, 
		/** 转场广告 */
		AdTypeTransfer, 
		/** 功能页面弹窗 */
		AdTypeWindow
	};

}
