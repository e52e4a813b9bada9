/*
 * Lets the user bind a phone number to the account passed in the "account" extra. The user first
 * asks for an SMS code, which also starts a 60-second countdown on that button, and then submits
 * the number with the code. Both requests go through a DeviceService that is started in onCreate
 * and stopped in onDestroy. Replies come back to onResult, which tells them apart by apiCode and
 * dismisses the loading dialog when one is set. The countdown runs on a background thread and
 * posts each remaining second to timerHandler, which updates the button on the main thread.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.car.c.LoadingDialog;

public class BindPhoneNumActivity extends BaseActivity implements
		View.OnClickListener, DeviceService.FenceCallback {

	private static final String TAG3 = BindPhoneNumActivity.class.getSimpleName();
	private TextView titleView;
	private ImageButton leftButton;
	private TextView sendTipView;
	private ClearEditView phoneEdit;
	private Button getCodeButton;
	private ClearEditView codeEdit;
	private Button confirmButton;

	private String phoneNumber;
	private String smsCode;
	private String account;
	private LoadingDialog loadingDialog;

	private DeviceService bindService;

	// Shows the remaining seconds on the resend button; 0 enables it again
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what holds the seconds left, not a message type: startCountdown sends 60 down to
			// 1 and then 0.
			int time = msg.what;
			if (time != 0) {
				getCodeButton.setText(msg.what
						+ getString(R.string.input_seconds));
			} else {
				// Only the final 0 message makes the button clickable again; it has been locked
				// since startCountdown.
				getCodeButton.setClickable(true);
				getCodeButton
						.setText(getString(R.string.get_smscode_again));

			}
		}

	};

	@Override
	public void onServiceReady() {

	}

	@Override
	public void onResult(int requestId, Result result) {
		// statusCode -10 is treated as a network failure and checked before anything else, so
		// neither apiCode branch runs.
		if(result.statusCode == -10){
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		
 		if (result.statusCode == 1) {
			// apiCode separates this screen's two replies: 1024 shows the sent-code tip with the
			// typed number, and 1025 confirms the bind.
			if (result.apiCode == 1024) {
				sendTipView.setVisibility(View.VISIBLE);
				sendTipView.setText(getString(R.string.smscode_has_send)
						+ phoneNumber);
			} else if (result.apiCode == 1025) {
				// bind success
				Toast.makeText(BindPhoneNumActivity.this,
						R.string.bind_phone_ok, Toast.LENGTH_SHORT).show();
			}
		} else {
			// A failed reply shows the server's message only when it has one, so an empty message
			// gives no feedback.
			if (!TextUtils.isEmpty(result.errorMessage)) {
				Toast.makeText(BindPhoneNumActivity.this,
						result.errorMessage, Toast.LENGTH_SHORT).show();
			}
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
 		// isRestored comes from BaseActivity; when it is true, no views or service are set up
 		// here.
 		if(!isRestored())
 		{
 			setContentView(R.layout.activity_bind_phonenum);
 			initViews();
 			loadAccount();
 			// The activity is both the context and the FenceCallback, so replies arrive in
 			// onResult.
 			bindService = new DeviceService(this, this);
			bindService.start();
 		}
	}
	

	
	private void loadAccount(){
		// This is null when the caller sets no "account" extra, and it is passed on unchanged to
		// both requests.
		account = getIntent().getStringExtra("account");
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_text);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		sendTipView = (TextView) findViewById(R.id.sendtip);
		phoneEdit = (ClearEditView) findViewById(R.id.et_phone_number);
		getCodeButton = (Button) findViewById(R.id.btn_phone_number);
		codeEdit = (ClearEditView) findViewById(R.id.et_validate_number);
		confirmButton = (Button) findViewById(R.id.btn_confirm_bind);

		titleView.setText(R.string.bind_phonenum);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);

		getCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			super.finish();
			break;
		case R.id.btn_phone_number:
			// The number is sent as typed, with no empty check, and the countdown starts at once.
			phoneNumber = phoneEdit.getText().toString();
			sendSmsCode(phoneNumber, account);
			break;

		case R.id.btn_confirm_bind:
			phoneNumber = phoneEdit.getText().toString();
			// Both fields must be non-empty before binding; each missing field shows its own
			// prompt and stops the click.
			if (phoneNumber.equals("")) {
				Toast.makeText(BindPhoneNumActivity.this,
						R.string.bind_input_phonenumber, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			smsCode = codeEdit.getText().toString();
			if (smsCode.equals("")) {
				Toast.makeText(BindPhoneNumActivity.this,
						R.string.reset_input_smscode, Toast.LENGTH_SHORT).show();
				return;
			}
			bindPhoneWithCode(phoneNumber, smsCode, account);
			break;
		default:
			break;
		}

	}

	/**
	 * Submits the phone number and SMS code to bind them to the account.
	 */
	private void bindPhoneWithCode(String phoneNumber, String smsCode, String account) {
		// Uses the app-wide access token in CarOnlineApp.token; success is reported in onResult
		// under apiCode 1025.
		bindService.bindPhone(CarOnlineApp.token.access_token, phoneNumber,smsCode, account);
	}

	/**
	 * Requests an SMS code for the phone number and starts the resend countdown.
	 */
	private void sendSmsCode(String phoneNumber, String account) {
		bindService.sendBindPhoneSmsCode(CarOnlineApp.token.access_token, phoneNumber, account);
		// The countdown starts when the request is issued, not when the reply arrives, so the
		// button locks whatever the outcome.
		startCountdown();
	}

	private void startCountdown() {
		getCodeButton.setClickable(false);
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Sends 60, 59 … 1 one second apart, so about 60 s after the click the final 0
				// restores the button.
				for (int i = 60; i > 0; i--) {
					timerHandler.sendEmptyMessage(i);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				timerHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		// bindService stays null when onCreate skipped setup for a restored instance.
		if(bindService != null){
			bindService.stop();
		}
		
		super.onDestroy();
	}

}
