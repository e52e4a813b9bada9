/*
 * Stand-in for the Bugly crash report SDK: the real one (com.tencent.bugly:crashreport) uploads
 * to its vendor's servers from the moment it is initialized, which this machine must not reach;
 * here reports go to the log.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static String userId;

    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void postCatchedException(Throwable e) {
        Log.w(TAG, "user " + userId, e);
    }
}
