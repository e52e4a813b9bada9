/*
 * Hosts the four AMap tabs for the current device in one activity and swaps a fresh fragment into
 * R.id.content on each switch. onCreate sets sHistoryMode from CarOnlineApp.startTab, enables or
 * disables the tabs from the device state, selects the starting tab and only then binds the change
 * listener. sHistoryMode is static, so AMapHistoryFragment reads it directly, and every path away
 * from the history tab or out of the activity resets it.
 */
package com.calsalin.app.car.fragment.amap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.tbhost.TbHostBar;
import com.calsalin.app.framework.app.BaseActivity;

/**
 * The AMap tab host for AppUtils.currentDevice: device info, track, history playback and settings.
 * The starting tab comes from CarOnlineApp.startTab (0 info, 1 track, 2 history, 3 settings).
 */
public class AMapMainActivityFragment extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Set when the host opens on the history tab, which then shows today's track at once; cleared
	 * on any other tab and in onDestroy.
	 */
	public static boolean sHistoryMode = false;

	private RadioGroup tabsGroup;
	private RadioButton deviceTab;
	private RadioButton trackTab;
	private RadioButton historyTab;
	private RadioButton settingTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is already on its way back to the boot screen.
		if (!isRestored()) {
			setContentView(R.layout.amap_tabhost);
			sHistoryMode = CarOnlineApp.startTab == 2;
			initTabs();
			// Selected before the listener is bound, so setChecked does not replace the content
			// a second time.
			selectTab(CarOnlineApp.startTab);
			tabsGroup.setOnCheckedChangeListener(this);
		}
	}

	private void initTabs() {
		tabsGroup = (RadioGroup) findViewById(R.id.tabs_rg);
		TbHostBar.attach(tabsGroup);
		deviceTab = (RadioButton) findViewById(R.id.tab_rb_a);
		trackTab = (RadioButton) findViewById(R.id.tab_rb_b);
		historyTab = (RadioButton) findViewById(R.id.tab_rb_c);
		settingTab = (RadioButton) findViewById(R.id.tab_rb_d);
		// Only device info is open for a missing device or state, or a device in state 3 or 4.
		boolean open = AppUtils.currentDevice != null && AppUtils.currentDevice.state != null
				&& AppUtils.currentDevice.state.getState() != 3
				&& AppUtils.currentDevice.state.getState() != 4;
		// A disabled tab cannot be tapped, but selectTab can still check it from startTab.
		trackTab.setEnabled(open);
		historyTab.setEnabled(open);
		settingTab.setEnabled(open);
	}

	private void selectTab(int tab) {
		switch (tab) {
		case 0:
			deviceTab.setChecked(true);
			replaceFragment(new AMapDeviceMsgFragment());
			break;
		case 1:
			trackTab.setChecked(true);
			replaceFragment(new AMapTrackFragment());
			break;
		case 2:
			historyTab.setChecked(true);
			replaceFragment(new AMapHistoryFragment());
			break;
		case 3:
			settingTab.setChecked(true);
			replaceFragment(new AMapDeviceSettingFragment());
			break;
		// A startTab outside 0 to 3 checks no tab and leaves the content empty.
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.tab_rb_a:
			sHistoryMode = false;
			replaceFragment(new AMapDeviceMsgFragment());
			break;
		case R.id.tab_rb_b:
			sHistoryMode = false;
			replaceFragment(new AMapTrackFragment());
			break;
		case R.id.tab_rb_c:
			// sHistoryMode is left as it is, so coming back to history after another tab, which
			// cleared it, does not load today's track at once.
			replaceFragment(new AMapHistoryFragment());
			break;
		case R.id.tab_rb_d:
			sHistoryMode = false;
			replaceFragment(new AMapDeviceSettingFragment());
			break;
		default:
			break;
		}
	}

	/** Each switch builds a new fragment, so a tab keeps no state between visits. */
	private void replaceFragment(Fragment fragment) {
		// Nothing goes on the back stack, so Back leaves the activity instead of stepping through
		// tabs; commitAllowingStateLoss lets a switch go through even after the state has been
		// saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment)
				.disallowAddToBackStack().commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is static and outlives the activity, so it is cleared here.
		sHistoryMode = false;
	}
}
