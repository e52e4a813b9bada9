/*
 * Builds the app's settings screen. It loads stored choices from PrefUtils and from a
 * multi-process SharedPreferences file, shows them as row labels, and opens dialogs to change
 * them. Refresh intervals, map and language share one single-choice dialog, whose OK handler picks
 * the setting by the static currentTitleRes set just before the dialog opens. A map or language
 * change needs a second confirmation and then restarts through BootActivity or LoginActivity.
 * Interest points, fence radius and the toggles have their own dialogs or click handlers, and most
 * actions also log a MobclickAgent event.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.appWidget.MultiprocessSharedPreferences;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener
{
  
    /**
     * Their state is changed by their own click listeners and by the click listeners of the rows
     * around them, and onActivityResult can flip the pattern lock and full-screen toggles.
     */
    private ToggleButton fullScreenToggle, patternLockToggle, gpsRemindToggle;

    /**
     * Clickable rows that open a dialog or an activity; onCreate hides some of them depending on
     * language, map type or account.
     */
    private RelativeLayout monitorIntervalItem, trackIntervalItem, historyIntervalItem, useMapItem,
            langItem, fenceRadiusItem, offlineMapItem, interestPointItem, patternLockItem, fullScreenItem, gpsRemindItem , alarmItem;
         
    /**
     * Title resource id of the single-choice dialog opened last; its OK handler compares this
     * against five title ids to decide which setting to save. It is static, so every instance of
     * this activity shares it.
     */
    private static int currentTitleRes;

    private ImageButton leftButton;
    private TextView monitorIntervalText, trackIntervalText, historyIntervalText, useMapText,
            langValueText, fenceRadiusText, offlineMapText, interestPointText, myTextView,
            myTextViewScreen, titleText;
    /**
     * Each *Entries array holds the labels shown, and the *Values array at the same index holds
     * the value that is stored; the track interval reuses the monitor interval arrays for both.
     */
    private String[] monitorIntervalEntries, trackIntervalEntries, historyIntervalEntries,
        mapEntries, langEntries, monitorIntervalValues, trackIntervalValues, historyIntervalValues,
        mapValues, langValues;
    private View offlineMapDivider, interestPointDivider, useMapDivider, langDivider;
    /**
     * selectedIndex follows the radio button picked in the open single-choice dialog. mapIndex and
     * langIndex carry that pick into the confirmation dialogs. savedLangIndex is the position the
     * dialog opened with, and fenceRadius is the radius currently shown.
     */
    private int selectedIndex, mapIndex, langIndex, fenceRadius,savedLangIndex;
    //用于存储页面设置中语言的语言种类
    private String language = "";
    /**
     * Kept in a field so the multi-choice listener can dismiss this dialog before it opens a new
     * one when the selection limit is hit.
     */
    private Dialog interestPointDialog;
/**
 * All setup runs only when isRestored() returns false. It builds the interest point list, reads
 * the string arrays and views, puts the saved choices into the row labels, hides rows by language,
 * map type and account, and attaches every click listener.
 */
