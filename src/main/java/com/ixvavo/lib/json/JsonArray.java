/*
 * Ordered list of JSON values that reuses JsonObject's value check, string conversion and writer.
 * put validates and normalises its value, while add, used by JsonTokener, stores parsed values
 * unchanged.
 */
package com.ixvavo.lib.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON数组
 * <p>
 * An ordered list of JSON values, of the same kinds that JsonObject holds.
 */
public class JsonArray {

	//元素
	private final List<Object> list = new ArrayList<Object>();

	/**
	 * 追加元素
	 * @param value 值(String、Number、Boolean、JsonObject、JsonArray或null)
	 * @return 本数组
	 */
	public JsonArray put(Object value) {
		list.add(JsonObject.checkValue(value));
		return this;
	}

	/**
	 * 元素个数
	 */
	public int length() {
		return list.size();
	}

	/**
	 * 取字符串值: a string as it is, a JSON null as null, any other element as its JSON text
	 * (AllConfigJson and ProvinceConfigJson hand object elements on to fromJson this way).
	 */
	public String getString(int index) {
		return JsonObject.asString(opt(index));
	}

	/**
	 * JSON文本
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JsonObject.write(sb, this);
		return sb.toString();
	}

	Object opt(int index) {
		// An index outside 0..length-1 throws IllegalArgumentException rather than
		// IndexOutOfBoundsException, matching JsonObject's missing-key error.
		if (index < 0 || index >= list.size()) {
			throw new IllegalArgumentException("JsonArray[" + index + "] not found, length " + list.size());
		}
		return list.get(index);
	}

	void add(Object value) {
		list.add(value);
	}

}
