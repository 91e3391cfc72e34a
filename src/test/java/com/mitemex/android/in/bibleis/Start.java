package com.mitemex.android.in.bibleis;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's Start command (./start): starts the stand-in API server, then the app the way it
 * starts (the Application, the launcher activity, the activity it opens) and prints what the
 * reading screen shows. Not a test: its name matches none of the test run's patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		String server = StandInServer.use(app);
		BibleActivity reader = AppStart.launch();
		String[] verses = AppStart.verses(reader).split("\n");
		StringBuilder out = new StringBuilder("Stand-in API server: " + server + "\n")
				.append(app.getString(R.string.app_name)).append(" reading screen: ").append(AppStart.title(reader))
				.append("\n");
		for (int i = 0; i < verses.length && i < 5; i++) {
			out.append("  ").append(verses[i]).append("\n");
		}
		System.out.print(out);
	}
}
