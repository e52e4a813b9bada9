package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 设备GPS状态，与设备一对一
 * 
 */
public class DeviceState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 行驶
	 */
	public static final int STATE_RUNNING = 0;

	/**
	 * 停驶
	 */
	public static final int STATE_STOP = 1;

	/**
	 * 离线
	 */
	public static final int STATE_OFFLINE = 2;

	/**
	 * 失效
	 */
	public static final int STATE_DISABLE = 3;

	/**
	 * 过期
	 */
	public static final int STATE_EXPIRE = 4;

	/**
	 * IMEI
	 */
	public String imei;

	/** 设备响应状态 */
	public int device_info_new;

	/** 车子熄火停驶时间 */
	public long seconds;

	/**
	 * GPS追踪状态 0x0001, 定位，0位，0表示位置未定位，1表示位置已经定位 0x0002, 南纬，1位， 0北纬，1南纬
	 * 0x0004, 东经，2位，0西经，1东经 0x0008, 运营状态，3位，0运营，1停运 0x0010, 经度，4位，0，经度保密 1，
	 * 经度已加密 0x0020, 车辆状态，5位，0，车辆油路正常 1，车辆油路断开 0x0040, 车辆状态，6位，0，车辆电路正常 1，
	 * 车辆电路断开 0x0080, 车锁，7位，0，车门解锁 1，车门上锁 0x0100, 车锁，8位，0，车门1解锁 1，车门1上锁
	 * 0x0200, 预留，9位，预留 0x0400, 车门, 10位，0, 车门关闭 1，车门打开 0x0800,摄像头，11 位，0，
	 * 摄像头状态正常，1，摄像头状态有故障 0x1000,广电单元，12位，0，广电单元状态正常，1广电单元状态有故障
	 * 0x2000,ACC，13位，0，ACC关闭，1ACC开启 0x4000, 正向/反向, 14位, 0正向，1反向
	 * 0x8000,预留，15位，预留
	 */
	public int device_info;

	/**
	 * 经度
	 */
	public double lng;

	/**
	 * 纬度
	 */
	public double lat;

	/**
	 * 方向
	 */
	public int course;

	/**
	 * 速度
	 */
	public int speed;

	/**
	 * 服务器时间
	 */
	public long server_time;

	/**
	 * 网关时间
	 */
	public long gps_time;

	/**
	 * 车机时间
	 */
	public long sys_time;

	/**
	 * 心跳时间
	 */
	public long heart_time;

	/**
	 * ACC（0:表示发动机关闭，1:表示发动机打开；）
	 */
	public int acc;

	/**
	 * 开车累计时间，单位：秒
	 */
	public long acc_seconds;

	/** 设备客户端调试用位置类型 */
	public String locationType;

	/** 设备客户端调试用 */
	public String power;

	/** 位置对应的地址（逆地理编码结果） */
	public String address;

	/** 在设备信息更新时，位置多次不变化使用的参考点 */
	public boolean isLocationChange;
	/**
	 * Previous position, used as the reference point when the location repeats. copy() carries
	 * these but not isLocationChange.
	 */
	public double oldLat;
	public double oldLng;

	/**
	 * 获取设备状态，基于服务器状态值
	 * 
	 * @return 设备状态
	 */
	public int getState() {
		// sub is compared with 35 only when device_info_new is none of the five known codes. For
		// example, 100 - 60 = 40 gives STATE_STOP.
		long sub = server_time - gps_time;

		// device_info_new is remapped rather than returned as is: 3 returns 2, 1 returns 3, 2
		// returns 4, 0 returns 0 and 4 returns 1.
		if (device_info_new == STATE_DISABLE) {
			return STATE_OFFLINE;
		} else if (device_info_new == STATE_STOP) {
			return STATE_DISABLE;
		} else if (device_info_new == STATE_OFFLINE) {
			return STATE_EXPIRE;
		} else if (device_info_new == STATE_RUNNING) {
			return STATE_RUNNING;
		} else if (device_info_new == STATE_EXPIRE) {
			return STATE_STOP;
		}

		// 服务器时间与网关时间相差超过35秒视为停驶
		if (sub > 35) {
			return STATE_STOP;
		} else {
			return STATE_RUNNING;
		}
	}

	/**
	 * 映射设备状态
	 * 
	 * @param state
	 */
	public void copy(DeviceState state) {
		// Takes every field from state except isLocationChange. A null state throws
		// NullPointerException.
		lng = state.lng;
		lat = state.lat;

		server_time = state.server_time;
		sys_time = state.sys_time;
		gps_time = state.gps_time;
		heart_time = state.heart_time;

		speed = state.speed;
		imei = state.imei;

		course = state.course;
		device_info = state.device_info;
		device_info_new = state.device_info_new;

		oldLat = state.oldLat;
		oldLng = state.oldLng;

		acc = state.acc;
		seconds = state.seconds;
		acc_seconds = state.acc_seconds;
		locationType = state.locationType;
		power = state.power;
		address = state.address;
	}

}
