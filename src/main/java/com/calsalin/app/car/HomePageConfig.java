/*
 * Stores which screen opens first as the string preference "home_page_setting" through
 * PrefsHelper, and reads an empty or missing value as "map". The three static device collections
 * are never assigned here, so they start out null.
 */
package com.calsalin.app.car;

import android.content.Context;
import android.text.TextUtils;

import com.calsalin.app.storage.PrefsHelper;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页配置管理类
 * 支持地图和设备列表两种首页模式
 */
public class HomePageConfig {

    public static final String HOME_PAGE_DEVICES = "devices";         //设备列表首页
    public static final String DEFAULT_HOME_PAGE = "map";             //默认首页为地图
    public static ArrayList<Device> devices;                          //设备列表
    public static ArrayList<DeviceState> deviceStates;                //设备状态列表
    public static HashMap<String, Device> deviceMap;                  //设备Map

    /**
     * 设置首页类型
     *
     * @param context 上下文
     * @param homePage 首页类型 ("map" 或 "devices")
     */
    public static void setHomePage(Context context, String homePage) {
        // Stores the value as given, with no check against "map" or "devices".
        PrefsHelper.putString(context, "home_page_setting", homePage);
    }

    /**
     * 获取首页类型
     *
     * @param context 上下文
     * @return 首页类型
     */
    public static String getHomePage(Context context) {
        String homePage = PrefsHelper.getString(context, "home_page_setting");
        // Any non-empty stored string is returned unchanged, even one other than the two known
        // values.
        if (TextUtils.isEmpty(homePage)) {
            return DEFAULT_HOME_PAGE;
        }
        return homePage;
    }
}
