/*
 * Runs the password-reset screen for the account named in the launching intent. It asks
 * DeviceService to text a verification code, lets the user type that code and a new password
 * twice, and sends all three to the service. Service replies come back through onResult, which
 * shows toasts or the sent tip and dismisses any loading dialog. Each code request also starts a
 * 60-second countdown on the send button: a background thread posts ticks to a Handler on the
 * activity's thread.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.R;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.car.c.LoadingDialog;

public class ResetPswdActivity extends BaseActivity implements View.OnClickListener,
		DeviceService.FenceCallback {

	private final static String TAG5 = "ResetPswdActivity";

	private TextView titleText;
	private ImageButton leftButton;
	private TextView sendTip;
	private ClearEditView validateNumberEdit;
	private Button sendCodeButton;
	private ClearEditView newPasswordEdit;
	private ClearEditView confirmPasswordEdit;
	private Button confirmButton;

	private DeviceService resetService;

	private String account;
	private String smsCode;
	private String newPassword;
	private String confirmPassword;
	private LoadingDialog loadingDialog;

	/**
	 * Called by the service once it is ready. It makes another SMS code request for the stored
	 * account, in addition to the one started from onCreate.
	 */
	@Override
	public void onServiceReady() {
		resetService.sendSmsCode(account);
	}

	@Override
	public void onResult(int requestCode, Result result) {

		// A statusCode of -10 gets the network-error toast. Otherwise, statusCode 1 with apiCode
		// 1032 shows the validate_has_send tip, and apiCode 1033 shows reset_pwd_ok. Any other
		// status shows the server's errorMessage when it is non-empty. The dialog is dismissed on
		// every path.
		if (result.statusCode == -10) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(ResetPswdActivity.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (result.statusCode == 1) {
				if (result.apiCode == 1032) {
					sendTip.setVisibility(View.VISIBLE);
					sendTip.setText(getString(R.string.validate_has_send));
				} else if (result.apiCode == 1033) {
					Toast.makeText(this, R.string.reset_pwd_ok,
							Toast.LENGTH_SHORT).show();
				}
			} else if ((!(TextUtils.isEmpty(result.errorMessage)))) {
				Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT)
						.show();
			}
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when isRestored() is false, so on a restored instance no views, service
		// or account are assigned here. The service must exist before loadAccountAndRequestSms
		// runs, because that method calls it.
		if (!(isRestored())) {
			setContentView(R.layout.activity_reset_pswd);
			initViews();
			resetService = new DeviceService(this, this);
			resetService.start();
			loadAccountAndRequestSms();
		}

	}
	
	private void loadAccountAndRequestSms() {
		// get account
		Intent intent = getIntent();
		// This is null if the intent has no "account" extra, and it is passed to the service as
		// is.
		account = intent.getStringExtra("account");

		// request sms code
		requestSmsCode(account);
		Toast.makeText(this, getString(R.string.sms_code_sent),
				Toast.LENGTH_SHORT).show();

	}

	private void initViews() {

		titleText = ((TextView) findViewById(R.id.title_text));
		leftButton = ((ImageButton) findViewById(R.id.left_button));
		sendTip = ((TextView) findViewById(R.id.sendtip));
		validateNumberEdit = ((ClearEditView) findViewById(R.id.et_validate_number));
		sendCodeButton = ((Button) findViewById(R.id.btn_validate_number));

		newPasswordEdit = ((ClearEditView) findViewById(R.id.et_confirm_password));
		confirmPasswordEdit = ((ClearEditView) findViewById(R.id.et_reconfirm_password));

		confirmButton = ((Button) findViewById(R.id.btn_confirm_password));

		titleText.setText(R.string.forget_password);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);

		leftButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case (R.id.left_button): {
			finish();
			break;
		}

		case (R.id.btn_validate_number): {
			requestSmsCode(account);
			break;
		}
		
		case (R.id.btn_confirm_password): {

			newPassword = newPasswordEdit.getText().toString();
			confirmPassword = confirmPasswordEdit.getText().toString();

			// Checks run in order and stop at the first failure: empty new password, then a
			// mismatch with the confirmation, then an empty SMS code. For example, "abc" and "abd"
			// give the pwd_different toast without the code field ever being read.
			if (TextUtils.isEmpty(newPassword)) {
				
				Toast.makeText(this, getString(R.string.new_pwd),
						Toast.LENGTH_SHORT).show();
				
			} else {
				
				if (!newPassword.equals(confirmPassword)) {
					
					Toast.makeText(this, getString(R.string.pwd_different),
							Toast.LENGTH_SHORT).show();
				} else {

					smsCode = validateNumberEdit.getText().toString();
					if (smsCode.equals("")) {
						
						Toast.makeText(this, R.string.reset_input_smscode,
								Toast.LENGTH_SHORT).show();
					} else {

						resetPassword(smsCode, newPassword, account);
					}

				}

			}
			break;
		}
		}
	}

	private void requestSmsCode(String account) {
		resetService.sendSmsCode(account);
		startCountdown();
	}

	/**
	 * Built on the activity's thread, so ticks sent from the countdown thread are handled there. A
	 * nonzero what is the number of seconds left and is shown on the button. A what of 0 makes the
	 * button clickable again and offers a new code.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 0) {
				sendCodeButton.setText(msg.what
						+ getString(R.string.input_seconds));
			} else {

				sendCodeButton.setClickable(true);
				sendCodeButton.setText(getString(R.string.get_smscode_again));
			}
		};
	};

	// Disables the send button and posts the remaining seconds once per second
	private void startCountdown() {
		sendCodeButton.setClickable(false);
		new Thread() {
			public void run() {
				super.run();
				// Sends 60, 59, down to 1 about a second apart, then 0 after the loop. The button
				// therefore stays disabled for roughly 60 seconds.
				int second = 60;
				while (second > 0) {
					countdownHandler.sendEmptyMessage(second);
					second -= 1;
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				countdownHandler.sendEmptyMessage(second);
			};
		}.start();
	}

	private void resetPassword(String smsCode, String newPassword, String account) {

		resetService.resetPassword(smsCode, newPassword, account);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		// resetService is null when onCreate skipped setup on a restored instance.
		if (resetService != null) {
			resetService.stop();
		}
		super.onDestroy();

	}

}
