/*
 * Gives any screen static access to the tab bar of the most recently created host, without keeping
 * that host alive.
 */
package com.calsalin.app.car.tbhost;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The tab bar of the device tab host that is open now. The host hands its bar over when it builds
 * its tabs; the track screens inside it hide the bar for full screen and show it again. Held
 * weakly, so a closed host's views are not kept; null when no host has handed one over.
 */
public class TbHostBar {

    /**
     * The reference starts empty, so getBar returns null before any attach; each attach replaces
     * the previous bar.
     */
    private static WeakReference<View> bar = new WeakReference<View>(null);

    public static void attach(View tabBar) {
        bar = new WeakReference<View>(tabBar);
    }

    public static View getBar() {
        return bar.get();
    }
}
