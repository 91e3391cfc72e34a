/*
 * Plain stand-in for the social network client's error type (outside sign-in service).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
