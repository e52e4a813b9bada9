/*
 * Shows a device's settings screen for its electronic fence, overspeed alarm, area alarm, SMS
 * alert number and command list, and keeps the three toggles in step with the server. Each change
 * is sent through a DeviceService, and the request id it returns is kept in a field. onResult
 * later matches each reply by that id and an API code, updates the cached Fence, Overspeed or
 * AreaFence and the views, and dismisses the loading dialog. onServiceReady asks for the whole
 * device setting, and onResume asks again when the app-wide fenceChanged flag is set. Fence and
 * area editing go to other screens and come back through onActivityResult.
 */
package com.calsalin.app.car.tbhost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AMapFenceActivity;
import com.calsalin.app.car.activity.AreaSelectActivity;
import com.calsalin.app.car.activity.BFenceActivity;
import com.calsalin.app.car.activity.CommandListWebActivity;
import com.calsalin.app.car.activity.GFenceActivity;
import com.calsalin.app.car.activity.TFenceActivity;
import com.calsalin.app.car.bean.AreaFence;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceSetting;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.bean.Overspeed;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 设置
 */
public class TabHostSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DeviceService.FenceCallback {

    /**
     * Used both as the request code for AreaSelectActivity and as the result code that marks a
     * successful pick; onActivityResult checks both against this value.
     */
    public static final int AREA_REQUEST_CODE = 10;
    /**
     * These request ids are static, so every instance of this activity shares them. Each starts at
     * -1 and is overwritten by the id returned from its DeviceService call, which onResult then
     * compares against.
     */
    private static int overspeedGetRequest = -1;
    private static int overspeedSetRequest = -1;
    private static int areaGetRequest = -1;
    private static int areaDeleteRequest = -1;
    private static int settingRequest = -1;
    /**
     * Row shown only while the fence is on and hidden whenever the fence toggle is off.
     */
    private View fenceSettingView;
    private View fenceSetting;
    private View messageWarmView;
    private View sendCommandView;
    private TextView titleText;
    private ImageButton leftButton;
    private ToggleButton fenceToggle;
    // 超速报警选项
    private LinearLayout overspeedLayout;
    private View dividerOutArea;
    private ToggleButton overspeedToggle;
    private ToggleButton outAreaToggle;
    private TextView overspeedText;
    /**
     * Taken from AppUtils.currentDevice in onCreate; its imei goes with every service request.
     */
    private Device device;
    private Fence fence;
    /**
     * Fence state asked for by the last switch request, 1 for on and 0 for off; onResult applies
     * it to the toggle once the server confirms with code 1015.
     */
    private int pendingSwitch;
    /**
     * Only one dialog reference is kept, and each new request replaces it, so onResult dismisses
     * only the most recent dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Cached area alarm; delete requests send its id, and it is passed to AreaSelectActivity as an
     * extra.
     */
    private AreaFence areaFence;
    private RelativeLayout fenceLayout;
    /**
     * This activity is passed to it as the callback, and every settings request below goes through
     * it.
     */
    private DeviceService fenceService;
    // 超速
    private Overspeed overspeed;
    /**
     * Speed offered in the overspeed dialog when no Overspeed has been loaded yet.
     */
    private final int defaultSpeed = 120;
    /**
     * Number typed in the SMS dialog, kept until the 1016 reply so it can be copied into
     * fence.phoneNum.
     */
    private String pendingPhone;
    /**
     * Id of the outstanding fence switch request. It is reset to -1 when its dialog times out or
     * is cancelled, so a late reply no longer matches in onResult.
     */
    private int fenceRequestId = -1;
    /**
     * Compared with the request id of a 1008 reply in onResult; the dialog created in
     * onServiceReady resets it to -1 on timeout or cancel.
     */
    private int fenceQueryId = -1;
    /**
     * Holds the flag and speed of the overspeed change in flight; a 1068 reply makes it the
     * current overspeed.
     */
    private Overspeed pendingOverspeed = new Overspeed();
    private TextView outAreaText;
    private RelativeLayout outAreaLayout;

