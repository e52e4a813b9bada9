package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 存放token及用户帐号ID等数据
 * 
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 2956933980897314392L;

	/**
	 * Account kinds. Storing usertype relies on the enum constant names, so renaming one breaks
	 * stored copies.
	 */
	public static enum UserType {
		/** 班车 */
		BUS_COMPANY,
		/** 班线 */
		BUS_LINE, 
		/** 经销商 */
		DISTRIBUTOR, 
		/** 租赁 */
		LEASE,
		/** 物流 */
		LOGISTICS, 
		/** 普通用户 */
		NORMAL, 
		/** 4S店 */
		SHOP4S
	}
	
	/**
	 * accessToken
	 */
	public String access_token;

	/**
	 * 帐号ID
	 */
	public String account;

	/**
	 * 过期时间
	 */
	public long expires_in;

	/**
	 * 用户名
	 */
	public String name;

	/**
	 * 登入类型（P：父帐号登入、C：子帐号登入）
	 */
	public String loginType;
	
	/**
	 * 服务商地址
	 */
	public String sp_addr;
	
	/**
	 * 服务商名称
	 */
	public String sp_name;
	
	/**
	 * 服务商电话
	 */
	public String sp_phone;
	
	/**
	 * 服务商联系人
	 */
	public String sp_contact;
	
	/**
	 * Null when not set. Do not rename the constants, since stored values depend on their names.
	 */
	public UserType usertype;

}