@SuppressLint("NewApi")
@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    if (!isRestored())
    {
        //友盟的数据统计
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "系统设置");
        MobclickAgent.onEvent(this, "ev_function", map);
        language = CarOnlineApp.language;
        setContentView(R.layout.activity_setting);
        PrefUtils.init(this);
        PrefUtils.putInt("sock", 11100);
        // The list starts with three fixed categories, and online entries are appended after them,
        // so the defaults always come first.
        List<CharSequence> temp = new ArrayList<CharSequence>();
        temp.add("停车场");
        temp.add("加油站");
        temp.add("维修厂");
        //针对在线参数做动态适配

        String interestPointParams = OnlineConfigAgent.getInstance().getConfigParams(this, "interest_point");
        // Online items are merged only when the config value is non-empty and
        // CarOnlineApp.interestPoints is still null or has three entries or fewer, so a longer
        // list built earlier is kept.
        if (!StringUtils.isEmpty(interestPointParams))
        {//不为空

            if (CarOnlineApp.interestPoints == null || CarOnlineApp.interestPoints.length <= 3)
            {

                // Each comma-separated piece is trimmed, then skipped if it is empty or already
                // present. For example, " a, b,,停车场" adds "a" and "b" and gives five items in all.
                String[] ec = interestPointParams.split(",");

                for (int i = 0; i < ec.length; i++)
                {
                    String p = ec[i].trim();
                    if (!StringUtils.isEmpty(p))
                    {
                        if (!temp.contains(p))
                        {

                            temp.add(p);

                        }

                    }

                }

                // The merged list replaces the global array, so a later visit with more than three
                // entries skips the merge.
                CarOnlineApp.interestPoints = temp.toArray(new CharSequence[temp.size()]);

            }

        }

        // This is the fallback when the merge did not run or added nothing. If the online value
        // only repeats the defaults, the list still has three entries and is replaced by
        // AppUtils.getParkingCategories().
        if (CarOnlineApp.interestPoints == null || CarOnlineApp.interestPoints.length <= 3)
        {

            CarOnlineApp.interestPoints = AppUtils.getParkingCategories();

        }
        // The arrays must be loaded before the labels below, which index into them with the saved
        // positions.
        monitorIntervalEntries =
            getResources().getStringArray(R.array.entries_list_preference_monitor_interval);
        // Tracking shows the same labels as monitoring, so both dialogs offer identical choices.
        trackIntervalEntries =
            getResources().getStringArray(R.array.entries_list_preference_monitor_interval);
        historyIntervalEntries =
            getResources().getStringArray(R.array.entries_list_preference_history_interval);
        mapEntries = getResources().getStringArray(R.array.entries_list_preference_map);
        langEntries = getResources().getStringArray(R.array.entries_list_preference_lang);

        monitorIntervalValues =
            getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        trackIntervalValues =
            getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        historyIntervalValues =
            getResources().getStringArray(R.array.entryvalues_list_preference_history_interval);
        mapValues = getResources().getStringArray(R.array.entryvalues_list_preference_map);
        langValues = getResources().getStringArray(R.array.entryvalues_list_preference_lang);

        monitorIntervalItem =
            (RelativeLayout)findViewById(R.id.rl_setting_monitorinterval);
        trackIntervalItem = (RelativeLayout)findViewById(R.id.rl_trackinterval);
        historyIntervalItem =
            (RelativeLayout)findViewById(R.id.rl_setting_historyinterval);
        useMapItem = (RelativeLayout)findViewById(R.id.rl_setting_usemap);
        langItem = (RelativeLayout)findViewById(R.id.rl_setting_chooselang);
        fenceRadiusItem = (RelativeLayout)findViewById(R.id.rl_setting_fenceradius);
        interestPointItem =
            (RelativeLayout)findViewById(R.id.setting_item_InterestPoint);
        interestPointDivider = findViewById(R.id.view_divider_interest_point);
        useMapDivider = findViewById(R.id.view_divider_Usemap);
        langDivider = findViewById(R.id.view_divider_Chooselang);
        monitorIntervalText = (TextView)findViewById(R.id.subtv_monitorinterval);
        trackIntervalText = (TextView)findViewById(R.id.subtv_trackinterval);
        historyIntervalText = (TextView)findViewById(R.id.subtv_historyinterval);
        useMapText = (TextView)findViewById(R.id.subtv_usemap);
        langValueText = (TextView)findViewById(R.id.subtv_chooseLang);
        interestPointText = (TextView)findViewById(R.id.subtv_InterestPoint);
        fenceRadiusText = (TextView)findViewById(R.id.subtv_fenceradius);

        // Interest points stay visible only for a language containing "zh"; a null language also
        // leaves the row visible.
        if (language != null && !language.contains("zh"))
        {

            interestPointItem.setVisibility(View.GONE);
            interestPointDivider.setVisibility(View.GONE);
        }

        // Saved positions are used directly as array indices, with defaults of 1, 1 and 2, so a
        // stored value must be a valid index into its entries array.
        monitorIntervalText.setText(monitorIntervalEntries[PrefUtils.getInt("monitorPreferenceChoosed",1)]);
        trackIntervalText.setText(trackIntervalEntries[PrefUtils.getInt("trackPreferenceChoosed",1)]);
        historyIntervalText.setText(historyIntervalEntries[PrefUtils.getInt("historyPreferenceChoosed",2)]);
        int savedMapIndex = PrefUtils.getInt("mapPreferenceChoosed", 0);
        // 防止由于多地图值错误引起的程序死机
        if (savedMapIndex >= mapEntries.length)
        {
            savedMapIndex = 0;

        }

        useMapText.setText(mapEntries[savedMapIndex]);

        // When CarOnlineApp.langIndex is 0, the default position comes from getLanguageIndex()
        // instead. In both cases the app's index is one higher than the array position, so an
        // index of 2 selects position 1.
        if (CarOnlineApp.langIndex == 0)
        {
            langValueText.setText(langEntries[PrefUtils.getInt("langPreferenceChoosed",CarOnlineApp.getLanguageIndex()-1)]);
        }
        else
        {
            langValueText.setText(langEntries[PrefUtils.getInt("langPreferenceChoosed",CarOnlineApp.langIndex - 1)]);
        }

        // The default of 200 matches the lower bound that the edit dialog enforces.
        fenceRadius = PrefUtils.getInt("key_list_preference_fence_radius", 200);

        // Picks the unit suffix. A language containing "ru" gets "M", any other non-null language
        // without "en" gets "米", and a language containing "en" or a null language gets "m".
        if (language != null && language.contains("ru"))
        {

            fenceRadiusText.setText(String.valueOf(fenceRadius) + "M");
        }
        else if (language != null && !language.contains("en"))
        {

            fenceRadiusText.setText(String.valueOf(fenceRadius) + "米");
        }
        else
        {
            fenceRadiusText.setText(String.valueOf(fenceRadius) + "m");
        }
        // 在语言的RelativeLayout添加点击事件
        langItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "语言设置");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Set before the dialog opens, so the shared OK handler treats the result as a
                // language choice.
                currentTitleRes = R.string.preference_title_lang;

                // Uses the same default-position rule as the label, so the dialog opens on the
                // language the row shows.
                int options = 0;
                if (CarOnlineApp.langIndex != 0)
                {
                    options = PrefUtils.getInt("langPreferenceChoosed",CarOnlineApp.langIndex - 1);
                }
                else
                {
                    options = PrefUtils.getInt("langPreferenceChoosed",CarOnlineApp.getLanguageIndex() - 1);
                }
                showSingleChoiceDialog(R.string.preference_title_lang,
                    R.array.entries_list_preference_lang, options);
            }
        });

        // Set.toString() gives "[a, b]"; the text between the first "[" and the last "]" is shown,
        // so the row reads "a, b", and an empty set shows nothing.
        if (!CarOnlineApp.interestPointSet.isEmpty() && CarOnlineApp.interestPointSet != null)
        {
            interestPointText.setText(CarOnlineApp.interestPointSet.toString().substring(CarOnlineApp.interestPointSet.toString().indexOf("[") + 1, CarOnlineApp.interestPointSet.toString().lastIndexOf("]")));
        }
        else
        {
            interestPointText.setText("");
        }

        offlineMapItem = (RelativeLayout)findViewById(R.id.rl_setting_offlinemap);
        offlineMapDivider = findViewById(R.id.view_divider_offlinemap);

        titleText = (TextView)findViewById(R.id.title_text);// 初始化title

        leftButton = (ImageButton)findViewById(R.id.left_button);// 初始化返回键
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);

        interestPointItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "兴趣点");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                showInterestPointDialog();
            }
        });

        // The checked-change listener is the empty onCheckedChanged, so this setChecked call only
        // restores the stored state and saves nothing.
        patternLockToggle = (ToggleButton)findViewById(R.id.toggle_pattern_lock);
        patternLockToggle.setOnCheckedChangeListener(SettingActivity.this);
        patternLockToggle.setChecked(PrefUtils.getBoolean("pattern_lock_toggle", false));
        // By the time onClick runs, the ToggleButton has already flipped, so isChecked() gives the
        // new state. That state goes to SetPatternPasswordActivity with request code 99; no
        // preference is written here.
        patternLockToggle.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "图形锁");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                Intent intent =
                    new Intent(SettingActivity.this,
                        SetPatternPasswordActivity.class);
                intent.putExtra("isChecked", patternLockToggle.isChecked());
                startActivityForResult(intent, 99);
            }
        });

        patternLockItem =
            (RelativeLayout)findViewById(R.id.setting_item_pattern_lock);
        // The row flips the toggle by hand and then repeats the toggle's own click work, so
        // tapping either one sends the new state to SetPatternPasswordActivity.
        patternLockItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if (patternLockToggle.isChecked())
                {
                    patternLockToggle.setChecked(false);
                }
                else
                {
                    patternLockToggle.setChecked(true);
                }
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "图形锁");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);

                Intent intent =
                    new Intent(SettingActivity.this,
                        SetPatternPasswordActivity.class);
                intent.putExtra("isChecked", patternLockToggle.isChecked());
                startActivityForResult(intent, 99);
            }
        });

        // "Gps remind"的点击事件

        gpsRemindToggle = (ToggleButton)findViewById(R.id.toggleGpsRemind);
        // As with the pattern lock, registering the empty listener before setChecked makes
        // restoring the saved value a display-only change.
        gpsRemindToggle.setOnCheckedChangeListener(SettingActivity.this);
        gpsRemindToggle.setChecked(PrefUtils.getBoolean("key_list_preference_gps_remind",
            false));
        // The toggle has already flipped when this runs, so the new state is saved at once; no
        // other screen is involved.
        gpsRemindToggle.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "GPS提醒");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                PrefUtils.putBoolean("key_list_preference_gps_remind",
                    gpsRemindToggle.isChecked());
            }
        });

        gpsRemindItem = (RelativeLayout)findViewById(R.id.setting_item_gps_remind);
        gpsRemindItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The row flips the toggle by hand, so the saved value matches what the toggle now
                // shows.
                if (gpsRemindToggle.isChecked())
                {
                    gpsRemindToggle.setChecked(false);
                }
                else
                {
                    gpsRemindToggle.setChecked(true);
                }
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "GPS提醒");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                PrefUtils.putBoolean("key_list_preference_gps_remind",
                    gpsRemindToggle.isChecked());
            }
        });

        // Opens AlarmSettingActivity and expects no result back.
        alarmItem = (RelativeLayout)findViewById(R.id.rl_alarm_setting);
        alarmItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, AlarmSettingActivity.class);
                startActivity(intent);
            };
        });

        fullScreenToggle = (ToggleButton)findViewById(R.id.toggleFullScreen);
        fullScreenToggle.setOnCheckedChangeListener(SettingActivity.this);
        // Unlike the other two toggles, full screen defaults to on when nothing has been stored.
        fullScreenToggle.setChecked(PrefUtils.getBoolean("full_screen", true));
        fullScreenToggle.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "全屏显示");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // The assignment inside the call updates CarOnlineApp.fullScreen and stores the
                // same value in one step.
                PrefUtils.putBoolean("full_screen",
                    CarOnlineApp.fullScreen = fullScreenToggle.isChecked());
            }
        });

        fullScreenItem = (RelativeLayout)findViewById(R.id.setting_item_fullscreen);
        // The row flips the toggle by hand, then saves and applies the new state just as a direct
        // tap on the toggle does.
        fullScreenItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if (fullScreenToggle.isChecked())
                {
                    fullScreenToggle.setChecked(false);
                }
                else
                {
                    fullScreenToggle.setChecked(true);
                }
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "全屏显示");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                //保存用户设置的全屏模式及状态
                PrefUtils.putBoolean("full_screen",
                    CarOnlineApp.fullScreen = fullScreenToggle.isChecked());
            }
        });

        titleText.setText(R.string.setting);
        offlineMapText = (TextView)findViewById(R.id.tv_offlinemap);
        myTextView = (TextView)findViewById(R.id.myTextView);
        myTextViewScreen = (TextView)findViewById(R.id.myTextViewScreen);

        // Map type 3 hides the interest points and offline map. Type 4 shows the offline map,
        // which opens the AMap screen. Type 5 hides both the row and the divider. Other types show
        // the row, which opens the Baidu screen.
        if (CarOnlineApp.getMapType() == 3)
        {
            interestPointItem.setVisibility(View.GONE);
            interestPointDivider.setVisibility(View.GONE);
            offlineMapItem.setVisibility(View.GONE);
            // 离线地图页面

            offlineMapDivider.setVisibility(View.GONE);

        }
        else if (CarOnlineApp.getMapType() == 4)
        {
            offlineMapItem.setVisibility(View.VISIBLE);

            offlineMapDivider.setVisibility(View.VISIBLE);
        }
        else if (CarOnlineApp.getMapType() == 5)
        {
            offlineMapItem.setVisibility(View.GONE);

            offlineMapDivider.setVisibility(View.GONE);
        }
        else
        {

            offlineMapItem.setVisibility(View.VISIBLE);

            offlineMapDivider.setVisibility(View.VISIBLE);

        }

        // back按钮的点击事件
        leftButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Closes the screen without saving anything; each setting is stored only by its
                // own handler.
                finish();
            }
        });
        // 监控刷新的点击事件
        monitorIntervalItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "监控刷新");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Tags the shared dialog as the monitor interval and opens it on the stored
                // position, or 1 if none was stored.
                currentTitleRes = R.string.preference_title_monitor_interval;
                int savedMonitorIndex =
                    PrefUtils.getInt("monitorPreferenceChoosed", 1);
                showSingleChoiceDialog(R.string.preference_title_monitor_interval,
                    R.array.entries_list_preference_monitor_interval,
                    savedMonitorIndex);
            }
        });
        // 跟踪间隔点击事件
        trackIntervalItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "追踪刷新");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Tags the dialog as the track interval; it uses the monitor interval labels and
                // opens on the stored track position.
                currentTitleRes = R.string.preference_title_track_interval;
                int savedTrackIndex =
                    PrefUtils.getInt("trackPreferenceChoosed", 1);
                showSingleChoiceDialog(R.string.preference_title_track_interval,
                    R.array.entries_list_preference_monitor_interval,
                    savedTrackIndex);

            }
        });
        // 历史间隔的点击事件
        historyIntervalItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "停留标示");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Tags the dialog as the history interval and opens it on the stored position, or
                // 2 if none was stored.
                currentTitleRes = R.string.preference_title_history_interval;
                int savedHistoryIndex =
                    PrefUtils.getInt("historyPreferenceChoosed", 2);

                showSingleChoiceDialog(R.string.preference_title_history_interval,
                    R.array.entries_list_preference_history_interval,
                    savedHistoryIndex);
            }
        });
        // 当以用户名为"体验用户"时控件隐藏
        if (CarOnlineApp.account.equals("体验用户"))
        {

            useMapItem.setVisibility(View.GONE);
            useMapDivider.setVisibility(View.GONE);
            langItem.setVisibility(View.GONE);
            langDivider.setVisibility(View.GONE);
        }

        // 使用地图的点击事件
        useMapItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "选择地图");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Tags the dialog as the map choice and opens it on the stored position, or 2 if
                // none was stored.
                currentTitleRes = R.string.preference_title_map;
                int savedUseMapIndex = PrefUtils.getInt("mapPreferenceChoosed", 2);
                showSingleChoiceDialog(R.string.preference_title_map,
                    R.array.entries_list_preference_map, savedUseMapIndex);
            }
        });
        // 离线地图的点击事件
        offlineMapItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // 友盟的数据统计
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_systemset", "离线地图");
                MobclickAgent.onEvent(SettingActivity.this, "ev_systemset", map);
                // Map type 4 opens OfflineAMapActivity and every other type opens
                // OfflineBMapActivity; types 3 and 5 hide this row, so it is never tapped for
                // them.
                if (CarOnlineApp.getMapType() == 4)
                {
                    Intent intent =
                        new Intent(SettingActivity.this, OfflineAMapActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent =
                        new Intent(SettingActivity.this, OfflineBMapActivity.class);
                    startActivity(intent);
                }
            }
        });
        // back按钮的点击事件
        leftButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        // Fence Radius的点击事件
        fenceRadiusItem.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // For this account, the row is made unclickable on the first tap, so later taps do
                // nothing and the toast appears only once.
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户"))
                {
                    // 把Fence Radius设置为不可点击
                    fenceRadiusItem.setClickable(false);
                    fenceRadiusItem.clearFocus();

                    Toast.makeText(SettingActivity.this,
                        getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The edit field starts with the current radius, so confirming without typing
                    // keeps it.
                    View layout =
                        getLayoutInflater().inflate(R.layout.dialog_default_fence_radius,
                            null);
                    final EditText fenceEdit =
                        (EditText)layout.findViewById(R.id.et_fence_radius);
                    fenceEdit.setText(String.valueOf(fenceRadius));

                    new AlertDialog.Builder(SettingActivity.this)
                        .setInverseBackgroundForced(true)
                        .setTitle(R.string.preference_title_efence_radius)
                        .setView(layout)
                        .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Empty input only shows a toast; the old radius stays and the
                                    // dialog still closes.
                                    if (TextUtils.isEmpty(fenceEdit.getText().toString()))
                                    {
                                        Toast.makeText(SettingActivity.this,
                                            getString(R.string.cmd_check_input),
                                            Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // The accepted range is 200 to 5000 inclusive. "800"
                                            // is saved and shown, "150" or "6000" show the notice
                                            // and keep the old radius, and text such as "abc"
                                            // throws NumberFormatException, which is caught below
                                            // with the same notice.
                                            int temp = 0;
                                            // String转换成int类型
                                            temp =
                                                Integer.valueOf(fenceEdit.getText()
                                                    .toString());
                                            // temp的值控制在200到5000之间
                                            if (temp >= 200 && temp <= 5000)
                                            {
                                                fenceRadius = temp;
                                                PrefUtils.putInt("key_list_preference_fence_radius",
                                                    fenceRadius);

                                                // This uses an exact match: "ru" gives "M", "en"
                                                // gives "m", and any other value, including null,
                                                // gives "米".
                                                if ("ru".equals(language))
                                                {

                                                    fenceRadiusText.setText(String.valueOf(fenceRadius)
                                                        + "M");

                                                }
                                                else if (!"en".equals(language))
                                                {

                                                    fenceRadiusText.setText(String.valueOf(fenceRadius)
                                                        + "米");

                                                }
                                                else
                                                {
                                                    fenceRadiusText.setText(String.valueOf(fenceRadius)
                                                        + "m");

                                                }

                                            }
                                            else
                                            {
                                                Toast.makeText(SettingActivity.this,
                                                    R.string.notice_efence_radius,
                                                    Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Exception ex)
                                        {
                                            Toast.makeText(SettingActivity.this,
                                                R.string.notice_efence_radius,
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                        .setNegativeButton(R.string.cancel, null).create().show();
                }
            }
        });

    }

}

/**
 * 显示单选对话框
 */
private void showSingleChoiceDialog(int title, int options, int selected)
{
    // Opens a radio list from the given array resource with the saved position checked.
    // selectedIndex follows each tap, and OK acts on currentTitleRes, so callers must set that
    // field before calling.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    // Set for every dialog type, but only the language branch reads it, to detect an unchanged
    // choice.
    savedLangIndex = selected;
    selectedIndex = selected;
    builder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Tapping a radio item only records the choice; nothing is saved until OK is pressed.
            selectedIndex = which;
        }
    });

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            int temp = selectedIndex;
            // 监控刷新
            if (currentTitleRes == R.string.preference_title_monitor_interval)
            {
                // Saves first, then reads the value string back from the multi-process file to
                // update CarOnlineApp.monitorIntervalSeconds; a null file or a missing key gives
                // 10.
                saveMonitorInterval(temp);
                SharedPreferences sp =
                    MultiprocessSharedPreferences.getSharedPreferences(SettingActivity.this,
                        "multi_process_property_file",
                        Context.MODE_PRIVATE);

                CarOnlineApp.monitorIntervalSeconds =
                    (sp != null ? Integer.valueOf(sp.getString("key_list_preference_monitor_interval",
                        "10")) : 10);

                monitorIntervalText.setText(monitorIntervalEntries[temp]);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_monitorinterval", monitorIntervalEntries[temp]);
                MobclickAgent.onEvent(SettingActivity.this, "ev_monitorinterval", map);
            }
            else if (currentTitleRes == R.string.preference_title_track_interval)
            {
                // 追踪刷新
                saveTrackInterval(temp);
                // Reads back the value saveTrackInterval just stored in PrefUtils and parses it as
                // an integer, with "10" as the default.
                CarOnlineApp.trackInterval =
                    Integer.valueOf(PrefUtils.getString(
                        "key_list_preference_track_interval", "10"));
                trackIntervalText.setText(trackIntervalEntries[temp]);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_trackinterval", trackIntervalEntries[temp]);
                MobclickAgent.onEvent(SettingActivity.this, "ev_trackinterval", map);
            }
            else if (currentTitleRes == R.string.preference_title_history_interval)
            {
                // 停留设置对话框
                saveHistoryInterval(temp);
                // historyLimit becomes the integer that saveHistoryInterval just stored, or 600 if
                // none is found.
                CarOnlineApp.historyLimit =
                    PrefUtils.getInt("historyPreference",
                        600);
                historyIntervalText.setText(historyIntervalEntries[temp]);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_historyinterval", historyIntervalEntries[temp]);
                MobclickAgent.onEvent(SettingActivity.this, "ev_historyinterval", map);
            }
            else if (currentTitleRes == R.string.preference_title_lang)
            {
                // 语言种类改变之后弹出对话框
                langIndex = temp;
                // Asks for confirmation only when the position is in range and differs from the
                // one the dialog opened with. For example, a dialog opened at 1 does nothing on OK
                // at 1 and asks to confirm on OK at 2.
                if ((langEntries == null || langIndex < langEntries.length)
                    && (savedLangIndex != langIndex))
                {
                    confirmLanguageChange();

                }
            }
            else if (currentTitleRes == R.string.preference_title_map)
            {
                // 使用地图更改之后弹出
                mapIndex = temp;
                // 当不使用空地图或者修改前后地图相同时，确认使用地图设置就不弹出对话框了
                if (mapEntries == null || mapIndex < mapEntries.length)
                {
                    String mapText = useMapText.getText().toString();
                    String temper = mapEntries[mapIndex];

                    // Compares the chosen label with the row text. Equal, non-empty texts mean no
                    // change; anything else, including an empty label, asks for confirmation.
                    if (!(StringUtils.isEmpty(mapText)) && temper.equals(mapText))
                    {
                    }
                    else
                    {
                        confirmMapChange();
                    }
                }
            }
        }
    });
    // Closes without saving; the next call resets selectedIndex from its argument.
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
    });
    builder.create().show();

}

