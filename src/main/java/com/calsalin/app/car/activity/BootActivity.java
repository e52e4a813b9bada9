/*
 * Runs the launch screen: it shows a splash image, and sometimes a cached launch advertisement
 * with a skip countdown, then decides whether to open the login screen, a map monitor screen or a
 * pattern-lock screen. onCreate starts a DeviceService whose onServiceReady callback schedules the
 * server-time request, a delayed ad request and a 4-second fallback navigation. Service replies
 * arrive in onResult, which matches requestCode against request ids held in fields. For auto-login
 * the reply chain is server time, account login, sub-accounts, then devices and states, ending in
 * applyDeviceStates and navigateNext. Results are shared with other screens through static fields
 * of CarOnlineApp and AppUtils, and jumpCount lets only the first navigation trigger leave this
 * screen.
 */
package com.calsalin.app.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.calsalin.app.web.UrlLauncher;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.appWidget.MultiprocessSharedPreferences;
import com.calsalin.app.car.appWidget.WidgetProvider;
import com.calsalin.app.car.appWidget.WidgetUpdateStateService;
import com.calsalin.app.car.bean.AccountInfo;
import com.calsalin.app.car.bean.Adver;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.SubAccount;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.c.LoadingDialog;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.DesCipher;
import com.calsalin.app.framework.util.DialogUtils;
import com.calsalin.app.framework.util.FileNameUtils;
import com.calsalin.app.framework.util.NetworkUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceService.FenceCallback to receive onServiceReady and onResult from the service
 * it owns, and View.OnClickListener for the skip button and the ad image.
 */
public class BootActivity extends Activity implements View.OnClickListener, DeviceService.FenceCallback {
    /**
     * Read from the start_program intent extra in onCreate and forwarded unchanged to whichever
     * screen opens next.
     */
    private boolean startProgram = false;
    /**
     * What-codes for SplashHandler: msgFinish leaves the screen, msgLocate triggers the ad request
     * and requestMarker ticks the skip countdown. They are instance fields, so the static handler
     * reads them through its activity reference.
     */
    private final int msgFinish = 1;
    private final int msgLocate = 2;
    private final int requestMarker = 3;
    /**
     * Created in onCreate with this activity as the callback and stopped in onDestroy. Every
     * request here except the push-token bind in tokenBindTask goes through it and returns an id
     * that onResult matches.
     */
    private DeviceService accountService;

    private View adLayout;
    private ImageView adImageView;
    private ImageView launchImageView;
    private Button skipButton;

    private Handler handler;
    /**
     * Seconds shown on the skip button. It is reset to 3 when a launch ad is shown and lowered
     * once per second by requestMarker messages.
     */
    private int countdownSeconds = 3;
    /**
     * Counts page jumps. navigateNext and openLaunchAd act only while it is 0 and raise it before
     * leaving, so a late timer or reply cannot open a second screen.
     */
    private int jumpCount = 0;

    /**
     * Target chosen at start from StringUtils.getPageType(): 1 opens GMonitorActivity directly, 2
     * opens the login screen, and 3 logs in with the saved account first. navigateNext lowers 1
     * and 3 to 2 when no device data has arrived.
     */
    private int bootPage;

    /**
     * Request ids returned by accountService. onResult handles a reply only when its requestCode
     * equals the matching field, so a reply with the same api code from another request is
     * ignored.
     */
    private int timeRequest;
    /**
     * Holds the id of the advertisement request made in requestLocation, and stays -1 until that
     * request is sent.
     */
    private int locationRequestId = -1;
    private int accountLoginRequest;
    private int tokenRequest;

    private String account = "";
    private String password = "";
    /**
     * Push channel passed to the saved-account login and copied to CarOnlineApp.pushProvider
     * before the token bind.
     */
    private String pushChannel = "gpns";

    /**
     * Stored accounts. The first entry supplies the default account and password for auto-login.
     */
    private ArrayList<AccountInfo> savedAccounts;

    /**
     * Decrypts stored passwords. It is created in loadSavedAccounts and created again when
     * navigateNext opens the login screen.
     */
    private DesCipher passwordCipher;

    private Token token;

    private String trialUserName;

    /**
     * Id of the nearby-device request made for a trial user; -1 means none has been sent yet.
     */
    private int nearbyDevicesRequest = -1;
    /**
     * Set by applyDeviceStates. navigateNext reads it to fall back to the login screen when no
     * device list arrived before navigation.
     */
    private boolean devicesLoaded = false;

    private int deviceListRequest;
    private int deviceStateRequest;
    private int userInfoRequest;

    private int qqLoginRequest;
    private int qqAccountCheckRequest;
    /**
     * Static and created lazily by qqLogin. applyQqToken is static and uses this instance, so it
     * relies on qqLogin having run first.
     */
    private static Tencent tencent;
    private LoadingDialog dialog;
    private UserInfo qqUserInfo;
    private String qqNickname;
    private boolean qqLoggedIn;
    String qqOpenId;//qqOpenID，每个QQ用户固定不变，标识不同的QQ用户

