package com.mitemex.android.in.bibleis;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * Calls a method of the content and account API at BibleIs.getApiBaseURL: {base}/{method} with
 * the parameters as a query (reads) or as a form (writes). The reply is a JSON array. On any
 * failure the result is an empty array, never null, and NETWORK_ERROR is broadcast.
 */
public class RestClient {
	protected static final String LOG_TAG = "RestClient";

	public static JSONArray CallFunction(Context context, String method) {
		return CallFunction(context, false, false, method, new String[0], new String[0]);
	}

	public static JSONArray CallFunction(Context context, String method, String[] names, String[] values) {
		return CallFunction(context, false, false, method, names, values);
	}

	/**
	 * The last argument is 1 at its only caller and changes nothing here.
	 */
	public static JSONArray CallFunction(Context context, boolean account, boolean post, String method,
			String[] names, String[] values, int n) {
		return CallFunction(context, account, post, method, names, values);
	}

	/**
	 * account is true at every caller of this form (users/*, annotations/*, updates/update); all
	 * methods share the one base URL. post sends the parameters as a form-encoded POST, else as a
	 * GET query; a null value is sent as empty.
	 */
	public static JSONArray CallFunction(Context context, boolean account, boolean post, String method,
			String[] names, String[] values) {
		HttpURLConnection conn = null;
		try {
			StringBuilder params = new StringBuilder();
			for (int i = 0; names != null && i < names.length; i++) {
				if (i > 0) params.append('&');
				String value = (values != null && i < values.length) ? values[i] : null;
				params.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
			String url = BibleIs.getApiBaseURL(context) + "/" + method;
			if (!post && params.length() > 0) url += "?" + params;
			if (BibleIs.getBuildType(context) == BibleIs.BuildType.TEST_BUILD) {
				Log.d(LOG_TAG, (post ? "POST " : "GET ") + url);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			BibleIs.copy(conn.getInputStream(), body);
			Object result = new JSONParser().parse(body.toString("UTF-8"));
			if (result instanceof JSONArray) {
				return (JSONArray) result;
			}
			Log.d(LOG_TAG, method + ": the reply is not an array");
		} catch (Exception e) {
			Log.d(LOG_TAG, method + ": " + e);
		} finally {
			if (conn != null) conn.disconnect();
		}
		broadcastNetworkError(context);
		return new JSONArray();
	}

	public static void broadcastNetworkError(Context context) {
		context.sendBroadcast(new Intent("com.mitemex.android.in.bibleis.NETWORK_ERROR"));
	}
}
