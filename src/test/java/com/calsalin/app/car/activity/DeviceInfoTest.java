/*
 * Edits a device's information through the info and update screens and checks the server's reply.
 * Each test logs in as fleet and opens the info page for IMEI, then the editor through the
 * right-hand button. Saving happens through the left button or the back key. Logging in again
 * afterwards reads the device back from the server, which shows the change was stored. A blank
 * name must bring the server's own error text as a toast.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.bean.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A device's information: shown with its address, edited, and stored by the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private static final String IMEI = "868120201000078";

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Every call runs a full login, and the device is read from devicesByImei afterwards, so a
	 * second call returns the device as the server then holds it.
	 */
	private Device logInAsFleet() throws Exception {
		stub.logIn("fleet", "fleet888");
		assertNotNull(stub.runFor(5000));
		return AppUtils.devicesByImei.get(IMEI);
	}

	private DeviceInfoUpdateActivity openEditor(Device device) throws Exception {
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				new Intent().putExtra("DEVICE", device)).setup().get();
		// The info page's address is checked only after this wait, so it may arrive after the
		// screen starts.
		stub.runFor(2000);
		assertEquals("粤B·8S47H", ((TextView) info.findViewById(R.id.device_name)).getText().toString());
		assertEquals("广东省深圳市南山区前海大道前海湾附近38米", ((TextView) info.findViewById(R.id.pop_address)).getText().toString());

		info.findViewById(R.id.right_button).performClick();
		Intent edit = stub.runFor(500);
		assertEquals(DeviceInfoUpdateActivity.class.getName(), edit.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceInfoUpdateActivity.class, edit).setup().get();
	}

	@Test
	public void anEditedNameIsStoredByTheServer() throws Exception {
		DeviceInfoUpdateActivity editor = openEditor(logInAsFleet());
		((EditText) editor.findViewById(R.id.device_name_up)).setText("粤B·冷链01");
		((EditText) editor.findViewById(R.id.device_number_up)).setText("NO-78");
		editor.findViewById(R.id.left_button).performClick();
		stub.runFor(2000);
		// The expected text is the app's update_ok resource, so the test checks the success
		// message as the app reports it.
		assertEquals(editor.getString(R.string.update_ok), ShadowToast.getTextOfLatestToast());

		Device again = logInAsFleet();
		assertEquals("粤B·冷链01", again.name);
		assertEquals("NO-78", again.number);
	}

	@Test
	public void anEditedNameLeftWithTheBackKeyIsStoredAndConfirmed() throws Exception {
		DeviceInfoUpdateActivity editor = openEditor(logInAsFleet());
		((EditText) editor.findViewById(R.id.device_name_up)).setText("粤B·冷链02");
		// The back key saves too, and the editor stays open until the reply has arrived.
		editor.onBackPressed();
		assertFalse(editor.isFinishing()); // open until the server answers
		stub.runFor(2000);
		assertEquals(editor.getString(R.string.update_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		assertEquals("粤B·冷链02", logInAsFleet().name);
	}

	@Test
	public void anEmptyNameIsRefusedWithTheServersMessage() throws Exception {
		DeviceInfoUpdateActivity editor = openEditor(logInAsFleet());
		((EditText) editor.findViewById(R.id.device_name_up)).setText("  ");
		editor.findViewById(R.id.left_button).performClick();
		stub.runFor(2000);
		assertEquals("设备名称不能为空", ShadowToast.getTextOfLatestToast());
	}
}
