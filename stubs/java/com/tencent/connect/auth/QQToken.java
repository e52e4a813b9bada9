/*
 * Stand-in for the QQ sign-in SDK's QQToken (QQ sign-in is a service of the vendor's; the
 * stand-in never signs anybody in). Names the app a request is for; it never carries a session.
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;

    /** Made by the stand-in Tencent. */
    public QQToken(String appId) {
        this.appId = appId;
    }
}
