/*
 * Stand-in for Google Play services (the location client talks to the Google Play services app
 * at run time): receives the fixes that LocationClient.requestLocationUpdates asked for.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
