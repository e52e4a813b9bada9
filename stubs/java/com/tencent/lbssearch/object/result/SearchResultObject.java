/*
 * Stand-in for the Tencent search SDK's SearchResultObject (the SDK is not served: its searches
 * are the vendor's cloud). One page of places found; filled by the stand-in TencentSearch.
 */
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.ArrayList;
import java.util.List;

public class SearchResultObject extends BaseObject {
    public List<SearchResultData> data = new ArrayList<SearchResultData>();

    public static class SearchResultData {
        public String id;
        public String title;
        public String address;
        public String tel;
        public Location location;
    }
}
