package com.mitemex.android.in.bibleis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app the way it starts: the launcher activity from the manifest, then each activity it
 * opens, with BibleService bound for real, until the reading screen shows a chapter.
 */
final class AppStart {

	/** How long to wait for the app's background work, on a busy machine too. */
	private static final long WAIT_MS = 20000;

	private AppStart() {
	}

	/** Makes the connectivity service report a connected network, or none. */
	static void network(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Starts the launcher activity and follows the activities it opens (pressing OK on the
	 * no-network notice) until a reading screen has loaded a chapter; returns that screen.
	 */
	static BibleActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		bindBibleService();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = Robolectric.buildActivity(activityClass(start), start).setup().get();
		for (int step = 0; step < 20; step++) {
			Intent next = null;
			for (long end = System.currentTimeMillis() + WAIT_MS; next == null && !isLoaded(current)
					&& System.currentTimeMillis() < end;) {
				idle();
				AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
				if (notice != null && notice.isShowing() && current instanceof MainActivity) {
					notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				}
				next = shadowOf(app).getNextStartedActivity();
			}
			if (next == null) {
				assertTrue("the reading screen loaded no chapter", isLoaded(current));
				return (BibleActivity) current;
			}
			current = Robolectric.buildActivity(activityClass(next), next).setup().get();
		}
		throw new AssertionError("no reading screen");
	}

	/** Opens the reading screen with the given intent and waits until its chapter is shown. */
	static BibleActivity open(Intent intent) {
		bindBibleService();
		final BibleActivity reader = Robolectric.buildActivity(BibleActivity.class, intent).setup().get();
		idleUntil(() -> isLoaded(reader));
		return reader;
	}

	/** The HTML the reading screen last put in its page. */
	static String page(Activity reader) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) reader.findViewById(R.id.bible_webview))
				.getLastLoadDataWithBaseURL();
		return last == null ? "" : last.data;
	}

	/** The reading screen's title button. */
	static String title(Activity reader) {
		return String.valueOf(((Button) reader.findViewById(R.id.bible_info_text)).getText());
	}

	/** The page's verses as plain text, one per line. */
	static String verses(Activity reader) {
		String html = page(reader);
		html = html.substring(html.indexOf("<body"), html.indexOf("</body>"));
		return html.replaceAll("<span style=\"font-size", "\n$0").replaceAll("<[^>]*>", "")
				.replaceAll("[ \t]+", " ").replaceAll("\n ", "\n").trim();
	}

	/** Lets the main looper and the app's background tasks run until done holds. */
	static void idleUntil(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + WAIT_MS; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the main looper and the app's background tasks run until done holds (at most 500 rounds of 10 ms). */
	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Idles the main looper, letting background tasks run, until done holds (at most 500 rounds of
	 * 20 ms); asks done once a round, so done may take what it finds (e.g. the next started activity).
	 */
	static void pollUntil(BooleanSupplier done) {
		boolean holds = false;
		for (int i = 0; i < 500 && !(holds = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(holds);
	}

	/** Stores the version, book and chapter the reading screen opens at. */
	static void readAt(String damId, String bookId, int chapter) {
		RuntimeEnvironment.getApplication().getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("dam_id", damId).putString("book_id", bookId).putInt("chapter_number", chapter).commit();
	}

	/** The message of the dialog shown last, or null. */
	static String alert() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The text of the TextView with this id in an activity or a view. */
	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The options menu as the screen builds and prepares it. */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isLoaded(Activity activity) {
		if (!(activity instanceof BibleActivity) || activity.isFinishing()) {
			return false;
		}
		Button title = (Button) activity.findViewById(R.id.bible_info_text);
		return title.isEnabled() && activity.findViewById(R.id.bible_webview).getVisibility() == View.VISIBLE
				&& page(activity).contains("id=\"verse");
	}

	/**
	 * True once the reading screen has loaded the chapter with this title: the title comes first,
	 * then the page replaces the loading message.
	 */
	static boolean shows(Activity reader, String title) {
		return title(reader).equals(title) && isLoaded(reader);
	}

	/**
	 * Starts a server of the test's own on this machine, answering every request with handler, and
	 * points the app's base URL setting at it; the caller stops it.
	 */
	static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("bibleis_preferences", Context.MODE_PRIVATE).edit()
				.putString("api_base_url", "http://localhost:" + server.getAddress().getPort()).commit();
		return server;
	}

	/** Sends a reply with this status and body and ends the exchange. */
	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** BibleService as bindService creates it: one instance, handed to every binding activity. */
	static void bindBibleService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BibleService.class);
		BibleService service = Robolectric.buildService(BibleService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BibleService.class),
				service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
