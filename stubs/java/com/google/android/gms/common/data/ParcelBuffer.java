/*
 * Stand-in for Google Play services (its data buffers carry rows that the Google Play services
 * app sends): a buffer whose rows hold parcelled objects, as bytes in the column "data"; get()
 * unparcels the row with the creator it was given.
 */
package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelBuffer<T> extends DataBuffer<T> {
    private final Parcelable.Creator<T> creator;

    public ParcelBuffer(DataHolder dataHolder, Parcelable.Creator<T> creator) {
        super(dataHolder);
        this.creator = creator;
    }

    @Override
    public T get(int position) {
        byte[] bytes = dataHolder.getByteArray("data", position);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
