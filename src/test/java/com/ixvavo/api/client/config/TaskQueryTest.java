/*
 * Calls TaskQuery.queryTask with a car's JSON and checks the parsed answer against a
 * ViolationServer that each test starts and stops. The setup is process-wide: a system property
 * holds the server's address and SignUtil's static appId and appKey are set, so setUp must run
 * before any query.
 */
package com.ixvavo.api.client.config;

import static org.junit.Assert.assertEquals;

import com.calsalin.violationstub.ViolationServer;
import com.ixvavo.api.client.http.HttpUtil;
import com.ixvavo.api.client.json.WeizhangResponseHistoryJson;
import com.ixvavo.api.client.util.SignUtil;
import com.ixvavo.lib.json.JsonObject;
import com.ixvavo.lib.json.JsonTokener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The violation query of the bundled client, against the stand-in violation service. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueryTest {
	private ViolationServer server;

	@Before
	public void setUp() {
		server = ViolationServer.start(0);
		System.setProperty(HttpUtil.BASE_URL_PROPERTY, "http://" + server.host());
		SignUtil.appId = "1001";
		SignUtil.appKey = "c7b6bd234eee939f51bc2e0c4f5b282d";
	}

	@After
	public void tearDown() {
		// appId and appKey are never reset here, so a changed key stays until the next setUp
		// overwrites it.
		System.clearProperty(HttpUtil.BASE_URL_PROPERTY);
		server.stop();
	}

	private static JsonObject query(String carInfo) {
		// queryTask returns text; casting its first value means an answer that is not a JSON
		// object fails the test.
		return (JsonObject) new JsonTokener(TaskQuery.queryTask(carInfo)).nextValue();
	}

	@Test
	public void aCarsViolationsComeBackAsHistories() {
		JsonObject answer = query("{\"car_no\":\"粤B12345\",\"engine_no\":\"830215\"}");

		assertEquals(0, answer.getInt("status"));
		assertEquals(answer.getInt("count"), answer.getJsonArray("historys").length());
		WeizhangResponseHistoryJson first = WeizhangResponseHistoryJson.fromJson(answer.getJsonArray("historys").getString(0));
		assertEquals(true, first.getMoney() > 0);
	}

	@Test
	public void aWrongKeyIsRefusedByItsSignature() {
		SignUtil.appKey = "00000000000000000000000000000000";
		// The same car query, signed with a key other than setUp's, is expected to give status
		// 5004 instead of 0.
		assertEquals(5004, query("{\"car_no\":\"粤B12345\",\"engine_no\":\"830215\"}").getInt("status"));
	}
}
