/*
 * Plain stand-in for the crash-report service's client (outside service): it sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void setup(Context context, String apiKey) {
	}
}
