/*
 * Stand-in for the QQ sign-in SDK's QQToken (QQ sign-in is a service of the vendor's; the
 * stand-in never signs anybody in). It never carries a session.
 */
package com.tencent.connect.auth;

public class QQToken {
    /** Made by the stand-in Tencent. */
    public QQToken() {
    }
}
