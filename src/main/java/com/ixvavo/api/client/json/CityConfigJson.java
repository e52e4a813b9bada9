/*
 * Carries one city's id, name, plate prefix and three integer settings named for the engine, class
 * and registration numbers, under the JSON keys city_id, city_name, car_head, engineno, classno
 * and registno. ProvinceConfigJson builds a list of these from its citys array, and
 * ConfigCache.load splits each one into a CityInfoJson and an InputConfigJson.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

/**
 * 城市查询配置类
 *
 */
public class CityConfigJson extends BaseJson{

	//城市ID
	private int cityId;
	//城市名称
	private String cityName;
	//车牌头
	private String carHead;
	//发动机号
	private int engineNo;
	//车架号
	private int classNo;
	//登记证号
	private int registNo;

	//---------Get/Set方法----------
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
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
	public int getEngineNo() {
		return engineNo;
	}
	public void setEngineNo(int engineNo) {
		this.engineNo = engineNo;
	}
	public int getClassNo() {
		return classNo;
	}
	public void setClassNo(int classNo) {
		this.classNo = classNo;
	}
	public int getRegistNo() {
		return registNo;
	}
	public void setRegistNo(int registNo) {
		this.registNo = registNo;
	}

	//---------转换方法----------
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			// Zero or negative ints and null strings are left out, so an object with cityId 0 and
			// engineNo 0 serializes without city_id or engineno. fromJson then leaves those fields
			// at the default 0, which keeps the round trip equal for non-negative values.
			if (this.cityId>0) {
				json.put("city_id", this.cityId);
			}
			if (this.cityName!=null) {
				json.put("city_name", this.cityName);
			}
			if (this.carHead!=null) {
				json.put("car_head", this.carHead);
			}
			if (this.engineNo>0) {
				json.put("engineno", this.engineNo);
			}
			if (this.classNo>0) {
				json.put("classno", this.classNo);
			}
			if (this.registNo>0) {
				json.put("registno", this.registNo);
			}
		} catch (Exception e) {
			LogUtil.error("AllCityConfigJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return CityConfigJson类
	 */
	public static CityConfigJson fromJson(String data) {
		CityConfigJson acc = new CityConfigJson();
		try {
			JsonTokener p = new JsonTokener(data);
			JsonObject json = (JsonObject) p.nextValue();
			// Every key is optional, and a missing key keeps its field's default. An exception
			// partway keeps the fields set so far and is only logged.
			if (json.has("city_id")) {
				acc.setCityId(json.getInt("city_id"));
			}
			if (json.has("city_name")) {
				acc.setCityName(json.getString("city_name"));
			}
			if (json.has("car_head")) {
				acc.setCarHead(json.getString("car_head"));
			}
			if (json.has("engineno")) {
				acc.setEngineNo(json.getInt("engineno"));
			}
			if (json.has("classno")) {
				acc.setClassNo(json.getInt("classno"));
			}
			if (json.has("registno")) {
				acc.setRegistNo(json.getInt("registno"));
			}
		} catch (Exception e) {
			LogUtil.error("AllCityConfigJson fromJson失败:" + data, e);
		}
		return acc;
	}
	
	
}
