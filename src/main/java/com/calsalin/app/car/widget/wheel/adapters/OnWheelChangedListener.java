/*
 * Callback a WheelView runs with the new index each time its current row changes.
 */
package com.calsalin.app.car.widget.wheel.adapters;

/**
 * Told when the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int newValue);
}
