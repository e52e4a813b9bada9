/*
 * Runs the account login screen. It fills the account and password fields from the launching
 * intent or from the saved account history, filters that history as the user types, and starts
 * either a password login or a QQ authorization. Every server call goes through accountService and
 * comes back later to onResult, which matches the reply by apiCode and by the request id stored
 * when the call was made. Each step starts the next: server time, then login, then sub-accounts,
 * then devices and their states. The replies are written into static state on CarOnlineApp and
 * AppUtils. After that, applyDeviceStates saves the account and enterMainPage opens the monitor or
 * pattern-lock screen and finishes this activity.
 */
package com.calsalin.app.car.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.web.UrlLauncher;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.appWidget.MultiprocessSharedPreferences;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.car.service.CarOnlineAppService;
import com.calsalin.app.car.service.CheckVersionService;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.service.LocationService;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.service.OfflineMapService;
import com.calsalin.app.car.update.GarroriaUpdateHelper;
import com.calsalin.app.car.update.GarroriaUpdateInfo;
import com.calsalin.app.car.update.UpdateCallback;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.car.widget.TipDialog;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.DesCipher;
import com.calsalin.app.framework.util.DialogUtils;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceService.FenceCallback so that accountService delivers onServiceReady and
 * onResult here. It also implements the dialog listener interfaces, so the tip and loading dialogs
 * call back into the bind, password-change, guide and settings flows below.
 */
@SuppressLint("DefaultLocale")
public class LoginActivity extends BaseActivity implements OnCheckedChangeListener, DeviceService.FenceCallback, LoadingDialog.DialogListener, TipDialog.TipDialogListener {

	/**
	 * Credentials of the current attempt. They are overwritten from the intent, the history, the
	 * input fields and history taps, then copied into CarOnlineApp by enterMainPage and encrypted
	 * by saveAccount.
	 */
	private String account = "";
	private String password = "";

	private LoadingDialog loadingDialog;
	TipDialog tipDialog;
	private DeviceService accountService;
	/**
	 * Ids returned by accountService for each call in flight. onResult compares them with the
	 * reply's id, so only the latest call of each kind moves the flow on.
	 */
	private int loginRequestId;
	private int subAccountRequestId;
	private int timeRequestId = 0;
	private int deviceRequestId;
	private int deviceStateRequestId;

	// start program
	private boolean fromBoot;
	private boolean startProgram;
	/**
	 * Intent extra key; when its value is true, onServiceReady never starts the update check.
	 */
	private static final String START_PROGRAM = "start_program";
	
	// update app
	private UpdateCallback updateListener;
	/**
	 * Set by checkUpdate once its request is sent, so one activity instance asks for an update at
	 * most once.
	 */
	private boolean updateChecked = false;
	/**
	 * Static, so it outlives the activity. Update reply ids already acted on are kept here, and
	 * isHandled uses them so the same reply cannot raise the update prompt twice.
	 */
	private static ArrayList<Integer> handledRequests = new ArrayList<Integer>();

	private DesCipher cryptoUtils;
	private ArrayList<AccountInfo> savedAccounts;
	/**
	 * Reused by the account field's watcher: cleared and refilled on every edit, then copied into
	 * the adapter.
	 */
	private ArrayList<AccountInfo> filteredAccounts = new ArrayList<AccountInfo>();
	private AccountAdapter accountAdapter;

	// UI components
	private ClearEditView accountInput;
	private ClearEditView passwordInput;
	private CheckBox historyCheck;
	private CheckBox accountDropdownCheck;
	private ListView accountHistoryList;
	private ImageView submitImage;
	private Button loginButton;
	private ImageView backButton;
	private TextView registerButton;
	private View historyDivider;
	private Handler handler = new Handler();
	private View mainLayout;
	private TextView loginProblemView;
	private TextView qqLoginView;
	private RelativeLayout problemLayout;
	private int updateRequestId = 0;
	/**
	 * Set by doLogin. A server-time reply that arrives afterwards uses it to send the login that
	 * doLogin had to hold back.
	 */
	private boolean loggingIn;
	/**
	 * Set by qqAuthListener and read when sending qqLogin and qqBind.
	 */
	String qqOpenId;
	private UserInfo qqUserInfo;
	/**
	 * Static. It is created in onCreate only when the language code contains zh; toggleQqLogin and
	 * saveQqToken use it directly.
	 */
	private static Tencent tencent;
	private String qqNickname;
	private int qqLoginRequestId;
	/**
	 * True once the QQ profile has loaded. saveAccount then skips the history store, and a
	 * password login resets it to false.
	 */
	private boolean qqInfoLoaded;
	private int bindRequestId;
	private BaiduMapDataSync activityHelper;

