/*
 * Serializable device record with identity, phone and contact fields, customer and group ids and
 * names, long in and out times, and an electronic-fence support flag. It links to its latest GPS
 * state through the DeviceState reference, which stays null until assigned.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 设备
 * 
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 242210978911702797L;

	/**
	 * IMEI
	 */
	public String imei;

	/**
	 * 设备名称
	 */
	public String name;

	/**
	 * 手机号码
	 */
	public String number;

	/**
	 * Owner text with no description of its own; no code here reads or sets it.
	 */
	public String owner;

	/**
	 * 设备类型
	 */
	public String dev_type;
	
	/**
	 * 上线时间
	 */
	public long in_time;
	
	/**
	 * 过期时间
	 */
	public long out_time;
	
	/**
	 * 电子围栏功能是否可用
	 */
	public boolean efence_support;
	
	/**
	 * 联系人电话
	 */
	public String tel;
	
	/**
	 * 对应的GPS最新状态
	 */
	public DeviceState state;
	

	/**
	 * 所属客户ID
	 */
	public int customer_id;
	
	
	/**
	 * 所属客户名称
	 */
	public String customer_name;
	
	/**
	 * 所属客户显示名称（appshowname)，注：可能为空
	 */
	public String customer_showname;
	
	
	/**
	 * 电话号码
	 */
	public String phone;
	
	
	/**
	 * 所属车组ID
	 */
	public int group_id;
	
	
	/**
	 * 所属车组名称
	 */
	public String group_name;
	
	
	
}
