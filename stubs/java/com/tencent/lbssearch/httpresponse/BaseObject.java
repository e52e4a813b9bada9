/*
 * Stand-in for the Tencent search SDK's BaseObject (the SDK is not served: its searches are the
 * vendor's cloud). The common type of the answers TencentSearch hands to HttpResponseListener.
 */
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
