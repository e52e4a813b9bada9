/*
 * Serializable push preferences: push, sound and shake flags, int start and end times, and
 * alarm-type choices.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 推送设置
 * 
 */
public class PushSetting implements Serializable {

	public boolean push;
	
	public boolean sound;
	
	public boolean shake;
	
	public int startTime;
	
	public int endTime;
	
	/**
	 * Starts as an empty list, while the three arrays below stay null until assigned.
	 */
	public ArrayList<AlarmTypeItem> list = new ArrayList<AlarmTypeItem>();
	
	public int[] alarmTypeIds;
	
	public String[] alarmTypeNames;
	
	public boolean[] alarmTypeChecked;
	
	public static class AlarmTypeItem implements Serializable {
		public int id;
		
		public String name;
		
		public boolean checked;
	}
	
}
