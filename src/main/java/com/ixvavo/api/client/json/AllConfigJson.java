/*
 * Holds the list of province configurations and converts it to and from JSON under the key
 * "configs". fromJson parses each element through ProvinceConfigJson.fromJson, which parses its
 * cities in turn, so one call builds the whole province and city tree that ConfigCache.load
 * flattens.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonArray;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------
//全部省份设置
//------------------------------------------------------
public class AllConfigJson extends BaseJson{

	//所有配置
	List<ProvinceConfigJson> configs = new ArrayList<ProvinceConfigJson>();
	
	//---------Get/Set方法----------
	public List<ProvinceConfigJson> getConfigs() {
		return configs;
	}
	public void setConfigs(List<ProvinceConfigJson> configs) {
		this.configs = configs;
	}

	//---------转换方法----------
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			
			//转换省份
			JsonArray array = new JsonArray();
			// A null list yields an object with no "configs" key at all, while an empty list
			// yields an empty array.
			if (this.configs!=null) {
				for (ProvinceConfigJson cc: this.configs) {
					array.put(cc.toJSONObject());
				}
				json.put("configs", array);
			}
			
		} catch (Exception e) {
			LogUtil.error("AllConfigJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return AllConfigJson类
	 */
	public static AllConfigJson fromJson(String data) {
		AllConfigJson acc = new AllConfigJson();
		try {
			JsonTokener p = new JsonTokener(data);
			JsonObject json = (JsonObject) p.nextValue();
			//初始化
			List<ProvinceConfigJson> pcd = new ArrayList<ProvinceConfigJson>();
			//转换省份配置
			if (json.has("configs")) {
				JsonArray array = json.getJsonArray("configs");
				for (int i=0; i<array.length(); i++) {
					// Each element is fetched with getString and parsed again, so it must come out
					// as JSON object text. An exception from getString skips setConfigs and leaves
					// configs as the initial empty list.
					ProvinceConfigJson pc = ProvinceConfigJson.fromJson(array.getString(i));
					pcd.add(pc);
				}
				acc.setConfigs(pcd);
			}
		} catch (Exception e) {
			LogUtil.error("AllConfigJson fromJson失败:" + data, e);
		}
		return acc;
	}
	
	
}
