/*
 * Stand-in for the QQ sign-in SDK's Tencent entry point (QQ sign-in is a service of the vendor's,
 * reached through the QQ app; not served here). It never signs anybody in: the session is never
 * valid, and login and handleLoginData answer the listener on the main looper, after the call
 * returns, with onError(UiError(-1, "QQ sign-in is not available", ...)), which the callers treat
 * as "not signed in". A token or open id the code sets makes no session and is not kept.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    static final int ERROR_NOT_AVAILABLE = -1;
    static final String NOT_AVAILABLE = "QQ sign-in is not available";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        fail(listener, "no QQ sign-in service on this device");
    }

    public void handleLoginData(Intent data, IUiListener listener) {
        fail(listener, "no sign-in data");
    }

    /**
     * Does nothing here, where the SDK's logout clears the instance's token and open id.
     */
    public void logout(Context context) {
    }

    /**
     * A fresh empty token each call, unlike the SDK's, which keeps one per instance.
     */
    public QQToken getQQToken() {
        return new QQToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
    }

    private void fail(final IUiListener listener, final String detail) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_NOT_AVAILABLE, NOT_AVAILABLE, detail));
            }
        });
    }
}