    // 加载设备设置
    @Override
    public void onServiceReady() {
        // 刷新围栏状态
        if (fence != null) {

            // Applies a fence that is already cached at once. validateFlag 1 shows the toggle on
            // and the edit row, 0 hides them, and any other value leaves the views as they are.
            if (fence.validateFlag == 1) {
                fenceToggle.setChecked(true);
                fenceSettingView.setVisibility(View.VISIBLE);
            } else if (fence.validateFlag == 0) {
                fenceToggle.setChecked(false);
                fenceSettingView.setVisibility(View.GONE);
            }
        }
        // 初始化LoadingDialog
        loadingDialog = LoadingDialog.create(this, "",
                getString(R.string.loading_set_fence_my), true, 30000,
                new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        fenceQueryId = -1;
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fenceQueryId = -1;
                    }
                });
        // Asks for the whole device setting with the current map type; the 1072 reply in onResult
        // refreshes the fence, overspeed and area views together. onResume calls this method again
        // after a fence change.
        settingRequest = fenceService.getDeviceSetting(device.imei, CarOnlineApp.account,
                CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
    }

    // 请求结果回调
    @Override
    public void onResult(int requestId, Result result) {
        // Replies are sorted by statusCode: -10 is a network error, 1 is success dispatched by
        // request id and API code, and anything else shows the server's errorMessage if there is
        // one. Exceptions thrown while handling a reply are caught and printed. The finally block
        // dismisses loadingDialog in every case, so each request path relies on this callback to
        // close its spinner.
        try {
            if (result.statusCode == -10) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT)
                        .show();
            } else if (result.statusCode == 1) {
                // 如果是默认电子围栏
                if (fenceQueryId == requestId && result.apiCode == 1008) {
                    fence = (Fence) result.mResult;
                    if (fence != null) {
                        if (fence.validateFlag == 1) {
                            fenceToggle.setChecked(true);
                            fenceSettingView.setVisibility(View.VISIBLE);
                        } else if (fence.validateFlag == 0) {
                            fenceToggle.setChecked(false);
                            fenceSettingView.setVisibility(View.GONE);
                        }
                    }
                }// 设置报警通知号码
                else if (result.apiCode == 1016) {
                    fence.phoneNum = pendingPhone;
                }// 设置电子围栏是否开启
                else if (requestId == fenceRequestId && result.apiCode == 1015) {
                    if (pendingSwitch == 0) {
                        fenceToggle.setChecked(false);
                        fenceSettingView.setVisibility(View.GONE);
                        if (fence != null) {
                            fence.validateFlag = 0;
                        }
                        Toast.makeText(this, getResources().getString(R.string.switch_fence_off_toast),Toast.LENGTH_SHORT).show();
                    } else {
                        fenceToggle.setChecked(true);
                        fenceSettingView.setVisibility(View.VISIBLE);
                        if (fence != null) {
                            fence.validateFlag = 1;
                        }
                        Toast.makeText(this, getResources().getString(R.string.switch_fence_on_toast),Toast.LENGTH_SHORT).show();
                    }

                }
                // 超速相关
                // 查询是否开启超速
                else if (requestId == overspeedGetRequest && result.apiCode == 1067) {
                    // A null Overspeed or a false flag shows the alarm as off and hides the speed;
                    // otherwise the speed is shown with a km/h suffix, so 120 becomes "120km/h".
                    overspeed = (Overspeed) result.mResult;
                    if (overspeed != null && overspeed.flag) {
                        overspeedToggle.setChecked(true);
                        overspeedText.setVisibility(View.VISIBLE);
                        overspeedText.setText(overspeed.speed + "km/h");
                    } else {
                        overspeedToggle.setChecked(false);
                        overspeedText.setVisibility(View.GONE);
                    }
                }
                // 设置超速
                else if (requestId == overspeedSetRequest && result.apiCode == 1068) {
                    if (result.statusCode == 1) {
                        // From here on, overspeed and pendingOverspeed are the same object, so the
                        // next change written into pendingOverspeed also alters overspeed before
                        // its reply arrives.
                        overspeed = pendingOverspeed;
                        if (pendingOverspeed.flag) {
                            overspeedToggle.setChecked(true);
                            overspeedText.setVisibility(View.VISIBLE);
                            overspeedText.setText(overspeed.speed + "km/h");
                        } else {
                            overspeedToggle.setChecked(false);
                            overspeedText.setVisibility(View.GONE);
                        }
                    }
                }
                // 区域相关
                // 获取区域是否开启
                else if (requestId == areaGetRequest && result.apiCode == 1069) {
                    // The label prefers the city, then the province, then empty text; for example,
                    // an AreaFence with an empty city and a set province shows the province.
                    areaFence = (AreaFence) result.mResult;
                    if (areaFence != null && areaFence.flag) {
                        outAreaToggle.setChecked(true);
                        outAreaText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(areaFence.city)) {
                            outAreaText.setText(areaFence.city);
                        } else if (!TextUtils.isEmpty(areaFence.province)) {
                            outAreaText.setText(areaFence.province);
                        } else {
                            outAreaText.setText("");
                        }
                    } else {
                        outAreaText.setVisibility(View.GONE);
                        outAreaToggle.setChecked(false);
                    }
                }
                // 删除区域
                else if (requestId == areaDeleteRequest && result.apiCode == 1071) {
                    // On a confirmed delete the cached areaFence stays in place with its flag
                    // cleared, and it is still passed to AreaSelectActivity on the next open.
                    if (result.statusCode == 1) {
                        outAreaToggle.setChecked(false);
                        areaFence.flag = false;
                        outAreaText.setVisibility(View.GONE);
                    }
                }

                // 获取设备设置
                else if (requestId == settingRequest && result.apiCode == 1072) {
                    // One reply carries all three settings, and each part is applied the same way
                    // as its own query reply above.
                    DeviceSetting setting = (DeviceSetting) result.mResult;
                    if (setting != null) {
                        // 区域
                        areaFence = setting.areaFence;
                        if (areaFence != null && areaFence.flag) {
                            outAreaToggle.setChecked(true);
                            outAreaText.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(areaFence.city)) {
                                outAreaText.setText(areaFence.city);
                            } else if (!TextUtils.isEmpty(areaFence.province)) {
                                outAreaText.setText(areaFence.province);
                            } else {
                                outAreaText.setText("");
                            }
                        } else {
                            outAreaText.setVisibility(View.GONE);
                            outAreaToggle.setChecked(false);
                        }
                        // 超速
                        overspeed = setting.overspeed;
                        if (overspeed != null && overspeed.flag) {
                            overspeedToggle.setChecked(true);
                            overspeedText.setVisibility(View.VISIBLE);
                            overspeedText.setText(overspeed.speed + "km/h");
                        } else {
                            overspeedToggle.setChecked(false);
                            overspeedText.setVisibility(View.GONE);
                        }
                        // 围栏
                        fence = setting.fence;
                        if (fence != null) {
                            if (fence.validateFlag == 1) {
                                fenceToggle.setChecked(true);
                                fenceSettingView.setVisibility(View.VISIBLE);
                            } else if (fence.validateFlag == 0) {
                                fenceToggle.setChecked(false);
                                fenceSettingView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // With no setting returned, all three cached objects are dropped and the
                        // two alarm toggles are turned off; the fence toggle and its row keep
                        // their state.
                        areaFence = null;
                        outAreaToggle.setChecked(false);

                        overspeed = null;
                        overspeedToggle.setChecked(false);

                        fence = null;
                    }
                }
            } else if (!TextUtils.isEmpty(result.errorMessage)) {
                Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fenceChanged is an app-wide flag. It is cleared before reloading, so the reload runs
        // once per change.
        if (CarOnlineApp.fenceChanged) {
            CarOnlineApp.fenceChanged = false;
            onServiceReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //添加功能点击事件统计
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("ev_function","车辆设置");
        MobclickAgent.onEvent(this,"ev_function",map );
        setContentView(R.layout.activity_device_command);
        PrefUtils.init(this);
        ActivityStateManager.register(this);
        // 1.是否显示设置视图
        fenceSettingView = findViewById(R.id.fenceSettingView);
        // 电子围栏的设置
        fenceSetting = findViewById(R.id.fenceSetting);
        // 短信发送
        messageWarmView = findViewById(R.id.messageWarmView);
        // 发送命令
        sendCommandView = findViewById(R.id.sendCommandView);
        // 2.电子围栏打开
        fenceToggle = (ToggleButton) findViewById(R.id.toggle);
        fenceLayout = (RelativeLayout) findViewById(R.id.fence_layout);
        fenceLayout.setOnClickListener(this);
        fenceSetting.setOnClickListener(this);
        messageWarmView.setOnClickListener(this);
        sendCommandView.setOnClickListener(this);
        // The fence toggle gets both listeners, but the click listener does the work.
        // CompoundButton flips its checked state before calling onClick, so isChecked() there
        // returns the new state the user picked.
        fenceToggle.setOnClickListener(this);
        fenceToggle.setOnCheckedChangeListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);
        // 设备
        device = AppUtils.currentDevice;
        // Without a current device the screen closes before fenceService is created, and
        // onDestroy's null check on fenceService covers this early return.
        if (device == null) {
            finish();
            return;
        }
        titleText.setText(device.name);
        // 3.初始化界面
        sendCommandView.setVisibility(View.VISIBLE);
        // 根据电子围栏是否打开，设置是否出现编辑栏
        if (fenceToggle.isChecked()) {
            fenceSettingView.setVisibility(View.VISIBLE);
        } else {
            fenceSettingView.setVisibility(View.GONE);
        }
        // 4.超速报警选项
        overspeedText = (TextView) findViewById(R.id.subtv_overspeed);
        overspeedLayout = (LinearLayout) findViewById(R.id.ll_overspeed);
        overspeedToggle = (ToggleButton) findViewById(R.id.toggleOverspeed);
        overspeedToggle.setOnCheckedChangeListener(this);
        // On a toggle click the button has already flipped. Turning it on opens the dialog with
        // enabling false, whose cancel and empty input flip it back off. Turning it off sends a
        // disable request that keeps the old speed, but only when an Overspeed is cached.
        overspeedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("ev_function","超速报警");
                MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
                if (overspeedToggle.isChecked()) {
                    showOverspeedDialog(false);
                } else if (overspeed != null) {
                    overspeedSetRequest = fenceService.setOverspeed(device.imei, false,
                            overspeed.speed, CarOnlineApp.account, CarOnlineApp.token.access_token);
                    pendingOverspeed.flag = false;
                    pendingOverspeed.speed = overspeed.speed;
                    showLoadingDialog();
                }
            }
        });
        // On a row click the toggle has not flipped, so its state is the current one. If it is on,
        // the same disable request as above is sent. If it is off, the dialog opens with enabling
        // true and the toggle stays off until the 1068 reply.
        overspeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("ev_function","超速报警");
                MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
                if (overspeedToggle.isChecked()) {
                    if (overspeed != null) {
                        overspeedSetRequest = fenceService.setOverspeed(device.imei, false,
                                overspeed.speed, CarOnlineApp.account,
                                CarOnlineApp.token.access_token);
                        pendingOverspeed.flag = false;
                        pendingOverspeed.speed = overspeed.speed;
                        showLoadingDialog();
                    }
                } else {
                    showOverspeedDialog(true);
                }
            }
        });
        // 5.区域报警
        outAreaText = (TextView) findViewById(R.id.subtv_out_area);
        outAreaLayout = (RelativeLayout) findViewById(R.id.ll_out_area);
        outAreaToggle = (ToggleButton) findViewById(R.id.toggleOutArea);
        dividerOutArea = findViewById(R.id.view_divider_outarea);
        // The area alarm row and its divider are shown only for a Chinese locale.
        if(CarOnlineApp.isChineseLocale()){
            outAreaLayout.setVisibility(View.VISIBLE);
            dividerOutArea.setVisibility(View.VISIBLE);
        }else {
            outAreaLayout.setVisibility(View.GONE);
            dividerOutArea.setVisibility(View.GONE);
        }
        outAreaToggle.setOnCheckedChangeListener(this);
        // Checking the toggle opens AreaSelectActivity with isFromItem false, so onActivityResult
        // unchecks it again if no area comes back. Unchecking sends a delete for the cached
        // areaFence id.
        outAreaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("ev_function","区域报警");
                MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
                if (outAreaToggle.isChecked()) {
                    // 跳转界面
                    Intent intent = new Intent();
                    intent.setClass(TabHostSettingActivity.this, AreaSelectActivity.class);
                    intent.putExtra("device", device);
                    intent.putExtra("isFromItem", false);
                    intent.putExtra("areaFence", areaFence);
                    startActivityForResult(intent, AREA_REQUEST_CODE);
                } else if (areaFence != null) {
                    // The returned id goes to areaDeleteRequest, so onResult treats the reply as a
                    // delete with code 1071.
                    areaDeleteRequest = fenceService.setAreaFence(device.imei, areaFence.id, false,
                            CarOnlineApp.account, CarOnlineApp.token.access_token);

                    showLoadingDialog();
                }
            }
        });
        // A row click mirrors the toggle, but with the state not yet flipped: on means delete, and
        // off means open the picker with isFromItem true, so a cancelled pick leaves the toggle
        // untouched.
        outAreaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put("ev_function","区域报警");
                MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
                if (outAreaToggle.isChecked()) {
                    // 取消
                    if (areaFence != null) {
                        areaDeleteRequest = fenceService.setAreaFence(device.imei, areaFence.id, false,
                                CarOnlineApp.account, CarOnlineApp.token.access_token);

                        showLoadingDialog();
                    }
                } else {
                    // 跳转界面
                    Intent intent = new Intent();
                    intent.setClass(TabHostSettingActivity.this, AreaSelectActivity.class);
                    intent.putExtra("device", device);
                    intent.putExtra("isFromItem", true);
                    intent.putExtra("areaFence", areaFence);
                    startActivityForResult(intent, AREA_REQUEST_CODE);
                }
            }
        });
        // Created last, after all views exist and device is known, because onServiceReady and
        // onResult use both.
        fenceService = new DeviceService(this.getApplicationContext(), this);
        fenceService.start();
    }

    /**
     * Replaces loadingDialog with an untitled spinner whose cancel and timeout do nothing. Request
     * ids therefore stay set, and a late reply is still applied; onResult's finally block
     * dismisses the spinner.
     */
    private void showLoadingDialog() {
        loadingDialog = LoadingDialog.create(this, "", "", true, 30000, new LoadingDialog.OnDialogCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }

            @Override
            public void onTimeout(DialogInterface dialog) {

            }
        });
    }

    /**
     * enabling is true when the dialog is opened from the row, where the toggle is still off, and
     * false when it is opened from the toggle, which is already on. Only in the false case do
     * cancel and empty input uncheck the toggle, which restores the state from before the click.
     */
    private void showOverspeedDialog(final boolean enabling) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_overspeed, null);
        final EditText speedInput = (EditText) view.findViewById(R.id.et_max_speed);
        // Pre-fills the cached speed, or defaultSpeed 120 when nothing is loaded.
        if (overspeed == null) {
            speedInput.setText(String.valueOf(defaultSpeed));
        } else {
            speedInput.setText(String.valueOf(overspeed.speed));
        }
        new AlertDialog.Builder(this)
                .setInverseBackgroundForced(true)
                .setTitle(R.string.overspeed_setting)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = speedInput.getText().toString().trim();
                        if (TextUtils.isEmpty(value)) {
                            Toast.makeText(TabHostSettingActivity.this,
                                    getString(R.string.cmd_check_input), Toast.LENGTH_SHORT).show();
                            if (!enabling) {
                                overspeedToggle.setChecked(false);
                            }
                        } else {
                            // The field takes digits only, at most three (dialog_overspeed), so
                            // Integer.valueOf always reads a number here.
                            int valueInt = Integer.valueOf(value);
                            // Speeds under 20 are refused and the toggle is unchecked. For
                            // example, input "15" shows the low-value toast, while "80" sends
                            // setOverspeed with true and 80 and stores flag true and speed 80 in
                            // pendingOverspeed for the 1068 reply.
                            if (valueInt < 20) {
                                // 低于最小值
                                Toast.makeText(TabHostSettingActivity.this,
                                        getResources().getString(R.string.cmd_check_low),
                                        Toast.LENGTH_SHORT).show();
                                overspeedToggle.setChecked(false);
                            } else {
                                overspeedSetRequest = fenceService.setOverspeed(device.imei, true, valueInt,
                                        CarOnlineApp.account, CarOnlineApp.token.access_token);
                                pendingOverspeed.flag = true;
                                pendingOverspeed.speed = valueInt;
                                showLoadingDialog();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!enabling) {
                            overspeedToggle.setChecked(false);
                        }
                    }
                }).create().show();
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for the views that use this activity as their listener: the back button,
        // the fence edit row, the SMS row, the command row, the fence toggle and the fence row.
        if (v == leftButton) {
            finish();
        } else if (v == fenceSetting) {
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("ev_function","电子围栏设置");
            MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
            // The map type picks the fence editor: 3 opens GFenceActivity, 4 AMapFenceActivity, 5
            // TFenceActivity, and any other value BFenceActivity. All use request code 100, so
            // onActivityResult handles them the same way, and the IMEI extra carries the whole
            // Device.
            if (CarOnlineApp.getMapType() == 3) {
                Intent intent = new Intent(this, GFenceActivity.class);
                intent.putExtra("FENCE", fence);
                intent.putExtra("IMEI", device);
                startActivityForResult(intent, 100);
            } else if (CarOnlineApp.getMapType() == 4) {
                Intent intent = new Intent(this, AMapFenceActivity.class);
                intent.putExtra("FENCE", fence);
                intent.putExtra("IMEI", device);
                startActivityForResult(intent, 100);
            } else if (CarOnlineApp.getMapType() == 5) {
                Intent intent = new Intent(this, TFenceActivity.class);
                intent.putExtra("FENCE", fence);
                intent.putExtra("IMEI", device);
                startActivityForResult(intent, 100);
            } else {
                Intent intent = new Intent(this, BFenceActivity.class);
                intent.putExtra("FENCE", fence);
                intent.putExtra("IMEI", device);
                startActivityForResult(intent, 100);
            }
        } else if (v == messageWarmView) {
            // 短信提醒号码设置
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("ev_function","短信提醒");
            MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
            // The SMS number is stored on the fence, so the dialog needs a loaded fence; otherwise
            // a tip toast is shown instead.
            if (device != null && fence != null) {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_sms, null);
                TextView deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceName.setText(device.name);
                final EditText phoneInput = (EditText)view.findViewById(R.id.phone);
                phoneInput.setText(fence.phoneNum);
                // For this fixed account name the number is hidden, and the OK button below only
                // shows a warning instead of sending.
                if (CarOnlineApp.account != null
                        && CarOnlineApp.account.equals("体验用户")) {
                    phoneInput.setText("");
                }
                new AlertDialog.Builder(this)
                        .setInverseBackgroundForced(true)
                        .setTitle(R.string.dialog_sms_title)
                        .setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (CarOnlineApp.account != null
                                        && CarOnlineApp.account.equals("体验用户")) {
                                    Toast.makeText(TabHostSettingActivity.this,
                                            getString(R.string.modify_warm), Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    // Stored before sending so the 1016 reply in onResult can copy
                                    // it into fence.phoneNum; this request shows no loading
                                    // dialog.
                                    pendingPhone = phoneInput.getText().toString();
                                    fenceService.setSmsPhone(CarOnlineApp.token.access_token,
                                            CarOnlineApp.account, pendingPhone, device.imei,
                                            fence.id);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).create().show();

            } else {
                Toast.makeText(this, getString(R.string.set_sms_warm_tip), Toast.LENGTH_LONG).show();
            }
        } else if (v == sendCommandView) {
            //添加下发指令点击率统计
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("ev_function","下发指令");
            MobclickAgent.onEvent(TabHostSettingActivity.this,"ev_function",map );
            Intent intent = new Intent(this, CommandListWebActivity.class);
            intent.putExtra("DEVICE", device);
            // State values 0 and 1 send "false" as OnOffLine, and any other value sends "true".
            if (device.state.getState() == 0 || device.state.getState() == 1) {
                intent.putExtra("OnOffLine", "false");
            } else {
                intent.putExtra("OnOffLine", "true");
            }
            startActivity(intent);
        } else if (v == fenceToggle) {
            // With that account name nothing is sent; otherwise the toggle's new state is sent as
            // 1 or 0.
            if (CarOnlineApp.account != null
                    && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                if (fenceToggle.isChecked()) {
                    pendingSwitch = 1;
                    sendFenceSwitch(pendingSwitch);
                } else {
                    pendingSwitch = 0;
                    sendFenceSwitch(pendingSwitch);
                }
            }
        } else if (v == fenceLayout) {
            if (CarOnlineApp.account != null
                    && CarOnlineApp.account.equals("体验用户")) {
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                // The row is not the toggle, so when an account is set the toggle is flipped by
                // hand first. Its new state is then sent the same way as for a toggle click.
                if (CarOnlineApp.account != null) {
                    if (fenceToggle.isChecked()) {
                        fenceToggle.setChecked(false);
                    } else {
                        fenceToggle.setChecked(true);
                    }
                }
                if (fenceToggle.isChecked()) {
                    pendingSwitch = 1;
                    sendFenceSwitch(pendingSwitch);
                } else {
                    pendingSwitch = 0;
                    sendFenceSwitch(pendingSwitch);
                }
            }

        }
    }

    /**
     * All three toggles register this listener, but it does nothing; their changes are handled in
     * the click listeners and in onResult.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Shows the fence spinner and then sends the switch, using fence.id when a fence is cached and
     * "0" otherwise. The returned id is kept in fenceRequestId for onResult.
     */
    private void sendFenceSwitch(int type) {
        // The loadingDialog
        loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading_set_fence),
                true, 30000, new LoadingDialog.OnDialogCancelListener() {
                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        fenceRequestId = -1;
                        Toast.makeText(TabHostSettingActivity.this, R.string.request_set_fail,
                                Toast.LENGTH_SHORT).show();
                        // On timeout the toggle is inverted back, on the premise that it still
                        // shows the requested state, and the edit row follows it; for example, a
                        // failed switch-on leaves the toggle off and the row hidden.
                        if (fenceToggle.isChecked()) {
                            fenceToggle.setChecked(false);
                            fenceSettingView.setVisibility(View.GONE);
                        } else {
                            fenceToggle.setChecked(true);
                            fenceSettingView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel undoes the toggle the same way, but without the failure toast.
                        fenceRequestId = -1;
                        if (fenceToggle.isChecked()) {
                            fenceToggle.setChecked(false);
                            fenceSettingView.setVisibility(View.GONE);
                        } else {
                            fenceToggle.setChecked(true);
                            fenceSettingView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        if (fence != null) {
            fenceRequestId = fenceService.switchFence(CarOnlineApp.token.access_token,
                    fence.id, type, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
        } else {
            fenceRequestId = fenceService.switchFence(CarOnlineApp.token.access_token, "0",
                    type, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early because no device was set.
        if (fenceService != null) {
            fenceService.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AREA_REQUEST_CODE) {
            // A chosen area comes back with result code 10. The area is taken only if it has a
            // non-empty id, but the toggle is checked either way.
            if (resultCode == AREA_REQUEST_CODE) {
                AreaFence areaFence = (AreaFence) data.getSerializableExtra("areaFence");
                if (areaFence != null && !TextUtils.isEmpty(areaFence.id)) {
                    this.areaFence = areaFence;
                    outAreaText.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(this.areaFence.city)) {
                        outAreaText.setText(this.areaFence.city);
                    } else if (!TextUtils.isEmpty(this.areaFence.province)) {
                        outAreaText.setText(this.areaFence.province);
                    } else {
                        outAreaText.setText("");
                    }
                }
                outAreaToggle.setChecked(true);
            } else {
                // For any other result code, isFromItem defaults to true when absent, so only a
                // pick started from the toggle, which had already turned it on, turns it back off.
                boolean isFromItem = data.getBooleanExtra("isFromItem", true);
                if (!isFromItem) {
                    outAreaToggle.setChecked(false);
                }
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            // For fence editor results, a returned newFence replaces the cached one, and a switch
            // extra sets validateFlag and both fence views, provided a fence is cached.
            Fence fence = (Fence) data.getSerializableExtra("newFence");
            if (fence != null) {
                this.fence = fence;
            }
            if (data.hasExtra("switch") && this.fence != null) {
                this.fence.validateFlag = data.getIntExtra("switch", 0);
                fenceToggle.setChecked(this.fence.validateFlag == 1);
                fenceSettingView.setVisibility(this.fence.validateFlag == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
