package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 轨迹停留点
 */
public class TrackPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 开始时间，单位：秒 */
	public long startTime;

	/** 结束时间，单位：秒 */
	public long endTime;

	/** 停留时长，单位：秒 */
	public long stayTime;

}
