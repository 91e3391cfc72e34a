/*
 * Signs the user in to Facebook, returns their profile data to the caller, and can post a verse or
 * a text update to their feed. onCreate starts authorization and onActivityResult passes the
 * outcome to the Facebook object. On success, LoginDialogListener.onComplete fetches "me" and sets
 * it as the activity result. It then picks postVerse, postUpdate or finish from the launching
 * Intent's extras. The post methods keep their content in a field and show a confirm dialog, whose
 * Yes sends a POST to "me/feed".
 */
package com.mitemex.android.in.bibleis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.mitemex.android.in.bibleis.utility.LB_AlertDialog;
import com.mitemex.android.in.bibleis.utility.Verse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.amr.arabic.ArabicUtilities;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FacebookActivity extends Activity {
    /**
     * Result code used when the user's JSON is returned in the "facebook_user_data" extra.
     */
    public static final int RECEIVED_USER_DATA = 12;

    /**
     * Dialog ids matched in onCreateDialog.
     */
    private final int DIALOG_CONFIRM_POST_VERSE = 238;
    private final int DIALOG_CONFIRM_POST_UPDATE = 239;

    private Facebook mFacebook;

    /**
     * Content waiting for confirmation. Each field is cleared after posting, so a reused dialog
     * does not post the same content again.
     */
    private Verse mVerse = null;
    private String mUpdate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook);
        // Test builds use the test app id and every other build uses the regular one.
        String app_id = (BibleIs.getBuildType(this) == BibleIs.BuildType.TEST_BUILD) ? "YOUR_FACEBOOK_TEST_APP_ID" : "YOUR_FACEBOOK_APP_ID";
        mFacebook = new Facebook(app_id);
        // Requests the listed permissions; the outcome is reported to LoginDialogListener.
        mFacebook.authorize(this, new String[] { "email", "publish_stream", "offline_access" }, new LoginDialogListener());
    }

    @Override
    public void onBackPressed() {
        mFacebook = null;
        super.onBackPressed();
    }

    /**
     * Kept in a field because onCreateDialog builds the dialog once, and its Yes handler reads
     * mVerse at click time.
     */
    private void postVerse(Verse verse) {
        mVerse = verse;
        showDialog(DIALOG_CONFIRM_POST_VERSE);
    }

    private void postUpdate(String update) {
        mUpdate = update;
        showDialog(DIALOG_CONFIRM_POST_UPDATE);
    }

    public static void logout(Context context) {
        // Release builds use the regular app id and all other builds the test id; a fresh Facebook
        // object is made just for the logout call.
        String app_id = (BibleIs.getBuildType(context) == BibleIs.BuildType.RELEASE_BUILD) ? "YOUR_FACEBOOK_APP_ID" : "YOUR_FACEBOOK_TEST_APP_ID";
        Facebook fb = new Facebook(app_id);
        try {
            fb.logout(context);
        } catch (MalformedURLException e) {
            // TODO:M Do something better with this error?
            e.printStackTrace();
        } catch (IOException e) {
            // TODO:M Do something better with this error?
            e.printStackTrace();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_POST_VERSE:
            AlertDialog.Builder verse_builder = new AlertDialog.Builder(this);
            verse_builder
                    .setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_post_verse)))
                    .setCancelable(false)
                    .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mVerse != null) {
                                        Bundle params = new Bundle();
                                        // The message is the location string, ", ", the verse
                                        // text, a blank line, then the verse URL.
                                        String share_str = mVerse.getLocationString() + ", " + mVerse.verse;
                                        share_str += "\n\n" + mVerse.getURL();
                                        params.putString("message", share_str);
                                        try {
                                            // Failures are only printed, and after Yes the
                                            // activity stays open whether or not the post
                                            // succeeded.
                                            mFacebook.request("me/feed", params, "POST");
                                        } catch (FileNotFoundException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        } catch (MalformedURLException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        }
                                        mVerse = null;
                                    }
                                }
                            }).setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)),
                            new DialogInterface.OnClickListener() {

                                // Only the No path finishes the activity.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FacebookActivity.this.finish();
                                }
                            });
            dialog = verse_builder.create();
            break;
        case DIALOG_CONFIRM_POST_UPDATE:
            AlertDialog.Builder update_builder = new AlertDialog.Builder(this);
            update_builder
                    .setMessage(ArabicUtilities.reshape(getString(R.string.msg_question_post_update)))
                    .setCancelable(false)
                    .setPositiveButton(ArabicUtilities.reshape(getString(R.string.lbl_yes)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mUpdate != null) {
                                        Bundle params = new Bundle();
                                        // The update text is posted unchanged as the message.
                                        params.putString("message", mUpdate);
                                        try {
                                            mFacebook.request("me/feed", params, "POST");
                                        } catch (FileNotFoundException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        } catch (MalformedURLException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            // TODO:M Do something better with this error?
                                            e.printStackTrace();
                                        }
                                        mUpdate = null;
                                    }
                                }
                            }).setNegativeButton(ArabicUtilities.reshape(getString(R.string.lbl_no)),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FacebookActivity.this.finish();
                                }
                            });
            dialog = update_builder.create();
            break;
        }
        return dialog;

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the result lets the Facebook object complete the authorization started in
        // onCreate and call the listener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {

            try {
                // Pass the user information back to the calling activity
                JSONParser parser = new JSONParser();
                // An I/O or parse failure leaves no result set, but the post-or-finish choice
                // below still runs.
                JSONObject result = (JSONObject) parser.parse(mFacebook.request("me"));

                if (result != null) {
                    Intent result_intent = new Intent().putExtra("facebook_user_data", result.toJSONString());
                    setResult(RECEIVED_USER_DATA, result_intent);
                }
            } catch (MalformedURLException e) {
                // TODO:M Do something better with this error?
                e.printStackTrace();
            } catch (IOException e) {
                // TODO:M Do something better with this error?
                e.printStackTrace();
            } catch (ParseException e) {
                // TODO:M Do something better with this error?
                e.printStackTrace();
            }

            // A verse extra takes precedence over an update extra; with neither, the activity
            // finishes right after login.
            if (getIntent().hasExtra("verse")) {
                postVerse((Verse) getIntent().getSerializableExtra("verse"));
            } else if (getIntent().hasExtra("update")) {
                postUpdate(getIntent().getStringExtra("update"));
            } else {
                finish();
            }
        }

        public void onFacebookError(FacebookError error) {
            // Errors only show an alert, so the activity stays open with no result set.
            LB_AlertDialog.showSimpleAlertDialog(FacebookActivity.this, "Facebook Error", error.getMessage(), "Okay");
        }

        public void onError(DialogError error) {
            LB_AlertDialog.showSimpleAlertDialog(FacebookActivity.this, "Facebook Error", error.getMessage(), "Okay");
        }

        /**
         * Cancelling does nothing, so the activity stays on screen.
         */
        public void onCancel() {
        }
    }
}
