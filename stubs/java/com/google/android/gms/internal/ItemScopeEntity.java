/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): the
 * plain ItemScope that Moment.Builder takes. It carries nothing, as nothing reads an ItemScope.
 */
package com.google.android.gms.internal;

import com.google.android.gms.plus.moments.ItemScope;

public class ItemScopeEntity implements ItemScope {
}
