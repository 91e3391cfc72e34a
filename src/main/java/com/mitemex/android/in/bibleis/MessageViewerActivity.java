/*
 * Shows one stored message, chosen by the "message_id" intent extra, in a WebView with a shortened
 * title above it, and lets the user share or refresh it. onCreate and the refresh menu item both
 * lead to loadMessage, which reads the title and body from LB_DBStore, marks the message read and
 * sets up the WebView before loading the HTML. Sharing builds text from the same stored title and
 * a URL from UpdatesActivity: plain text for FacebookActivity, HTML for an email chooser. onPause
 * and onResume pause and resume the WebView timers.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mitemex.android.in.bibleis.utility.GetMessagesTask;
import com.mitemex.android.in.bibleis.utility.LB_DBStore;

import java.lang.reflect.Method;

import org.amr.arabic.ArabicUtilities;

public class MessageViewerActivity extends BibleIsActivity {
	/**
	 * Titles longer than this are cut: a 30-character title keeps its first 25 characters and
	 * gains "...", so 28 characters are shown.
	 */
	private static final int TITLE_LENGTH_CUTOFF = 25;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_viewer);
        
        try {
        	// getIntExtra returns -1 when the extra is absent, so the check below skips loading.
        	int msg_id = getIntent().getIntExtra("message_id", -1);
        	// Only load the message when a valid id was passed in.
        	if (msg_id >= 0) {
        		String stats = "update?update_id="+msg_id;
        		// For id 7 the tracked path is "update?update_id=7".
        		trackPageView(stats);

				loadMessage(msg_id);
        	}
        } catch (NullPointerException e) {
        	// For when we get something like an unexpected null from getIntent().
        	e.printStackTrace();
        }
	}
	
	protected void onPause() {
		super.onPause();
		WebView web_view = (WebView) findViewById(R.id.message_webview);
		web_view.pauseTimers();
		
		if (this.isFinishing()) {
			// When the activity is finishing, a blank page replaces the message so its content
			// stops running.
			web_view.loadUrl("about:blank");
			// TODO Maybe destroy Web View here.
		}
	}
	
	protected void onResume() {
		super.onResume();
		WebView web_view = (WebView) findViewById(R.id.message_webview);
		// Undoes the pauseTimers call made in onPause.
		web_view.resumeTimers();
	}

	/** Load Options Menu. */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = new MenuInflater(this);
    	inflater.inflate(R.menu.message, menu);
    	
    	// Set titles using ArabicUtilities
    	menu.findItem(R.id.message_menu_facebook).setTitle(ArabicUtilities.reshape(getString(R.string.txt_share_facebook)));
    	menu.findItem(R.id.message_menu_email).setTitle(ArabicUtilities.reshape(getString(R.string.txt_share_email)));
    	menu.findItem(R.id.message_menu_refresh).setTitle(ArabicUtilities.reshape(getString(R.string.txt_refresh)));
    	return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Handles when an item in the options menu is selected.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (R.id.message_menu_facebook):
			// Facebook receives the plain form "title: url".
			startActivity(new Intent(this, FacebookActivity.class).putExtra("update", getUpdateToShare(false)));
			break;
		case (R.id.message_menu_email):
			shareEmail();
			break;
		case (R.id.message_menu_refresh):
			// Kick off a refresh, then reload the contents.
			int msg_id = getIntent().getIntExtra("message_id", -1);
			if (msg_id >= 0) {
	        	// execute returns before the task finishes, and reloadMessage then reads from
	        	// LB_DBStore straight away.
	        	new GetMessagesTask(this).execute(msg_id, false);
	        	reloadMessage();
			}
		}
		// Every item, handled or not, returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	private void reloadMessage() {
    	int msg_id = getIntent().getIntExtra("message_id", -1);
    	if (msg_id >= 0) {
    		loadMessage(msg_id);
    	}
	}

	private void loadMessage(int msg_id) {
		String title = LB_DBStore.getMessageInfo(this, msg_id).get("message_title");
		// Each '%' becomes the entity &#37; because loadData treats '%' as the start of a URL
		// escape.
		String message = LB_DBStore.readMessage(this, msg_id).replaceAll("%", "&#37;");
		// The message is marked read every time it is shown, including after a refresh.
		LB_DBStore.markMessageRead(this, msg_id, true);
		if (title.length() > TITLE_LENGTH_CUTOFF) {
			title = title.substring(0, TITLE_LENGTH_CUTOFF) + "...";
		}
		((TextView) findViewById(R.id.updates_title)).setText(title);
    	WebView web_view = (WebView) findViewById(R.id.message_webview);
    	web_view.setWebViewClient(new WebViewClient() {
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			// Links starting with these two http prefixes open in an outside app. Returning
    			// false lets the WebView load every other URL itself.
    			if (url.startsWith("http://www.youtube.com") || url.startsWith("http://youtu.be")) {
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    				return true;
    			}
    			return false;
    		}
    	});
    	WebSettings settings = web_view.getSettings();
    	settings.setJavaScriptEnabled(true);
    	settings.setAllowFileAccess(false);
    	settings.setPluginsEnabled(true);
    	// This one-element array supplies the single boolean argument of setFlashPlayerEnabled
    	// when it is invoked reflectively.
    	Boolean[] input = { new Boolean(true) };
    	try {
    		 // Enable the Flash player through reflection where the platform supports it.
	   		 Class<?> cl = Class.forName("android.webkit.WebSettings");
			 Class<?>[] par = new Class[] { boolean.class};
			 Method mthd = cl.getMethod("setFlashPlayerEnabled",par);
			 mthd.invoke(web_view.getSettings(),(Object[])input);
			 // This load runs only if the reflective lookup and call succeed. Any exception skips
			 // it and is only printed.
			 web_view.loadUrl("file:///android_asset/index.html");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if (web_view != null) {
    		web_view.loadData(message, "text/html", "utf-8");
    	}
	}
	
	private void shareEmail() {
		Bundle extras = getIntent().getExtras();
		// With no id in the extras, nothing is sent.
		if (extras != null && extras.containsKey("message_id")) {
			String msg = getUpdateToShare(true);
			Intent i = new Intent(android.content.Intent.ACTION_SEND)
						.setType("text/html")
						.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg))
						.putExtra(Intent.EXTRA_SUBJECT, ArabicUtilities.reshape(getString(R.string.ttl_message_share_title)));
			startActivity(Intent.createChooser(i, ArabicUtilities.reshape(getString(R.string.txt_share_email))));
		}
	}
	
	/**
	 * Returns "" when the intent has no id. In HTML form it joins the first share string, a link
	 * whose text is the title, two breaks, the second share string and the bare URL. The plain
	 * form is just "title: url".
	 */
	private String getUpdateToShare(boolean html) {
		String update = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("message_id")) {
			int id = extras.getInt("message_id");
			String title = LB_DBStore.getMessageInfo(this, id).get("message_title");
			String url = UpdatesActivity.getUpdateURL(id);
			if (html) {
				update = ArabicUtilities.reshape(getString(R.string.msg_message_share_1)) + " ";
				update += "<a href=\"" + url + "\">" + title + "</a>.<br><br>";
				update += ArabicUtilities.reshape(getString(R.string.msg_message_share_2)) + " ";
				update += url;
			} else {
				update = ArabicUtilities.reshape(title) + ": " + url;
			}
		}
		return update;
	}
}
