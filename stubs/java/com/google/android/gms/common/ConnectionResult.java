/*
 * Stand-in for Google Play services (the location client talks to the Google Play services app
 * at run time): why a connection failed. The stand-in never fails to connect, so none is ever
 * made; the type is there for OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
