/*
 * At startup forces localization to the fixed code in, then reads the disable_keyboard string
 * resource into BibleIs.DISABLE_KEYBOARD, which Boolean.valueOf sets true only for the text true
 * in any letter case.
 */
package com.mitemex.android.in.bibleis;

import android.app.Application;

public class BibleApplication extends Application {

    @Override
    public void onCreate(){
        super.onCreate();

        final String forced_lang_code = "in";
        if (forced_lang_code != null && !forced_lang_code.equals("")) {
        	BibleIs.forceLocalization(this, forced_lang_code);
        }

        final String disable_keyboard_str = getString(R.string.disable_keyboard);
        try {
        	BibleIs.DISABLE_KEYBOARD = Boolean.valueOf(disable_keyboard_str);
        } catch (Exception e) {
        }
    }
}
