/*
 * Downloads an update apk on a worker thread, then hands it to the system installer on the main
 * thread. download guards against overlapping runs with the shared CarOnlineApp.isUpdating flag.
 * fetch streams the URL into a fixed file name, and install opens an ACTION_VIEW intent for that
 * file. The flag is cleared on the main thread before install, whatever the outcome.
 */
package com.calsalin.app.car.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载新版本 apk，下载完后打开安装界面。同一时间只下载一次（CarOnlineApp.isUpdating）。
 */
public class UpdateHelper {

	private static final String TAG = "UpdateHelper";
	private static final String APK_NAME = "update.apk";

	/**
	 * @param silent true 时静默下载（Wi-Fi 下），不弹任何提示；false 时提示开始下载和下载失败
	 */
	public static void download(Context context, final GarroriaUpdateInfo info, final boolean silent) {
		// An empty URL, or a download already under way, returns at once; even a non-silent call
		// then shows no message.
		if (info == null || TextUtils.isEmpty(info.url) || CarOnlineApp.isUpdating) {
			return;
		}
		CarOnlineApp.isUpdating = true;
		// The application context is kept so that the worker thread and the later toasts hold no
		// activity.
		final Context app = context.getApplicationContext();
		// Results are posted to the main looper, where the toasts and startActivity run.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (!silent) {
			Toast.makeText(app, R.string.status_downloading, Toast.LENGTH_SHORT).show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File apk = fetch(app, info.url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The flag is cleared whether the download worked or not, so a later call
						// can start again.
						CarOnlineApp.isUpdating = false;
						if (apk != null) {
							install(app, apk);
						} else if (!silent) {
							Toast.makeText(app, R.string.update_fail, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}, TAG).start();
	}

	/** 下载到外部 files/Download 目录（不可用时为缓存目录）；失败时返回 null */
	private static File fetch(Context context, String url) {
		// getExternalFilesDir returns null when external storage is unavailable, which is why the
		// cache directory is the fallback.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		// The file name is the same every time, so a new download overwrites the previous apk.
		File apk = new File(dir, APK_NAME);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as a failure, including a redirect that
			// HttpURLConnection did not follow.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// 安装程序在另一个进程里读这个文件
			apk.setReadable(true, false);
			return apk;
		} catch (IOException e) {
			Log.w(TAG, "download " + url + " failed", e);
			// A partial file left by a broken transfer is deleted, so it can never be installed.
			apk.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void install(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// This flag is needed because the context is the application's, not an activity's.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no installer for " + apk, e);
		}
	}
}
