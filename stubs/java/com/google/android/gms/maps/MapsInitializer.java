/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): initializing the maps classes. The stand-in needs no set-up, so Google Play services
 * always counts as available and nothing is thrown.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
