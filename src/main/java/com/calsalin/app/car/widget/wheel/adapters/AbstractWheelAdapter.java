/*
 * Supplies row views to the wheel: a subclass gives the row count and the text of each row, and
 * getItemView either fills a reused view or inflates itemResourceId into the parent without
 * attaching it. The row's text view is found by id inside that view, or is the view itself when
 * the id is 0. Observers registered here are kept in a list the adapter owns.
 */
package com.calsalin.app.car.widget.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * Wheel adapter that inflates one item layout per row and puts getItemText into its text view;
 * a text view id of 0 means the item layout itself is the text view.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int itemResourceId;
    protected int itemTextResourceId;
    private List<DataSetObserver> observers = new LinkedList<DataSetObserver>();

    protected AbstractWheelAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
        // The inflater is made once from the context, and every later getItemView call reuses it.
        this.inflater = LayoutInflater.from(context);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    public View getItemView(int index, View cachedView, ViewGroup parent) {
        // An index outside 0..count-1 gives null, and the wheel's drawing loop skips null rows.
        if (index < 0 || index >= getItemCount()) {
            return null;
        }
        View view = cachedView != null ? cachedView : inflater.inflate(itemResourceId, parent, false);
        // The cast needs the chosen view to be a TextView, so with id 0 the whole inflated layout
        // must be one.
        TextView textView = (TextView) (itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId));
        textView.setText(getItemText(index));
        return view;
    }

    public View getEmptyView(View cachedView, ViewGroup parent) {
        return cachedView;
    }

    public void registerObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
