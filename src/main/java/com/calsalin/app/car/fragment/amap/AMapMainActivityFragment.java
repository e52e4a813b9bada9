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
 * The AMap tab host for AppUtils.currentDevice: device info, track and settings. The starting tab
 * comes from CarOnlineApp.startTab (0 info, 1 track, 3 settings). The AMap screens have no history
 * playback, so start tab 2 opens the host with no tab chosen, as any other index does.
 */
public class AMapMainActivityFragment extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup tabsGroup;
	private RadioButton deviceTab;
	private RadioButton trackTab;
	private RadioButton settingTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is already on its way back to the boot screen.
		if (!isRestored()) {
			setContentView(R.layout.amap_tabhost);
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
		settingTab = (RadioButton) findViewById(R.id.tab_rb_d);
		// Only device info is open for a missing device or state, or a device in state 3 or 4.
		boolean open = AppUtils.currentDevice != null && AppUtils.currentDevice.state != null
				&& AppUtils.currentDevice.state.getState() != 3
				&& AppUtils.currentDevice.state.getState() != 4;
		trackTab.setEnabled(open);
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
		case 3:
			settingTab.setChecked(true);
			replaceFragment(new AMapDeviceSettingFragment());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.tab_rb_a:
			replaceFragment(new AMapDeviceMsgFragment());
			break;
		case R.id.tab_rb_b:
			replaceFragment(new AMapTrackFragment());
			break;
		case R.id.tab_rb_d:
			replaceFragment(new AMapDeviceSettingFragment());
			break;
		default:
			break;
		}
	}

	/** Each switch builds a new fragment, so a tab keeps no state between visits. */
	private void replaceFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment)
				.disallowAddToBackStack().commitAllowingStateLoss();
	}
}
