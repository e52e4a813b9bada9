/*
 * Exposes each DataHolder row as a Moment, wrapping it in a new MomentRef on every access. get
 * forwards to getMoment for generic DataBuffer callers.
 */
package com.google.android.gms.plus.moments;

import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.MomentRef;

public final class MomentBuffer extends DataBuffer {
	public MomentBuffer(DataHolder dataHolder) {
		super(dataHolder);
	}

	public Moment getMoment(int position) {
		return new MomentRef(this.dataHolder, position);
	}

	@Override
    public Object get(int position) {
		return getMoment(position);
	}
}
