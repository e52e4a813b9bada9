/*
 * Starts AppWidgetCarOnlineAppService when constructed, then binds to it when bindService is
 * called, and on connection registers itself as the service's result callback. Each request method
 * forwards its arguments to one runApi method on the service, with this client's hashCode() as the
 * first argument, and returns -1 without calling anything while unbound. The connection event and
 * every result from the service are posted as Messages to a main-looper Handler, which passes them
 * to the Callback. The context and the listener are held only weakly. Callers must call
 * bindService and wait for onConnected before requests reach the service.
 */
package com.calsalin.app.car.appWidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 绑定AppWidgetCarOnlineAppService并转发调用，连接与结果在主线程回调给Callback。
 */
public class AppWidgetCarClient implements BaseService.ResultCallback {

    /**
     * Distinct what-codes that CallbackHandler switches on; a message with any other code is
     * ignored.
     */
    private static final int MSG_CONNECTED = 0x12345;
    private static final int MSG_RESULT = 0x12346;

    /**
     * Becomes true only when a LocalBinder arrives; every request method checks it first, so
     * service is never dereferenced before connection or after a disconnect.
     */
    protected boolean bound;
    /**
     * Taken from the LocalBinder; null before the first connection and after
     * onServiceDisconnected.
     */
    protected AppWidgetCarOnlineAppService service;
    /**
     * A CallbackHandler on the main looper, so listener calls run on the main thread whichever
     * thread sends the message.
     */
    protected Handler  handler;
    /**
     * Weak so the client does not keep the context alive; once it is collected or cleared,
     * bindService and unbindService make no framework call.
     */
    protected WeakReference<Context> contextRef;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type leaves the client unbound and sends no connected message,
            // so onConnected is never called.
            if (binder instanceof AppWidgetCarOnlineAppService.LocalBinder) {
                service = ((AppWidgetCarOnlineAppService.LocalBinder) binder).getService();
                // The callback is registered before bound becomes true, so any request the client
                // is able to send already has its result routed back to onResult.
                service.addCallback(AppWidgetCarClient.this);
                bound = true;

                // Posted rather than called directly so the listener always sees onConnected on
                // the main thread, after this callback has returned.
                Message msg = handler.obtainMessage();
                msg.what = MSG_CONNECTED;
                handler.sendMessage(msg);
            } else {
                bound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Deregistering stops the service from calling back into this client; clearing bound
            // makes later requests return -1.
            if (service != null) {
                service.removeCallback(AppWidgetCarClient.this);
            }

            service = null;
            bound = false;
        }
    };

    public boolean isBound() {
        return bound;
    }

    /**
     * Starting the service, and not only binding to it, keeps it running after unbind, because a
     * started service stays up until it is stopped. The handler holds the listener weakly, so the
     * caller must keep its own strong reference or results are dropped.
     */
    public AppWidgetCarClient(Context context, Callback listener) {
        contextRef = new WeakReference<>(context);
        handler = new CallbackHandler(listener);

        context.startService(new Intent(context, AppWidgetCarOnlineAppService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
     * onServiceConnected, so bound is still false when this returns.
     */
    public void bindService() {
        Context context = contextRef.get();
        if (context != null) {
            Intent intent = new Intent(context, AppWidgetCarOnlineAppService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The context reference is cleared after unbinding, so a later bindService on this client does
     * nothing and a new client is needed. bound is reset even if the context was already gone.
     */
    public void unbindService() {
        Context context = contextRef.get();
        if (context != null) {
            context.unbindService(connection);

            contextRef.clear();
        }
        bound = false;
    }

    /**
     * Called by the service, possibly off the main thread; apiId and result travel in arg1 and obj
     * to the handler.
     */
    @Override
    public void onResult(int apiId, Result resultEntity) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_RESULT;
        msg.arg1 = apiId;
        msg.obj = resultEntity;
        handler.sendMessage(msg);
    }

    /**
     * Every request method below follows one pattern: when bound, call the matching runApi method
     * with this client's hashCode() followed by the arguments, and return its int; when unbound,
     * return -1.
     */
    public int callNative(String callingMid) {
        return bound ? service.runApi1023(this.hashCode(), callingMid) : -1;
    }

    public int callNative(String callingMid, String targetMid, String methodMid, String value) {
        return bound ? service.runApi1021(this.hashCode(), callingMid, targetMid, methodMid, value) : -1;
    }

    public int callNative(String methodMid, String from, String to) {
        return bound ? service.runApi1084(this.hashCode(), methodMid, from , to) : -1;
    }

    /**
     * Two String arguments reach runApi1022 through this name but runApi1016Alt through
     * callNative2, so the method name alone chooses the API.
     */
    public int callNative(String callingMid, String targetMid) {
        return bound ? service.runApi1022(this.hashCode(), callingMid, targetMid) : -1;
    }


    public int callNative2(String callingMid, String targetMid, String deviceId) {
        return bound ? service.runApi1024(this.hashCode(), callingMid, targetMid, deviceId) : -1;
    }
    public int callNative2(String callingMid, String targetMid,String SfileName, String value) {
        return bound ? service.runApi1025(this.hashCode(), callingMid, targetMid, SfileName, value) : -1;
    }

    public int callNative2(String callingMid) {
        return bound ? service.runApi1032(this.hashCode(), callingMid) : -1;
    }

    public int callNative3(String callingMid, String modelMid, String keyName) {
        return bound ? service.runApi1033(this.hashCode(), callingMid, modelMid, keyName) : -1;
    }

    public int login(String callingMid,String cid,String token,String cmd,long operationId) {
        return bound ? service.runApi1001(this.hashCode(), callingMid,cid,token,cmd,operationId) : -1;
    }


    public int getDeviceStates(String callingMid,String cid,String logId,String logParams) {
        return bound ? service.runApi1005(this.hashCode(), callingMid,cid,logId,logParams) : -1;
    }


    public int getDeviceStatesByImeis(String[] modelMidList, String callingMid, String cid, String settingList) {
        return bound ? service.runApi1003(this.hashCode(), modelMidList, callingMid,cid, settingList) : -1;
    }


    /**
     * The eight-argument variant, routed to runApi1004; the long and int options pass through
     * unchanged.
     */
    public int callNative(String callingMid, String cid,String fcPlaceCollectionId,long fcTaskCategory,long fcTaskSubOption,long fcTaskExtraOption,String fcTaskDestInfo, int testModel) {
        return bound ? service.runApi1004(this.hashCode(), callingMid,cid,fcPlaceCollectionId,fcTaskCategory,fcTaskSubOption, fcTaskExtraOption,fcTaskDestInfo,testModel) : -1;
    }

    public int callNative(String callingMid, double latitude, double longitude, String placeName, String address) {
        return bound ? service.runApi1006(this.hashCode(), callingMid,latitude,longitude,placeName,address) : -1;
    }
    /**
     * Same as the previous overload with a leading int offset, and routed to runApi1006Offset.
     */
    public int callNative(int offset, String callingMid, double latitude, double longitude, String placeName, String address) {
        return bound ? service.runApi1006Offset(this.hashCode(), offset, callingMid,latitude,longitude,placeName,address) : -1;
    }

    public int callNative(String callingMid, String cid, String ymType, String token, String userId, String tuid) {
        return bound ? service.runApi1020(this.hashCode(), callingMid,cid, ymType,token, userId, tuid):-1;
    }


    public int getAccountInfo(String callingMid, String modelCallingMid, String data) {
        return bound ? service.runApi1002(this.hashCode(), callingMid, modelCallingMid, data) : -1;
    }

    public int callNative(String callingMid, String cid, String userId, Location location) {
        return bound ? service.runApi1007(this.hashCode(), callingMid,cid, userId, location):-1;
    }
    /**
     * callNative4, callNative5, callNative6 and callNative7 take the same four Strings and reach
     * runApi1008, 1010, 1012 and 1013; only the name selects the target.
     */
    public int callNative4(String callingMid, String cid, String userId, String data) {
        return bound ? service.runApi1008(this.hashCode(), callingMid,cid,userId,data):-1;
    }
    public int setFence(String callingMid,  int topic, String userId, int key, String data, String token,String sign) {
        return bound ? service.runApi1009(this.hashCode(), callingMid,topic, userId, key, data, token, sign) : -1;
    }

    public int callNative(String callingMid, String cid,int type,String gongan, String param, String data) {
        return bound ? service.runApi1015(this.hashCode(), callingMid,cid, type,gongan, param, data):-1;
    }

    public int callNative5(String callingMid, String cid, String userId, String data) {
        return bound ? service.runApi1010(this.hashCode(), callingMid,cid, userId, data):-1;
    }
    public int callNative(String callingMid, String cid, String userId, int key, String data, String token, long messageId, String producer, String sign) {
        return bound ? service.runApi1011(this.hashCode(), callingMid,cid, userId, key, data, token, messageId, producer, sign):-1;
    }

    public int callNative6(String callingMid, String cid, String userId, String data) {
        return bound ? service.runApi1012(this.hashCode(), callingMid,cid, userId, data):-1;
    }
    public int callNative7(String callingMid, String cid, String userId, String data) {
        return bound ? service.runApi1013(this.hashCode(), callingMid,cid, userId, data):-1;
    }
    public int callNative(String callingMid, String cid, String userId, String licensePlate, String vin) {
        return bound ? service.runApi1014(this.hashCode(), callingMid,cid, userId, licensePlate,vin):-1;
    }

    /**
     * Five Strings reach runApi1016 through callNative2 but runApi1014 through callNative, so
     * callers must pick the name with care.
     */
    public int callNative2(String callingMid, String cid, String token, String userId, String data) {
        return bound ? service.runApi1016(this.hashCode(), callingMid,cid, token, userId, data):-1;
    }
    public  int callNative2(String callingMid, String cid) {
        return bound ? service.runApi1016Alt(this.hashCode(), callingMid, cid) : -1;
    }

    public int callNative(String callingMid, String cid, ArrayList<String> list) {
        return bound ? service.runApi1017(this.hashCode(), callingMid,cid, list):-1;
    }



    public int callNative(String callingMid, String cid,String data,boolean isUaUp,int wakeType,int actualReply,String body,boolean isUpdateBackupCarInfo,boolean isStartNewChat) {
        return bound ? service.runApi1019(this.hashCode(), callingMid,cid, data,isUaUp,wakeType,actualReply,body,isUpdateBackupCarInfo,isStartNewChat):-1;
    }
    /**
     * Unlike the four-String callNative5, this three-String overload reaches runApi1018.
     */
    public int callNative5(String mid, String appName, String event) {
        return bound ? service.runApi1018(this.hashCode(), mid,appName,event):-1;
    }

    /**
     * Coordinates, distance, radian and duration are passed through unchanged; no range check
     * happens here.
     */
    public int callNative(double fromLat, double fromLong, double toLat, double toLng, double distance, double radian, double duration, String notificationText) {
        return bound ? service.runApi1034(this.hashCode(), fromLat, fromLong, toLat, toLng, distance, radian, duration, notificationText) : -1;
    }

    public int callNative3(String fileName, String value) {
        return bound? service.runApi1065(this.hashCode(), fileName, value) : -1;
    }

    public int callNative6(String moduleName, String SendData, String refreshType) {
        return bound ? service.runApi1066(this.hashCode(), moduleName, SendData, refreshType) : -1;
    }

    public int callNative8(String mid, String callingMid, String cid, String ymType) {
        return bound ? service.runApi1818(this.hashCode(), mid, callingMid, cid, ymType):-1;
    }
    public int getCurrentTime(String value){
        return bound ? service.runApi2280(this.hashCode(), value):-1;
    }




    /**
     * Both methods run on the main thread through CallbackHandler; apiId is the value the service
     * passed to onResult.
     */
    public interface Callback {
        void onConnected();
        void onResult(int apiId, Result resultEntity);
    }

    /**
     * Static with a weak listener reference so queued messages do not keep the listener alive;
     * once the listener is collected, messages are dropped.
     */
    private static class CallbackHandler extends Handler {
        private WeakReference<AppWidgetCarClient.Callback> listenerRef;

        public CallbackHandler(AppWidgetCarClient.Callback listener) {
            super(Looper.getMainLooper());
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            AppWidgetCarClient.Callback listener = listenerRef.get();
            if (listener != null) {
                switch (msg.what) {
                    case MSG_CONNECTED:
                        // Exceptions from the listener are caught and printed so a failing
                        // callback does not escape into the main thread's message loop.
                        try {
                            listener.onConnected();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MSG_RESULT:
                        try {
                            // obj is cast back to Result, as packed in onResult.
                            listener.onResult(msg.arg1, (Result) msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }
}
