/*
 * Plain holder for a title, URL, remark, code and sort value, optionally bound to an Android
 * Context.
 */
package com.calsalin.app.car.bean;

import android.content.Context;

public class AppConfig {
	private Context context;
	
	public String title;
	public String url;
	public String remark;
	public int code;
	public int sort;
	public AppConfig(){
		
	}
	public AppConfig(Context context) {
		this.context = context;

	}
}
