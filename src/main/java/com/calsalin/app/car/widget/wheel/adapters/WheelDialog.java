/*
 * Bottom-anchored selection dialog that shows a list of strings on a WheelView, with cancel and
 * confirm buttons. Every constructor inflates the layout and wires the wheel at once, but the view
 * is only attached in onCreate, so setItems and the button setters can be called before show.
 * setItems wraps the list in the inner ArrayWheelAdapter, and getSelectedItem reads the string at
 * the wheel's current index from that same list.
 */
package com.calsalin.app.car.widget.wheel.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.calsalin.app.car.R;

import java.util.ArrayList;

public class WheelDialog extends Dialog {
    private ArrayWheelAdapter adapter;
    private ArrayList<String> items;
    public Button cancelButton;
    public Button confirmButton;
    public WheelView wheelView;
    public Context context;
    public View contentView;

    protected WheelDialog(Context context) {
        super(context);
        this.context = context;
        this.initViews();
    }

    protected WheelDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        this.initViews();
    }

    public WheelDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.initViews();
    }

    public void initViews() {
        // The literal "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
        // Inflated with no parent, so the root's layout attributes are not applied here; onCreate
        // sizes the window instead.
        contentView = inflater.inflate(R.layout.dialog_wheel_select, (ViewGroup)null);
        cancelButton = (Button)contentView.findViewById(R.id.btn_cancel);
        confirmButton = (Button)contentView.findViewById(R.id.btn_confirm);
        wheelView = (WheelView)contentView.findViewById(R.id.wv_city);
        // Five rows are visible and there is no wrap-around, so scrolling stops at the first and
        // last items.
        wheelView.setVisibleItems(5);
        wheelView.setCyclic(false);
        // Each change re-applies the new index with animation enabled.
        wheelView.addChangedListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int newValue) {
                wheel.setCurrentItem(newValue, true);
            }
        });
    }

    /**
     * A new adapter is built on every call. The list is stored by reference in both the dialog and
     * the adapter, so later edits to it show in getItemCount and getSelectedItem.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        adapter = new ArrayWheelAdapter(this.context, this.items);
        wheelView.setViewAdapter(adapter);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(listener);
    }

    /**
     * Adds a second change listener on top of the one from initViews; this one moves without
     * animation.
     */
    public void bindWheelListener() {
        wheelView.addChangedListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int newValue) {
                wheel.setCurrentItem(newValue);
            }
        });
    }

    /**
     * id is a string resource id, resolved through the dialog's context.
     */
    public void setConfirmText(int id, View.OnClickListener listener) {
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(context.getString(id));
        confirmButton.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(listener);

    }

    public void setCancelText(int id, View.OnClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(context.getString(id));
        cancelButton.setOnClickListener(listener);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.contentView);
        WindowManager m = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        m.getDefaultDisplay();
        // Starts from a copy of the current window attributes. Width -1 is MATCH_PARENT and height
        // -2 is WRAP_CONTENT, so the dialog spans the screen width.
        android.view.WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.copyFrom(this.getWindow().getAttributes());
        p.width = -1;
        p.height = -2;
        this.getWindow().setAttributes(p);
        // 80 is Gravity.BOTTOM, so the dialog sits on the bottom edge. ColorDrawable(0) is
        // transparent, so only the inflated layout is drawn.
        this.getWindow().setGravity(80);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Both the back key and a touch outside the dialog cancel it.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Returns null until setItems has been called.
     */
    public String getSelectedItem() {
        return this.items != null?this.items.get(wheelView.getCurrentItem()):null;
    }

    /**
     * The index is passed straight to the wheel, with no bounds check here.
     */
    public void setSelectedIndex(int index) {
        wheelView.setCurrentItem(index);
    }

    /**
     * Renders each string of the list in its own row, using wheelview_item_layout. item_name is
     * registered as the id of the row's text view.
     */
    private class ArrayWheelAdapter extends AbstractWheelAdapter {
        private ArrayList<String> items;

        protected ArrayWheelAdapter(Context context, ArrayList<String> items) {
            super(context, R.layout.wheelview_item_layout, 0);
            this.setItemTextResource(R.id.item_name);
            this.items = items;
        }

        public View getItemView(int index, View cachedView, ViewGroup parent) {
            return super.getItemView(index, cachedView, parent);
        }

        public int getItemCount() {
            return this.items.size();
        }

        protected CharSequence getItemText(int index) {
            return (CharSequence)this.items.get(index);
        }
    }
}