/**
 * 返回到登陆界面
 */
private void returnToLogin()
{
    // Closes this screen and starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing
    // LoginActivity in the task comes to the top and the activities above it are closed.
    finish();
    Intent intent = new Intent(this, LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("start_program", true);
    intent.putExtra("fromBoot", false);
    startActivity(intent);
}

@Override
public void onBackPressed()
{
    super.onBackPressed();
}

/**
 * 保存监控界面
 */
private void saveMonitorInterval(int index)
{
    // Writes the value string to the multi-process file only if that file could be opened; the
    // position is always stored in PrefUtils.
    SharedPreferences sp =
        MultiprocessSharedPreferences.getSharedPreferences(SettingActivity.this,
            "multi_process_property_file",
            Context.MODE_PRIVATE);
    if (sp != null)
    {
        sp.edit().putString("key_list_preference_monitor_interval",
            monitorIntervalValues[index]).commit();
    }

    PrefUtils.putInt("monitorPreferenceChoosed", index);

    // update widget if one is placed
    if (AppUtils.hasAppWidgets(SettingActivity.this, WidgetProvider.class))
    {
        // A placed widget receives the new interval through WidgetUpdateStateService; if the file
        // could not be opened, it is sent "10".
        String key =
            sp != null ? sp.getString("key_list_preference_monitor_interval",
                "10") : "10";
        Intent intent = new Intent(SettingActivity.this, WidgetUpdateStateService.class);
        intent.putExtra("monitorInterval", key);
        startService(intent);
    }
}

/**
 * 保存追踪界面
 */
private void saveTrackInterval(int index)
{
    // The track interval lives only in PrefUtils, which holds both the value string and the
    // position.
    PrefUtils.putString("key_list_preference_track_interval",
        trackIntervalValues[index]);
    PrefUtils.putInt("trackPreferenceChoosed", index);
}

/**
 * 保存停留设置界面
 */
private void saveHistoryInterval(int index)
{
    // The history value is parsed to an int before it is stored, so its entry value must be
    // numeric; otherwise parseInt throws NumberFormatException.
    PrefUtils.putInt("historyPreference",
        Integer.parseInt(historyIntervalValues[index]));
    PrefUtils.putInt("historyPreferenceChoosed", index);
}

/**
 * 保存地图界面
 */
private void saveMapType(int index)
{
    // Stores the value string in the multi-process file, the position in PrefUtils, and the parsed
    // value through CarOnlineApp.setMapType, so the value must be numeric.
    SharedPreferences sp =
        MultiprocessSharedPreferences.getSharedPreferences(SettingActivity.this,
            "multi_process_property_file",
            Context.MODE_PRIVATE);
    if (sp != null)
    {
        sp.edit().putString("key_list_preference_map", mapValues[index]).commit();

    }
    PrefUtils.putInt("mapPreferenceChoosed", index);
    CarOnlineApp.getInstance().setMapType(Integer.valueOf(mapValues[index]));
}

/**
 * 保存语言界面
 */
private void saveLanguage(int index)
{
    SharedPreferences sp =
        MultiprocessSharedPreferences.getSharedPreferences(SettingActivity.this,
            "multi_process_property_file",
            Context.MODE_PRIVATE);
    if (sp != null)
    {
        sp.edit().putString("key_list_preference_lang", langValues[index]).commit();

    }
    PrefUtils.putInt("langPreferenceChoosed", index);
}

/**
 * 弹出对话框确定是否改变地图
 */
private void confirmMapChange()
{
    // The dialog has only a positive button, so dismissing it keeps the old map, and mapIndex is
    // simply overwritten on the next choice.
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dialog_title))
        .setMessage(getString(R.string.dialog_msg))
        .setPositiveButton(getString(R.string.dialog_ok),
            new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The map is saved before BootActivity starts, so the new type is in place
                    // when the app reloads; only after that are this activity and the others
                    // finished.
                    saveMapType(mapIndex);
                    useMapText.setText(mapEntries[mapIndex]);
                    // 友盟的数据统计
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("map_type", mapEntries[mapIndex]);
                    MobclickAgent.onEvent(SettingActivity.this, "ev_map", map);
                    // Resets manual_logout to false for every account except the fixed one checked
                    // here.
                    if (!CarOnlineApp.account.equals("体验用户"))
                    {
                        PrefUtils.putBoolean("manual_logout",
                            false);
                    }

                    // 切换地图时，要返回到首页，去加载地图(此时地图已被切换)
                    Intent intent = new Intent(SettingActivity.this, BootActivity.class);
                    intent.putExtra("start_program", true);
                    startActivity(intent);

                    dialog.dismiss();
                    finish();
                    ActivityStateManager.finishAll(); // 重启程序
                }
            }).create().show();
}

