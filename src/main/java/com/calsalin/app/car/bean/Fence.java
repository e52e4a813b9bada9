/*
 * A geofence record, either a circle or a polygon, with an on or off flag and a phone number for
 * alarm messages, serializable so it can be passed whole.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 电子围栏：圆形（shapeType 1，圆心 lat/lng 与半径 radius）或多边形（shapeType 2，顶点在 shapeParam 中以“;”分隔）
 */
public class Fence implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 围栏ID */
	public String id;

	/** 形状：1 圆形，2 多边形 */
	public int shapeType;

	/** 形状参数，多边形时为以“;”分隔的顶点 */
	public String shapeParam;

	/** 圆心纬度 */
	public double lat;

	/** 圆心经度 */
	public double lng;

	/** 半径，单位：米 */
	public int radius;

	/** 是否启用：1 启用，0 关闭 */
	public int validateFlag;

	/** 报警短信号码 */
	public String phoneNum;

}
