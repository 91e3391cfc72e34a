/*
 * Calls RestClient.CallFunction directly, once as a GET with a query and once as a POST login
 * against the server that StandInServer.use selects, then points api_base_url at a port with
 * nothing listening. On that failure the call gives an empty JSONArray and a NETWORK_ERROR
 * broadcast, which hasNetworkError finds among the broadcasts the shadow application has recorded.
 */
package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RestClient against the stand-in API server, and its failure path. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	private static final String NETWORK_ERROR = "com.mitemex.android.in.bibleis.NETWORK_ERROR";
	private Application context;

	@Before
	public void pointAtStandIn() {
		context = RuntimeEnvironment.getApplication();
		StandInServer.use(context);
	}

	@Test
	public void getSendsTheQueryAndPostSendsTheForm() {
		// The short form sends the names and values as a query; the server has four books for this
		// dam_id, the first Matt.
		JSONArray books = RestClient.CallFunction(context, "library/book", new String[] {"dam_id"}, new String[] {"INZNTVN"});
		assertEquals(4, books.size());
		assertEquals("Matt", ((JSONObject) books.get(0)).getString("book_id"));

		JSONArray user = RestClient.CallFunction(context, true, true, "users/login",
				new String[] {"login", "password"}, new String[] {"tester", "secret123"});
		assertEquals("1001", ((JSONObject) user.get(0)).getString("id"));
		// A read of the same method is not a login: users/login only answers POST.
		assertTrue(RestClient.CallFunction(context, true, false, "users/login",
				new String[] {"login", "password"}, new String[] {"tester", "secret123"}).isEmpty());
	}

	@Test
	public void nothingListeningGivesAnEmptyArrayAndANetworkError() throws Exception {
		int port;
		// Binding to port 0 takes a free port; closing the socket leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		context.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("api_base_url", "http://localhost:" + port).commit();
		// No network error has been broadcast before the call, so the later check shows the call
		// sent it.
		assertFalse(hasNetworkError());

		// A null value in the parameters is accepted; the call still has to fail only for want of
		// a listener.
		JSONArray result = RestClient.CallFunction(context, "library/volume", new String[] {"dam_id"}, new String[] {null});
		assertTrue(result.isEmpty());
		assertTrue(hasNetworkError());
	}

	private boolean hasNetworkError() {
		for (Intent i : shadowOf(context).getBroadcastIntents()) {
			if (NETWORK_ERROR.equals(i.getAction())) return true;
		}
		return false;
	}
}
