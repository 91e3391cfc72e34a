/*
 * Plain stand-in for the social network client's dialog error type (outside sign-in service).
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
