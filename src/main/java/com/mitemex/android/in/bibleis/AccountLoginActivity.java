/*
 * Signs the user in either with a username and password typed here or with a remote ID returned by
 * FacebookActivity. Both paths run LoginTask, which calls "users/login" in the background, stores
 * the returned ID with BibleIs.setLoginID and reports "OK" or a message prefixed with "ERROR: ".
 * On success the activity shows a toast, sets result code 314 and finishes; otherwise it shows an
 * alert with the message. Inputs are disabled and a spinner is shown while the task runs. A text
 * watcher keeps the login button enabled only while both fields are non-empty, and the
 * forgot-password link asks before opening a browser.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AccountLoginActivity extends BibleIsActivity 
implements View.OnClickListener
{
   /**
    * Takes four strings in this order: username, password, remote ID and remote type, any of which
    * may be null.
    */
   private class LoginTask extends AsyncTask<String, Void, String>
   {
      private static final String ERROR_PREFIX = "ERROR: ";
      @Override
      protected String doInBackground(String... params)
      {
         // Fewer than four parameters leave this default, so the task reports an unknown error.
         String result_str = ERROR_PREFIX + "Unknown Error";
         if (params != null && params.length > 3) {
            String username = params[0];
            String password = params[1];
            String remote_id = params[2];
            String remote_type = params[3];
            result_str = login(username, password, remote_id, remote_type);
         }
         return result_str;
      }
      
      private String login(String username, String password, String remote_id,
         String remote_type) 
      {
         String[] paramNames = null;
         String[] paramVals = null;
         String result_str = ERROR_PREFIX + "Unknown Error";
         
         // The username and password pair wins when both are present; otherwise the remote pair is
         // used. If neither pair is complete, no request is sent and the unknown error is
         // returned. Values are trimmed, so surrounding spaces in a typed password are dropped.
         if (username != null && password != null) {
            paramNames = new String[] {"login", "password"};
            paramVals = new String[] {
               username.trim(),
               password.trim()
            };
         } else if (remote_id != null && remote_type != null) {
            paramNames = new String[] {"remote_id", "remote_type"};
            paramVals = new String[] {
               remote_id.trim(),
               remote_type.trim()
            };
         }
         
         if (paramNames != null && paramVals != null) {
            // The call returns its result directly, which is why it runs here in doInBackground
            // rather than on the UI thread.
            JSONArray result = RestClient.CallFunction(AccountLoginActivity.this, true, true,
                  "users/login", paramNames, paramVals);
   
            String id = null;
            String error_msg = getString(R.string.msg_login_failed);
            // A first object with "id" means success and the ID is saved at once; one with "Title"
            // marks a failure whose details sit in an "Error" array in the second object.
            if (result.size() > 0) {
               JSONObject obj = (JSONObject)result.get(0);
               if (obj.containsKey("id")) {
                  id = obj.getString("id");
                  BibleIs.setLoginID(AccountLoginActivity.this, id);
               } else if (obj.containsKey("Title")) {
                  if (result.size() > 1) {
                     JSONObject info = (JSONObject)result.get(1);
                     if (info.containsKey("Error")) {
                        Object error_info = info.get("Error");
                        if (error_info instanceof JSONArray) {
                           String msg = 
                              (String)((JSONArray)error_info).get(0);
                           // Only these two server messages are mapped to other texts; any other
                           // error keeps the generic msg_login_failed text.
                           if (msg.equals("Invalid login and password combination.")) {
                              error_msg = getString(R.string.msg_invalid_password);
                           } else if (msg.equals("Attempted read from closed stream")) {
                        	  error_msg = "Connection Closed";
                           }
                        }
                     }
                  }
               }
            }
            // An empty ID is treated as a failure.
            if (id != null && !id.equals("")) {
               result_str = "OK";
            } else {
               result_str = ERROR_PREFIX + error_msg;
            }
         }
         return result_str;
      }

      @Override
      protected void onPostExecute(String result) 
      {
         loadingMode(false);
         // For example "ERROR: Connection Closed" fails the OK check, and the alert shows
         // "Connection Closed" once the prefix is cut off.
         if (result != null && result.contains("OK")) {
            Toast.makeText(AccountLoginActivity.this, 
                  ArabicUtilities.reshape(getString(R.string.msg_login_success)),
                  Toast.LENGTH_SHORT).show();
            // AccountActivity starts a sync and closes when it receives this code.
            setResult(314);
            finish();
         } else if (result.contains(ERROR_PREFIX)) {
            String error_msg = result.substring((ERROR_PREFIX).length());
            LB_AlertDialog.showSimpleAlertDialog(AccountLoginActivity.this, 
                  getString(R.string.ttl_auth_failed), error_msg,
                  getString(R.string.lbl_ok));
         }
      }
      
      @Override
      protected void onPreExecute() 
      {
         // Runs on the UI thread before doInBackground, locking the form.
         loadingMode(true);
      }
   }
   
   /**
    * Id for the dialog that warns before leaving the app to reset the password.
    */
   private final int DIALOG_LEAVE_APP = 339;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.account_login);

      ((Button)findViewById(R.id.ButtonLoginBibleIs)).setOnClickListener(this);
      ((Button)findViewById(R.id.ButtonLoginFacebook)).setOnClickListener(this);
      ((TextView)findViewById(R.id.TxtForgotPassword)).setOnClickListener(this);
      ((TextView)findViewById(R.id.TxtForgotPassword)).setText(Html.fromHtml(
         getString(R.string.msg_forgot_password)));
      
      ((EditText)findViewById(R.id.LoginUsername)).addTextChangedListener(tw);
      ((EditText)findViewById(R.id.LoginPassword)).addTextChangedListener(tw);
      
      trackPageView("login");
   }

   private void loadingMode(boolean loading)
   {
      // Each view is null-checked since findViewById returns null when the view is not in the
      // layout.
      EditText login_username = (EditText)findViewById(R.id.LoginUsername);
      if (login_username != null) {
         login_username.setEnabled(!loading);
      }
      EditText login_password = (EditText)findViewById(R.id.LoginPassword);
      if (login_password != null) {
         login_password.setEnabled(!loading);
      }
      Button btn_login = (Button)findViewById(R.id.ButtonLoginBibleIs);
      if (btn_login != null) {
         btn_login.setEnabled(loading ? false : true);
      }
      
      ProgressBar login_progress_spinner = (ProgressBar)findViewById(R.id.login_progress_spinner);
      if (login_progress_spinner != null) {
         login_progress_spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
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
      // Menu creation, preparation and selection are all delegated to MenuItemManager.
      MenuItemManager.onOptionsItemSelected(this, false, item);
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id) 
   {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_LEAVE_APP:
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               // Not cancelable; OK opens the reset page in a browser through a VIEW intent, and
               // Cancel just closes the dialog.
               builder.setTitle(R.string.ttl_warning_exclamation)
                      .setMessage(R.string.msg_question_reset_password)
                      .setCancelable(false)
                            .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                              Intent i = new Intent("android.intent.action.VIEW", 
                                    Uri.parse("http://app.example/forgot"));
                              startActivity(i);
                              dialog.cancel();
                         }
                      })
                      .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                         }
                      });
               dialog = builder.create();
            }
         break;
      }

      return dialog;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
      switch(resultCode) {
         case FacebookActivity.RECEIVED_USER_DATA: // complete facebook login
            // The Facebook screen returns its user data as a JSON string; only its "id" is used,
            // sent as the remote ID with remote type "facebook". A missing id sends an empty
            // remote ID, and a parse failure is logged with no login attempt.
            String user_info_str = data.getStringExtra("facebook_user_data");
            if (user_info_str != null && !user_info_str.equals("")) {
               try {
                  JSONParser parser = new JSONParser();
                  JSONObject user_info = (JSONObject)parser.parse(user_info_str);
                  String remote_id = "";
                  if (user_info.containsKey("id")) {
                     remote_id = user_info.getString("id");
                  }
                  // Passing nulls for username and password makes login use the remote pair.
                  new LoginTask().execute(null, null, remote_id, "facebook");
               } catch (ParseException e) {
                  e.printStackTrace();
               }
            }
         break;
      }
   }

   /**
    * Enables the login button only when both fields hold text, checked after every edit of either
    * field.
    */
   TextWatcher tw = new TextWatcher() {

      public void afterTextChanged(Editable s) 
      {
         String username = 
            ((EditText)findViewById(R.id.LoginUsername)).getText().toString();
         String password = 
            ((EditText)findViewById(R.id.LoginPassword)).getText().toString();
         
         ((Button)findViewById(R.id.ButtonLoginBibleIs)).setEnabled(
            (username != null && !username.equals("") && 
             password != null && !password.equals("")));
      }

      public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {}

      public void onTextChanged(CharSequence s, int start,
            int before, int count) {}
      
   };
   
   /**
    * Facebook login is started for a result so onActivityResult can read the returned user data.
    */
   public void onClick(View v) 
   {
      switch(v.getId()) {
         case R.id.ButtonLoginFacebook:
            startActivityForResult(new Intent(this, FacebookActivity.class), 0);
         break;
         case R.id.TxtForgotPassword:
            showDialog(DIALOG_LEAVE_APP);
         break;
         case R.id.ButtonLoginBibleIs:
            String username = ((EditText)findViewById(R.id.LoginUsername)).getText().toString();
            String password = ((EditText)findViewById(R.id.LoginPassword)).getText().toString();
            
            // The raw field values are sent; trimming happens in login.
            new LoginTask().execute(username, password, null, null);
         break;
      }
   }
}
