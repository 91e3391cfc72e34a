/*
 * Stand-in for json-simple's JSONParser (outside library). Parsing hands on to org.json, and the
 * result is turned into this package's JSONObject / JSONArray, with numbers as Long as json-simple
 * gives them.
 */
package org.json.simple.parser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONTokener;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONParser {

	public Object parse(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null text");
		}
		try {
			JSONTokener tokener = new JSONTokener(s);
			Object value = tokener.nextValue();
			if (tokener.more()) {
				throw new ParseException("text after the value");
			}
			return convert(value);
		} catch (JSONException e) {
			throw new ParseException(e.getMessage());
		}
	}

	private static Object convert(Object value) throws JSONException {
		if (value instanceof org.json.JSONObject) {
			org.json.JSONObject in = (org.json.JSONObject) value;
			JSONObject out = new JSONObject();
			for (Iterator<String> keys = in.keys(); keys.hasNext();) {
				String key = keys.next();
				out.put(key, convert(in.get(key)));
			}
			return out;
		}
		if (value instanceof org.json.JSONArray) {
			org.json.JSONArray in = (org.json.JSONArray) value;
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.add(convert(in.get(i)));
			}
			return out;
		}
		if (value == org.json.JSONObject.NULL) {
			return null;
		}
		if (value instanceof Integer) {
			return Long.valueOf((Integer) value);
		}
		return value;
	}
}
