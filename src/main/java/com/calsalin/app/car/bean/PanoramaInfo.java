/*
 * Reads a panorama's id and road name out of a JSON string.
 */
package com.calsalin.app.car.bean;

import org.json.JSONObject;

/**
 * 全景加载完成时的描述信息，由全景控件回调的JSON解析而来；解析失败时各字段为null
 */
public class PanoramaInfo {

	/** 全景ID */
	public String id;

	/** 道路名称 */
	public String rname;

	public PanoramaInfo(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// optString with a null fallback leaves the field null when its key is absent.
			id = obj.optString("id", null);
			rname = obj.optString("rname", null);
		} catch (Exception e) {
			// not a JSON object: leave the fields null
		}
	}
}
