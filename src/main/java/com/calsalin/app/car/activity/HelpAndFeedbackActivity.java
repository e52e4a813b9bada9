/*
 * Logs an Umeng "ev_function" event, shows the help title and help text on a layout of its own,
 * and wires a back button that closes the screen. A feedback row starts FeedbackActivity on top,
 * so the back button there returns to this page.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * The help and feedback page of the side menu: the help text, and a row that opens the feedback
 * conversation.
 */
public class HelpAndFeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance returns before the event is logged or any listener is set.
		if (isRestored()) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "帮助与反馈");
		MobclickAgent.onEvent(this, "ev_function", map);
		// Unlike the plain text pages, this layout also holds the feedback_entry row that is
		// looked up below.
		setContentView(R.layout.activity_help_feedback);
		((TextView) findViewById(R.id.title_text)).setText(R.string.help_feedback_title);
		((TextView) findViewById(R.id.page_text)).setText(R.string.help_text);
		ImageButton backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The feedback screen is started on top without finishing this one.
		findViewById(R.id.feedback_entry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HelpAndFeedbackActivity.this, FeedbackActivity.class));
			}
		});
	}
}
