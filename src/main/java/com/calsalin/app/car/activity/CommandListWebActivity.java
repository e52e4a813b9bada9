/*
 * Shows a device's command list as a web page inside a WebView. The Device comes from the "DEVICE"
 * extra and an online/offline string from "OnOffLine". These, together with the app's account,
 * access token and version name, are passed to CarOnlineApi.getCommandListUrl to build the URL.
 * onCreate configures the WebView (JavaScript, DOM storage, cache-first loading, and a zoom
 * density chosen from the screen dpi) before calling loadUrl. onDestroy detaches and destroys the
 * WebView.
 */
package com.calsalin.app.car.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.FileNameUtils;
import com.calsalin.app.framework.util.StringUtils;

public class CommandListWebActivity extends BaseActivity {
	private WebView webView;
	private TextView titleView;
	private TextView subtitleView;
	private ImageButton leftButton;

	private LinearLayout rootLayout;
 
	private Device device;
	/**
	 * Defaults to "en"; only initLanguage changes it, copying CarOnlineApp.language.
	 */
	private String language = "en";
	/**
	 * Replaced in onCreate by the "OnOffLine" extra, which is null when the caller does not set
	 * it.
	 */
	private String onOffLine = "false";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!isRestored()) {
			setContentView(R.layout.activity_command_list_web);
			// Keeps the keyboard hidden at start and resizes the window when it opens, so inputs
			// in the page stay visible.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// The caller must supply a "DEVICE" extra, because device is dereferenced right below
			// for the title.
			this.device = (Device) getIntent().getSerializableExtra("DEVICE");
			this.onOffLine = getIntent().getStringExtra("OnOffLine");
			titleView = (TextView) findViewById(R.id.title_text);
			// The title is the command label followed by the device type in parentheses; for
			// example, label "Commands" and type "X1" give "Commands(X1)".
			titleView.setText(String.format("%1$s(%2$s)",
					getString(R.string.device_command), this.device.dev_type));
			leftButton = (ImageButton) findViewById(R.id.left_button);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.icon_back);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}

			});

			webView = (WebView) findViewById(R.id.webview);
			String versionName = StringUtils.getVersionName(this);
			String url = CarOnlineApi.getCommandListUrl(this.device.imei,
					this.device.name, this.device.dev_type,
					this.onOffLine, CarOnlineApp.account,
					CarOnlineApp.token.access_token, versionName);
			// The page starts at 80 percent scale.
			webView.setInitialScale(80);
			webView.setScrollbarFadingEnabled(true);
			webView.setWebViewClient(new CommandWebViewClient());
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			@SuppressWarnings("deprecation")
			WebSettings settings = webView.getSettings();
			settings.setBuiltInZoomControls(false);
			settings.setSupportZoom(false);
			// Picks the zoom density from dpi: 120 gives CLOSE, 160 MEDIUM and 240 FAR, and any
			// other value, such as 320, keeps the MEDIUM default.
			int w = getResources().getDisplayMetrics().densityDpi;
			WebSettings.ZoomDensity zd = WebSettings.ZoomDensity.MEDIUM;
			switch (w) {
			case 120:
				zd = WebSettings.ZoomDensity.CLOSE;
				break;
			case 160:
				zd = WebSettings.ZoomDensity.MEDIUM;
				break;
			case 240:
				zd = WebSettings.ZoomDensity.FAR;
				break;
			}
			settings.setDefaultZoom(zd);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			// Uses cached content when it exists, even if stale, and goes to the network only when
			// nothing is cached.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
				}

			});

			rootLayout = (LinearLayout) findViewById(R.id.root_layout);
				rootLayout
						.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {

									@Override
									public void onGlobalLayout() {
										// Measures how far the layout has shrunk below the root
										// view height; 100 px is the threshold this check compares
										// against.
										int heightDiff = rootLayout
												.getRootView().getHeight()
												- rootLayout.getHeight();
										if (heightDiff > 100) {

										} else {

										}
									}
								});

			// Loading starts only after every setting and client is attached, so the first page
			// uses them.
			webView.loadUrl(url);
		}
	}

	private void initLanguage() {
		this.language = CarOnlineApp.language;

	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			if (webView != null) {
				// The WebView is removed from its parent before destroy, and the try block keeps
				// any failure here from crashing the teardown.
				ViewGroup parent = (ViewGroup) webView.getParent();
				if (parent != null) {
					parent.removeView(webView);
				}
				webView.destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// destroy may run both here and in onDestroy, whichever is reached while webView is set.
		if (webView != null) {
			webView.destroy();
		}
	}

	/**
	 * Every override only calls its superclass, so pages load with the default WebViewClient
	 * behaviour, and links stay inside this WebView.
	 */
	class CommandWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

	}

}
