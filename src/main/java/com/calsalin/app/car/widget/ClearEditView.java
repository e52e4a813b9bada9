/*
 * Keeps the clear icon in the right compound drawable slot while the field is focused and holds
 * text, and removes it otherwise. updateClearIcon makes that choice at the end of init, after
 * every text change and on every focus change. onTouchEvent takes a tap that ends over the icon
 * and empties the field, which through the text watcher removes the icon again.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right end, shown while it has focus and text. Tapping the
 * icon empties the field.
 */
public class ClearEditView extends EditText {

    /**
     * Its identity in the right slot is how onTouchEvent tells that the icon is showing.
     */
    private Drawable clearIcon;

    public ClearEditView(Context context) {
        super(context);
        init();
    }

    public ClearEditView(Context context, AttributeSet attrs) {
        // The style argument keeps the platform's EditText look when inflated from a layout.
        super(context, attrs, android.R.attr.editTextStyle);
        init();
    }

    private void init() {
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The platform icon is menu sized; it is drawn at about the height of a line of text.
        int size = (int) (getTextSize() * 1.5f);
        // setCompoundDrawables draws a drawable at its own bounds, so the size has to be set here;
        // at a 20 px text size the icon is 30 by 30 px.
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Sets the first state for any text already in place before the watcher was added.
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    private void updateClearIcon() {
        // The constructor's super call can set text before init() has run.
        if (clearIcon == null) {
            return;
        }
        boolean visible = isFocused() && length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables are put back as they
        // were.
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is the icon's width next to the right padding. With a width of 400 px,
        // padding of 20 px and a 30 px icon, an up at x 350 or more clears. Down and move events
        // still go to super.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == clearIcon
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
