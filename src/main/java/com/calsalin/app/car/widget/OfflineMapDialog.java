/*
 * Builds one AlertDialog in the constructor, and showDialog shows that same instance each time.
 * The positive button passes its own Button view to the View.OnClickListener set by
 * setOnConfirmClickListener. The negative button has no listener and only closes the dialog.
 */
package com.calsalin.app.car.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.calsalin.app.car.R;

/**
 * Tells that updates of the downloaded offline maps are available and offers to go and update
 * them. The confirm button's click goes to the listener set with setOnConfirmClickListener.
 */
public class OfflineMapDialog {

    private AlertDialog dialog;
    private View.OnClickListener onConfirmClickListener;

    public OfflineMapDialog(Context context) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.offline_map_update_tip)
                .setPositiveButton(R.string.offline_map_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Read at click time, so a listener set after showDialog() still counts.
                        if (onConfirmClickListener != null) {
                            // which is the positive button's id here, so getButton returns that
                            // Button for the View-based listener.
                            onConfirmClickListener.onClick(dialog.getButton(which));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    public void showDialog() {
        dialog.show();
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        onConfirmClickListener = listener;
    }
}
