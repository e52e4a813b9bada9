/*
 * Stand-in for Google Play services (its data buffers carry rows that the Google Play services
 * app sends): an entry that a DataBuffer hands out.
 */
package com.google.android.gms.common.data;

public interface DataEntry<T> {
}
