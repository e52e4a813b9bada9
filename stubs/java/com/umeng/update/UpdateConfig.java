/*
 * Stand-in for Umeng's update settings (an outside update service); the stand-in offers no
 * update, so there is nothing for a setting to change.
 */
package com.umeng.update;

public class UpdateConfig {
    /**
     * Ignores the flag; Umeng's turns on its update debug mode.
     */
    public static void setDebug(boolean enabled) {
    }
}
