package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: a new map provider is stored, the app restarts, and the next start uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void aChosenMapProviderIsUsedFromTheNextStart() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.rl_setting_usemap).performClick();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(3);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BootActivity.class.getName(), restart.getComponent().getClassName());
		((CarOnlineApp) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("AMAP", CarOnlineApp.getMapProvider());
	}
}
