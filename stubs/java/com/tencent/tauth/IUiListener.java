/*
 * Stand-in for the QQ sign-in SDK's IUiListener (QQ sign-in is a service of the vendor's; the
 * stand-in never signs anybody in). What the code implements to hear how a sign-in or a user-info
 * request ended.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
