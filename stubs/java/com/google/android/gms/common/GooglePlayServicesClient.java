/*
 * Stand-in for Google Play services (the location client talks to the Google Play services app
 * at run time): the connection callbacks of a client such as LocationClient. The stand-in
 * client connects at once, so onConnectionFailed is never called.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    boolean isConnected();

    boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener);

    void registerConnectionCallbacks(ConnectionCallbacks listener);

    void unregisterConnectionCallbacks(ConnectionCallbacks listener);

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
