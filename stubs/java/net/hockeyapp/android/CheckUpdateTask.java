/*
 * Plain stand-in for the update-check service's task (outside service): it finds no update.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.os.AsyncTask;

public class CheckUpdateTask extends AsyncTask<String, String, Boolean> {

	private Activity activity;

	public CheckUpdateTask(Activity activity, String url) {
		this.activity = activity;
	}

	public void attach(Activity activity) {
		this.activity = activity;
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected Boolean doInBackground(String... args) {
		return false;
	}
}
