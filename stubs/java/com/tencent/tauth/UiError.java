/*
 * Stand-in for the QQ sign-in SDK's UiError (QQ sign-in is a service of the vendor's; the
 * stand-in never signs anybody in). Why a sign-in or user-info request failed.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
