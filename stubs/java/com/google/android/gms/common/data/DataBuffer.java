/*
 * Stand-in for Google Play services (its data buffers carry rows that the Google Play services
 * app sends): a buffer of entries read from the rows of a DataHolder, one entry per position.
 */
package com.google.android.gms.common.data;

public abstract class DataBuffer<T> {
    protected final DataHolder dataHolder;

    protected DataBuffer(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public abstract T get(int position);
}
