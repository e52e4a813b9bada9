/*
 * Activity that shows the vehicle violation query web page in a WebView, under a title bar with a
 * back button that finishes the activity. onCreate builds the views and configures the WebView
 * only when isRestored() is false. PageLoadWebViewClient creates a loading dialog each time a page
 * starts and dismisses the current one when a page finishes. On destroy, the WebView is detached
 * from its parent and destroyed.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.car.c.LoadingDialog;

public class WeiZhangSearchActivity extends BaseActivity {
    private ImageButton backButton;
    private TextView titleText;
    private WebView webView;

    private LoadingDialog loadingDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestored() returns true, none of this runs and backButton, titleText and webView
        // stay null. The null checks in onDestroy and onDetachedFromWindow cover this case.
        if (!isRestored()) {
            // requestWindowFeature must come before setContentView, or Android throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_weizhang_search);

            backButton = (ImageButton) findViewById(R.id.left_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundResource(R.drawable.icon_back);
            backButton .setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WeiZhangSearchActivity.this.finish();
                }
            });
            webView = (WebView) findViewById(R.id.webview);
            titleText = (TextView) findViewById(R.id.title_text);
            titleText.setText("车辆违章查询");

            // Sets the initial page scale to 80 percent.
            webView.setInitialScale(80);
            webView.setScrollbarFadingEnabled(true);

            webView.setWebViewClient(new PageLoadWebViewClient());

            webView.getSettings().setDefaultTextEncodingName("UTF-8");

            WebSettings mSettings = webView.getSettings();
            mSettings.setBuiltInZoomControls(false);
            mSettings.setSupportZoom(false);

            // Maps screen density to a default zoom: high goes to FAR, medium to MEDIUM and low to
            // CLOSE. Any other density, such as xhdpi (320), keeps MEDIUM.
            int dpi = this.getResources().getDisplayMetrics().densityDpi;
            WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
            switch (dpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    zoomDensity = WebSettings.ZoomDensity.FAR;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    zoomDensity = WebSettings.ZoomDensity.CLOSE;
                    break;
            }

            mSettings.setDefaultZoom(zoomDensity);

            mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            mSettings.setUseWideViewPort(true);
            mSettings.setLoadWithOverviewMode(true);

            mSettings.setJavaScriptEnabled(true);

            mSettings.setAllowFileAccess(true);

            // Cached content is used whenever present, even if expired, and the network is used
            // only when nothing is cached.
            mSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            mSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            mSettings.setDomStorageEnabled(true);

            mSettings.setDatabaseEnabled(true);

            // The title callback only calls super, so titleText keeps the fixed text set above.
            webView.setWebChromeClient(new WebChromeClient() {
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });

            webView.loadUrl("http://www.traffic-tools.example/tool/wzcx.html");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (webView != null) {
                // The WebView is removed from its parent before destroy(), as WebView requires a
                // detached view. Any exception here, including from super.onDestroy(), is only
                // logged.
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }

                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
        }
    }

    class PageLoadWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Dismisses only a dialog that was created by onPageStarted and is still showing.
            if (WeiZhangSearchActivity.this.loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // A new dialog is made on every page start, including redirects, and it replaces the
            // previous reference. The cancel and timeout callbacks do nothing.
            loadingDialog = LoadingDialog.create(WeiZhangSearchActivity.this, "", "", true, 30000, new LoadingDialog.OnDialogCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }

                @Override
                public void onTimeout(DialogInterface dialog) {

                }
            });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default WebViewClient returns false here, so the WebView loads every link itself
            // rather than passing it to another app.
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }
}
