/*
 * Builds the vehicle settings screen for the current device and keeps three alarm switches in step
 * with the server: the electronic fence, the overspeed alarm and the out-of-area alarm. A
 * DeviceService created in onCreate sends every request and reports back through onServiceReady
 * and onResult. Each request id it returns is kept in a field, so onResult can match a reply by id
 * and apiCode before updating toggles, subtitles and the cached Fence, Overspeed and AreaFence. A
 * user tap first blocks the trial account, then logs an analytics event, then either sends a
 * request under a loading dialog or opens an editor activity whose answer arrives in
 * onActivityResult. The view fields that the replies write to are looked up in onCreateView.
 */
package com.calsalin.app.car.fragment.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calsalin.app.car.AppUtils;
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
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 百度地图设置fragment
 */
public class BMapDeviceSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeviceService.FenceCallback {

    /**
     * Set in onCreate and used for every toast, dialog, string lookup and analytics event.
     */
    private Activity activity;
    /**
     * Created and started in onCreate only when there is no saved state, and stopped in onDestroy.
     * Its replies come back to this fragment through FenceCallback.
     */
    private DeviceService deviceService;

    private ToggleButton fenceToggle;
    /**
     * Id of the last switchFence call. The loading dialog from setFenceEnabled resets it to -1 on
     * timeout or cancel, so a late reply no longer matches the apiCode 1015 branch.
     */
    private int fenceRequestId = -1;
    /**
     * Compared with replies that carry apiCode 1008. The dialog shown by onServiceReady resets it
     * to -1 on timeout or cancel.
     */
    private int fenceQueryId = -1;

    private ToggleButton overspeedToggle;
    private TextView overspeedSubtitle;
    /**
     * Last overspeed state from the server, or null before any reply. Its speed pre-fills the
     * speed dialog and is resent when the alarm is switched off.
     */
    private Overspeed overspeed;
    /**
     * Pre-fills the speed dialog when no overspeed state is known, so a first-time user sees 120.
     */
    private final int defaultMaxSpeed = 120;

    private ToggleButton outAreaToggle;
    /**
     * Handed to AreaSelectActivity, and its id is sent when the area alarm is switched off.
     */
    private AreaFence areaFence;
    private RelativeLayout outAreaLayout;
    private TextView outAreaSubtitle;

    private TextView titleText;
    private ImageButton leftButton;

    private Device device;
    private Fence fence;
    /**
     * 1 or 0, the fence state asked for by the last switch. The apiCode 1015 branch of onResult
     * sets the toggle from this value, not from the reply.
     */
    private int pendingFenceFlag;
    /**
     * Number typed into the SMS dialog. It is copied into fence.phoneNum once the apiCode 1016
     * reply succeeds.
     */
    private String smsPhone;

    private RelativeLayout fenceLayout;
    private LinearLayout overspeedLayout;
    private View fenceSettingView;
    private View fenceSettingItem;
    private View messageWarmItem;
    private View commandItem;
    private View outAreaDivider;

    /**
     * 区域
     */
    public static final int AREA_SELECT_REQUEST = 10;

    /**
     * Holds one dialog at a time: each new loading dialog replaces the reference, and onResult
     * dismisses whichever one is held.
     */
    private LoadingDialog progressDialog;

    private View rootView;
    /**
     * These request ids are static, so they are shared by every instance of this fragment. They
     * start at -1 before any request is sent.
     */
    private static int overspeedQueryRequest = -1;
    private static int overspeedSetRequest = -1;
    private static int areaQueryRequest = -1;
    private static int areaSetRequest = -1;
    private static int settingsQueryRequest = -1;

    /**
     * Value sent with the last setOverspeed call. It becomes the current overspeed only when the
     * apiCode 1068 reply succeeds.
     */
    private Overspeed pendingOverspeed;

    public BMapDeviceSettingFragment() {
        // Created once here so that the click handlers can write its fields without a null check.
        pendingOverspeed = new Overspeed();
    }

