/*
 * Stand-in for json-simple's ParseException (outside library).
 */
package org.json.simple.parser;

public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}
