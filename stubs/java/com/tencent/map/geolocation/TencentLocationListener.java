/*
 * Stand-in for the Tencent location SDK's TencentLocationListener (the SDK is not served: device
 * positioning and vendor cloud). What the code implements to hear fixes from
 * TencentLocationManager.
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    /** error 0 with a fix; otherwise no fix (null) and the reason. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
