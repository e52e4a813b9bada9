package com.ixvavo.api.client.config;

import com.ixvavo.api.client.json.AllConfigJson;
import com.ixvavo.api.client.json.CityConfigJson;
import com.ixvavo.api.client.json.CityInfoJson;
import com.ixvavo.api.client.json.InputConfigJson;
import com.ixvavo.api.client.json.ProvinceConfigJson;
import com.ixvavo.api.client.json.ProvinceInfoJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 配置缓存
 *
 */
public final class ConfigCache {

	//单例
	private static ConfigCache instance = null;

	/**
	 * 私有化构造方式(单例模式)
	 */
	private ConfigCache() {
	}

	/**
	 * 获取缓存实例
	 * @return 缓存实例
	 */
	public static ConfigCache getInstance() {
		// Created lazily on the first call; every later call returns that same instance, so all
		// callers share one cache.
		if (instance==null) {
			instance = new ConfigCache();
		}
		return instance;
	}

	//所有城市配置
	private AllConfigJson allConfig = null;

	//所有省份信息
	private Map<Integer, ProvinceInfoJson> provinces;
	//所有城市信息
	private Map<Integer, CityInfoJson> cities;
	//所有城市输入框信息
	private Map<Integer, InputConfigJson> inputs;

	//加载时间
	private long loadTime = 0;
	//缓存时间(默认4小时)
	private int cacheSeconds = 60*60*4;
	//缓存标识
	private int flag = 1;
	//重试次数
	private int retryCount = 0;
	//更新时间
	private long updateTime = 0;

	/**
	 * 加载配置
	 * @param json 公共参数
	 */
	public final void load(String json) {

		//转换json
		allConfig = AllConfigJson.fromJson(json);

		//初始化
		provinces = new LinkedHashMap<Integer, ProvinceInfoJson>();
		// All three maps are replaced on each load, so ids missing from the new json drop out.
		// LinkedHashMap keeps the order in which provinces and cities appear in the json.
		cities = new LinkedHashMap<Integer, CityInfoJson>();
		inputs = new LinkedHashMap<Integer, InputConfigJson>();

		//加载所有配置
		for (ProvinceConfigJson pc: allConfig.getConfigs()) {

			//加载省份
			ProvinceInfoJson pi = new ProvinceInfoJson();
			pi.setProvinceId(pc.getProvinceId());
			pi.setProvinceShortName(pc.getProvinceShortName());
			pi.setProvinceName(pc.getProvinceName());
			// If a province id appears twice, the later entry replaces the earlier one.
			provinces.put(pc.getProvinceId(), pi);

			//加载城市
			for (CityConfigJson cc: pc.getCities()) {

				//加载城市
				CityInfoJson ci = new CityInfoJson();
				ci.setCityId(cc.getCityId());
				// The city json carries no province id, so it is taken from the enclosing
				// province.
				ci.setProvinceId(pc.getProvinceId());
				ci.setCityName(cc.getCityName());
				ci.setCarHead(cc.getCarHead());
				// A city id repeated anywhere in the config keeps only the last entry, including
				// that entry's province id.
				cities.put(cc.getCityId(), ci);

				//加载城市输入框配置
				new InputConfigJson();
				InputConfigJson ii = new InputConfigJson();
				ii.setCityId(cc.getCityId());
				ii.setClassNo(cc.getClassNo());
				ii.setEngineNo(cc.getEngineNo());
				ii.setRegistNo(cc.getRegistNo());
				// Keyed by the same city id as cities, so both maps hold the same key set.
				inputs.put(cc.getCityId(), ii);

			}

		}

	}

	/**
	 * 获取所有城市配置
	 * @return 城市配置
	 */
	public final AllConfigJson getAllConfig() {
		// Null until load has been called; the three map getters below are also null until then.
		return allConfig;
	}

	/**
	 * 获取所有省份信息
	 * @return 所有省份信息
	 */
	public final Map<Integer, ProvinceInfoJson> getProvinces() {
		return provinces;
	}

	/**
	 * 获取所有城市信息
	 * @return 所有城市信息
	 */
	public final Map<Integer, CityInfoJson> getCities() {
		return cities;
	}

	/**
	 * 获取输入框配置
	 * @return 所有输入框配置
	 */
	public final Map<Integer, InputConfigJson> getInputs() {
		return inputs;
	}

	/**
	 * 获取缓存时间
	 * @return 缓存时间(秒)
	 */
	public final int getCacheSeconds() {
		// Defaults to 14400 seconds (60*60*4 = 4 hours). This class only stores the value and
		// never checks expiry against loadTime.
		return cacheSeconds;
	}

	/**
	 * 设置缓存时间
	 * @param cacheSeconds 缓存时间(秒)
	 */
	public final void setCacheSeconds(int cacheSeconds) {
		this.cacheSeconds = cacheSeconds;
	}

	/**
	 * 获取参数标识
	 * @return 参数标识
	 */
	public final int getFlag() {
		return flag;
	}

	/**
	 * 设置参数标识
	 * @param flag 参数标识
	 */
	public final void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * 获取参数更新时间(时间戳)
	 * @return 更新时间
	 */
	public final long getUpdateTime() {
		return updateTime;
	}

	/**
	 * 设置参数更新时间
	 * @param updateTime 更新时间
	 */
	public final void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 获取重试次数
	 * @return 重试次数
	 */
	public final int getRetryCount() {
		return retryCount;
	}

	/**
	 * 设置重试次数
	 * @param retryCount 重试次数
	 */
	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * 获取加载时间戳
	 * @return 时间戳
	 */
	public final long getLoadTime() {
		// loadTime, flag, retryCount and updateTime are plain holders that nothing in this class
		// reads.
		return loadTime;
	}

	/**
	 * 设置加载时间戳
	 * @param loadTime 时间戳
	 */
	public final void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}

}
