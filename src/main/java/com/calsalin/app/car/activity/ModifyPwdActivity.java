/*
 * Reuses the reset screen for the logged-in account by putting that account into the launching
 * intent and renaming the title. It then watches the same results so it can close after a 1033
 * success.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.Result;

/**
 * Changes the password of the account that is logged in. The server's only way to set a password
 * is the SMS reset (1032 sends a code, 1033 sets the new password with it), so this is the reset
 * screen for CarOnlineApp.account. Opened from login ("fromLogin"), a done change hands back
 * RESULT_OK with "modifyPassword" true; either way the screen then closes.
 */
public class ModifyPwdActivity extends ResetPswdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put into the intent before super.onCreate, so the account is already there when
		// ResetPswdActivity's onCreate runs.
		getIntent().putExtra("account", CarOnlineApp.account);
		super.onCreate(savedInstanceState);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(R.string.modify_password);
		}
	}

	@Override
	public void onResult(int requestCode, Result result) {
		// The parent handles every result first; this method only adds the hand-back and close
		// after a successful 1033.
		super.onResult(requestCode, result);
		if (result.statusCode == 1 && result.apiCode == 1033) {
			// Without "fromLogin" the screen closes with no result set.
			if (getIntent().getBooleanExtra("fromLogin", false)) {
				setResult(RESULT_OK, new Intent().putExtra("modifyPassword", true));
			}
			finish();
		}
	}
}
