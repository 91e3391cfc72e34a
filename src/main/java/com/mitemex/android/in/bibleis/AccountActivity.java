/*
 * Shows the account screen: when a login ID is stored it loads the user's name from the
 * "users/user" call and shows the dashboard, otherwise the signed-out layout with login and signup
 * buttons. The activity starts SyncAPIService and binds to it; once connected, it enables the sync
 * button and registers a callback. Calls to syncStarted and syncComplete on that callback are
 * posted to the UI thread to swap the syncing and synced layouts. A finished sync unbinds the
 * service, so the next sync request starts and binds it again with a start_sync flag. A result
 * code of 314 from the login screen starts a sync and closes this screen.
 */
package com.mitemex.android.in.bibleis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AccountActivity extends BibleIsActivity 
implements View.OnClickListener
{
   /**
    * Non-null only between a successful connection and the unbind in onDestroy, in
    * syncRunningRemote or on a disconnect; every use checks it for null.
    */
   private ISyncAPIService m_sync_service = null;
   
   /**
    * First object of the users/user response for the signed-in user.
    */
   JSONObject m_userinfo = null;

   /**
    * Ids passed to showDialog and matched in onCreateDialog.
    */
   private static final int DIALOG_ACCOUNT_OPTIONS = 112;
   private static final int DIALOG_LOGOUT_CONFIRM = 113;

   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.account);
      trackPageView("accounts");

      ((Button)findViewById(R.id.ButtonLogin)).setOnClickListener(this);
      ((Button)findViewById(R.id.ButtonSignup)).setOnClickListener(this);
      ((ImageButton)findViewById(R.id.ButtonSync)).setOnClickListener(this);
      ((ImageButton)findViewById(R.id.ButtonSync)).setEnabled(false);
      ((ImageButton)findViewById(R.id.ButtonAccountOptions)).setOnClickListener(this);
      ((TextView)findViewById(R.id.txt_what_is_account)).setOnClickListener(this);

      // The service is started as well as bound so it keeps running when this activity unbinds;
      // any extras this activity received are forwarded to it.
      Intent i = new Intent(this, SyncAPIService.class);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         i.putExtras(extras);
      }
      startService(i);
      // Binding is asynchronous; m_sync_service stays null and the sync button disabled until
      // mSyncConnection.onServiceConnected runs.
      bindService(i, mSyncConnection, Context.BIND_AUTO_CREATE);
   }

   @Override
   protected void onResume() 
   {
      // Runs on every resume so the screen reflects a login or logout made in another activity.
      loadUserInfo();
      super.onResume();
   }

   @Override
   protected void onDestroy() 
   {
      if (m_sync_service != null) {
         try {
            // The callback is unregistered before unbinding so the service stops calling into this
            // destroyed activity.
            m_sync_service.unregisterCallback();
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         unbindService(mSyncConnection);
         m_sync_service = null;
      }

      super.onDestroy();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
      // Only the result code is checked; 314 is what AccountLoginActivity sets after a successful
      // login, and both login and signup are started with request code 0.
      switch(resultCode) {
         case 314: // login complete
            startSync();
            finish();
         break;
      }
   }

   protected void startSync()
   {
      SharedPreferences sp = getSharedPreferences("bibleis_preferences", 
          MODE_PRIVATE);
      SharedPreferences.Editor sp_edit = sp.edit();
      // The stored last_sync value is removed before each sync request.
      sp_edit.remove("last_sync");
      sp_edit.commit();
      
      // The service is null here before the first connection and after a finished sync, so it is
      // started and bound again with start_sync set to true; when already bound, sync() is called
      // over the binder.
      if (m_sync_service == null) {
         Intent i = new Intent(this, SyncAPIService.class);
         Bundle extras = getIntent().getExtras();
         if (extras == null) {
            extras = new Bundle();
         }
         extras.putBoolean("start_sync", true);
         i.putExtras(extras);
         startService(i);
         bindService(i, mSyncConnection, Context.BIND_AUTO_CREATE);
      } else {
         try {
            m_sync_service.sync();
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   protected void loadUserInfo()
   {
      String id = BibleIs.getLoginID(this);
      // An ID that is null or empty counts as signed out.
      if (id != null && !id.equals("")) {
         ((RelativeLayout)findViewById(R.id.login_dashboard_layout)).setVisibility(View.VISIBLE);
         ((ScrollView)findViewById(R.id.login_signed_out_layout)).setVisibility(View.GONE);
         // The call returns its JSONArray directly, so this method waits for the response while on
         // the UI thread during onResume.
         JSONArray result = RestClient.CallFunction(this, true, false,
            "users/user", new String[] {"id"}, 
            new String[] {id});
         // An empty response leaves the greeting unchanged.
         if (result.size() > 0) {
            m_userinfo = (JSONObject)result.get(0);
            if (m_userinfo.containsKey("first_name")) {
               // With first_name "Ana" and last_name "Lee" the greeting is the txt_hi string
               // followed by ", Ana Lee, "; a missing or null last name gives ", Ana, ".
               String msg = getString(R.string.txt_hi) + ", " + 
                  m_userinfo.getString("first_name");
               if (m_userinfo.containsKey("last_name")) {
                  if (m_userinfo.getString("last_name") != null) {
                     msg += " " + m_userinfo.getString("last_name");
                  }
               }
               msg += ", ";
               ((TextView)findViewById(R.id.dashboard_message_1)).setText(ArabicUtilities.reshape(msg));
            }
         }
      } else {
         ((RelativeLayout)findViewById(R.id.login_dashboard_layout)).setVisibility(View.GONE);
         ((ScrollView)findViewById(R.id.login_signed_out_layout)).setVisibility(View.VISIBLE);
      }      
   }

   /**
    * Called from the service callback rather than the UI thread, so view updates are posted with
    * runOnUiThread.
    */
   protected void syncRunningRemote(boolean is_running)
   {
      if (is_running) {
         runOnUiThread(new Runnable() {
            public void run() {
               syncRunning(true);
            }
         });
      } else {
         runOnUiThread(new Runnable() {
            public void run() {
               syncRunning(false);
            }
         });
         // The unbind runs at once on the calling thread, not in the posted task; afterwards
         // startSync takes the start-and-bind path.
         if (m_sync_service != null) {
            unbindService(mSyncConnection);
            m_sync_service = null;
         }
      }
   }
   
   /**
    * Must run on the UI thread. Disables the sync button while a sync runs and shows exactly one
    * of the synced and syncing layouts; each layout is null-checked because findViewById returns
    * null when it is not in the loaded layout.
    */
   protected void syncRunning(boolean is_running) 
   {
      LinearLayout synced_layout = (LinearLayout)findViewById(R.id.layout_account_synced);
      LinearLayout syncing_layout = (LinearLayout)findViewById(R.id.layout_account_syncing);
      
      ((ImageButton)findViewById(R.id.ButtonSync)).setEnabled(!is_running);
      
      if (is_running) {
         if (synced_layout != null) {
            synced_layout.setVisibility(View.GONE);
         }
	      if (syncing_layout != null) {
	         syncing_layout.setVisibility(View.VISIBLE);
	      }
      } else {
	      if (synced_layout != null) {
	         synced_layout.setVisibility(View.VISIBLE);
	      }
	      if (syncing_layout != null) {
	         syncing_layout.setVisibility(View.GONE);
	      }
      }
   }
   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu creation, preparation and selection are all delegated to MenuItemManager.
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
   protected Dialog onCreateDialog(int id) 
   {
      Dialog dialog = null;

      switch (id) {
         case DIALOG_ACCOUNT_OPTIONS:
            {
               // Each option label is reshaped in place in the array read from resources.
               final CharSequence[] items_temp = getResources().getTextArray(R.array.account_options);
               for (int i=0; i < items_temp.length; ++i) {
                  String item = ArabicUtilities.reshape(items_temp[i].toString());
                  items_temp[i] = item;
               }
               final CharSequence[] items = items_temp;
               
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(ArabicUtilities.reshape(getString(R.string.ttl_account_options)));
               builder.setItems(items, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int item) {
                     // The indexes follow the order of the account_options array: 0 asks for
                     // logout confirmation, 1 opens account settings, 2 opens the terms of
                     // service.
                     switch(item)
                     {
                        case 0: // Log Out
                           dialog.dismiss();
                           showDialog(DIALOG_LOGOUT_CONFIRM);
                        break;
                        case 1: // Account Settings
                           dialog.dismiss();
                           startActivity(new Intent(AccountActivity.this, AccountSettingsActivity.class));
                        break;
                        case 2: // Terms Of Service
                           dialog.dismiss();
                           startActivity(new Intent(AccountActivity.this, TermsOfServiceActivity.class));
                        break;
                     }
                  }
               });
               dialog = builder.create();
            }
         break;
         case DIALOG_LOGOUT_CONFIRM:
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               // Not cancelable, so the user must pick yes or no.
               builder.setMessage(ArabicUtilities.reshape(getString(R.string.msg_logout_confirm)))
                     .setCancelable(false)
                     .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)), 
                           new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           // Clearing the login ID before loadUserInfo makes that call show the
                           // signed-out layout.
                           BibleIs.setLoginID(AccountActivity.this, null);
                           FacebookActivity.logout(AccountActivity.this);
                           loadUserInfo();
                           dialog.dismiss();
                           Toast.makeText(AccountActivity.this, 
                                 ArabicUtilities.reshape(getString(R.string.msg_logout_success)),
                                 Toast.LENGTH_SHORT).show();
                        }
                     })
                     .setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                              dialog.dismiss();
                        }
                     });
               dialog = builder.create();
            }
         break;
      }

      return dialog;
   }

   public void onClick(View v)
   {
      // Login and signup are started for a result so onActivityResult can react to code 314.
      switch(v.getId()) {
         case R.id.ButtonAccountOptions:
            showDialog(DIALOG_ACCOUNT_OPTIONS);
         break;
         case R.id.ButtonSync:
         	startSync();
         break;
         case R.id.ButtonLogin:
            startActivityForResult(new Intent(this, AccountLoginActivity.class), 0);
         break;
         case R.id.ButtonSignup:
            startActivityForResult(new Intent(this, AccountSignupActivity.class), 0);
         break;
         case R.id.txt_what_is_account:
            startActivity(new Intent(this, WhatIsAccountActivity.class));
         break;
      }
   }

   private ServiceConnection mSyncConnection = new ServiceConnection() 
   {
      public void onServiceConnected(ComponentName className, 
            IBinder service) {
         
         Log.d(LOG_TAG, "Attempting to bind SyncAPIService.");
         // asInterface wraps the binder; the sync button is enabled and the callback registered
         // only once this yields a non-null interface.
         m_sync_service = ISyncAPIService.Stub.asInterface(service);
         if (m_sync_service != null) {
             try {
                  ((ImageButton)findViewById(R.id.ButtonSync)).setEnabled(true);
                m_sync_service.registerCallback(mSyncServiceCallback);
                // If the service is already syncing when the connection is made, the syncing
                // layout is shown at once.
                if (m_sync_service.isSyncRunning()) {
                   syncRunning(true);
                }
            } catch (RemoteException e) {
               e.printStackTrace();
            }
            Log.d(LOG_TAG, "Successful Binding of SyncAPIService.");
         }
      }

      public void onServiceDisconnected(ComponentName name) {
         // After this, the next startSync takes the start-and-bind path.
         m_sync_service = null;
      }

   };
   
   /**
    * The service calls these methods through the registered callback; both forward to
    * syncRunningRemote.
    */
   private ISyncServiceCallback mSyncServiceCallback = new ISyncServiceCallback.Stub()
   {
      public void syncComplete() throws RemoteException {
         syncRunningRemote(false);
      }
      
      public void syncStarted() throws RemoteException {
         syncRunningRemote(true);
      }
   };
}
