package com.mitemex.android.in.bibleis;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.amr.arabic.ArabicUtilities;

/**
 * Shows the terms of service or the privacy policy, the asset pages named by filename_tos_html and
 * filename_privacy_html. The terms_of_service extra ("TOS" or "PRIVACY") picks the first page,
 * the terms when it is absent; the spinner switches between the two.
 */
public class TermsOfServiceActivity extends BibleIsActivity implements AdapterView.OnItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_service);

		Spinner spinner = (Spinner) findViewById(R.id.SpinnerPrivacyTOS);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tos_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Item 0 is the terms, item 1 the privacy policy, as in tos_array.
		spinner.setSelection("PRIVACY".equals(getIntent().getStringExtra("terms_of_service")) ? 1 : 0);
		spinner.setOnItemSelectedListener(this);
		showPage(spinner.getSelectedItemPosition());

		trackPageView("terms_of_service");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		showPage(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void showPage(int position) {
		String filename = getString(position == 1 ? R.string.filename_privacy_html : R.string.filename_tos_html);
		String html = "";
		try {
			InputStream in = getAssets().open(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			html = out.toString("UTF-8");
		} catch (IOException e) {
			Log.d(LOG_TAG, "No page " + filename);
		}
		((TextView) findViewById(R.id.txt_tos_body)).setText(ArabicUtilities.reshape(Html.fromHtml(html).toString()));
	}
}
