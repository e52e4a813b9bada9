/*
 * Holds the state every speech module shares and the callback path its sessions use. Parameters
 * sit in one map guarded by its own monitor. For each call a subclass builds a SessionRunner from
 * that map, stores it in session, and wraps its listener in a ListenerProxy so results reach the
 * app on the right thread. cancel, isActive and destroy all act on whatever session is current.
 */
package com.iflytek.cloud.core.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.core.session.SessionRunner;
import com.iflytek.cloud.speech.AudioListener;
import com.iflytek.cloud.speech.SpeechError;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 模块基类。<br>
 * What every speech module shares: its parameters (key-value, keys in SpeechConstant), the
 * context it was made with, and the session it is running. Each session gets a copy of the
 * parameters as they are when it starts.
 */
public abstract class BaseModule {

    /** 创建模块的上下文。 */
    protected final Context context;

    /** 模块参数。 */
    protected final HashMap<String, String> params = new HashMap<String, String>();

    /** 当前会话，没有时为null。 */
    protected SessionRunner session;

    protected BaseModule(Context context) {
        this.context = context;
    }

    /**
     * 设置参数。
     * @param key 参数id，参考SpeechConstant。
     * @param value 参数值；null或空串删除该参数。
     * @return true：设置成功；false：key为空。
     */
    public boolean setParameter(String key, String value) {
        if (key == null || key.length() == 0) {
            return false;
        }
        // Locks on the map itself, the same monitor SessionRunner's constructor takes while
        // copying it, so a session never starts from a half-written map.
        synchronized (params) {
            // An empty value cannot be stored: it always removes the key, so getParameter then
            // returns null.
            if (value == null || value.length() == 0) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    /**
     * 获取参数。
     * @param key 参数id。
     * @return 参数值，未设置时为null。
     */
    public String getParameter(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    /**
     * 取消当前会话：its results that have not been delivered yet are dropped.
     */
    public void cancel() {
        // The field is read once into a local so that the check and the call act on the same
        // session even if another thread replaces it in between.
        SessionRunner s = session;
        if (s != null) {
            s.cancel();
        }
    }

    /**
     * 是否有会话正在进行（结果尚未全部回调）。
     */
    public boolean isActive() {
        SessionRunner s = session;
        return s != null && s.isRunning();
    }

    /**
     * 销毁模块：cancels the session, then runs onDestroy.
     * @return onDestroy的结果。
     */
    public boolean destroy() {
        // Cancelling first means no callback of the old session is delivered while or after the
        // subclass frees its resources.
        cancel();
        return onDestroy();
    }

    /**
     * 子类释放自己资源的地方。
     * @return true：已销毁。
     */
    protected boolean onDestroy() {
        return true;
    }

    /**
     * 回调代理。<br>
     * Hands a session's callbacks on to the listener on the thread that made the proxy when that
     * thread has a Looper (an app's main thread), later, through its queue; on a thread without
     * one, at once on the session's thread. Once cancelled it drops whatever it has not delivered.
     */
    public static class ListenerProxy implements AudioListener {
        private final AudioListener listener;
        private final Handler handler;
        /**
         * Counts callbacks posted to the looper and not yet run. It stays at zero when there is no
         * handler, because those calls run at once.
         */
        private final AtomicInteger pending = new AtomicInteger();
        private volatile boolean cancelled;

        public ListenerProxy(AudioListener listener) {
            this.listener = listener;
            // The Looper is that of the constructing thread, so a proxy made on the main thread
            // delivers there, whatever thread the session later reports from.
            Looper looper = Looper.myLooper();
            this.handler = looper != null ? new Handler(looper) : null;
        }

        @Override
        public void onEvent(final int eventType, final Bundle params) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(eventType, params);
                }
            });
        }

        @Override
        public void onData(final byte[] data) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onData(data);
                }
            });
        }

        @Override
        public void onError(final SpeechError error) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }

        /**
         * 取消：callbacks not yet delivered are dropped, later ones are not passed on.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * @return true while a callback is waiting in the looper's queue.
         */
        public boolean hasPending() {
            return pending.get() > 0;
        }

        private void deliver(final Runnable call) {
            if (cancelled || listener == null) {
                return;
            }
            if (handler == null) {
                call.run();
                return;
            }
            // Incremented before posting so that hasPending is already true when deliver returns.
            // The finally below brings it back down even if the listener throws.
            pending.incrementAndGet();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again at run time, so a cancel that comes after posting still
                        // drops this queued callback.
                        if (!cancelled) {
                            call.run();
                        }
                    } finally {
                        pending.decrementAndGet();
                    }
                }
            });
        }
    }
}
