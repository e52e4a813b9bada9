/*
 * Routes a tapped notification by reading the message JSON from the "gnps_msg" extra. For an alarm
 * message it opens the alarm location screen for the current map type, with an Alarm built from
 * the message. In every other case, including parse failures, it opens AlarmCategoryListActivity
 * with FILTER "user". It finishes itself after starting either screen.
 */
package com.calsalin.app.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.bean.Alarm;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends Activity {
	private final String logTag = "FilterActivity";
	LocalBroadcastManager broadcastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marked app-wide on every launch, whichever screen ends up opened.
		CarOnlineApp.openedFromNotification = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		String gnpsMsg = this.getIntent().getStringExtra("gnps_msg");
		String sameMsg = this.getIntent().getStringExtra("same_msg"); // 当两次的告警消息一致时，直接跳转至全部列表

		Intent loactionIntent = new Intent();

		// A message equal to same_msg, or an empty one, skips straight to the list fallback at the
		// end.
		if (!TextUtils.isEmpty(gnpsMsg)
				&& (TextUtils.isEmpty(sameMsg) || !gnpsMsg.equals(sameMsg))) {

			// Map types 3, 2, 4 and 5 each select their own location screen; any other value,
			// including 1, selects BAlarmLocationActivity.
			if (CarOnlineApp.getMapType() == 3) {
				loactionIntent.setClass(this, GAlarmLocationActivity.class);
			} else if (CarOnlineApp.getMapType() == 2) {
				loactionIntent.setClass(this, OAlarmLocationActivity.class);
			} else if (CarOnlineApp.getMapType() == 4) {
				loactionIntent.setClass(this, AMapAlarmLocationActivity.class);
			} else if (CarOnlineApp.getMapType() == 5) {
				loactionIntent.setClass(this, TAlarmLocationActivity.class);
			} else {
				loactionIntent.setClass(this, BAlarmLocationActivity.class);
			}
			try {
				JSONObject msgObject = new JSONObject(gnpsMsg);
				if (msgObject == null) {
					loactionIntent.putExtra("FILTER", "user");
					loactionIntent
							.setClass(FilterActivity.this, AlarmCategoryListActivity.class);
					loactionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					FilterActivity.this.startActivity(loactionIntent);
					FilterActivity.this.finish();
					return;
				}
				// getJSONObject throws when "extras" is missing or not an object, which lands in
				// the JSONException handler and then the list fallback.
				JSONObject extraJson = msgObject.getJSONObject("extras");
				if (extraJson == null) {
					loactionIntent.putExtra("FILTER", "user");
					loactionIntent
							.setClass(FilterActivity.this, AlarmCategoryListActivity.class);
					loactionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					FilterActivity.this.startActivity(loactionIntent);
					FilterActivity.this.finish();
					return;
				}
				if (extraJson.has("type")
						&& extraJson.optInt("type") == 1) { // 1表示告警消息
					if (extraJson.has("alarm") == true) {
						String alarmMsg = extraJson.optString("alarm");
						if (!TextUtils.isEmpty(alarmMsg)) {
							String[] msgs = alarmMsg.split(",");

							// Fields are comma-separated: name, type, time, two coordinate pairs
							// and an optional speed in the eighth place. For
							// "n,t,100,1.0,2.0,3.0,4.0,55" the speed is 55, with only seven fields
							// it is 0, and with fewer than seven the list is opened.
							if (msgs.length >= 7) {
								Alarm alarmMsgBean = new Alarm();
								alarmMsgBean.dev_name = msgs[0];
								alarmMsgBean.alarm_type = msgs[1];
								alarmMsgBean.alarm_time = Long
										.parseLong(msgs[2]);
								if (msgs.length >= 8) {
									alarmMsgBean.speed = Integer
											.parseInt(msgs[7]);
								} else{
									alarmMsgBean.speed = 0;
								}
								
								// 地图类型1取第6、7项坐标，其余取第4、5项
								if(CarOnlineApp.getMapType() == 1){
									// With map type 1 the example gives lat 3.0 and lng 4.0; with
									// any other type it gives lat 1.0 and lng 2.0.
									alarmMsgBean.lat = Double
											.parseDouble(msgs[5]);
									alarmMsgBean.lng = Double
											.parseDouble(msgs[6]);
								}else{
									alarmMsgBean.lat = Double
											.parseDouble(msgs[3]);
									alarmMsgBean.lng = Double
											.parseDouble(msgs[4]);
								}
							

								loactionIntent.putExtra("ALARM", alarmMsgBean);
								loactionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								FilterActivity.this.startActivity(loactionIntent);
								FilterActivity.this.finish();
								return;
							}
						}
					}
				}
			} catch (JSONException e) {
				// Execution continues past both handlers, so a parse failure still opens the alarm
				// list below.
				e.printStackTrace();
				FilterActivity.this.finish();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Reached when the message is empty or repeated, is not an alarm, has too few fields, or
		// failed to parse.
		loactionIntent.putExtra("FILTER", "user");
		loactionIntent.setClass(FilterActivity.this, AlarmCategoryListActivity.class);
		loactionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		FilterActivity.this.startActivity(loactionIntent);
		FilterActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (broadcastManager != null) {
			broadcastManager = null;
		}
	}
}
