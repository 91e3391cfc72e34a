package com.mitemex.android.in.bibleis;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts the stand-in API server (stubs/api-server) once per test JVM on a free port of this
 * machine, and points the app's base URL setting at it.
 */
public final class StandInServer {

	private static String baseUrl;

	private StandInServer() {
	}

	/** Starts the server if needed and writes the app's api_base_url setting; returns the base URL. */
	public static synchronized String use(Context context) {
		if (baseUrl == null) {
			baseUrl = start();
		}
		context.getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("api_base_url", baseUrl).commit();
		return baseUrl;
	}

	private static String start() {
		try {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			File base = new File(System.getProperty("bibleis.basedir", "."));
			final Process process = new ProcessBuilder("python3",
					new File(base, "stubs/api-server/server.py").getPath(), "--port", String.valueOf(port))
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = out.readLine();
			if (line == null || !line.contains("listening")) {
				throw new IllegalStateException("stand-in server did not start: " + line);
			}
			new Thread(() -> {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}).start();
			return "http://localhost:" + port;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
