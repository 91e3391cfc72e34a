/*
 * Displays the create-account screen by inflating its layout; nothing else happens here.
 */
package com.mitemex.android.in.bibleis;

import android.os.Bundle;

public class CreateAccountActivity extends BibleIsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
	}
}
