/*
 * Shows a static explanation screen: after inflating its layout it fills each title and text view
 * from a string resource, parsing the string as HTML so markup in it renders as styled text, then
 * calls the inherited applyReshaper.
 */
package com.mitemex.android.in.bibleis;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class WhatIsAccountActivity extends BibleIsActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls below; without the layout they return null and
		// the setText calls on the cast results throw.
		setContentView(R.layout.what_is_account);	
		
		((TextView)findViewById(R.id.txt_what_is_title)).setText(Html.fromHtml(getString(R.string.msg_what_is_title)));
		((TextView)findViewById(R.id.txt_what_is_info)).setText(Html.fromHtml(getString(R.string.msg_what_is_info)));
		
		((TextView)findViewById(R.id.txt_what_is_create_bookmarks_title)).setText(Html.fromHtml(getString(R.string.msg_what_is_create_bookmarks_title)));
		((TextView)findViewById(R.id.txt_what_is_create_bookmarks_text)).setText(Html.fromHtml(getString(R.string.msg_what_is_create_bookmarks_text)));
		
		((TextView)findViewById(R.id.txt_what_is_create_highlights_title)).setText(Html.fromHtml(getString(R.string.msg_what_is_make_highlights_title)));
		((TextView)findViewById(R.id.txt_what_is_create_highlights_text)).setText(Html.fromHtml(getString(R.string.msg_what_is_make_highlights_text)));
		
		((TextView)findViewById(R.id.txt_what_is_create_notes_title)).setText(Html.fromHtml(getString(R.string.msg_what_is_add_notes_title)));
		((TextView)findViewById(R.id.txt_what_is_create_notes_text)).setText(Html.fromHtml(getString(R.string.msg_what_is_add_notes_text)));
		
		((TextView)findViewById(R.id.txt_what_is_access_everywhere_title)).setText(Html.fromHtml(getString(R.string.msg_what_is_access_everywhere_title)));
		((TextView)findViewById(R.id.txt_what_is_access_everywhere_text)).setText(Html.fromHtml(getString(R.string.msg_what_is_access_everywhere_text)));
		
		// Called only after every view has been given its text.
		applyReshaper();
	}

}
