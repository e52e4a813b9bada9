/*
 * Stand-in for the AMap SDK (its map view is native code that cannot load here; search, route,
 * navigation and offline download are the vendor's cloud): a traffic facility (camera, light)
 * ahead, for OnUpdateTrafficFacility. The stand-in navigation does not guide along roads, so it
 * never makes one; the type is there for the listener's signature.
 */
package com.amap.api.navi.model;

public class AMapNaviTrafficFacilityInfo {
    private AMapNaviTrafficFacilityInfo() {
    }
}
