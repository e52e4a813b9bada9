/*
 * Shows an advertisement page in a WebView whose title bar follows the page title, and decides
 * where to go when the user leaves. The Adver object and start_program arrive as intent extras,
 * and the page loads only when the ad's URL is present and valid. Leaving a launch-type ad through
 * the back button or back key starts LoginActivity, with the first saved account and its decrypted
 * password filled in when both are non-empty. WebView timers follow the activity's resume and
 * pause, and the WebView is destroyed when the window detaches.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.c.ProgressWebChromeClient;
import com.calsalin.app.framework.util.DesCipher;
import com.calsalin.app.framework.util.StringUtils;

import java.util.ArrayList;

public class AdverActivity extends BaseWebViewActivity {
	private TextView titleView;
	private ImageButton backButton;
	private boolean startedFromProgram;
	private Adver adver;
	private ArrayList<AccountInfo> savedAccounts;
	private DesCipher cipher;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_adver);

		backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipAdver();
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		titleView = (TextView) findViewById(R.id.title_text);

		initWebView();

		// The loading dialog from the base class is handed to the chrome client, and each received
		// page title replaces the title bar text.
		webView.setWebChromeClient(new ProgressWebChromeClient(this, loadingDialog) {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleView.setText(title);
				System.out.println("webView测试++   " + title);
			}
		});

		Intent intent = getIntent();
		startedFromProgram = intent.getBooleanExtra("start_program", false);
		adver = (Adver) intent.getSerializableExtra("adver");

		// No URL is loaded when the ad is missing or its URL is empty or invalid, so the page
		// stays blank.
		if (adver != null && !StringUtils.isEmpty(adver.adverJpumpUrl) && !StringUtils.isInvalidUrl(adver.adverJpumpUrl)) {
			webView.loadUrl(adver.adverJpumpUrl);
		}
		if (adver != null) {
			System.out.println("AdverActivity----JpumpUrl=" + adver.adverJpumpUrl);
		}
	}

	/**
	 * Always starts LoginActivity with fromBoot true. Credentials are added only when a saved
	 * account exists and both its name and its decrypted password are non-empty; otherwise the
	 * login screen opens empty.
	 */
	private void ensureCacheDir() {
		cipher = new DesCipher();
		savedAccounts = new ArrayList<AccountInfo>();
		savedAccounts.addAll(CarOnlineApp.accountStore.getAccounts());
		// log in with the most recently saved account, if there is one
		if (savedAccounts != null && savedAccounts.size() > 0) {
			// Index 0 of the saved list is the only account used.
			String account = savedAccounts.get(0).accountName;
			String password = cipher.decrypt("YOUR_ACCOUNT_CIPHER_KEY", savedAccounts.get(0).password);
			if (!StringUtils.isEmpty(account) && !StringUtils.isEmpty(password)) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("account", account);
				intent.putExtra("password", password);
				intent.putExtra("fromBoot", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("fromBoot", true);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("fromBoot", true);
			startActivity(intent);
		}
	}

	private void skipAdver() {
		// Only launch ads go on to the login screen; any other ad just closes.
		if (adver != null && adver.adverType == Adver.AdType.AdTypeLaunch) {
			ensureCacheDir();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		skipAdver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			// resumeTimers and pauseTimers act on every WebView in the process, not only this one.
			webView.resumeTimers();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.pauseTimers();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (webView != null) {
			// Releases the WebView once the window detaches.
			webView.destroy();
		}
	}
}
