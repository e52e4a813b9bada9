/*
 * Logs an Umeng "ev_function" event for the page, then fills the shared text-page layout with the
 * help title and help text and gives it a back button that closes the screen.
 */
package com.calsalin.app.car.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.app.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * The help page of the side menu: what each part of the app does.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance returns before the event is logged or the layout is set.
		if (isRestored()) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// The same key names both the event and its parameter; the value tells which page was
		// opened.
		map.put("ev_function", "帮助文档");
		MobclickAgent.onEvent(this, "ev_function", map);
		setContentView(R.layout.activity_text_page);
		((TextView) findViewById(R.id.title_text)).setText(R.string.help_title);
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
	}
}
