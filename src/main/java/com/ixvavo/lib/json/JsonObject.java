/*
 * Insertion-ordered JSON object map that also holds the package's shared helpers. checkValue
 * normalises what put stores, toNumber and asString convert on read, and write with quote produces
 * the text for both objects and arrays. Reads go through get, which treats a missing key as an
 * error but returns null for a key holding JSON null. Putting an existing key replaces its value
 * but keeps its first position, as LinkedHashMap does.
 */
package com.ixvavo.lib.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON对象
 * <p>
 * An ordered map of names to values: keys keep the order in which they were put (or read), and
 * toString writes them in that order. Values are String, Number (Integer, Long, Double),
 * Boolean, JsonObject, JsonArray, or null for a JSON null. Errors (a missing key, a value of the
 * wrong type) are thrown as IllegalArgumentException.
 */
public class JsonObject {

	//名值对
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	/**
	 * 放入值
	 * @param key 名称
	 * @param value 值(String、Number、Boolean、JsonObject、JsonArray或null)
	 * @return 本对象
	 */
	public JsonObject put(String key, Object value) {
		if (key == null) {
			throw new IllegalArgumentException("JsonObject key is null");
		}
		map.put(key, checkValue(value));
		return this;
	}

	/**
	 * 是否有该名称(值为JSON null时也为true)
	 * @param key 名称
	 * @return 是否存在
	 */
	public boolean has(String key) {
		return map.containsKey(key);
	}

	/**
	 * 取整数值; a number is cut to int, a string is parsed.
	 */
	public int getInt(String key) {
		Number n = toNumber(key, get(key));
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; a Double beyond int
		// range saturates to Integer.MAX_VALUE or MIN_VALUE instead of failing like the long
		// branch below.
		if (n instanceof Double) {
			return (int) n.doubleValue();
		}
		long v = n.longValue();
		// A Long, or a parsed string such as "3000000000", outside int range is refused here
		// rather than wrapped.
		if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("JsonObject[\"" + key + "\"] is out of int range: " + v);
		}
		return (int) v;
	}

	/**
	 * 取长整数值; a number is cut to long, a string is parsed.
	 */
	public long getLong(String key) {
		Number n = toNumber(key, get(key));
		return n instanceof Double ? (long) n.doubleValue() : n.longValue();
	}

	/**
	 * 取字符串值: a string as it is, a JSON null as null, any other value as its JSON text (so an
	 * object or array member can be handed to another fromJson).
	 */
	public String getString(String key) {
		return asString(get(key));
	}

	/**
	 * 取数组值
	 */
	public JsonArray getJsonArray(String key) {
		Object v = get(key);
		if (v instanceof JsonArray) {
			return (JsonArray) v;
		}
		throw new IllegalArgumentException("JsonObject[\"" + key + "\"] is not an array");
	}

	/**
	 * JSON文本
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	//---------内部方法----------

	private Object get(String key) {
		// The containsKey check comes first because map.get returns null both for an absent key
		// and for a stored JSON null.
		if (!map.containsKey(key)) {
			throw new IllegalArgumentException("JsonObject[\"" + key + "\"] not found");
		}
		return map.get(key);
	}

	static Object checkValue(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean
				|| value instanceof JsonObject || value instanceof JsonArray) {
			return value;
		}
		if (value instanceof Integer || value instanceof Long) {
			return value;
		}
		// Short and Byte are widened to Integer, and Float to Double below, so readers only ever
		// meet Integer, Long or Double.
		if (value instanceof Short || value instanceof Byte) {
			return Integer.valueOf(((Number) value).intValue());
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// NaN and the infinities have no JSON text, so they are refused when stored rather
			// than written as invalid output later.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new IllegalArgumentException("JSON has no value for " + d);
			}
			return Double.valueOf(d);
		}
		if (value instanceof Character) {
			return value.toString();
		}
		// Any other type, such as BigDecimal or a Map, is refused.
		throw new IllegalArgumentException("not a JSON value: " + value.getClass().getName());
	}

	static Number toNumber(String where, Object v) {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				// Whole-number strings become Long first; "1.5" or "1e3" fall back to Double, and
				// " 42 " is accepted because of the trim.
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(s);
				} catch (NumberFormatException e2) {
					// falls through to the error below
				}
			}
		}
		throw new IllegalArgumentException("JsonObject[\"" + where + "\"] is not a number: " + v);
	}

	static String asString(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof String) {
			return (String) v;
		}
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof JsonObject) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((JsonObject) v).map.entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof JsonArray) {
			JsonArray a = (JsonArray) v;
			sb.append('[');
			for (int i = 0; i < a.length(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, a.opt(i));
			}
			sb.append(']');
		} else if (v instanceof Double) {
			double d = (Double) v;
			// Whole doubles below 1e15 in magnitude are written without a fraction, so 3.0 prints
			// as 3; larger or fractional values use Double.toString, giving for example 1.5 or
			// 1.0E15.
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(Double.toString(d));
			}
		} else {
			sb.append(v.toString());
		}
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				// Other characters below 0x20, and the two separators U+2028 and U+2029, are
				// escaped as a backslash, u and four lower-case hex digits, so char 1 gives 0001.
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

}
