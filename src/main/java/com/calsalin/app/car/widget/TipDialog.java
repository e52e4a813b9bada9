/*
 * Builds its content in code as three stacked parts: a wait row with a spinner, a message column
 * and a bar of two equal buttons. Every way of showing the dialog switches which parts are
 * visible. show() leaves only the wait row; the three message variants hide it and bind the two
 * buttons to their labels and listener methods. Set the text with setMessage or setMessages before
 * a message variant, since show() does not touch it. The buttons do not dismiss the dialog
 * themselves; that is left to the listener.
 */
package com.calsalin.app.car.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalin.app.car.R;

/**
 * The login screen's dialog. show() alone shows a "logging in" wait view; showMessageDialog(),
 * showTip() and showWithAction() show the message set before with two buttons that report to
 * TipDialogListener.
 */
public class TipDialog extends Dialog {

    public interface TipDialogListener {
        // showTip(): the cancel button.
        void onCancelClick();

        // showWithAction(): the two buttons.
        void onModifyPassword();

        void onSkipModifyPassword();

        // showTip(): the guide button.
        void onNewUserGuide();

        // showMessageDialog(): the two buttons.
        void onOpenLocationSettings();

        void onCloseTip();
    }

    /**
     * Called without a null check from the button clicks, so it must be set when a message variant
     * is shown.
     */
    private TipDialogListener listener;

    private View waitView;
    private LinearLayout messageView;
    private View buttonBar;
    private Button leftButton;
    private Button rightButton;

    public TipDialog(Context context, int theme, TipDialogListener listener) {
        super(context, theme);
        this.listener = listener;
        // getContext() is the dialog's own context, which carries the theme passed in.
        setContentView(createContentView(getContext()));
    }

    private View createContentView(Context context) {
        // 16 dp in pixels, used for the outer padding and for the gap between spinner and text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout wait = new LinearLayout(context);
        wait.setOrientation(LinearLayout.HORIZONTAL);
        wait.addView(new ProgressBar(context));
        TextView waitText = new TextView(context);
        waitText.setText(R.string.logining);
        waitText.setTextColor(0xFF333333);
        waitText.setPadding(padding, 0, 0, 0);
        wait.addView(waitText);
        waitView = wait;
        content.addView(wait);

        messageView = new LinearLayout(context);
        messageView.setOrientation(LinearLayout.VERTICAL);
        content.addView(messageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        leftButton = new Button(context);
        // Width 0 with weight 1 on both buttons splits the bar into two equal halves.
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightButton = new Button(context);
        buttons.addView(rightButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttonBar = buttons;
        content.addView(buttons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return content;
    }

    public void setMessage(String message) {
        setMessages(message);
    }

    // One line for each message.
    public void setMessages(String... messages) {
        // Earlier lines are removed first. setMessages("a", "b") gives two lines, and a call with
        // no messages leaves the area empty.
        messageView.removeAllViews();
        for (String message : messages) {
            TextView line = new TextView(getContext());
            line.setText(message);
            line.setTextColor(0xFF333333);
            messageView.addView(line);
        }
    }

    /**
     * Shows the wait view, whatever the dialog showed before.
     */
    @Override
    public void show() {
        // Visibilities are set before super.show(), so the dialog opens already in the wait state.
        waitView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);
        super.show();
    }

    // The location tip: open the location settings or close.
    public void showMessageDialog() {
        showButtons(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseTip();
            }
        }, R.string.setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenLocationSettings();
            }
        });
    }

    // The register and new user tips: cancel or open the new user guide.
    public void showTip() {
        showButtons(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick();
            }
        }, R.string.new_user_guide, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewUserGuide();
            }
        });
    }

    // The initial password prompt: skip or change the password.
    public void showWithAction() {
        showButtons(R.string.skip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSkipModifyPassword();
            }
        }, R.string.modify_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onModifyPassword();
            }
        });
    }

    private void showButtons(int leftText, View.OnClickListener leftClick, int rightText,
            View.OnClickListener rightClick) {
        // Each variant replaces the labels and listeners of the one before, so one dialog can go
        // from one prompt to another.
        leftButton.setText(leftText);
        leftButton.setOnClickListener(leftClick);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(rightClick);
        waitView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
        // super.show() is called and not show(), since the overridden show() would hide the
        // message and buttons again.
        super.show();
    }
}
