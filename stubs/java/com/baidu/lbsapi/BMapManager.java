/*
 * Stand-in for the Baidu map SDK, its panorama part (not served; a map renderer, a location
 * device, the vendor's cloud): the panorama engine's start-up. There is no key to check and no
 * engine to start, so init keeps the listener and succeeds.
 */
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
    private final Context context;
    private MKGeneralListener listener;

    public BMapManager(Context context) {
        this.context = context;
    }

    public boolean init(MKGeneralListener listener) {
        this.listener = listener;
        return true;
    }
}
