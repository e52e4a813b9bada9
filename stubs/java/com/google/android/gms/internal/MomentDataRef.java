/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): a
 * moment of a SafeParcelMomentBuffer whose rows are not parcels, read from its row as MomentRef
 * reads it.
 */
package com.google.android.gms.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.plus.momentbuffer.BufferedMoment;

public class MomentDataRef extends MomentRef implements BufferedMoment {
    public MomentDataRef(DataHolder dataHolder, int row) {
        super(dataHolder, row);
    }
}
