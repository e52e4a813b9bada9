/*
 * Builds the About screen: it logs an analytics event and shows the version name, release date, a
 * QR image chosen by package name, copyable feedback, WeChat, alias and Cid texts, and the update
 * state from CarOnlineApp.updateInfo. When an update exists, the version text becomes a button.
 * Tapping it starts a download, asks first through a dialog, or reports that the network is
 * unavailable, depending on NetworkUtils.getNetworkType. Each of these three paths ends by
 * finishing the screen. The registration ids are read from private SharedPreferences files.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.update.UpdateHelper;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleText;
	private ImageButton backButton;
	private TextView newVersionText;
	private TextView versionText;
	private TextView dateText;
	private ImageView qrImage;
	private LinearLayout wechatLayout;
	private RelativeLayout layoutLine;
	private TextViewEx wechatNameText;
    private View aliasLine;
    private View wechatLine;
    private View feedbackLine;
    private TextViewEx aliasText;
    private TextViewEx cidText;
	private TextViewEx feedbackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before inflating the layout when isRestored() reports true.
		if(isRestored()){
			return;
		}
		HashMap<String,String> map = new HashMap<>();
		map.put("ev_function","关于");
		// Reports an "ev_function" event to Umeng analytics, with this screen's name as the value.
		MobclickAgent.onEvent(this,"ev_function",map);
		setContentView(R.layout.activity_about);
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText(R.string.about);
		backButton = (ImageButton) findViewById(R.id.left_button);//返回按钮显示
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.version);
		versionText.setText(StringUtils.getVersionName(this));
		dateText = (TextView) findViewById(R.id.date);
		dateText.setText(StringUtils.getReleaseDate(this));
		qrImage = (ImageView)findViewById(R.id.qr_iv);
		String pkgName = getPackageName();
		// Builds the drawable name from the package; for example, package com.example.app gives
		// qr_com_example_app.
		String drawbleEntryName = "qr_"+pkgName.replace('.','_');//替换.
		int resId = getResources().getIdentifier(drawbleEntryName,"drawable",pkgName);
		// getIdentifier returns 0 when no such drawable exists, and the image then keeps whatever
		// the layout set.
		if(resId!=0){
			qrImage.setImageResource(resId);
		}
        aliasLine = findViewById(R.id.aliasViewLine);
		layoutLine = (RelativeLayout) findViewById(R.id.layoutLine);
		wechatLayout = (LinearLayout) findViewById(R.id.wechat_ll);
		wechatLine = findViewById(R.id.wechat_line);
		feedbackLine = findViewById(R.id.feedback_line);

		feedbackText = (TextViewEx) findViewById(R.id.feedbackTv);
		// Each TextViewEx copy listener here shows its toast only when the view has text, so
		// copying an empty field stays silent.
		feedbackText.setOnCopyListener(new TextViewEx.OnCopyListener() {
			@Override
			public void onCopy(View view, CharSequence content) {
				if (!TextUtils.isEmpty(feedbackText.getText())) {
					Toast.makeText(AboutActivity.this, getResources().getString(R.string.feed_back_qq_copy), Toast.LENGTH_SHORT).show();
				}
			}
		});
		wechatNameText = (TextViewEx) findViewById(R.id.tv_wechat_name);
		wechatNameText.setOnCopyListener(new TextViewEx.OnCopyListener() {
			@Override
			public void onCopy(View view, CharSequence content) {
				if (!TextUtils.isEmpty(wechatNameText.getText())) {
					Toast.makeText(AboutActivity.this, getResources().getString(R.string.wechat_name_copy), Toast.LENGTH_SHORT).show();
				}
			}
		});
        aliasText = (TextViewEx) findViewById(R.id.aliasTv);
        aliasText.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence content) {
                if (!TextUtils.isEmpty(aliasText.getText())) {
                    Toast.makeText(AboutActivity.this, "Alias 已被复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cidText = (TextViewEx) findViewById(R.id.cidTv);
        cidText.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View v, CharSequence content) {
                if (!TextUtils.isEmpty(cidText.getText())) {
                    Toast.makeText(AboutActivity.this, "Cid 已被复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            }
        });
		// The WeChat row and its divider show only when CarOnlineApp.language contains "zh"; the
		// other two rows are visible either way.
		if (CarOnlineApp.language != null && CarOnlineApp.language.contains("zh")) {
			layoutLine.setVisibility(View.VISIBLE);
			aliasLine.setVisibility(View.VISIBLE);
			wechatLayout.setVisibility(View.VISIBLE);
			wechatLine.setVisibility(View.VISIBLE);
		} else {
			layoutLine.setVisibility(View.VISIBLE);
			aliasLine.setVisibility(View.VISIBLE);
			wechatLayout.setVisibility(View.GONE);
			wechatLine.setVisibility(View.GONE);
		}
        // Alias is blanked, so its copy toast stays silent while it is empty; Cid shows the stored
        // GPNS id.
        aliasText.setText("");
        cidText.setText(getGpnsRegId(this));
		//显示版本提示
		newVersionText = (TextView) findViewById(R.id.new_version);
		// There are three states. An available update makes the text a clickable orange link with
		// an icon, a known no-update state disables it, and missing info hides it with INVISIBLE,
		// which keeps its space in the layout.
		if (CarOnlineApp.updateInfo != null && CarOnlineApp.updateInfo.update) { // 有新版本
			newVersionText.setText(getString(R.string.download_new_version_text)
					+ CarOnlineApp.updateInfo.verName);
			newVersionText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_more_7, 0, 0, 0);
			newVersionText.setTextColor(0xFFFF6600);
			newVersionText.setOnClickListener(this);
		} else if (CarOnlineApp.updateInfo != null && !CarOnlineApp.updateInfo.update) {//没新版本
			newVersionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			newVersionText.setEnabled(false);
			newVersionText.setText(getString(R.string.new_version_text));
		} else {//没有版本信息
			newVersionText.setText("");
			newVersionText.setVisibility(View.INVISIBLE);
		}

	}

	//register id
	public String getRegId(Context context){
        // Mode 0 is Context.MODE_PRIVATE; the method returns null when the key was never stored.
        final SharedPreferences prefs = context.getSharedPreferences("REG_ID",0);
        String registrationId = prefs.getString("REG_ID", null);
        return registrationId;
    }

    public String getGpnsRegId(Context context){
        // Follows the same pattern as getRegId, using the GPNS_REG_ID file and key; a null result
        // leaves cidText empty.
        final SharedPreferences prefs = context.getSharedPreferences("GPNS_REG_ID",0);
        String registrationId = prefs.getString("GPNS_REG_ID", null);
        return registrationId;
    }

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == newVersionText) {
			startUpdate();
		}
	}

	/**
	 * 开始升级
	 */
	private void startUpdate() {
		// Only the values 40, 50 and 0 are handled; any other result does nothing, and the screen
		// stays open.
		int networkType = NetworkUtils.getNetworkType(getApplicationContext());
		if (networkType == 40) { // wifi情况下后台静默下载
			// The third argument is true on this path and false from the dialog; the screen
			// finishes right after the download call.
			UpdateHelper.download(this, CarOnlineApp.updateInfo, true);
			finish();
		} else if (networkType == 50) { // 移动流量情况下提示用户下载
			showUpdateDialog();
		} else if (networkType == 0) { // 网络不可用
			Toast.makeText(this, "当前网络不可用，请稍候重试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 在移动网络下显示升级提示框
	 */
	private void showUpdateDialog() {
		// The dialog is shown before its window content is set, so the custom layout replaces the
		// one AlertDialog installs when shown.
		final Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		// Outside touches are ignored, so only the back key or one of the two buttons closes the
		// dialog, and all three also finish the activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back both dismisses and finishes; returning true consumes the key so the
				// dialog's own back handling doesn't run as well.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					AboutActivity.this.finish();
					return true;
				}
				return false;
			}
		});
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_mobile);
		window.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateHelper.download(AboutActivity.this, CarOnlineApp.updateInfo, false);
                dialog.dismiss();
                finish();
			}
		});
		window.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AboutActivity.this.finish();
			}
		});
	}
}
