/*
 * Builds form-encoded POST requests for each numbered server call and turns the JSON answers into
 * Result objects. Each callApiNNNN passes alternating name/value pairs to post. post turns each
 * value into text with text, encodes the pairs with query, sends them to the address from host,
 * and reads status, message and data. lists and callApi1034 then reshape answers whose data holds
 * several lists. getCommandListUrl reuses host and query to build an address with a query string
 * rather than posting. An instance keeps no per-call state beyond its Gson, so calls need no
 * particular order.
 */
package com.calsalin.app.car.service;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.AlarmCategoryItemListBean;
import com.calsalin.app.car.bean.AlarmCategoryListBean;
import com.calsalin.app.car.bean.AreaFence;
import com.calsalin.app.car.bean.Blacklist;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceSetting;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.bean.Overspeed;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.log.AppConfigs;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.framework.AppConfig;
import com.calsalin.app.framework.app.Result;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tracking server's HTTP client. Every call is a POST of form fields to
 * http://HOST/api/CODE, answered with JSON {"status": int, "message": text, "data": ...};
 * status 1 is success. HOST is the server_host setting when it is set, else
 * CarOnlineApp.serverHost. A call that cannot reach the server gets status -10.
 */
public class CarOnlineApi {
    /** The setting (default preferences) that points the app at a server of one's choice. */
    public static final String HOST_KEY = "server_host";

    /**
     * Gson needs the full generic type to build an ArrayList of DeviceState from a JSON array;
     * with a bare ArrayList class the elements would come back as untyped maps.
     */
    private static final Type STATES = new TypeToken<ArrayList<DeviceState>>() {}.getType();
    private static final Type ADVERS = new TypeToken<ArrayList<Adver>>() {}.getType();
    private static final Type BLACKLIST = new TypeToken<ArrayList<Blacklist>>() {}.getType();

    /**
     * Only used to read the host setting on each call.
     */
    private final Context context;
    private final Gson gson = new Gson();

    /** The lists that the account and device-group answers carry. */
    private static class Lists {
        /**
         * Gson fills these by matching the data object's keys subAccounts, devices and states; a
         * key the answer lacks leaves its field null.
         */
        ArrayList<SubAccount> subAccounts;
        ArrayList<Device> devices;
        ArrayList<DeviceState> states;
    }

    public CarOnlineApi(Context context) {
        // The application context is kept, so a long-lived client never holds on to a screen.
        this.context = context.getApplicationContext();
    }

