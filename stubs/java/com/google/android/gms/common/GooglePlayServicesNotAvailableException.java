/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): thrown when Google Play services is missing. The stand-in always counts it as present,
 * so nothing throws it.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
