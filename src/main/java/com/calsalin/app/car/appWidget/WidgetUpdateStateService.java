/*
 * Keeps a home-screen widget's vehicle state current from a background Android service. Each start
 * command applies the flags carried by the intent (re-login data, map choice, logout, cache
 * clearing, poll interval, fence toggle, manual refresh), then restarts one worker thread. That
 * thread loops while widgets exist and none of the tracking, logged-in or fence-mode flags are
 * set. On each pass it either logs in again with saved credentials or asks AppWidgetCarClient for
 * device states. Replies come back through onResult, which matches them by apiCode and stored
 * request id, writes the data into the static collections in AppUtils and pushes a widget update;
 * a login runs as a chain of server time, login, account info and device states.
 */
package com.calsalin.app.car.appWidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.CacheUtil;
import com.calsalin.app.framework.util.DesCipher;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the AppWidgetCarClient callback, so every network reply lands in onResult; AppUtils and
 * CarOnlineApp statics carry the state between the worker thread and those replies.
 */
public class WidgetUpdateStateService extends Service implements AppWidgetCarClient.Callback {
	/**
	 * Set by loginWithSavedAccount and read back when the login reply arrives, so it names the
	 * account the token was issued for.
	 */
	private String account = "";
	private String password = "";
	
	/**
	 * Only one worker runs at a time: handleIntent and onDestroy interrupt the old thread before
	 * dropping the reference.
	 */
	private Thread workerThread;
	/**
	 * Static, so the interval outlives a single service instance; 10000 ms unless a positive
	 * monitorIntervalSeconds overrides it, e.g. 30 seconds becomes 30000 ms.
	 */
	static private Integer pollIntervalMs = 10000;
	/**
	 * Each id holds the value an api call returned; onResult handles a reply only when its
	 * requestId equals the matching field, so replies to superseded requests are ignored.
	 */
	private int timeRequestId;
	private static int loginRequestId;
	private static int accountRequestId;
	private static int imeiRequestId;
	private static int deviceStateRequestId;
	private static int refreshRequestId;
	
	/**
	 * Static and replaced on every onCreate; all request methods go through it and wait on isBound
	 * before calling.
	 */
	protected static AppWidgetCarClient api;
	
	/**
	 * Multi-process preferences, so settings written from the app's other process are read here.
	 */
	private SharedPreferences prefs;
	
	private ScreenBroadcastReceiver screenReceiver;
	
	/**
	 * Maps a fence request id to the enabled value it was sent with (1 or 0), so the reply toast
	 * can tell adding from deleting; the entry is removed once the reply is handled.
	 */
	private HashMap<Integer, Integer> fenceRequests;
	
	/**
	 * Created in init on the thread that runs onCreate, so toasts requested from background
	 * threads are shown on that thread's looper.
	 */
	private ServiceHandler handler;
	
	private static final int MSG_INVALID_DEVICES = 100;
	
	/**
	 * Set by a "manualRefresh" extra and cleared after the next successful state reply, which also
	 * shows the success toast once.
	 */
	private boolean manualRefresh = false;
	
	/**
	 * Holds the service only weakly, so a queued message does not keep a destroyed service alive;
	 * such a message is dropped.
	 */
	private static class ServiceHandler extends Handler {
		WeakReference<WidgetUpdateStateService> serviceRef;
		
