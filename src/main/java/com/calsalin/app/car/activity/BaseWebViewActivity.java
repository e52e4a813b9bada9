/*
 * Base for web screens. initWebView sets up a WebView that a subclass has assigned, with a loading
 * dialog, page and chrome clients, a zoom density based on screen density, and JavaScript, DOM
 * storage and database support. A page file input goes through onFileChooser, which launches a
 * chooser intent; onActivityResult then returns the chosen file to the page as a file Uri, or
 * null. onDestroy hides the view at once and destroys it three seconds later.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calsalin.app.car.c.FileChooserUtil;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.car.c.PageWebViewClient;
import com.calsalin.app.car.c.ProgressWebChromeClient;
import com.calsalin.app.framework.app.BaseActivity;

import java.io.File;

public class BaseWebViewActivity extends BaseActivity implements ProgressWebChromeClient.FileChooserCallback {
	protected static final int REQUEST_FILE_CHOOSER = 0;
	protected WebView webView;
	protected LoadingDialog loadingDialog;
	/**
	 * Held from onFileChooser until onActivityResult answers the page's file request.
	 */
	protected ValueCallback<Uri> filePathCallback;
	/**
	 * Kept because getResultPath needs the intent that launched the chooser as well as the
	 * returned one.
	 */
	protected Intent chooserIntent;
	
    @Override
	protected void onDestroy() {
    	try {
    		super.onDestroy();
    		webView.setVisibility(View.GONE);
        	 
        	// Destruction is delayed by 3000 ms on a Handler of the current thread, and any error
        	// from destroy is swallowed.
        	new Handler().postDelayed(new Runnable() {  
        		public void run() {
        			if (webView != null) {
        				try {
        					webView.destroy();
        					webView = null;
        				} catch (Exception e) {
        				}
        			} 
        		}
            }, 3000);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	} 
    
    /**
     * webView must already be assigned before this is called.
     */
    public void initWebView() {
    	// The dialog times out after 30 * 1000 = 30000 ms; both listener callbacks do nothing.
    	loadingDialog = LoadingDialog.create(this, "", "加载中", true, 30 * 1000, new LoadingDialog.OnDialogCancelListener() {
			@Override
			public void onTimeout(DialogInterface dialog) {

			}
			
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		webView.setInitialScale(80);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new ProgressWebChromeClient(this, loadingDialog));
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		int density = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        // High density maps to FAR, medium to MEDIUM and low to CLOSE; any other density, such as
        // 320 dpi, keeps MEDIUM.
        switch (density) {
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
        System.out.println("zoomDensity = = " + zoomDensity);
        webSettings.setDefaultZoom(zoomDensity);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Pages are always loaded from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Creates the chooser's cache directory before any file is picked.
        ensureCacheDir();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// A cancelled or failed pick answers null, so the page is not left waiting for a file.
		if (resultCode != RESULT_OK) {
			if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}
			return;
		}
		switch (requestCode) {
			case REQUEST_FILE_CHOOSER:
				try {
					if (filePathCallback != null) {
						String fp = FileChooserUtil.getResultPath(this, chooserIntent, intent);
						// A path that is missing or does not exist is answered with null, so the
						// page's file input can ask again.
						if (!TextUtils.isEmpty(fp) && new File(fp).exists()) {
							Uri fu = Uri.fromFile(new File(fp));
							filePathCallback.onReceiveValue(fu);
						} else {
							filePathCallback.onReceiveValue(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
    
    @Override
	public void onFileChooser(ValueCallback<Uri> fcb, String acceptType) {
		filePathCallback = fcb;
		chooserIntent = FileChooserUtil.createChooserIntent();
		startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
	}
    
    private void ensureCacheDir() {
    	String fp = FileChooserUtil.getCacheDirPath();
		File fd = new File(fp);
		// mkdirs also creates any missing parent directories, and its result is not checked.
		if (!fd.exists()) {
			fd.mkdirs();
		}
    }
}
