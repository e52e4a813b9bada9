/*
 * Lets a screen talk to the tracking server through CarOnlineAppService without handling binding
 * or threads. start starts and binds the service; on connection this object registers as its
 * result callback and posts a ready message. Each request method checks bound and forwards to the
 * matching requestApiNNNN, tagging it with this instance's id. Answers come back through onResult,
 * are posted to a main-thread Handler and reach the FenceCallback there. stop must be called to
 * unregister and unbind. requestSubAccounts, requestGroupedDevices, searchDevices and
 * requestSubAccountDevices reach calls whose mResult is a map of lists.
 */
package com.calsalin.app.car.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.framework.app.ApiResultListener;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The screens' way to the tracking server: starts and binds CarOnlineAppService, forwards each
 * request to its requestApiNNNN and calls the FenceCallback back on the main thread, first with
 * onServiceReady once bound, then with onResult for each answer. A request made while unbound
 * returns -1 and sends nothing.
 */
public class DeviceService implements BaseService.ResultCallback {

    /**
     * MSG_READY is posted once per connection; MSG_RESULT carries the request id in arg1 and the
     * Result in obj.
     */
    private static final int MSG_READY = 1;
    private static final int MSG_RESULT = 2;

    /** Told when the service is bound and when an answer arrives, with the request's id. */
    public interface FenceCallback extends ApiResultListener {
        void onServiceReady();
    }

