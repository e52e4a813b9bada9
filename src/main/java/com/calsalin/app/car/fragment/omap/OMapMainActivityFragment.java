/*
 * Hosts the per-device tabs for info, track, history and settings, showing one fragment at a time
 * in R.id.content. When the activity is not restored, onCreate inflates the tab bar, enables or
 * disables tabs from the device state, selects the starting tab and only then installs the
 * checked-change listener. Each tab change builds a new fragment and replaces the container's
 * content. The static sHistoryMode is set only when the activity opens on the history tab;
 * choosing info, track or settings clears it, and onDestroy clears it too.
 */
package com.calsalin.app.car.fragment.omap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.tbhost.TbHostBar;
import com.calsalin.app.framework.app.BaseActivity;

/**
 * The tab host for a single device. The starting tab comes from CarOnlineApp.startTab, which
 * DeviceInfoWindow.openTab sets: 0 for info, 1 for track, 2 for history and 3 for settings.
 */
public class OMapMainActivityFragment extends BaseActivity implements RadioGroup.OnCheckedChangeListener{

    public static final String TAG9 = OMapMainActivityFragment.class.getSimpleName();
    /**
     * 查询轨迹历史点charts
     */
    public static boolean sHistoryMode = false;
    private RadioGroup tabGroup;
    private RadioButton tabDeviceRb;
    private RadioButton tabTrackRb;
    private RadioButton tabHistoryRb;
    private RadioButton tabSettingRb;
    public FragmentManager fragmentManager;
    private Fragment deviceFragment;
    private Fragment trackFragment;
    private Fragment historyFragment;
    private Fragment settingFragment;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isRestored() is true none of the setup below runs, so the fields stay null.
        if (!isRestored()) {
            setContentView(R.layout.omap_tabhost);

            //判断是否是历史轨迹得跳转传过来的切换页面
            if (CarOnlineApp.startTab == 2) {
                // Choosing the history tab later, at 864, leaves this flag unchanged.
                sHistoryMode = true;
            }
            // initTabs must come first because selectTab checks the radio buttons. The listener is
            // bound last, so setChecked in selectTab does not also fire onCheckedChanged and
            // replace the content a second time.
            initTabs();
            setupContent();
            bindTabListener();

        }
    }

    private void initTabs() {
        tabGroup = (RadioGroup) findViewById(R.id.tabs_rg);
        TbHostBar.attach(tabGroup);

        tabDeviceRb = (RadioButton) findViewById(R.id.tab_rb_a);
        tabTrackRb = (RadioButton) findViewById(R.id.tab_rb_b);
        tabHistoryRb = (RadioButton) findViewById(R.id.tab_rb_c);
        tabSettingRb = (RadioButton) findViewById(R.id.tab_rb_d);
        // Track, history and settings are enabled only when the device has a state other than 3 or
        // 4; otherwise they are disabled and only the info tab stays clickable.
        if (AppUtils.currentDevice != null && AppUtils.currentDevice.state != null &&
                AppUtils.currentDevice.state.getState() != 3 && AppUtils.currentDevice.state.getState()
                        != 4) {
            tabTrackRb.setEnabled(true);
            tabHistoryRb.setEnabled(true);
            tabSettingRb.setEnabled(true);
        } else {
            tabTrackRb.setEnabled(false);
            tabHistoryRb.setEnabled(false);
            tabSettingRb.setEnabled(false);
        }
    }

    @SuppressLint("NewApi")
    private void setupContent() {
        fragmentManager = getSupportFragmentManager();
        // A startTab outside 0 to 3 checks no tab and leaves the content area empty.
        selectTab(CarOnlineApp.startTab);
    }

    private void selectTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                tabDeviceRb.setChecked(true);
                replaceContent(new OMapDeviceMsgFragment());
                break;
            case 1:
                tabTrackRb.setChecked(true);
                replaceContent(new OMapTrackFragment());
                break;
            case 2:
                tabHistoryRb.setChecked(true);
                replaceContent(new OMapHistoryFragment());
                break;
            case 3:
                tabSettingRb.setChecked(true);
                replaceContent(new OMapDeviceSettingFragment());
                break;
            default:
                break;
        }
    }

    private void bindTabListener() {
        tabGroup.setOnCheckedChangeListener(this);
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int which) {
        switch (which) {
            case R.id.tab_rb_a:
                sHistoryMode = false;
                replaceContent(new OMapDeviceMsgFragment());
                break;
            case R.id.tab_rb_b:
                sHistoryMode = false;
            	  replaceContent(new OMapTrackFragment());
                break;
            case R.id.tab_rb_c:
                replaceContent(new OMapHistoryFragment());
                break;
            case R.id.tab_rb_d:
                sHistoryMode = false;
                replaceContent(new OMapDeviceSettingFragment());
                break;
            default:
                break;
        }
    }

    /**
     * replace removes the fragment already in the container, and disallowAddToBackStack means Back
     * does not return to an earlier tab.
     */
    private void replaceContent(Fragment fg) {
        if (fg != null) {
            fragmentManager.beginTransaction().replace(R.id.content, fg)
                    .disallowAddToBackStack().commit();
        }
    }


    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            currentFragment = fragment;
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    private void hideFragment(Fragment fragment) {
        if (fragment != null) {
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }

    private void addFragment(Fragment fragment) {
        if (fragment != null) {
            currentFragment = fragment;
            fragmentManager.beginTransaction().add(R.id.content, fragment).commit();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static outlives the activity, so it is reset here to keep a later opening from
        // inheriting history mode.
        sHistoryMode = false;
    }

}
