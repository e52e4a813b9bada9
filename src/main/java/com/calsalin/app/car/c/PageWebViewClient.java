/*
 * Decides, per link, whether the WebView loads it itself or passes it to another app.
 */
package com.calsalin.app.car.c;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;
import android.webkit.WebView;

/**
 * Keeps the in-app pages' links inside the WebView; a link the WebView cannot load (tel:, mailto:,
 * market: and the like) is handed to the app that handles it.
 */
public class PageWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the link; a null url is also left to the WebView.
        if (url == null || url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Nothing handles it: the link does nothing.
        }
        // Returning true tells the WebView the link is handled, even when no app took it, so the
        // page stays where it is.
        return true;
    }
}
