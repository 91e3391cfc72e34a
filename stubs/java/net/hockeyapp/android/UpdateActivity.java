/*
 * Plain stand-in for the update-check service's screen (outside service). With no update ever
 * found it only closes.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.os.Bundle;

public class UpdateActivity extends Activity {

	public static int iconDrawableId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
