/*
 * One alarm message: which device raised it, what kind of alarm it is, when it fired, and where
 * and how fast the device was going.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 告警消息
 */
public class Alarm implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 设备名称 */
	public String dev_name;

	/** 设备类型 */
	public String dev_type;

	/** 告警类型名称，如“超速报警” */
	public String alarm_type;

	/** 告警时间，单位：秒 */
	public long alarm_time;

	/** 定位时间，单位：秒 */
	public long gps_time;

	/** 速度，单位：km/h */
	public int speed;

	/** 方向 */
	public String dir;

	/** GPS状态位 */
	public int gps_status;

	/** 纬度 */
	public double lat;

	/** 经度 */
	public double lng;

}
