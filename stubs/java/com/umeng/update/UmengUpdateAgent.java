/*
 * Stand-in for Umeng's update agent (an outside update service): no update is ever offered.
 * update answers the listener on the main looper, after the call returns, with NO_UPDATE and no
 * response (the callers act only on status 0, "has update"), and showUpdateDialog shows nothing.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    /** Umeng's status for "the app is up to date". */
    static final int NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        final UmengUpdateListener current = listener;
        // With no listener this stub does nothing; Umeng's still checks its server and may show
        // its own dialog.
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onUpdateReturned(NO_UPDATE, null);
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
