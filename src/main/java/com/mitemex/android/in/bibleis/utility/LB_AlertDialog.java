package com.mitemex.android.in.bibleis.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.amr.arabic.ArabicUtilities;

/**
 * The app's dialogs: a simple alert with one button, and one progress dialog shared by every
 * screen. Texts are reshaped here, so callers pass plain strings. Dialogs are shown on the
 * calling (UI) thread.
 */
public class LB_AlertDialog {
	private static ProgressDialog sProgressDialog = null;

	public static void showSimpleAlertDialog(Context context, String title, String msg, String button) {
		showSimpleAlertDialogWithCallback(context, title, msg, button, null);
	}

	/**
	 * The listener, if any, runs when the button is pressed.
	 */
	public static void showSimpleAlertDialogWithCallback(Context context, String title, String msg,
			String button, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
			.setTitle(ArabicUtilities.reshape(title))
			.setMessage(ArabicUtilities.reshape(msg))
			.setNeutralButton(ArabicUtilities.reshape(button), listener)
			.show();
	}

	/**
	 * Shows the progress dialog, replacing one still showing. A null title shows none.
	 */
	public static void showProgressDialog(Context context, String title, String msg) {
		hideProgressDialog();
		sProgressDialog = ProgressDialog.show(context, ArabicUtilities.reshape(title), ArabicUtilities.reshape(msg), true);
	}

	/**
	 * Closes the progress dialog, whichever screen opened it; nothing happens when none shows.
	 */
	public static void hideProgressDialog() {
		ProgressDialog dialog = sProgressDialog;
		sProgressDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