	/**
	 * Sent with every password login and copied to CarOnlineApp.pushProvider by enterMainPage.
	 */
	private String loginMode = "gpns";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isRestored()) {

			setContentView(R.layout.login_new);

			// PrefUtils must be initialised before any read or write below. login_after is reset
			// here and set to true again only by enterMainPage after a password login.
			PrefUtils.init(this);

			PrefUtils.putBoolean("login_after", false);

			activityHelper = new BaiduMapDataSync(this);
			activityHelper.setMapProvider(CarOnlineApp.getMapProvider());
			// The service is started now; its readiness arrives in onServiceReady, which fetches
			// the server time when it is missing.
			accountService = new DeviceService(this, this);
			accountService.start();

			tipDialog = new TipDialog(this, R.style.Dialog, this);
			tipDialog.setCanceledOnTouchOutside(false);

			loadingDialog = new LoadingDialog(this, R.style.add_dialog, this);
			loadingDialog.setCanceledOnTouchOutside(false);

			if (CarOnlineApp.language != null && CarOnlineApp.language.contains("zh")) {
				// QQ登录授权
				tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

			}

			bindViews();
			initAccountFields();
			bindListeners();

			// The GPS reminder appears only when the preference is on and location is off. Unlike
			// the other tips, this one closes on an outside touch.
			if (PrefUtils.getBoolean("key_list_preference_gps_remind", false)) {
				if (!NetworkUtils.isLocationEnabled(this)) {
					showTipDialog();
					tipDialog.setMessage(getResources().getString(R.string.tips_gps));
					tipDialog.showMessageDialog();
					tipDialog.setCanceledOnTouchOutside(true);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次恢复时重新应用语言设置
		applyLanguage();
	}

	/**
	 * Receives the QQ authorization result, both from tencent.login and through handleLoginData in
	 * onActivityResult. It keeps the open id in memory and in preferences, hands the token to
	 * tencent, then loads the profile, which leads on to the server-side qqLogin.
	 */
	IUiListener qqAuthListener = new QqAuthCallback() {
		@Override
		protected void handleAuthJson(JSONObject reponseJson) {
			String openId = reponseJson.optString("openid");
			qqOpenId = openId;
			PrefUtils.putString("qqOpenID", qqOpenId);
			saveQqToken(reponseJson);
			fetchQqUserInfo();

		}
	};

	/**
	 * With no valid session it starts authorization, and the flow continues in qqAuthListener.
	 * Otherwise it logs the session out and calls fetchQqUserInfo, which acts only while tencent
	 * still reports a valid session.
	 */
	public void toggleQqLogin() {

		if (!tencent.isSessionValid()) {
			tencent.login(this, "all", qqAuthListener);
		} else {
			tencent.logout(this);
			fetchQqUserInfo();
		}

	}
	
	/**
	 * Requests the QQ profile for the current token. Both the success path and the error path end
	 * in accountService.qqLogin when an open id is known. On error, the login goes ahead with
	 * whatever qqNickname already holds, which is null on first use.
	 */
	final void fetchQqUserInfo() {
		if (tencent != null && tencent.isSessionValid()) {

			IUiListener userInfoListener = new IUiListener() {

				@Override
				public void onError(UiError e) {
					Toast.makeText(LoginActivity.this, "QQ登录未返回" + e.errorMessage, Toast.LENGTH_SHORT).show();

					try {
						if (!TextUtils.isEmpty(qqOpenId)) {
							CarOnlineApp.isQqLogin = true;
							qqLoginRequestId = accountService.qqLogin(qqNickname, qqOpenId);
						} else {
							
							if (tipDialog != null) {
								tipDialog.dismiss();
							}
							String str = e.errorMessage + "(" + e.errorCode + ")";
							Toast.makeText(LoginActivity.this, str, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				@Override
				public void onComplete(Object response) {

					try {

						JSONObject object = new JSONObject(response.toString());

						String nickName = object.optString("nickname");
						qqNickname = nickName;
						// qqInfoLoaded makes saveAccount skip adding this login to the account
						// history.
						qqInfoLoaded = true;
						CarOnlineApp.isQqLogin = true;
						CarOnlineApp.qqNickname = qqNickname;
						
						showTipDialog();

						if (!TextUtils.isEmpty(qqOpenId)) {
							qqLoginRequestId = accountService.qqLogin(qqNickname, qqOpenId);
						} else {
							Toast.makeText(LoginActivity.this, "QQ登录未返回", Toast.LENGTH_SHORT).show();
							if (tipDialog != null) {
								tipDialog.dismiss();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (tipDialog != null) {
							tipDialog.dismiss();
						}
					}
				}

				@Override
				public void onCancel() {
					if (tipDialog != null) {
						tipDialog.dismiss();
					}
				}

			};

			// UserInfo is built from the token that saveQqToken stored, so the authorization step
			// must run first.
			qqUserInfo = new UserInfo(this, tencent.getQQToken());
			qqUserInfo.getUserInfo(userInfoListener);
		}
	}

	/**
	 * Copies token, expiry and open id into the shared tencent instance only when all three are
	 * non-empty. getString throws for a missing key; the empty catch then leaves the previous
	 * token in place.
	 */
	public static void saveQqToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				tencent.setAccessToken(token, expires);
				tencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	private void bindViews() {

		// Read here because initAccountFields uses FromRock to leave the password field blank.
		fromRock = getIntent().getBooleanExtra("FromRock", false);

		backButton = (ImageView) findViewById(R.id.back_btn);
		registerButton = (TextView) findViewById(R.id.register_btn);
		accountInput = (ClearEditView) findViewById(R.id.et_account);
		passwordInput = (ClearEditView) findViewById(R.id.et_pass);
		historyCheck = (CheckBox) findViewById(R.id.cb_history);
		accountDropdownCheck = (CheckBox) findViewById(R.id.cb_hh);
		loginButton = (Button) findViewById(R.id.btn_login);
		accountHistoryList = (ListView) findViewById(R.id.lv_account_history);
		historyDivider = findViewById(R.id.devider4);
		submitImage = (ImageView) findViewById(R.id.submit_pic);
		mainLayout = findViewById(R.id.mainLayoutView);
		// Touching the background hides the soft keyboard. Returning true consumes the touch, so
		// nothing further handles it.
		mainLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘

				}
				return true;

			}
		});

		problemLayout = (RelativeLayout) findViewById(R.id.problem_qqlogin_layout);
		loginProblemView = (TextView) findViewById(R.id.login_problem);
		qqLoginView = (TextView) findViewById(R.id.qq_login);

		applyLanguage();
	}
	
	/**
	 * Index 0 means follow the system language through getLanguageCode; any other index goes
	 * through getLangCode. The preference is stored as a string, so "2" becomes index 2, and a
	 * non-numeric value would make Integer.valueOf throw. A code containing zh shows problemLayout
	 * and registerButton; any other code hides both.
	 */
	private void applyLanguage() {
		SharedPreferences settings = MultiprocessSharedPreferences.getSharedPreferences(LoginActivity.this, "multi_process_property_file", MODE_PRIVATE);
		if (settings != null) {
			CarOnlineApp.langIndex = Integer.valueOf(settings.getString("key_list_preference_lang", "0"));
		} else {
			CarOnlineApp.langIndex = 0;
		}

		if (CarOnlineApp.langIndex != 0) {
			CarOnlineApp.language = CarOnlineApp.getLangCode(CarOnlineApp.langIndex);
		} else {
			CarOnlineApp.language = CarOnlineApp.getLanguageCode();
		}

		if (CarOnlineApp.language != null && CarOnlineApp.language.contains("zh")) {
			problemLayout.setVisibility(View.VISIBLE);
			registerButton.setVisibility(View.VISIBLE);
		} else {
			problemLayout.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Intent extras come first: if both account and password arrived in the intent they fill the
	 * fields. Otherwise the first saved account is used, with its password decrypted. With
	 * FromRock set, the password field stays empty in both cases, while the password field
	 * variable still holds the value.
	 */
	private void initAccountFields() {
		account = getIntent().getStringExtra("account");
		password = getIntent().getStringExtra("password");

		if (getIntent() != null) {
			fromBoot = getIntent().getBooleanExtra("fromBoot", false);
			startProgram = getIntent().getBooleanExtra(START_PROGRAM, false);
		}

		cryptoUtils = new DesCipher();
		savedAccounts = new ArrayList<AccountInfo>();

		savedAccounts.addAll(CarOnlineApp.accountStore.getAccounts());

		// The history toggles appear only with two or more saved accounts; for example, one saved
		// account hides both check boxes.
		if (savedAccounts == null || savedAccounts.size() <= 1) {
			historyCheck.setVisibility(View.GONE);
			accountDropdownCheck.setVisibility(View.GONE);
		} else {
			historyCheck.setVisibility(View.VISIBLE);
			accountDropdownCheck.setVisibility(View.VISIBLE);
		}

		iconType = PrefUtils.getInt("ICON", 0);

		if (!StringUtils.isEmpty(account) && !StringUtils.isEmpty(password)) {
			accountInput.setText(account);
			if (fromRock) {
				passwordInput.setText("");
			} else {
				passwordInput.setText(password);

			}
		} else {
			if (savedAccounts != null && savedAccounts.size() > 0) {
				account = savedAccounts.get(0).accountName;
				password = cryptoUtils.decrypt("YOUR_ACCOUNT_CIPHER_KEY", savedAccounts.get(0).password);
				accountInput.setText(account);
				if (fromRock) {
					passwordInput.setText("");
				} else {
					passwordInput.setText(password);

				}
			}
		}

		// The adapter starts empty and is filled by setData when the user types or toggles the
		// history.
		accountAdapter = new AccountAdapter(this);
		accountHistoryList.setAdapter(accountAdapter);
	}
	private boolean fromRock;
	/**
	 * The first two branches return QQ results to the SDK listener or reload the profile. Code
	 * 1001 is the password-change screen started by onModifyPassword. Its result continues into
	 * enterMainPage, which does not prompt again because the per-account flag was already set to
	 * false.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 10100) {
			if (resultCode == 10101)
				tencent.handleLoginData(data, qqAuthListener);
		} else if (requestCode == 10102) {
			if (resultCode == 10101)
				fetchQqUserInfo();
		} else if (resultCode == RESULT_OK && requestCode == 1001) {
			boolean flag = data.getBooleanExtra("modifyPassword", false);

			modifyPasswordFlag = flag;

			enterMainPage();
		}
	}

	@SuppressLint("DefaultLocale")
	private void bindListeners() {
		accountInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@SuppressLint("DefaultLocale")
			public void afterTextChanged(Editable s) {
				if (StringUtils.isEmpty(s.toString())) {
					passwordInput.setText("");
					accountHistoryList.setVisibility(View.GONE);
					historyDivider.setVisibility(View.GONE);
				} else {

					if (savedAccounts != null && savedAccounts.size() > 0) {
						filteredAccounts.clear();

						for (int i = 0; i < savedAccounts.size(); i++) {
							if (savedAccounts.get(i).accountName.toLowerCase().contains(s.toString().toLowerCase())) {
								AccountInfo info = savedAccounts.get(i);
								filteredAccounts.add(info);
							}
						}
						if (filteredAccounts != null && filteredAccounts.size() > 0) {
							accountHistoryList.setVisibility(View.VISIBLE);
							historyDivider.setVisibility(View.VISIBLE);
							accountAdapter.setData(filteredAccounts);
						} else {
							accountHistoryList.setVisibility(View.GONE);
							historyDivider.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				account = accountInput.getText().toString().trim();
				password = passwordInput.getText().toString();

				if (StringUtils.isEmpty(account)) {
					Toast.makeText(LoginActivity.this, R.string.account_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, R.string.password_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.hasIllegalChars(account)) {
					Toast.makeText(LoginActivity.this, R.string.account_filter, Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.hasIllegalChars(password)) {
					Toast.makeText(LoginActivity.this, R.string.pwd_filter, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!StringUtils.isEmpty(password)) {
					if (password.length() < 2) {
						Toast.makeText(LoginActivity.this, R.string.pwd_low, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if (!StringUtils.isEmpty(password)) {
					if (password.length() > 16) {
						Toast.makeText(LoginActivity.this, R.string.pwd_up, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				doLogin();
			}
		});

		historyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				accountAdapter.setData(savedAccounts);
				if (isChecked) {
					accountHistoryList.setVisibility(View.VISIBLE);
					historyDivider.setVisibility(View.VISIBLE);
				} else {
					accountHistoryList.setVisibility(View.GONE);
					historyDivider.setVisibility(View.GONE);
				}

			}
		});

		accountHistoryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AccountInfo info = (AccountInfo) accountAdapter.getItem(position);
				account = info.accountName;
				password = cryptoUtils.decrypt("YOUR_ACCOUNT_CIPHER_KEY", info.password);
				accountInput.setText(account);
				passwordInput.setText(password);

				if (!StringUtils.isEmpty(account)) {
					if (accountInput.isFocused()) {
						accountInput.setSelection(account.length());
					}
				}

				if (!StringUtils.isEmpty(password)) {
					if (passwordInput.isFocused()) {
						passwordInput.setSelection(password.length());
					}
				}

				historyCheck.setChecked(false);
				accountHistoryList.setVisibility(View.GONE);
				historyDivider.setVisibility(View.GONE);
			}
		});

		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// MobclickAgent上传事件开始
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "注册");
				// Each of these clicks reports an ev_function analytics event before acting.
				MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);

				showTipDialog();
				tipDialog.setMessages(getString(R.string.register_message1), getString(R.string.register_message2), getString(R.string.register_message3_t1));

				tipDialog.showTip();
			}

		});

		qqLoginView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "QQ登录");
				MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);

				if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
					toggleQqLogin();
				} else {
					Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// MobclickAgent上传事件开始
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "关闭登录");
				MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);

				// Only finishes this screen; unlike system Back in onBackPressed, it leaves the
				// services running.
				finish();

			}

		});
		loginProblemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "新用户");
				MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);

				if (NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
					showTipDialog();
					tipDialog.setMessages(getString(R.string.new_user_reminder), getString(R.string.forget_passward));

					tipDialog.showTip();
				} else {
					Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Rect aRect = new Rect();
			accountHistoryList.getGlobalVisibleRect(aRect);

			Rect bRect = new Rect();
			historyCheck.getGlobalVisibleRect(bRect);

			if ((!aRect.contains((int) ev.getRawX(), (int) ev.getRawY()))) {
				if ((!bRect.contains((int) ev.getRawX(), (int) ev.getRawY()))) {
					historyCheck.setChecked(false);
				}
			}

		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * When server time and host are known, it logs in at once. Otherwise it only requests the
	 * time, and the 2280 branch of onResult sends the login because loggingIn is set. loggingIn is
	 * set before the network check.
	 */
	private void doLogin() {
		loggingIn = true;
		if (NetworkUtils.isNetworkAvailable(this)) {
			showTipDialog();
			if (CarOnlineApp.serverTime != 0L && !StringUtils.isEmpty(CarOnlineApp.serverHost)) {
				loginRequestId = accountService.login(account, password, "account", loginMode, CarOnlineApp.serverTime);
			} else {
				timeRequestId = accountService.requestServerTime("http://time.example/current_time.txt");
			}
		} else {
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	private void showNetworkError() {
		Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onServiceReady() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			if (CarOnlineApp.serverTime == 0L || StringUtils.isEmpty(CarOnlineApp.serverHost)) {
				timeRequestId = accountService.requestServerTime("http://time.example/current_time.txt");
			}

			if (!startProgram && (fromBoot || CarOnlineApp.updateInfo == null)) {
				if (CarOnlineApp.serverTime != 0L && !StringUtils.isEmpty(CarOnlineApp.serverHost)) {
					checkUpdate();
				}
			}
		} else {

			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}

	}
	
	
	/**
	 * Reloads the saved list from the store after a history entry is deleted, so filtering and the
	 * history toggle see the current accounts.
	 */
	private void refreshAccounts() {
		savedAccounts.clear();
		savedAccounts.addAll(CarOnlineApp.accountStore.getAccounts());
		accountAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (accountService != null) {
			accountService.stop();
		}

		Intent intent1 = new Intent(LoginActivity.this, CarOnlineAppService.class);
		stopService(intent1);
		Intent intent2 = new Intent(LoginActivity.this, OfflineMapService.class);
		stopService(intent2);
		Intent intent3 = new Intent(LoginActivity.this, OfflineAMapService.class);
		stopService(intent3);
		Intent intent4 = new Intent(LoginActivity.this, LocationService.class);
		stopService(intent4);
		Intent intent5 = new Intent(LoginActivity.this, CheckVersionService.class);
		stopService(intent5);

		finish();
		ActivityStateManager.finishAll();
	}

	@Override
	public void onResult(final int requestId, Result result) {
		try {
			if (result.statusCode == -10) {
				if (tipDialog != null) {
					tipDialog.dismiss();
					tipDialog = null;
				}
				if (this.networkErrorShown) {
					Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					this.networkErrorShown = false;
				} else {
					Toast.makeText(LoginActivity.this, result.errorMessage, Toast.LENGTH_SHORT).show();
				}
			} else if (result.statusCode < -10) {
				if (tipDialog != null) {
					tipDialog.dismiss();
					tipDialog = null;
				}
				Toast.makeText(LoginActivity.this, getString(R.string.token_expiry) + "(" + result.apiCode + "," + result.statusCode + ")", Toast.LENGTH_SHORT).show();
			} else if (result.statusCode == 20020) {
				if (tipDialog != null) {
					tipDialog.dismiss();
					tipDialog = null;
				}
				showLoadingDialog();
			} else if (result.statusCode == 20021) {
				if (tipDialog != null) {
					tipDialog.dismiss();
					tipDialog = null;
				}
				Toast.makeText(LoginActivity.this, result.errorMessage + "(" + result.apiCode + "," + result.statusCode + ")", Toast.LENGTH_SHORT).show();
			} else if (result.statusCode != 1) {
				if (tipDialog != null) {
					tipDialog.dismiss();
					tipDialog = null;
				}
				Toast.makeText(LoginActivity.this,
						!TextUtils.isEmpty(result.errorMessage) ? result.errorMessage + "(" + result.apiCode + "," + result.statusCode + ")" : getString(R.string.token_expiry) + "(" + result.apiCode + "," + result.statusCode + ")",
								Toast.LENGTH_SHORT).show();

			} else if (result.statusCode == 1) {
				// Sends the user to ResetPswdActivity with the typed account.
				if (result.apiCode == 1032) {
					Intent intent = new Intent(LoginActivity.this, ResetPswdActivity.class);
					intent.putExtra("account", account);
					startActivity(intent);
				} else if (result.apiCode == 1001 && loginRequestId == requestId) {
					token = (Token) result.mResult;
					qqInfoLoaded = false;
					CarOnlineApp.isQqLogin = false;
					CarOnlineApp.qqNickname = "";
					CarOnlineApp.account = account;
					CarOnlineApp.userName = CarOnlineApp.account;
					CarOnlineApp.token = token;
					CarOnlineApp.loginType = token.loginType;
					CarOnlineApp.userType = token.usertype;
					PrefUtils.putString("loginTypeN", token.loginType);
					PrefUtils.putString("login_account", account);
					CarOnlineApp.isTrialUser = false;
					subAccountRequestId = accountService.requestSubAccounts(token.access_token, account, account);
				} else if (result.apiCode == 1002 && subAccountRequestId == requestId) {
					HashMap<String, Object> hashMap = (HashMap<String, Object>) result.mResult;
					ArrayList<SubAccount> accounts = (ArrayList<SubAccount>) hashMap.get("subAccounts");
					ArrayList<Device> devices = (ArrayList<Device>) hashMap.get("devices");

					if (CarOnlineApp.useCombinedApi) {
						saveSubAccounts(accounts);
						deviceStateRequestId = accountService.requestGroupedDevices(CarOnlineApp.account, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
					} else {
						saveDevicesAndSubAccounts(devices, accounts);
						deviceRequestId = accountService.requestDeviceStates(CarOnlineApp.account, CarOnlineApp.account, CarOnlineApp.token.access_token, CarOnlineApp.getMapType());
					}
				} else if (result.apiCode == 1818 && deviceStateRequestId == requestId) {
					HashMap<String, Object> hashMap = (HashMap<String, Object>) result.mResult;
					ArrayList<Device> devices = (ArrayList<Device>) hashMap.get("devices");
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) hashMap.get("states");
					saveDevices(devices);
					applyDeviceStates(states);
				} else if (result.apiCode == 1005 && deviceRequestId == requestId) {
					applyDeviceStates((ArrayList<DeviceState>) result.mResult);
				} else if (result.apiCode == 1022 && qqLoginRequestId == requestId) {
					token = (Token) result.mResult;
					CarOnlineApp.account = token.account;
					CarOnlineApp.userName = CarOnlineApp.account;
					CarOnlineApp.token = token;
					CarOnlineApp.isTrialUser = false;
					CarOnlineApp.userType = token.usertype;
					subAccountRequestId = accountService.requestSubAccounts(token.access_token, token.account, token.account);
				} else if (result.apiCode == 1021 && bindRequestId == requestId) {
					qqLoginRequestId = accountService.qqLogin(qqNickname, qqOpenId);
				} else if (result.apiCode == 1023 && thirdLoginRequestId == requestId) {
					// Trial login. It starts from fixed fallback coordinates and replaces them
					// with the current location when one is known.
					token = (Token) result.mResult;
					CarOnlineApp.account = token.name;
					CarOnlineApp.userName = CarOnlineApp.account;
					CarOnlineApp.token = token;
					trialName = "体验用户";
					double latitude = 22.544132;
					double longitude = 113.964028;
					if (null != AppUtils.currentLocation) {
						latitude = AppUtils.currentLocation.getLatitude();
						longitude = AppUtils.currentLocation.getLongitude();

						// The box is computed only when either coordinate is more than 1 degree
						// from zero. Latitude 22.5 gives mapCenterLat 22.555625 and mapBoundsSouth
						// 22.444375. A value pushed past the pole or the date line is folded back:
						// a center latitude of 90.03 becomes 89.97. Otherwise AppUtils keeps the
						// box it already held.
						if (Math.abs(latitude) > 1.0 || Math.abs(longitude) > 1.0) {
							AppUtils.mapCenterLat = AppUtils.currentLocation.getLatitude() + 0.055625;
							if (AppUtils.mapCenterLat > 90.0) {
								AppUtils.mapCenterLat = 180.0 - AppUtils.mapCenterLat;
							}
							AppUtils.mapCenterLng = AppUtils.currentLocation.getLongitude() + 0.055625;
							if (AppUtils.mapCenterLng > 180.0) {
								AppUtils.mapCenterLng = 360.0 - AppUtils.mapCenterLng;
							}

							AppUtils.mapBoundsSouth = AppUtils.currentLocation.getLatitude() - 0.055625;
							if (AppUtils.mapBoundsSouth < -90.0) {
								AppUtils.mapBoundsSouth = -180.0 - AppUtils.mapBoundsSouth;
							}
							AppUtils.mapBoundsWest = AppUtils.currentLocation.getLongitude() - 0.055625;
							if (AppUtils.mapBoundsWest < -180.0) {
								AppUtils.mapBoundsWest = -360.0 - AppUtils.mapBoundsWest;
							}
						}
					}
					CarOnlineApp.isTrialUser = true;
					trialRequestId = accountService.requestNearbyDevices(AppUtils.mapCenterLng, AppUtils.mapCenterLat, AppUtils.mapBoundsWest, AppUtils.mapBoundsSouth, longitude, latitude, 500.0,
							CarOnlineApp.token.access_token);
				} else if (result.apiCode == 1034 && trialRequestId == requestId) {
					// Trial reply: devices come in mResultTry and states in mResult, with no
					// sub-accounts.
					ArrayList<Device> devices = (ArrayList<Device>) result.mResultTry;
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
					saveDevicesAndSubAccounts(devices, null);

					applyDeviceStates(states);
				} else if (result.apiCode == 2024 && updateListener != null && updateRequestId == requestId) {
					if (!isHandled(updateRequestId)) {
						handledRequests.add(updateRequestId);
						GarroriaUpdateInfo updateInfo = (GarroriaUpdateInfo) result.mResult;
						if (updateInfo != null) {
							CarOnlineApp.updateInfo = updateInfo;
							if (updateInfo.update) {
								updateListener.onUpdateResult(0, updateInfo);
							}
						}
					}
				} else if (result.apiCode == 2280 && requestId == timeRequestId) {
					// The payload is a comma-separated pair, timestamp first and host second, such
					// as "12345,hostname". It is used only with at least two parts. A non-numeric
					// timestamp throws and is caught below. Values are stored only while time or
					// host is still missing, so the first complete answer wins.
					if (result.statusCode == 1) {
						String timeAddress = (String) result.mResult;

						if (timeAddress != null) {

							String[] timestampAddres = timeAddress.split(",");
							if (timestampAddres != null && timestampAddres.length >= 2) {

								long timestamp = Long.parseLong(timestampAddres[0]);
								String address = timestampAddres[1];

								if (CarOnlineApp.serverTime == 0L || StringUtils.isEmpty(CarOnlineApp.serverHost)) {

									CarOnlineApp.serverTime = timestamp;
									CarOnlineApp.serverHost = address;

									if (CarOnlineApp.serverTime != 0L && !StringUtils.isEmpty(CarOnlineApp.serverHost)) {
										String url = "http://" + CarOnlineApp.serverHost;
										UrlLauncher.open(this, url);
										// Sends the login that doLogin held back while the time
										// was unknown.
										if (loggingIn) {
											loginRequestId = accountService.login(account, password, "account", loginMode, CarOnlineApp.serverTime);
										}
									}
								}
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Linear scan of the static list; each Integer is unboxed before it is compared with
	 * currentId.
	 */
	private static boolean isHandled(int currentId) {
		boolean handled = false;
		for (Integer i : handledRequests) {
			if (i == currentId) {
				handled = true;
				break;
			}
		}

		return handled;
	}

	/**
	 * Replaces the shared sub-account list and gives each entry pid "0". That is the id
	 * saveDevices gives the root account, so all sub-accounts sit under it. A null argument leaves
	 * the list empty.
	 */
	private void saveSubAccounts(ArrayList<SubAccount> accounts) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}

		AppUtils.subAccounts.clear();

		if (accounts != null) {
			for (SubAccount account : accounts) {
				if (account != null) {
					account.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(accounts);
		}

	}
	/**
	 * Empties the group, state and imei maps, creates the root SubAccount with id "0", stores the
	 * device list under that id and indexes each device by imei. A later device with the same imei
	 * replaces the earlier one in the index. CarOnlineApp.token must already be set, because its
	 * name becomes showname.
	 */
	private void saveDevices(ArrayList<Device> devices) {
		// init group data
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}

		// init group state data
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}

		// init device data
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}

		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();

		// put device
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;
		AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);

		// put devices by imei
		if (devices != null) {
			for (Device v : devices) {
				AppUtils.devicesByImei.put(v.imei, v);
			}
		}
	}
	private String trialName;
	
	/**
	 * Does the same as saveDevices but also resets the sub-account list. The trial path passes
	 * null accounts, which leaves that list empty.
	 */
	private void saveDevicesAndSubAccounts(ArrayList<Device> devices, ArrayList<SubAccount> accounts) {
		// init account data
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}

		// init group data
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}

		// init group state data
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}

		// init device data
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}

		AppUtils.subAccounts.clear();
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();

		// put device
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;

		// put accounts
		if (accounts != null) {
			for (SubAccount account : accounts) {
				if (account != null) {
					account.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(accounts);
		}

		AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);

		// put devices by imei
		if (devices != null) {
			for (Device v : devices) {
				AppUtils.devicesByImei.put(v.imei, v);
			}
		}
	}

	/**
	 * Must follow one of the save methods, because it reads the device list stored under the root
	 * id. It stores the states, records whether the fleet is large, restarts the widget service,
	 * attaches each state to its device, saves the history for real accounts and opens the main
	 * page.
	 */
	private void applyDeviceStates(ArrayList<DeviceState> states) {
		// put group state
		AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);

		int devicesNum = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size();

		SharedPreferences settings = MultiprocessSharedPreferences.getSharedPreferences(LoginActivity.this, "multi_process_property_file", MODE_PRIVATE);
		
		// Fewer than 200 devices stores "0", 200 or more stores "1"; for example, 199 gives "0"
		// and 200 gives "1".
		if (settings != null && devicesNum < 200) {
			settings.edit().putString("key_list_preference_much_device", "0").commit();
		} else {
			if (settings != null) {
				settings.edit().putString("key_list_preference_much_device", "1").commit();
			}
		}

		// The widget service restarts only when app widgets exist and the account is not the trial
		// name. For 200 or more devices, only the flag is sent and the lists are left out of the
		// intent.
		if (AppUtils.hasAppWidgets(this, WidgetProvider.class) && !CarOnlineApp.account.equals("体验用户")) {

			Intent serviceIntent = new Intent(this, WidgetUpdateStateService.class); // 需要重新启动设备状态服务
			serviceIntent.putExtra("isLoginAgain", "1");
			
			if (settings != null) {
				String selectedMap = settings.getString("key_list_preference_map", "1");// 获取当前使用的地图
				serviceIntent.putExtra("selectedMap", selectedMap);
			} else {
				serviceIntent.putExtra("selectedMap", "1");
			}

			
			serviceIntent.putExtra("account", CarOnlineApp.account);
			serviceIntent.putExtra("password", password);

			serviceIntent.putExtra("token", CarOnlineApp.token);
			if (devicesNum < 200) {
				serviceIntent.putExtra("isMuchDevice", "0");
				serviceIntent.putExtra("DEVICES", AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id));
				serviceIntent.putExtra("STATES", AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id));
				serviceIntent.putExtra("SUBACCOUNTS", AppUtils.subAccounts);
			} else {
				serviceIntent.putExtra("isMuchDevice", "1");
			}

			this.startService(serviceIntent);
		}

		// put devices = device(i) + state(i)
		if (states != null) {
			for (DeviceState s : states) {
				Device d = AppUtils.devicesByImei.get(s.imei);
				if (d != null) {
					d.state = s;
				}
			}
		}

		// Trial logins never reach the history store.
		if (!CarOnlineApp.isTrialUser) {
			saveAccount();
		}

		enterMainPage();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	/**
	 * Publishes the bind credentials and starts autoLoginRunnable on a background thread if the
	 * device is not yet registered. It may stop to show the password prompt, then writes the
	 * token, account and password to preferences. It opens either the pattern-lock screen or the
	 * monitor activity chosen by map type, then finishes.
	 */
	private void enterMainPage() {
		CarOnlineApp.bindAccount = account;
		CarOnlineApp.bindPassword = password;
		CarOnlineApp.pushProvider = loginMode;
		CarOnlineApp.isLoggedIn = true;

		// 当没有绑定时自动登录绑定
		if (!CarOnlineApp.isRegistered) {
			new Thread(autoLoginRunnable).start();
		}

		if (!CarOnlineApp.account.equals("体验用户")) {
			// The prompt appears once per account. The preference keyed by the account name
			// defaults to true and is set to false before the dialog shows. Both dialog choices,
			// onModifyPassword through result 1001 and onSkipModifyPassword, come back to this
			// method.
			if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(CarOnlineApp.account) && password.equals("123456") && PrefUtils.getBoolean(CarOnlineApp.account, true)) {
				PrefUtils.putBoolean(CarOnlineApp.account, false);

				showTipDialog();

				tipDialog.setMessage(getResources().getString(R.string.login_modify_Password));
				tipDialog.showWithAction();
				return;
			}
		} else {
			// The trial account forces map type 3, which selects GMonitorActivity below.
			CarOnlineApp.getInstance().setMapType(3);
		}

		boolean patternLockToggle = PrefUtils.getBoolean("pattern_lock_toggle", false);
		Intent intent;

		// 手势登录
		PrefUtils.putString("TOKEN", CarOnlineApp.token.access_token);
		PrefUtils.putString("ACCOUNT", CarOnlineApp.account);
		// In this class, CarOnlineApp.password is set only by saveAccount, to the encrypted
		// password; trial logins skip saveAccount.
		PrefUtils.putString("PWD", CarOnlineApp.password);

		if (!patternLockToggle) {

			// The monitor screen opens only if both devices and states exist under the root id.
			// Otherwise nothing is started, though the activity still finishes below.
			if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) != null && AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id) != null) {

				// login_after is set only for password logins of real accounts.
				if (!CarOnlineApp.isQqLogin && !CarOnlineApp.account.equals("体验用户")) {
					PrefUtils.putBoolean("login_after", true);
					PrefUtils.putBoolean("manual_logout", false);
				}

				// Map type 3 opens GMonitorActivity, 2 OMonitorActivity, 4 AMonitorActivity, 5
				// TMonitorActivity, and any other value BMonitorActivity.
				if (CarOnlineApp.getMapType() == 3) {
					Intent intent_gmap = new Intent(this, GMonitorActivity.class);
					intent_gmap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_gmap.putExtra("fromBoot", false);
					startActivity(intent_gmap);
				} else if (CarOnlineApp.getMapType() == 2) {
					Intent intent_satellite = new Intent(this, OMonitorActivity.class);
					intent_satellite.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_satellite.putExtra("fromBoot", false);
					startActivity(intent_satellite);
				} else if (CarOnlineApp.getMapType() == 4) {

					Intent intent_amap = new Intent(this, AMonitorActivity.class);
					intent_amap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_amap.putExtra("fromBoot", false);
					startActivity(intent_amap);
				} else if (CarOnlineApp.getMapType() == 5) {
					Intent intent_tmap = new Intent(this, TMonitorActivity.class);
					intent_tmap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_tmap.putExtra("fromBoot", false);
					startActivity(intent_tmap);
				} else {
					Intent intent_satellite = new Intent(this, BMonitorActivity.class);
					intent_satellite.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent_satellite.putExtra("fromBoot", false);
					startActivity(intent_satellite);
				}
			}
		} else {
			intent = new Intent();
			intent.setClass(this, ShowPatternPswdActivity.class);
			intent.putExtra("come_from", "loading");
			intent.putExtra("fromBoot", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

		if (tipDialog != null) {
			tipDialog.dismiss();
		}
		finish();
	}

	@SuppressLint("SimpleDateFormat")
	private void saveAccount() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		AccountInfo info = new AccountInfo();
		info.accountName = account;
		CarOnlineApp.password = cryptoUtils.encrypt("YOUR_ACCOUNT_CIPHER_KEY", password);
		info.password = CarOnlineApp.password;
		info.time = dateFormat.format(new Date());

		if (!qqInfoLoaded) {
			CarOnlineApp.accountStore.addAccount(info);
		}
	}

	@Override
	protected void onDestroy() {
		if (accountService != null) {
			accountService.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onCancelClick() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}
	}

	@Override
	public void onModifyPassword() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}

		Intent intent = new Intent(this, ModifyPwdActivity.class);
		intent.putExtra("fromLogin", true);
		startActivityForResult(intent, 1001);

	}

	@Override
	public void onSkipModifyPassword() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}
		enterMainPage();
	}

	@Override
	public void onNewUserGuide() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}

		Intent intent = new Intent(LoginActivity.this, NewUserIndicationActivity.class);
		startActivity(intent);

	}

	@Override
	public void onOpenLocationSettings() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}

		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// onActivityResult has no branch for request code 0, so returning from settings changes
		// nothing on this screen.
		startActivityForResult(intent, 0);// 此为设置完成后返回到获取界面

	}

	@Override
	public void onCloseTip() {
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}
	}

	@Override
	public void bindQqAccount(String account, String pwd) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		showTipDialog();

		bindRequestId = accountService.qqBind(account, pwd, qqNickname, qqOpenId);
	}

	@Override
	public void showQqBindTip() {
		Toast.makeText(LoginActivity.this, getString(R.string.qq_bind), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps its own list; setData copies the given accounts and refreshes the rows.
	 */
	private class AccountAdapter extends BaseAdapter {
		private ArrayList<AccountInfo> accounts;
		private Context context;

		public AccountAdapter(Context context) {
			this.context = context;
			this.accounts = new ArrayList<AccountInfo>();
		}

		public void setData(ArrayList<AccountInfo> accounts) {
			this.accounts.clear();
			this.accounts.addAll(accounts);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder kept in the tag. The delete listener is set
		 * again on every bind, so it always targets the account currently shown in that row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final AccountInfo info = accounts.get(position);
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_account, null);

				holder.nameText = (TextView) convertView.findViewById(R.id.item_et_account);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.item_btn_delete);

				convertView.setTag(holder);
			}

			holder.nameText.setText(info.accountName);

			holder.deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the entry from the store, unchecks the history box (which hides the
					// list) and reloads savedAccounts.
					CarOnlineApp.accountStore.removeAccount(info.accountName);
					historyCheck.setChecked(false);
					refreshAccounts();
				}
			});

			return convertView;
		}

		public class ViewHolder {
			TextView nameText;
			ImageButton deleteButton;
		}
	}


	/**
	 * Runs on a background thread started by enterMainPage while CarOnlineApp.isRegistered is
	 * false. It does nothing until server time and host are known. Otherwise it calls API 1001
	 * with the bind credentials and the push registration id, then marks the device registered so
	 * later logins skip it.
	 */
	Runnable autoLoginRunnable = new Runnable() {
		@Override
		public void run() {
			
			// 没有获取到设备时间, 或者服务器地址
			if (CarOnlineApp.serverTime == 0L || StringUtils.isEmpty(CarOnlineApp.serverHost)) {
				return;
			}
			
			System.out.println("LoginActivity bind token----------");
			CarOnlineApi api = new CarOnlineApi(LoginActivity.this);
			api.callApi1001(CarOnlineApp.bindAccount, CarOnlineApp.bindPassword, "account", CarOnlineApp.gpnsRegId, CarOnlineApp.pushProvider, CarOnlineApp.serverTime);
			CarOnlineApp.isRegistered = true;
		}
	};	
	
	/**
	 * Status 0 caches the response on CarOnlineApp and shows the library's update dialog; every
	 * other status is ignored.
	 */
	private void checkUmengUpdate() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					// 缓存到本地
					CarOnlineApp.updateResponse = updateInfo;
					UmengUpdateAgent.showUpdateDialog(LoginActivity.this, updateInfo);
					break;
				default:
					break;
				}
			}
		});

		UmengUpdateAgent.update(this);
	}
	
	/**
	 * The listener is replaced on every call, but the request goes out only once. Its reply
	 * reaches the listener through the 2024 branch of onResult.
	 */
	private void checkUpdate() {
		updateListener = new UpdateCallback() {
			
			@Override
			public void onUpdateResult(int resultCode, GarroriaUpdateInfo updateInfo) {
				if (resultCode == 0) { // has update
					GarroriaUpdateHelper.showUpdate(LoginActivity.this, updateInfo);
				}
			}
		};
		
		// 版本更新只检查一次
		if (!updateChecked) {
			updateChecked = true;
			updateRequestId = accountService.checkUpdate();
		}
	}

	private boolean networkErrorShown;
	private int iconType;
	/**
	 * Starts at -1 until requestNearbyDevices assigns it.
	 */
	private int trialRequestId = -1;
	private Token token;
	/**
	 * Records the flag returned by the password-change screen.
	 */
	private Boolean modifyPasswordFlag = false;
	private int unusedRequestId;
	private int thirdLoginRequestId;
	private String unusedText;

	/**
	 * Base listener for QQ authorization; subclasses override handleAuthJson. On error it shows a
	 * message and closes the DialogUtils dialog; on cancel it only closes that dialog.
	 */
	class QqAuthCallback implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null != response) {
				JSONObject jsonResponse = (JSONObject) response;
				if (null == jsonResponse || jsonResponse.length() != 0) {
					handleAuthJson((JSONObject) response);
				}
			}
		}

		protected void handleAuthJson(JSONObject reponseJson) {

		}

		@Override
		public void onError(UiError e) {
			DialogUtils.showMessage(LoginActivity.this, "QQ授权登录失败");
			DialogUtils.dismiss();
		}

		@Override
		public void onCancel() {
			DialogUtils.dismiss();
		}
	}
	
	/**
	 * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise. A
	 * dialog dropped by a callback is rebuilt here.
	 */
	private void showTipDialog() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tipDialog == null) {
					tipDialog = new TipDialog(LoginActivity.this, R.style.Dialog, LoginActivity.this);
				}
				tipDialog.show();
			}
		});
		
	}
	
	/**
	 * A dialog dropped by bindQqAccount is rebuilt here with R.style.Dialog, not the add_dialog
	 * style used in onCreate.
	 */
	private void showLoadingDialog() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(LoginActivity.this, R.style.Dialog, LoginActivity.this);
				}

				loadingDialog.show();
			}
		});

	}
}
