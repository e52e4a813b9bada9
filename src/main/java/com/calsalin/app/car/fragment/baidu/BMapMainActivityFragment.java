/*
 * Hosts a four-tab bar for device info, live track, history and device settings, and puts a newly
 * created fragment into the content area each time a tab is picked. The starting tab comes from
 * CarOnlineApp.startTab. Tabs other than device info are disabled unless a current device with a
 * usable state exists. The static sMapMode flag is set when the start tab is 2 and cleared by the
 * other tabs and on destroy.
 */
package com.calsalin.app.car.fragment.baidu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.tbhost.TbHostBar;
import com.calsalin.app.framework.app.BaseActivity;

public class BMapMainActivityFragment extends BaseActivity implements OnCheckedChangeListener {

	public static final String TAG8 = BMapMainActivityFragment.class.getSimpleName();

	public FragmentManager fragmentManager;

	/**
	 * Static, so it is shared by every instance; the history tab leaves it unchanged.
	 */
	public static boolean sMapMode = false;

	private RadioGroup tabsGroup;
	private RadioButton deviceTab;
	private RadioButton trackTab;
	private RadioButton historyTab;
	private RadioButton settingTab;

	private Fragment deviceFragment;
	private Fragment trackFragment;
	private Fragment historyFragment;
	private Fragment settingFragment;
	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and tab setup run only when isRestored() is false; otherwise no content view is
		// set here.
		if (!isRestored()) {
			setContentView(R.layout.bmap_tabhost);
			if (CarOnlineApp.startTab == 2) {
				sMapMode = true;
			}
			// initTabs must run first because selectTab checks the radio buttons it finds; the
			// listener is bound last so that checking the start tab does not fire onCheckedChanged
			// and add a second fragment.
			initTabs();
			initFragmentManager();
			bindTabListener();
		}
	}


	private void initTabs() {
		tabsGroup = (RadioGroup) findViewById(R.id.tabs_rg);
		TbHostBar.attach(tabsGroup);
		deviceTab = (RadioButton) findViewById(R.id.tab_rb_a);
		trackTab = (RadioButton) findViewById(R.id.tab_rb_b);
		historyTab = (RadioButton) findViewById(R.id.tab_rb_c);
		settingTab = (RadioButton) findViewById(R.id.tab_rb_d);
		// tabs other than device info are disabled for devices in state 3 or 4
		if(AppUtils.currentDevice!=null&&AppUtils.currentDevice.state!=null)
	{	if(AppUtils.currentDevice.state.getState() == 3|| AppUtils.currentDevice.state.getState() == 4){
			trackTab.setEnabled(false);
			historyTab.setEnabled(false);
			settingTab.setEnabled(false);
		}else{
			trackTab.setEnabled(true);
			historyTab.setEnabled(true);
			settingTab.setEnabled(true);
		}
	}else{
		// With no current device or no device state, the three tabs are disabled as well.
		trackTab.setEnabled(false);
		historyTab.setEnabled(false);
		settingTab.setEnabled(false);
	}
	}

	@SuppressLint("NewApi")
	private void initFragmentManager() {
		fragmentManager = getSupportFragmentManager();
		selectTab(CarOnlineApp.startTab);
	}

	/**
	 * Start tabs 0 to 3 map to the four tabs in order; any other value checks nothing and leaves
	 * the content area empty.
	 */
	private void selectTab(int tab) {
		Fragment fragment = null;
		switch (tab) {
		case 0:
			deviceTab.setChecked(true);
			fragment = new BMapDeviceMsgFragment();
			replaceFragment(fragment);
			break;
		case 1:
				trackTab.setChecked(true);
				fragment = new BMapTrackFragment();
				replaceFragment(fragment);
			break;
		case 2:
				historyTab.setChecked(true);
				fragment = new BMapHistoryFragment();
				replaceFragment(fragment);
			break;
		case 3:
			settingTab.setChecked(true);
			fragment = new BMapDeviceSettingFragment();
			replaceFragment(fragment);
			break;
		default:
			;
		}
	}

	private void bindTabListener() {
		tabsGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment fragment = null;
		switch (checkedId) {
		case R.id.tab_rb_a:
			sMapMode = false;
			fragment = new BMapDeviceMsgFragment();
			replaceFragment(fragment);
			break;
		case R.id.tab_rb_b:
		    sMapMode = false;
			fragment = new BMapTrackFragment();
			replaceFragment(fragment);
			break;
		case R.id.tab_rb_c:
			// Unlike the other tabs, history keeps sMapMode as it is, so a start on tab 2 stays in
			// map mode here.
			fragment = new BMapHistoryFragment();
			replaceFragment(fragment);
			break;
		case R.id.tab_rb_d:
			sMapMode = false;
			fragment = new BMapDeviceSettingFragment();
			replaceFragment(fragment);
			break;
		default:
			;
		}
	}

	/**
	 * replace drops whatever fragment was in the content area, so each tab switch rebuilds its
	 * screen from scratch; with no back stack, Back leaves the activity instead of returning to
	 * the previous tab. The commit is allowed after state is saved, at the cost of the change
	 * possibly being lost on restore.
	 */
	private void replaceFragment(Fragment fragment) {
		if (fragment != null) {
			fragmentManager.beginTransaction()
				.replace(R.id.content,fragment)
				.disallowAddToBackStack()
				.commitAllowingStateLoss();
		}
	}

	/**
	 * Showing or adding a fragment records it as currentFragment; hiding one does not change that
	 * field.
	 */
	private void showFragment(Fragment fragment) {
		if (fragment != null) {
			currentFragment = fragment;
			fragmentManager.beginTransaction().show(fragment)
					.commitAllowingStateLoss();
		}
	}

	private void hideFragment(Fragment fragment) {
		if (fragment != null) {
			fragmentManager.beginTransaction().hide(fragment)
					.commitAllowingStateLoss();
		}
	}

	private void addFragment(Fragment fragment) {
		if (fragment != null) {
			currentFragment = fragment;
			fragmentManager.beginTransaction()
					.add(R.id.content, fragment)
					.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static flag means a later instance starts in list mode unless its start tab
		// is 2.
		sMapMode = false;
	}
}