    /**
     * 电子围栏
     */
    @Override
    public void onServiceReady() {
        // Re-applies the cached fence to the toggle at once, then asks for the full settings. A
        // validateFlag other than 0 or 1 leaves the toggle as it is.
        if (fence != null) {
            if (fence.validateFlag == 1) {
                fenceToggle.setChecked(true);
                fenceSettingView.setVisibility(View.VISIBLE);
            } else if (fence.validateFlag == 0) {
                fenceToggle.setChecked(false);
                fenceSettingView.setVisibility(View.GONE);
            }
        }
        // Times out after 30 * 1000 = 30000 ms. The reply to the request below is handled by the
        // apiCode 1072 branch of onResult.
        progressDialog = LoadingDialog.create(activity, "",
                activity.getString(R.string.loading_set_fence_my), true, 30 * 1000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        fenceQueryId = -1;
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fenceQueryId = -1;
                    }
                });
        // One query that returns the area, overspeed and fence settings together.
        settingsQueryRequest = deviceService.getDeviceSetting(device.imei, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());

    }

    /**
     * Dispatches every service reply. statusCode -10 shows a network error, 1 enters the chain
     * that matches request id and apiCode, and any other status shows the server's errorMessage if
     * there is one. The finally block dismisses the loading dialog on every path, including the
     * early return and any caught exception.
     */
    @Override
    public void onResult(int requestId, Result result) {
        try {
            if (result.statusCode == -10) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (result.statusCode == 1) {
                // Fence query reply: caches the fence and shows the fence settings only when
                // validateFlag is 1.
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
                } else if (result.apiCode == 1016) {
                    fence.phoneNum = smsPhone;
                } else if (requestId == fenceRequestId && result.apiCode == 1015) {
                    if (pendingFenceFlag == 0) {
                        fenceToggle.setChecked(false);
                        fenceSettingView.setVisibility(View.GONE);
                        if (fence != null) {
                            fence.validateFlag = 0;
                        }
                        Toast.makeText(activity, activity.getString(R.string.switch_fence_off_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        fenceToggle.setChecked(true);
                        fenceSettingView.setVisibility(View.VISIBLE);
                        if (fence != null) {
                            fence.validateFlag = 1;
                        }
                        Toast.makeText(activity, activity.getString(R.string.switch_fence_on_toast), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (requestId == overspeedQueryRequest && result.apiCode == 1067) {
                    // A null result or a false flag turns the toggle off and hides the subtitle.
                    overspeed = (Overspeed) result.mResult;
                    if (overspeed != null && overspeed.flag) {
                        overspeedToggle.setChecked(true);
                        overspeedSubtitle.setVisibility(View.VISIBLE);
                        // Shows the speed with its unit, for example 120 becomes "120km/h".
                        overspeedSubtitle.setText(overspeed.speed + "km/h");
                    } else {
                        overspeedToggle.setChecked(false);
                        overspeedSubtitle.setVisibility(View.GONE);
                    }
                }
                else if (requestId == overspeedSetRequest && result.apiCode == 1068) {
                    if (result.statusCode == 1) {
                        // Commits the value sent in the matching setOverspeed call only now that
                        // the server accepted it.
                        overspeed = pendingOverspeed;
                        if (pendingOverspeed.flag) {
                            overspeedToggle.setChecked(true);
                            overspeedSubtitle.setVisibility(View.VISIBLE);
                            overspeedSubtitle.setText(overspeed.speed + "km/h");
                        } else {
                            overspeedToggle.setChecked(false);
                            overspeedSubtitle.setVisibility(View.GONE);
                        }
                    }
                }
                else if (requestId == areaQueryRequest && result.apiCode == 1069) {
                    areaFence = (AreaFence) result.mResult;
                    // The subtitle prefers the city, then the province, and is left empty when
                    // both are empty.
                    if (areaFence != null && areaFence.flag) {
                        outAreaToggle.setChecked(true);
                        outAreaSubtitle.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(areaFence.city)) {
                            outAreaSubtitle.setText(areaFence.city);
                        } else if (!TextUtils.isEmpty(areaFence.province)) {
                            outAreaSubtitle.setText(areaFence.province);
                        } else {
                            outAreaSubtitle.setText("");
                        }
                    } else {
                        outAreaSubtitle.setVisibility(View.GONE);
                        outAreaToggle.setChecked(false);
                    }
                }
                else if (requestId == areaSetRequest && result.apiCode == 1071) {
                    if (result.statusCode == 1) {
                        outAreaToggle.setChecked(false);
                        areaFence.flag = false;
                        outAreaSubtitle.setVisibility(View.GONE);
                    }
                } else if(requestId == settingsQueryRequest && result.apiCode == 1072) {
                    DeviceSetting deviceSetting = (DeviceSetting) result.mResult;
                    if(deviceSetting != null){
                        areaFence = deviceSetting.areaFence;
                        if (areaFence != null && areaFence.flag) {
                            outAreaToggle.setChecked(true);
                            outAreaSubtitle.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(areaFence.city)) {
                                outAreaSubtitle.setText(areaFence.city);
                            } else if (!TextUtils.isEmpty(areaFence.province)) {
                                outAreaSubtitle.setText(areaFence.province);
                            } else {
                                outAreaSubtitle.setText("");
                            }
                        } else {
                            outAreaSubtitle.setVisibility(View.GONE);
                            outAreaToggle.setChecked(false);
                        }
                        overspeed = deviceSetting.overspeed;
                        if(overspeed != null && overspeed.flag){
                            overspeedToggle.setChecked(true);
                            overspeedSubtitle.setVisibility(View.VISIBLE);
                            overspeedSubtitle.setText(overspeed.speed + "km/h");
                        } else {
                            overspeedToggle.setChecked(false);
                            overspeedSubtitle.setVisibility(View.GONE);
                        }
                        fence = deviceSetting.fence;
                        // As elsewhere, only validateFlag 1 or 0 changes the toggle.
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
                        // A null settings object clears the three caches and turns off the area
                        // and overspeed toggles. Subtitle visibility and the fence toggle are left
                        // unchanged.
                        areaFence = null;
                        outAreaToggle.setChecked(false);
                        overspeed = null;
                        overspeedToggle.setChecked(false);
                        fence = null;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, and the finally block still dismisses the
            // dialog.
            e.printStackTrace();
        } finally {
            if(progressDialog != null)
                progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one change triggers one reload.
        if (CarOnlineApp.fenceChanged) {
            CarOnlineApp.fenceChanged = false;
            onServiceReady();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        if (savedInstanceState == null) {

            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ev_function", "车辆设置");
            MobclickAgent.onEvent(activity, "ev_function", item);

            ActivityStateManager.register(activity);

            PrefUtils.init(activity);
            deviceService = new DeviceService(activity.getApplicationContext(), this);
            deviceService.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored instance returns no view at all.
        if (savedInstanceState != null) {
            return null;
        }

        // The inflated view is kept across onCreateView calls, so toggle states and the
        // setClickable(false) set for the trial account survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_device_command, null);
        }

        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Views are looked up again on every call, so the fields always refer to the cached
        // rootView.
        fenceSettingView = rootView.findViewById(R.id.fenceSettingView);
        fenceSettingItem = rootView.findViewById(R.id.fenceSetting);
        messageWarmItem = rootView.findViewById(R.id.messageWarmView);
        commandItem = rootView.findViewById(R.id.sendCommandView);

        fenceLayout = (RelativeLayout) rootView.findViewById(R.id.fence_layout);
        fenceLayout.setOnClickListener(this);
        //防盗开关
        fenceToggle = (ToggleButton) rootView.findViewById(R.id.toggle);

        fenceSettingItem.setOnClickListener(this);
        messageWarmItem.setOnClickListener(this);
        commandItem.setOnClickListener(this);
        fenceToggle.setOnClickListener(this);
        fenceToggle.setOnCheckedChangeListener(this);

        titleText = (TextView) rootView.findViewById(R.id.title_text);
        leftButton = (ImageButton) rootView.findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);

        // The device is taken from the shared AppUtils.currentDevice. Every request below sends
        // its imei.
        device = AppUtils.currentDevice;
        if(device == null){
            activity.finish();
        }

        titleText.setText(device.name);
        commandItem.setVisibility(View.VISIBLE);

        // Until a reply arrives, the fence settings follow the toggle's current checked state.
        if (fenceToggle.isChecked()) {
            fenceSettingView.setVisibility(View.VISIBLE);
        } else {
            fenceSettingView.setVisibility(View.GONE);
        }
        overspeedSubtitle = (TextView) rootView.findViewById(R.id.subtv_overspeed);
        overspeedLayout = (LinearLayout)rootView.findViewById(R.id.ll_overspeed);
        overspeedToggle = (ToggleButton) rootView.findViewById(R.id.toggleOverspeed);
        overspeedToggle.setOnCheckedChangeListener(this);
        // ToggleButton flips its checked state before onClick runs, so isChecked here is the state
        // the user just asked for. Passing false to showOverspeedDialog makes a cancel or an empty
        // input turn the toggle back off.
        overspeedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trial account is stopped here and in every other setting handler: the toggle
                // is forced off and made unclickable, and a warning is shown.
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                    overspeedToggle.setChecked(false);
                    overspeedToggle.clearFocus();
                    overspeedToggle.setClickable(false);
                    Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("ev_function", "超速报警");
                    MobclickAgent.onEvent(activity, "ev_function", item);

                    if (overspeedToggle.isChecked()) {
                        showOverspeedDialog(false);
                    } else {
                        // 关
                        if (overspeed != null) {
                            // Turning the alarm off resends the stored speed with flag false.
                            // pendingOverspeed records the same pair for the apiCode 1068 branch.
                            // With no known overspeed, nothing is sent.
                            overspeedSetRequest = deviceService.setOverspeed(device.imei, false,
                                    overspeed.speed, CarOnlineApp.account, CarOnlineApp.token.access_token);
                            pendingOverspeed.flag = false;
                            pendingOverspeed.speed = overspeed.speed;
                            showLoadingDialog();
                        }
                    }
                }
            }
        });

        // A tap on the row does not flip the toggle, so the logic is the reverse of the toggle's
        // own handler: checked means switch off. Unchecked opens the dialog with enabling true,
        // which leaves the untouched toggle alone on cancel.
        overspeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                    overspeedToggle.setChecked(false);
                    overspeedToggle.clearFocus();
                    overspeedToggle.setClickable(false);
                    Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("ev_function", "超速报警");
                    MobclickAgent.onEvent(activity, "ev_function", item);

                    if (overspeedToggle.isChecked()) {
                        // 关
                        if (overspeed != null) {
                            overspeedSetRequest = deviceService.setOverspeed(device.imei, false,
                                    overspeed.speed, CarOnlineApp.account, CarOnlineApp.token.access_token);
                            pendingOverspeed.flag = false;
                            pendingOverspeed.speed = overspeed.speed;
                            showLoadingDialog();
                        }
                    } else {
                        showOverspeedDialog(true);
                    }
                }
            }
        });

        outAreaSubtitle = (TextView) rootView.findViewById(R.id.subtv_out_area);
        outAreaLayout = (RelativeLayout) rootView.findViewById(R.id.ll_out_area);
        outAreaToggle = (ToggleButton) rootView.findViewById(R.id.toggleOutArea);
        outAreaDivider = rootView.findViewById(R.id.view_divider_outarea);
        // The out-of-area row and its divider are shown only for a Chinese locale.
        if (CarOnlineApp.isChineseLocale()) {
            outAreaLayout.setVisibility(View.VISIBLE);
            outAreaDivider.setVisibility(View.VISIBLE);
        } else {
            outAreaLayout.setVisibility(View.GONE);
            outAreaDivider.setVisibility(View.GONE);
        }
        outAreaToggle.setOnCheckedChangeListener(this);
        // The toggle has already flipped here. Checked opens AreaSelectActivity with isFromItem
        // false, so onActivityResult can uncheck it if no area is confirmed.
        outAreaToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                    outAreaToggle.setChecked(false);
                    outAreaToggle.setClickable(false);
                    outAreaToggle.clearFocus();
                    Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("ev_function", "区域报警");
                    MobclickAgent.onEvent(activity, "ev_function", item);
                    // 打开
                    if (outAreaToggle.isChecked()) {
                        Intent intent = new Intent();
                        intent.setClass(activity, AreaSelectActivity.class);
                        intent.putExtra("device", device);
                        intent.putExtra("isFromItem", false);
                        intent.putExtra("areaFence", areaFence);
                        startActivityForResult(intent, AREA_SELECT_REQUEST);
                    } else {
                        // 关
                        if (areaFence != null) {
                            areaSetRequest = deviceService.setAreaFence(device.imei, areaFence.id, false, CarOnlineApp.account,
                                    CarOnlineApp.token.access_token);
                            showLoadingDialog();
                        }
                    }
                }
            }
        });

        // A row tap leaves the toggle unflipped, so isFromItem true tells onActivityResult there
        // is nothing to undo.
        outAreaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                    outAreaToggle.setChecked(false);
                    outAreaToggle.clearFocus();
                    outAreaToggle.setClickable(false);
                    Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("ev_function", "区域报警");
                    MobclickAgent.onEvent(activity, "ev_function", item);
                    if (outAreaToggle.isChecked()) {
                        // 关
                        if (areaFence != null) {
                            areaSetRequest = deviceService.setAreaFence(device.imei, areaFence.id, false, CarOnlineApp.account,
                                    CarOnlineApp.token.access_token);
                            showLoadingDialog();
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, AreaSelectActivity.class);
                        intent.putExtra("device", device);
                        intent.putExtra("isFromItem", true);
                        intent.putExtra("areaFence", areaFence);
                        startActivityForResult(intent, AREA_SELECT_REQUEST);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Generic 30000 ms loading dialog whose timeout and cancel callbacks do nothing. The request
     * ids stay set, so a late reply is still applied.
     */
    private void showLoadingDialog() {
        progressDialog = LoadingDialog.create(activity, "",
                "", true, 30 * 1000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
    }

    private void showOverspeedDialog(final boolean enabling) {
        // The input starts at the known speed, or at defaultMaxSpeed when none is known.
        View overspeedInputView = (LayoutInflater.from(activity)).inflate(R.layout.dialog_overspeed, null);
        final EditText speedInput = (EditText) overspeedInputView.findViewById(R.id.et_max_speed);
        if (overspeed == null) {
            speedInput.setText(String.valueOf(defaultMaxSpeed));
        } else {
            speedInput.setText(String.valueOf(overspeed.speed));
        }
        new AlertDialog.Builder(activity).setInverseBackgroundForced(true).setTitle(R.string.overspeed_setting)
                .setView(overspeedInputView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 开
                String speedStr = speedInput.getText().toString().trim();
                if (TextUtils.isEmpty(speedStr)) {
                    Toast.makeText(activity, activity.getString(R.string.cmd_check_input), Toast.LENGTH_SHORT).show();
                    if (!enabling)
                        overspeedToggle.setChecked(false);
                } else {
                    // The field takes digits only, at most three (dialog_overspeed), so
                    // Integer.valueOf always reads a number here.
                    int speed = Integer.valueOf(speedStr);
                    // Speeds under 20 are refused and the toggle is turned off. For example, 15
                    // shows the "too low" toast, while 20 is sent.
                    if (speed < 20) {
                        Toast.makeText(activity, activity.getString(R.string.cmd_check_low), Toast.LENGTH_SHORT).show();
                        overspeedToggle.setChecked(false);
                    } else {
                        // pendingOverspeed is filled only after the request is sent, and it is
                        // committed by the apiCode 1068 branch of onResult.
                        overspeedSetRequest = deviceService.setOverspeed(device.imei, true, speed, CarOnlineApp.account,
                                CarOnlineApp.token.access_token);
                        pendingOverspeed.flag = true;
                        pendingOverspeed.speed = speed;
                        showLoadingDialog();
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the dialog was opened from the row (enabling true), the toggle was never
                // flipped, so cancel leaves it as it is.
                if (!enabling)
                    overspeedToggle.setChecked(false);
            }
        }).create().show();
    }

    /**
     * Handles the back button, the fence editor item, SMS reminder, command list, fence toggle and
     * fence row. Each setting entry except back and the command list first stops the trial
     * account.
     */
    @Override
    public void onClick(View v) {
        if (v == leftButton) {
            activity.finish();
        } else if (v == fenceSettingItem) {
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                fenceToggle.setChecked(false);
                fenceToggle.clearFocus();
                fenceToggle.setClickable(false);
                Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("ev_function", "电子围栏设置");
                MobclickAgent.onEvent(activity, "ev_function", item);

                // The map type picks the fence editor activity. Every branch passes the fence as
                // "FENCE" and the Device object as "IMEI", and uses request code 100, which
                // onActivityResult handles.
                if ((CarOnlineApp.getMapType() == 3)) {
                    // google map版本
                    Intent intent = new Intent(activity, GFenceActivity.class);
                    intent.putExtra("FENCE", fence);
                    intent.putExtra("IMEI", device);
                    startActivityForResult(intent, 100);
                } else if ((CarOnlineApp.getMapType() == 4)) {//高德地图
                    Intent intent = new Intent(activity, AMapFenceActivity.class);
                    intent.putExtra("FENCE", fence);
                    intent.putExtra("IMEI", device);
                    startActivityForResult(intent, 100);
                } else if(CarOnlineApp.getMapType() == 5) { // 腾讯地图
                    Intent intent = new Intent(activity, TFenceActivity.class);
                    intent.putExtra("FENCE", fence);
                    intent.putExtra("IMEI", device);
                    startActivityForResult(intent, 100);
                } else {
                    // 百度地图版本
                    Intent intent = new Intent(activity, BFenceActivity.class);
                    intent.putExtra("FENCE", fence);
                    intent.putExtra("IMEI", device);
                    startActivityForResult(intent, 100);
                }
            }
        } else if (v == messageWarmItem) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ev_function", "短信提醒");
            MobclickAgent.onEvent(activity, "ev_function", item);

            // A loaded fence is needed because the phone number lives on it and its id is sent
            // with setSmsPhone.
            if (device == null || fence == null) {
                Toast.makeText(activity, activity.getString(R.string.set_sms_warm_tip), Toast.LENGTH_SHORT).show();
            } else {
                LayoutInflater factory = activity.getLayoutInflater();
                final View view = factory.inflate(R.layout.dialog_sms, null);
                TextView deviceName = (TextView) view.findViewById(R.id.device_name);
                deviceName.setText(device.name);
                final EditText phoneInput = (EditText) view.findViewById(R.id.phone);
                phoneInput.setText(fence.phoneNum);
                // The trial account sees an empty number, and its OK only shows a warning.
                if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                    phoneInput.setText("");
                }
                new AlertDialog.Builder(activity).setInverseBackgroundForced(true).setTitle(R.string.dialog_sms_title)
                        .setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                            Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                        } else {
                            smsPhone = phoneInput.getText().toString();
                            // The returned id is not kept, so onResult matches the reply by
                            // apiCode 1016 alone.
                            deviceService.setSmsPhone(CarOnlineApp.token.access_token, CarOnlineApp.account, smsPhone, device.imei,
                                    fence.id);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
            }
        } else if (v == commandItem) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("ev_function", "下发指令");
            MobclickAgent.onEvent(activity, "ev_function", item);

            Intent intent = new Intent(activity, CommandListWebActivity.class);
            intent.putExtra("DEVICE", device);
            // Device state codes 0 and 1 send "false" as OnOffLine, and any other code sends
            // "true".
            if (device.state.getState() != 0 && device.state.getState() != 1) {
                intent.putExtra("OnOffLine", "true");
            } else {
                intent.putExtra("OnOffLine", "false");
            }
            startActivity(intent);
        } else if (v == fenceToggle) {
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                fenceToggle.setChecked(false);
                fenceToggle.clearFocus();
                fenceToggle.setClickable(false);
                Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                // The click has already flipped the toggle, so its state is the one to request,
                // and it is recorded in pendingFenceFlag for the reply.
                if (fenceToggle.isChecked()) {
                    pendingFenceFlag = 1;
                    setFenceEnabled(1);
                } else {
                    pendingFenceFlag = 0;
                    setFenceEnabled(0);
                }
            }
        } else if (v == fenceLayout) {
            //整个rl的响应
            if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
                fenceToggle.setChecked(false);
                fenceToggle.clearFocus();
                fenceToggle.setClickable(false);
                Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                // A row tap does not reach the toggle, so it is flipped by hand here. With a null
                // account the toggle is not flipped and its current state is sent again.
                if (CarOnlineApp.account != null) {
                    if (fenceToggle.isChecked()) {
                        fenceToggle.setChecked(false);
                    } else {
                        fenceToggle.setChecked(true);
                    }
                }

                if (fenceToggle.isChecked()) {
                    pendingFenceFlag = 1;
                    setFenceEnabled(1);
                } else {
                    pendingFenceFlag = 0;
                    setFenceEnabled(0);
                }
            }
        }
    }

    /**
     * The toggle is flipped before the request is sent. On timeout (30000 ms, with a failure
     * toast) or on cancel, the dialog flips it back and clears fenceRequestId. With no cached
     * fence, "0" is sent as the fence id.
     */
    private void setFenceEnabled(int valflag) {
        progressDialog = LoadingDialog.create(activity, "",
                activity.getString(R.string.loading_set_fence), true, 30 * 1000, new LoadingDialog.OnDialogCancelListener() {

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        fenceRequestId = -1;
                        Toast.makeText(activity, R.string.request_set_fail, Toast.LENGTH_SHORT).show();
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
            fenceRequestId = deviceService.switchFence(CarOnlineApp.token.access_token, fence.id, valflag, CarOnlineApp.account, CarOnlineApp.getMapType(),
                    device.imei);
        } else {
            fenceRequestId = deviceService.switchFence(CarOnlineApp.token.access_token, "0", valflag, CarOnlineApp.account, CarOnlineApp.getMapType(),
                    device.imei);
        }
    }

    /**
     * Left empty: all reactions live in the click listeners, so the setChecked calls made in
     * onResult trigger no requests.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Stops the service created in onCreate. On a restored instance deviceService is null and
     * nothing is stopped.
     */
    @Override
    public void onDestroy() {
        if(deviceService != null){
            deviceService.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // do-while(false) runs its body exactly once.
        do {
            if (requestCode == AREA_SELECT_REQUEST) {
                // resultCode 10 from AreaSelectActivity means an area was confirmed. The new area
                // is cached only if its id is non-empty, but the toggle is turned on in either
                // case.
                if (resultCode == 10) {
                    AreaFence areaFence = (AreaFence) data.getSerializableExtra("areaFence");
                    if(areaFence != null && !TextUtils.isEmpty(areaFence.id)){
                        this.areaFence = areaFence;
                        outAreaSubtitle.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(this.areaFence.city)) {
                            outAreaSubtitle.setText(this.areaFence.city);
                        } else if (!TextUtils.isEmpty(this.areaFence.province)) {
                            outAreaSubtitle.setText(this.areaFence.province);
                        } else {
                            outAreaSubtitle.setText("");
                        }
                    }
                    outAreaToggle.setChecked(true);
                } else {
                    // With no confirmed area, a flow started from the toggle (isFromItem false)
                    // unchecks it to undo the flip. A missing extra reads as true, which leaves
                    // the toggle as it is.
                    boolean isFormItem = data.getBooleanExtra("isFromItem", true);
                    if (!isFormItem) {
                        outAreaToggle.setChecked(false);
                    }
                }
            } else if(requestCode == 100) { //其他界面
                // Only a non-null "newFence" replaces the cached fence. A "switch" turned on the
                // fence screen is shown by the toggle.
                if(resultCode == Activity.RESULT_OK && data != null){
                    Fence newFence = (Fence) data.getSerializableExtra("newFence");
                    if(newFence != null){
                        fence = newFence;
                    }
                    if (data.hasExtra("switch") && fence != null) {
                        fence.validateFlag = data.getIntExtra("switch", 0);
                        fenceToggle.setChecked(fence.validateFlag == 1);
                        fenceSettingView.setVisibility(fence.validateFlag == 1 ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } while (false);
    }
}
