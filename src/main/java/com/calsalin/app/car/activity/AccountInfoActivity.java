/*
 * Shows the service provider's name, contact, address and phone number, all taken from
 * CarOnlineApp.token, and lets the user call that number or copy the address. initViews looks up
 * the views and wires their listeners, and initTexts must run after it because it fills those
 * views. Any field that is empty in the token leaves the layout's default text in place.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AccountInfoActivity extends BaseActivity {
    private TextView titleView, siteNameView, siteContactView, sitePhoneView;
    private TextViewEx siteAddressView;
    private View phoneCallLayout;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns before setContentView, so the views are never looked up.
        if (isRestored()) return;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "服务商信息");
        MobclickAgent.onEvent(this, "ev_function", map);
        setContentView(R.layout.activity_customer);
        initViews();
        initTexts();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_text);
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        siteNameView = (TextView) findViewById(R.id.website_address1);
        siteContactView = (TextView) findViewById(R.id.website_address2);
        sitePhoneView = (TextView) findViewById(R.id.website_address3);
        phoneCallLayout = findViewById(R.id.ll_phoneCall);
        phoneCallLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A call is placed only when a phone number exists. ACTION_CALL dials at once
                // instead of opening the dialer, and Android requires the CALL_PHONE permission
                // for it.
                if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone)) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // For example, the phone number 12345 becomes the URI tel:12345.
                    intent.setData(Uri.parse("tel:" + CarOnlineApp.token.sp_phone));
                    startActivity(intent);
                }
            }
        });
        siteAddressView = (TextViewEx) findViewById(R.id.website_address4);
        // The copy hint toast shows only when the address view holds text.
        siteAddressView.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence text) {
                if (!TextUtils.isEmpty(siteAddressView.getText())) {
                    Toast.makeText(
                            AccountInfoActivity.this,
                            AccountInfoActivity.this.getResources().getString(
                                    R.string.address_copy_hint), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    private void initTexts() {
        titleView.setText(R.string.servemerchant_info);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        // Each line is set only when its token field is non-empty; an empty field keeps the layout
        // text.
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_name))
            siteNameView.setText(CarOnlineApp.token.sp_name);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_contact))
            siteContactView.setText(CarOnlineApp.token.sp_contact);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_addr))
            siteAddressView.setText(CarOnlineApp.token.sp_addr);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone))
            sitePhoneView.setText(CarOnlineApp.token.sp_phone);
    }
}
