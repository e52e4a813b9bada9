/*
 * Holds the app's process-wide state in static fields and sets it up when each process starts.
 * onCreate measures the screen in every process. Every process except the push service one then
 * calls initApp, which loads preferences, online config and the stored login into those statics,
 * and ends with initMapType. initMapType picks the map provider from the stored map type and the
 * UI language. Settings are spread over a multi-process preferences file and PrefUtils. Several
 * settings also get an index key ("...PreferenceChoosed") holding the position of the chosen entry
 * in a resource array. Locale helpers and an address cache bounded in size and keyed by rounded
 * coordinates complete the class.
 */
package com.calsalin.app.car;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.garroria.gpns.GpnsSDKInitializer;
import com.google.gson.Gson;
import com.calsalin.app.car.appWidget.MultiprocessSharedPreferences;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DomainAdd;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogFileManager;
import com.calsalin.app.car.service.AccountStore;
import com.calsalin.app.car.service.LocationService;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UpdateResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CarOnlineApp extends MultiDexApplication {
    public static String serverHost = "bustest.tracker.example";
    public static String userId;
    public static String userName;
    public static int monitorIntervalSeconds = 10;
    public static int trackIntervalSeconds = 10;
    public static boolean isPushEnabled = false;
    public static int langIndex = 0;
    public static String language;
    public static int monitorInterval;
    public static int trackInterval;
    public static int historyLimit = 600; 
    public static Set<String> interestPointSet = new HashSet<>();
    public static Device currentDevice;
    public static ArrayList<String> interestPointList = new ArrayList<>();
    public static String regId="";
    public static String gpnsRegId="";
    public static Token.UserType userType = Token.UserType.NORMAL;
    public static boolean debugMode = false;
    public static boolean isLoggedIn = false;
    public static int zoomLevel; 
    /**
     * Scale choices picked by scaleIndex; the default index 2 selects 500.
     */
    public static int[] scaleLevels = new int[] {
        2000, 1000, 500, 200, 100
    }; 
    public static int scaleIndex = 2; 
    public static boolean autoRefresh = true;
    /**
     * One day, that is 86400 seconds.
     */
    public static long cacheExpireSeconds = TimeUnit.DAYS.toSeconds(1); 
    /**
     * The default 3 agrees with mapProvider "GOOGLE"; setMapType and initMapType keep the two in
     * step as 1 BAIDU, 2 OPENSTREET, 3 GOOGLE, 4 AMAP, 5 TENCENT.
     */
    private static int mapType = 3;
    public static String mapProvider = "GOOGLE";
    public static final String UPLOAD_AMAP_ACTION = "upload amap action";
    public static String pushProvider = "gpns";
    public static boolean isTracking = false;
    public static String lastAddress = "";
    public static String lastKeyword = "";    
    public static String lastTitle = "";
    public static boolean isNightMode = false;
    public static boolean isSatelliteMode = false; 
    public static int addressDisplayLines = 2;    
    public static boolean isRegistered = false;
    public static boolean isGuideShown = false;
    /**
     * Created as a LinkedHashMap so iteration follows insertion order; cacheAddress relies on that
     * to drop the oldest entries first.
     */
    public static HashMap<String, String> addressCache = new LinkedHashMap<>();
	/**
	 * Upper bound on addressCache entries, enforced before each insert.
	 */
	private static final int MTW_MAX_CACHE_SIZE = 300;
    public static boolean hasUpdate = false;
    public static boolean isFirstRun = false;
    public static boolean isRecording = false;
    public static double latitude = 0;
    public static double longitude = 0;
	public static CharSequence[] interestPoints;

    public static int getMapType() {
        return mapType;
    }

    /**
     * The numbers 1 to 5 set both mapType and mapProvider, and 1 also initializes the Baidu SDK.
     * Any other number leaves both unchanged, but the current type is still stored. mapTypeValues
     * must already be loaded by initApp, and each of its entries must parse as an integer.
     */
    public void setMapType(int type) {
        switch (type) {
            case 1:
                mapType = 1;
                mapProvider = "BAIDU";
                SDKInitializer.initialize(this);
                break;
            case 2:
                mapType = 2;
                mapProvider = "OPENSTREET";
                break;
            case 3:
                mapType = 3;
                mapProvider = "GOOGLE";
                break;
            case 4:
                mapType = 4;
                mapProvider = "AMAP";
                break;
            case 5:
                mapType = 5;
                mapProvider = "TENCENT";
                break;
            default:
                break;
        }
        for (int i = 0; i < mapTypeValues.length; i++) {
            if (mapType == Integer.valueOf(mapTypeValues[i])) {
                PrefUtils.putInt("mapPreferenceChoosed",i);
            }
        }
        // initMapType reads this multi-process key at the next start, so without this write the
        // previous map type would come back.
        if (preferences != null) {
            preferences.edit().putString("key_list_preference_map", String.valueOf(mapType)).commit();
        }
    }

    public static final String REG_ID_KEY = "REG_ID";
    public static final String GPNS_REG_ID_KEY = "GPNS_REG_ID";

    /**
     * Each ID lives in its own preferences file named like its key, and the result is null when
     * nothing was stored. Both getters synchronize on the class, so they also exclude each other.
     */
    public synchronized static String getRegId(Context context) {
        return context.getSharedPreferences(REG_ID_KEY, Context.MODE_PRIVATE).getString(REG_ID_KEY, null);
    }

    public synchronized static String getGpnsRegId(Context context) {
        return context.getSharedPreferences(GPNS_REG_ID_KEY, Context.MODE_PRIVATE).getString(GPNS_REG_ID_KEY, null);
    }

    public static String getMapProvider() {
        // An empty value is replaced in the field itself, so later direct reads of mapProvider see
        // "GOOGLE" too.
        if (StringUtils.isEmpty(mapProvider)) {
            mapProvider = "GOOGLE";
        }
        return mapProvider;
    }

    public static boolean isReady;
    public static int dialogWidth; 
    public static int dialogHeight; 
    public static int listItemHeight;
    public static int iconSize;
    public static int textSize;
    public static boolean isFirstLaunch;
    public static int statusBarHeight;
    public static int titleBarHeight;
    public static int bottomBarHeight;
    /**
     * Set by initApp and cleared in onTerminate. It stays null in the ":GpnsService" process,
     * whose onCreate never calls initApp.
     */
    private static CarOnlineApp instance;
    private static long startTime;

    public final static CarOnlineApp getInstance() {
        return instance;
    }

    /**
     * Finds this process's name by matching its pid among the running processes. It returns ""
     * when nothing matches, and onCreate treats that like any other unnamed process and runs
     * initApp.
     */
    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (pid == appProcess.pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    private static AppConfigs appConfigs = null;

    /**
     * Built once from the "app_config" preference parsed as JSON. It falls back to a default
     * AppConfigs when parsing throws or yields null. It uses instance for PrefUtils, so it depends
     * on initApp having set instance.
     */
    public static AppConfigs getAppConfigs() {
        if (appConfigs == null) {
            try {
                PrefUtils.init(instance);
                String json = PrefUtils.getString("app_config", null);
                appConfigs = new Gson().fromJson(json, AppConfigs.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Gson returns null for a null string, which is what comes back when "app_config" was
            // never saved.
            if (appConfigs == null) { 
                appConfigs = new AppConfigs();
            }
        }
        return appConfigs;
    }

    /**
     * Replaces the cached object in memory only; nothing here writes it back to "app_config".
     */
    public static void setAppConfigs(AppConfigs appConfigs) {
        CarOnlineApp.appConfigs = appConfigs;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reopens the multi-process file and re-reads the language index on each configuration
        // change. A missing file gives index 0, and index 0 means the language follows the system
        // locale through getLanguageCode. A non-numeric stored value throws inside the try,
        // leaving langIndex and language as they were.
        try {
            preferences = MultiprocessSharedPreferences.getSharedPreferences(this, "multi_process_property_file", Context.MODE_PRIVATE);
            if (preferences != null) {
                langIndex = Integer.valueOf(preferences.getString("key_list_preference_lang", "0"));
            } else {
                langIndex = 0;
            }
            if (langIndex != 0) {
                language = getLangCode(langIndex);
            } else {
                language = getLanguageCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen sizes are measured in every process before the branch. initApp runs in the main
        // process, in ":appWidget" and in any other process; only ":GpnsService" runs the push SDK
        // alone.
        String processName = getProcessName(this);
        String packageName = this.getPackageName();
        initScreenSize();
        if (packageName.equals(processName)) {
            initApp();
        } else {
            if ((packageName + ":appWidget").equals(processName)) {
                initApp();
            } else if ((packageName + ":GpnsService").equals(processName)) {
                // the push service process skips app initialization
                GpnsSDKInitializer.initialize(this);
            } else {
                initApp();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes from secondary dex
        // files can load on platforms without native multidex.
        MultiDex.install(this);
    }

    /**
     * Opened in initApp and onConfigurationChanged. It stays null if opening fails, and every
     * reader here checks for null and falls back to defaults.
     */
    public static SharedPreferences preferences;

    /**
     * The order of steps matters. instance and PrefUtils come first, the resource arrays are
     * loaded before the loops and initMapType that search them, and language is settled before
     * initMapType branches on it.
     */
    private void initApp() {
        instance = this;
        PrefUtils.init(this);
        MobclickAgent.setCatchUncaughtExceptions(false);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        LogFileManager.getInstance().init(this);
        // The service start and the opening of the shared file share one try, so an exception from
        // startService also leaves preferences null.
        try {
            Intent svc = new Intent(this, LocationService.class);
            startService(svc);
            preferences = MultiprocessSharedPreferences.getSharedPreferences(this, "multi_process_property_file", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only non-empty stored IDs replace the default empty strings, and the push ID also tags
        // crash reports with a user ID.
        String rid = getRegId(this);
        if (!StringUtils.isEmpty(rid)) {
            regId = rid;
        }
        String gid = getGpnsRegId(this);
        if (!StringUtils.isEmpty(gid)) {
            gpnsRegId = gid;
            CrashReport.setUserId(gpnsRegId);
        }
        monitorIntervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        trackIntervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        mapTypeValues = getResources().getStringArray(R.array.entryvalues_list_preference_map);
        languageValues = getResources().getStringArray(R.array.entryvalues_list_preference_lang);
        fullScreen = PrefUtils.getBoolean("full_screen",true);
        timeZoneOffset = AppUtils.getTimeZoneOffsetSeconds();
        OnlineConfigAgent.getInstance().updateOnlineConfig(this);
        interestPointList.add("停车场");
        interestPointList.add("加油站");
        interestPointList.add("维修厂");
        interestPointList.add("银行");
        interestPointList.add("厕所");
        interestPointList.add("景点");
		interestPointList.add("餐饮");
		interestPointList.add("酒店");
		interestPointList.add("服务区");
        // interestPoints starts with three default names and adds each comma-separated name from
        // the online "interest_point" parameter. Names are trimmed, and blanks and duplicates are
        // skipped. For example ", 银行 , 停车场," adds only 银行, giving four entries.
        List<String> tempList = new ArrayList<>();
        tempList.add("停车场");
        tempList.add("加油站");
        tempList.add("维修厂");
        String interestPoint = OnlineConfigAgent.getInstance().getConfigParams(this, "interest_point");
        if (!StringUtils.isEmpty(interestPoint)) {
            String[] strings = interestPoint.split(",");
            for (int i = 0; i < strings.length; i++) {
                String temp = strings[i].trim();
                if (!StringUtils.isEmpty(temp) && !tempList.contains(temp)) {
                    tempList.add(temp);
                }
            }
        }
        interestPoints = tempList.toArray(new CharSequence[tempList.size()]);
        // Taken from the system locale first, then replaced below when a nonzero language index is
        // stored.
        language = getLanguageCode();
        if (preferences != null) {
            // The monitor interval and language index come from the multi-process file, and the
            // track interval from PrefUtils, both intervals defaulting to 10 seconds.
            // Integer.valueOf throws NumberFormatException on a non-numeric stored value, and no
            // try surrounds these reads.
            monitorIntervalSeconds = Integer.valueOf(preferences.getString("key_list_preference_monitor_interval", "10"));
            langIndex = Integer.valueOf(preferences.getString("key_list_preference_lang", "0"));
        } else {
            monitorIntervalSeconds = 10;
            langIndex = 0;
        }
		trackIntervalSeconds = Integer.valueOf(PrefUtils.getString("key_list_preference_track_interval", "10"));
        monitorInterval = monitorIntervalSeconds;
        trackInterval = trackIntervalSeconds;
		historyLimit = PrefUtils.getInt("historyPreference", 600);
		// interestPointSet receives the trimmed, non-empty names from "InterestPointString", which
		// defaults to the same three names.
		interestPointString = PrefUtils.getString("InterestPointString","停车场,加油站,维修厂");
        if (!StringUtils.isEmpty(interestPointString)) {
            String[] strings = interestPointString.split(",");
            for (int i = 0; i < strings.length; i++) {
                String temp = strings[i].trim();
                if (!StringUtils.isEmpty(temp)) {
                    interestPointSet.add(temp);
                }
            }
        }
        // Values just read are written back, so a default chosen above becomes an explicitly
        // stored value under the same keys.
        if (preferences != null) {
            preferences.edit()
                .putString("key_list_preference_monitor_interval", String.valueOf(monitorIntervalSeconds))
                .commit();
        }
        PrefUtils.putString("key_list_preference_track_interval", String.valueOf(trackIntervalSeconds));
        PrefUtils.putInt("historyPreference", historyLimit);
        PrefUtils.putString("InterestPointString",interestPointString);
        // For each setting, the position of the matching array entry goes to its index key. If no
        // entry matches, the index key keeps whatever it held before.
        for (int i = 0; i < monitorIntervalValues.length; i++) {
            if (monitorIntervalSeconds == Integer.valueOf(monitorIntervalValues[i])) {
                PrefUtils.putInt("monitorPreferenceChoosed",i);
            }
        }
        for (int i = 0; i < trackIntervalValues.length; i++) {
            if (trackIntervalSeconds == Integer.valueOf(trackIntervalValues[i])) {
                PrefUtils.putInt("trackPreferenceChoosed",i);
            }
        }
        // The language index key is written only for a nonzero index, so with 0 (follow the system
        // locale) it keeps its previous value.
        for (int i = 0; i < languageValues.length; i++) {
            if (langIndex != 0) {
                if (langIndex == Integer.valueOf(languageValues[i])) {
                    PrefUtils.putInt("langPreferenceChoosed",i);
                }
            }
        }
        // A nonzero index overrides the locale-derived language and is stored again in the
        // multi-process file.
        if (langIndex != 0) {
            if (preferences != null) {
                preferences.edit().putString("key_list_preference_lang", String.valueOf(langIndex)).commit();
            }
            language = getLangCode(langIndex);
        }
        accountStore = AccountStore.getInstance(this);
        versionName = StringUtils.getVersionName(this);
        // A missing network only triggers a warning; startup continues.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }
        // Restores the last login from PrefUtils; each value is an empty string when none was
        // saved.
        account = PrefUtils.getString("ACCOUNT","");
        token = new Token();
        token.access_token = PrefUtils.getString("TOKEN","");
        password = PrefUtils.getString("PWD","");
        // Runs last because it needs mapTypeValues, preferences and language, all set above.
        initMapType();
    }

    public static String getLanguageCode() {
        // Chinese is resolved by country: CN and unknown countries give "zh-CN", TW gives "zh-TW",
        // HK and MO give "zh-HK". Russian gives "ru" and every other language "en". For example
        // zh_MO gives "zh-HK" and fr_FR gives "en".
        String mLanguage = "en";
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if ((language != null && language.equals(Locale.CHINESE.toString()))
                || language.equals(Locale.CHINA.toString())) {
            if (country != null && country.equals("CN")) {
                mLanguage = "zh-CN";
            } else if (country != null && country.equals("TW")) {
                mLanguage = "zh-TW";
            } else if (country != null && country.equals("HK")
                    || country.equals("MO")) {
                mLanguage = "zh-HK";
            } else {
                mLanguage = "zh-CN"; 
            }
        } else if (language.equals("en")) {
            mLanguage = "en";
        } else if (language.equals("ru")) {
            mLanguage = "ru";
        } else {
            mLanguage = "en"; 
        }
        return mLanguage;
    }

    public static Locale getLocale() {
        // Same decision as getLanguageCode but returned as a Locale. HK and MO map to
        // Locale.TAIWAN, and every non-Chinese language, Russian included, maps to Locale.ENGLISH.
        Locale mLocale = Locale.ENGLISH;
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if ((language != null && language.equals(Locale.CHINESE.toString()))
                || language.equals(Locale.CHINA.toString())) {
            if (country != null && country.equals("CN")) {
                mLocale = Locale.CHINA;
            } else if (country != null && country.equals("TW")) {
                mLocale = Locale.TAIWAN;
            } else if (country != null && country.equals("HK")
                    || country.equals("MO")) {
                mLocale = Locale.TAIWAN;
            } else {
                mLocale = Locale.CHINA; 
            }
        } else if (language.equals("en")) {
            mLocale = Locale.ENGLISH;
        } else {
            mLocale = Locale.ENGLISH; 
        }
        return mLocale;
    }

    public static int getLanguageIndex() {
        // Same decision as a number matching getLangCode: 1 zh-CN, 2 zh-TW, 3 HK or MO, and 4 for
        // every other language, which getLangCode turns into "en".
        int index = 4;
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if ((language != null && language.equals(Locale.CHINESE.toString()))
                || language.equals(Locale.CHINA.toString())) {
            if (country != null && country.equals("CN")) {
                index = 1;
            } else if (country != null && country.equals("TW")) {
                index = 2;
            } else if (country != null && country.equals("HK")
                    || country.equals("MO")) {
                index = 3;
            } else {
                index = 1; 
            }
        } else if (language.equals("en")) {
            index = 4;
        } else {
            index = 4; 
        }
        return index;
    }

    public static boolean isChineseLocale() {
        // True only when the default locale is exactly zh_CN and language is "zh-CN". language
        // must already be set by initApp or onConfigurationChanged, otherwise this throws
        // NullPointerException.
        return Locale.getDefault().equals(Locale.CHINA)
                && language.equals("zh-CN");
    }

    /**
     * Numbered as getLanguageIndex: 1 is zh-CN, 2 zh-TW, 3 zh-HK, and any other index "en".
     */
    public static String getLangCode(int index) {
        String language;
        switch (index) {
            case 1:
                language = "zh-CN";
                break;
            case 2:
                language = "zh-TW";
                break;
            case 3:
                language = "zh-HK";
                break;
            default:
                language = "en";
        }
        return language;
    }

    /**
     * Entry values of the settings list resources, loaded in initApp and each parsed as an integer
     * when matched. setMapType and initMapType read mapTypeValues, so calling either before
     * initApp throws NullPointerException.
     */
    private String[] monitorIntervalValues;
    private String[] trackIntervalValues;
    private String[] mapTypeValues;
    private String[] languageValues;

    /**
     * Settles mapType and mapProvider at startup, then stores the type. For English, the first
     * start forces Google (3) and sets "choose_map", and later starts honor the stored type, with
     * unknown types giving Google. For other languages, type 1 gives Baidu, except that zh-TW
     * switches to Google once while "SHOW_GUIDE_TW" is still set. Types 2 to 5 are kept, and
     * anything else becomes Baidu, type 1.
     */
    public void initMapType() {
        if (preferences != null) {
            // A missing key reads as 99, and since 99 exceeds the entry count of any shorter array
            // it becomes 1 here. The 99 fallback to PrefUtils below is therefore reached only when
            // the multi-process file is null. For example, with five entries a stored "7" and a
            // missing value both give type 1.
            mapType = Integer.valueOf(preferences.getString("key_list_preference_map", "99"));
            if (mapType > mapTypeValues.length) {
                mapType = 1; 
            }
        } else {
            mapType = 99; 
        }
		if (mapType == 99) {
			mapType = Integer.valueOf(PrefUtils.getString("key_list_preference_map", "1")); 
		}
        for (int i = 0; i < mapTypeValues.length; i++) {
            if (mapType == Integer.valueOf(mapTypeValues[i])) {
                PrefUtils.putInt("mapPreferenceChoosed",i);
                System.out.println("sMapSp = " + mapType);
            }
        }
		// "SHOW_GUIDE_TW" stays true until the first zh-TW start with Baidu stored; that start
		// clears it and switches to Google once.
		SharedPreferences sp=getSharedPreferences("MTW", 0);
		boolean isShowMtwGuide=sp.getBoolean("SHOW_GUIDE_TW", true);
        // The Baidu SDK is initialized on every start, whatever the provider; the Baidu branches
        // below call it again.
        SDKInitializer.initialize(this);
        if (language.equals("en")) {
            if (!PrefUtils.getBoolean("choose_map",false)) {
				PrefUtils.putBoolean("choose_map",true);
                mapProvider = "GOOGLE";
                mapType = 3;
                for (int i = 0; i < mapTypeValues.length; i++) {
                    if (mapType == Integer.valueOf(mapTypeValues[i])) {
                        PrefUtils.putInt("mapPreferenceChoosed",i);
                    }
                }
            } else {
                if (mapType == 4) {  
                    mapProvider = "AMAP";
                } else if(mapType == 2){
                    mapProvider = "OPENSTREET";
                } else if (mapType == 1) {
                    mapProvider = "BAIDU";
                    SDKInitializer.initialize(this);
                } else if (mapType == 5) { 
                    mapProvider = "TENCENT";
                } else {
                    mapProvider = "GOOGLE";
                }
            }
        } else if (mapType == 1) {
            if (language.equals("zh-CN")) {      
                mapProvider = "BAIDU";
				SDKInitializer.initialize(this);
            } else if (language.equals("zh-TW")) {
				if(isShowMtwGuide) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("SHOW_GUIDE_TW", false);
                    editor.commit();
					mapProvider = "GOOGLE";
                	mapType = 3;
                	for (int i = 0; i < mapTypeValues.length; i++) {
                    	if (mapType == Integer.valueOf(mapTypeValues[i])) {
                        	PrefUtils.putInt("mapPreferenceChoosed",i);
                    	}
                	}
				}else {
					mapProvider = "BAIDU";
					SDKInitializer.initialize(this);
				}
            } else if (language.equals("zh-HK")) {	
                mapProvider = "BAIDU";
				SDKInitializer.initialize(this);

            } else {
                mapProvider = "BAIDU"; 
                SDKInitializer.initialize(this);

            }
        } else {
            if (mapType == 2) {
                mapProvider = "OPENSTREET";
            } else if (mapType == 3) {
                mapProvider = "GOOGLE";
            } else if (mapType == 4) {
                mapProvider = "AMAP";
            } else if (mapType == 5) {
                mapProvider = "TENCENT";
            } else {
                mapProvider = "BAIDU"; 
                SDKInitializer.initialize(this);
                mapType = 1; 
                for (int i = 0; i < mapTypeValues.length; i++) {
                    if (mapType == Integer.valueOf(mapTypeValues[i])) {
                        PrefUtils.putInt("mapPreferenceChoosed",i);
                    }
                }
            }
        }
        // The settled type is stored back, so a forced switch to Google or Baidu becomes the
        // stored choice.
        if (preferences != null) {
            preferences.edit().putString("key_list_preference_map", String.valueOf(mapType)).commit();
        }
    }

    public static int screenWidth;
    public static int screenHeight;
    public static int sideBarWidth;
    public static int mapWidth;
    public static int mapHeight;
    public static Drawable iconNormal;
    public static Drawable iconSelected;
    public static boolean fullScreen;
    public static int timeZoneOffset;

    /**
     * Keeps the map box at a width-to-height ratio of 920:1184 inside the screen minus a margin of
     * 160/1080 of the width, with integer division truncating. For 1080x1920: margin 160 and box
     * 920x1760, which is narrower than the ratio, so the height becomes 1184. For 1920x1080:
     * margin 284 and box 1636x796, which is wider, so the width becomes 796*920/1184 = 618. The
     * side bar is 5/32 of the width, 168 for 1080.
     */
    private void initScreenSize() {
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        sideBarWidth = screenWidth * 5 / 32;

        int margin = screenWidth * 160 / 1080;
        mapWidth = screenWidth - margin;
        mapHeight = screenHeight - margin;
        double deviceRate = 920.0 / (920 + 264);
        // A zero height skips the division and takes the else branch, which gives a width of 0.
        if (mapHeight != 0 && (double) mapWidth / mapHeight < deviceRate) { 
            mapHeight = mapWidth * (920 + 264) / 920;
        } else { 
            mapWidth = mapHeight * 920 / (920 + 264);
        }

    }

    @Override
    public void onTerminate() {
        // Closes the remembered accounts store before the instance reference is dropped.
        if (accountStore != null) {
            accountStore.release();
        }
        if (instance != null) {
            instance = null;
        }
        super.onTerminate();
    }

    /**
     * Opened in initApp and released in onTerminate.
     */
    public static AccountStore accountStore;
    public static String versionName;
    public static boolean isUpdating;
	public static String lastMd5;
    public static GarroriaUpdateInfo updateInfo;
    public static DomainAdd domainAdd;

    public static UpdateResponse updateResponse;
    public static Token token;
    public static String account;
    public static String password;
    public static String imei;
    public static long lastSyncTime;
    public static String sessionId;
    public static String pushToken;

    // Server clock from API 2280 ("time,host"); 0 until it has been fetched. serverHost holds the
    // host from the same answer.
    public static long serverTime = 0;
    // Token.loginType of the current login ("P" parent, "C" child); empty falls back to "loginTypeN".
    public static String loginType;
    public static boolean isTrialUser = false;
    public static boolean isQqLogin = false;
    public static String qqNickname = "";
    // Credentials kept for binding the push channel (pushProvider, regId) after login.
    public static String bindAccount;
    public static String bindPassword;
    // Accounts with many devices: the monitors draw and refresh only the device chosen in the list.
    public static boolean bigCustomerMode = false;
    public static boolean hideLoginEntry = false;
    // The device chosen on the car list, handed back to the monitors.
    public static Device selectedDevice;
    // Tab the device tab host opens on: 0 info, 1 track, 2 history, 3 settings.
    public static int startTab = 0;
    // Set when device info was edited; currentDevice then holds the edited device.
    public static boolean deviceChanged = false;
    // Set when a fence was saved or switched, so the device settings reload.
    public static boolean fenceChanged = false;
    public static boolean moveWarm = false;
    public static boolean hasOfflineUpdate = false;
    // The log is uploaded at most once per process.
    public static boolean logUploadPending = false;
    // Sub-accounts with devices and states in one request (1818) instead of devices then states (1005).
    public static boolean useCombinedApi = false;
    public static boolean hideSearchAll = false;
    public static int totalDeviceCount;
    public static int onlineDeviceCount;
    public static int offlineDeviceCount;
    public static int loginCustomerId;
    public static int searchCustomerId;
    public static boolean openedFromNotification = false;
    public static boolean hasLoginError = false;
    public static String loginError = "";

    /**
     * Called by BootActivity at each start: the start time is taken now, and nobody counts as
     * logged in or bound to the push channel until this start's login has run.
     */
    public void onBootStart() {
        setStartTime(System.currentTimeMillis());
        isLoggedIn = false;
        isRegistered = false;
    }


    public static void setStartTime(long time) {
        startTime = time;
    }

    /**
     * Falls back to the current time when the stored value was never set or is non-positive, and
     * keeps that value for later calls.
     */
    public static long getStartTime() {
        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
        }
        return startTime;
    }

    public static Device lastDevice;
    public static String interestPointString;


    public static String getCachedAddress(double lat, double lng) {
        String address = null;
        // (0, 0) counts as no position and always returns null. Other points look up the key from
        // formatCoordinateKey, so points that floor to the same four decimals share one cached
        // address.
        if (lat == 0 && lng == 0) {

        } else {
            String key = formatCoordinateKey(lat, lng);
            if (addressCache != null) {
                if (addressCache.containsKey(key)) {
                    address = addressCache.get(key);
                }
            }
        }
        return address;
    }

    /**
     * (0, 0) is never stored. Once the cache holds 300 or more entries, currentSize - 300 + 1 of
     * the oldest are removed before the put. A full cache of 300 therefore drops one entry and is
     * back at 300 afterwards.
     */
    public static void cacheAddress(double lat, double lng, String address) {
        if (lat == 0 && lng == 0) {
            return;
        }
        if (addressCache == null) {
            addressCache = new LinkedHashMap<>();
        }
        int currentSize = addressCache.size();
        if (currentSize >= MTW_MAX_CACHE_SIZE) { 
            // drop the oldest entries to keep the cache below its limit
            int keyIndex = currentSize - MTW_MAX_CACHE_SIZE;
            Iterator<String> iterator = addressCache.keySet().iterator();
            // keyIndex counts down through 0 inclusive, which is why one entry more than the
            // excess over 300 is removed.
            for (; iterator.hasNext() && keyIndex >= 0; keyIndex--) {
                iterator.next();
                iterator.remove();
            }
        }
        String key = formatCoordinateKey(lat, lng);
        addressCache.put(key, address);
    }

    public static String formatCoordinateKey(double lat, double lng) {
        // Concatenates both values floored to four decimals with no separator; for example
        // (22.54321, 113.98765) gives "22.5432113.9876".
        StringBuilder sb = new StringBuilder();
        sb.append(formatDecimal(4, lat));
        sb.append(formatDecimal(4, lng));
        return sb.toString();
    }

    public static String formatDecimal(int scale, double value) {
        // Goes through String.valueOf so the BigDecimal holds the printed decimal rather than the
        // exact binary value. ROUND_FLOOR rounds toward negative infinity, so -113.12345 at scale
        // 4 gives "-113.1235". Short values are padded, so 22.5 gives "22.5000".
        BigDecimal decimal = new BigDecimal(String.valueOf(value));
        decimal = decimal.setScale(scale, BigDecimal.ROUND_FLOOR);
        return decimal.toString();
    }
}
