/*
 * Shows one device's settings screen and keeps its fence, overspeed and out-of-area alarm switches
 * in step with the server. onCreate starts a DeviceService with this fragment as its
 * FenceCallback. When the service reports ready, onServiceReady asks for the combined device
 * settings. Every later reply arrives in onResult, which routes it by the request id saved when
 * the call was made and by the reply's apiCode. Click handlers send change requests, record the
 * state they asked for in switchState or pendingOverspeed, and show a loading dialog that onResult
 * dismisses. The fence and area editors run as child activities, and their results come back
 * through onActivityResult.
 */
package com.calsalin.app.car.fragment.amap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.calsalin.app.car.service.DeviceService.FenceCallback;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

@SuppressLint("NewApi")
public class AMapDeviceSettingFragment extends Fragment implements OnClickListener, OnCheckedChangeListener,
		FenceCallback {

	/**
	 * Request code used to start AreaSelectActivity. onActivityResult matches on this field but
	 * checks a literal resultCode of 10 to tell that an area was chosen.
	 */
	public static final int areaRequestCode = 10;
	private DeviceService settingService;
	private View rootView;
	private View fenceSettingButton, messageWarmView, sendCommandView, fenceSettingView;
	private TextView titleText;
	private ImageButton leftButton;
	/**
	 * Holds the id returned by switchFence. The loading dialog's timeout and cancel handlers reset
	 * it to -1, so a reply that arrives later no longer matches in onResult.
	 */
	private int fenceRequestId = -1;
	private Activity activity;
	private Device device;
	private Fence fence;
	private LoadingDialog progressDialog;
	/**
	 * Fence state that setFenceEnabled asked for, 1 for on and 0 for off. onResult reads it to
	 * decide which way to set the toggle when the switch reply arrives.
	 */
	private int switchState;
	/**
	 * Number typed into the SMS dialog. It is copied into fence.phoneNum when the apiCode 1016
	 * reply arrives.
	 */
	private String phoneNumber;
	private ToggleButton fenceToggle;
	private RelativeLayout fenceLayout;

	private LinearLayout overspeedLayout;
	private ToggleButton overspeedToggle;
	private TextView overspeedSubtitle;
	/**
	 * These request ids are static, so every instance of this fragment in the process shares them.
	 * They stay -1 until a request stores its id.
	 */
	private static int overspeedQueryRequestId = -1;
	private static int overspeedSetRequestId = -1;

	private Overspeed overspeed;

	private ToggleButton outAreaToggle;

	private RelativeLayout outAreaLayout;
	private TextView outAreaSubtitle;
	private AreaFence areaFence;
	private View dividerOutArea;

	/**
	 * Static like the overspeed ids, so a later instance sees ids stored by an earlier one.
	 */
	private static int areaQueryRequestId = -1;
	private static int areaCloseRequestId = -1;
	private static int settingsQueryRequestId = -1;

	private Handler handler;

	public AMapDeviceSettingFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The service is created and started only on a fresh creation. After a restore with saved
		// state, settingService stays null, which is why onDestroy checks it.
		if (savedInstanceState == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "车辆设置");
			MobclickAgent.onEvent(activity, "ev_function", map);

			// Passing this fragment as the callback routes onServiceReady and onResult back to it.
			settingService = new DeviceService(activity, this);
			settingService.start();
			
			PrefUtils.init(activity);
			ActivityStateManager.register(activity);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// When restored from saved state, no view is bound and the method returns null.
		if (savedInstanceState == null) {
			// An already inflated rootView is reused, so the lookups below bind to the same views
			// again.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.activity_device_command, null);
			}

			fenceSettingView = rootView.findViewById(R.id.fenceSettingView);
			fenceSettingButton = rootView.findViewById(R.id.fenceSetting);
			messageWarmView = rootView.findViewById(R.id.messageWarmView);
			sendCommandView = rootView.findViewById(R.id.sendCommandView);
			fenceToggle = (ToggleButton) rootView.findViewById(R.id.toggle);

			fenceSettingButton.setOnClickListener(this);
			messageWarmView.setOnClickListener(this);
			sendCommandView.setOnClickListener(this);

			fenceLayout = (RelativeLayout) rootView.findViewById(R.id.fence_layout);
			fenceLayout.setOnClickListener(this);
			fenceToggle.setOnClickListener(this);
			fenceToggle.setOnCheckedChangeListener(this);

			titleText = (TextView) rootView.findViewById(R.id.title_text);
			leftButton = (ImageButton) rootView.findViewById(R.id.left_button);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.icon_back);
			leftButton.setOnClickListener(this);

			device = AppUtils.currentDevice;
			if (device == null)
				activity.finish();
			titleText.setText(device.name);
			sendCommandView.setVisibility(View.VISIBLE);
			// The toggle's initial layout state decides whether the fence editor row is shown.
			// Replies in onResult update it later.
			if (fenceToggle.isChecked()) {
				fenceSettingView.setVisibility(View.VISIBLE);
			} else {
				fenceSettingView.setVisibility(View.GONE);
			}
			// overspeed
			overspeedSubtitle = (TextView) rootView.findViewById(R.id.subtv_overspeed);
			overspeedLayout = (LinearLayout) rootView.findViewById(R.id.ll_overspeed);
			overspeedToggle = (ToggleButton) rootView.findViewById(R.id.toggleOverspeed);
			overspeedToggle.setOnCheckedChangeListener(this);
			overspeedToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ev_systemset", "超速报警");
					MobclickAgent.onEvent(activity, "ev_systemset", map);
					
					// A ToggleButton has already flipped when onClick runs, so checked means the
					// user is turning the alarm on. The dialog opens with enable false so that
					// cancelling reverts the toggle. Unchecked sends a disable request with the
					// current speed, remembered in pendingOverspeed for when reply 1068 arrives.
					if (overspeedToggle.isChecked()) {
						showOverspeedDialog(inflater, false);

					} else {
						if (overspeed != null) {
							overspeedSetRequestId = settingService.setOverspeed(device.imei, false,
									overspeed.speed, CarOnlineApp.userName, CarOnlineApp.token.access_token);
							pendingOverspeed.flag = false;
							pendingOverspeed.speed = overspeed.speed;
							showWaitDialog();
						}
					}
				}
			});
			// Tapping the row does not flip the toggle, so its state is still the current one.
			// Checked means turn the alarm off. Otherwise the dialog opens with enable true, and
			// cancelling leaves the untouched toggle as it is.
			overspeedLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ev_systemset", "超速报警");
					MobclickAgent.onEvent(activity, "ev_systemset", map);
					
					if (overspeedToggle.isChecked()) {
						if (overspeed != null) {
							overspeedSetRequestId = settingService.setOverspeed(device.imei, false,
									overspeed.speed, CarOnlineApp.userName, CarOnlineApp.token.access_token);
							pendingOverspeed.flag = false;
							pendingOverspeed.speed = overspeed.speed;
							showWaitDialog();
						}
					} else {
						showOverspeedDialog(inflater, true);
					}
				}

			});

			// outArea设置
			outAreaSubtitle = (TextView) rootView.findViewById(R.id.subtv_out_area);
			outAreaLayout = (RelativeLayout) rootView.findViewById(R.id.ll_out_area);
			outAreaToggle = (ToggleButton) rootView.findViewById(R.id.toggleOutArea);
			dividerOutArea = rootView.findViewById(R.id.view_divider_outarea);
			// The out-of-area row and its divider appear only under a Chinese locale.
			if (CarOnlineApp.isChineseLocale()) {
				outAreaLayout.setVisibility(View.VISIBLE);
				dividerOutArea.setVisibility(View.VISIBLE);
			} else {
				outAreaLayout.setVisibility(View.GONE);
				dividerOutArea.setVisibility(View.GONE);
			}

			outAreaToggle.setOnCheckedChangeListener(this);
			outAreaToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ev_systemset", "区域报警");
					MobclickAgent.onEvent(activity, "ev_systemset", map);
					
					// Same pattern as the overspeed toggle. Turning it on opens the area picker
					// with isFromItem false, so a return with no choice unchecks the toggle.
					// Turning it off sends a close request for the held areaFence id.
					if (outAreaToggle.isChecked()) {
						Intent intent = new Intent();
						intent.setClass(activity, AreaSelectActivity.class);

						intent.putExtra("device", device);
						intent.putExtra("isFromItem", false);
						intent.putExtra("areaFence", areaFence);
						startActivityForResult(intent, areaRequestCode);
					} else {
						// 停止区域报警
						if (areaFence != null) {
							areaCloseRequestId = settingService.setAreaFence(device.imei, areaFence.id, false,
									CarOnlineApp.userName, CarOnlineApp.token.access_token);
							showWaitDialog();
						}
					}
				}
			});
			outAreaLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("ev_systemset", "区域报警");
					MobclickAgent.onEvent(activity, "ev_systemset", map);
					
					// From the row the toggle is unchanged. Checked closes the area alarm.
					// Otherwise the picker opens with isFromItem true, so onActivityResult leaves
					// the toggle alone if nothing is chosen.
					if (outAreaToggle.isChecked()) {
						// 停止区域报警
						if (areaFence != null) {
							areaCloseRequestId = settingService.setAreaFence(device.imei, areaFence.id, false,
									CarOnlineApp.userName, CarOnlineApp.token.access_token);
							showWaitDialog();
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
			});
			view = rootView;
		}
		return view;
	}

	/**
	 * Holds the overspeed setting being requested. On a successful reply, onResult assigns this
	 * same object to overspeed, so from then on both fields refer to one instance and later writes
	 * here also change overspeed.
	 */
	private Overspeed pendingOverspeed = new Overspeed();

	/**
	 * Shows a loading dialog that lasts up to 30000 ms, with empty timeout and cancel handlers. It
	 * is stored in progressDialog so the next onResult can dismiss it.
	 */
	private void showWaitDialog() {
		progressDialog = LoadingDialog.create(activity, "", "", true, 30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onTimeout(DialogInterface dialog) {
					}

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}

	/**
	 * Speed filled into the dialog when no overspeed setting has been loaded yet.
	 */
	private final int defaultSpeed = 120;

	/**
	 * Pass enable as false when the toggle already shows on; then an empty entry or Cancel turns
	 * it back off. Pass true when it was opened from the row, where the toggle was never flipped.
	 */
	private void showOverspeedDialog(LayoutInflater inflater, final boolean enable) {
		View overSpeedView = inflater.inflate(R.layout.dialog_overspeed, null);
		final EditText speedInput = (EditText) overSpeedView.findViewById(R.id.et_max_speed);
		if (overspeed == null) {
			speedInput.setText(String.valueOf(defaultSpeed));
		} else {
			speedInput.setText(String.valueOf(overspeed.speed));
		}
		new AlertDialog.Builder(activity).setInverseBackgroundForced(true)
				.setTitle(R.string.overspeed_setting).setView(overSpeedView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String speedText = speedInput.getText().toString().trim();
						// An empty entry only shows a toast, and nothing is sent.
						if (TextUtils.isEmpty(speedText)) {
							Toast.makeText(activity, activity.getString(R.string.cmd_check_input),
									Toast.LENGTH_SHORT).show();
							if (!enable) {
								overspeedToggle.setChecked(false);
							}
						} else {
							// Speeds under 20 are refused and the toggle is unchecked whichever
							// way the dialog was opened. For example, 15 shows the too-low toast,
							// while 20 is sent.
							int speedInt = Integer.valueOf(speedText);
							if (speedInt < 20) {
								Toast.makeText(activity, activity.getString(R.string.cmd_check_low),
										Toast.LENGTH_SHORT).show();
								overspeedToggle.setChecked(false);
							} else {
								// The toggle and subtitle change only when the 1068 reply confirms
								// the request. Until then, pendingOverspeed keeps the requested
								// flag and speed.
								overspeedSetRequestId = settingService.setOverspeed(device.imei, true, speedInt,
										CarOnlineApp.userName, CarOnlineApp.token.access_token);
								pendingOverspeed.flag = true;
								pendingOverspeed.speed = speedInt;
								showWaitDialog();
							}
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!enable) {
							overspeedToggle.setChecked(false);
						}
					}
				}).create().show();
	}

	@Override
	public void onServiceReady() {

		// Reflects any fence already held, then shows a loading dialog whose handlers clear
		// fenceRequestId before asking the server for all settings.
		if (fence != null) {
			if (fence.validateFlag == 1) {
				fenceToggle.setChecked(true);

			} else if (fence.validateFlag == 0) {
				fenceToggle.setChecked(false);
			}
		}
		progressDialog = LoadingDialog.create(activity, "",
				activity.getString(R.string.loading_set_fence_my), true, 30000,
				new LoadingDialog.OnDialogCancelListener() {
					@Override
					public void onTimeout(DialogInterface dialog) {
						fenceRequestId = -1;
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						fenceRequestId = -1;
					}
				});

		// The reply comes back to onResult with apiCode 1072 and this id.
		settingsQueryRequestId = settingService.getDeviceSetting(device.imei, CarOnlineApp.userName,
				CarOnlineApp.token.access_token, CarOnlineApp.getMapType());

	}

	@Override
	public void onResult(int requestCode, Result result) {
		// Status -10 is shown as a network error. The method returns early and skips the common
		// dismiss at the end, so the dialog is dismissed here instead.
		if (result.statusCode == -10) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Only status 1 counts as success. Any other status shows the server's errorMessage when
		// there is one.
		if (result.statusCode == 1) {
			// Replies with apiCode 1008 are applied without checking the request id.
			if (result.apiCode == 1008) {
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
				// The setSmsPhone call's id is never stored, so its reply is recognised by apiCode
				// alone. The SMS dialog only opens when a fence is loaded.
				fence.phoneNum = phoneNumber;
				
			} else {
				// The remaining replies must match both the stored request id and the expected
				// apiCode. An id reset to -1 after a timeout therefore drops a late switch reply.
				if (requestCode == fenceRequestId && result.apiCode == 1015) {
					// switchState, not the reply body, decides which way the toggle ends up.
					if (switchState == 0) {
						fenceToggle.setChecked(false);
						fenceSettingView.setVisibility(View.GONE);
						if (fence != null)
							fence.validateFlag = 0;
						Toast.makeText(activity, activity.getString(R.string.switch_fence_off_toast),
								Toast.LENGTH_SHORT).show();
					} else {
						fenceToggle.setChecked(true);
						fenceSettingView.setVisibility(View.VISIBLE);
						if (fence != null)
							fence.validateFlag = 1;
						Toast.makeText(activity, activity.getString(R.string.switch_fence_on_toast),
								Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == overspeedQueryRequestId && result.apiCode == 1067) {

					overspeed = (Overspeed) result.mResult;
					if (overspeed != null && overspeed.flag) {
						overspeedToggle.setChecked(true);
						overspeedSubtitle.setVisibility(View.VISIBLE);
						overspeedSubtitle.setText(overspeed.speed + "km/h");
					} else {
						overspeedToggle.setChecked(false);
						overspeedSubtitle.setVisibility(View.GONE);
					}

				} else if (requestCode == overspeedSetRequestId && result.apiCode == 1068) {
					if (result.statusCode == 1) {
						// Apply the requested flag and speed now that the server has accepted
						// them. For example, a pending speed of 90 shows "90km/h".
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
				} else if (requestCode == areaQueryRequestId && result.apiCode == 1069) {

					areaFence = (AreaFence) result.mResult;
					// The subtitle prefers the city, then the province, and is otherwise empty. An
					// empty city with a non-empty province shows the province.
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

				} else if (requestCode == areaCloseRequestId && result.apiCode == 1071) {
					if (result.statusCode == 1) {
						outAreaToggle.setChecked(false);
						// areaFence is non-null here because the close request is only sent when
						// one is held.
						areaFence.flag = false;
						outAreaSubtitle.setVisibility(View.GONE);

					}
				} else if (requestCode == settingsQueryRequestId && result.apiCode == 1072) {

					// Reply 1072 carries all three settings at once and applies the same display
					// rules as the single replies.
					DeviceSetting deviceSetting = (DeviceSetting) result.mResult;
					if (deviceSetting != null) {

						// areaFence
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
						// overspeed
						overspeed = deviceSetting.overspeed;
						if (overspeed != null && overspeed.flag) {
							overspeedToggle.setChecked(true);
							overspeedSubtitle.setVisibility(View.VISIBLE);
							overspeedSubtitle.setText(overspeed.speed + "km/h");
						} else {
							overspeedToggle.setChecked(false);
							overspeedSubtitle.setVisibility(View.GONE);
						}
						fence = deviceSetting.fence;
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
						areaFence = null;
						outAreaToggle.setChecked(false);
						overspeed = null;
						overspeedToggle.setChecked(false);
						fence = null;
					}

				}

			}
		} else {
			if (!TextUtils.isEmpty(result.errorMessage)) {
				Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show();
			}
		}

		// Every reply that is not a network error dismisses the current loading dialog, including
		// ones that matched no branch above.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Checked changes need no handling here, because every reaction runs from the click listeners.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void onDestroy() {
		// settingService is null when the fragment was created from saved state.
		if (settingService != null) {
			settingService.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// A single map is reused for the analytics event of whichever view was clicked.
		HashMap<String, String> map = new HashMap<String, String>();
		if (v == leftButton) {
			activity.finish();
		} else if (v == fenceSettingButton) {
			
			map.put("ev_function", "电子围栏设置");
			MobclickAgent.onEvent(activity, "ev_function", map);
			
			Intent intent;
			// The map type picks which fence editor opens. Every editor gets the fence as "FENCE"
			// and the device as "IMEI", and answers on request code 100.
			if (CarOnlineApp.getMapType() == 3) {
				intent = new Intent(activity, GFenceActivity.class);
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);
			} else if (CarOnlineApp.getMapType() == 4) {
				intent = new Intent(activity, AMapFenceActivity.class);
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);
			} else if (CarOnlineApp.getMapType() == 5) {
				intent = new Intent(activity, TFenceActivity.class);
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);
			} else {
				intent = new Intent(activity, BFenceActivity.class);
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);
			}

		} else if (v == messageWarmView) {
			
			map.put("ev_function", "短信提醒");
			MobclickAgent.onEvent(activity, "ev_function", map);
			
			// The dialog only opens when a fence is loaded, since the number is saved against
			// fence.id.
			if (device != null && fence != null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				final View view = inflater.inflate(R.layout.dialog_sms, null);
				((TextView) view.findViewById(R.id.device_name)).setText(device.name);
				final EditText phoneInput = (EditText) view.findViewById(R.id.phone);
				phoneInput.setText(fence.phoneNum);
				// For the fixed account name checked here, the field starts empty and OK only
				// shows a toast.
				if(CarOnlineApp.userName != null && CarOnlineApp.userName.equals("体验用户")) {
					phoneInput.setText("");
				}
				new AlertDialog.Builder(activity).setInverseBackgroundForced(true)
						.setTitle(R.string.dialog_sms_title).setView(view)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (CarOnlineApp.userName != null
										&& CarOnlineApp.userName.equals("体验用户")) {
									Toast.makeText(activity,
											activity.getString(R.string.modify_warm),
											Toast.LENGTH_SHORT).show();
								} else{
									phoneNumber = phoneInput.getText().toString();
									settingService.setSmsPhone(CarOnlineApp.token.access_token,
											CarOnlineApp.userName, phoneNumber, device.imei, fence.id);
								}
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			}
			
		} else if (v == sendCommandView) {

			map.put("ev_function", "下发指令");
			MobclickAgent.onEvent(activity, "ev_function", map);
			
			Intent intent = new Intent(activity, CommandListWebActivity.class);
			intent.putExtra("DEVICE", device);

			// A device state other than 0 or 1 passes OnOffLine as "true".
			if (device.state.getState() != 0 && device.state.getState() != 1) {
				intent.putExtra("OnOffLine", "true");
			} else {
				intent.putExtra("OnOffLine", "false");
			}
			startActivity(intent);
		} else if (v == fenceToggle) {
			// For that account the toggle is forced off and stays unclickable for the life of this
			// view.
			if (CarOnlineApp.userName != null && CarOnlineApp.userName.equals("体验用户")) {
				fenceToggle.setChecked(false);
				fenceToggle.clearFocus();
				fenceToggle.setClickable(false);
				Toast.makeText(activity, activity.getString(R.string.modify_warm), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The toggle has already flipped, so isChecked is the state being requested.
				if (fenceToggle.isChecked()) {
					switchState = 1;
					setFenceEnabled(1);
				} else {
					switchState = 0;
					setFenceEnabled(0);
				}
			}

		} else if (v == fenceLayout) {

			// Tapping the row flips the toggle by hand and then sends the same request a direct
			// toggle tap would send.
			if (fenceToggle.isChecked()) {
				fenceToggle.setChecked(false);
			} else {
				fenceToggle.setChecked(true);
			}

			if (fenceToggle.isChecked()) {
				switchState = 1;
				setFenceEnabled(1);
			} else {
				switchState = 0;
				setFenceEnabled(0);
			}

		}

	}

	/**
	 * The toggle already shows the requested state when this runs. On timeout or cancel the dialog
	 * clears fenceRequestId, so a late reply is ignored, and flips the toggle and editor row back.
	 */
	private void setFenceEnabled(int enabled) {
		progressDialog = LoadingDialog.create(activity, "",
				activity.getString(R.string.loading_set_fence), true, 30000,
				new LoadingDialog.OnDialogCancelListener() {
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
			fenceRequestId = settingService.switchFence(CarOnlineApp.token.access_token, fence.id, enabled,
					CarOnlineApp.userName, CarOnlineApp.getMapType(), device.imei);
		} else {
			// Without a loaded fence the id "0" is sent.
			fenceRequestId = settingService.switchFence(CarOnlineApp.token.access_token, "0", enabled,
					CarOnlineApp.userName, CarOnlineApp.getMapType(), device.imei);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == areaRequestCode) {// 区域
			// A resultCode of 10 means an area was chosen. The toggle is checked, but the subtitle
			// and areaFence change only when the returned fence has an id.
			if (resultCode == 10) {

				AreaFence tmp = (AreaFence) intent.getSerializableExtra("areaFence");
				if (tmp != null && !TextUtils.isEmpty(tmp.id)) {
					areaFence = tmp;
					outAreaSubtitle.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(areaFence.city)) {
						outAreaSubtitle.setText(areaFence.city);
					} else if (!TextUtils.isEmpty(areaFence.province)) {
						outAreaSubtitle.setText(areaFence.province);
					} else {
						outAreaSubtitle.setText("");
					}

				}
				outAreaToggle.setChecked(true);
			} else if (!intent.getBooleanExtra("isFromItem", true)) {
				// not selected
				// 开关还原为关闭
				outAreaToggle.setChecked(false);
			}

		} else if (requestCode == 100) {
			// A returned newFence replaces the held fence. A "switch" extra then sets
			// validateFlag, the toggle and the editor row, but only when a fence exists.
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					Fence newFence = (Fence) intent.getSerializableExtra("newFence");
					if (newFence != null) {
						fence = newFence;
					}
					if (intent.hasExtra("switch") && fence != null) {
						fence.validateFlag = intent.getIntExtra("switch", 0);
						fenceToggle.setChecked(fence.validateFlag == 1);
						fenceSettingView.setVisibility(fence.validateFlag == 1 ? View.VISIBLE : View.GONE);
					}
				}
			}
		}
	}

}
