/*
 * Shows a donation screen whose verse, chapter, book and testament rows (amount text, record text
 * and icon) each open the same donation web page through an ACTION_VIEW intent. The main donate
 * button asks for confirmation in a dialog first. The body text is reshaped, rendered from HTML,
 * and right-aligned when the default locale's language is "ar".
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.amr.arabic.ArabicUtilities;

public class DonateActivity extends BibleIsActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate);
		// Records a "donate" page view each time the screen is created.
		trackPageView("donate");
		((Button) findViewById(R.id.donate_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_amount_verses)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_record_verses)).setOnClickListener(this);
		((ImageView) findViewById(R.id.icon_verse)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_amount_testament)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_record_testament)).setOnClickListener(this);
		((ImageView) findViewById(R.id.icon_testament)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_amount_chapter)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_record_chapter)).setOnClickListener(this);
		((ImageView) findViewById(R.id.icon_chapter)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_amount_book)).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_record_book)).setOnClickListener(this);
		((ImageView) findViewById(R.id.icon_book)).setOnClickListener(this);

		// The string holds HTML markup, so it is reshaped first and then parsed with
		// Html.fromHtml.
		String donate_text = ArabicUtilities.reshape(getString(R.string.msg_text_donate_body_updated));
		TextView tv = (TextView) findViewById(R.id.txt_donate_body);
		tv.setText(Html.fromHtml(donate_text));
		// Right-aligns the body for the "ar" language and left-aligns it for every other one.
		if (Locale.getDefault().getLanguage().equals("ar")) {
			tv.setGravity(Gravity.RIGHT);
		} else {
			tv.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Opens the fixed donation page in whatever app handles ACTION_VIEW for that URI.
	 */
	private void loadDonateUrl() {
		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse("https://www.ministry.example/civicrm/contribute/transact?reset=1&id=79") );
		startActivity(i);
	}
		
	@Override
	public void onClick(View view) {
		// Every amount text, record text and icon goes straight to the donation page; only
		// donate_button asks first.
		switch (view.getId()) {
			case R.id.icon_verse:
				loadDonateUrl();
				break;
			case R.id.txt_amount_verses:
				loadDonateUrl();
				break;
			case R.id.txt_record_verses:
				loadDonateUrl();
				break;
			case R.id.icon_chapter:
				loadDonateUrl();
				break;
			case R.id.txt_amount_chapter:
				loadDonateUrl();
				break;
			case R.id.txt_record_chapter:
				loadDonateUrl();
				break;
			case R.id.icon_book:
				loadDonateUrl();
				break;
			case R.id.txt_amount_book:
				loadDonateUrl();
				break;
			case R.id.txt_record_book:
				loadDonateUrl();
				break;
			case R.id.icon_testament:
				loadDonateUrl();
				break;
			case R.id.txt_amount_testament:
				loadDonateUrl();
				break;
			case R.id.txt_record_testament:
				loadDonateUrl();
				break;
			case R.id.donate_button:
				// Back and outside taps cannot cancel this dialog, so the user must choose: OK
				// opens the page, Cancel just closes it.
				new AlertDialog.Builder(this)
						.setTitle(ArabicUtilities.reshape(getString(R.string.txt_donate)))
						.setMessage(ArabicUtilities.reshape(getString(R.string.msg_donate_website)))
						.setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_ok)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loadDonateUrl();
								dialog.dismiss();
							}
						})
						.setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_cancel)), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setCancelable(false)
						.create()
						.show();
				break;
		}
	}
}
