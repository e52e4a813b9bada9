/*
 * Wraps an Android ProgressDialog behind DialogInterface and shows it either as a spinner with a
 * message or, when built with a DialogListener, as a form for binding a QQ account. create()
 * builds, configures and shows a spinner in one call. When autoDismiss is on, show() posts a
 * delayed message to DismissHandler, which dismisses a still-showing dialog and calls onTimeout on
 * the cancel callback. The spinner's text is kept in a static field, so every instance shares it
 * and it holds whatever the last create() call passed.
 */
package com.calsalin.app.car.c;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.R;

public class LoadingDialog implements DialogInterface{

    private ProgressDialog dialog;
    private Handler handler;

    /**
     * Both are read only in show(), so they must be set before it is called; timeout is the delay
     * in milliseconds.
     */
    private boolean autoDismiss;
    private int timeout;
    private OnDialogCancelListener cancelCallback;
    // Set only by the QQ bind constructor; show() then displays the bind form.
    private DialogListener dialogListener;
    
    /**
     * Written only by create(); setMessage does not change it, and show() puts this value, not the
     * dialog's own message, into the custom layout.
     */
    private static String message;

    public LoadingDialog(Context context) {
        initDialog(context, 0);
    }

    /**
     * The form that asks for the account and password to bind the signed-in QQ account to. Its
     * bind button hands them to listener.bindQqAccount.
     */
    public LoadingDialog(Context context, int theme, DialogListener listener) {
        dialogListener = listener;
        initDialog(context, theme);
    }

    private void initDialog(Context context, int theme) {
        // Theme 0 is the default dialog theme.
        dialog = new ProgressDialog(context, theme);
        // Cancelable by the back key but not by touches outside, unless setCanceledOnTouchOutside
        // changes that.
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The handler is built on the calling thread's Looper, so the constructor must run on a
        // thread that has one, normally the main thread.
        handler = new DismissHandler(this);
    }

    public boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * A pending timeout message is not removed here; when it arrives, DismissHandler sees the
     * dialog is no longer showing and does nothing.
     */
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

    public static LoadingDialog create(Context context, String title, String message, boolean autoDismiss, int timeout, OnDialogCancelListener cancelListener) {
        LoadingDialog progressDialog = new LoadingDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Every LoadingDialog shown after this reads the same value.
        LoadingDialog.message = message;
        progressDialog.setAutoDismiss(autoDismiss);
        progressDialog.setOnCancelCallback(cancelListener);
        progressDialog.setTimeout(timeout);
        // Called last so the timeout and cancel callback are already in place when show() reads
        // them.
        progressDialog.show();
        return progressDialog;
    }

    public void show() {
        if (isAutoDismiss()) {
            // Example: autoDismiss true with timeout 15000 dismisses the dialog 15 seconds after
            // show() unless it has closed already.
            handler.sendEmptyMessageDelayed(0, getTimeout());
        }
        // Any exception while showing or building the content is swallowed, and the timeout
        // message has already been posted.
        try {
            dialog.show();
            Window window = dialog.getWindow();
            if (dialogListener != null) {
                // AlertDialog keeps the soft keyboard away when its own content has no text
                // field, so that is undone for the form's fields.
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setContentView(createBindForm(dialog.getContext()));
                return;
            }
            // This replaces the ProgressDialog's own layout, so text set through setTitle and
            // setMessage is not shown; only the static message reaches R.id.message.
            window.setContentView(R.layout.dialog_progress);
            // With no stored message, the layout's own text stays.
            if(message==null)return;
            TextView txt = (TextView)window.findViewById(R.id.message);
            txt.setText(message);
        } catch (Exception e) {
            // ignore
        }
    }

    private View createBindForm(final Context context) {
        // 16 density-independent pixels converted to pixels, e.g. 32 at density 2.0; the cast
        // drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        form.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(context);
        title.setText(R.string.qq_bind_title);
        title.setTextColor(0xFF333333);
        form.addView(title);

        final EditText accountEdit = new EditText(context);
        accountEdit.setHint(R.string.qq_bind_account_hint);
        accountEdit.setSingleLine(true);
        form.addView(accountEdit, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        final EditText passwordEdit = new EditText(context);
        passwordEdit.setHint(R.string.qq_bind_password_hint);
        passwordEdit.setSingleLine(true);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordEdit, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling, unlike dismissing, also runs the OnCancelListener set through
                // setOnCancelCallback.
                dialog.cancel();
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button bindButton = new Button(context);
        bindButton.setText(R.string.qq_bind_button);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is taken as typed, so a password of only
                // spaces still passes the check below.
                String account = accountEdit.getText().toString().trim();
                String pwd = passwordEdit.getText().toString();
                // An empty account is reported before an empty password, and the listener is
                // called only when both are filled.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(context, R.string.account_not_null, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(context, R.string.password_not_null, Toast.LENGTH_SHORT).show();
                } else {
                    // The listener closes the dialog and sends the bind request.
                    dialogListener.bindQqAccount(account, pwd);
                }
            }
        });
        buttons.addView(bindButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        form.addView(buttons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return form;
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
        // Registering it on the ProgressDialog makes back-key presses and cancel() reach onCancel,
        // while the stored copy serves DismissHandler.
        dialog.setOnCancelListener(cancelCallback);
    }

    OnDialogCancelListener getOnCancelCallback() {
        return cancelCallback;
    }

    /**
     * Handles the timeout message posted by show(), holding a reference to its LoadingDialog.
     */
    public static class DismissHandler extends Handler {
        private LoadingDialog dialog;

        public DismissHandler(LoadingDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message message) {
            if (dialog.isShowing()) {
				try {
					// A dismiss failure is printed and does not stop the onTimeout call below.
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Timeouts go to onTimeout rather than onCancel, because dismiss() does not fire
				// the cancel listener.
				if (dialog.getOnCancelCallback() != null) {
                    dialog.getOnCancelCallback().onTimeout(dialog);
                }
            }
        }
    }

    /**
     * Receives the QQ bind form's input.
     */
    public static interface DialogListener {
        public void bindQqAccount(String account, String pwd);

        // The form never calls this; LoginActivity implements it with the "bound" toast.
        public void showQqBindTip();
    }

    /**
     * One listener for both ways the spinner closes early: onCancel for a user cancel and
     * onTimeout for the auto-dismiss delay.
     */
    public static interface OnDialogCancelListener extends OnCancelListener {
        public void onTimeout(DialogInterface dialog);

        public void onCancel(DialogInterface dialog);
    }
}