    //绑定token
    Runnable tokenBindTask = new Runnable() {
        @Override
        public void run() {
            // Binds only once both the server time and the host are known, because serverTime is
            // sent in the request. isRegistered is then set so navigateNext does not start another
            // bind thread. It runs on a plain thread started from navigateNext.
            if (CarOnlineApp.serverTime != 0 && !StringUtils.isEmpty(CarOnlineApp.serverHost)) {
                System.out.println("LoginActivity bind token----------");
                CarOnlineApi api = new CarOnlineApi(BootActivity.this);
                api.callApi1001(CarOnlineApp.bindAccount, CarOnlineApp.bindPassword, "account", CarOnlineApp.gpnsRegId, CarOnlineApp.pushProvider, CarOnlineApp.serverTime);
                CarOnlineApp.isRegistered = true;
            }
        }
    };

	/**
	 * Sets up the full-screen window, restores the default account, clears device caches left from
	 * an earlier session and starts the service. Navigation begins only after the service reports
	 * ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen flag and the no-title feature are requested before setContentView,
		// because Android requires window features to be requested before content is added.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_boot);
        AppUtils.init(getApplicationContext());
		PrefUtils.init(this);
        // Loads the account and password before any reply can arrive, since the saved-account
        // login in onResult reads them.
        loadSavedAccounts();
        CarOnlineApp.isQqLogin=false;

		// Read once here; navigateNext may lower it later.
		bootPage=StringUtils.getPageType();

        initViews();

        CarOnlineApp.getInstance().onBootStart();
        AppUtils.currentActivity=this;
        // Clears per-device maps and the selection left in AppUtils so the next screen sees only
        // data loaded during this boot.
        AppUtils.deviceStateByImei.clear();
        AppUtils.deviceOnlineFlags.clear();
        AppUtils.selectedIndex=0;

        // Created before the service starts, because onServiceReady posts delayed messages to it.
        handler =new SplashHandler(this);
        accountService = new DeviceService(this, this);
        accountService.start();

        Intent intent=getIntent();
        if(intent!=null) {
            startProgram=intent.getBooleanExtra("start_program",false);
        }
	}

    /**
     * Static with a weak reference, so queued delayed messages do not keep a destroyed activity
     * alive. When the activity is gone, the message is dropped.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<BootActivity> activityRef;

        public SplashHandler(BootActivity activity) {
            activityRef=new WeakReference<BootActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BootActivity activity=activityRef.get();

            if(activity!=null) {
                if(msg.what==activity.msgFinish) {
                    // Removes any other queued finish message so the fallback timer cannot fire
                    // again; navigateNext is also guarded by jumpCount.
                    activity.handler.removeMessages(activity.msgFinish);
                    activity.navigateNext();
                }
                else if(msg.what==activity.msgLocate) {
                    activity.requestLocation();
                }
                else if(msg.what==activity.requestMarker) {
                    // Countdown tick. Starting from 3, the button reads (3), then (2), (1) and (0)
                    // one second apart. The fourth tick makes the count -1 and navigates, so the
                    // ad stays about four seconds unless skipped.
                    activity.countdownSeconds--;
                    if(activity.countdownSeconds>=0) {
                        activity.skipButton.setText(activity.getString(R.string.skip)+"("+activity.countdownSeconds+")");
                        activity.handler.sendEmptyMessageDelayed(activity.requestMarker, 1000);
                    }
                    else {
                        activity.navigateNext();
                    }
                }
            }
        }
    }

    /**
     * Binds the splash image, ad container, ad image and skip button. The ad views keep their
     * layout state until onResult shows an ad.
     */
    private void initViews() {
        launchImageView=(ImageView) findViewById(R.id.launch_iv);
        adLayout=findViewById(R.id.ad_rl);
        adImageView=(ImageView) findViewById(R.id.ad_iv);
        skipButton=(Button) findViewById(R.id.skip_btn);

        adImageView.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }

    /**
     * Uses only the first stored account. With none, account and password keep their empty
     * defaults, and the later login sends them as they are.
     */
    private void loadSavedAccounts() {
        passwordCipher=new DesCipher();
        savedAccounts=new ArrayList<AccountInfo>();
        savedAccounts.addAll(CarOnlineApp.accountStore.getAccounts());
        if(savedAccounts!=null&&savedAccounts.size()>0) {
            account=savedAccounts.get(0).accountName;
            password=passwordCipher.decrypt("YOUR_ACCOUNT_CIPHER_KEY", savedAccounts.get(0).password);
        }
    }

