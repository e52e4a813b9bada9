/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): the way to get the Baidu map app. The app is not on this phone, so this opens the app
 * store's page for it (market://details?id=com.baidu.BaiduMap) with ACTION_VIEW; a phone without
 * an app store leaves it at that.
 */
package com.baidu.mapapi.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenClientUtil {
    static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";

    public static void getLatestBaiduMapApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + BAIDU_MAP_PACKAGE));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app store on this phone
        }
    }
}
