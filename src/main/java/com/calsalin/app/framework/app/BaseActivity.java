/*
 * Base for the app's activities. Through its lifecycle each one registers with
 * ActivityStateManager, applies the saved language choice, reports resume and pause to
 * MobclickAgent, and may show a pattern-lock screen when it returns to the foreground. Created
 * with a saved-state bundle, it treats the start as a restore: it launches BootActivity and
 * finishes every tracked activity. The static fields lastPauseTime and foregroundActivity are
 * shared by all instances, so onResume can see how long ago the last pause happened and which
 * activity it was.
 */
package com.calsalin.app.framework.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.activity.BootActivity;
import com.calsalin.app.car.activity.ShowPatternPswdActivity;
import com.calsalin.app.framework.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UpdateConfig;

import java.util.Locale;

public class BaseActivity extends FragmentActivity {

	private boolean restored;
	private final int mode = 2;
	public static final CarOnlineApp app = CarOnlineApp.getInstance();

	private static final String TAG = "BaseActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateConfig.setDebug(true);
		ActivityStateManager.register(this);

		// Index 0 leaves the system locale untouched; any other value goes through setLanguage.
		if (CarOnlineApp.langIndex != 0) {
			setLanguage(getApplicationContext(), CarOnlineApp.langIndex);
		}

		restored = false;
		if (savedInstanceState != null) {
			// 进程被系统杀死后重新开启，此时重新定向至启动界面，并关闭所有activity
			restored = true;
			Intent i = new Intent(this, BootActivity.class);
			i.putExtra("start_program", true);
			startActivity(i);
			finish();
			// register already ran above, so finishAll also reaches this activity and clears the
			// shared AppUtils collections.
			ActivityStateManager.finishAll();
		}

	}

	/**
	 * Changes the application Resources configuration in place. Indices 1 to 5 pick a locale, for
	 * example 4 sets Locale.ENGLISH. For 0 or any other value the configuration is pushed back
	 * unchanged. Locale.forLanguageTag needs API 21, hence the TargetApi annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setLanguage(Context context, int index) {
		Configuration config = context.getResources().getConfiguration();
		switch (index) {
		case 0:
			break;
		case 1:
			config.locale = Locale.forLanguageTag("zh-CN");
			break;
		case 2:
			config.locale = Locale.forLanguageTag("zh-TW");
			break;
		case 3:
			config.locale = Locale.forLanguageTag("zh-HK");
			break;
		case 4:
			config.locale = Locale.ENGLISH;
			break;
		case 5:
			config.locale = Locale.forLanguageTag("ru");
			break;
		default:
			break;
		}
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	protected boolean isRestored() {
		return restored;
	}

	protected void onResume() {
		super.onResume();
		ActivityStateManager.resume(this);
		MobclickAgent.onResume(this);

		// A stored value of 11100 acts as a one-time pass: when the lock would otherwise show, the
		// value is cleared and the lock is skipped once.
		int sock = PrefUtils.getInt("sock", 0);
		// Example: this instance paused at t and resumed at t+2500 ms, so the lock is checked. If
		// another activity paused in between, foregroundActivity no longer equals this and the
		// lock is not checked.
		long now_time = System.currentTimeMillis();
		// 同一界面切回前台超过2秒且开启了图案锁时，显示图案锁界面
		if (foregroundActivity == this && now_time - lastPauseTime > 2000
				&& isPatternLockAllowed()
				&& PrefUtils.getBoolean("pattern_lock_toggle", false)) {
			if (sock == 11100) {
				PrefUtils.putInt("sock", 0);
				PrefUtils.remove("sock");
			} else {
				Intent intent = new Intent(this, ShowPatternPswdActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("come_from", "base");
				BaseActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * Matches by substring of toString(), whose default output begins with the class name. Any
	 * activity whose class name contains one of the three words is excluded.
	 */
	public boolean isPatternLockAllowed() {
		String contextStr = toString();
		return !contextStr.contains("SplashActivity")
				&& !contextStr.contains("MoreActivity")
				&& !contextStr.contains("LoginActivity");
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Because both fields are static, the next activity to resume sees this pause time and
		// this instance.
		lastPauseTime = System.currentTimeMillis();
		foregroundActivity = this;
	}

	protected void onDestroy() {
		// The entry is removed before super.onDestroy runs, so getState reports REMOVE from then
		// on.
		ActivityStateManager.remove(this);
		super.onDestroy();
	}

	protected void onStop() {
		ActivityStateManager.markStopped(this);
		super.onStop();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private static long lastPauseTime;
	private static Activity foregroundActivity;

}
