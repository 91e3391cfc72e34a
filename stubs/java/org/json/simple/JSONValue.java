/*
 * Stand-in for json-simple's JSONValue (outside library): parsing hands on to JSONParser, writing
 * hands on to org.json's quoting.
 */
package org.json.simple;

import java.util.Collection;
import java.util.Map;

import org.json.simple.parser.JSONParser;

public class JSONValue {

	/** The parsed value, or null when the text is not JSON. */
	public static Object parse(String s) {
		try {
			return new JSONParser().parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	static String toJSONString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append(org.json.JSONObject.quote(String.valueOf(e.getKey()))).append(':').append(toJSONString(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			boolean first = true;
			for (Object o : (Collection<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				sb.append(toJSONString(o));
			}
			return sb.append(']').toString();
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return org.json.JSONObject.quote(value.toString());
	}
}
