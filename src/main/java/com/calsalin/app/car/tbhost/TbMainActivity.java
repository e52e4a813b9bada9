/*
 * Builds four tabs in a fixed order, each backed by its own activity: details, track, history and
 * settings. It then publishes the tab bar through TbHostBar, disables every tab except details
 * unless the current device is in a usable state, and finally selects CarOnlineApp.startTab.
 * startTab and the history fragment's isOpenedFromMap both compare against these indexes, so
 * reordering the addTab calls changes what they mean.
 */
package com.calsalin.app.car.tbhost;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.GTrackActivity;

/**
 * The Google map provider's tab host for the device in AppUtils.currentDevice: details, track,
 * history playback and settings, each an activity in its own tab. It opens on
 * CarOnlineApp.startTab (0 details, 1 track, 2 history, 3 settings).
 */
@SuppressWarnings("deprecation")
public class TbMainActivity extends TabActivity {

    /** The open host's tab bar, or null; the track screen hides it for full screen. */
    public static View getTabBar() {
        // This reads through TbHostBar, so it returns the bar of whichever host attached last, not
        // necessarily this instance.
        return TbHostBar.getBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tb_main);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("info").setIndicator(getString(R.string.detail))
                .setContent(new Intent(this, TabHostMsgActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("track").setIndicator(getString(R.string.tab_track))
                .setContent(new Intent(this, GTrackActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("history").setIndicator(getString(R.string.tab_history))
                .setContent(new Intent(this, TabHostHistoryActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("setting").setIndicator(getString(R.string.setting))
                .setContent(new Intent(this, TabHostSettingActivity.class)));
        TabWidget tabBar = getTabWidget();
        // The bar is attached on every creation, so TbHostBar always follows the newest host.
        TbHostBar.attach(tabBar);
        // As on the other providers' hosts, a device without a state, or in state 3 or 4, has
        // only its details tab.
        boolean enabled = AppUtils.currentDevice != null && AppUtils.currentDevice.state != null
                && AppUtils.currentDevice.state.getState() != 3 && AppUtils.currentDevice.state.getState() != 4;
        // The loop starts at 1 so the details tab stays enabled. For example, a device whose state
        // reports 3 gets its track, history and settings tabs disabled.
        for (int i = 1; i < tabBar.getTabCount(); i++) {
            tabBar.getChildTabViewAt(i).setEnabled(enabled);
        }
        // This runs after all four tabs exist, because the index refers to them.
        tabHost.setCurrentTab(CarOnlineApp.startTab);
    }
}