/**
 * 弹出对话框确定是否改变语言
 */
private void confirmLanguageChange()
{
    // Has only a positive button; dismissing it keeps the old language.
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.dialog_title))
        .setMessage(getString(R.string.dialog_msg_lang))
        .setPositiveButton(getString(R.string.dialog_ok),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    saveLanguage(langIndex);
                    langValueText.setText(langEntries[langIndex]);

                    SharedPreferences sp =
                        MultiprocessSharedPreferences.getSharedPreferences(SettingActivity.this,
                            "multi_process_property_file",
                            Context.MODE_PRIVATE);

                    // Reads the stored language value back and parses it as the new
                    // CarOnlineApp.langIndex; a null file gives 0.
                    CarOnlineApp.langIndex =
                        (sp != null ? Integer.valueOf(sp.getString(
                            "key_list_preference_lang", "0")) : 0);

                    // With a langIndex of 0, the choice is saved and the label updated, but no
                    // language code is set and the screen stays open.
                    if (CarOnlineApp.langIndex != 0)
                    {
                        CarOnlineApp.language =
                            CarOnlineApp.getLangCode(CarOnlineApp.langIndex);

                        // 友盟的数据统计
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("ev_chooselang", langEntries[langIndex]);
                        MobclickAgent.onEvent(SettingActivity.this, "ev_chooselang", map);
                        setLanguage(SettingActivity.this,
                            CarOnlineApp.langIndex);
                        returnToLogin();
                    }
                }
            }).create().show();
}

