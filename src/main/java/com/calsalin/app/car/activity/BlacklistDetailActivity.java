/*
 * Shows every field of one Blacklist entry, received as the "blacklist" serializable extra that
 * BlacklistActivity adds when a row is tapped. The views are looked up and filled once in
 * initViews during onCreate, and the back button finishes the activity.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Blacklist;
import com.calsalin.app.framework.app.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class BlacklistDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton leftButton;
	private TextView titleView;
	
	private TextView userNameView, sexView, idCardView, driveCardView, customerNameView,
			customerPhoneView, createTimeView, incidentDateView, incidentDescView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Setup runs only when BaseActivity's isRestored is false; an analytics event is logged
		// before the layout is set.
		if (!isRestored()) {
			HashMap<String, String> event = new HashMap<String, String>();  
            event.put("ev_function", "黑名单详情");  
     		MobclickAgent.onEvent(this, "ev_function", event); 
			setContentView(R.layout.activity_blacklist_detail);
			initViews();
		}
	}

	protected void initViews() {

		titleView = (TextView) findViewById(R.id.title_text);
		// The title is a literal string here, not a string resource.
		titleView.setText("黑名单详情");
		leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);
		
		userNameView = (TextView) findViewById(R.id.tv_user_name);
		sexView = (TextView) findViewById(R.id.tv_sex);
		idCardView = (TextView) findViewById(R.id.tv_id_card);
		driveCardView = (TextView) findViewById(R.id.tv_drive_card);
		customerNameView = (TextView) findViewById(R.id.tv_customer_name);
		customerPhoneView = (TextView) findViewById(R.id.tv_customer_phone);
		createTimeView = (TextView) findViewById(R.id.tv_create_time);
		incidentDateView = (TextView) findViewById(R.id.tv_incident_date);
		incidentDescView = (TextView) findViewById(R.id.tv_incident_des);
		
		Intent intent = getIntent();
		// Without an intent or the extra, every field keeps the text from the layout.
		if (intent != null) {
			Blacklist blacklist = (Blacklist) intent
					.getSerializableExtra("blacklist");
			if (blacklist != null) {
				// Each value is shown exactly as stored in the Blacklist object, with no
				// formatting.
				userNameView.setText(blacklist.user_name);
				sexView.setText(blacklist.sex);
				idCardView.setText(blacklist.id_card_no);
				driveCardView.setText(blacklist.drive_card_no);
				customerNameView.setText(blacklist.customer_name);
				customerPhoneView.setText(blacklist.customer_phone);
				createTimeView.setText(blacklist.create_time);
				incidentDateView.setText(blacklist.incident_date);
				incidentDescView.setText(blacklist.incident_desp);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			finish();
		}

	}

	

}
