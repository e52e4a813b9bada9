/*
 * Shows one toggle for alarm push. It is read from preferences when the screen is created and
 * written back on every change, so the preference and the static flag always agree after a click.
 * The back button only finishes the screen.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

/**
 * The alarm settings of the settings screen: whether alarms are pushed to this phone, kept in the
 * preference ALARM_PUSH_KEY (on unless turned off) and in CarOnlineApp.isPushEnabled.
 */
public class AlarmSettingActivity extends BaseActivity implements View.OnClickListener {

    public static final String ALARM_PUSH_KEY = "alarm_push";

    private ImageButton leftButton;
    private ToggleButton pushToggle;
    private View pushItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestored() is true, no layout is set and no listeners are created.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_alarm_setting);
        // Runs before the preference is first read below.
        PrefUtils.init(this);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.alarm_setting);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);

        CarOnlineApp.isPushEnabled = PrefUtils.getBoolean(ALARM_PUSH_KEY, true);
        pushToggle = (ToggleButton) findViewById(R.id.toggleAlarmPush);
        pushToggle.setChecked(CarOnlineApp.isPushEnabled);
        pushToggle.setOnClickListener(this);
        pushItem = findViewById(R.id.rl_alarm_push);
        pushItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            finish();
            return;
        }
        // A click on the toggle has already flipped it; a click on its row flips it here.
        if (v == pushItem) {
            pushToggle.setChecked(!pushToggle.isChecked());
        }
        if (v == pushItem || v == pushToggle) {
            // The flag is taken from the toggle after any flip, so a click on either view stores
            // the state now shown.
            CarOnlineApp.isPushEnabled = pushToggle.isChecked();
            PrefUtils.putBoolean(ALARM_PUSH_KEY, CarOnlineApp.isPushEnabled);
        }
    }
}