		public ServiceHandler(WidgetUpdateStateService service) {
			serviceRef = new WeakReference<WidgetUpdateStateService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			WidgetUpdateStateService service = serviceRef.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case MSG_INVALID_DEVICES:
				Toast.makeText(service,
						service.getString(R.string.invalid_devices),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and runs only through start commands.
		return null;
	}

	@Override
	public void onStart(Intent intent,
			int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}
	
	/**
	 * Wrapped in one try: if a step throws, the later fields stay null, which is why prefs is
	 * null-checked everywhere.
	 */
	private void init(){
		try {
			this.fenceRequests = new HashMap<Integer, Integer>();
			this.handler = new ServiceHandler(this);
			registerScreenReceiver();
			// Reads and writes the same preference file name as the rest of the app's widget
			// settings.
			prefs = MultiprocessSharedPreferences.getSharedPreferences(
					this, "multi_process_property_file",
					Context.MODE_PRIVATE);
			CarOnlineApp.getInstance().initMapType();
			// Passes this both as context and as callback; binding is not assumed to be done at
			// once, so every caller polls isBound first.
			WidgetUpdateStateService.api = new AppWidgetCarClient(this, this);
			WidgetUpdateStateService.api.bindService();
			// Keeps the 10000 ms default when the configured interval is zero or negative.
			if (CarOnlineApp.monitorIntervalSeconds > 0) {
				WidgetUpdateStateService.pollIntervalMs = 
					CarOnlineApp.monitorIntervalSeconds * 1000;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listens for screen on and off; the receiver must be unregistered in onDestroy with the same
	 * instance.
	 */
	private void registerScreenReceiver() {
		screenReceiver = new ScreenBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		
		registerReceiver(screenReceiver, filter);
	}
	
	private void unregisterScreenReceiver() {
		unregisterReceiver(screenReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Interrupting the worker wakes it from Thread.sleep with InterruptedException, which
			// its catch swallows, ending the loop.
			unregisterScreenReceiver();
			if (WidgetUpdateStateService.api != null) {
				WidgetUpdateStateService.api.unbindService();
			}
			if (workerThread != null) {
				workerThread.interrupt();
				workerThread = null;
			}
			this.fenceRequests.clear();
			this.fenceRequests = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent,
			int flags, int startId) {
		// handleIntent runs on the calling thread before returning; only the polling is moved to
		// the worker thread.
		handleIntent(intent, startId);
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * Applies the extras of one start command in a fixed order (re-login, map, logout, cache,
	 * interval, fence, refresh) and then restarts the worker so the new flags take effect at once.
	 */
	void handleIntent(Intent intent,
			int startId) {
		try {
			// Later steps clear and read these collections without their own null checks, so they
			// are created here first.
			if (AppUtils.subAccounts == null) {
				AppUtils.subAccounts = new ArrayList<SubAccount>();
			}
			if (AppUtils.devicesByGroup == null) {
				AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
			}
			if (AppUtils.deviceStatesByGroup == null) {
				AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
			}
			if (AppUtils.devicesByImei == null) {
				AppUtils.devicesByImei = new HashMap<String, Device>();
			}
			// Fence mode comes from the stored preference on every command; with "1" and no stored
			// logout the widget gets update 8 and the worker loop will not run.
			String isMuchDevice = "0";
			if (prefs != null) {
				isMuchDevice = prefs.getString("key_list_preference_much_device", "0");
			}
			if (isMuchDevice != null && isMuchDevice.equals("1")) {
				AppUtils.isFenceMode = true;
				String isLogout = "0";
				if (prefs != null) {
					isLogout = prefs.getString("key_list_preference_logout", "0");
				}
				if (isLogout.equals("0")) {
					AppUtils.sendWidgetUpdate(this, 8);
				}
			} else {
				AppUtils.isFenceMode = false;
			}
			// A sticky service restarted by the system receives a null intent, so only the
			// preference-driven part above applies then.
			if (intent != null) {
				// Re-login from the app: adopts the given account and token, stores the password
				// in encrypted form and resets the logout flag so polling resumes.
				String isLoginAgain = intent.getStringExtra("isLoginAgain");
				if (isLoginAgain != null && isLoginAgain.equals("1")) {
					String account = intent.getStringExtra("account");
					if (!StringUtils.isEmpty(account)) {
						CarOnlineApp.account = account;
					}
					Token token = (Token) intent.getSerializableExtra("token");
					if (token != null) {
						CarOnlineApp.token = token;
					}
					String password = intent.getStringExtra("password");
					DesCipher des = new DesCipher();
					String passwordEncode = des.encrypt("YOUR_ACCOUNT_CIPHER_KEY", password);
					if (prefs != null) {
						prefs.edit().putString("key_list_preference_account",
								account).commit();
						prefs.edit().putString("key_list_preference_password",
								passwordEncode).commit();
						prefs.edit().putString("key_list_preference_logout",
								"0").commit();
					}
					// Clearing the tracking flag lets the worker loop condition pass again.
					AppUtils.isTrackingEnabled = false;
					// Empties all cached devices, states and sub-accounts so nothing from the
					// previous login remains.
					saveAccountData(null, null, null);
					String isMuchDevice2 = intent.getStringExtra("isMuchDevice");
					if (isMuchDevice2 != null) {
						if (isMuchDevice2.equals("1")) {
							//fence地图版本
							AppUtils.isFenceMode = true;
							AppUtils.sendWidgetUpdate(this, 8);
						} else if (isMuchDevice2.equals("0")) {
							AppUtils.isFenceMode = false;
							// With the "0" value the app has already logged in and passes its data
							// in extras, so no network login is needed.
							ArrayList<Device> devices = 
								(ArrayList<Device>) intent.getSerializableExtra("DEVICES");
							ArrayList<DeviceState> states =
								(ArrayList<DeviceState>) intent.getSerializableExtra("STATES");
							ArrayList<SubAccount> subAccounts = 
								(ArrayList<SubAccount>) intent.getSerializableExtra("SUBACCOUNTS");
							saveAccountData(subAccounts, devices, states);
							// loginState is used as the index of the selected device in the
							// current group; reset to the first device.
							AppUtils.loginState = 0;
							// saveAccountData files every device under the synthetic sub-account
							// id "0", so this checks the whole device list. No devices gives
							// update 3 and isLoggedIn true, which stops the worker loop; otherwise
							// update 0 and polling continues.
							if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) == null
									|| AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() == 0) {
								//无设备
								AppUtils.sendWidgetUpdate(this, 3);
								AppUtils.isLoggedIn = true;
							} else {
								AppUtils.sendWidgetUpdate(this, 0);
								AppUtils.isLoggedIn = false;
							}
						}
					}
				}
				String newSelectedMap = intent.getStringExtra("selectedMap");
				if (newSelectedMap != null) {
					if (prefs != null) {
						prefs.edit().putString("key_list_preference_map", newSelectedMap).commit();
					}
					// Reloads the map type so later requests send the new value from getMapType.
					CarOnlineApp.getInstance().initMapType();
				}
				String isLogout = intent.getStringExtra("isLogout");
				// Logout drops the account, token and cached data, stores the logout flag that the
				// worker checks on each pass, and stops this service and the other widget service.
				if (isLogout != null && isLogout.equals("1")) {
					CarOnlineApp.account = null;
					CarOnlineApp.token = null;
					AppUtils.subAccounts.clear();
					AppUtils.devicesByGroup.clear();
					AppUtils.deviceStatesByGroup.clear();
					AppUtils.devicesByImei.clear();
					AppUtils.loginState = 0;
					if (prefs != null) {
						prefs.edit().putString("key_list_preference_logout", "1").commit();
					}
					stopService(new Intent(this, WidgetUpdateStateService.class));
					stopService(new Intent(this, AppWidgetCarOnlineAppService.class));
					AppUtils.sendWidgetUpdate(this, 1);
				}
				String isClean = intent.getStringExtra("isClean");
				if (isClean != null && isClean.equals("1")) {
					CacheUtil.clearCache(getApplicationContext(), new String[0]);
				}
				// Integer.valueOf throws on a non-numeric value; the outer catch then skips
				// everything after it, including starting the worker thread.
				String monitorInterval = intent.getStringExtra("monitorInterval");
				if (monitorInterval != null 
						&& Integer.valueOf(monitorInterval) > 0) {
					CarOnlineApp.monitorIntervalSeconds = Integer.valueOf(monitorInterval);
					WidgetUpdateStateService.pollIntervalMs = 
						CarOnlineApp.monitorIntervalSeconds * 1000;
				}
				String isOpenFence = intent.getStringExtra("isOpenFence");
				// Only "1" and "0" trigger a fence request; any other value is ignored.
				if (isOpenFence != null) {
					if (isOpenFence.equals("1"))
						setFenceEnabled(1);
					else if (isOpenFence.equals("0"))
						setFenceEnabled(0);
				}
				String manualRefresh = intent.getStringExtra("manualRefresh");
				if (manualRefresh != null && manualRefresh.equals("1")) {
					this.manualRefresh = true;
				}
			}
			// A fresh worker re-checks the loop flags at once instead of waiting out the old
			// thread's sleep.
			if (workerThread != null) {
				workerThread.interrupt();
				workerThread = null;
			}
			workerThread = new Thread(new StateRefreshTask());
			workerThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The loop condition is checked once per pass: removing the last widget or setting tracking,
	 * logged-in or fence mode ends the thread after its current sleep.
	 */
	class StateRefreshTask implements Runnable {
		@Override
		public void run() {
			try {
				while (AppUtils.hasAppWidgets(WidgetUpdateStateService.this, WidgetProvider.class)
					&& !AppUtils.isTrackingEnabled
					&& !AppUtils.isLoggedIn 
					&& !AppUtils.isFenceMode) {
					String logOut = "0";
					if (prefs != null) {
						logOut = prefs.getString("key_list_preference_logout", "0");
					}
					// With a stored logout the loop keeps sending update 1 and makes no requests.
					if (logOut.equals("0")) {
						if (NetworkUtils.isNetworkAvailable(WidgetUpdateStateService.this)) {
							// Asks for server time only when it is not yet known; the login below
							// needs it.
							requestServerTime();
							// Any missing part of the cached session (devices, sub-account,
							// account, token, imei map) leads to clearing everything and logging
							// in again instead of polling states.
							if (AppUtils.devicesByGroup == null
									|| AppUtils.currentSubAccount == null
									|| AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) == null
									|| AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() == 0
									|| StringUtils.isEmpty(CarOnlineApp.account)
									|| CarOnlineApp.token == null
									|| AppUtils.devicesByImei == null
									|| AppUtils.devicesByImei.size() == 0) {
								//清空数据列表后重新登录
								saveAccountData(null, null, null);
								// Waits in 100 ms steps until the client is bound; an interrupt
								// during this wait also ends the thread.
								while (!WidgetUpdateStateService.api.isBound()) {
									Thread.sleep(100);
								}
								loginWithSavedAccount();
							} else {
								while (!WidgetUpdateStateService.api.isBound()) {
									Thread.sleep(100);
								}
								// Fetches states for every device of the account; the reply is
								// matched in onResult as apiCode 1005.
								deviceStateRequestId = api.getDeviceStates(CarOnlineApp.account, CarOnlineApp.account,
										CarOnlineApp.token.access_token, String.valueOf(CarOnlineApp.getMapType()));
							}
						} else {
							// No network: update 5 is sent and the pass is otherwise skipped.
							AppUtils.sendWidgetUpdate(WidgetUpdateStateService.this, 5);
						}
					} else {
						AppUtils.sendWidgetUpdate(WidgetUpdateStateService.this, 1);
					}
					// The interval is re-read on every pass, so a new monitorInterval applies from
					// the next sleep.
					Thread.sleep(WidgetUpdateStateService.pollIntervalMs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the static cache from scratch: all four collections are cleared and a synthetic
	 * current sub-account with id "0" and pid "0" is made from the current account and token name.
	 * Sub-accounts are re-parented to "0", all devices are filed under "0" and indexed by imei (a
	 * duplicate imei keeps the last device), and each state is attached to its device by imei.
	 * States are stored only when devices are given, and states for unknown imeis are skipped.
	 * Called with three nulls it just empties the cache.
	 */
	private void saveAccountData(ArrayList<SubAccount> subAccounts, ArrayList<Device> devices,
			ArrayList<DeviceState> states) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}
		AppUtils.subAccounts.clear();
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token != null ? CarOnlineApp.token.name : null;
		if (subAccounts != null) {
			for (SubAccount subAccount : subAccounts) {
				if (subAccount != null) {
					subAccount.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(subAccounts);
		}
		if (devices != null) {
			AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);
			for (Device device : devices) {
				AppUtils.devicesByImei.put(device.imei, device);
			}
			if (states != null) {
				AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);
				for (DeviceState deviceState : states) {
					Device device = AppUtils.devicesByImei.get(deviceState.imei);
					if (device != null) {
						device.state = deviceState;
					}
				}
			}
		}
	}
	
	/**
	 * Requests server time only while serverTime is 0 or serverHost is empty; the reply is matched
	 * through timeRequestId.
	 */
	private void requestServerTime() {
		if (CarOnlineApp.serverTime == 0
				|| StringUtils.isEmpty(CarOnlineApp.serverHost)) {
			String url = "http://time.example/current_time.txt";
			timeRequestId = api.getCurrentTime(url);
		}
	}
	
	/**
	 * Chooses credentials and, when server time and host are known, sends the login. Stored
	 * preferences come first; if either value is empty, the first account of accountStore is used
	 * instead. Missing credentials give update 1. Without server time nothing is sent, and the
	 * next worker pass requests the time again.
	 */
	private void loginWithSavedAccount() {
		try {
			DesCipher des = new DesCipher();
			ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
			accounts.addAll(CarOnlineApp.accountStore.getAccounts());
			String accountTemp = "";
			String account = "";
			String passwordEncode = "";
			String passwordTemp = "";
			if (prefs != null) {
				accountTemp = prefs.getString("key_list_preference_account", "");
				passwordEncode = prefs.getString("key_list_preference_password", "");
			}
			passwordTemp = des.decrypt("YOUR_ACCOUNT_CIPHER_KEY", passwordEncode);
			// Cleared first so a failed lookup cannot reuse credentials from an earlier call.
			this.account = null;
			this.password = null;
			if (StringUtils.isEmpty(accountTemp) || StringUtils.isEmpty(passwordTemp)) {
				if (accounts != null && accounts.size() > 0) {
					account = accounts.get(0).accountName;
					passwordEncode = accounts.get(0).password;
					passwordTemp = des.decrypt("YOUR_ACCOUNT_CIPHER_KEY", passwordEncode);
					this.account = account;
					this.password = passwordTemp;
				}
			} else {
				account = accountTemp;
				this.account = account;
				this.password = passwordTemp;
			}
			if (StringUtils.isEmpty(this.account)
					|| StringUtils.isEmpty(this.password)) {
				AppUtils.sendWidgetUpdate(this, 1);
			} else if (CarOnlineApp.serverTime != 0 && !StringUtils.isEmpty(CarOnlineApp.serverHost)) {
				System.out.println("WidgetUpdate token----------");
				// The reply is matched in onResult as apiCode 1001 and starts the account-info
				// request.
				loginRequestId = api.login(this.account, this.password, "account",
						"gpns", CarOnlineApp.serverTime);
				AppUtils.sendWidgetUpdate(this, 4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on its own thread because it waits for the client binding. It acts on the device at
	 * index loginState of the current group. Devices with no cached state or with state 3 or 4 get
	 * the invalid-devices toast through the handler, so the toast is shown on the handler's
	 * thread. Otherwise a fence around the last position is sent, e.g. lat 31.2 and lng 121.5 give
	 * "31.2,121.5,200".
	 */
	private void setFenceEnabled(final int enabled) {
		// 特殊处理， 使用后台线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!WidgetUpdateStateService.api.isBound())
						Thread.sleep(100);
					// loginState must be a valid index into the current group's list; out of
					// range, nothing is sent and no toast is shown.
					if (AppUtils.devicesByGroup != null
							&& AppUtils.currentSubAccount != null
							&& AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) != null
							&& AppUtils.devicesByImei != null
							&& (AppUtils.loginState >= 0)
							&& (AppUtils.loginState < AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size())) {
						Device device = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(AppUtils.loginState);
						if (device != null) {
							Device deviceTemp = AppUtils.devicesByImei.get(device
									.imei);
							// 状态为3或4的设备不设置围栏
							if (deviceTemp == null
									|| deviceTemp.state == null
									|| deviceTemp.state.getState() == 3
									|| deviceTemp.state.getState() == 4) {
								handler.sendEmptyMessage(MSG_INVALID_DEVICES);
							} else {
								String latLngStr = deviceTemp.state.lat
										+ "," + deviceTemp.state.lng + ","
										+ 200;
								int requestId = api.setFence(
										CarOnlineApp.token.access_token,
										1, latLngStr, enabled, CarOnlineApp.account,
										String.valueOf(CarOnlineApp.getMapType()), deviceTemp.imei);
								// Records the enabled value under the returned id so the reply in
								// onResult can choose the add or delete toast.
								fenceRequests.put(requestId, enabled);
							}
						} else {
							handler.sendEmptyMessage(MSG_INVALID_DEVICES);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Requests the state of the single device at index loginState, with the same range checks as
	 * setFenceEnabled; the reply arrives as apiCode 1003.
	 */
	private void requestDeviceState() {
		if (AppUtils.devicesByGroup != null
				&& AppUtils.currentSubAccount != null
				&& AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) != null
				&& AppUtils.devicesByImei != null
				&& (AppUtils.loginState >= 0)
				&& (AppUtils.loginState < AppUtils.devicesByGroup
						.get(AppUtils.currentSubAccount.id).size())) {
			Device device = AppUtils.devicesByGroup
					.get(AppUtils.currentSubAccount.id).get(AppUtils.loginState);
			if (device != null) {
				Device deviceTemp = AppUtils.devicesByImei.get(device.imei);
				if (deviceTemp != null) {
					imeiRequestId = api.getDeviceStatesByImeis(new String[] { deviceTemp
							.imei }, CarOnlineApp.account, CarOnlineApp.token
							.access_token, String.valueOf(CarOnlineApp.getMapType()));
				}

			}
		}
	}
	
	@Override
	public void onConnected() {
		
	}

	/**
	 * Runs one step of the login chain or applies fetched states, chosen by apiCode and, for most
	 * codes, by the stored request id. A statusCode of 1 is success, and a statusCode below -10
	 * restarts the login. Exceptions from casts or missing data are caught and printed, so a bad
	 * reply leaves the cache as it was up to that step.
	 */
	@Override
	public void onResult(int requestId, Result result) {
		try {
			if (result.statusCode == 1) {// 请求成功
				if (result.apiCode == 2280
						&& requestId == this.timeRequestId) {
					String timeStr = (String) result.mResult;
					if (timeStr != null) {
						// The reply is "number,text": the first part is parsed as a long into
						// serverTime and the second stored as serverHost, e.g. "123,abc" gives 123
						// and "abc". Existing values are kept, and a parse failure is caught
						// below.
						String[] vals = timeStr.split(",");
						if (vals != null && vals.length >= 2) {
							long gpnsId = Long.parseLong(vals[0]);
							String gpnsToken = vals[1];
							if (CarOnlineApp.serverTime == 0 || StringUtils.isEmpty(CarOnlineApp.serverHost)) {
								CarOnlineApp.serverTime = gpnsId;
								CarOnlineApp.serverHost = gpnsToken;
							}
						}
					}
				} else if (result.apiCode == 1005 
						&& deviceStateRequestId == requestId) {
					// Replaces the group's state list, then swaps each device's state object while
					// carrying over address, oldLat and oldLng from the old one; a device with no
					// previous state gets "" and 0.
					@SuppressWarnings("unchecked")
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
					AppUtils.deviceStatesByGroup.put(
							AppUtils.currentSubAccount.id, states);
					// 循环写入车辆状态
					for (DeviceState ds : states) {
						if (ds != null) {
							Device device = AppUtils.devicesByImei.get(ds.imei);
							if (device != null) {
								double oldLat = 0d, oldLng = 0d;
								String address = "";
								if (device.state != null) {
									address = device.state.address;
									oldLat = device.state.oldLat;
									oldLng = device.state.oldLng;
								}
								device.state = ds;
								device.state.address = address;
								device.state.oldLat = oldLat;
								device.state.oldLng = oldLng;
							}
						}
					}
					AppUtils.sendWidgetUpdate(this, 0);
					if (this.manualRefresh) {
						this.manualRefresh = false;
						Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
					}
				} else if (result.apiCode == 1003) {
					// Only the first state of the reply is applied, and this branch does not check
					// a request id.
					ArrayList<DeviceState> result0 = (ArrayList<DeviceState>) result.mResult;
					if (result0 != null && result0.size() > 0) {
						DeviceState ds = result0.get(0);
						if (ds != null) {
							Device device = AppUtils.devicesByImei.get(ds.imei);
							if (device != null) {
								double oldLat = 0d, oldLng = 0d;
								String address = "";
								if (device.state != null) {
									address = device.state.address;
									oldLat = device.state.oldLat;
									oldLng = device.state.oldLng;
								}
								device.state = ds;
								device.state.address = address;
								device.state.oldLat = oldLat;
								device.state.oldLng = oldLng;
								AppUtils.sendWidgetUpdate(this, 0);
							}
						}
					}
				} else if (result.apiCode == 1001
						&& loginRequestId == requestId) {
					// Stores the token and account as the app-wide session, clears any login error
					// and chains the account-info request with the new access token.
					Token token = (Token) result.mResult;
					CarOnlineApp.hasLoginError = false;
					CarOnlineApp.loginError = "";
					CarOnlineApp.account = this.account;
					CarOnlineApp.userName = CarOnlineApp.account;
					CarOnlineApp.token = token;
					CarOnlineApp.loginType = token.loginType;
					AppUtils.sendWidgetUpdate(this, 4);
					accountRequestId = api.getAccountInfo(
							token.access_token, this.account, this.account);
				} else if (result.apiCode == 1002
						&& accountRequestId == requestId) {
					// Resets the selected device to index 0 because the device list is rebuilt
					// below.
					AppUtils.loginState = 0;
					
					HashMap<String, ArrayList<?>> accountInfo = new HashMap<String, ArrayList<?>>();
					
					accountInfo = (HashMap<String, ArrayList<?>>) result.mResult;
					ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) accountInfo
							.get("subAccounts");
					ArrayList<Device> devices = (ArrayList<Device>) accountInfo
							.get("devices");
					saveDevicesAndSubAccounts(devices, subAccounts);
					
					// No devices: update 3 and isLoggedIn true stop the worker loop. Otherwise the
					// chain ends with a device-state request, answered as apiCode 1005.
					if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) == null
							|| AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)
									.size() == 0) {
						AppUtils.sendWidgetUpdate(this, 3);
						AppUtils.isLoggedIn = true;
					} else {
						deviceStateRequestId = api.getDeviceStates(CarOnlineApp.account, CarOnlineApp.account,
								CarOnlineApp.token.access_token, String.valueOf(CarOnlineApp.getMapType()));
						AppUtils.isLoggedIn = false;
					}
				} else if (result.apiCode == 1009) {
					if (result.statusCode == 1) {
						// The stored enabled value picks the toast; a reply whose id is not in the
						// map shows nothing.
						Integer fenceEnabled = this.fenceRequests.get(requestId);
						if (fenceEnabled != null) {
							if (fenceEnabled.intValue() == 1) {
								Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
							} else if (fenceEnabled.intValue() == 0) {
								Toast.makeText(this, getString(R.string.delete_fence_success), Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
					}
					this.fenceRequests.remove(requestId);
				} else if (result.apiCode == 1818
						&& refreshRequestId == requestId) {
					// 保存服务器返回的车辆列表及状态值到静态变量
					HashMap<String, ArrayList<?>> deviceAndStateHashMap = new HashMap<String, ArrayList<?>>();
					// A full refresh reply: saveDevices replaces the device list, then states are
					// stored and attached the same way as in the 1005 branch.
					deviceAndStateHashMap = ((HashMap<String, ArrayList<?>>) result.mResult);
					ArrayList<Device> deviceTemp = (ArrayList<Device>) deviceAndStateHashMap
							.get("devices");
					ArrayList<DeviceState> statsTemp = (ArrayList<DeviceState>) deviceAndStateHashMap
							.get("states");
					saveDevices(deviceTemp);
					AppUtils.deviceStatesByGroup.put(
							AppUtils.currentSubAccount.id, statsTemp);
					// 循环写入车辆状态
					for (DeviceState ds : statsTemp) {
						if (ds != null) {
							Device device = AppUtils.devicesByImei.get(ds.imei);
							if (device != null) {
								double oldLat = 0d, oldLng = 0d;
								String address = "";
								if (device.state != null) {
									address = device.state.address;
									oldLat = device.state.oldLat;
									oldLng = device.state.oldLng;
								}
								device.state = ds;
								device.state.address = address;
								device.state.oldLat = oldLat;
								device.state.oldLng = oldLng;
							}
						}
					}
					AppUtils.sendWidgetUpdate(this, 0);
					if (this.manualRefresh) {
						this.manualRefresh = false;
						Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (result.statusCode < -10) {
				// session expired: log in again
				if (NetworkUtils.isNetworkAvailable(this)) {
					requestServerTime();
				}
				loginWithSavedAccount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same rebuild as saveAccountData but without states. It reads token.name and walks devices
	 * without null checks, so both the token and the list must be present; onResult sets the token
	 * just before calling it.
	 */
	private void saveDevicesAndSubAccounts(ArrayList<Device> devices, ArrayList<SubAccount> subAccounts) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}
		AppUtils.subAccounts.clear();
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;
		if (subAccounts != null) {
			for (SubAccount subAccount : subAccounts) {
				if (subAccount != null) {
					subAccount.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(subAccounts);
		}
		AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);
		for (Device device : devices) {
			AppUtils.devicesByImei.put(device.imei, device);
		}
	}
	
	/**
	 * Replaces only the sub-account list, re-parenting each entry to "0"; the device maps are left
	 * untouched.
	 */
	private void saveSubAccounts(ArrayList<SubAccount> subAccounts) {
		if (AppUtils.subAccounts == null) {
			AppUtils.subAccounts = new ArrayList<SubAccount>();
		}
		AppUtils.subAccounts.clear();
		if (subAccounts != null) {
			for (SubAccount subAccount : subAccounts) {
				if (subAccount != null) {
					subAccount.pid = "0";
				}
			}
			AppUtils.subAccounts.addAll(subAccounts);
		}
	}
	
	/**
	 * Replaces devices and clears all cached states under a fresh synthetic sub-account "0". A
	 * null list is still stored as the group's entry, but no imei is indexed then.
	 */
	private void saveDevices(ArrayList<Device> devices) {
		if (AppUtils.devicesByGroup == null) {
			AppUtils.devicesByGroup = new HashMap<String, ArrayList<Device>>();
		}
		if (AppUtils.deviceStatesByGroup == null) {
			AppUtils.deviceStatesByGroup = new HashMap<String, ArrayList<DeviceState>>();
		}
		if (AppUtils.devicesByImei == null) {
			AppUtils.devicesByImei = new HashMap<String, Device>();
		}
		AppUtils.devicesByGroup.clear();
		AppUtils.deviceStatesByGroup.clear();
		AppUtils.devicesByImei.clear();
		AppUtils.currentSubAccount = new SubAccount();
		AppUtils.currentSubAccount.id = "0";
		AppUtils.currentSubAccount.pid = "0";
		AppUtils.currentSubAccount.name = CarOnlineApp.account;
		AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;
		AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);
		if (devices != null) {
			for (Device device : devices) {
				AppUtils.devicesByImei.put(device.imei, device);
			}
		}
	}
}
