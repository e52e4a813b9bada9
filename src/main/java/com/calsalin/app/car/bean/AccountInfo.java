/*
 * A saved login, serializable so that it can be stored or passed whole.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 本机保存的登录账号
 */
public class AccountInfo implements Serializable {

	/**
	 * Stored copies stay readable only while this value and the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 账号 */
	public String accountName;

	/** 加密后的密码 */
	public String password;

	/** 保存时间，格式 yyyy-MM-dd HH:mm:ss */
	public String time;

}
