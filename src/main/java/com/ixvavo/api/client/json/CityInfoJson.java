/*
 * Holds the display data for one city: its id, owning province id, name and plate prefix, under
 * the JSON keys city_id, province_id, city_name and car_head. ConfigCache.load fills these from
 * CityConfigJson, taking the province id from the enclosing province rather than from the city
 * entry.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

//------------------------------------------------------
//城市信息
//------------------------------------------------------
public class CityInfoJson extends BaseJson{

	//城市ID
	private int cityId;
	//省ID
	private int provinceId;
	//城市名称
	private String cityName;
	//号牌
	private String carHead;

	//---------Get/Set方法----------
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public int getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCarHead() {
		return carHead;
	}
	public void setCarHead(String carHead) {
		this.carHead = carHead;
	}
	
	//---------转换方法----------
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			// Only positive ids and non-null strings are written, so a city whose provinceId is 0
			// yields JSON without province_id.
			if (this.cityId>0) {
				json.put("city_id", this.cityId);
			}
			if (this.provinceId>0) {
				json.put("province_id", this.provinceId);
			}
			if (this.cityName!=null) {
				json.put("city_name", this.cityName);
			}
			if (this.carHead!=null) {
				json.put("car_head", this.carHead);
			}
		} catch (Exception e) {
			LogUtil.error("CityInfoJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return CityInfoJson类
	 */
	public static CityInfoJson fromJson(String data) {
		CityInfoJson acoc = new CityInfoJson();
		try {
			JsonTokener p = new JsonTokener(data);
			// Because the parsed value is cast to JsonObject, a top-level array or scalar throws.
			// The error is logged with the input text, and an all-default object is returned.
			JsonObject json = (JsonObject) p.nextValue();
			if (json.has("city_id")) {
				acoc.setCityId(json.getInt("city_id"));
			}
			if (json.has("province_id")) {
				acoc.setProvinceId(json.getInt("province_id"));
			}
			if (json.has("city_name")) {
				acoc.setCityName(json.getString("city_name"));
			}
			if (json.has("car_head")) {
				acoc.setCarHead(json.getString("car_head"));
			}
		} catch (Exception e) {
			LogUtil.error("CityInfoJson fromJson失败:" + data, e);
		}
		return acoc;
	}
	
	
}
