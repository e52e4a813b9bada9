/*
 * Stand-in for the QQ sign-in SDK's UserInfo (QQ sign-in is a service of the vendor's; the
 * stand-in never signs anybody in). It never gets a user's info: getUserInfo answers on the main
 * looper, after the call returns, with onError(UiError(-1, "QQ sign-in is not available", ...)).
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ sign-in is not available", "nobody is signed in"));
            }
        });
    }
}
