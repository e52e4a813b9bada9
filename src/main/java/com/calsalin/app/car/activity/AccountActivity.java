/*
 * Shows the signed-in account and its service provider details from CarOnlineApp.account and
 * CarOnlineApp.token. It also offers calling the provider, changing the password and switching
 * account. onCreate starts a DeviceService, then looks up the views, fills them and binds clicks
 * in that order, because filling and binding use the looked-up views. The service is used only for
 * logout and is stopped in onDestroy.
 */
package com.calsalin.app.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.StringUtils;

/**
 * 描述：包含我的信息、修改密码
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleText;
    private ImageButton backButton;
    private Button switchButton;
    private TextView typeText;
    private TextView accountText;
    private TextView nameText;
    private TextView spNameText;
    private TextView spPhoneText;
    private TextView spContactText;
    private TextView spAddressText;
    private View pwdChangeLayout;
    private View phoneLayout;
    private DeviceService accountService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when isRestored() is true, before the service and views are created.
        if (isRestored()) {
            return;
        }
        setContentView(R.layout.activity_account);
        // null is passed where the alarm screen passes itself as the callback; this class handles
        // no service results.
        accountService = new DeviceService(this, null);
        accountService.start();
        initViews();
        fillData();
        bindListeners();
    }


    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        backButton = (ImageButton) findViewById(R.id.left_button);
        switchButton = (Button) findViewById(R.id.btn_switch_account);
        nameText = (TextView) findViewById(R.id.tv_name);
        accountText = (TextView) findViewById(R.id.tv_account);
        typeText = (TextView) findViewById(R.id.tv_type);
        spNameText = (TextView) findViewById(R.id.tv_sp_name);
        spContactText = (TextView) findViewById(R.id.tv_sp_contact);
        spAddressText = (TextView) findViewById(R.id.tv_sp_addr);
        spPhoneText = (TextView) findViewById(R.id.tv_sp_phone);
        pwdChangeLayout = findViewById(R.id.ll_pwd_change);
        phoneLayout = findViewById(R.id.ll_phone);
    }

    /**
     * Each token field is set only when non-empty, otherwise the layout's default text stays.
     * CarOnlineApp.token is expected to be set.
     */
    private void fillData() {
        titleText.setText(R.string.account_info);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        if (!StringUtils.isEmpty(CarOnlineApp.account)) accountText.setText(CarOnlineApp.account);
        if (!StringUtils.isEmpty(CarOnlineApp.token.name)) nameText.setText(CarOnlineApp.token.name);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_name))
            spNameText.setText(CarOnlineApp.token.sp_name);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_contact))
            spContactText.setText(CarOnlineApp.token.sp_contact);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_addr))
            spAddressText.setText(CarOnlineApp.token.sp_addr);
        if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone))
            spPhoneText.setText(CarOnlineApp.token.sp_phone);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        pwdChangeLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the four ids match the views given this listener in
        // bindListeners.
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.ll_phone:
                // Does nothing when no provider phone is known.
                if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone)) {
                    Intent intent = null;
                    try {
                        // ACTION_CALL dials at once and needs the CALL_PHONE permission. Without
                        // it, startActivity throws SecurityException, which is logged, and the
                        // click ends there.
                        intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:"
                                + CarOnlineApp.token.sp_phone));
                        startActivity(intent);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                break;
            case R.id.ll_pwd_change:
                // The trial account name is blocked from changing its password and gets a warning
                // toast instead.
                if (CarOnlineApp.account != null
                        && CarOnlineApp.account.equals("体验用户")) {
                    Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, ModifyPwdActivity.class));
                }
                break;
            case R.id.btn_switch_account:
                // Logs out through the service, opens LoginActivity with fromBoot false, then
                // calls ActivityStateManager.finishAll().
                accountService.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("fromBoot", false);
                startActivity(intent);
                ActivityStateManager.finishAll();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service started in onCreate; it is null when onCreate returned early.
        if (accountService != null) {
            accountService.stop();
        }
    }

}
