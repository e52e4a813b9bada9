package com.calsalin.app.car.c;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.calsalin.app.car.R;

/**
 * Wraps a ProgressDialog. When autoDismiss is set it closes itself after timeout milliseconds and
 * reports that through OnDialogCancelListener.onTimeout.
 */
public class LoadingDialog implements DialogInterface{

    private ProgressDialog dialog;
    private Handler handler;

    private boolean autoDismiss;
    private int timeout;
    private OnDialogCancelListener cancelCallback;
    
    /**
     * Static, so it is shared by every instance. create() overwrites it, and show() on any
     * instance displays the last message passed to create().
     */
    private static String message;

    public LoadingDialog(Context context) {
        initDialog(context);
    }

    private void initDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The handler keeps a reference to this wrapper until its delayed message is handled.
        handler = new DismissHandler(this);
    }

    public boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void cancel() {
        dialog.cancel();
    }

    //显示消息
    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    //是否可以点击其他区域隐藏
    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * Sets the timeout before show(), because show() reads it to schedule the auto-dismiss.
     */
    public static LoadingDialog create(Context context, String title, String message, boolean autoDismiss, int timeout, OnDialogCancelListener cancelListener) {
        LoadingDialog progressDialog = new LoadingDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        LoadingDialog.message = message;
        progressDialog.setAutoDismiss(autoDismiss);
        progressDialog.setOnCancelCallback(cancelListener);
        progressDialog.setTimeout(timeout);
        progressDialog.show();
        return progressDialog;
    }

    public void show() {
        if (isAutoDismiss()) {
            // The timer starts before the dialog is shown, so a slow show still counts against the
            // timeout. A timeout of 0 fires on the next message loop pass.
            handler.sendEmptyMessageDelayed(0, getTimeout());
        }
        try {
            dialog.show();
            Window window = dialog.getWindow();
            // Replacing the content view has to happen after show(), because the window's views
            // exist only then. It swaps out the ProgressDialog's own layout.
            window.setContentView(R.layout.dialog_progress);
            // With no message stored, the custom layout's text is left as the layout defines it.
            if(message==null)return;
            TextView txt = (TextView)window.findViewById(R.id.message);
            txt.setText(message);
        } catch (Exception e) {
            // ignore
        }
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setOnCancelCallback(OnDialogCancelListener cancelCallback) {
        this.cancelCallback = cancelCallback;
        // The same listener also receives ordinary cancel events from the back button.
        dialog.setOnCancelListener(cancelCallback);
    }

    OnDialogCancelListener getOnCancelCallback() {
        return cancelCallback;
    }

    public static class DismissHandler extends Handler {
        private LoadingDialog dialog;

        public DismissHandler(LoadingDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message message) {
            // A timeout that fires after the user has already closed the dialog does nothing, so
            // onTimeout is not reported.
            if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dialog.getOnCancelCallback() != null) {
                    dialog.getOnCancelCallback().onTimeout(dialog);
                }
            }
        }
    }

    /**
     * Adds a timeout notification on top of the normal cancel callback.
     */
    public static interface OnDialogCancelListener extends OnCancelListener {
        public void onTimeout(DialogInterface dialog);

        public void onCancel(DialogInterface dialog);
    }
}
