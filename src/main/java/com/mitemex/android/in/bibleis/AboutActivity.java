/*
 * Builds the About screen from a raw text resource: placeholders such as {VER} and {about_title}
 * are swapped for the version name and localized strings. The text is then reshaped for Arabic
 * script, rendered as HTML with clickable links, and aligned right only for the "ar" language. On
 * test builds an update button is shown; pressing it reuses a CheckUpdateTask handed over from an
 * earlier instance of the activity, or starts a new one. onRetainNonConfigurationInstance detaches
 * the task so it can outlive a configuration change.
 */
package com.mitemex.android.in.bibleis;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.hockeyapp.android.CheckUpdateTask;
import net.hockeyapp.android.UpdateActivity;

import org.amr.arabic.ArabicUtilities;

public class AboutActivity extends BibleIsActivity
   implements View.OnClickListener
{
   /**
    * Null until the update button is first pressed.
    */
   private CheckUpdateTask checkUpdateTask;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.about);
      trackPageView("about");

      String about_txt = loadAboutText();
      // Each replace swaps every occurrence and leaves the text unchanged if the placeholder is
      // absent; for example "{VER}" becomes "v" followed by the version name.
      about_txt = about_txt.replace("{VER}", "v"+BibleIs.getVersionName(this));
      about_txt = about_txt.replace("{about_title}", getString(R.string.about_title));
      about_txt = about_txt.replace("{about_p1}", getString(R.string.about_p1));
      about_txt = about_txt.replace("{about_p2}", getString(R.string.about_p2));
      about_txt = about_txt.replace("{about_app_header}", getString(R.string.about_app_header));
      about_txt = about_txt.replace("{copyright}", getString(R.string.copyright));
      about_txt = about_txt.replace("{all_rights_reserved}", getString(R.string.all_rights_reserved));
      // Reshaping runs after all substitutions so the inserted localized strings are reshaped too.
      about_txt = ArabicUtilities.reshape(about_txt);
      TextView tv = ((TextView)findViewById(R.id.txt_about));
      tv.setText(Html.fromHtml(about_txt));
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      if (Locale.getDefault().getLanguage().equals("ar")) {
         tv.setGravity(Gravity.RIGHT);
      } else {
         tv.setGravity(Gravity.LEFT);
      }

      if (BibleIs.getBuildType(this) == BibleIs.BuildType.TEST_BUILD) {
         UpdateActivity.iconDrawableId = R.drawable.icon;
         ((Button)findViewById(R.id.button_update)).setVisibility(View.VISIBLE);
         ((Button)findViewById(R.id.button_update)).setOnClickListener(this);
      } else {
         ((Button)findViewById(R.id.button_update)).setVisibility(View.GONE);
      }
   }

   /**
    * Returns null when no update check was started; otherwise the task is detached first so it
    * stops referring to this activity before being handed to the next one.
    */
   @Override
   public Object onRetainNonConfigurationInstance() 
   {
      if (checkUpdateTask != null) {
         checkUpdateTask.detach();
      }
      return checkUpdateTask;
   }
   
   private String loadAboutText() {
      String about_txt = "";
      byte[] buffer = new byte[1024];
      // The bytes are decoded once at the end, so a character split across two reads stays whole.
      ByteArrayOutputStream about_bytes = new ByteArrayOutputStream();
      try {
         InputStream instream = getResources().openRawResource(R.raw.about);
         int read_size = 0;
         // read returns -1 at the end of the stream, which ends the loop; only read_size bytes of
         // each chunk are copied.
         while ((read_size = instream.read(buffer)) >= 0) {
            about_bytes.write(buffer, 0, read_size);
            buffer = new byte[1024];
         }
         instream.close();
      } catch(IOException e) {
         e.printStackTrace();
      }
      // toString decodes the bytes with the platform default charset.
      about_txt = about_bytes.toString();
      return about_txt;
   }

   private void checkForUpdates() {
      // The handed-over task is looked up only here, when the button is pressed.
      checkUpdateTask = (CheckUpdateTask) getLastNonConfigurationInstance();
      if (checkUpdateTask != null) {
         checkUpdateTask.attach(this);
      } else {
         checkUpdateTask = new CheckUpdateTask(this, 
            "http://updates.example/");
         checkUpdateTask.execute();
      }
   }

   public void onClick(View v)
   {
   	switch (v.getId()) {
   		case R.id.button_update:
   			checkForUpdates();
   		break;
   	}
   }
}
