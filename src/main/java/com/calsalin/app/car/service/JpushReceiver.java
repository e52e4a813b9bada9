/*
 * Receives broadcasts but ignores every intent, as onReceive has an empty body.
 */
package com.calsalin.app.car.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JpushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
