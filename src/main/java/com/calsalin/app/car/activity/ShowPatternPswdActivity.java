/*
 * Lock screen that asks for the saved pattern before the user goes on. onCreate reads the
 * fromBoot, start_program and come_from extras. A correct pattern finishes this screen, and when
 * come_from is "loading" it first opens the monitor activity chosen by CarOnlineApp.getMapType(),
 * passing the two flags along. Four wrong patterns send the user to LoginActivity with FromRock
 * set, and confirming the forgot-password dialog turns the lock off and does the same. Back does
 * not return to an earlier screen: it finishes all activities tracked by ActivityStateManager and
 * ends the process half a second later.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.patternlock.LocusPassWordView;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

public class ShowPatternPswdActivity extends BaseActivity implements
		View.OnClickListener {
	
	private final String TAG = "ShowPatternPswdActivity";
	
	private LocusPassWordView passwordView;
	private TextView forgetPasswordText;
	private ImageButton backButton;
	private TextView tipText;
	private TextView titleText;
	private boolean fromBoot;
	private String comeFrom;
	/**
	 * Lowered on each wrong pattern; reaching 0 sends the user to login.
	 */
	private int remainingTries = 4 - 0;
	/**
	 * Created during construction on the main thread, so the delayed exit posted in onBackPressed
	 * runs there.
	 */
	private Handler exitHandler=new Handler();
	private boolean startProgram = false;


	private void readIntentExtras(){
		// Missing extras leave both flags false.
		if(getIntent() != null){
			fromBoot = getIntent().getBooleanExtra("fromBoot",false);
			startProgram	=	getIntent().getBooleanExtra("start_program", false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isRestored()) {
			return;
		}
		setContentView(R.layout.activity_show_pattern_password);
		readIntentExtras();

		PrefUtils.init(ShowPatternPswdActivity.this);

		forgetPasswordText = (TextView) findViewById(R.id.forget_password_tx);
		forgetPasswordText.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.left_button);
		// The header back button is hidden, so leaving goes through the system back key and
		// onBackPressed.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.app_name);

		tipText = (TextView) findViewById(R.id.tiptx);
		passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		passwordView.setPasswordMinLength(4);
		passwordView.setOnCompleteListener(new LocusPassWordView.OnPatternCompleteListener() {
			@Override
			public void onComplete(String passwordStr) {
				// The grid is cleared before checking, so both outcomes start the next attempt
				// from an empty drawing.
				passwordView.clearPassword();
				if (passwordView.verifyPassword(passwordStr)) 
				{
					// comeFrom is read at the end of onCreate, before any drawing can complete;
					// for any other value only finish() runs, uncovering the screen below.
					if(comeFrom.equals("loading")){
						// login_after true and manual_logout false are stored only when the login
						// was not through QQ and the account is not the 体验用户 account.
						if(!CarOnlineApp.isQqLogin
								&&
								!CarOnlineApp.account.equals("体验用户"))
						{
							//mark login-by-cloud after.
							PrefUtils.putBoolean("login_after", true);
							PrefUtils.putBoolean("manual_logout",false);
						}
						//enter monitor page.
						if(CarOnlineApp.getMapType() == 3 || CarOnlineApp.getMapType() == 2){
							
							Intent intent = new Intent(ShowPatternPswdActivity.this,
									CarOnlineApp.getMapType() == 3 ? GMonitorActivity.class : OMonitorActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									);
							intent.putExtra("fromBoot", fromBoot);
							intent.putExtra("start_program", startProgram);
							startActivity(intent);
						}else if(CarOnlineApp.getMapType() == 4)
						{
							Intent intentA = new Intent(ShowPatternPswdActivity.this,
									AMonitorActivity.class);
							intentA.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									);
							intentA.putExtra("fromBoot", fromBoot);
							intentA.putExtra("start_program", startProgram);
							startActivity(intentA);
						} else if (CarOnlineApp.getMapType() == 5) {
							Intent intentTencent = new Intent(ShowPatternPswdActivity.this,
									TMonitorActivity.class);
							intentTencent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									);
							intentTencent.putExtra("fromBoot", fromBoot);
							intentTencent.putExtra("start_program", startProgram);
							startActivity(intentTencent);
						}else {
							Intent intentB = new Intent(ShowPatternPswdActivity.this,
									BMonitorActivity.class);
							intentB.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
									);
							intentB.putExtra("fromBoot", fromBoot);
							intentB.putExtra("start_program", startProgram);
							startActivity(intentB);
						
						}
					}
					
					finish();
					
				} else {
					remainingTries--;
					// Example: starting from 4, misses leave 3, 2 and 1, and the fourth reaches 0,
					// which shows rock_times_over and opens LoginActivity with FromRock true.
					if (remainingTries <= 0) {
						Toast.makeText(ShowPatternPswdActivity.this,
								getString(R.string.rock_times_over),
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(ShowPatternPswdActivity.this,
								LoginActivity.class);
						intent.putExtra("FromRock", true);
						intent.putExtra("fromBoot", false);
						startActivity(intent);
						finish();
						
						
					}
					// Shows how many attempts are left, for example 2 after two misses.
					String hintMsg = String.format(getString(R.string.input_times_try), remainingTries);
					tipText.setText(hintMsg);
					passwordView.clearPassword();
					
				}
			}
		});

		// Read here rather than in readIntentExtras; it is null when the extra is absent.
		comeFrom = getIntent().getStringExtra("come_from");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// 0 is the value of RESULT_CANCELED.
			this.setResult(0);
			finish();
			break;
		case R.id.forget_password_tx: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.continue_to_work));
			builder.setNegativeButton(getString(R.string.no_no), null);
			builder.setPositiveButton(getString(R.string.yes_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// logout to login.
							logoutToLogin();
						}
					});
			builder.create();
			builder.show();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Turns the lock off, then opens LoginActivity with FromRock true and finishes, so this lock
	 * screen does not stay in the back stack.
	 */
	protected void logoutToLogin() {
		//logout,back to login.
		PrefUtils.putBoolean("pattern_lock_toggle", false);
		Intent intent = new Intent(ShowPatternPswdActivity.this,
				LoginActivity.class);
		intent.putExtra("fromBoot", false);
		intent.putExtra("FromRock", true);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called; every tracked activity is finished first, and
		// System.exit(0) ends the process 500 ms later.
		ActivityStateManager.finishAll();
		
		exitHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					System.exit(0);
						
				}
			}, 500);
		
	}

}