    private final Context context;
    private final Handler handler;
    /**
     * Non-null only between onServiceConnected and disconnection or stop; bound follows it, and
     * every request tests bound before touching it.
     */
    private CarOnlineAppService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder works only because the service is bound in this app's own
            // process.
            service = ((CarOnlineAppService.LocalBinder) binder).getService();
            // Registering before posting ready means answers to requests made inside
            // onServiceReady can reach this instance.
            service.addCallback(DeviceService.this);
            bound = true;
            // Posted rather than called directly, so onServiceReady always runs on the main
            // thread.
            handler.sendEmptyMessage(MSG_READY);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Requests return -1 from here until the system reconnects; the callback registration
            // is not removed here.
            bound = false;
            service = null;
        }
    };

    public DeviceService(Context context, final FenceCallback callback) {
        this.context = context.getApplicationContext();
        // A Handler on the main looper moves every callback onto the main thread, whichever thread
        // posts to it.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // With no callback, ready and result messages are dropped, but requests are still
                // sent.
                if (callback == null) {
                    return;
                }
                if (msg.what == MSG_READY) {
                    callback.onServiceReady();
                } else {
                    callback.onResult(msg.arg1, (Result) msg.obj);
                }
            }
        };
    }

    public void start() {
        Intent intent = new Intent(context, CarOnlineAppService.class);
        // Starting as well as binding keeps the service running after stop unbinds it.
        context.startService(intent);
        // Binding completes later, in onServiceConnected; requests made before then return -1.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (service != null) {
            // Unregistered first, so no answer reaches this instance once stop returns.
            service.removeCallback(this);
        }
        // Unbinds only after a completed connection; the fields are then reset, so requests return
        // -1 until start binds again.
        if (bound) {
            context.unbindService(connection);
        }
        bound = false;
        service = null;
    }

    public boolean isBound() {
        return bound;
    }

    @Override
    public void onResult(int seq, Result result) {
        // Packs the id into arg1 and the Result into obj, which handleMessage unpacks on the main
        // thread.
        handler.sendMessage(handler.obtainMessage(MSG_RESULT, seq, 0, result));
    }

    private int id() {
        // The hash code of this instance, identical for every request it makes, so the id tells
        // which DeviceService asked rather than which request.
        return hashCode();
    }

    /**
     * The service takes mapType as text, so the int map type is passed as its decimal string.
     */
    private static String text(int value) {
        return String.valueOf(value);
    }

    public int login(String account, String password, String loginType, String channel, long serverTime) {
        // -1 means no service was bound and nothing was sent; the other request methods follow the
        // same rule.
        return bound ? service.requestApi1001(id(), account, password, loginType, channel, serverTime) : -1;
    }

    public int requestSubAccounts(String token, String user, String account) {
        return bound ? service.requestApi1002(id(), token, user, account) : -1;
    }

    public int requestDeviceStates(String[] imeis, String account, String token, int mapType) {
        return bound ? service.requestApi1003(id(), imeis, account, token, text(mapType)) : -1;
    }

    public int requestDeviceStates(String user, String account, String token, int mapType) {
        return bound ? service.requestApi1005(id(), user, account, token, text(mapType)) : -1;
    }

    /** A device's track between two times in seconds, oldest first (the history pages). */
    public int requestTrackHistory(String token, String account, String imei, long startTime, long endTime, int mapType) {
        // The stay limit comes from CarOnlineApp.historyLimit, and a limit of 0 asks for every
        // point.
        return bound ? service.requestApi1004(id(), token, account, imei, startTime, endTime,
                CarOnlineApp.historyLimit, text(mapType), 0) : -1;
    }

    public int requestAddress(String token, double lng, double lat, String account, int mapType) {
        return bound ? service.requestApi1006(id(), token, lng, lat, account, text(mapType)) : -1;
    }

    public int uploadLocation(String token, String account, String mapName, Location location) {
        return bound ? service.requestApi1007(id(), token, account, mapName, location) : -1;
    }

    public int requestFence(String token, String account, int mapType, String imei) {
        return bound ? service.requestApi1008(id(), token, account, text(mapType), imei) : -1;
    }

    public int addFence(String token, int shapeType, String shapeParam, int validate, String account, int mapType, String imei) {
        return bound ? service.requestApi1009(id(), token, shapeType, shapeParam, validate, account, text(mapType), imei) : -1;
    }

    public int switchFence(String token, String fenceId, int validate, String account, int mapType, String imei) {
        return bound ? service.requestApi1015(id(), token, fenceId, validate, account, text(mapType), imei) : -1;
    }

    public int setSmsPhone(String token, String account, String phone, String imei, String fenceId) {
        return bound ? service.requestApi1016(id(), token, account, phone, imei, fenceId) : -1;
    }

    public int deleteAlarms(String token, String account, ArrayList<String> alarmIds) {
        return bound ? service.requestApi1017(id(), token, account, alarmIds) : -1;
    }

    public int updateDeviceInfo(String token, String name, String phone, String number, String imei, String account) {
        return bound ? service.requestApi1020(id(), token, name, phone, number, imei, account) : -1;
    }

    public int qqBind(String account, String password, String nickname, String openId) {
        return bound ? service.requestApi1021(id(), account, password, nickname, openId) : -1;
    }

    public int qqLogin(String nickname, String openId) {
        return bound ? service.requestApi1022(id(), nickname, openId) : -1;
    }

    public int sendBindPhoneSmsCode(String token, String phone, String account) {
        return bound ? service.requestApi1024(id(), token, phone, account) : -1;
    }

    public int bindPhone(String token, String phone, String smsCode, String account) {
        return bound ? service.requestApi1025(id(), token, phone, smsCode, account) : -1;
    }

    public int sendSmsCode(String account) {
        return bound ? service.requestApi1032(id(), account) : -1;
    }

    public int resetPassword(String smsCode, String newPassword, String account) {
        return bound ? service.requestApi1033(id(), smsCode, newPassword, account) : -1;
    }

    /** The box east, north, west, south, then the phone's place and the radius in metres. */
    public int requestNearbyDevices(double east, double north, double west, double south, double lng, double lat, double radius, String token) {
        return bound ? service.requestApi1034(id(), east, north, west, south, lng, lat, radius, token) : -1;
    }

    public int logout(String token, String account) {
        return bound ? service.requestApi1065(id(), token, account) : -1;
    }

    public int setOverspeed(String imei, boolean on, int speed, String account, String token) {
        return bound ? service.requestApi1068(id(), imei, on, speed, account, token) : -1;
    }

    public int setAreaFence(String imei, String areaId, boolean on, String account, String token) {
        return bound ? service.requestApi1071(id(), imei, areaId, on, account, token) : -1;
    }

    public int getDeviceSetting(String imei, String account, String token, int mapType) {
        return bound ? service.requestApi1072(id(), imei, account, token, text(mapType)) : -1;
    }

    public int unbindQq(String openId, String account, String token) {
        return bound ? service.requestApi1084(id(), openId, account, token) : -1;
    }

    public int requestAdvers(int screenWidth, int screenHeight, double lat, double lng, String mapName, String coordName) {
        return bound ? service.requestApi1512(id(), screenWidth, screenHeight, lat, lng, mapName, coordName) : -1;
    }

    /** event 1 is a click, 2 a showing. */
    public int reportAdver(int adverId, int cityCode, double lat, double lng, String mapName, String coordName, int event) {
        return bound ? service.requestApi1514(id(), adverId, cityCode, lat, lng, mapName, coordName, event) : -1;
    }

    public int searchBlacklist(String name, String account, String token) {
        return bound ? service.requestApi1768(id(), name, account, token) : -1;
    }

    public int requestGroupedDevices(String user, String account, String token, int mapType) {
        return bound ? service.requestApi1818(id(), user, account, token, text(mapType)) : -1;
    }

    public int requestDeviceState(String imei, String account, String token, int mapType) {
        return bound ? service.requestApi1819(id(), imei, account, token, text(mapType)) : -1;
    }

    public int searchDevices(String user, String account, String token, int mapType, String keyword, int searchAll) {
        return bound ? service.requestApi1833(id(), user, account, token, text(mapType), keyword, searchAll) : -1;
    }

    public int requestSubAccountDevices(String token, String name, String account) {
        return bound ? service.requestApi1851(id(), token, name, account) : -1;
    }

    public int checkUpdate() {
        return bound ? service.requestApi2024(id()) : -1;
    }

    /** The monitor refresh interval of the settings, in seconds. */
    public int getRefreshInterval() {
        // Read straight from CarOnlineApp, so it works before binding too.
        return CarOnlineApp.monitorIntervalSeconds;
    }

    public int requestServerTime(String url) {
        return bound ? service.requestApi2280(id(), url) : -1;
    }

    public int uploadLog(LogUploadInfo info) {
        return bound ? service.requestApi2282(id(), info) : -1;
    }

    public int requestAppConfig(LogUploadInfo info) {
        return bound ? service.requestApi2283(id(), info) : -1;
    }

    public int requestAlarmCategories(String token, String account, long time, String imei, String loginType, int mapType) {
        return bound ? service.requestApi2575(id(), token, account, time, imei, loginType, text(mapType)) : -1;
    }

    public int getAlarmCategoryItemList(String token, String account, long time, String pageType, int pageSize,
            int alarmTypeId, String imei, String loginType, int mapType) {
        return bound ? service.requestApi2576(id(), token, account, time, pageType, pageSize, alarmTypeId, imei, loginType, text(mapType)) : -1;
    }

    /** Fetches an advert image into the app's private file of that name, off the main thread. */
    public void downloadAdver(final String url, final String fileName) {
        // Runs on its own thread because Android throws NetworkOnMainThreadException for network
        // access on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    // MODE_PRIVATE replaces any earlier file of that name.
                    FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    // Failures are only logged; the caller gets no result and no callback.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
