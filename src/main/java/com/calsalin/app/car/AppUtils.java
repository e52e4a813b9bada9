/*
 * Keeps static state for the whole process that screens, the widget and services read and write
 * directly, and offers small helpers around it. init fills currentLocation from the freshest
 * last-known fix of the enabled providers. The time zone helper gives the device's current UTC
 * offset. The widget helpers check for placed widgets and send them a state update.
 * getParkingCategories copies the interest point list held by CarOnlineApp.
 */
package com.calsalin.app.car;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The device and account state that the screens, the widget and the services share in the process:
 * the sub-accounts, their devices and states by group id, the device shown in the widget, and the
 * phone's last location.
 */
public class AppUtils {
    public static final String ACTION_WIDGET_UPDATE = "com.calsalin.app.car.appWidget.action.APPWIDGET_UPDATE";
    public static final ITileSource MAPNIK_TILE_SOURCE = TileSourceFactory.MAPNIK;

    public static SubAccount currentSubAccount = new SubAccount();
    public static ArrayList<SubAccount> subAccounts = new ArrayList<SubAccount>();
    /** Devices and their states by sub-account id. */
    public static HashMap<String, ArrayList<Device>> devicesByGroup = new HashMap<String, ArrayList<Device>>();
    public static HashMap<String, ArrayList<DeviceState>> deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
    public static HashMap<String, Device> devicesByImei = new HashMap<String, Device>();
    public static HashMap<String, DeviceState> deviceStateByImei = new HashMap<String, DeviceState>();
    /** The states of a cluster marker, by the marker's hash code. */
    public static HashMap<Integer, ArrayList<DeviceState>> deviceStatesByType = new HashMap<Integer, ArrayList<DeviceState>>();
    public static HashMap<String, Integer> deviceOnlineFlags = new HashMap<String, Integer>();
    public static Device currentDevice;
    public static ArrayList<Adver> adverList;
    public static Activity currentActivity;
    public static Location currentLocation;
    /** Index, in the current group, of the device the widget shows. */
    public static int loginState;
    public static int selectedIndex;
    public static boolean isLoggedIn;
    public static boolean isFenceMode;
    public static boolean isTrackingEnabled;
    /** The box around the phone that nearby devices are asked for: north, east, west, south. */
    public static double mapCenterLat;
    public static double mapCenterLng;
    public static double mapBoundsWest;
    public static double mapBoundsSouth;

    /** Takes the phone's last known location until LocationService reports a new one. */
    public static void init(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns early when a location is already held, so a later call never replaces a newer
        // fix with a last-known one.
        if (manager == null || currentLocation != null) {
            return;
        }
        try {
            // getProviders(true) lists only enabled providers, and the loop keeps the fix with the
            // latest time; e.g. a fix stamped 2000 wins over one stamped 1000.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (currentLocation == null || location.getTime() > currentLocation.getTime())) {
                    currentLocation = location;
                }
            }
        } catch (SecurityException e) {
            // getLastKnownLocation throws SecurityException without location permission;
            // currentLocation then keeps whatever the loop had reached, which may be null.
            e.printStackTrace();
        }
    }

    public static int getTimeZoneOffsetSeconds() {
        // getOffset at the current instant includes daylight saving; the milliseconds are divided
        // by 1000, so UTC+8 gives 28800.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /** All interest point categories, for when the online list adds nothing. */
    public static CharSequence[] getParkingCategories() {
        // Copies the elements into a new array sized to the list, so callers can change the array
        // without touching CarOnlineApp.interestPointList.
        return CarOnlineApp.interestPointList.toArray(new CharSequence[CarOnlineApp.interestPointList.size()]);
    }

    public static boolean hasAppWidgets(Context context, Class<?> provider) {
        // Asks AppWidgetManager for placed widgets of the given provider class; a null id array
        // and an empty one both mean none.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        return ids != null && ids.length > 0;
    }

    /** Tells the home-screen widget which state to show; WidgetProvider reads type. */
    public static void sendWidgetUpdate(Context context, int type) {
        Intent intent = new Intent(ACTION_WIDGET_UPDATE);
        // setPackage keeps the broadcast inside this app, so only its own receivers get it.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
    }
}
