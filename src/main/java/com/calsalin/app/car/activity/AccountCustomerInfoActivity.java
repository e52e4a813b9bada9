/*
 * Shows the signed-in account's name and login and lets the user go back, switch account, change
 * the password, bind a phone number or unbind a QQ login. It owns a DeviceService that is started
 * in onCreate and stopped in onDestroy, and it is that service's callback: unbind requests go out
 * through unbindQq and their outcome arrives in onResult, matched by the id kept in
 * unbindRequestId. A LoadingDialog shows while the unbind runs and is dismissed by onResult, or
 * cleared by its own cancel and timeout callbacks. Switching account and a successful unbind both
 * end every activity and return the user to a login path.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AccountCustomerInfoActivity extends BaseActivity implements View.OnClickListener, DeviceService.FenceCallback {
	private TextView titleView, userNameView, accountView, qqNickView;
	private View bindPhoneView, unbindQqView, unbindQqButton;
	private RelativeLayout bindPhoneLayout;
	private ImageButton backButton;
	private Button switchAccountButton;
	private View nameLayout;
	private DeviceService accountService;
	private LoadingDialog loadingDialog;
	private String account, qqOpenId;
	/**
	 * Id returned by unbindQq for the pending request. It is reset to -1 when the loading dialog
	 * is cancelled or times out, so a later reply no longer matches in onResult.
	 */
	private int unbindRequestId;
	private ImageView iconView;
	/**
	 * Stays 0 for the demo account, because the preference is read only for other accounts.
	 */
	private int iconType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance returns before any view or service setup, so every field stays null
		// in that case.
		if (isRestored()) return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "账户信息");
		MobclickAgent.onEvent(this, "ev_function", map);
		setContentView(R.layout.activity_customer_info);
		// PrefUtils is initialised before the preference reads below (ICON and qqOpenID).
		PrefUtils.init(this);
		accountService = new DeviceService(this, this);
		accountService.start();

		// "体验用户" is the demo account name, and it is checked the same way throughout this class.
		if (!CarOnlineApp.account.equals("体验用户"))
			 iconType = PrefUtils.getInt("ICON", 0);

		// Order matters: initTexts and initListeners use the views that initViews finds.
		initViews();
		initTexts();
		initListeners();
		// The QQ open id is later sent as the unbind argument; if it was never stored, it is
		// empty.
		qqOpenId = PrefUtils.getString("qqOpenID", "");
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_text);
		backButton = (ImageButton) findViewById(R.id.left_button);
		switchAccountButton = (Button) findViewById(R.id.btn_switch_account);
		userNameView = (TextView) findViewById(R.id.tv_name1);
		accountView = (TextView) findViewById(R.id.tv_name2);
		nameLayout = findViewById(R.id.tv_name_layout);
		bindPhoneLayout = (RelativeLayout) findViewById(R.id.tv_bind_phonenum);
		bindPhoneView = findViewById(R.id.bindNumView);
		qqNickView = (TextView) findViewById(R.id.showQQNickNameTV);
		unbindQqView = findViewById(R.id.unbindQQNumView);
		unbindQqButton = findViewById(R.id.unbind_qq);
		// The unbind button gets its listener here rather than in initListeners.
		unbindQqButton.setOnClickListener(this);
		iconView = (ImageView) findViewById(R.id.personal_icon_iv);
		// Phone binding and QQ unbinding show only under a Chinese locale. The unbind row also
		// needs the session to come from a QQ login.
		if (CarOnlineApp.isChineseLocale()) {
			bindPhoneLayout.setVisibility(View.VISIBLE);
			bindPhoneView.setVisibility(View.VISIBLE);
			if (CarOnlineApp.isQqLogin) {
				unbindQqButton.setVisibility(View.VISIBLE);
				unbindQqView.setVisibility(View.VISIBLE);
				if (!StringUtils.isEmpty(CarOnlineApp.qqNickname)) {
					// For example, the nickname Tom gives "解除(Tom)QQ号的绑定"; without a nickname the
					// generic text below is used.
					qqNickView.setText("解除" + "(" + CarOnlineApp.qqNickname + ")" + "QQ号的绑定");
				} else {
					qqNickView.setText("解除此次登录QQ号的绑定");
				}
			} else {
				unbindQqButton.setVisibility(View.GONE);
				unbindQqView.setVisibility(View.GONE);
			}
		} else {
			bindPhoneLayout.setVisibility(View.GONE);
			bindPhoneView.setVisibility(View.GONE);
			unbindQqButton.setVisibility(View.GONE);
			unbindQqView.setVisibility(View.GONE);
		}
	}

	private void initTexts() {
		titleView.setText(R.string.account_info);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		if (!StringUtils.isEmpty(CarOnlineApp.account))
			 accountView.setText(CarOnlineApp.account);
		if (!StringUtils.isEmpty(CarOnlineApp.token.name))
			 userNameView.setText(CarOnlineApp.token.name);
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		switchAccountButton.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		bindPhoneLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_switch_account:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "切换账户");
			MobclickAgent.onEvent(this, "ev_function", map);
			// Logout is sent with the current token before LoginActivity starts with fromBoot
			// false.
			accountService.logout(CarOnlineApp.token.access_token, CarOnlineApp.account);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("fromBoot", false);
			startActivity(intent);

			// The manual_logout flag is recorded only for real accounts, never for the demo
			// account.
			if (!CarOnlineApp.account.equals("体验用户"))
				 PrefUtils.putBoolean("manual_logout", true);

			ActivityStateManager.finishAll();
			break;
		case R.id.tv_name_layout:
			// the demo account may not change its password
			if (CarOnlineApp.account != null) {
				if (CarOnlineApp.account.equals("体验用户")) {
					Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("ev_function", "修改密码");
			MobclickAgent.onEvent(this, "ev_function", map1);
			startActivity(new Intent(this, ModifyPwdActivity.class));
			break;
		case R.id.tv_bind_phonenum:
			// The account passed on is whatever accountView shows: CarOnlineApp.account if it is
			// non-empty, otherwise the layout's default text.
			account = accountView.getText().toString();
			Intent phoneIntent = new Intent(this, BindPhoneNumActivity.class);
			phoneIntent.putExtra("account", account);
			startActivity(phoneIntent);
			break;
		case R.id.unbind_qq:
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle("温馨提示")
					.setMessage("解绑后需要重新登录，请确定要解绑吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							// The request id is stored before the loading dialog is created, so
							// onResult can match the reply to it.
							unbindRequestId = accountService.unbindQq(qqOpenId, CarOnlineApp.account, CarOnlineApp.token.access_token);
							// Timeout is 30000 ms. Both cancel and timeout reset unbindRequestId
							// to -1, and only the timeout shows the failure toast.
							loadingDialog = LoadingDialog.create(AccountCustomerInfoActivity.this, "", "解除QQ号绑定中...", true, 30000, new LoadingDialog.OnDialogCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									unbindRequestId = -1;
								}

								@Override
								public void onTimeout(DialogInterface dialog) {
									unbindRequestId = -1;
									Toast.makeText(AccountCustomerInfoActivity.this, "解除QQ号绑定失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}).create().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early for a restored instance.
		if (accountService != null)
			accountService.stop();
	}

	@Override
	public void onServiceReady() {

	}

	@Override
	public void onResult(final int requestId, final Result result) {
		try {
			// A statusCode of -10 counts as a network error for any request, whatever its id, and
			// it dismisses the loading dialog.
			if (result.statusCode == -10) {
				if (loadingDialog != null)
					 loadingDialog.dismiss();
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				return;
			} else if (result.apiCode == 1084 && requestId == unbindRequestId) {
				// statusCode 1 means the unbind succeeded; any other code shows the failure toast.
				if (result.statusCode == 1) {
					Toast.makeText(this, "成功解除QQ号绑定", Toast.LENGTH_SHORT).show();
					if (!CarOnlineApp.account.equals("体验用户")) {
						PrefUtils.putBoolean("manual_logout", true);
					}
					// unbinding requires a fresh login, so restart from the boot screen
					Intent intent = new Intent(this, BootActivity.class);
					// BootActivity is started with start_program false, and then every activity,
					// including this one, is finished.
					intent.putExtra("start_program", false);
					startActivity(intent);
					finish();
					ActivityStateManager.finishAll();
				} else
					Toast.makeText(this, "解除QQ号绑定失败", Toast.LENGTH_SHORT).show();
				return;
			}

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block dismisses the dialog on every path, including the early returns
			// and caught exceptions.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}
}
