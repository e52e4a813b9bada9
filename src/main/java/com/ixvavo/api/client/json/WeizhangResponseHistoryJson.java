/*
 * Represents one violation query record and converts it to and from a flat JSON object with
 * snake_case keys such as car_id, occur_date and city_name. toJSONObject writes a field only when
 * its number is above zero or its string is non-null. fromJson sets only the fields whose keys are
 * present, so the two methods undo each other for non-negative values. toString lists every field
 * under the same key names, zeros and nulls included.
 */
package com.ixvavo.api.client.json;

import com.ixvavo.api.client.util.LogUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

/**
 * 违章查询结果类
 */
public class WeizhangResponseHistoryJson extends BaseJson {

	//ID
	private long id;
	//车ID
	private int carId;
	//处罚状态
	private String status;
	//扣分
	private int fen;
	//处罚人
	private String officer;
	//时间
	private String occurDate;
	//地点
	private String occurArea;
	//城市ID
	private int cityId;
	//省份ID
	private int provinceId;
	//信息
	private String info;
	//罚款金额
	private int money;
	//违章序列号 
	private String archive;
	//城市名称 
	private String cityName;
	//编码
	private String code = "";


	public int getMoney() {
		return money;
	}
	public void setMoney(int money) {
		this.money = money;
	}

	// ---------Get/Set 方法----------
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCarId() {
		return carId;
	}

	public void setCarId(int carId) {
		this.carId = carId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getFen() {
		return fen;
	}

	public void setFen(int fen) {
		this.fen = fen;
	}

	public String getOfficer() {
		return officer;
	}

	public void setOfficer(String officer) {
		this.officer = officer;
	}

	public String getOccurDate() {
		return occurDate;
	}

	public void setOccurDate(String occurDate) {
		this.occurDate = occurDate;
	}

	public String getOccurArea() {
		return occurArea;
	}

	public void setOccurArea(String occurArea) {
		this.occurArea = occurArea;
	}
	
	/**
	 * code starts as the empty string rather than null, so a freshly created record already
	 * carries "code" in toJSONObject output. Only setCode(null) removes that key.
	 */
	public String getCode() {
		return code;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getCityId() {
		return cityId;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	public void setProvinceId(int provinceId) {
		this.provinceId = provinceId;
	}

	public int getProvinceId() {
		return provinceId;
	}
	public void setArchive(String archive) {
		this.archive = archive;
	}
	public String getArchive() {
		return archive;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCityName() {
		return cityName;
	}
	public String getInfo() {
		return info;
	}


	/**
	 * 转换为JSON对象
	 * 
	 * @return JSON对象
	 */
	@Override
	public JsonObject toJSONObject() {
		JsonObject json = new JsonObject();
		try {
			// id is a long and is written as one. fromJson reads it with getLong, so values beyond
			// the int range survive the round trip.
			if (this.id > 0) {
				json.put("id", this.id);
			}
			if (this.carId > 0) {
				json.put("car_id", this.carId);
			}
			if (this.status != null) {
				json.put("status", this.status);
			}
			// fen and money use the same > 0 test. A record with fen 3 and money 0 produces "fen":
			// 3 and no money key, and fromJson on that text sets fen to 3 and leaves money at its
			// default 0. A negative value is dropped here and comes back as 0.
			if (this.fen > 0) {
				json.put("fen", this.fen);
			}
			if (this.officer != null) {
				json.put("officer", this.officer);
			}
			if (this.occurDate != null) {
				json.put("occur_date", this.occurDate);
			}
			if (this.occurArea != null) {
				json.put("occur_area", this.occurArea);
			}
			if (this.cityId > 0) {
				json.put("city_id", this.cityId);
			}
			if (this.provinceId > 0) {
				json.put("province_id", this.provinceId);
			}
			// code is checked against null only, so an empty code string is still written as
			// "code": "".
			if (this.code != null) {
				json.put("code", this.code);
			}
			if (this.info != null) {
				json.put("info", this.info);
			}
			if (this.money > 0) {
				json.put("money", this.money);
			}
			if (this.archive != null) {
				json.put("archive", this.archive);
			}
			if (this.cityName != null) {
				json.put("city_name", this.cityName);
			}
		} catch (Exception e) {
			LogUtil.error("WeizhangResponseHistoryJson toJson失败", e);
		}
		return json;
	}

	/**
	 * 转换方法
	 * 
	 * @param data 数据
	 * @return WeizhangResponseHistoryJson类
	 */
	public static WeizhangResponseHistoryJson fromJson(String data) {
		// This starts from a fresh object, so code keeps its empty-string default when the input
		// has no code key.
		WeizhangResponseHistoryJson wrj = new WeizhangResponseHistoryJson();
		try {
			JsonTokener p = new JsonTokener(data);
			// A top-level value that is not an object fails this cast. The exception is logged
			// together with the raw input text, and the all-default record is returned. Errors
			// later in the chain leave earlier fields set.
			JsonObject json = (JsonObject) p.nextValue();
			if (json.has("id")) {
				wrj.setId(json.getLong("id"));
			}
			if (json.has("car_id")) {
				wrj.setCarId(json.getInt("car_id"));
			}
			if (json.has("status")) {
				wrj.setStatus(json.getString("status"));
			}
			if (json.has("fen")) {
				wrj.setFen(json.getInt("fen"));
			}
			if (json.has("officer")) {
				wrj.setOfficer(json.getString("officer"));
			}
			if (json.has("occur_date")) {
				wrj.setOccurDate(json.getString("occur_date"));
			}
			if (json.has("occur_area")) {
				wrj.setOccurArea(json.getString("occur_area"));
			}
			if (json.has("city_id")) {
				wrj.setCityId(json.getInt("city_id"));
			}
			if (json.has("province_id")) {
				wrj.setProvinceId(json.getInt("province_id"));
			}
			if (json.has("code")) {
				wrj.setCode(json.getString("code"));
			}
			if (json.has("info")) {
				wrj.setInfo(json.getString("info"));
			}
			if (json.has("money")) {
				wrj.setMoney(json.getInt("money"));
			}
			if (json.has("archive")) {
				wrj.setArchive(json.getString("archive"));
			}
			if (json.has("city_name")) {
				wrj.setCityName(json.getString("city_name"));
			}
		} catch (Exception e) {
			LogUtil.error("WeizhangResponseHistoryJson fromJson失败:" + data, e);
		}
		return wrj;
	}
	@Override
	public String toString() {
		// This prints every field, zeros and nulls included, unlike toJSONObject, which omits
		// them.
		return "WeizhangResponseHistoryJson [id=" + id + ", car_id=" + carId + ", status=" + status + ", fen=" + fen
				+ ", officer=" + officer + ", occur_date=" + occurDate + ", occur_area=" + occurArea + ", city_id="
				+ cityId + ", province_id=" + provinceId + ", code=" + code + ", info=" + info + ", money=" + money
				+ ", archive=" + archive + ", city_name=" + cityName + "]";
	}

	
	
}
