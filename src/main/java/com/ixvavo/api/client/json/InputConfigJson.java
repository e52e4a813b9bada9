/*
 * Keeps one city's input-field settings: the city id plus integer values for the engine, class and
 * registration numbers. Unlike the other config classes, toJSONObject writes all four keys even
 * when they are zero. flag is kept only in memory and is neither written nor read as JSON.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

//------------------------------------------------------
//城市输入框配置
//------------------------------------------------------
public class InputConfigJson extends BaseJson{

	//城市ID
	private int cityId;
	//发动机号
	private int engineNo;
	//车架号
	private int classNo;
	//登记证号
	private int registNo;
	//标识
	private int flag;

	//---------Get/Set方法----------
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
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
			// There are no positivity checks here, so a cityId of 0 still produces "city_id": 0.
			json.put("city_id", this.cityId);
			json.put("engineno", this.engineNo);
			json.put("classno", this.classNo);
			json.put("registno", this.registNo);
		} catch (Exception e) {
			LogUtil.error("InputConfigJson toJson失败", e);
		}
		return json;
	}
	
	/**
	 * 转换方法
	 * @param data 数据
	 * @return InputConfigJson类
	 */
	public static InputConfigJson fromJson(String data) {
		InputConfigJson acrc = new InputConfigJson();
		try {
			JsonTokener p = new JsonTokener(data);
			// Keys absent from the input leave their fields at 0. On a parse or type error, the
			// partly filled object is still returned after logging.
			JsonObject json = (JsonObject) p.nextValue();
			if (json.has("city_id")) {
				acrc.setCityId(json.getInt("city_id"));
			}
			if (json.has("engineno")) {
				acrc.setEngineNo(json.getInt("engineno"));
			}
			if (json.has("classno")) {
				acrc.setClassNo(json.getInt("classno"));
			}
			if (json.has("registno")) {
				acrc.setRegistNo(json.getInt("registno"));
			}
		} catch (Exception e) {
			LogUtil.error("InputConfigJson fromJson失败:" + data, e);
		}
		return acrc;
	}
	
	/**
	 * This value is set and read only through these accessors, and ConfigCache.load does not
	 * assign it.
	 */
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	
}
