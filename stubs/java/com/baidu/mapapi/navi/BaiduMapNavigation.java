/*
 * Stand-in for the Baidu map SDK (not served; a map renderer, a location device, the vendor's
 * cloud): navigation is handed to the Baidu map app, which is not on this phone. A request
 * without a start or end point is refused with IllegalNaviArgumentException; any other request
 * is refused with BaiduMapAppNotSupportNaviException, the answer for "the app is not
 * installed".
 */
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

    public static void openBaiduMapNavi(NaviParaOption option, Context context) {
        if (option == null || option.startPoint == null || option.endPoint == null) {
            throw new IllegalNaviArgumentException("start and end points are both required");
        }
        throw new BaiduMapAppNotSupportNaviException("the Baidu map app is not installed");
    }

    /** Nothing was opened, so there is nothing to close. */
    public static void finish(Context context) {
    }
}
