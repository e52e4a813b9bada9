/*
 * Asks the user in a dialog, which names the new version, whether to download it. OK starts a
 * non-silent UpdateHelper download.
 */
package com.calsalin.app.car.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calsalin.app.car.R;

/**
 * 有新版本时的提示框：确定后下载新版本。
 */
public class GarroriaUpdateHelper {

	public static void showUpdate(final Activity activity, final GarroriaUpdateInfo info) {
		// Nothing is shown for a missing or finishing activity or for missing info. The Cancel
		// button has a null listener, so it only closes the dialog.
		if (activity == null || activity.isFinishing() || info == null) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.download_new_version_text) + info.verName)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateHelper.download(activity, info, false);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
