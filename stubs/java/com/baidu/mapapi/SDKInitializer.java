/*
 * Stand-in for the Baidu map SDK's initializer (the SDK is not served and its map is a native
 * renderer): there is nothing to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /**
     * The body is empty. The real initializer sets the SDK up and has to run before any map view
     * is created.
     */
    public static void initialize(Context context) {
    }
}
