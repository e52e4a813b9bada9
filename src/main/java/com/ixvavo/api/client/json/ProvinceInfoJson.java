/*
 * Holds a province's id, short name and full name and converts them to and from JSON. Its keys are
 * camelCase (provinceId, provinceShortName, provinceName), unlike the province_id key used by
 * ProvinceConfigJson, so neither class's fromJson picks up these fields from the other's output.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

//------------------------------------------------------
//省份信息
//------------------------------------------------------
public class ProvinceInfoJson extends BaseJson{

	//省ID
	private int provinceId;
	//省份缩写
	private String provinceShortName;
	//省份全称
	private String provinceName;

	//---------Get/Set方法----------
	public int getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}
	public String getProvinceShortName() {
		return provinceShortName;
	}
	public void setProvinceShortName(String provinceShortName) {
		this.provinceShortName = provinceShortName;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	
	//---------转换方法----------
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			// A provinceId of 0 or below is dropped, so such an object serializes with only its
			// name fields.
			if (this.provinceId>0) {
				json.put("provinceId", this.provinceId);
			}
			if (this.provinceShortName!=null) {
				json.put("provinceShortName", this.provinceShortName);
			}
			if (this.provinceName!=null) {
				json.put("provinceName", this.provinceName);
			}
		} catch (Exception e) {
			LogUtil.error("ProvinceInfoJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return ProvinceInfoJson类
	 */
	public static ProvinceInfoJson fromJson(String data) {
		ProvinceInfoJson acoc = new ProvinceInfoJson();
		try {
			JsonTokener p = new JsonTokener(data);
			JsonObject json = (JsonObject) p.nextValue();
			// Fields whose keys are missing stay 0 or null. ConfigCache.load fills these objects
			// directly through the setters rather than through this method.
			if (json.has("provinceId")) {
				acoc.setProvinceId(json.getInt("provinceId"));
			}
			if (json.has("provinceShortName")) {
				acoc.setProvinceShortName(json.getString("provinceShortName"));
			}
			if (json.has("provinceName")) {
				acoc.setProvinceName(json.getString("provinceName"));
			}
		} catch (Exception e) {
			LogUtil.error("ProvinceInfoJson fromJson失败:" + data, e);
		}
		return acoc;
	}
	
	
}
