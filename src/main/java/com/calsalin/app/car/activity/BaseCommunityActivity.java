/*
 * Base for screens with a shared header (back button, title, option text and option icon); each
 * instance starts its own DeviceService in onCreate and stops it in onDestroy. Subclasses supply
 * getLayoutId, and setContentView binds the header, then calls onViewsBound. onPause stores the
 * time and the activity in shared fields, which onResume uses to open the pattern lock screen.
 * Lifecycle events are also reported to ActivityStateManager and to analytics.
 */
package com.calsalin.app.car.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseCommunityActivity extends FragmentActivity implements View.OnClickListener, DeviceService.FenceCallback {
    /**
     * Static, so it is shared by every subclass; only the instance that paused last can trigger
     * the lock when it resumes.
     */
    private static Activity lastPausedActivity;
    private long lastPauseTime;
    private final int stateFlag = 2; 
    protected Context appContext;
    protected Activity activity;
	protected ImageView backButton;
	protected TextView titleView, optionView;
	protected ImageView optionIcon;
    protected DeviceService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        activity = this;
		ActivityStateManager.register(this);
        // Creates and starts the DeviceService, whose callbacks come back to onServiceReady and
        // onResult.
        onListEmpty();
        setContentView(getLayoutId());
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		ActivityStateManager.resume(this);
        MobclickAgent.onResume(this);
        int sock = PrefUtils.getInt("sock", 0);
        long current = System.currentTimeMillis();
        // show the pattern lock when returning to the app after more than two seconds
        if (lastPausedActivity == this && (current - lastPauseTime > 2000) && needsPatternLock()) {
            // The lock shows only when the toggle preference is on. A stored sock value of 11100
            // instead resets and removes the preference, skipping the lock this once.
            if (PrefUtils.getBoolean("pattern_lock_toggle", false)) {
                if (sock == 11100) {
                    PrefUtils.putInt("sock", 0);
                    PrefUtils.remove("sock");
                } else {
                    Intent intent = new Intent(BaseCommunityActivity.this, ShowPatternPswdActivity.class);
                    // REORDER_TO_FRONT brings an existing lock activity in the task forward
                    // instead of starting a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("come_from", "base");
                    startActivity(intent);
                }
            }
        }
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        lastPauseTime = System.currentTimeMillis();
        lastPausedActivity = this;
    }
    
    @Override
    protected void onStop() {
        ActivityStateManager.markStopped(this);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	ActivityStateManager.remove(this);
        super.onDestroy();
        // Runs after super.onDestroy, so the service outlives the base teardown briefly.
        service.stop();
    }
    
    protected abstract int getLayoutId();
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		bindHeader();
	}
	
    @Override
    public void onClick(View v) {
        int id = v.getId();
		switch (id) {
		case R.id.header_back:
			goBack();
			break;
		case R.id.header_option:
		case R.id.header_option_icon:
			onOptionClick();
			break;
		default:
			break;
		}
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public void onResult(int startId, Result result) {
    }

    private void onListEmpty() {
        service = new DeviceService(getApplicationContext(), this);
        service.start();
    }

    /**
     * Uses toString, which by default begins with the class name. For example, an instance whose
     * string starts with LoginActivity returns false and never shows the lock.
     */
    private boolean needsPatternLock() {
        String name = toString();
        return !name.contains("SplashActivity") && !name.contains("MoreActivity") && !name.contains("LoginActivity");
    }

    /**
     * 绑定顶部view
     */
    protected void bindHeader() {
    	backButton = (ImageView) findViewById(R.id.header_back);
    	titleView = (TextView) findViewById(R.id.header_title);
    	optionView = (TextView) findViewById(R.id.header_option);
		optionIcon = (ImageView) findViewById(R.id.header_option_icon);
    	backButton.setOnClickListener(this);
    	optionView.setOnClickListener(this);
    	optionIcon.setOnClickListener(this);
    	onViewsBound();
    }

	protected void onViewsBound() {
	}

    protected void goBack() {
    	finish();
    }
    
    protected void onOptionClick() {
    }

    protected void onLoaded() {
    }

    protected void onDataReady() {
    }
}
