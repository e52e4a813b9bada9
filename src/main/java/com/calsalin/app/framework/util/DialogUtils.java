/*
 * Static helpers for toasts and for one progress dialog shared through a static field.
 */
package com.calsalin.app.framework.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

/**
 * Shows short messages and dismisses the progress dialog held in dialog, if one is showing.
 */
public class DialogUtils {
	public static Dialog dialog;

	public static void showMessage(final Activity activity, final String message) {
		// Posted to the UI thread, so this can be called from background threads.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The field is cleared even when the dialog is not showing, so a finished dialog is not
		// kept.
		dialog = null;
	}
}
