/*
 * Settings screen that combines a preference list loaded from preference_cn with extra views for a
 * pattern-lock toggle, a full-screen toggle and an offline-map row. onCreate looks up the list
 * preferences, fills the interest-point choices from CarOnlineApp and shows each current entry as
 * its summary. While the screen is resumed it listens for shared-preference changes, copies the
 * interval values into CarOnlineApp fields and refreshes summaries. A map or language change opens
 * a dialog that restarts into BootActivity or LoginActivity. The pattern toggle starts
 * SetPatternPasswordActivity for a result, and onActivityResult flips the toggle back when that
 * activity returns 99.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class SettingPreference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * findPreference uses these keys to locate the list preferences, and onSharedPreferenceChanged
	 * compares the changed key against them.
	 */
	public static final String MONITOR_INTERVAL_KEY = "key_list_preference_monitor_interval";
	public static final String TRACK_INTERVAL_KEY = "key_list_preference_track_interval";
	public static final String HISTORY_INTERVAL_KEY = "key_list_preference_history_interval";
	public static final String MAP_KEY = "key_list_preference_map";
	public static final String LANG_KEY = "key_list_preference_lang";
	public static final String ACCOUNT_KEY = "key_list_preference_account";
	public static final String PASSWORD_KEY = "key_list_preference_password";
	public static final String LOGOUT_KEY = "key_list_preference_logout";
	public static final String MUCH_DEVICE_KEY = "key_list_preference_much_device";
	public static final String INTEREST_KEY = "key_list_preference_interest";
	public static final String FENCE_RADIUS_KEY = "key_list_preference_fence_radius";
	public static final String OVERSPEED_MAX_KEY = "key_list_preference_overspeed_max";
	public static final String AD_LAUNCH_KEY = "key_list_preference_ad_launch";
	public static final String AD_HOME_KEY = "key_list_preference_ad_home";
	public static final String AD_TRANSFER_KEY = "key_list_preference_ad_transfer";
	public static final String AD_WINDOW_KEY = "key_list_preference_ad_window";
	public static final String GPS_REMIND_KEY = "key_list_preference_gps_remind";

	private ListPreference monitorIntervalPref;
	private ListPreference trackIntervalPref;
	private ListPreference historyIntervalPref;
	private ListPreference mapPref;
	private ListPreference langPref;
	public MultiSelectListPreference interestPref;

	private ToggleButton patternToggle;
	private ToggleButton fullScreenToggle;
	private TextView titleText;
	private ImageButton backButton;

	private String startValue = "";
	private String endValue = "";

	private RelativeLayout offlineMapLayout;
	private View offlineMapDivider;

	private TextView offlineMapText;
	private TextView settingText;
	private TextView screenText;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used only for the text-size and margin change below; a null value keeps the layout
		// defaults.
		String language = CarOnlineApp.language;
		addPreferencesFromResource(R.xml.preference_cn);
		setContentView(R.layout.activity_preference);

		PrefUtils.init(this);
		PrefUtils.putInt("sock", 11100);

		offlineMapLayout = (RelativeLayout) findViewById(R.id.rl_setting_offlinemap);
		offlineMapDivider = findViewById(R.id.view_divider_offlinemap);

		titleText = (TextView) findViewById(R.id.title_text);

		backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);

		patternToggle = (ToggleButton) findViewById(R.id.toggle);
		patternToggle.setOnCheckedChangeListener(this);
		// The checked-change listener is set first, so this call reaches onCheckedChanged, which
		// does nothing.
		patternToggle.setChecked(PrefUtils.getBoolean("pattern_lock_toggle",
				false));
		patternToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingPreference.this,
						SetPatternPasswordActivity.class);
				// ToggleButton has already flipped when onClick runs, so this is the requested new
				// state: true asks SetPatternPasswordActivity to set a pattern, false asks it to
				// check the pattern and turn the lock off.
				intent.putExtra("isChecked", patternToggle.isChecked());
				// onActivityResult switches on the result code, not on this request code 99.
				startActivityForResult(intent, 99);
			}
		});

		fullScreenToggle = (ToggleButton) findViewById(R.id.toggleFullScreen);
		fullScreenToggle.setOnCheckedChangeListener(this);
		// full_screen counts as true when nothing has been stored.
		fullScreenToggle.setChecked(PrefUtils.getBoolean("full_screen", true));
		fullScreenToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new state goes straight into CarOnlineApp.fullScreen and the prefs, with no
				// confirmation step.
				boolean isLocFill = fullScreenToggle.isChecked();
				CarOnlineApp.fullScreen = isLocFill;
				PrefUtils.putBoolean("full_screen", isLocFill);
			}
		});

		titleText.setText(R.string.setting);

		offlineMapText = (TextView) findViewById(R.id.tv_offlinemap);
		settingText = (TextView) findViewById(R.id.myTextView);
		screenText = (TextView) findViewById(R.id.myTextViewScreen);
		// For a language without "zh", the labels get 18sp text and the same LayoutParams object
		// with an 11-pixel left margin.
		if( language != null && !language.contains("zh") ){
			offlineMapText.setTextSize(18);
			settingText.setTextSize(18);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(11, 0, 0, 0);
			settingText.setLayoutParams(params);
			
			screenText.setTextSize(18);
			screenText.setLayoutParams(params);
		}
		
		// Each list preference shows the layout_img widget at its right.
		monitorIntervalPref = (ListPreference) getPreferenceScreen()
				.findPreference(MONITOR_INTERVAL_KEY);
		monitorIntervalPref.setWidgetLayoutResource(R.layout.layout_img);
		trackIntervalPref = (ListPreference) getPreferenceScreen()
				.findPreference(TRACK_INTERVAL_KEY);
		trackIntervalPref.setWidgetLayoutResource(R.layout.layout_img);
		historyIntervalPref = (ListPreference) getPreferenceScreen()
				.findPreference(HISTORY_INTERVAL_KEY);
		historyIntervalPref.setWidgetLayoutResource(R.layout.layout_img);
		mapPref = (ListPreference) getPreferenceScreen().findPreference(
				MAP_KEY);
		mapPref.setWidgetLayoutResource(R.layout.layout_img);
		langPref = (ListPreference) getPreferenceScreen().findPreference(
				LANG_KEY);
		langPref.setWidgetLayoutResource(R.layout.layout_img);
		interestPref = (MultiSelectListPreference) getPreferenceScreen()
				.findPreference(INTEREST_KEY);
		interestPref.setWidgetLayoutResource(R.layout.layout_img);

		// 关注点列表缺失时重新加载
		if (CarOnlineApp.interestPoints == null
				|| CarOnlineApp.interestPoints.length <= 3) {
			CarOnlineApp.interestPoints = AppUtils.getParkingCategories();
		}
		// Entries and entry values are the same array, so the stored set holds the shown names
		// themselves.
		interestPref.setEntries(CarOnlineApp.interestPoints);
		interestPref.setEntryValues(CarOnlineApp.interestPoints);
		// getEntry() gives the label of the stored value, so each summary shows the current
		// choice.
		monitorIntervalPref.setSummary(monitorIntervalPref.getEntry());
		trackIntervalPref.setSummary(trackIntervalPref.getEntry());
		historyIntervalPref.setSummary(historyIntervalPref.getEntry());
		mapPref.setSummary(mapPref.getEntry());
		langPref.setSummary(langPref.getEntry());
		if (!CarOnlineApp.interestPointSet.isEmpty()
				&& CarOnlineApp.interestPointSet != null) {
			// The summary strips the brackets from the set's toString(): a set printed as "[A, B]"
			// becomes "A, B", in the set's iteration order.
			interestPref.setSummary(CarOnlineApp.interestPointSet.toString()
					.substring(
							CarOnlineApp.interestPointSet.toString().indexOf(
									"[") + 1,
							CarOnlineApp.interestPointSet.toString()
									.lastIndexOf("]")));
		}

		// Types 3 and 5 hide the offline-map row and its divider; any other value, 4 included,
		// shows them.
		if(CarOnlineApp.getMapType() == 3){
			offlineMapLayout.setVisibility(View.GONE);
			offlineMapDivider.setVisibility(View.GONE);
		} else if(CarOnlineApp.getMapType() == 4){
			offlineMapLayout.setVisibility(View.VISIBLE);
			offlineMapDivider.setVisibility(View.VISIBLE);
		} else if (CarOnlineApp.getMapType() == 5) {
			offlineMapLayout.setVisibility(View.GONE);
			offlineMapDivider.setVisibility(View.GONE);
		} else{
			offlineMapLayout.setVisibility(View.VISIBLE);
			offlineMapDivider.setVisibility(View.VISIBLE);
		}

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		offlineMapLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 4 opens OfflineAMapActivity; any other type that reaches this row opens
				// OfflineBMapActivity.
				if(CarOnlineApp.getMapType() == 4){
					Intent offlineMapIntent = new Intent(
							SettingPreference.this, OfflineAMapActivity.class);
					startActivity(offlineMapIntent);
				}else{
					// 离线地图
					Intent offlineMapIntent = new Intent(
							SettingPreference.this, OfflineBMapActivity.class);
					startActivity(offlineMapIntent);
				}
			}
		});

		// setOnClickListener replaces the earlier back listener; both call finish().
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session calls, paired with the ones in onPause.
		MobclickAgent.onResume(this);
		// The change listener is active only between onResume and onPause, so changes made while
		// another activity is in front are not handled here.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result 99 comes from SetPatternPasswordActivity's back button and flips patternToggle
		// back to its state before the click; RESULT_OK leaves the toggle as the click set it, and
		// 88 flips fullScreenToggle.
		switch (resultCode) {
		case 88: {
			fullScreenToggle.toggle();
		}
			break;
		case 99: {
			patternToggle.toggle();
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Recomputed on every change, whatever the key, with defaults of 10, 10 and 600 when
		// nothing is stored; Integer.valueOf throws NumberFormatException if a stored value is not
		// a whole number.
		CarOnlineApp.monitorIntervalSeconds = Integer.valueOf(PrefUtils
				.getString("key_list_preference_monitor_interval", "10"));
		CarOnlineApp.trackIntervalSeconds = Integer.valueOf(PrefUtils.getString(
				"key_list_preference_track_interval", "10"));
		CarOnlineApp.historyLimit = Integer.valueOf(PrefUtils.getString(
				"key_list_preference_history_interval", "600"));

		// Only the summary for the changed key is refreshed.
		if (key.equals(MONITOR_INTERVAL_KEY)) {
			monitorIntervalPref.setSummary(monitorIntervalPref.getEntry());
		}

		if (key.equals(TRACK_INTERVAL_KEY)) {
			trackIntervalPref.setSummary(trackIntervalPref.getEntry());
		}

		if (key.equals(HISTORY_INTERVAL_KEY)) {
			historyIntervalPref.setSummary(historyIntervalPref.getEntry());
		}

		if (key.equals(MAP_KEY)) {
			mapPref.setSummary(mapPref.getEntry());
		}

		if (key.equals(LANG_KEY)) {
			langPref.setSummary(langPref.getEntry());
		}

		if (key.equals(INTEREST_KEY)) {
			// One-item default set, used only when no selection is stored under INTEREST_KEY.
			Set<String> stringSet = new HashSet<String>();
			stringSet.add("停车场");
			CarOnlineApp.interestPointSet = PrefUtils
					.getStringSet(INTEREST_KEY, stringSet);
			if (!CarOnlineApp.interestPointSet.isEmpty()
					&& CarOnlineApp.interestPointSet != null) {
				interestPref
						.setSummary(CarOnlineApp.interestPointSet
								.toString()
								.substring(
										CarOnlineApp.interestPointSet
												.toString()
												.indexOf("[") + 1,
										CarOnlineApp.interestPointSet
												.toString()
												.lastIndexOf("]")));
			}
		}

		// A map change gets its summary refreshed first, then a restart prompt: confirming starts
		// BootActivity with start_program true, finishes this screen and calls
		// ActivityStateManager.finishAll().
		if (key.equals(MAP_KEY)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_title))
					.setMessage(getString(R.string.dialog_msg))
					.setPositiveButton(getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									Intent intent = new Intent(
											SettingPreference.this,
											BootActivity.class);

									intent.putExtra("start_program", true);
									startActivity(intent);
									dialog.dismiss();
									 finish();
									ActivityStateManager.finishAll();
								}
							}).create().show();
		}

		// A language change finishes this screen and opens LoginActivity with CLEAR_TOP, fromBoot
		// false and start_program true.
		if (key.equals(LANG_KEY)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_title))
					.setMessage(getString(R.string.dialog_msg_lang))
					.setPositiveButton(getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									SettingPreference.this.finish();
									Intent intent = new Intent(
											SettingPreference.this,
											LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("fromBoot", false);
									intent.putExtra("start_program", true);
									startActivity(intent);
								}
							}).create().show();
		}

	}

	/**
	 * Registered on both toggles but empty; their clicks are handled by the separate
	 * OnClickListeners set in onCreate.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
