package com.ixvavo.api.client.json;

import com.ixvavo.lib.json.JsonObject;

//------------------------------------------------------
//JSON基类
//------------------------------------------------------
/**
 * The base of the json classes: each turns itself into a JsonObject with the same keys that its
 * static fromJson reads.
 */
public abstract class BaseJson {

	/**
	 * 转换为JSON对象
	 * @return JSON对象
	 */
	public abstract JsonObject toJSONObject();

}
