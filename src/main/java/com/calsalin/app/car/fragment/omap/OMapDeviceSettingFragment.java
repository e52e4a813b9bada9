/*
 * Shows and edits a device's alarm settings (fence on/off, the SMS number for fence alerts, an
 * overspeed limit and an out-of-area alarm) and sends each change through a DeviceService that it
 * starts in onCreate and stops in onDestroy. Once the service calls onServiceReady, the fragment
 * asks for the whole device setting. Every server reply comes back through onResult, which matches
 * the reply's command id against a stored request id, plus its apiCode, to decide which toggle and
 * sub-text to update. Clicks send a request and show a loading dialog, and onResult sets the
 * confirmed state. The fence and area editors are separate activities whose results arrive in
 * onActivityResult.
 */
package com.calsalin.app.car.fragment.omap;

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

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.activity.AMapFenceActivity;
import com.calsalin.app.car.activity.AreaSelectActivity;
import com.calsalin.app.car.activity.BFenceActivity;
import com.calsalin.app.car.activity.CommandListWebActivity;
import com.calsalin.app.car.activity.OMapFenceActivity;
import com.calsalin.app.car.activity.TFenceActivity;
import com.calsalin.app.car.bean.AreaFence;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceSetting;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.bean.Overspeed;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class OMapDeviceSettingFragment extends Fragment
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeviceService.FenceCallback {

	/**
	 * Request code for AreaSelectActivity. onActivityResult also compares the result code against
	 * this same value to tell a chosen area from a return without one.
	 */
	public static final int areaRequestCode = 10;

	/**
	 * These request ids are static, so every instance of this fragment shares them. onResult acts
	 * on a reply only when its command id equals the id stored here, and -1 means no request of
	 * that kind is tracked.
	 */
	private static int overspeedQueryRequestId = -1;
	private static int overspeedSetRequestId = -1, areaQueryRequestId = -1;
	private static int areaCloseRequestId = -1, settingLoadRequestId = -1;

	/**
	 * Current area alarm, from the server or from AreaSelectActivity. Its id is needed to send the
	 * close request, so that request is only sent when this is non-null.
	 */
	private AreaFence areaFence;
	private Activity activity;
	private View rootView;
	private View fenceSettingView;
	private View fenceSettingButton;
	private View messageWarmView;
	private View sendCommandView, outAreaDivider;
	private ToggleButton fenceToggle;
	private ToggleButton overspeedToggle;
	private ToggleButton outAreaToggle;
	private LinearLayout overspeedLayout;
	private RelativeLayout fenceLayout;
	private RelativeLayout outAreaLayout;
	private TextView titleView;
	private TextView overspeedSubText;
	private TextView outAreaSubText;
	private ImageButton leftButton;
	private Device device;
	/**
	 * Cached fence. Its id goes into the switch and SMS requests, and its validateFlag drives the
	 * fence toggle and settings row.
	 */
	private Fence fence;
	/**
	 * Number last typed in the SMS dialog, held here until the server's reply lets onResult copy
	 * it into the fence.
	 */
	private String phoneNum;
	private LoadingDialog loadingDialog;
	private DeviceService deviceCommandService;
	/**
	 * Set to 1 or 0 just before sendFenceSwitch. onResult reads it when the switch reply arrives
	 * to decide which state to show.
	 */
	private int pendingSwitchState;
	private Overspeed overspeed;
	/**
	 * Speed prefilled in the overspeed dialog when no overspeed setting has been loaded.
	 */
	private final int defaultMaxSpeed = 120;
	/**
	 * Id of the last fence on/off request. It is reset to -1 when that request's loading dialog is
	 * cancelled or times out, so a late reply no longer matches.
	 */
	private int fenceRequestId = -1;
	private int fenceLoadRequestId = -1;
	// Overspeed values sent with the last request, applied once the server confirms
	private Overspeed pendingOverspeed = new Overspeed();
	
	/**
	 * Callback from DeviceService, also called from onResume after a fence change. It first shows
	 * the cached fence state, then opens a loading dialog and requests the full device setting,
	 * whose reply lands in the apiCode 1072 branch of onResult.
	 */
	@Override
	public void onServiceReady() {
		// A validateFlag of 1 shows the fence as on and reveals its settings row, and 0 hides the
		// row; any other value leaves the views as they are.
		if (fence != null) {
			if (fence.validateFlag == 1) {
				fenceToggle.setChecked(true);
				fenceSettingView.setVisibility(View.VISIBLE);
			} else if(fence.validateFlag == 0){
				fenceToggle.setChecked(false);
				fenceSettingView.setVisibility(View.GONE);
			}
		}
		// The dialog closes itself after 30000 ms. Cancel or timeout clears only
		// fenceLoadRequestId and leaves settingLoadRequestId as is, so a late setting reply is
		// still applied.
		loadingDialog = LoadingDialog.create(
				activity,
				"",
				activity.getString(R.string.loading_set_fence_my),
				true,
				30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						fenceLoadRequestId = -1;
					}
					@Override
					public void onTimeout(DialogInterface dialog) {
						fenceLoadRequestId = -1;
					}
				});
		settingLoadRequestId = deviceCommandService.getDeviceSetting(device.imei, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
	}

	/**
	 * Single entry point for DeviceService replies. A statusCode of -10 is reported as a network
	 * error, 1 is dispatched by command id and apiCode, and any other status shows the server's
	 * errorMessage if there is one. The finally block dismisses the loading dialog on every path,
	 * including the early return and a caught exception.
	 */
	@Override
	public void onResult(int commandId, Result result) {
		try {
			if (result.statusCode == -10) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(activity, activity.getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.statusCode == 1) {
				// Every branch needs both the matching request id and the apiCode, except 1016,
				// which is matched by apiCode alone.
				if (fenceLoadRequestId == commandId && result.apiCode == 1008) {
					fence = (Fence) result.mResult;
					if (fence != null) {
						if (fence.validateFlag == 1) {
							fenceToggle.setChecked(true);
							fenceSettingView.setVisibility(View.VISIBLE);
						} else if(fence.validateFlag == 0){
							fenceToggle.setChecked(false);
							fenceSettingView.setVisibility(View.GONE);
						}
					}
				} else if (result.apiCode == 1016) {
					// Reply to the SMS number request sent from the dialog in onClick. The number
					// typed there is copied into the cached fence only once the server has
					// answered with status 1.
					fence.phoneNum = phoneNum;
				} else if (commandId == fenceRequestId && result.apiCode == 1015) {
					// pendingSwitchState holds what was requested, so the final look comes from
					// it. For example, a request with 0 ends with the toggle off, the settings row
					// hidden and validateFlag 0.
					if (pendingSwitchState == 0) {
						fenceToggle.setChecked(false);
						fenceSettingView.setVisibility(View.GONE);
						if (fence != null) {
							fence.validateFlag = 0;
						}
						Toast
								.makeText(activity, activity.getString(R.string.switch_fence_off_toast),
										Toast.LENGTH_SHORT).show();
					} else {
						fenceToggle.setChecked(true);
						fenceSettingView.setVisibility(View.VISIBLE);
						if (fence != null) {
							fence.validateFlag = 1;
						}
						Toast.makeText(activity, activity.getString(R.string.switch_fence_on_toast),
								Toast.LENGTH_SHORT).show();
					}
				} else if (commandId == overspeedQueryRequestId
						&& result.apiCode == 1067) {
					overspeed = (Overspeed) result.mResult;
					// With the flag on, the speed is shown with its unit, for example "120km/h". A
					// null reply or a flag that is off hides the sub-text.
					if (overspeed != null && overspeed.flag) {
						overspeedToggle.setChecked(true);
						overspeedSubText.setVisibility(View.VISIBLE);
						overspeedSubText.setText(overspeed.speed + "km/h");
					} else {
						overspeedToggle.setChecked(false);
						overspeedSubText.setVisibility(View.GONE);
					}
				} else if (commandId == overspeedSetRequestId
						&& result.apiCode == 1068) {
					if (result.statusCode == 1) {
						// Adopts the values recorded when the request was sent; for example, flag
						// true with speed 80 shows "80km/h". Afterwards both fields name one
						// object, so the next request's writes to pendingOverspeed also show
						// through overspeed.
						overspeed = pendingOverspeed;
						if (pendingOverspeed.flag) {
							overspeedToggle.setChecked(true);
							overspeedSubText.setVisibility(View.VISIBLE);
							overspeedSubText.setText(overspeed.speed + "km/h");
						} else {
							overspeedToggle.setChecked(false);
							overspeedSubText.setVisibility(View.GONE);
						}
					}
				} else if (commandId == areaQueryRequestId
						&& result.apiCode == 1069) {
					areaFence = (AreaFence) result.mResult;
					if (areaFence != null && areaFence.flag) {
						outAreaToggle.setChecked(true);
						outAreaSubText.setVisibility(View.VISIBLE);
						// The sub-text prefers the city, falls back to the province, and is blank
						// if both are empty.
						if (!TextUtils.isEmpty(areaFence.city)) {
							outAreaSubText.setText(areaFence.city);
						} else if (!TextUtils.isEmpty(areaFence.province)) {
							outAreaSubText.setText(areaFence.province);
						} else {
							outAreaSubText.setText("");
						}
					} else {
						outAreaSubText.setVisibility(View.GONE);
						outAreaToggle.setChecked(false);
					}
				} else if (commandId == areaCloseRequestId
						&& result.apiCode == 1071) {
					if (result.statusCode == 1) {
						outAreaToggle.setChecked(false);
						// areaCloseRequestId is only set while areaFence is non-null, so the close
						// request was sent for this area.
						areaFence.flag = false;
						outAreaSubText.setVisibility(View.GONE);
					}
				} else if (commandId == settingLoadRequestId && result.apiCode == 1072) {
					// One reply refreshes all three settings (area alarm, overspeed and fence),
					// each shown by the same rules as its own query branch.
					DeviceSetting setting = (DeviceSetting) result.mResult;
					if (setting != null) {
						areaFence = setting.areaFence;
						if (areaFence != null && areaFence.flag) {
							outAreaToggle.setChecked(true);
							outAreaSubText.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(areaFence.city)) {
								outAreaSubText.setText(areaFence.city);
							} else if (!TextUtils.isEmpty(areaFence.province)) {
								outAreaSubText.setText(areaFence.province);
							} else {
								outAreaSubText.setText("");
							}
						} else {
							outAreaSubText.setVisibility(View.GONE);
							outAreaToggle.setChecked(false);
						}
						
						overspeed = setting.overspeed;
						if (overspeed != null && overspeed.flag) {
							overspeedToggle.setChecked(true);
							overspeedSubText.setVisibility(View.VISIBLE);
							overspeedSubText.setText(overspeed.speed + "km/h");
						} else {
							overspeedToggle.setChecked(false);
							overspeedSubText.setVisibility(View.GONE);
						}
						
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
						// With no setting returned, all three cached settings are cleared and both
						// alarm toggles are turned off; the fence toggle and its row keep their
						// current look.
						areaFence = null;
						outAreaToggle.setChecked(false);
						overspeed = null;
						overspeedToggle.setChecked(false);
						fence = null;
					}
				}
			} else {
				// A failed status with an empty errorMessage shows nothing except the dialog being
				// dismissed.
				if (!TextUtils.isEmpty(result.errorMessage)) {
					Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show();
				}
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
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so one change triggers one reload of the device
		// setting.
		if (CarOnlineApp.fenceChanged) {
			CarOnlineApp.fenceChanged = false;
			onServiceReady();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Analytics, preference and service setup run only on a fresh start, when the bundle is null.
	 * On recreation from saved state none of it runs again.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		activity = getActivity();
		if (bundle == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "车辆设置");
			MobclickAgent.onEvent(activity, "ev_function", map);
			ActivityStateManager.register(activity);
			PrefUtils.init(activity);
			// The service gets the application context rather than the activity and calls back
			// into this fragment through FenceCallback. onDestroy stops it.
			deviceCommandService = new DeviceService(activity.getApplicationContext(), this);
			deviceCommandService.start();
		}
	}

	/**
	 * Builds the view only when there is no saved state and returns null otherwise. The inflated
	 * root is kept in rootView and reused on later calls; it is first detached from any earlier
	 * parent, because a View can have only one parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (savedInstanceState == null) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.activity_device_command, null);
				
			}
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			fenceSettingView = rootView.findViewById(R.id.fenceSettingView);
			fenceSettingButton = rootView.findViewById(R.id.fenceSetting);
			fenceLayout = (RelativeLayout)rootView.findViewById(R.id.fence_layout);
			fenceLayout.setOnClickListener(this);
			messageWarmView = rootView.findViewById(R.id.messageWarmView);
			sendCommandView = rootView.findViewById(R.id.sendCommandView);
			fenceToggle = (ToggleButton) rootView.findViewById(R.id.toggle);
			fenceSettingButton.setOnClickListener(this);
			messageWarmView.setOnClickListener(this);
			sendCommandView.setOnClickListener(this);
			fenceToggle.setOnClickListener(this);
			fenceToggle.setOnCheckedChangeListener(this);
			titleView = (TextView) rootView.findViewById(R.id.title_text);
			leftButton = (ImageButton) rootView.findViewById(R.id.left_button);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.icon_back);
			leftButton.setOnClickListener(this);
			// The device comes from AppUtils.currentDevice. When that is null, the activity is
			// asked to finish.
			device = AppUtils.currentDevice;
			if (device == null) {
				activity.finish();
			}
			titleView.setText(device.name);
			sendCommandView.setVisibility(View.VISIBLE);
			// The toggle's state from the layout decides whether the fence settings row starts
			// visible. onServiceReady and onResult set it from the server later.
			if (fenceToggle.isChecked()) {
				fenceSettingView.setVisibility(View.VISIBLE);
			} else {
				fenceSettingView.setVisibility(View.GONE);
			}
			overspeedSubText = (TextView) rootView.findViewById(R.id.subtv_overspeed);
			overspeedLayout = (LinearLayout) rootView.findViewById(R.id.ll_overspeed);
			overspeedToggle = (ToggleButton) rootView.findViewById(R.id.toggleOverspeed);
			overspeedToggle.setOnCheckedChangeListener(this);
			// A ToggleButton has already flipped itself when onClick runs. Now checked means the
			// user wants the alarm on, so the speed dialog opens with keepChecked false and cancel
			// or empty input turns the toggle back off. Now unchecked sends a disable request that
			// keeps the current speed; with no loaded overspeed, nothing is sent.
			overspeedToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trial accounts may not change settings
					if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
						overspeedToggle.setChecked(false);
						overspeedToggle.clearFocus();
						// Nothing in this fragment makes the toggle clickable again, so the trial
						// account stays locked out of it.
						overspeedToggle.setClickable(false);
						Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
					}else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ev_function", "超速报警");
						MobclickAgent.onEvent(activity, "ev_function", map);
						if (overspeedToggle.isChecked()) {
							
							showOverspeedDialog(false);
						} else if (overspeed != null) {
							overspeedSetRequestId = deviceCommandService.setOverspeed(device.imei, false,
									overspeed.speed, CarOnlineApp.account, CarOnlineApp.token.access_token);
							pendingOverspeed.flag = false;
							pendingOverspeed.speed = overspeed.speed;
							showLoadingDialog();
						}
					}
				}
			});
			// A click on the row does not flip the toggle, so its logic is the reverse of the
			// toggle's: a checked toggle sends a disable request, and an unchecked one opens the
			// speed dialog with keepChecked true.
			overspeedLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
						overspeedToggle.setChecked(false);
						overspeedToggle.clearFocus();
						overspeedToggle.setClickable(false);
						Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
					}else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ev_function", "超速报警");
						MobclickAgent.onEvent(activity, "ev_function", map);
						if (overspeedToggle.isChecked()) {
							if (overspeed != null) {
								overspeedSetRequestId = deviceCommandService.setOverspeed(device.imei, false,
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
			outAreaSubText = (TextView) rootView.findViewById(R.id.subtv_out_area);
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
			// After the flip, checked opens AreaSelectActivity with isFromItem false; if the user
			// returns without an area, onActivityResult reads that flag and unchecks the toggle
			// again. Unchecked sends a close request for the current area fence, if one is loaded.
			outAreaToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
						outAreaToggle.setChecked(false);
						outAreaToggle.setClickable(false);
						outAreaToggle.clearFocus();
						Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
					}else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("ev_function", "区域报警");
						MobclickAgent.onEvent(activity, "ev_function", map);
						if (outAreaToggle.isChecked()) {
							Intent intent = new Intent();
							intent.setClass(activity, AreaSelectActivity.class);
							intent.putExtra("device", device);
							intent.putExtra("isFromItem", false);
							intent.putExtra("areaFence", areaFence);
							startActivityForResult(intent, areaRequestCode);
						} else if (areaFence != null) {
							areaCloseRequestId = deviceCommandService.setAreaFence(device.imei, areaFence.id, false, CarOnlineApp.account,
									CarOnlineApp.token.access_token);
							showLoadingDialog();
						}
					}
				}
			});
			// A row click has no flip. A checked toggle sends the close request, and an unchecked
			// one opens AreaSelectActivity with isFromItem true, so a return without an area
			// leaves the toggle as it is.
			outAreaLayout.setOnClickListener(new View.OnClickListener(){
			
			@Override
				public void onClick(View v) {
				if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
					outAreaToggle.setChecked(false);
					outAreaToggle.clearFocus();
					outAreaToggle.setClickable(false);
					Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
				}else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ev_function", "区域报警");
					MobclickAgent.onEvent(activity, "ev_function", map);
					if (outAreaToggle.isChecked()) {
						if (areaFence != null) {
							areaCloseRequestId = deviceCommandService.setAreaFence(device.imei, areaFence.id, false, CarOnlineApp.account,
									CarOnlineApp.token.access_token);
							showLoadingDialog();
						}
					} else {
						Intent intent = new Intent();
						intent.setClass(activity, AreaSelectActivity.class);
						intent.putExtra("device", device);
						intent.putExtra("isFromItem", true);
						intent.putExtra("areaFence", areaFence);
						startActivityForResult(intent, areaRequestCode);
					}
				}
			}
			});

			view = rootView;
		}
		return view;
	}

	/**
	 * Replaces loadingDialog with a blank dialog that closes after 30000 ms. Its cancel and
	 * timeout handlers leave request ids untouched, so a late reply is still applied, and onResult
	 * dismisses whichever dialog loadingDialog then refers to.
	 */
	private void showLoadingDialog() {
		loadingDialog = LoadingDialog.create(
				activity,
				"",
				"",
				true,
				30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
					@Override
					public void onTimeout(DialogInterface dialog) {
					}
				});
	}

	/**
	 * Asks for a speed limit, prefilled with the loaded speed or defaultMaxSpeed. On OK, an empty
	 * field shows a hint. A value below 20 is refused: for example, 15 shows the low-speed toast
	 * and unchecks the toggle. A value of 20 or more sends an enable request and records flag and
	 * speed in pendingOverspeed for onResult. With keepChecked true, empty input or cancel leave
	 * the toggle alone.
	 */
	private void showOverspeedDialog(final boolean keepChecked) {
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_overspeed, null);
		final EditText setText = (EditText) v.findViewById(R.id.et_max_speed);
		if (overspeed == null) {
			setText.setText(String.valueOf(defaultMaxSpeed));
		} else {
			setText.setText(String.valueOf(overspeed.speed));
		}
		AlertDialog dlg = new AlertDialog.Builder(activity).setInverseBackgroundForced(true)
				.setTitle(R.string.overspeed_setting).setView(v)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String speed = setText.getText().toString().trim();
						if (TextUtils.isEmpty(speed)) {
							Toast.makeText(activity, activity.getString(R.string.cmd_check_input),
									Toast.LENGTH_SHORT).show();
							if (!keepChecked) {
								overspeedToggle.setChecked(false);
							}
						} else {
							// The field takes digits only, at most three (dialog_overspeed), so
							// Integer.valueOf always reads a number here.
							int realSpeed = Integer.valueOf(speed);
							if (realSpeed < 20) {
								Toast.makeText(activity, activity.getString(R.string.cmd_check_low),
										Toast.LENGTH_SHORT).show();
								overspeedToggle.setChecked(false);
							} else {
								overspeedSetRequestId = deviceCommandService.setOverspeed(device.imei, true, realSpeed,
										CarOnlineApp.account, CarOnlineApp.token.access_token);
								pendingOverspeed.flag = true;
								pendingOverspeed.speed = realSpeed;
								showLoadingDialog();
							}
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!keepChecked) {
							overspeedToggle.setChecked(false);
						}
					}
				}).create();
		dlg.show();
	}

	@Override
	public void onClick(View view) {
		// Handles the back button and the fence rows; the overspeed and area controls have their
		// own listeners set in onCreateView.
		if (view == leftButton) {
			activity.finish();
		} else if (view == fenceSettingButton) {
			if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
				fenceToggle.setChecked(false);
				fenceToggle.clearFocus();
				fenceToggle.setClickable(false);
				Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
			}else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "电子围栏设置");
				MobclickAgent.onEvent(activity, "ev_function", map);
				// The map type decides which fence editor opens: 2, 4 and 5 each have their own
				// activity, and any other value opens BFenceActivity. Request code 100 returns a
				// new fence in onActivityResult.
				if (CarOnlineApp.getMapType()==2) {
					Intent intent = new Intent(activity, OMapFenceActivity.class);
					intent.putExtra("FENCE", fence);
					intent.putExtra("IMEI", device);
					startActivityForResult(intent, 100);
				}else if (CarOnlineApp.getMapType()==4) {
					Intent intent = new Intent(activity,AMapFenceActivity.class);
					intent.putExtra("FENCE", fence);
					intent.putExtra("IMEI", device);
					startActivityForResult(intent, 100);
				}else if(CarOnlineApp.getMapType()==5){
					Intent intent = new Intent(activity,TFenceActivity.class);
					intent.putExtra("FENCE", fence);
					intent.putExtra("IMEI", device);
					startActivityForResult(intent, 100);
				}else {
					Intent intent = new Intent(activity,BFenceActivity.class);
					intent.putExtra("FENCE", fence);
					intent.putExtra("IMEI", device);
					startActivityForResult(intent, 100);
				}
				
			}
			
		} else if (view == messageWarmView) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "短信提醒");
			MobclickAgent.onEvent(activity, "ev_function", map);
			// The SMS dialog needs both a device and a loaded fence, because the number is sent
			// with the fence id; without them only a tip toast appears. Trial accounts see an
			// empty field and cannot save.
			if (device != null && fence != null) {
				View view1 = activity.getLayoutInflater().inflate(R.layout.dialog_sms, null);
				TextView deviceName = (TextView) view1.findViewById(R.id.device_name);
				deviceName.setText(device.name);
				final EditText phoneInput = (EditText) view1.findViewById(R.id.phone);
				phoneInput.setText(fence.phoneNum);
				if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
					phoneInput.setText("");
				}
				AlertDialog dlg = new AlertDialog.Builder(activity).setInverseBackgroundForced(true)
						.setTitle(R.string.dialog_sms_title).setView(view1)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
									Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
								}else {
									phoneNum = phoneInput.getText().toString();
									// The number is kept in phoneNum and reaches fence.phoneNum
									// only when onResult receives the apiCode 1016 reply.
									deviceCommandService.setSmsPhone(CarOnlineApp.token.access_token, CarOnlineApp.account, phoneNum, device.imei, fence.id);
								}
							}
						}).setNegativeButton(R.string.cancel, null).create();
				dlg.show();
			} else {
				Toast.makeText(activity, activity.getString(R.string.set_sms_warm_tip),
						Toast.LENGTH_SHORT).show();
			}
		} else if (view == sendCommandView) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "下发指令");
			MobclickAgent.onEvent(activity, "ev_function", map);
			Intent intent = new Intent(activity, CommandListWebActivity.class);
			intent.putExtra("DEVICE", device);
			// A device state of 0 or 1 passes OnOffLine as the string "false", and any other state
			// passes "true".
			if(device.state.getState() == 0 || device.state.getState() == 1){
				intent.putExtra("OnOffLine", "false");
			}else{
				intent.putExtra("OnOffLine", "true");
			}
			startActivity(intent);
		} else if (view == fenceToggle) {
			if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
				fenceToggle.setChecked(false);
				fenceToggle.clearFocus();
				fenceToggle.setClickable(false);
				Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
			}else {
				// The toggle has already flipped, so its new state is the one requested.
				if (fenceToggle.isChecked()) {
					pendingSwitchState = 1;
					sendFenceSwitch(1);
				} else {
					pendingSwitchState = 0;
					sendFenceSwitch(0);
				}
			}
		}else if(view==fenceLayout){
			if (CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")) {
				
				Toast.makeText(activity, activity.getString(R.string.modify_warm),Toast.LENGTH_SHORT).show();
			}else {
				// The row flips the toggle itself before sending; for example, an off toggle
				// becomes on and state 1 is sent. With a null account the toggle is not flipped,
				// and its current state is sent.
				if (CarOnlineApp.account!=null) {
					if(fenceToggle.isChecked()){
						fenceToggle.setChecked(false);
					}else{
						fenceToggle.setChecked(true);
					}
				}
				if (fenceToggle.isChecked()) {
					pendingSwitchState = 1;
					sendFenceSwitch(1);
				} else {
					pendingSwitchState = 0;
					sendFenceSwitch(0);
				}
			}
		}
	}

	/**
	 * Shows the loading dialog and sends the on/off request, storing its id in fenceRequestId for
	 * the 1015 branch of onResult. With no loaded fence, the id "0" is sent. On cancel or timeout
	 * the id is cleared and the toggle and settings row are flipped back, undoing the flip from
	 * the click; a timeout also shows a failure toast.
	 */
	private void sendFenceSwitch(int state) {
		loadingDialog = LoadingDialog.create(
				activity,
				"",
				activity.getString(R.string.loading_set_fence),
				true,
				30000,
				new LoadingDialog.OnDialogCancelListener() {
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
				});
		if (fence != null) {
			fenceRequestId = deviceCommandService.switchFence(CarOnlineApp.token.access_token, fence.id, state, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
		} else {
			fenceRequestId = deviceCommandService.switchFence(CarOnlineApp.token.access_token, "0", state, CarOnlineApp.account, CarOnlineApp.getMapType(), device.imei);
		}
	}

	/**
	 * Registered on all three toggles but empty, so toggle state is driven only by the click
	 * handlers, onResult and onActivityResult.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onDestroy() {
		// deviceCommandService is null when onCreate skipped setup for a restored fragment.
		if (deviceCommandService != null) {
			deviceCommandService.stop();
		}
		super.onDestroy();
	}

	/**
	 * Area results: a result code equal to areaRequestCode means an area was chosen. An area with
	 * a non-empty id replaces areaFence and updates the sub-text, and the toggle is set on either
	 * way. Any other result reads isFromItem (default true) and unchecks the toggle only when the
	 * toggle click opened the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == areaRequestCode) {
			if (resultCode == areaRequestCode) {
				AreaFence islandFence = (AreaFence) data.getSerializableExtra("areaFence");
				if (islandFence != null && !TextUtils.isEmpty(islandFence.id)) {
					areaFence = islandFence;
					outAreaSubText.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(areaFence.city)) {
						outAreaSubText.setText(areaFence.city);
					} else if (!TextUtils.isEmpty(areaFence.province)) {
						outAreaSubText.setText(areaFence.province);
					} else {
						outAreaSubText.setText("");
					}
				}
				outAreaToggle.setChecked(true);
			} else {
				boolean isFromItem = data.getBooleanExtra("isFromItem", true);
				if (!isFromItem) {
					outAreaToggle.setChecked(false);
				}
			}
		}else if (requestCode==100&&resultCode==-1) {
			if (data!=null) {
				Fence fence1=(Fence)data.getSerializableExtra("newFence");
				if (fence1!=null) {
					fence=fence1;
				}
				if (data.hasExtra("switch") && fence != null) {
					fence.validateFlag = data.getIntExtra("switch", 0);
					fenceToggle.setChecked(fence.validateFlag == 1);
					fenceSettingView.setVisibility(fence.validateFlag == 1 ? View.VISIBLE : View.GONE);
				}
			}
			
		}
	}

}
