/*
 * Shows the film information layout, and opens the film website when its text link is tapped.
 */
package com.mitemex.android.in.bibleis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.amr.arabic.ArabicUtilities;

public class FilmInfoActivity extends BibleIsActivity implements android.view.View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.film_info);
        String info_txt = loadInfoText();
        ArabicUtilities.reshape(info_txt);
        ((TextView) findViewById(R.id.txt_film_website)).setOnClickListener(this);
    }

    private String loadInfoText() {
        String info_txt = "";
        return info_txt;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.txt_film_website:
            // ACTION_VIEW with a web Uri lets the system choose an app to show the page, normally
            // a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.jesusfilm.org/")));
            break;
        }
    }

}
