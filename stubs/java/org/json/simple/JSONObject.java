/*
 * Stand-in for json-simple's JSONObject (outside library). The published 1.1.1 lacks the getString
 * and getInt that the app calls, so this replaces it: a HashMap with those two getters. Values
 * arrive from the API as strings; getInt parses them.
 */
package org.json.simple;

import java.util.HashMap;

public class JSONObject extends HashMap<Object, Object> {

	/** The value as text; null when absent or JSON null. */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** The value as a number; numeric strings are parsed (NumberFormatException otherwise). */
	public Integer getInt(String key) {
		Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return Integer.valueOf(value.toString().trim());
	}

	public String toJSONString() {
		return JSONValue.toJSONString(this);
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
