/*
 * Stand-in for the Tencent search SDK's TencentSearch (the SDK is not served: its searches are the
 * vendor's cloud). A keyword search inside a box answers on the main looper, after the call
 * returns, with the places of the keyword that lie inside the box, from the shared table of places
 * around Shenzhen (com.calsalin.stubplaces.Places), nearest the middle of the box first, one page
 * (page 0 or 1 is the first); tel is "" for a place without a number. A keyword of no place, or a
 * box far from the places, finds nothing (onSuccess with no data); a search with no keyword or no
 * box answers onFailure with status 400. It can be subclassed, as the code does.
 */
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calsalin.stubplaces.Places;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;

import org.apache.http.Header;

import java.util.List;

public class TencentSearch {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
        this.context = context;
    }

    public void search(final SearchParam param, final HttpResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer(param, listener);
            }
        });
    }

    private void answer(SearchParam param, HttpResponseListener listener) {
        String keyword = param.getKeyword();
        SearchParam.Rectangle box = param.getBoundary();
        if (keyword == null || keyword.trim().isEmpty()) {
            listener.onFailure(400, new Header[0], "keyword is required",
                    new IllegalArgumentException("keyword is required"));
            return;
        }
        if (box == null || box.getSouthwest() == null) {
            listener.onFailure(400, new Header[0], "boundary is required",
                    new IllegalArgumentException("boundary is required"));
            return;
        }
        List<Places.Place> found = Places.inBox(keyword, box.getSouthwest().lat, box.getSouthwest().lng,
                box.getNortheast().lat, box.getNortheast().lng);
        int pageSize = param.getPageSize() > 0 ? param.getPageSize() : 10;
        int first = (Math.max(1, param.getPageIndex()) - 1) * pageSize;
        SearchResultObject result = new SearchResultObject();
        for (int n = first; n < found.size() && n < first + pageSize; n++) {
            Places.Place place = found.get(n);
            SearchResultObject.SearchResultData data = new SearchResultObject.SearchResultData();
            data.id = place.id;
            data.title = place.name;
            data.address = place.address;
            data.tel = place.phone == null ? "" : place.phone;
            data.location = new Location((float) place.lat, (float) place.lng);
            result.data.add(data);
        }
        listener.onSuccess(200, new Header[0], result);
    }
}
