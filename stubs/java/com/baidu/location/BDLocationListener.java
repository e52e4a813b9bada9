/*
 * Stand-in for the Baidu location SDK (not served; a location device and the vendor's cloud):
 * hears the fixes of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
