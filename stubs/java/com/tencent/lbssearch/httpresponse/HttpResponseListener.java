/*
 * Stand-in for the Tencent search SDK's HttpResponseListener (the SDK is not served: its searches
 * are the vendor's cloud). What the code implements to hear the answer of a TencentSearch.
 */
package com.tencent.lbssearch.httpresponse;

import org.apache.http.Header;

public interface HttpResponseListener {
    void onSuccess(int statusCode, Header[] headers, BaseObject object);

    void onFailure(int statusCode, Header[] headers, String response, Throwable error);
}
