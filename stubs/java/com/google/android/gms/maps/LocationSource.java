/*
 * Stand-in for Google Play services (the maps package needs the Google Play services app at run
 * time): a provider of the my-location fix that GoogleMap.setLocationSource takes. The map
 * activates it while the my-location layer is on and takes the fixes it reports.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
