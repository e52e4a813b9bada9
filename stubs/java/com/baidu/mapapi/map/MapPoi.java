/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): a place printed on the base map. The stand-in draws no base map, so no such place is
 * ever tapped; the type exists for the click listener's signature.
 */
package com.baidu.mapapi.map;

/**
 * This stub carries no name or position. The SDK's MapPoi gives the tapped place's name and
 * position through getName and getPosition.
 */
public class MapPoi {
    MapPoi() {
    }
}
