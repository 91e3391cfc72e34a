/*
 * Plain stand-in for the social network's sign-in and posting client (outside sign-in service).
 * It signs in nobody real: authorization completes at once with no account, "me" is an empty
 * profile, and a post goes nowhere but the log.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	private static final String LOG_TAG = "Facebook";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return "{}";
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		Log.d(LOG_TAG, httpMethod + " " + graphPath + " " + params.getString("message"));
		return "{}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		return "true";
	}
}
