/*
 * Holds one province's id, full name, short name and its list of CityConfigJson entries. The
 * cities travel under the JSON key "citys". fromJson parses each array element through
 * CityConfigJson.fromJson, and toJSONObject calls toJSONObject on each city, so the nesting of
 * provinces and cities is kept in both directions. AllConfigJson creates these objects, and
 * ConfigCache.load turns each into a ProvinceInfoJson keyed by provinceId.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonArray;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------
//省份设置
//------------------------------------------------------
public class ProvinceConfigJson extends BaseJson{

	//省ID
	private int provinceId;
	//省份全称
	private String provinceName;
	//省份缩写
	private String provinceShortName;
	//省份旗下城市
	private List<CityConfigJson> cities;

	//---------Get/Set方法----------
	public int getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getProvinceShortName() {
		return provinceShortName;
	}
	public void setProvinceShortName(String provinceShortName) {
		this.provinceShortName = provinceShortName;
	}
	/**
	 * This stays null until setCities runs. fromJson only sets it when "citys" is present, so a
	 * province without that key has null here rather than an empty list.
	 */
	public List<CityConfigJson> getCities() {
		return cities;
	}
	public void setCities(List<CityConfigJson> cities) {
		this.cities = cities;
	}
	
	//---------转换方法----------
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			if (this.provinceId>0) {
				json.put("province_id", this.provinceId);
			}
			if (this.provinceName!=null) {
				json.put("province_name", this.provinceName);
			}
			if (this.provinceShortName!=null) {
				json.put("province_short_name", this.provinceShortName);
			}
			//转换城市
			JsonArray array = new JsonArray();
			// With cities null, the "citys" key is omitted; with an empty list, it is written as
			// an empty array.
			if (this.cities!=null) {
				for (CityConfigJson cc: this.cities) {
					array.put(cc.toJSONObject());
				}
				json.put("citys", array);
			}
		} catch (Exception e) {
			LogUtil.error("AllOpenConfigJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return ProvinceConfigJson类
	 */
	public static ProvinceConfigJson fromJson(String data) {
		ProvinceConfigJson acoc = new ProvinceConfigJson();
		try {
			JsonTokener p = new JsonTokener(data);
			JsonObject json = (JsonObject) p.nextValue();
			if (json.has("province_id")) {
				acoc.setProvinceId(json.getInt("province_id"));
			}
			if (json.has("province_name")) {
				acoc.setProvinceName(json.getString("province_name"));
			}
			if (json.has("province_short_name")) {
				acoc.setProvinceShortName(json.getString("province_short_name"));
			}
			//转换城市
			List<CityConfigJson> ccd = new ArrayList<CityConfigJson>();
			if (json.has("citys")) {
				JsonArray array = json.getJsonArray("citys");
				for (int i=0; i<array.length(); i++) {
					// An exception from getString ends the loop before setCities runs, leaving
					// cities null even if earlier elements parsed.
					CityConfigJson cc = CityConfigJson.fromJson(array.getString(i));
					ccd.add(cc);
				}
				acoc.setCities(ccd);
			}
		} catch (Exception e) {
			LogUtil.error("AllOpenConfigJson fromJson失败:" + data, e);
		}
		return acoc;
	}
	
	
}
