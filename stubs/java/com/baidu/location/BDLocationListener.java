/*
 * Stand-in for the Baidu map SDK, its location part (not served; a map renderer, a location
 * device, the vendor's cloud): hears the fixes of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
