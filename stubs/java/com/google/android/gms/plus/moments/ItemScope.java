/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): the
 * thing a moment is about or results in. Nothing reads its contents.
 */
package com.google.android.gms.plus.moments;

public interface ItemScope {
}
