/*
 * Creates a new account either from typed entries or from profile data returned by a Facebook
 * sign-in screen. onCreate wires the two buttons, a watcher that enables sign-up only when the
 * required fields are filled, and a focus listener that scrolls the focused field into view. It
 * then turns the terms and privacy phrases in the warning text into clickable links. The Facebook
 * button starts FacebookActivity, whose reply arrives in onActivityResult; that pre-fills the
 * fields and keeps the remote id in m_remote_id. createAccount then posts the entries and, when a
 * remote id was kept, links it to the new account.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;

import java.util.ArrayList;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AccountSignupActivity extends BibleIsActivity implements View.OnClickListener {

	/**
	 * Stays null until Facebook data is parsed. After that it is non-null even when the data had
	 * no id, holding an empty string then, and any non-null value makes createAccount issue the
	 * link call.
	 */
	private String m_remote_id = null;

	/**
	 * ClickableSpan that forwards clicks to a listener, letting a run of text open a screen
	 * instead of a URL.
	 */
	static class InternalURLSpan extends ClickableSpan {

		View.OnClickListener mListener;

		public InternalURLSpan(View.OnClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View widget) {
			mListener.onClick(widget);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_signup);

		((Button)findViewById(R.id.ButtonSignupBibleIs)).setOnClickListener(this);
		((Button)findViewById(R.id.ButtonSignupFacebook)).setOnClickListener(this);

		((EditText)findViewById(R.id.SignupFirstName)).addTextChangedListener(m_text_watcher);
		((EditText)findViewById(R.id.SignupUsername)).addTextChangedListener(m_text_watcher);
		((EditText)findViewById(R.id.SignupEmail)).addTextChangedListener(m_text_watcher);
		((EditText)findViewById(R.id.SignupPassword)).addTextChangedListener(m_text_watcher);

		((EditText)findViewById(R.id.SignupFirstName)).setOnFocusChangeListener(m_focus_listener);
		((EditText)findViewById(R.id.SignupLastName)).setOnFocusChangeListener(m_focus_listener);
		((EditText)findViewById(R.id.SignupUsername)).setOnFocusChangeListener(m_focus_listener);
		((EditText)findViewById(R.id.SignupEmail)).setOnFocusChangeListener(m_focus_listener);
		((EditText)findViewById(R.id.SignupPassword)).setOnFocusChangeListener(m_focus_listener);

		TextView txt_tos_warning = (TextView)findViewById(R.id.TextTOSWarning);
		SpannableStringBuilder tos_text = new SpannableStringBuilder();
		tos_text.append(txt_tos_warning.getText());
		int start = tos_text.toString().indexOf(getString(R.string.txt_tos));
		if (start >= 0) {
			// Span ends are exclusive: a phrase found at index 30 with length 16 covers characters
			// 30 through 45.
			int end = start + getString(R.string.txt_tos).length();
			View.OnClickListener listener = new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Intent intent = new Intent(AccountSignupActivity.this, TermsOfServiceActivity.class);
					// Both links open TermsOfServiceActivity and differ only in the
					// terms_of_service extra, TOS here and PRIVACY below.
					intent.putExtra("terms_of_service", "TOS");
					startActivity(intent);
				}
			};
			tos_text.setSpan(new InternalURLSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The privacy phrase is only searched for when the terms phrase was found, since this
			// search sits inside that check.
			start = tos_text.toString().indexOf(getString(R.string.txt_privacy_policy));
			if (start >= 0) {
				end = start + getString(R.string.txt_privacy_policy).length();
				View.OnClickListener privacy_listener = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(AccountSignupActivity.this, TermsOfServiceActivity.class);
						intent.putExtra("terms_of_service", "PRIVACY");
						startActivity(intent);
					}
				};
				tos_text.setSpan(new InternalURLSpan(privacy_listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		txt_tos_warning.setText(tos_text);
		// LinkMovementMethod routes touches on the text to the ClickableSpans; without it the
		// phrases would show but not respond.
		txt_tos_warning.setMovementMethod(LinkMovementMethod.getInstance());

		trackPageView("signup");
	}

	TextWatcher m_text_watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String first_name = ((EditText)findViewById(R.id.SignupFirstName)).getText().toString();
			String username = ((EditText)findViewById(R.id.SignupUsername)).getText().toString();
			String email = ((EditText)findViewById(R.id.SignupEmail)).getText().toString();
			String password = ((EditText)findViewById(R.id.SignupPassword)).getText().toString();
			Button btn_signup_via_bible_is = (Button)findViewById(R.id.ButtonSignupBibleIs);
			// First name, username and email must be non-empty and the password at least six
			// characters long; last name is optional and has no watcher. A five-character password
			// such as abcde keeps the button disabled, while abcdef enables it.
			btn_signup_via_bible_is.setEnabled(first_name != null && !first_name.equals("") && 
												 username != null && !username.equals("") && 
												 email != null && !email.equals("") && 
												 password != null && password.length() > 5);
		}
	};

	View.OnFocusChangeListener m_focus_listener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				scrollToEntry(v);
			}
		}
	};

	/**
	 * Scrolls the form so its vertical offset equals the field's y position in window coordinates,
	 * as reported by getLocationInWindow.
	 */
	private void scrollToEntry(View v) {
		ScrollView sv = (ScrollView)findViewById(R.id.signup_scroll_view);

		int[] location = new int[2];
		v.getLocationInWindow(location);

		sv.scrollTo(0, location[1]);
	}

	/**
	 * First name, username, email and password are always sent, trimmed; last name is sent only
	 * when it is non-empty after trimming.
	 */
	private void createAccount(String first_name, String last_name, String username, String email, String password) {
		String paramNames[] = {};
		String paramVals[] = {};

		// Trim passed in entries.
		String trimmed_first_name = first_name.trim();
		String trimmed_last_name = last_name.trim();
		String trimmed_username = username.trim();
		String trimmed_email = email.trim();
		String trimmed_password = password.trim();

		{
			ArrayList<String> pNames = new ArrayList<String>();
			ArrayList<String> pVals = new ArrayList<String>();
			pNames.add("first_name");
			pVals.add(trimmed_first_name);
			if (trimmed_last_name != null && !trimmed_last_name.equals("")) {
				pNames.add("last_name");
				pVals.add(trimmed_last_name);
			}
			pNames.add("username");
			pVals.add(trimmed_username);
			pNames.add("email");
			pVals.add(trimmed_email);
			pNames.add("password");
			pVals.add(trimmed_password);

			paramNames = pNames.toArray(paramNames);
			paramVals = pVals.toArray(paramVals);
		}
		JSONArray result = RestClient.CallFunction(this, true, true, "users/user", paramNames, paramVals);
		String id = null;
		boolean success = false;
		try {
			if (result.size() > 0) {
				JSONObject obj = (JSONObject)result.get(0);
				// An id in the first element means the account exists. It is stored as the login
				// ID before any other step, so it is kept even if the link call that follows
				// fails.
				if (obj.containsKey("id")) {
					id = obj.getString("id");
					BibleIs.setLoginID(this, id);
					// Links the kept Facebook id to the new account through users/remote. Its
					// reply replaces result, so any later error parsing reads this reply rather
					// than the sign-up one.
					if (m_remote_id != null) {
						ArrayList<String> pNames = new ArrayList<String>();
						ArrayList<String> pVals = new ArrayList<String>();
						paramNames = new String[] {};
						paramVals = new String[] {};
						pNames.add("user_id");
						pVals.add(id);
						pNames.add("remote_id");
						pVals.add(m_remote_id);
						pNames.add("remote_type");
						pVals.add("Facebook");
						paramNames = pNames.toArray(paramNames);
						paramVals = pVals.toArray(paramVals);
						result = RestClient.CallFunction(this, true, true, "users/remote", paramNames, paramVals);
					}
				}
				// Success depends only on the id from the sign-up reply; the outcome of the link
				// call is never checked.
				if (id != null && !id.equals("")) {
					success = true;
				} else {
					success = false;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		if (success) {
			Toast.makeText(this, ArabicUtilities.reshape(getString(R.string.msg_account_created)), Toast.LENGTH_SHORT).show();
			// Result code 314 goes back to the starting activity, the same code the settings
			// screen returns.
			setResult(314);
			finish();
		} else {
			String error_msg = getString(R.string.msg_signup_failed);
			// Same error mapping as on the settings screen: the second element's Error value,
			// either a string or the first array item, is matched against two exact server
			// messages.
			if (result.size() > 1 && result.get(1) instanceof JSONObject) { 
				JSONObject obj = (JSONObject)result.get(1);
				if (obj.containsKey("Error")) {
					Object error_obj = obj.get("Error");
					String msg = "";
					if (error_obj instanceof String) {
						msg = (String)error_obj;
					} else if (error_obj instanceof JSONArray) {
						Object error_msg_obj = ((JSONArray)obj.get("Error")).get(0);
						msg = (String)error_msg_obj;
					}
					if (msg.equals("Username already exists")) {
						error_msg = getString(R.string.msg_username_exists);
					} else if (msg.equals("This email address is already in the system.")) {
						error_msg = getString(R.string.msg_email_in_use);
					}
				}
			}
			LB_AlertDialog.showSimpleAlertDialog(this, getString(R.string.ttl_alert), error_msg, getString(R.string.lbl_ok));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItemManager.onPrepareOptionsMenu(menu, true, this, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemManager.onCreateOptionsMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuItemManager.onOptionsItemSelected(this, false, item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code; only RECEIVED_USER_DATA carries the
		// facebook_user_data extra read here, and other codes are ignored.
		switch (resultCode) {
		case FacebookActivity.RECEIVED_USER_DATA:
			String user_info_str = data.getStringExtra("facebook_user_data");
			if (user_info_str != null && !user_info_str.equals("")) {
				try {
					JSONObject user_info = (JSONObject) new JSONParser().parse(user_info_str);

					// Missing keys become empty strings, and empty values never overwrite what the
					// user already typed.
					m_remote_id = user_info.containsKey("id") ? user_info.getString("id") : "";
					String first_name = user_info.containsKey("first_name") ? user_info.getString("first_name") : "";
					String last_name = user_info.containsKey("last_name") ? user_info.getString("last_name") : "";
					String email = user_info.containsKey("email") ? user_info.getString("email") : "";
					// An address containing proxymail.facebook.com is discarded, so the email box
					// keeps its content and, with email now empty, receives focus below.
					if (email.contains("proxymail.facebook.com")) {
						email = "";
					}
					String username = user_info.containsKey("username") ? user_info.getString("username") : "";

					if (!first_name.equals("")) {
						((EditText)findViewById(R.id.SignupFirstName)).setText(first_name);
					}
					if (!last_name.equals("")) {
						((EditText)findViewById(R.id.SignupLastName)).setText(last_name);
					}
					if (!email.equals("")) {
						((EditText)findViewById(R.id.SignupEmail)).setText(email);
					}
					if (!username.equals("")) {
						((EditText)findViewById(R.id.SignupUsername)).setText(username);
					}
					String toast_msg = getString(R.string.msg_please_complete_entry);
					// Focus goes to the first missing entry in the order email, username,
					// password, and the focus listener then scrolls it into view.
					if (email.equals("")) {
						((EditText)findViewById(R.id.SignupEmail)).requestFocus();
					} else if (username.equals("")) {
						((EditText)findViewById(R.id.SignupUsername)).requestFocus();
					} else {
						((EditText)findViewById(R.id.SignupPassword)).requestFocus();
					}

					Toast.makeText(this, toast_msg, Toast.LENGTH_SHORT).show();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonSignupBibleIs:
			String first_name = ((EditText)findViewById(R.id.SignupFirstName)).getText().toString();
			String last_name = ((EditText)findViewById(R.id.SignupLastName)).getText().toString();
			String username = ((EditText)findViewById(R.id.SignupUsername)).getText().toString();
			String email = ((EditText)findViewById(R.id.SignupEmail)).getText().toString();
			String password = ((EditText)findViewById(R.id.SignupPassword)).getText().toString();

			createAccount(first_name, last_name, username, email, password);
			break;
		case R.id.ButtonSignupFacebook:
			// The Facebook session is logged out first, then FacebookActivity is started with
			// request code 0; its data returns through onActivityResult.
			FacebookActivity.logout(this);
			startActivityForResult(new Intent(this, FacebookActivity.class), 0);
			break;
		}
	}
}
