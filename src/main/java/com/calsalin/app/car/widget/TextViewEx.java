/*
 * init sets a long-click listener that runs copyText, which puts the whole text on the clipboard
 * as a plain-text clip and then tells the optional OnCopyListener. A later setOnLongClickListener
 * call on this view replaces that listener.
 */
package com.calsalin.app.car.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView whose text is copied to the clipboard on a long press. Empty text is not copied.
 */
public class TextViewEx extends TextView {

    public interface OnCopyListener {
        // Called after text has been copied.
        void onCopy(View v, CharSequence text);
    }

    private OnCopyListener onCopyListener;

    public TextViewEx(Context context) {
        super(context);
        init();
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The result tells the framework whether the long press was handled; false for
                // empty text lets the usual long-press handling go on.
                return copyText();
            }
        });
    }

    public void setOnCopyListener(OnCopyListener listener) {
        onCopyListener = listener;
    }

    private boolean copyText() {
        CharSequence text = getText();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is given a null label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        if (onCopyListener != null) {
            onCopyListener.onCopy(this, text);
        }
        return true;
    }
}