    /**
     * Read on every request, so changing the setting redirects the next call without a new client;
     * a missing or empty value falls back to CarOnlineApp.serverHost.
     */
    static String host(Context context) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString(HOST_KEY, null);
        return TextUtils.isEmpty(host) ? CarOnlineApp.serverHost : host;
    }

    /** The address of the device's command page, which the command screen shows in a web view. */
    public static String getCommandListUrl(String imei, String name, String devType, String onOffLine,
            String account, String token, String versionName) {
        // query's output starts with "?", so it is appended straight after the path; null
        // arguments become empty values.
        return "http://" + host(CarOnlineApp.getInstance()) + "/commands" + query("imei", imei, "name", name,
                "dev_type", devType, "offline", onOffLine, "account", account, "token", token, "version", versionName);
    }

    /**
     * Names sit at even indexes and their values at the next odd index; for example ("imei",
     * "123", "name", "a b") gives "?imei=123&name=a+b". Names are not encoded, and an odd-length
     * array throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static String query(Object... fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                sb.append(i == 0 ? "?" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(text(fields[i + 1]), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected; it is rethrown unchecked so
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String text(Object value) {
        // A null value is sent as an empty field, "name=", not as the text "null".
        if (value == null) {
            return "";
        }
        // {"a", "b"} becomes "a,b", which query then encodes as "a%2Cb".
        if (value instanceof String[]) {
            return TextUtils.join(",", (String[]) value);
        }
        // Each element's toString is joined with commas, as for arrays.
        if (value instanceof ArrayList) {
            return TextUtils.join(",", (ArrayList<?>) value);
        }
        // Latitude comes first: a place at 22.5 N, 114.1 E is sent as "22.5,114.1".
        if (value instanceof Location) {
            Location location = (Location) value;
            return location.getLatitude() + "," + location.getLongitude();
        }
        // Numbers and booleans use their plain Java text, so 1700000000L gives "1700000000" and
        // true gives "true".
        return String.valueOf(value);
    }

    /** Posts the name/value pairs and parses data as type (none when null). */
    private Result post(int code, Type type, Object... fields) {
        // The Result and its apiCode are set before any network work, so a failed call still
        // reports which call it was.
        Result result = new Result();
        result.apiCode = code;
        // Starting at 1 and stepping by 2 visits values only. A LogUploadInfo is replaced by its
        // JSON text in the argument array, since text would otherwise send its toString.
        for (int i = 1; i < fields.length; i += 2) {
            if (fields[i] instanceof LogUploadInfo) {
                fields[i] = gson.toJson(fields[i]);
            }
        }
        try {
            // A new connection is opened per call, to the host read at this moment.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host(context) + "/api/" + code).openConnection();
            // A connect or read timeout throws and ends in status -10 through the catch below.
            connection.setConnectTimeout(AppConfig.CONNECT_TIMEOUT);
            connection.setReadTimeout(AppConfig.READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            String body = query(fields);
            // The body drops query's leading "?", so "?a=1&b=2" is sent as "a=1&b=2". A call with
            // no fields sends an empty body.
            out.write((body.isEmpty() ? body : body.substring(1)).getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an HTTP error status, and an answer that is not a JSON
            // object throws in getAsJsonObject; both end in the catch.
            JsonObject answer = JsonParser.parseString(readText(connection.getInputStream())).getAsJsonObject();
            // An answer without status throws a NullPointerException here, which also becomes -10.
            result.statusCode = answer.get("status").getAsInt();
            result.success = result.statusCode == 1;
            JsonElement message = answer.get("message");
            // The message is kept on success as well as failure; a JSON null counts as no message.
            result.errorMessage = message == null || message.isJsonNull() ? null : message.getAsString();
            JsonElement data = answer.get("data");
            // mResult is filled only on success with a type and a non-null data; otherwise it
            // stays null.
            if (result.success && type != null && data != null && !data.isJsonNull()) {
                result.mResult = gson.fromJson(data, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while sending, reading or parsing replaces the status code with -10,
            // whatever was read before it.
            result.statusCode = -10;
        }
        return result;
    }

    /** For answers whose data holds lists: a map of the lists that are present. */
    private Result lists(int code, Object... fields) {
        // The data object is parsed into Lists first, then the lists are exposed by key, so
        // callers need not know the Lists type.
        Result result = post(code, Lists.class, fields);
        Lists lists = (Lists) result.mResult;
        // lists is null when the call failed or the data was absent; then the Result is returned
        // as post built it.
        if (lists != null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Only the lists that are present get a key: an answer holding only devices yields a
            // map with the single key "devices", so callers must test for each key.
            if (lists.subAccounts != null) map.put("subAccounts", lists.subAccounts);
            if (lists.devices != null) map.put("devices", lists.devices);
            if (lists.states != null) map.put("states", lists.states);
            result.mResult = map;
        }
        return result;
    }

    /**
     * On success, data is parsed into a Token.
     */
    public Result callApi1001(String account, String password, String loginType, String pushId, String channel, long serverTime) {
        return post(1001, Token.class, "account", account, "password", password, "loginType", loginType,
                "pushId", pushId, "channel", channel, "serverTime", serverTime);
    }

    public Result callApi1002(String token, String user, String account) {
        // mResult becomes the map built by lists.
        return lists(1002, "token", token, "user", user, "account", account);
    }

    public Result callApi1003(String[] imeis, String account, String token, String mapType) {
        return post(1003, STATES, "imeis", imeis, "account", account, "token", token, "mapType", mapType);
    }

    /** A device's track between two times (Unix seconds), oldest first; limit 0 asks for all points. */
    public Result callApi1004(String token, String account, String imei, long startTime, long endTime, long stayLimit,
            String mapType, int limit) {
        return post(1004, STATES, "token", token, "account", account, "imei", imei, "startTime", startTime,
                "endTime", endTime, "stayLimit", stayLimit, "mapType", mapType, "limit", limit);
    }

    public Result callApi1005(String user, String account, String token, String mapType) {
        return post(1005, STATES, "user", user, "account", account, "token", token, "mapType", mapType);
    }

    /** The address of a place, as text. */
    public Result callApi1006(String token, double lng, double lat, String account, String mapType) {
        return post(1006, String.class, "token", token, "lng", lng, "lat", lat, "account", account, "mapType", mapType);
    }

    /** Sends the phone's place; the answer carries the place that was sent. */
    public Result callApi1007(String token, String account, String mapName, Location location) {
        // The server's data is ignored (type null); on success the listener gets back the Location
        // it sent as mResult.
        Result result = post(1007, null, "token", token, "account", account, "mapName", mapName, "location", location);
        if (result.success) {
            result.mResult = location;
        }
        return result;
    }

    public Result callApi1008(String token, String imei, String account, String mapType) {
        return post(1008, Fence.class, "token", token, "imei", imei, "account", account, "mapType", mapType);
    }

    public Result callApi1009(String token, String imei, int shapeType, String shapeParam, int validate, String account, String mapType) {
        return post(1009, null, "token", token, "imei", imei, "shapeType", shapeType, "shapeParam", shapeParam,
                "validate", validate, "account", account, "mapType", mapType);
    }

    public Result callApi1010(String regId, String userPhoneNo, String authCode, String deviceId) {
        return post(1010, null, "regId", regId, "userPhoneNo", userPhoneNo, "authCode", authCode, "deviceId", deviceId);
    }

    public Result callApi1011(String regId, String userPhoneNo, String authCode, int mealType, String mealKeyType, String mealId,
            long expiredTime, String reginQM, String deviceId) {
        return post(1011, null, "regId", regId, "userPhoneNo", userPhoneNo, "authCode", authCode, "mealType", mealType,
                "mealKeyType", mealKeyType, "mealId", mealId, "expiredTime", expiredTime, "reginQM", reginQM, "deviceId", deviceId);
    }

    public Result callApi1012(String regId, String userPhoneNo, String verCode, String country) {
        return post(1012, null, "regId", regId, "userPhoneNo", userPhoneNo, "verCode", verCode, "country", country);
    }

    public Result callApi1013(String job, String strPhone, String authCode, String country) {
        return post(1013, null, "job", job, "strPhone", strPhone, "authCode", authCode, "country", country);
    }

    public Result callApi1014(String regId, String password, String id, String phone, String country) {
        return post(1014, null, "regId", regId, "password", password, "id", id, "phone", phone, "country", country);
    }

    public Result callApi1015(String token, String imei, String fenceId, int validate, String account, String mapType) {
        return post(1015, null, "token", token, "imei", imei, "fenceId", fenceId, "validate", validate,
                "account", account, "mapType", mapType);
    }

    /** The phone that the device's fence alarms are sent to by SMS. */
    public Result callApi1016(String token, String account, String phone, String imei, String fenceId) {
        return post(1016, null, "token", token, "account", account, "phone", phone, "imei", imei, "fenceId", fenceId);
    }

    public Result callApi1016WithAppRegId(String oldPcgMobile, String newPcgMobile, String regId) {
        return post(1016, null, "oldPcgMobile", oldPcgMobile, "newPcgMobile", newPcgMobile, "regId", regId);
    }

    public Result callApi1017(String token, String account, ArrayList<String> alarmIds) {
        return post(1017, null, "token", token, "account", account, "alarmIds", alarmIds);
    }

    public Result callApi1018(String regId, String authCode, String oldMobile) {
        return post(1018, null, "regId", regId, "authCode", authCode, "oldMobile", oldMobile);
    }

    public Result callApi1019(String regId, String authCodeStr, String oldMobileNo, boolean updateNumber, int atType,
            int enableProtection, String newMobileNo, boolean checkRouter, boolean setAuthInfo) {
        return post(1019, null, "regId", regId, "authCodeStr", authCodeStr, "oldMobileNo", oldMobileNo,
                "updateNumber", updateNumber, "atType", atType, "enableProtection", enableProtection,
                "newMobileNo", newMobileNo, "checkRouter", checkRouter, "setAuthInfo", setAuthInfo);
    }

    public Result callApi1020(String token, String name, String phone, String number, String imei, String account) {
        return post(1020, null, "token", token, "name", name, "phone", phone, "number", number, "imei", imei, "account", account);
    }

    /** Binds a QQ sign-in to an account of this server. */
    public Result callApi1021(String account, String password, String nickname, String openId) {
        return post(1021, null, "account", account, "password", password, "nickname", nickname, "openId", openId);
    }

    public Result callApi1022(String nickname, String openId) {
        return post(1022, Token.class, "nickname", nickname, "openId", openId);
    }

    public Result callApi1023(String mobileOs) {
        return post(1023, Token.class, "mobileOs", mobileOs);
    }

    public Result callApi1024(String token, String phone, String account) {
        return post(1024, null, "token", token, "phone", phone, "account", account);
    }

    public Result callApi1025(String token, String phone, String smsCode, String account) {
        return post(1025, null, "token", token, "phone", phone, "smsCode", smsCode, "account", account);
    }

    public Result callApi1032(String account) {
        return post(1032, null, "account", account);
    }

    public Result callApi1033(String smsCode, String newPassword, String account) {
        return post(1033, null, "smsCode", smsCode, "newPassword", newPassword, "account", account);
    }

    /** The devices in the box east, north, west, south: their states in mResult, the devices in mResultTry. */
    public Result callApi1034(double east, double north, double west, double south, double lng, double lat, double radius, String token) {
        // Parsed through Lists, then split between two Result fields instead of a map.
        Result result = post(1034, Lists.class, "east", east, "north", north, "west", west, "south", south,
                "lng", lng, "lat", lat, "radius", radius, "token", token);
        Lists lists = (Lists) result.mResult;
        if (lists != null) {
            // Either field can be null when the answer leaves out that list.
            result.mResult = lists.states;
            result.mResultTry = lists.devices;
        }
        return result;
    }

    /** Ends the session of the token. */
    public Result callApi1065(String token, String account) {
        return post(1065, null, "token", token, "account", account);
    }

    public Result callApi1066(String regId, String pcgMobile, String mobileNumber) {
        return post(1066, null, "regId", regId, "pcgMobile", pcgMobile, "mobileNumber", mobileNumber);
    }

    public Result callApi1067(String regId, String mobileNumber, String vid) {
        return post(1067, Overspeed.class, "regId", regId, "mobileNumber", mobileNumber, "vid", vid);
    }

    public Result callApi1068(String imei, boolean on, int speed, String account, String token) {
        return post(1068, null, "imei", imei, "on", on, "speed", speed, "account", account, "token", token);
    }

    public Result callApi1069(String regId, String newPcgMobile, String login) {
        return post(1069, AreaFence.class, "regId", regId, "newPcgMobile", newPcgMobile, "login", login);
    }

    public Result callApi1070(String regId, boolean fromLogin, String phoneNo, String deviceId, String mobileNumber) {
        return post(1070, null, "regId", regId, "fromLogin", fromLogin, "phoneNo", phoneNo, "deviceId", deviceId,
                "mobileNumber", mobileNumber);
    }

    public Result callApi1071(String imei, String areaId, boolean on, String account, String token) {
        return post(1071, null, "imei", imei, "areaId", areaId, "on", on, "account", account, "token", token);
    }

    public Result callApi1072(String imei, String account, String token, String mapType) {
        return post(1072, DeviceSetting.class, "imei", imei, "account", account, "token", token, "mapType", mapType);
    }

    public Result callApi1084(String openId, String account, String token) {
        return post(1084, null, "openId", openId, "account", account, "token", token);
    }

    public Result callApi1256(double currentLati, double currentLongi, long timestamp, String vid) {
        return post(1256, null, "currentLati", currentLati, "currentLongi", currentLongi, "timestamp", timestamp, "vid", vid);
    }

    public Result callApi1512(int screenWidth, int screenHeight, double lat, double lng, String mapName, String coordName) {
        return post(1512, ADVERS, "width", screenWidth, "height", screenHeight, "lat", lat, "lng", lng,
                "mapName", mapName, "coordName", coordName);
    }

    public Result callApi1513(String orderId, String orderCancelState) {
        return post(1513, null, "orderId", orderId, "orderCancelState", orderCancelState);
    }

    public Result callApi1514(int adverId, int cityCode, double lat, double lng, String mapName, String coordName, int event) {
        return post(1514, null, "adverId", adverId, "cityCode", cityCode, "lat", lat, "lng", lng,
                "mapName", mapName, "coordName", coordName, "event", event);
    }

    public Result callApi1768(String name, String account, String token) {
        return post(1768, BLACKLIST, "name", name, "account", account, "token", token);
    }

    public Result callApi1818(String user, String account, String token, String mapType) {
        return lists(1818, "user", user, "account", account, "token", token, "mapType", mapType);
    }

    public Result callApi1819(String imei, String account, String token, String mapType) {
        return post(1819, DeviceState.class, "imei", imei, "account", account, "token", token, "mapType", mapType);
    }

    public Result callApi1833(String user, String account, String token, String mapType, String keyword, int searchAll) {
        return lists(1833, "user", user, "account", account, "token", token, "mapType", mapType,
                "keyword", keyword, "searchAll", searchAll);
    }

    public Result callApi1851(String token, String name, String account) {
        return lists(1851, "token", token, "name", name, "account", account);
    }

    public Result callApi2024() {
        // The only field is the running app's version, from CarOnlineApp.versionName.
        return post(2024, GarroriaUpdateInfo.class, "version", CarOnlineApp.versionName);
    }

    /** The server's time and host as "millis,host"; the address asked for goes along as url. */
    public Result callApi2280(String url) {
        return post(2280, String.class, "url", url);
    }

    public Result callApi2281(String appId, String mobileNumber, int startDate) {
        return post(2281, null, "appId", appId, "mobileNumber", mobileNumber, "startDate", startDate);
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The stream is closed here, so callers of readText do not close it themselves.
        in.close();
        return bytes.toString("UTF-8");
    }

    /** Sends the info and, as "log", the text of the log file at its local_path. */
    public Result callApi2282(LogUploadInfo info) {
        String log = "";
        try {
            // Any failure to open or read the file leaves log as "", and the info is still posted.
            log = readText(new FileInputStream(info.local_path));
        } catch (Exception e) {
            // no log file (local_path is null before LogFileManager.init): the info goes alone
            e.printStackTrace();
        }
        // post turns info into JSON text before encoding it; log goes as plain text.
        return post(2282, null, "info", info, "log", log);
    }

    public Result callApi2283(LogUploadInfo info) {
        // On success, data is parsed into AppConfigs.
        return post(2283, AppConfigs.class, "info", info);
    }

    public Result callApi2284(String appId) {
        return post(2284, null, "appId", appId);
    }

    public Result callApi2575(String token, String account, long time, String imei, String loginType, String mapType) {
        return post(2575, AlarmCategoryListBean.class, "token", token, "account", account, "time", time,
                "imei", imei, "loginType", loginType, "mapType", mapType);
    }

    /** A page of a category's alarms before ("pre") or after ("next") the time. */
    public Result callApi2576(String token, String account, long time, String pageType, int pageSize, int alarmTypeId,
            String imei, String loginType, String mapType) {
        return post(2576, AlarmCategoryItemListBean.class, "token", token, "account", account, "time", time,
                "pageType", pageType, "pageSize", pageSize, "alarmTypeId", alarmTypeId, "imei", imei,
                "loginType", loginType, "mapType", mapType);
    }
}
