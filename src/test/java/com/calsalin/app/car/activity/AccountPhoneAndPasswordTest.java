/*
 * Drives the account screens against the stub server in the Chinese locale. It logs in, binds
 * PHONE with the SMS code the stub recorded, resets the password with a second code, and then logs
 * in with the new password. openBindPhone follows the user's path from the account page row to the
 * code request. The tests then read each code back through stub.server.lastSmsCode, so every code
 * request must finish before its code is read.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Account: bind a phone with the SMS code sent to it, then reset the password with a code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AccountPhoneAndPasswordTest {
	private static final String PHONE = "13912345678";

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Returns the Intent that runFor yields after the login, so the tests can assert it is not
	 * null.
	 */
	private Intent logIn(String account, String password) throws Exception {
		stub.logIn(account, password);
		return stub.runFor(5000);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the bind-phone page from the account page's row, as a user does. */
	private BindPhoneNumActivity openBindPhone() throws Exception {
		AccountCustomerInfoActivity page = Robolectric.buildActivity(AccountCustomerInfoActivity.class).setup().get();
		View row = page.findViewById(R.id.tv_bind_phonenum);
		// performClick would fire even on a hidden row, so the visibility check keeps the test on
		// a path a user can take.
		assertTrue(row.isShown());
		row.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BindPhoneNumActivity bind = Robolectric.buildActivity(BindPhoneNumActivity.class, intent).setup().get();
		// Lets the bind page finish its start-up before the number is typed.
		stub.runFor(300);
		type(bind, R.id.et_phone_number, PHONE);
		bind.findViewById(R.id.btn_phone_number).performClick();
		// The click asks the stub to send a code to PHONE, and the wait lets that request finish
		// so lastSmsCode has a value.
		stub.runFor(1000);
		return bind;
	}

	@Test
	public void aBoundPhoneGetsTheResetCodeAndTheNewPasswordLogsIn() throws Exception {
		assertNotNull(logIn("fleet", "fleet888"));
		BindPhoneNumActivity bind = openBindPhone();
		String bindCode = stub.server.lastSmsCode(PHONE);
		assertNotNull(bindCode);
		type(bind, R.id.et_validate_number, bindCode);
		bind.findViewById(R.id.btn_confirm_bind).performClick();
		stub.runFor(1000);
		assertEquals(bind.getString(R.string.bind_phone_ok), ShadowToast.getTextOfLatestToast());

		// Changing the password is the SMS reset for the logged-in account; its code goes to the bound phone.
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		// Only building ModifyPwdActivity happens before this wait, with no button clicked, so the
		// reset code read next must come from the screen's start.
		stub.runFor(1000);
		String resetCode = stub.server.lastSmsCode(PHONE);
		// A differing code shows a fresh SMS was sent, rather than the bind code being read again.
		assertNotEquals(bindCode, resetCode);
		type(modify, R.id.et_validate_number, resetCode);
		type(modify, R.id.et_confirm_password, "fleet999");
		type(modify, R.id.et_reconfirm_password, "fleet999");
		modify.findViewById(R.id.btn_confirm_password).performClick();
		stub.runFor(1000);
		assertEquals(modify.getString(R.string.reset_pwd_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(modify.isFinishing());

		// A login with the new password only succeeds if the server stored it.
		assertNotNull(logIn("fleet", "fleet999"));
	}

	@Test
	public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
		assertNotNull(logIn("fleet", "fleet888"));
		BindPhoneNumActivity bind = openBindPhone();
		// Any value the stub did not issue works here. The expected toast text is a literal, not
		// an app resource, so it must come from the server's reply.
		type(bind, R.id.et_validate_number, "wrong");
		bind.findViewById(R.id.btn_confirm_bind).performClick();
		stub.runFor(1000);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
	}
}
