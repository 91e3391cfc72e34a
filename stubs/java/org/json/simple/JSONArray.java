/*
 * Stand-in for json-simple's JSONArray (outside library): an ArrayList that writes itself as JSON.
 */
package org.json.simple;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	public String toJSONString() {
		return JSONValue.toJSONString(this);
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
