/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): a
 * moment read out of a SafeParcelMomentBuffer, either unparcelled or read from its row.
 */
package com.google.android.gms.plus.momentbuffer;

import com.google.android.gms.plus.moments.Moment;

public interface BufferedMoment extends Moment {
}
