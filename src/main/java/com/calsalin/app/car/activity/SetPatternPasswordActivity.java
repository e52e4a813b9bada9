/*
 * Lets the user either set a new lock pattern or check the current one before switching the lock
 * off, depending on the boolean "isChecked" extra read in onCreate. In set mode the completion
 * listener counts drawings: the first is kept in firstPattern, and the second must match it before
 * the pattern is saved and "pattern_lock_toggle" is stored as true. In check mode a correct
 * pattern stores the toggle as false, and each wrong one lowers remainingTries until LoginActivity
 * is started. Both success paths finish with RESULT_OK, while the back button finishes with result
 * 99.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.patternlock.LocusPassWordView;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.PrefUtils;

public class SetPatternPasswordActivity extends BaseActivity implements View.OnClickListener {

	private LocusPassWordView passwordView;
	private TextView tipText;
	private TextView forgetPasswordText;
	private ImageButton backButton;
	private TextView titleText;

	private final String TAG = "SetPatternPasswordActivity";
	private String firstPattern = "";
	/**
	 * Counts completed drawings in set mode and is never reset, so every drawing after the first
	 * is compared against firstPattern.
	 */
	private int drawCount = 0;
	// 记录调用时的状态
	private boolean fromSettingToggle;
	/**
	 * Wrong attempts allowed in check mode; the value left after each miss is shown through the
	 * input_times_try format.
	 */
	private int remainingTries = 4 - 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isRestored() is true, onCreate stops right after super, so no layout, views or
		// listeners are set up.
		if (isRestored()) {
			return;
		}
		setContentView(R.layout.activity_set_pattern_password);

		PrefUtils.init(this);
		passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		passwordView.setPasswordMinLength(4);

		passwordView
				.setOnCompleteListener(new LocusPassWordView.OnPatternCompleteListener() {
					@Override
					public void onComplete(String passwordStr) {
						// The grid is cleared before the result is checked, so each branch below
						// leaves an empty drawing behind.
						passwordView.clearPassword();
						if (fromSettingToggle) {
							// 进来前，开关是关闭的，需要设置，
							drawCount++;
							if (drawCount >= 2)// 完成两次才算设置图案成功
							{
								// Both drawings must give the same string; a different second
								// drawing only shows rock_two_diff and keeps the first pattern for
								// the next attempt.
								if (firstPattern.equals(passwordStr)) 
								{
									// 两次密码相等，设置图案成功
									PrefUtils.putBoolean("pattern_lock_toggle", true);
									passwordView.savePassword(passwordStr);
									setResult(RESULT_OK);
									finish();
								} else {
									// 两次不对，提示两次不一
									tipText.setText(getString(R.string.rock_two_diff));
								}
							} else
							{
								// 第一次绘制
								tipText.setText(getString(R.string.rock_set_again));// 再次选择密码，请再次绘制锁屏图案
								firstPattern = passwordStr;// 保存第一个密码
							}
						} else {
							// 进来前，开关是打开的，是要验证，如果成功关闭图案开关
							if (passwordView.verifyPassword(passwordStr)) {
								PrefUtils.putBoolean("pattern_lock_toggle", false);
								setResult(RESULT_OK);
								finish();
							} else 
							{
								// Starts at 4, so the fourth wrong pattern brings it to 0. The
								// activity is then finished, so it does not stay under the login
								// screen.
								remainingTries--;
								if (remainingTries <= 0) {

									// After the last wrong attempt the lock stays on and the user
									// is sent to LoginActivity with fromBoot false instead of the
									// lock being turned off.
									PrefUtils.putBoolean("pattern_lock_toggle", true);
									Intent intent = new Intent(
											SetPatternPasswordActivity.this,
											LoginActivity.class);
									intent.putExtra("fromBoot", false);
									startActivity(intent);
									finish();
								}
								// Example: the first miss leaves 3, so the tip shows
								// input_times_try filled with 3.
								String hintMsg = String.format(
										getString(R.string.input_times_try),
										remainingTries);
								tipText.setText(hintMsg);
							}
						}
					}
				});

		// The listener reads tipText only when a drawing completes, and by then this assignment
		// has run.
		tipText = (TextView) findViewById(R.id.tiptx);
		forgetPasswordText = (TextView) findViewById(R.id.forget_password_tx);
		forgetPasswordText.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.set_lock);

		// The listener reads this mode flag only at completion time, so setting it after the
		// listener is registered is enough.
		fromSettingToggle = getIntent().getBooleanExtra("isChecked", false);
		if (fromSettingToggle == true) // 要开启图案，进行设置
		{
			tipText.setText(getString(R.string.draw_picture));
		} else // 要关闭图案，进行验证
		{
			titleText.setText(getString(R.string.close_picture));
			tipText.setText(getString(R.string.add_pwd));
			forgetPasswordText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// SettingPreference flips its pattern toggle back on result 99, which undoes the state
			// change the click on the toggle already made.
			setResult(99);
			finish();
			break;
		case R.id.forget_password_tx: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.continue_to_work));
			// Only the positive button (yes) resets the pattern and goes to login.
			builder.setNegativeButton(getString(R.string.no_no), null);
			builder.setPositiveButton(getString(R.string.yes_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetPatternAndLogin();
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
	 * Turns the lock off and opens LoginActivity with fromBoot false; it does not call finish() or
	 * set a result.
	 */
	protected void resetPatternAndLogin() {
		PrefUtils.putBoolean("pattern_lock_toggle", false);
		Intent intent = new Intent(SetPatternPasswordActivity.this,
				LoginActivity.class);
		intent.putExtra("fromBoot", false);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
