/*
 * The contract a WheelView uses to get row views, an empty view, the item count and change
 * notifications through DataSetObserver.
 */
package com.calsalin.app.car.widget.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    View getItemView(int index, View cachedView, ViewGroup parent);
    View getEmptyView(View cachedView, ViewGroup parent);
    void registerObserver(DataSetObserver observer);
    void unregisterObserver(DataSetObserver observer);
    int getItemCount();
}
