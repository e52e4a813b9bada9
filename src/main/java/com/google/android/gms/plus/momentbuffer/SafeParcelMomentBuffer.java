/*
 * Exposes the rows of a DataHolder as BufferedMoment objects. The constructor decides whether each
 * row is unparcelled into a SafeParcelMoment or wrapped in a MomentDataRef view.
 */
package com.google.android.gms.plus.momentbuffer;

import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.data.ParcelBuffer;
import com.google.android.gms.internal.MomentDataRef;
import com.google.android.gms.internal.SafeParcelMoment;

public final class SafeParcelMomentBuffer extends DataBuffer {

	private final ParcelBuffer<SafeParcelMoment> parcelBuffer;

	public SafeParcelMomentBuffer(DataHolder dataHolder) {
		super(dataHolder);
		// Rows are read as parcels only when the holder's metadata flags them as safe-parcelable
		parcelBuffer = dataHolder.getMetadata() == null || !dataHolder.getMetadata().getBoolean("com.google.android.gms.plus.IsSafeParcelable", false) ? null : new ParcelBuffer(dataHolder, SafeParcelMoment.CREATOR);
	}
	
	public BufferedMoment getMoment(int position) {
		// When metadata is missing or lacks the flag, parcelBuffer is null, so each call builds a
		// new ref over the holder's row.
		return parcelBuffer != null ? parcelBuffer.get(position) : new MomentDataRef(this.dataHolder, position);
	}

	/**
	 * Forwards to getMoment so generic DataBuffer callers get the same objects.
	 */
	@Override
    public Object get(int position) {
		return getMoment(position);
	}
}
