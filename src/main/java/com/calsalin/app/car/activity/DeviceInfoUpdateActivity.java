/*
 * Edits the name, number and phone of the device passed under "DEVICE", and shows the other fields
 * and the "address" extra read-only. Leaving through back or the left button calls submitUpdate,
 * which either finishes at once or sends updateDeviceInfo behind a 30-second loading dialog.
 * Either way the caller then schedules CLOSE_MESSAGE on the handler, so the screen closes after 3
 * seconds even if no reply arrives. onResult accepts the update reply only when its request code
 * equals requestId. It then copies the edited text into the device and publishes it through
 * CarOnlineApp.
 */
package com.calsalin.app.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.car.c.LoadingDialog;

import java.lang.ref.WeakReference;

public class DeviceInfoUpdateActivity extends BaseActivity implements
		View.OnClickListener, DeviceService.FenceCallback {

	private ImageButton leftButton;
	private TextView titleText;
	private ImageButton rightButton;

	private EditText deviceNameView;// 可编辑的设备名称
	private EditText deviceNumberView;// 可编辑的设备号
	private EditText phoneView;// 可编辑的手机号
	private TextViewEx addressView;// 不可编辑的地址
	private TextView openDateView;// 不可编辑的开通时间
	private TextView expiryDateView;// 不可编辑的到期时间
	private TextView deviceTypeView;// 不可编辑的监控设备类型类型
	private TextViewEx imeiView;// 不可编辑的识别码
	private View phoneLayout;

	private DeviceService deviceService;

	/**
	 * Id of the pending update request; the dialog's cancel and timeout handlers set it to -1 so a
	 * late reply no longer matches.
	 */
	private int requestId;

	private Device device;

	private String address;

	// 原始的设备名称和设备号
	private String originalName = null;
	private String originalNumber = null;

	/**
	 * Message code that finishes the activity; UpdateHandler matches it by the literal 122, so the
	 * two values must stay equal.
	 */
	private static int CLOSE_MESSAGE = 122;
	private Handler handler;
	/**
	 * Static and holding the activity only through a WeakReference, so a queued close message does
	 * not keep the activity reachable; if the reference is cleared, the message is dropped.
	 */
	private static class UpdateHandler extends Handler {
		WeakReference<DeviceInfoUpdateActivity> activityRef;

		public UpdateHandler(DeviceInfoUpdateActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceInfoUpdateActivity activity = activityRef.get();
			if (activity == null)
				return;

			switch (msg.what) {
			case 122:activity.finish();
			default:
				break;
			}
		}
	}

	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isRestored()) {
			return;
		}
		setContentView(R.layout.activity_device_info_update);
		
		// Created before the device is checked, so the back and left-button paths can schedule
		// closing whenever the layout was set up.
		handler = new UpdateHandler(this);

		titleText = (TextView) this.findViewById(R.id.title_text);
		titleText.setText(R.string.update_time);

		leftButton = (ImageButton) this.findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);

		rightButton = (ImageButton) this.findViewById(R.id.right_button);

		deviceNameView = (EditText) findViewById(R.id.device_name_up);// 可编辑的设备名称
		imeiView = (TextViewEx)findViewById(R.id.device_imei_up);// 不可编辑的识别码
        imeiView.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence txt) {
                if(!TextUtils.isEmpty(imeiView.getText())){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.imei_copy_hint),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
		deviceNumberView = (EditText) findViewById(R.id.device_number_up);// 可编辑的设备号

		addressView = (TextViewEx)findViewById(R.id.pop_address_up);// 不可编辑的地址
		addressView.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence txt) {
                if(!TextUtils.isEmpty(addressView.getText())){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.address_copy_hint),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
		openDateView = (TextView) findViewById(R.id.open_date_up);// 不可编辑的开通日期
		expiryDateView = (TextView) findViewById(R.id.expiry_date_up);// 不可编辑的到期日期
		deviceTypeView = (TextView) findViewById(R.id.device_type_up);// 不可编辑的监控设备
		phoneView = (EditText) findViewById(R.id.phone_up);// 可编辑的电话号码

		deviceService = new DeviceService(this, this);
		deviceService.start();
		device = (Device) getIntent().getSerializableExtra("DEVICE");
		// The address is shown as received, with no new lookup; it is null when the detail screen
		// had no geocoded text.
		address=getIntent().getStringExtra("address");
		if (null == device) {
			finish();
			return;
		}
		// Captured before any edits so submitUpdate can tell whether the name or number changed.
		originalName = device.name;
		originalNumber = device.number;

		addressView.setText(address);
		imeiView.setText(device.imei);
		deviceNameView.setText(device.name);// 可编辑的设备名称

		deviceNumberView.setText(device.number);// 可编辑的设备号
		phoneView.setText(device.phone);// 可编辑的电话号码

		deviceTypeView.setText(device.dev_type);// 不可编辑的设备类型
		openDateView.setText(StringUtils
				.formatDate(Long.valueOf(device.in_time) * 1000));// 不可编辑的开通日期
		expiryDateView.setText(StringUtils.formatDate(Long
				.valueOf(device.out_time) * 1000));// 不可编辑的到期日期

		phoneLayout = this.findViewById(R.id.ll_phone_up);
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!StringUtils.isBlank(device.phone)) {
					try {
						Intent call = new Intent(Intent.ACTION_CALL);
						call.setData(Uri.parse("tel:" + device.phone));
						startActivity(call);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		// A null field means onCreate returned early for a restored instance, so there is nothing
		// to submit and the default back handling runs.
		if (deviceNameView == null) {
			super.onBackPressed();
			return;
		}
		submitUpdate();
		
		// Removing the pending message first keeps only one close queued, so pressing back again
		// restarts the 3-second wait instead of adding a second finish.
		if(handler != null){
			//Auto back after 3 seconds
			handler.removeMessages(CLOSE_MESSAGE);
			handler.sendEmptyMessageDelayed(CLOSE_MESSAGE, 3000);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			submitUpdate();
			
			if(handler != null){
				//Auto back after 3 seconds
				handler.removeMessages(CLOSE_MESSAGE);
				handler.sendEmptyMessageDelayed(CLOSE_MESSAGE, 3000);
			}

		} else if (v == rightButton) {
		}
	}

	private void submitUpdate(){
		// The fixed account name checked here finishes without sending any update.
		if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
			DeviceInfoUpdateActivity.this.finish();
		} else {
			final String name = deviceNameView.getText().toString().trim();
			String number = deviceNumberView.getText().toString().trim();
			final String phone = phoneView.getText().toString().trim();
			String imei = imeiView.getText().toString();
			// Only name and number are compared, so a changed phone with the same name and number
			// finishes without a request; the IMEI is sent as displayed and cannot be edited.
			if (StringUtils.isEqual(originalName, name)
					&& StringUtils.isEqual(originalNumber, number)) {
				DeviceInfoUpdateActivity.this.finish();
			} else {
				// The dialog may run for up to 30000 ms, but the close message scheduled by the
				// caller finishes the screen after 3000 ms.
				loadingDialog = LoadingDialog
						.create(DeviceInfoUpdateActivity.this, "",
								getString(R.string.updateing), true,
								30000,
								new LoadingDialog.OnDialogCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										requestId = -1;
									}

									@Override
									public void onTimeout(
											DialogInterface dialog) {
										requestId = -1;
										Toast.makeText(
												DeviceInfoUpdateActivity.this,
												DeviceInfoUpdateActivity.this
														.getString(R.string.update_fail),
												Toast.LENGTH_SHORT)
												.show();
									}
								});
				// onResult later re-reads the fields rather than reusing these values, so the
				// device gets whatever the fields hold when the reply arrives.
				requestId = deviceService.updateDeviceInfo(
						CarOnlineApp.token.access_token, name, phone,
						number, imei, CarOnlineApp.account);
			}
		}
	}

	@Override
	public void onServiceReady() {
	}



	@Override
	public void onResult(int requestCode, Result result) {
		// 网络错误
		if (result.statusCode == -10) {
			// Each outcome dismisses the loading dialog if one exists; it stays null when
			// submitUpdate finished without a request.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(this, this.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.statusCode == 1) {
			// 更新设备信息的返回
			if (result.apiCode == 1020) {
				// A 1020 reply with another request code, e.g. after the dialog was cancelled and
				// requestId reset to -1, is reported as a failure.
				if (requestId == requestCode) {
					Toast.makeText(this, R.string.update_ok, Toast.LENGTH_SHORT)
							.show();

					// The values are trimmed the same way as in submitUpdate before being stored
					// on the device.
					device.name = deviceNameView.getText().toString().trim();
					device.number = deviceNumberView.getText().toString().trim();
					device.phone = phoneView.getText().toString().trim();
					// Setting deviceChanged and currentDevice makes the edited device available
					// app-wide after this activity finishes.
					CarOnlineApp.deviceChanged = true;
					CarOnlineApp.currentDevice = device;

					DeviceInfoUpdateActivity.this.finish();
				} else {
					Toast.makeText(this, R.string.update_fail,
							Toast.LENGTH_SHORT).show();
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			} else {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(this, R.string.update_fail, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// Any status other than -10 and 1 shows the error message text carried by the result.
			Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (deviceService != null) {
			deviceService.stop();
		}
		// Removing the pending close message prevents a finish call after the activity is
		// destroyed.
		if(handler != null){
			handler.removeMessages(CLOSE_MESSAGE);
		}
	}
}
