/*
 * Lets a logged-in user view and edit first name, last name, username and email. onCreate fetches
 * the current values into the four m_ fields off the UI thread and then copies them into the edit
 * boxes. Only then does it attach one shared watcher, so filling the boxes does not trigger it. The watcher compares
 * each box with those server values to colour edited text and to toggle the save button. Save
 * passes the raw box text to updateAccount, which sends the non-empty trimmed values and then
 * either closes the screen or shows an alert.
 */
package com.mitemex.android.in.bibleis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;

import java.util.ArrayList;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AccountSettingsActivity extends BibleIsActivity implements View.OnClickListener {

	/**
	 * Values last read from the server; they stay empty when there is no login or the lookup
	 * fails, and serve as the baseline the watcher compares against.
	 */
	String m_first_name = "";
	String m_last_name = "";
	String m_username = "";
	String m_email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);

		((Button)findViewById(R.id.ButtonSaveAccountSettings)).setOnClickListener(this);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getUserInfo();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				populateUserInfo();

				((EditText)findViewById(R.id.SetFirstName)).addTextChangedListener(tw);
				((EditText)findViewById(R.id.SetLastName)).addTextChangedListener(tw);
				((EditText)findViewById(R.id.SetUsername)).addTextChangedListener(tw);
				((EditText)findViewById(R.id.SetEmail)).addTextChangedListener(tw);
			}
		}.execute();
	}

	/**
	 * Looks up the logged-in user's record by id. Nothing happens without a login ID, a reply that
	 * is not exactly one element leaves the baseline as it is, and a first element that is not a
	 * JSONObject is caught and logged.
	 */
	private void getUserInfo() {
		String user_id = BibleIs.getLoginID(this);
		if (user_id != null && !user_id.equals("")) {
			String paramNames[] = {"id"};
			String paramVals[] = {user_id}; 
			JSONArray result = RestClient.CallFunction(this, true, false, "users/user", paramNames, paramVals);
			if (result.size() == 1) {
				try {
					JSONObject user_info = (JSONObject) result.get(0);
					m_first_name = user_info.getString("first_name");
					m_last_name = user_info.getString("last_name");
					m_username = user_info.getString("username");
					m_email = user_info.getString("email");
				} catch ( ClassCastException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	private void populateUserInfo() {
		// Any exception here is swallowed, so the boxes not yet reached keep their previous text.
		try {
			((EditText)findViewById(R.id.SetFirstName)).setText(m_first_name);
			((EditText)findViewById(R.id.SetLastName)).setText(m_last_name);
			((EditText)findViewById(R.id.SetUsername)).setText(m_username);
			((EditText)findViewById(R.id.SetEmail)).setText(m_email);
		} catch ( Exception e ) {
		}
	}

	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			EditText txt_first_name = (EditText)findViewById(R.id.SetFirstName);
			String first_name = ((EditText)findViewById(R.id.SetFirstName)).getText().toString();
			// Text equal to the baseline stays black and anything else turns light red: with a
			// baseline of Ann, typing Anna turns the box red and deleting back to Ann turns it
			// black again.
			txt_first_name.setTextColor(getResources().getColor(first_name.equals(m_first_name) ? R.drawable.black : R.drawable.light_red));
			
			EditText txt_last_name = (EditText)findViewById(R.id.SetLastName);
			String last_name = ((EditText)findViewById(R.id.SetLastName)).getText().toString();
			txt_last_name.setTextColor(getResources().getColor(last_name.equals(m_last_name) ? R.drawable.black : R.drawable.light_red));
			
			EditText txt_username = (EditText)findViewById(R.id.SetUsername);
			String username = ((EditText)findViewById(R.id.SetUsername)).getText().toString();
			txt_username.setTextColor(getResources().getColor(username.equals(m_username) ? R.drawable.black : R.drawable.light_red));
			
			EditText txt_email = (EditText)findViewById(R.id.SetEmail);
			String email = ((EditText)findViewById(R.id.SetEmail)).getText().toString();
			txt_email.setTextColor(getResources().getColor(email.equals(m_email) ? R.drawable.black : R.drawable.light_red));
			
			Button btn_save = (Button)findViewById(R.id.ButtonSaveAccountSettings);
			// Save is enabled when any one box is non-empty, whether or not it differs from the
			// baseline.
			btn_save.setEnabled((first_name != null && !first_name.equals("")) ||
							    (last_name != null && !last_name.equals("")) ||
			                    (username != null && !username.equals("")) ||
			                    (email != null && !email.equals("")));
		}
	};

	private void updateAccount(String first_name, String last_name, String username, String email) {
		// Trim passed in entries.
		String trimmed_first_name = first_name.trim();
		String trimmed_last_name = last_name.trim();
		String trimmed_username = username.trim();
		String trimmed_email = email.trim();

		String paramNames[] = {};
		String paramVals[] = {};
		{
			ArrayList<String> pNames = new ArrayList<String>();
			ArrayList<String> pVals = new ArrayList<String>();
			// Empty or whitespace-only fields are left out rather than sent blank, so an emptied
			// box sends nothing for that field: entries " Ann ", "", "ann", "" send only
			// first_name=Ann and username=ann.
			if (trimmed_first_name != null && !trimmed_first_name.equals("")) {
				pNames.add("first_name");
				pVals.add(trimmed_first_name);
			}
			if (trimmed_last_name != null && !trimmed_last_name.equals("")) {
				pNames.add("last_name");
				pVals.add(trimmed_last_name);
			}
			if (trimmed_username != null && !trimmed_username.equals("")) {
				pNames.add("username");
				pVals.add(trimmed_username);
			}
			if (trimmed_email != null && !trimmed_email.equals("")) {
				pNames.add("email");
				pVals.add(trimmed_email);
			}

			String id = BibleIs.getLoginID(this);
			// Nothing to send without a login or without any changed field.
			if ((id == null || id.equals("")) || pNames.size() <= 0 || pNames.size() != pVals.size()) {
				return;
			}
			// id and _method=put are appended after the size check, so they never count as a field
			// to send.
			pNames.add("id");
			pVals.add(id);
			pNames.add("_method");
			pVals.add("put");

			paramNames = pNames.toArray(paramNames);
			paramVals = pVals.toArray(paramVals);
		}

		JSONArray result = RestClient.CallFunction(this, true, true, "users/user", paramNames, paramVals);
		boolean success = false;
		try {
			// Success needs the first element to carry a status equal to Success; an empty reply,
			// any other status or an error while reading it leaves success false.
			if (result.size() > 0) {
				JSONObject obj = (JSONObject)result.get(0);
				if (obj.containsKey("status") && obj.get("status").equals("Success")) {
					success = true;
				} else {
					success = false;
				}
			}
		} catch (Exception e) {
		}
		if (success) {
			Toast.makeText(this, ArabicUtilities.reshape(getString(R.string.msg_account_updated)), Toast.LENGTH_SHORT).show();
			// Result code 314 is handed back to the activity that started this one.
			setResult(314);
			finish();
		} else {
			String error_msg = getString(R.string.msg_update_failed);
			// Error detail is read from the second element. Its Error value may be a string or an
			// array whose first item is used, and only two exact server messages get their own
			// localized text; anything else keeps the generic failure message.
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
		// Menu work is delegated to MenuItemManager before the default handling runs.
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
	public void onClick(View v) {
		// Only the save button is handled; trimming happens in updateAccount.
		switch (v.getId()) {
		case R.id.ButtonSaveAccountSettings:
			String first_name = ((EditText)findViewById(R.id.SetFirstName)).getText().toString();
			String last_name = ((EditText)findViewById(R.id.SetLastName)).getText().toString();
			String username = ((EditText)findViewById(R.id.SetUsername)).getText().toString();
			String email = ((EditText)findViewById(R.id.SetEmail)).getText().toString();
			updateAccount(first_name, last_name, username, email);
			break;
		}
	}
}