/*
 * 设置兴趣点
 */
private void showInterestPointDialog()
{
    // Each item's check state is whether its text is in the global interestPointSet, so a reopened
    // dialog always reflects the set's current contents.
    boolean[] checkStatus = new boolean[CarOnlineApp.interestPoints.length];

    for (int i = 0; i < CarOnlineApp.interestPoints.length; i++)
    {
        checkStatus[i] = CarOnlineApp.interestPointSet.contains(CarOnlineApp.interestPoints[i].toString());
    }

    // Snapshot of the selection before editing. OK compares against it to set
    // change_interest_point, and Cancel or a back press restores interestPointSet from it.
    final Set<String> originalSet = new HashSet<String>();
    originalSet.addAll(CarOnlineApp.interestPointSet);

    interestPointDialog =
        new AlertDialog.Builder(this)
            .setTitle(R.string.preference_title_interest)
            .setMultiChoiceItems(CarOnlineApp.interestPoints, checkStatus,
                new DialogInterface.OnMultiChoiceClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                        boolean isClicked)
                    {
                        // Checking an item adds it only while fewer than three are selected. A
                        // fourth check closes this dialog, shows a toast and opens a new one,
                        // which shows that item unchecked because the set was not changed.
                        if (isClicked)
                        {
                            if (CarOnlineApp.interestPointSet.size() < 3)
                            {

                                CarOnlineApp.interestPointSet.add(CarOnlineApp.interestPoints[which].toString());

                            }
                            else
                            {

                                interestPointDialog.dismiss();
                                Toast.makeText(SettingActivity.this,
                                    R.string.preference_interest_point, Toast.LENGTH_SHORT)
                                    .show();
                                showInterestPointDialog();

                            }

                        }
                        else if (!isClicked) // 如果处于非选中状态
                        {
                            // Unchecking removes the item if present. The set is edited as the
                            // user taps, which is why Cancel has to restore it.
                            if (CarOnlineApp.interestPointSet.contains(CarOnlineApp.interestPoints[which].toString()))
                            {
                                CarOnlineApp.interestPointSet.remove(CarOnlineApp.interestPoints[which].toString());
                            }
                        }
                    }
                })
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The listener keeps the set at three or fewer, so the else branch runs
                        // only when it already held more before the dialog opened.
                        if (CarOnlineApp.interestPointSet.size() <= 3)
                        {

                            // Stores the text cut from Set.toString(), so "[a, b]" becomes "a, b",
                            // and an empty set stores an empty string.
                            PrefUtils.putString("InterestPointString", CarOnlineApp.interestPointSet.toString()
                                .substring(CarOnlineApp.interestPointSet.toString().indexOf("[") + 1,
                                    CarOnlineApp.interestPointSet.toString().lastIndexOf("]")));

                            if (!CarOnlineApp.interestPointSet.isEmpty() && CarOnlineApp.interestPointSet != null)
                            {
                                interestPointText.setText(CarOnlineApp.interestPointSet.toString().substring(CarOnlineApp.interestPointSet.toString().indexOf("[") + 1, CarOnlineApp.interestPointSet.toString().lastIndexOf("]")));
                            }
                            else
                            {
                                interestPointText.setText("");
                            }

                            // toggle_interest_point records whether any point is selected.
                            if (!CarOnlineApp.interestPointSet.isEmpty())
                            {
                                PrefUtils.putBoolean("toggle_interest_point", true);
                            }
                            else
                            {
                                PrefUtils.putBoolean("toggle_interest_point", false);
                            }

                            // change_interest_point becomes true when the confirmed selection
                            // differs from the snapshot, for example {a} changed to {a, b}, and
                            // false when the contents are equal.
                            Set<String> changedSet = new HashSet<String>();
                            changedSet.addAll(CarOnlineApp.interestPointSet);

                            if (!StringUtils.sameElements(originalSet, changedSet))
                            {
                                PrefUtils.putBoolean("change_interest_point", true);
                            }
                            else
                            {
                                PrefUtils.putBoolean("change_interest_point", false);
                            }

                        }
                        else
                        {
                            Toast.makeText(SettingActivity.this,
                                R.string.preference_interest_point, Toast.LENGTH_SHORT).show();
                            // The new dialog is built from the current set and takes a fresh
                            // snapshot of it.
                            showInterestPointDialog();
                        }

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel, and the back press handled below, put the pre-dialog selection back,
                    // undoing the edits made while tapping.
                    CarOnlineApp.interestPointSet.clear();
                    CarOnlineApp.interestPointSet.addAll(originalSet);
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    CarOnlineApp.interestPointSet.clear();
                    CarOnlineApp.interestPointSet.addAll(originalSet);
                }

            }).create();
    interestPointDialog.show();
}

/**
 * Pairs with MobclickAgent.onPause in onPause to mark this screen's analytics session.
 */
@Override
protected void onResume()
{
    super.onResume();
    MobclickAgent.onResume(this);
}

@Override
protected void onPause()
{
    super.onPause();
    MobclickAgent.onPause(this);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    // The switch keys on resultCode, not requestCode. A result code of 99 flips the pattern lock
    // toggle back, undoing the flip made before SetPatternPasswordActivity opened; 88 flips the
    // full-screen toggle, and any other code changes nothing.
    switch (resultCode)
    {
    case 99:
        patternLockToggle.toggle();
        break;

    case 88:
        fullScreenToggle.toggle();
        break;

    default:
        break;
    }
}

/**
 * Registered on all three toggles. With an empty body, the setChecked and toggle calls change only
 * what is shown, and any stored state is written elsewhere.
 */
@Override
public void onCheckedChanged(CompoundButton compoundButton, boolean b)
{

}

@Override
protected void onDestroy()
{
    super.onDestroy();
}
}
