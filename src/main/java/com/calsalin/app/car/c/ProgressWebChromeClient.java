/*
 * Closes a LoadingDialog once the page reports a title or reaches full progress, whichever comes
 * first, and passes every file-choice request from the page to FileChooserCallback. The three
 * openFileChooser overloads all end in the two-argument one, and onShowFileChooser adapts its
 * array callback onto that same path. The dialog reference is cleared after the first dismissal,
 * so later progress and title events leave it alone.
 */
package com.calsalin.app.car.c;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

//继承自 WebChromeClient 的子类，页面加载完成或收到 Title 时关闭加载对话框，并转发文件选择请求
public class ProgressWebChromeClient extends WebChromeClient {

    private FileChooserCallback fileChooserCallback;

    private LoadingDialog loadingDialog;

    public interface FileChooserCallback {
        void onFileChooser(ValueCallback<Uri> uploadFile, String acceptType);
    }

    public ProgressWebChromeClient(FileChooserCallback fileChooserCallback, LoadingDialog loadingDialog) {
        this.fileChooserCallback = fileChooserCallback;
        this.loadingDialog = loadingDialog;
    }


    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {

    	fileChooserCallback.onFileChooser(uploadFile, acceptType);
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // No accept type is known here, so an empty one is passed.
        openFileChooser(uploadFile, "");
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // The capture hint is dropped.
        openFileChooser(uploadFile, acceptType);
    }

    // Android 5.0 and later call this instead of openFileChooser; the one pick is handed back as
    // an array, or null when nothing was picked.
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
            }
        }, TextUtils.join(",", fileChooserParams.getAcceptTypes()));
        // Returning true tells the WebView that filePathCallback will be answered, which now rests
        // on FileChooserCallback calling the wrapped callback.
        return true;
    }

    //加载进度
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    	// Progress runs from 0 to 100, so this fires when loading completes.
    	if (newProgress >= 100) {
	    	if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					// Cleared only after a dismissal; if the dialog is not showing yet, the
					// reference is kept for a later event.
					loadingDialog = null;
				}
	    	}
    	}
        super.onProgressChanged(view, newProgress);
    }

    //获取网站的 Title
    @Override
    public void onReceivedTitle(WebView view, String title) {
    	if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
    	}
        super.onReceivedTitle(view, title);
    }

}
