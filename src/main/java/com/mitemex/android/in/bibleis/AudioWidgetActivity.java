package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the home-screen widget's buttons. It has no screen: it hands the button's extras on to
 * BibleService, which plays, pauses or changes the chapter, and finishes.
 */
public class AudioWidgetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("start_bible_service", false)) {
			startService(new Intent(this, BibleService.class).putExtras(intent));
		}
		finish();
	}
}