    /**
     * Copies the last known location into the app-wide coordinates when there is one, then
     * requests advertisements for the screen size and those coordinates. The reply returns to
     * onResult under the id stored here.
     */
    private void requestLocation() {
        if(AppUtils.currentLocation!=null) {
            CarOnlineApp.latitude=AppUtils.currentLocation.getLatitude();
            CarOnlineApp.longitude=AppUtils.currentLocation.getLongitude();
        }
        locationRequestId=accountService.requestAdvers(CarOnlineApp.screenWidth, CarOnlineApp.screenHeight, CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU", "BAIDU");
    }

    /**
     * Opens the launch ad's target when the ad image is tapped, and does nothing once a jump has
     * happened. Each launch ad with a jump URL is reported with the value 1 (onResult reports a
     * displayed ad with 2), then AdverActivity opens with the ad and the start_program flag.
     */
    private void openLaunchAd() {
        if(jumpCount==0&&AppUtils.adverList!=null) {
            for(Adver adver:AppUtils.adverList) {
                if(adver.adverType== Adver.AdType.AdTypeLaunch) {
                    if(!StringUtils.isEmpty(adver.adverJpumpUrl)) {
                        accountService.reportAdver(adver.adverId,adver.cityCode,CarOnlineApp.latitude,CarOnlineApp.longitude,"BAIDU","BAIDU",1);
                        // Raising jumpCount before leaving stops the countdown or the timer from
                        // also calling navigateNext.
                        jumpCount++;
                        Intent intent=new Intent(BootActivity.this,AdverActivity.class);
                        intent.putExtra("start_program",startProgram);
                        intent.putExtra("adver", adver);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Left empty, so Back does nothing while the boot sequence runs.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Cancels all three message kinds so no delayed tick runs after destruction, then stops the
     * service. Any exception is printed rather than thrown.
     */
    @Override
    protected void onDestroy() {
        try {
            if(handler!=null) {
                handler.removeMessages(msgLocate);
                handler.removeMessages(msgFinish);
                handler.removeMessages(requestMarker);
            }
            if(accountService!=null)
                accountService.stop();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skip goes straight to navigateNext; tapping the ad opens its target instead.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.skip_btn:
                navigateNext();
                break;
            case R.id.ad_iv:
                openLaunchAd();
                break;
        }
    }

    /**
     * Called when the service is ready. The server time is requested only when a network is
     * available. A finish message is always queued for 4 seconds; onResult cancels it if it shows
     * a launch ad.
     */
    @Override
    public void onServiceReady() {
        //只有APP网络可用的时候才去获取服务器时间
        if(NetworkUtils.isNetworkAvailable(this))
            timeRequest=accountService.requestServerTime("http://www.tracker-service.example/current_time.txt");

        // Ads are requested after 2 seconds, and only in Chinese locales. Elsewhere the 4-second
        // finish message alone ends the splash.
        if(CarOnlineApp.isChineseLocale()) {
            handler.sendEmptyMessageDelayed(msgLocate, 2000);
        }

        //4秒后进入下一页
        handler.sendEmptyMessageDelayed(msgFinish, 4000);
    }

    /**
     * Dispatches service replies by result.apiCode and by the id of the request that produced
     * them. An exception in a branch, such as a failed cast or a missing map entry, is caught and
     * printed, and no further request in that chain is made.
     */
    @Override
    public void onResult(int requestCode, Result result) {
        try {

            // A status of -10 shows the network-error toast and opens the login screen marked
            // fromBoot.
            if(result.statusCode==-10){
                Toast.makeText(BootActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                Intent intent=new Intent(BootActivity.this,LoginActivity.class);
                intent.putExtra("fromBoot",true);
                startActivity(intent);
                finish();
            }
            else if (result != null && result.statusCode == 1) {
                // Ad reply for the request from requestLocation. Each ad with an image URL is
                // checked against a cached file named after that URL.
                if (result.apiCode == 1512) {
                    if (requestCode == locationRequestId) {
                        boolean isOpenWeb = true;
                        if (result.mResult != null) {
                            String fileName = null;
                            // The list is kept in AppUtils so openLaunchAd can read it after a
                            // tap.
                            AppUtils.adverList = (ArrayList<Adver>) result.mResult;
                            for (Adver adver : AppUtils.adverList) {
                                if (!StringUtils.isEmpty(adver.adverUrl)) {
                                    //获取广告图片名
                                    fileName = FileNameUtils.getFileName(adver.adverUrl);
                                    // A null bitmap means the file is not cached yet or cannot be
                                    // decoded.
                                    Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(fileName).getPath());
                                    // For an uncached image, the file name is saved under the
                                    // preference key for the ad's type and a download starts.
                                    // Nothing is shown this time.
                                    if (bitmap == null) {
                                        if (adver.adverType == Adver.AdType.AdTypeLaunch) {
                                            PrefUtils.putString("key_list_preference_ad_launch", fileName);
                                        } else if (adver.adverType == Adver.AdType.AdTypeHome) {
                                            PrefUtils.putString("key_list_preference_ad_home", fileName);
                                        } else if (adver.adverType == Adver.AdType.AdTypeTransfer) {
                                            PrefUtils.putString("key_list_preference_ad_transfer", fileName);
                                        } else if (adver.adverType == Adver.AdType.AdTypeWindow) {
                                            PrefUtils.putString("key_list_preference_ad_window", fileName);
                                        }
                                        accountService.downloadAdver(adver.adverUrl, fileName);
                                    } else if (adver.adverType == Adver.AdType.AdTypeLaunch) {
                                        accountService.reportAdver(adver.adverId, adver.cityCode, CarOnlineApp.latitude, CarOnlineApp.longitude, "BAIDU", "BAIDU", 2);
                                        adImageView.setImageBitmap(bitmap);
                                        countdownSeconds = 3;
                                        skipButton.setText(getString(R.string.skip) + "(" + countdownSeconds + ")");
                                        launchImageView.setVisibility(View.GONE);
                                        adLayout.setVisibility(View.VISIBLE);
                                        handler.removeMessages(msgFinish);
                                        handler.sendEmptyMessageDelayed(requestMarker, 1000);
                                        isOpenWeb = false;
                                    }
                                }
                            }
                        }
                        // When no cached launch ad was shown, or the reply had no list, the splash
                        // ends at once.
                        if (isOpenWeb)
                            navigateNext();
                    }
                } else if (result.apiCode == 2280) {
                    if (requestCode == timeRequest) {
                        String time = (String) result.mResult;
                        if (time != null) {
                            // The expected format is "time,host": for "12345,abc", serverTime
                            // becomes 12345 and serverHost "abc". With fewer than two parts the
                            // app-wide values stay unchanged. A non-numeric time makes parseLong
                            // throw, and the outer catch handles it.
                            String[] ts=time.split(",");
                            if(ts!=null&&ts.length>=2) {
                                long timeValue = Long.parseLong(ts[0]);
                                String host = ts[1];
                                CarOnlineApp.serverTime = timeValue;
                                CarOnlineApp.serverHost = host;
                            }
                        }
                        // Once both values are known, the host is opened through UrlLauncher with
                        // an http prefix.
                        if(CarOnlineApp.serverTime!=0&&!StringUtils.isEmpty(CarOnlineApp.serverHost)){
                            UrlLauncher.open(BootActivity.this,"http://"+CarOnlineApp.serverHost);
                        }
                        // Continues only with a known server time. Page 3 logs in with the saved
                        // account and page 2 leaves for the login screen. Page 1 waits for the
                        // timers.
                        if(CarOnlineApp.serverTime!=0&&!StringUtils.isEmpty(CarOnlineApp.serverHost)&&bootPage!=1) {
                            if (bootPage == 3) {
                                accountLoginRequest = accountService.login(account, password, "account", pushChannel, CarOnlineApp.serverTime);
                            } else if(bootPage==2) {
                                navigateNext();
                            }
                        }
                    }

                }
                //体验用户登录
                else if (result.apiCode == 1023 && userInfoRequest == requestCode) {
                    // Trial-user login reply: stores the token, then asks for devices around a
                    // point. The hard-coded coordinates are used only when no location is known.
                    token = (Token) result.mResult;
                    CarOnlineApp.userName = token.name;
                    CarOnlineApp.account = CarOnlineApp.userName;
                    CarOnlineApp.token = token;
                    trialUserName = "体验用户";

                    double lat = 22.544132;
                    double lng = 113.964028;
                    if (AppUtils.currentLocation != null) {
                        lat = AppUtils.currentLocation.getLatitude();
                        lng = AppUtils.currentLocation.getLongitude();

                        // Coordinates within 1 degree of zero on both axes are treated as unset,
                        // so the AppUtils map values keep their previous contents.
                        if (Math.abs(lat) > 1 || Math.abs(lng) > 1) {
                            // Stores the location plus 0.055625 degrees in mapCenterLat and
                            // mapCenterLng, and the location minus 0.055625 in mapBoundsSouth and
                            // mapBoundsWest, folding values past ±90 or ±180. For latitude 89.96,
                            // mapCenterLat becomes 90.015625, which folds to 180 - 90.015625 =
                            // 89.984375.
                            AppUtils.mapCenterLat = AppUtils.currentLocation.getLatitude() + 0.055625;
                            if (AppUtils.mapCenterLat > 90) {
                                AppUtils.mapCenterLat = 180 - AppUtils.mapCenterLat;
                            }
                            AppUtils.mapCenterLng = AppUtils.currentLocation.getLongitude() + 0.055625;
                            if (AppUtils.mapCenterLng > 180) {
                                AppUtils.mapCenterLng = 360 - AppUtils.mapCenterLng;
                            }

                            AppUtils.mapBoundsSouth = AppUtils.currentLocation.getLatitude() - 0.055625;
                            if (AppUtils.mapBoundsSouth < -90) {
                                AppUtils.mapBoundsSouth = -180 - AppUtils.mapBoundsSouth;
                            }
                            AppUtils.mapBoundsWest = AppUtils.currentLocation.getLongitude() - 0.055625;
                            if (AppUtils.mapBoundsWest < -180) {
                                AppUtils.mapBoundsWest = -360 - AppUtils.mapBoundsWest;
                            }
                        }
                    }

                    CarOnlineApp.isTrialUser = true;
                    // Sent with the new trial token; onResult takes the reply when its requestCode
                    // matches nearbyDevicesRequest.
                    nearbyDevicesRequest = accountService.requestNearbyDevices(AppUtils.mapCenterLng, AppUtils.mapCenterLat,
                            AppUtils.mapBoundsWest, AppUtils.mapBoundsSouth,
                            lng, lat,
                            500.0, CarOnlineApp.token.access_token);
                }
                //体验用户请求设备列表
                else if (result.apiCode == 1034 && nearbyDevicesRequest == requestCode) {
                    // In the trial reply, devices come in mResultTry and their states in mResult.
                    // The devices are cached with no sub-accounts before the states are applied,
                    // because applyDeviceStates reads the cached list.
                    ArrayList<Device> mResultTry = (ArrayList<Device>) result.mResultTry;
                    ArrayList<DeviceState> mResult = (ArrayList<DeviceState>) result.mResult;

                    cacheAccountData(mResultTry, null);
                    applyDeviceStates(mResult);

                }
                //1.账号和密码登陆
                else if (result.apiCode == 1001 && accountLoginRequest == requestCode) {
                    // Saved-account login reply: stores the session in CarOnlineApp, clears the QQ
                    // login flags, records the login type and account in preferences, then asks
                    // for sub-accounts.
                    token = (Token) result.mResult;
                    qqLoggedIn = false;
                    CarOnlineApp.isQqLogin = false;
                    CarOnlineApp.qqNickname = "";

                    CarOnlineApp.userName = account;
                    CarOnlineApp.account = CarOnlineApp.userName;
                    CarOnlineApp.token = token;
                    CarOnlineApp.loginType = token.loginType;
                    CarOnlineApp.userType = token.usertype;
                    PrefUtils.putString("loginTypeN", token.loginType);
                    PrefUtils.putString("login_account", account);

                    CarOnlineApp.isTrialUser = false;
                    tokenRequest = accountService.requestSubAccounts(token.access_token, account, account);
                }
                //2.返回子账户和分组设备列表
                else if (result.apiCode == 1002 && tokenRequest == requestCode) {
                    // Sub-account reply for either login path. CarOnlineApp.useCombinedApi chooses
                    // between one request that returns grouped devices with their states, and
                    // caching this reply's devices followed by a separate state request.
                    HashMap<String, Object> mResult = (HashMap<String, Object>) result.mResult;
                    ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) mResult.get("subAccounts");
                    ArrayList<Device> devices = (ArrayList<Device>) mResult.get("devices");

                    if (CarOnlineApp.useCombinedApi) {
                        cacheSubAccounts(subAccounts);

                        deviceStateRequest = accountService.requestGroupedDevices(
                                CarOnlineApp.userName, CarOnlineApp.userName, CarOnlineApp.token.access_token,
                                CarOnlineApp.getMapType());
                    } else {
                        cacheAccountData(devices, subAccounts);

                        deviceListRequest = accountService.requestDeviceStates(
                                CarOnlineApp.userName, CarOnlineApp.userName,
                                CarOnlineApp.token.access_token,
                                CarOnlineApp.getMapType());
                    }
                }
                //按分组返回设备和设备状态
                else if (result.apiCode == 1818 && deviceStateRequest == requestCode) {
                    // Grouped reply: devices and states arrive together, so caching and applying
                    // follow one another directly.
                    HashMap<String, Object> mResult = (HashMap<String, Object>) result.mResult;
                    ArrayList<Device> devices = (ArrayList<Device>) mResult.get("devices");
                    ArrayList<DeviceState> states = (ArrayList<DeviceState>) mResult.get("states");

                    cacheDevices(devices);
                    applyDeviceStates(states);
                }
                //3.获取设备状态
                else if (result.apiCode == 1005 && deviceListRequest == requestCode) {
                    // States for the devices already cached from the sub-account reply.
                    ArrayList<DeviceState> mResult = (ArrayList<DeviceState>) result.mResult;

                    applyDeviceStates(mResult);
                }
                //0.普通qq账号登陆
                else if (result.apiCode == 1022 && qqLoginRequest == requestCode) {
                    // QQ login reply: the same session setup as the account login, using the
                    // account name from the token, then the same sub-account request.
                    token = (Token) result.mResult;
                    CarOnlineApp.userName = token.account;
                    CarOnlineApp.account = CarOnlineApp.userName;
                    CarOnlineApp.token = token;
                    CarOnlineApp.isTrialUser = false;
                    CarOnlineApp.userType = token.usertype;
                    tokenRequest = accountService.requestSubAccounts(token.access_token, token.account, token.account);
                } else if (result.apiCode == 1021 && qqAccountCheckRequest == requestCode) {
                    qqLoginRequest = accountService.qqLogin(qqNickname, qqOpenId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //缓存分组设备
    private void cacheDevices(ArrayList<Device> devices) {
        // Rebuilds the device caches for a single root group. The maps are created on first use
        // and cleared on each call, so no entries from an earlier load remain.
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

        // A new root sub-account with id "0" becomes the current one; its id keys the device and
        // state lists.
        AppUtils.currentSubAccount = new SubAccount();
        AppUtils.currentSubAccount.id = "0";
        AppUtils.currentSubAccount.pid = "0";
        AppUtils.currentSubAccount.name = CarOnlineApp.userName;
        AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;

        // The whole list is stored under the root id. The IMEI index below lets states be matched
        // to devices; when two devices share an IMEI, the later one wins.
        AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);

        if (devices != null) {
            for (Device d : devices) {
                AppUtils.devicesByImei.put(d.imei, d);
            }
        }
    }

    /**
     * Replaces AppUtils.subAccounts with the given list, setting each pid to "0" so every entry
     * points at the root id used by the device caches. Null entries are skipped when setting pid
     * but still added.
     */
    private void cacheSubAccounts(ArrayList<SubAccount> subAccounts) {
        if (AppUtils.subAccounts == null) {
            AppUtils.subAccounts = new ArrayList<SubAccount>();
        }
        AppUtils.subAccounts.clear();
        if (subAccounts != null) {
            for (SubAccount sa : subAccounts) {
                if (sa != null) sa.pid = "0";
            }

            AppUtils.subAccounts.addAll(subAccounts);
        }
    }

    /**
     * Does both cache rebuilds above in one reset: sub-accounts, grouped devices, grouped states
     * and the IMEI index are all cleared, then refilled under root id "0". Trial users call it
     * with null sub-accounts.
     */
    private void cacheAccountData(ArrayList<Device> devices, ArrayList<SubAccount> subAccounts) {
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
        AppUtils.currentSubAccount.name = CarOnlineApp.userName;
        AppUtils.currentSubAccount.showname = CarOnlineApp.token.name;

        if (subAccounts != null) {
            for (SubAccount sa : subAccounts) {
                if (sa != null) sa.pid = "0";
            }
            AppUtils.subAccounts.addAll(subAccounts);
        }
        AppUtils.devicesByGroup.put(AppUtils.currentSubAccount.id, devices);

        if (devices != null) {
            for (Device d : devices) {
                AppUtils.devicesByImei.put(d.imei, d);
            }
        }
    }

    /**
     * Final step of every device-loading chain: stores the states, publishes a many-devices flag
     * and widget data for other processes, attaches each state to its device and navigates.
     */
    private void applyDeviceStates(ArrayList<DeviceState> states) {
        // Marks the data as loaded before navigation, so navigateNext keeps page 1 or 3.
        devicesLoaded = true;

        AppUtils.deviceStatesByGroup.put(AppUtils.currentSubAccount.id, states);
        // The root group's device count sets the flag: 150 devices store "0" and send the full
        // lists to the widget service, while 250 store "1" and send only the flag.
        int size = AppUtils.devicesByGroup
                .get(AppUtils.currentSubAccount.id).size();

        // A multi-process preference file is used so a widget process can read the flag.
        SharedPreferences sharedPreferences = MultiprocessSharedPreferences
                .getSharedPreferences(BootActivity.this, "multi_process_property_file",
                        Activity.MODE_PRIVATE);
        if (sharedPreferences != null && size < 200)
            sharedPreferences.edit().putString("key_list_preference_much_device", "0").commit();
        else if(sharedPreferences!=null)
            sharedPreferences.edit().putString("key_list_preference_much_device", "1").commit();

        // Updates the widget only when one is placed and the user is not the trial user. It passes
        // the session and the selected map type, which defaults to "1".
        if (AppUtils.hasAppWidgets(this, WidgetProvider.class)) {
            if (!CarOnlineApp.userName.equals("体验用户")) {
                Intent widgetUpdateIntent = new Intent(BootActivity.this, WidgetUpdateStateService.class);
                widgetUpdateIntent.putExtra("isLoginAgain", "1");
                if (sharedPreferences != null)
                    widgetUpdateIntent.putExtra(
                            "selectedMap",
                            sharedPreferences.getString(
                                    "key_list_preference_map", "1"));
                else
                    widgetUpdateIntent.putExtra("selectedMap", "1");
                widgetUpdateIntent.putExtra("account", CarOnlineApp.userName);
                widgetUpdateIntent.putExtra("password", password);
                widgetUpdateIntent.putExtra("token", CarOnlineApp.token);

                if (size < 200) {
                    widgetUpdateIntent.putExtra("isMuchDevice", "0");
                    widgetUpdateIntent.putExtra("DEVICES", AppUtils.devicesByGroup
                            .get(AppUtils.currentSubAccount.id));
                    widgetUpdateIntent.putExtra("STATES", AppUtils.deviceStatesByGroup
                            .get(AppUtils.currentSubAccount.id));
                    widgetUpdateIntent.putExtra("SUBACCOUNTS", AppUtils.subAccounts);
                } else
                    widgetUpdateIntent.putExtra("isMuchDevice", "1");

                startService(widgetUpdateIntent);
            }
        }

        // Links each state to its cached device by IMEI; states with no matching device are
        // ignored.
        if (states != null) {
            for (DeviceState s : states) {
                Device d = AppUtils.devicesByImei.get(s.imei);
                if (d != null) {
                    d.state = s;
                }
            }
        }
        navigateNext();
    }

    /**
     * Leaves the boot screen once. Pages 1 and 3 need loaded devices and page 2 opens the login
     * screen. Page 3 ends auto-login by storing credentials, binding push and opening a monitor or
     * the pattern lock.
     */
    private void navigateNext() {
        //不允许重复跳转页面
        if (jumpCount == 0) {
            jumpCount++;

            System.out.println("Boot-----------------------page=" + bootPage);

            //没有获取到设备列表，相当于进入登录页
            if (bootPage == 1 && !devicesLoaded) {
                // Without device data, the direct and auto-login targets fall back to the login
                // screen.
                bootPage = 2;
            }
            if (bootPage == 3 && !devicesLoaded) {
                bootPage = 2;
            }
            //进入主页
            if (bootPage == 1) {
                // Page 1 forces map type 3 and opens GMonitorActivity.
                CarOnlineApp.getInstance().setMapType(3);
                Intent intent = new Intent(BootActivity.this, GMonitorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromBoot", true);
                startActivity(intent);
                finish();
            }

            //进入登录页
            if (bootPage == 2) {
                // Re-reads the stored accounts. When the first one has both a name and a decrypted
                // password, they are prefilled in LoginActivity; otherwise it opens empty. Every
                // variant carries fromBoot and start_program.
                passwordCipher = new DesCipher();
                savedAccounts = new ArrayList<AccountInfo>();
                savedAccounts.addAll(CarOnlineApp.accountStore.getAccounts());
                if (savedAccounts != null && savedAccounts.size() > 0) {
                    String userName = savedAccounts.get(0).accountName;
                    String pwd = passwordCipher.decrypt("YOUR_ACCOUNT_CIPHER_KEY", savedAccounts.get(0).password);

                    if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(pwd)) {
                        Intent intent = new Intent(BootActivity.this, LoginActivity.class);
                        intent.putExtra("account", userName);
                        intent.putExtra("password", pwd);
                        intent.putExtra("start_program", startProgram);
                        intent.putExtra("fromBoot", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(BootActivity.this, LoginActivity.class);
                        intent.putExtra("fromBoot", true);
                        intent.putExtra("start_program", startProgram);
                        startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(BootActivity.this, LoginActivity.class);
                    intent.putExtra("fromBoot", true);
                    intent.putExtra("start_program", startProgram);
                    startActivity(intent);
                }
                finish();
            }

            if (bootPage == 3) {
                //保存账号信息并绑定推送token
                CarOnlineApp.bindAccount = account;
                // Copies the values tokenBindTask reads before its thread starts.
                CarOnlineApp.bindPassword = password;
                CarOnlineApp.pushProvider = pushChannel;
                CarOnlineApp.isLoggedIn = true;

                if (!CarOnlineApp.isRegistered) {
                    // The bind runs off the main thread, and only if no earlier bind has set
                    // isRegistered.
                    new Thread(tokenBindTask).start();
                }

                // With the pattern lock enabled, ShowPatternPswdActivity opens instead of any
                // monitor screen.
                boolean patternLockOn = PrefUtils.getBoolean("pattern_lock_toggle", false);
                PrefUtils.putString("TOKEN", CarOnlineApp.token.access_token);
                PrefUtils.putString("ACCOUNT", CarOnlineApp.userName);
                PrefUtils.putString("PWD", CarOnlineApp.password);

                if (!patternLockOn) {
                    // The monitor opens only when both the device list and the state list of the
                    // current sub-account are cached. The map type picks it: 3 gives
                    // GMonitorActivity, 2 OMonitorActivity, 4 AMonitorActivity, 5
                    // TMonitorActivity, and any other value BMonitorActivity.
                    if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) != null
                            && AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id) != null) {
                        if (CarOnlineApp.getMapType() == 3) {
                            Intent intent = new Intent(BootActivity.this, GMonitorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("fromBoot", true);
                            intent.putExtra("start_program", startProgram);
                            startActivity(intent);
                        }
                        else if (CarOnlineApp.getMapType() == 2) {
                            Intent intent = new Intent(BootActivity.this, OMonitorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("fromBoot", true);
                            intent.putExtra("start_program", startProgram);
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(BootActivity.this, CarOnlineApp.getMapType() == 4 ? AMonitorActivity.class
                                    : CarOnlineApp.getMapType() == 5 ? TMonitorActivity.class : BMonitorActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("fromBoot", true);
                            intent.putExtra("start_program", startProgram);
                            startActivity(intent);
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, ShowPatternPswdActivity.class);
                    intent.putExtra("come_from", "loading");
                    intent.putExtra("fromBoot", true);
                    intent.putExtra("start_program", startProgram);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    //第三方qq账号外部调用登陆
    public void qqLogin() {
        // The SDK instance is created once per process. Without a valid session the SDK login
        // opens with qqLoginListener; otherwise the session is logged out and fetchQqUserInfo is
        // called.
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        if (!tencent.isSessionValid()) {
            tencent.login(this, "all", qqLoginListener);
        } else {
            tencent.logout(this);
            fetchQqUserInfo();
        }
    }

    /**
     * Requests the QQ profile for the current session. On reply it calls the server QQ login with
     * the nickname and the open id saved by qqLoginListener. It does nothing without a valid
     * session.
     */
    final void fetchQqUserInfo() {
        if (tencent != null && tencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {
                    Toast.makeText(BootActivity.this,
                            "QQ登录未返回" + e.errorMessage, Toast.LENGTH_SHORT).show();


                    //无nickname返回时
                    try {
                        // Without a profile, the login still goes ahead when an open id is known,
                        // using whatever nickname is stored.
                        if (!TextUtils.isEmpty(qqOpenId)) {
                            CarOnlineApp.isQqLogin = true;
                            qqLoginRequest = accountService.qqLogin(qqNickname, qqOpenId);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }

                @Override
                public void onComplete(final Object response) {
                    try {
                        // Only the nickname is read; optString returns "" when it is absent.
                        JSONObject json = new JSONObject(response.toString());
                        String nickname = json.optString("nickname");

                        qqNickname = nickname;
                        qqLoggedIn = true;

                        CarOnlineApp.isQqLogin = true;
                        CarOnlineApp.qqNickname = qqNickname;
                        //请求后台接口
                        if (!TextUtils.isEmpty(qqOpenId)) {
                            // Without an open id from the authorization step, no server request is
                            // made.
                            qqLoginRequest = accountService.qqLogin(qqNickname, qqOpenId);
                        } else {
                            Toast.makeText(BootActivity.this,
                                    "QQ登录未返回", Toast.LENGTH_SHORT).show();

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }
                }

                @Override
                public void onCancel() {

                }
            };

            // Built from the session's QQ token; its reply reaches the listener above.
            qqUserInfo = new UserInfo(this, tencent.getQQToken());
            qqUserInfo.getUserInfo(listener);

        }
    }

    /**
     * Base listener for the SDK authorization result. onComplete drops null and empty responses
     * and passes the JSON to handleQqJson, which subclasses override.
     */
    class QqLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                return;
            }
            // The cast expects the SDK to deliver a JSONObject.
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            handleQqJson((JSONObject) response);
        }

        protected void handleQqJson(JSONObject json) {
        }

        @Override
        public void onError(UiError e) {
            // An error shows a message and closes the dialog; a cancel only closes the dialog.
            DialogUtils.showMessage(BootActivity.this, "QQ授权登录失败");
            DialogUtils.dismiss();
        }

        @Override
        public void onCancel() {
            DialogUtils.dismiss();
        }
    }

    /**
     * Copies the access token, expiry and open id from the authorization JSON into the shared SDK
     * instance, but only when all three are non-empty. A missing key makes getString throw; the
     * exception is ignored and the instance stays unchanged.
     */
    public static void applyQqToken(JSONObject json) {
        try {

            String accessToken = json.getString("access_token");
            String expires = json.getString("expires_in");
            String openID = json.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openID)) {
                tencent.setAccessToken(accessToken, expires);
                tencent.setOpenId(openID);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the open id in the field and in preferences, applies the token to the SDK, then
     * fetches the profile, which leads to the server login.
     */
    IUiListener qqLoginListener = new QqLoginListener() {
        @Override
        protected void handleQqJson(JSONObject json) {
            // optString returns "" when openid is absent, and fetchQqUserInfo then makes no server
            // login.
            String openId = json.optString("openid");
            qqOpenId = openId;
            PrefUtils.putString("qqOpenID", qqOpenId);
            applyQqToken(json);
            fetchQqUserInfo();

        }
    };
}
