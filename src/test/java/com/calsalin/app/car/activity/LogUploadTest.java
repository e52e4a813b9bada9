/*
 * Checks that a log policy set on the stub server makes the monitor send the app's log file. A
 * marker line is written through log4j's root logger, the fleet account logs in, and the monitor
 * the login led to is built from the login's Intent. The test then waits for an upload and checks
 * that it holds both the account name and the marker line.
 */
package com.calsalin.app.car.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The monitor uploads the app's log file when the server's policy asks for it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LogUploadTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theLogIsUploadedWhenTheServerAsksForIt() throws Exception {
		stub.server.setLogPolicy(true, false);
		Logger.getRootLogger().info("日志上传测试"); // a line of the app's log file, app.log
		stub.logIn("fleet", "fleet888");
		Intent next = stub.runFor(30000);
		// The zh-rCN qualifier is in force, and the login must lead to BMonitorActivity.
		assertEquals(BMonitorActivity.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(BMonitorActivity.class, next).setup();

		// The upload happens in the background, so the test polls for up to 30 s of stub time
		// instead of checking once.
		assertTrue(stub.runUntil(() -> !stub.server.uploadedLogs().isEmpty(), 30000));
		assertTrue(stub.server.uploadedLogs().get(0).contains("fleet"));
		assertTrue(stub.server.uploadedLogs().get(0).contains("日志上传测试"));
	}
}
