/*
 * Stand-in for the Tencent location SDK's TencentLocation (the SDK is not served: it reads the
 * device's positioning and the vendor's cloud). One fix: the place the phone's Android location
 * service last knew, in degrees as Android gives it.
 */
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();
}
