/*
 * Shows one tracked device on a Google map, polls its state through DeviceService, and draws its
 * path, its heading and its distance to the phone. DeviceService reports every reply through
 * onResult, which matches the returned id against requestId, addressRequestId or fenceRequestId
 * and then updates the marker, track line, popup or fence; replies with other ids are ignored. A
 * TrackHandler runs two once-per-second loops on the main thread: a refresh countdown that sends a
 * state request when it reaches zero, and a hide countdown that collapses the action bar and tab
 * bar in full-screen mode. The phone's own fix comes from a LocationClient, is uploaded, and feeds
 * the red distance line. Lifecycle methods pause and resume these loops, the location client and a
 * dim wake lock.
 */
package com.calsalin.app.car.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.DeviceState;
import com.calsalin.app.car.bean.Fence;
import com.calsalin.app.car.map.overlay.OverlayHelper;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.tbhost.BaseGoogleMapActivity;
import com.calsalin.app.car.tbhost.TbMainActivity;
import com.calsalin.app.car.widget.ScaleView;
import com.calsalin.app.car.widget.ZoomControlView;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.NotificationUtils;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 谷歌地图追踪
 * 
 */
public class GTrackActivity extends BaseGoogleMapActivity implements
		View.OnClickListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
		com.google.android.gms.maps.GoogleMap.OnMapClickListener, com.google.android.gms.maps.GoogleMap.OnMapLongClickListener,com.google.android.gms.maps.GoogleMap.OnMarkerClickListener,
		LocationSource, DeviceService.FenceCallback {

	/**
	 * Message code for the one-second refresh countdown tick handled by TrackHandler.
	 */
	protected static final int REFRESH_WHAT = 2;

	/**
	 * Message code for the one-second hide countdown tick; it shares refreshHandler with
	 * REFRESH_WHAT, so each loop is cancelled by removing only its own code.
	 */
	protected static final int HIDE_UI_WHAT = 11111;
	
	/**
	 * Whether the countdown keeps polling; onCreate turns it on when trackInterval is positive,
	 * and the menu and the interval dialog toggle it.
	 */
	private boolean autoRefresh = false;
	
	/**
	 * Id of the outstanding device state request; onResult applies a state reply only when its id
	 * equals this, and cancel or timeout of the loading dialog sets it to -1.
	 */
	private int requestId = -1;

	/**
	 * Seconds left before the next poll; startRefresh, stopRefresh and each zero tick reset it to
	 * trackInterval, and every tick decrements it by one.
	 */
	private int refreshCountdown = CarOnlineApp.trackInterval;

	/**
	 * Gates the phone-location features: the map's location source, connecting the LocationClient,
	 * and drawing the distance line.
	 */
	private boolean useLocationUpdates = true;
	/**
	 * Ticks left in the hide cycle; the bars hide when it reaches 4, and it wraps back to
	 * hideInterval once it is at or below 3.
	 */
	private int hideCountdown = 10;
	private int hideInterval = 10;

	private IntentFilter screenOnFilter = new IntentFilter(
			Intent.ACTION_SCREEN_ON);
	private IntentFilter screenOffFilter = new IntentFilter(
			Intent.ACTION_SCREEN_OFF);
	/**
	 * One receiver for both screen broadcasts; it is registered twice in onCreate, once per
	 * filter, and unregistered once in onDestroy, which drops both registrations.
	 */
	private ScreenOnOffReceiver screenReceiver;

	/**
	 * Every device position received, in order; the green track line is redrawn from the whole
	 * list on each state reply.
	 */
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();

	/**
	 * Request used by onConnected for phone fixes: high accuracy, ignoring moves under 20 metres.
	 */
	private static final LocationRequest LOCATION_REQUEST = LocationRequest
			.create().setInterval(1000).setFastestInterval(5000)
			.setSmallestDisplacement(20)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	// 是否在跟踪本车
	private int locateMode = 0;
	// 0--平面地图，1--卫星地图
	private int mapType = 0;


	/**
	 * Rotating marker for the device; the adapter set in setupMap gives it popupView as its info
	 * window.
	 */
	private Marker deviceMarker;
	private PolylineOptions trackOptions;
	/**
	 * Rotated copy of icons_gz4 now shown on deviceMarker; the previous one is recycled before
	 * each replacement.
	 */
	private Bitmap routeBitmap;
	private Polyline trackLine;
	/**
	 * Red two-point line from the phone's last fix to the device, rewritten by updateDistance.
	 */
	private Polyline distanceLine;
	private com.google.android.gms.location.LocationClient locationClient;
	/* 手机当前位置 */
	private Location lastLocation;

	private OverlayHelper mapHelper;

	/**
	 * Listener the map's my-location layer hands over through activate; it is null after
	 * deactivate.
	 */
	private LocationSource.OnLocationChangedListener locationSource;

	/**
	 * Latest fence from a reply with apiCode 1008; passed to the fence screen and updated from its
	 * result.
	 */
	private Fence fence;

	private int fenceRequestId = -1;

	/**
	 * Makes the movement notification fire once per moving spell; showDevice clears it on any
	 * other state.
	 */
	private boolean moveWarmShown = false;

	private boolean moveWarmToggled = false;

	protected DeviceService trackService;

	protected PowerManager.WakeLock wakeLock;

	/**
	 * Carries both countdowns. It is created only when a device with state exists; while it is
	 * null, startRefresh, stopRefresh and the hide timer methods do nothing.
	 */
	private Handler refreshHandler;
	private ImageButton leftButton, rightButton;
	private View mapLayout, popupView, locationLayout, powerLayout,
			distanceLayout, line2View;
	private TextView popNameView, numberView, popStateView, popAddressView,
			deviceNameView, popSpeedView, gpsTimeView, nowTimeView,
			distanceView, accStateView, accSecondsView, locationStateView,
			powerStateView, clockNumView;
	private LinearLayout accLayout, pldaLayout, plLayout;
	private ZoomControlView zoomControl;
	private ScaleView scaleView;
	private Device device;
	private PopupWindow menuPopup;
	private TextView titleText, dropdownText;
	private ImageView moveWarmIcon;
	private TextView moveWarmText;
	private ImageButton navLoadButton;
	private ImageButton navMapButton, navRightButton, leftBackButton;
	private TextView intervalText;
	private View actionBar, clickToOpenView;
	/**
	 * True while the action bar is visible; the hide tick and a long click on the map flip it.
	 */
	private boolean fullScreenFlag = true;
	private String[] intervalValues;
	private LoadingDialog loadingDialog;
	private boolean navSignalOn;
	private ImageButton imageButton;
	private CameraPosition cameraPosition;
	private ImageView tempView;
	private boolean fullScreen;
	/**
	 * Coordinates each address request was sent for, keyed by request id, so a reply is cached
	 * under the requested position even if the device has moved since.
	 */
	private SparseArray<LatLng> pendingAddresses = new SparseArray<LatLng>();
	/**
	 * Id of the latest address request; only its reply is applied, so earlier replies are ignored.
	 */
	private int addressRequestId = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returns early when restored, before any view or field is set up.
		// Later lifecycle methods must therefore cope with null fields.
		if (isRestored()) {
			return;
		}
		
		// Analytics event tagging which function was opened.
		HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "谷歌地图追踪");
        MobclickAgent.onEvent(this, "ev_function", map);
        
		setContentView(R.layout.activity_gtrack);
		// Dim wake lock that keeps the screen on; it is acquired only while auto refresh is on
		// (onStart or the refresh menu item) and released in onPause.
		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"My Tag");

		device = AppUtils.currentDevice;
		// Without a current device and its state, no views, handler, service or map are set up.
		if (device == null || device.state == null) {
			return;
		}
		// Numeric seconds that run parallel to the dialog's entry labels; the chosen index selects
		// the interval from here.
		intervalValues = getResources().getStringArray(R.array.entryvalues_list_preference_monitor_interval);
		refreshHandler = new TrackHandler(this);
		
		// Views must exist before startRefresh, because every tick writes into intervalText and
		// clockNumView.
		findViews();

		if (CarOnlineApp.trackInterval > 0) {
			// autoRefresh starts false, so this toggle always turns it on and starts the
			// countdown; the else branch covers an interval of 0 by hiding the countdown text.
			autoRefresh = !autoRefresh;
			if (autoRefresh) {
				startRefresh();
			} else {
				stopRefresh();
			}
		} else {
			
			this.intervalText.setVisibility(View.GONE);
			this.dropdownText.setText(R.string.auto_refresh_close);
		}

		MobclickAgent.onEvent(this, "ev_track");
		
		screenReceiver = new ScreenOnOffReceiver();
		// The service reports back to this activity through onServiceReady and onResult.
		trackService = new DeviceService(getApplicationContext(), this);
		trackService.start();
		
		// initMap finishes the activity when googleMap is null, so everything after it assumes a
		// map.
		initMap();
		
		// The traffic layer choice is stored under its own key and restored on each visit.
		navSignalOn = PrefUtils.getBoolean("nav_signal_gtrack", false);
		updateNavSignalIcon(navSignalOn);
		if (googleMap != null) {
			googleMap.setTrafficEnabled(navSignalOn);
		}

		registerReceiver(screenReceiver, screenOffFilter);
		registerReceiver(screenReceiver, screenOnFilter);
	}

	private void updateNavSignalIcon(Boolean isOn) {
		if (isOn) {
			navLoadButton.setImageResource(R.drawable.nav_map_load_press);
		} else {
			navLoadButton.setImageResource(R.drawable.nav_map_load_normal);
		}
	}

	private void showNavSignalToast(Boolean isOn) {
		if (isOn) {
			Toast.makeText(this, getString(R.string.nav_signal_true),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.nav_signal_false),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Binds the screen controls and inflates popupView without a parent, because the info window
	 * adapter returns it as the device's window. It reads device.state for the ACC row and
	 * device.name for the title, so both must be set.
	 */
	protected void findViews() {
		
		actionBar = findViewById(R.id.actionbar);
		
		navLoadButton = (ImageButton) findViewById(R.id.nav_map_load);
		navLoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One tap flips the traffic layer, the icon, the toast, the map and the stored
				// preference together, so they stay in step.
				navSignalOn = !navSignalOn;
				updateNavSignalIcon(navSignalOn);
				showNavSignalToast(navSignalOn);
				googleMap.setTrafficEnabled(navSignalOn);
				PrefUtils.putBoolean("nav_signal_gtrack", navSignalOn);
			}
		});
		this.clickToOpenView = findViewById(R.id.clickToOpen);
		clickToOpenView.setVisibility(View.VISIBLE);
		clockNumView = (TextView) findViewById(R.id.showclockNum);
		clockNumView.setOnClickListener(this);
		this.tempView = (ImageView) findViewById(R.id.tempTv);
		this.tempView.setOnClickListener(this);
		
		this.popupView = LayoutInflater.from(this).inflate(
				R.layout.popup_layout_omap, null);
		this.popNameView = (TextView) popupView.findViewById(R.id.pop_name);
		this.numberView = (TextView) popupView.findViewById(R.id.pop_number);
		this.popStateView = (TextView) popupView.findViewById(R.id.pop_state);
		this.popAddressView = (TextView) popupView
				.findViewById(R.id.pop_address);
		popAddressView.setOnClickListener(this);
		this.nowTimeView = (TextView) popupView.findViewById(R.id.nowTimeTv);
		this.popSpeedView = (TextView) popupView.findViewById(R.id.pop_speed);
		this.distanceLayout = popupView.findViewById(R.id.distance);
		this.distanceView = (TextView) popupView.findViewById(R.id.pop_distance);

		this.accLayout = (LinearLayout) popupView.findViewById(R.id.acc_ll);
		this.accStateView = (TextView) popupView
				.findViewById(R.id.pop_acc_state);
		this.accSecondsView = (TextView) popupView
				.findViewById(R.id.pop_acc_seconcds);
		this.line2View = popupView.findViewById(R.id.line_show2);
		this.line2View.setVisibility(View.VISIBLE);
		this.pldaLayout = (LinearLayout) popupView.findViewById(R.id.plda_layout);
		this.plLayout = (LinearLayout) popupView.findViewById(R.id.pl_layout);
		pldaLayout.setVisibility(View.VISIBLE);
		plLayout.setVisibility(View.VISIBLE);
		
		// Placeholder text until updateDistance writes a real distance.
		if (StringUtils.isEmpty(this.distanceView.getText().toString())) {
			this.distanceView.setText(R.string.cacu_distance);
		}

		this.powerLayout = popupView.findViewById(R.id.power_ll);
		this.locationLayout = popupView.findViewById(R.id.location_ll);

		this.locationStateView = (TextView) popupView
				.findViewById(R.id.pop_acc_state_location);
		this.powerStateView = (TextView) popupView
				.findViewById(R.id.pop_acc_state_power);
		this.distanceLayout.setVisibility(View.VISIBLE);

		// The ACC row appears only when the ACC state is known (not -1) and has a positive
		// duration.
		if (device.state.acc != -1 && device.state.acc_seconds > 0) {
			this.accLayout.setVisibility(View.VISIBLE);
		} else {
			this.accLayout.setVisibility(View.GONE);
		}

		deviceNameView = (TextView) findViewById(R.id.device_name);
		gpsTimeView = (TextView) findViewById(R.id.gps_time);

		navRightButton = (ImageButton) findViewById(R.id.nav_right);
		navRightButton.setOnClickListener(this);
		navMapButton = (ImageButton) findViewById(R.id.nav_map);
		navMapButton.setOnClickListener(this);
		intervalText = (TextView) findViewById(R.id.interval);
		dropdownText = (TextView) findViewById(R.id.dropdown);
		dropdownText.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(device.name);

		imageButton = (ImageButton) findViewById(R.id.image_button);
		imageButton.setVisibility(View.INVISIBLE);
		imageButton.setBackgroundResource(R.drawable.icon_9);
		imageButton.setOnClickListener(this);

		leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);

		leftBackButton = (ImageButton) findViewById(R.id.leftBackButton);
		leftBackButton.setOnClickListener(this);
		
		rightButton = (ImageButton) findViewById(R.id.right_button);
		rightButton.setVisibility(View.GONE);
		rightButton.setBackgroundResource(R.drawable.btn_right_menu);
		rightButton.setOnClickListener(this);

		zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);
		scaleView = (ScaleView) findViewById(R.id.scaleView);

		mapLayout = findViewById(R.id.map_relative_layout);
	}

	/**
	 * Finds the position of the current trackInterval in intervalValues so the dialog can
	 * preselect it; returns 0 when no entry matches.
	 */
	private int findIntervalIndex() {
		for (int i = 0; i < intervalValues.length; i++) {
			if (Integer.valueOf(intervalValues[i]) == CarOnlineApp.trackInterval) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds a new popup menu on every call, reflecting the current refresh and move-alert state,
	 * and shows it under v; every item dismisses the popup after it acts.
	 */
	private void showMenuPopup(View v) {
		View popupMenuView = getLayoutInflater().inflate(R.layout.layout_popup_menu_track, null);
		LinearLayout refreshLayout = (LinearLayout) popupMenuView.findViewById(R.id.item_refresh);
		LinearLayout fenceLayout = (LinearLayout) popupMenuView.findViewById(R.id.item_fence);
		ImageView refreshImg = (ImageView) popupMenuView.findViewById(R.id.img_fresh);
		TextView refreshText = (TextView) popupMenuView.findViewById(R.id.tv_refresh);
		moveWarmIcon = (ImageView) popupMenuView.findViewById(R.id.move_warm);
		moveWarmText = (TextView) popupMenuView.findViewById(R.id.warm_move);
		
		// The label offers the opposite of the current state; with an interval of 0 it keeps the
		// layout's default text.
		if (CarOnlineApp.trackInterval > 0) {
			if (autoRefresh) {
				refreshText.setText(R.string.refresh_off);
			} else {
				refreshText.setText(R.string.refresh_on);
			}
		}

		if (CarOnlineApp.moveWarm) {
			moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
		} else {
			moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
		}

		popupMenuView.findViewById(R.id.item_alarm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GTrackActivity.this,
								AlarmCategoryListActivity.class);
						intent.putExtra("FILTER", "dev");
						intent.putExtra("IMEI", device.imei);
						startActivity(intent);

						if (menuPopup != null && menuPopup.isShowing()) {
							menuPopup.dismiss();
						}
					}
				});

		popupMenuView.findViewById(R.id.item_cmd).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// State 2 is the one showDevice labels offline, and commands are refused
						// in that state.
						if (device.state.getState() == 2) {
							Toast.makeText(GTrackActivity.this,
									getString(R.string.device_is_offline),
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(GTrackActivity.this,
									CommandListWebActivity.class);
							intent.putExtra("DEVICE", device);
							startActivity(intent);
						}

						if (menuPopup != null && menuPopup.isShowing()) {
							menuPopup.dismiss();
						}
					}
				});

		popupMenuView.findViewById(R.id.item_move_warm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						moveWarmToggled = true;
						// The move alert is an app-wide flag in CarOnlineApp, so it outlasts this
						// screen; showDevice reads it to decide on the notification.
						if (!CarOnlineApp.moveWarm) {
							moveWarmIcon.setImageResource(R.drawable.icon_nock_press);
							CarOnlineApp.moveWarm = true;
							Toast.makeText(GTrackActivity.this,
									getString(R.string.device_move_warm),
									Toast.LENGTH_SHORT).show();
						} else {
							moveWarmIcon.setImageResource(R.drawable.icon_nock_noraml);
							CarOnlineApp.moveWarm = false;
							Toast.makeText(GTrackActivity.this,
									getString(R.string.device_move_warm_off),
									Toast.LENGTH_SHORT).show();
						}
						if (menuPopup != null && menuPopup.isShowing()) {
							menuPopup.dismiss();
						}
					}
				});

		refreshLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (CarOnlineApp.trackInterval > 0) {
					autoRefresh = !autoRefresh;
					
					// The wake lock follows auto refresh, so the screen stays on dimly only while
					// polling.
					if (autoRefresh) {
						if (wakeLock != null && !wakeLock.isHeld()) {
							wakeLock.acquire();
						}
						
						Toast.makeText(GTrackActivity.this, R.string.refresh_on, Toast.LENGTH_SHORT).show();
						startRefresh();
					} else {
						if (wakeLock != null && wakeLock.isHeld()) {
							wakeLock.release();
						}
						Toast.makeText(GTrackActivity.this, R.string.refresh_off, Toast.LENGTH_SHORT).show();
						
						stopRefresh();
					}
				} else {
					Toast.makeText(GTrackActivity.this, R.string.auto_refresh_close, Toast.LENGTH_SHORT).show();
				}

				if (menuPopup != null && menuPopup.isShowing()) {
					menuPopup.dismiss();
				}
			}
		});

		fenceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GTrackActivity.this, GFenceActivity.class);

				// Request code 100 is matched in onActivityResult to reload the fence after the
				// fence screen closes.
				intent.putExtra("FENCE", fence);
				intent.putExtra("IMEI", device);
				startActivityForResult(intent, 100);

				if (menuPopup != null && menuPopup.isShowing()) {
					menuPopup.dismiss();
				}
			}
		});

		if (device.efence_support) {
			fenceLayout.setVisibility(View.VISIBLE);
		} else {
			fenceLayout.setVisibility(View.GONE);
		}
		menuPopup = new PopupWindow(popupMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		menuPopup.setTouchable(true);
		menuPopup.setOutsideTouchable(true);
		// A background drawable is set so the outside-touchable popup can close when the user taps
		// outside it.
		menuPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

		menuPopup.showAsDropDown(v);
	}


	/**
	 * 刷新设备马上加载地址
	 */
	@Override
	public void onServiceReady() {
		// Called back by the service when it is ready. It fills the popup, looks up the address
		// and loads the fence, because those requests need the service and must wait for it.
		if (device != null && device.state != null) {
			updateAddress(device);
			showDevice(device);
		}
		if (device != null) {
			fenceRequestId = trackService.requestFence(
					CarOnlineApp.token.access_token,
					CarOnlineApp.account,
					CarOnlineApp.getMapType(),
					device.imei
					);
		}
	}

	/**
	 * True when position lies inside the bounds the camera currently shows.
	 */
	private static boolean isLatLngVisible(com.google.android.gms.maps.GoogleMap map,
			LatLng position) {
		return map.getProjection().getVisibleRegion().latLngBounds.contains(position);
	}

	/**
	 * 注：异步获取地址
	 * 
	 * @param device
	 */
	protected void updateAddress(Device device) {
		// A position of exactly (0,0) counts as no fix and is skipped. A cache hit fills the popup
		// at once; a miss sends a request and records its coordinates under the returned id, for
		// example id 7 mapped to (31.2, 121.5) until the reply arrives.
		if (device.state.lng != 0 || device.state.lat != 0) {
			String address = CarOnlineApp.getCachedAddress(device.state.lng,
					device.state.lat);
			if (StringUtils.isEmpty(address)) {
				addressRequestId = trackService.requestAddress(
						CarOnlineApp.token.access_token, device.state.lng,
						device.state.lat, CarOnlineApp.account,
						CarOnlineApp.getMapType());
				pendingAddresses.put(addressRequestId, new LatLng(device.state.lat, device.state.lng));
			} else {
				device.state.address = address;
				popAddressView.setText(device.state.address);
			}
		}
	}

	@Override
	public void onResult(int requestId, Result result) {
		// Central reply handler. statusCode -10 is treated as a network failure, 1 as success
		// dispatched on apiCode, anything else as failure; each path dismisses the loading dialog.
		if (result.statusCode == -10) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
			// After a network failure, polling restarts only if the failed request is the state
			// request being tracked.
			if (this.autoRefresh && this.requestId == requestId) {
				startRefresh();
			}

		} else if (result.statusCode == 1) {
			if (result.apiCode == 1007) {
				// Feeds a location reply into the map's my-location layer through the listener
				// received in activate.
				Location location = (Location) result.mResult;
				locationSource.onLocationChanged(location);
			} else if (result.apiCode == 1003) {
				// Replies to older or cancelled state requests are dropped.
				if (this.requestId == requestId) {
					ArrayList<DeviceState> stateList = (ArrayList<DeviceState>) result.mResult;
					// Only the first state is used, since a single IMEI was requested; the list
					// must not be empty.
					this.device.state.copy(stateList.get(0));

					if (routeBitmap != null && !routeBitmap.isRecycled()) {
						routeBitmap.recycle();
					}

					if (this.useLocationUpdates) {
						updateDistance();
					}

					// 设备详情在show
					boolean isInfoWindowShown = deviceMarker.isInfoWindowShown();

					LatLng position = new LatLng(device.state.lat,
							device.state.lng);

					// The device's course rotates the arrow icon; for example a course of 90 turns
					// icons_gz4 a quarter turn clockwise.
					routeBitmap = rotateBitmap(
							getResources(),
							getResources().getDrawable(R.drawable.icons_gz4),
							device.state.course);
					deviceMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(routeBitmap));
					deviceMarker.setPosition(position);

					if (isInfoWindowShown && device != null
							&& device.state != null) {
						updateAddress(device);
						showDevice(device);
						// An info window does not update on its own, so showInfoWindow is called
						// again to show the new text.
						deviceMarker.showInfoWindow();
					}

					// Each reply adds one vertex, even when the position has not changed.
					trackPoints.add(position);
					trackLine.setPoints(trackPoints);

					// 本车不在剧中显示
					if (!isLatLngVisible(googleMap, position)
							&& this.locateMode == 0) {
						googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(position));
					}

					// 正在刷新
					if (this.autoRefresh) {
						startRefresh();
					} else {
						googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(position));
					}
				}
			} else if (result.apiCode == 1006) {
				if (addressRequestId == requestId) {
					// The address is cached under the coordinates the request was sent for, and
					// only then is the pending entry removed.
					LatLng latLng = pendingAddresses.get(requestId);
					if (this.device.state != null) {
						device.state.address = result.mResult.toString();
					}
					
					String address = result.mResult.toString();
					popAddressView.setText(address);
					
					if(address!=null){
						CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, address);
						this.pendingAddresses.remove(requestId);
					}
					
					if (deviceMarker != null && deviceMarker.isInfoWindowShown()) {
						showDevice(device);
						deviceMarker.showInfoWindow();
					}
				}
			} else if (result.apiCode == 1008) {
				// Only the reply to the latest fence request is kept.
				if (fenceRequestId == requestId) {
					Fence fence = (Fence) result.mResult;
					this.fence = fence;
				}
			}

			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			// A failed state request (apiCode 1003) restarts the countdown only when auto refresh
			// is on, because requestDeviceInfo stopped it before sending.
			if (result.apiCode == 1005) {
				Toast.makeText(this, getString(R.string.request_fail),
						Toast.LENGTH_SHORT).show();
			}
			if (result.apiCode == 1003 && this.autoRefresh) {
				startRefresh();
			}
		}
	}

	/**
	 * Manual refresh: shows a cancellable loading dialog with a 30-second timeout and sends one
	 * state request. Cancel and timeout set requestId to -1 so a late reply is not applied, and
	 * they restart polling if it was on.
	 */
	private void requestDeviceInfo() {
		loadingDialog = LoadingDialog.create(this, "",
				getString(R.string.loading), true, 30 * 1000,
				new LoadingDialog.OnDialogCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						requestId = -1;
						if (autoRefresh) {
							startRefresh();
						}
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						requestId = -1;
						if (autoRefresh) {
							startRefresh();
						}
						Toast.makeText(GTrackActivity.this,
								R.string.request_fail, Toast.LENGTH_SHORT)
								.show();
					}
				});

		requestId = trackService.requestDeviceStates(new String[] { device.imei },
				CarOnlineApp.account, CarOnlineApp.token.access_token,
				CarOnlineApp.getMapType());
		
		// The countdown stops after sending so it cannot issue a second request while this one is
		// pending; onResult restarts it.
		this.stopRefresh();
	}

	/**
	 * Runs both countdowns on the main thread. It holds the activity through a weak reference, and
	 * the tick chain ends once that reference is cleared.
	 */
	private static class TrackHandler extends Handler {
		WeakReference<GTrackActivity> activityRef;

		public TrackHandler(GTrackActivity activity) {
			activityRef = new WeakReference<GTrackActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GTrackActivity activity = activityRef.get();
			
			if (activity == null) {
				return;
			} else if (msg.what == REFRESH_WHAT) {
				// With an interval of 10, the ticks show 10, 9, …, 1; the next tick finds 0, sends
				// the request and shows 10 again, so a request goes out every 10 seconds unless a
				// reply restarts the count first.
				if (activity.refreshCountdown <= 0) {

					activity.requestId = activity.trackService.requestDeviceStates(
							new String[] { activity.device.imei },
							CarOnlineApp.account,
							CarOnlineApp.token.access_token,
							CarOnlineApp.getMapType());

					// Both views show the reset value; refreshCountdown is simply assigned the
					// same interval twice.
					activity.intervalText.setText(String
							.valueOf(activity.refreshCountdown = CarOnlineApp.trackInterval));
					activity.clockNumView.setText(String
							.valueOf(activity.refreshCountdown = CarOnlineApp.trackInterval));
				} else {
					activity.intervalText.setText(String
							.valueOf(activity.refreshCountdown));
					activity.clockNumView.setText(String
							.valueOf(activity.refreshCountdown));
				}
				// The tick reschedules itself before the decrement, so the loop stops only when
				// REFRESH_WHAT messages are removed.
				sendEmptyMessageDelayed(REFRESH_WHAT, 1000L);
				activity.refreshCountdown--;
			} else if (msg.what == HIDE_UI_WHAT) {
				// Starting from 10, the ticks count 10, 9, …, 5, and at 4 the bars hide (about six
				// seconds in). At 3 the count wraps to 10, so later cycles hide again only if a
				// long click has shown the bars.
				if (activity.hideCountdown <= 3) {
					activity.hideCountdown = activity.hideInterval;
				}  else if (activity.hideCountdown == 4 && activity.fullScreenFlag) {
					activity.fullScreenFlag = false;
					activity.actionBar.setVisibility(View.GONE);
					if(TbMainActivity.getTabBar()!=null){
						TbMainActivity.getTabBar().setVisibility(View.GONE);
					}
					activity.leftBackButton.setVisibility(View.VISIBLE);
					// The full-screen hint toast appears only the first time ever; the stored flag
					// suppresses it afterwards.
					boolean isFirstClick = PrefUtils.getBoolean("full_screen_g_track", true);
					if (isFirstClick) {
						PrefUtils.putBoolean("full_screen_g_track", false);
						Toast.makeText(activity, activity.getString(R.string.full_screen), Toast.LENGTH_LONG).show();
					}
				}

				sendEmptyMessageDelayed(HIDE_UI_WHAT, 1000L);
				activity.hideCountdown--;
			}
		}
	}

	/**
	 * Stops polling while the screen is off. When the screen turns on with auto refresh, it
	 * requests state at once if the service is bound and restarts the countdown; exceptions from
	 * the request are printed, so the restart still happens.
	 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				stopRefresh();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				if (autoRefresh) {
					try {
						if (trackService != null && trackService.isBound()) {
							requestId = trackService.requestDeviceStates(
									new String[] { device.imei },
									CarOnlineApp.account,
									CarOnlineApp.token.access_token,
									CarOnlineApp.getMapType());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					startRefresh();
				}
			}
		}
	}

	/**
	 * Restarts the countdown from the full interval. It removes any pending tick and posts one
	 * immediately, so repeated calls never stack parallel loops; it does nothing when the interval
	 * is 0 or the handler is missing.
	 */
	private void startRefresh() {
		try {
			if (CarOnlineApp.trackInterval > 0) {
				this.refreshCountdown = CarOnlineApp.trackInterval;
				if (refreshHandler != null) {
					refreshHandler.removeMessages(REFRESH_WHAT);
					refreshHandler.sendEmptyMessage(REFRESH_WHAT);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels pending ticks and resets the count; a request already sent is still delivered to
	 * onResult.
	 */
	private void stopRefresh() {
		this.refreshCountdown = CarOnlineApp.trackInterval;
		if (refreshHandler != null) {
			refreshHandler.removeMessages(REFRESH_WHAT);
		}
	}

	/**
	 * The hide loop runs only in full-screen mode; otherwise any pending hide tick is cancelled.
	 */
	private void startHideTimer() {
		if (CarOnlineApp.fullScreen) {
			this.hideCountdown = hideInterval;
			if (refreshHandler != null) {
				refreshHandler.removeMessages(HIDE_UI_WHAT);
				refreshHandler.sendEmptyMessage(HIDE_UI_WHAT);
			}
		} else {
			if (refreshHandler != null) {
				refreshHandler.removeMessages(HIDE_UI_WHAT);
			}
		}
	}

	private void stopHideTimer() {
		this.hideCountdown = hideInterval;
		if (refreshHandler != null) {
			refreshHandler.removeMessages(HIDE_UI_WHAT);
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		// Each phone fix is kept, uploaded tagged GOOGLE while the service is bound, and used to
		// redraw the distance line.
		lastLocation = location;
		if (trackService != null && trackService.isBound()) {
			trackService.uploadLocation(
					CarOnlineApp.token.access_token,
					CarOnlineApp.account,
					"GOOGLE",
					location);
		}
		if (this.useLocationUpdates && deviceMarker != null) {
			updateDistance();
		}
	}

	/**
	 * Draws the red line and writes the straight-line distance from the phone to the device.
	 * Distances over 1000 m are shown in km with one decimal (2345 m becomes 2.3 plus the km
	 * unit); otherwise in metres (850 m becomes 850.0). Without a phone fix, it only re-shows the
	 * window, and it requires deviceMarker.
	 */
	protected void updateDistance() {
		if (lastLocation != null) {
			LatLng markerPosition = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			LatLng position = new LatLng(device.state.lat, device.state.lng);

			ArrayList<LatLng> points = new ArrayList<LatLng>();
			points.add(markerPosition);
			points.add(position);
			distanceLine.setPoints(points);

			float[] result = new float[1];
			Location.distanceBetween(markerPosition.latitude,
					markerPosition.longitude, position.latitude,
					position.longitude, result);
			double distance = result[0];
			if (distance > 1000) {
				distanceView.setText(String.format("%1$.1f%2$s",
						(distance / 1000),
						getString(R.string.unit_meter_km)));
			} else {
				distanceView
						.setText(String.format(
								"%1$.1f%2$s",
								distance,
								getString(R.string.unit_meter)));
			}
		}
		deviceMarker.showInfoWindow();
	}

	@Override
	public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Phone updates start only after the client connects, which the connect calls in onResume
		// and onRestart trigger.
		locationClient.requestLocationUpdates(LOCATION_REQUEST, this);
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Returning false leaves the map's default behaviour, centering on the marker and opening its
	 * window, in place.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (device != null && device.state != null) {
			updateAddress(device);
		}

		return false;
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener locationSource) {
		this.locationSource = locationSource;
	}

	@Override
	public void deactivate() {
		this.locationSource = null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// onMarkerClick ignores its argument, so passing null simply refreshes the address.
		onMarkerClick((Marker) null);
	}

	private void initLocationClient() {
		if (locationClient == null) {
			locationClient = new com.google.android.gms.location.LocationClient(
					getApplicationContext(), this, this);
		}
	}

	/**
	 * Without a map the screen cannot work, so it closes with a toast.
	 */
	private void initMap() {
		if (googleMap != null) {
			setupMap();
		} else {
			Toast.makeText(getApplicationContext(),
					"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// 设置定位
	private void setupMap() {

		// With this activity as the location source, the blue dot moves only when locationSource
		// is called, which in onResult happens for replies with apiCode 1007.
		if (this.useLocationUpdates) {
			googleMap.setLocationSource((LocationSource) this);
			googleMap.setMyLocationEnabled(true);
		} else {
			googleMap.setMyLocationEnabled(false);
		}
		googleMap.setOnMapClickListener((com.google.android.gms.maps.GoogleMap.OnMapClickListener) this);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
		googleMap.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this);
		googleMap.setOnMapLongClickListener((com.google.android.gms.maps.GoogleMap.OnMapLongClickListener) this);
		googleMap.getUiSettings().setTiltGesturesEnabled(true);
		// The custom zoom and scale widgets drive and track the map themselves; the camera
		// listener keeps the scale bar current.
		zoomControl.setMap(googleMap);
		scaleView.setMap(googleMap);

		googleMap.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				scaleView.refreshScaleView();
			}
		});

		googleMap
				.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker marker) {
						View v = null;
						// Only deviceMarker gets popupView; returning null for other markers
						// leaves the map's default window.
						if (marker.equals(deviceMarker)) {
							showDevice(device);
							v = popupView;
						}

						return v;
					}

					@Override
					public View getInfoContents(Marker arg0) {
						return null;
					}
				});

		// Runs last because it needs the configured map, and it sets the deviceMarker the adapter
		// compares against.
		addDeviceMarker();
	}

	/**
	 * Centers on the device at zoom 15 and adds a fixed icons_gz1 marker; its reference is not
	 * kept, so it stays at the starting position. It then adds the rotating deviceMarker, the
	 * green geodesic track seeded with the start, and the empty red distance line.
	 */
	private void addDeviceMarker() {
		LatLng position = new LatLng(device.state.lat, device.state.lng);
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 15.0F));
		googleMap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(position)
				.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icons_gz1)));

		if (routeBitmap != null && !routeBitmap.isRecycled()) {
			routeBitmap.recycle();
		}

		routeBitmap = rotateBitmap(
				getResources(),
				getResources().getDrawable(R.drawable.icons_gz4),
				device.state.course);

		deviceMarker = googleMap
				.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f)
						.position(position)
						.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(routeBitmap)));

		trackOptions = new PolylineOptions().width(5).color(Color.argb(255, 0, 255, 0)).geodesic(true);

		trackPoints.add(position);
		// The polyline is created without points; onResult supplies them from trackPoints.
		trackLine = googleMap.addPolyline(trackOptions);

		distanceLine = googleMap.addPolyline(new PolylineOptions().width(5).color(Color.RED).geodesic(true));
		deviceMarker.showInfoWindow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Recreates or reconnects the location client that onPause disconnected and unregistered.
		initLocationClient();
		
		// Callbacks are registered again because stopLocationUpdates removed them; without this,
		// onConnected would not start updates.
		if (!locationClient.isConnectionCallbacksRegistered((GooglePlayServicesClient.ConnectionCallbacks) this)) {
			locationClient.registerConnectionCallbacks((GooglePlayServicesClient.ConnectionCallbacks) this);
		}
		
		if (locationClient != null && !locationClient.isConnected()) {
			if (useLocationUpdates) {
				locationClient.connect();
			}
		}

		if (mapLayout != null) {
			mapLayout.setVisibility(View.VISIBLE);
		}
		
		// Restarts polling and the hide loop that onPause cancelled.
		if (autoRefresh) {
			startRefresh();
		}
		
		startHideTimer();
	}

	@Override
	protected void onPause() {
		// Releasing the wake lock here lets the screen dim while the activity is in the
		// background; onStart takes it again if polling is on.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		stopLocationUpdates();
		
		stopRefresh();
		stopHideTimer();
		
		if (mapLayout != null) {
			mapLayout.setVisibility(View.INVISIBLE);
		}
		
		super.onPause();
	}

	private void stopLocationUpdates() {
		if (locationClient != null) {
			if (locationClient.isConnected()) {
				locationClient.disconnect();
			}

			locationClient.unregisterConnectionCallbacks((GooglePlayServicesClient.ConnectionCallbacks) this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// Takes the wake lock again when the activity returns with polling on.
		if(wakeLock!=null && !wakeLock.isHeld() && this.autoRefresh){
			wakeLock.acquire();
		}
		
		// Copies the name, number and phone from CarOnlineApp.currentDevice when it is the same
		// IMEI but those fields changed, and redraws the popup.
		if(CarOnlineApp.currentDevice!=null && device != null){
			Device dev = CarOnlineApp.currentDevice;
			if(dev != null && device.imei.equals(dev.imei)){
				if(!device.name.equals(dev.name)
						|| !device.number.equals(dev.number) || !device.phone.equals(dev.phone)){
					
					device.name = dev.name;
					device.number = dev.number;
					device.phone =dev.phone;
					
					showDevice(dev);
				}
			}
		}
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopRefresh();

		if (locationClient != null && locationClient.isConnected()) {
			locationClient.disconnect();
		}
	}

	@Override
	protected void onRestart() {
		// Runs before onStart and onResume; onResume calls startRefresh again, which just restarts
		// the same single loop.
		if (autoRefresh) {
			startRefresh();
		}
		super.onRestart();

		if (useLocationUpdates) {
			if (locationClient != null && !locationClient.isConnected()) {
				locationClient.connect();
			}
		}
	}

	/**
	 * Returns a rotated ARGB_8888 copy of the drawable's bitmap and throws
	 * IllegalArgumentException for any other drawable type. createBitmap may return its input
	 * unchanged, so the intermediate copy is recycled only when a new bitmap came back.
	 */
	private static Bitmap rotateBitmap(Resources res, Drawable source,
			float degree) {
		if (!(source instanceof BitmapDrawable)) {
			throw new IllegalArgumentException(
					"source drawable must be an instance of BitmapDrawable");
		}

		int width = source.getIntrinsicWidth();
		int height = source.getIntrinsicHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		Bitmap bitmap = ((BitmapDrawable) source).getBitmap().copy(
				Bitmap.Config.ARGB_8888, false);

		Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		if (newBmp != bitmap) {
			bitmap.recycle();
		}
		return newBmp;
	}

	@Override
	public void onClick(View v) {
		// Toggles between the two map types and swaps the button background to match mapType.
		if (v == this.navMapButton) {
			if (mapType == 0) {
				googleMap.setMapType(4);
				mapType = 1;
				navMapButton
						.setBackgroundResource(R.drawable.nav_more_map_press);
			} else {
				googleMap.setMapType(1);
				mapType = 0;
				navMapButton
						.setBackgroundResource(R.drawable.nav_more_map_normal);
			}
		} else if (v == this.popAddressView) {
			Intent intent = new Intent(this, DeviceInfoActivity.class);
			intent.putExtra("DEVICE", device);
			startActivity(intent);
		} else if (v == this.rightButton) {
			showMenuPopup(v);
		} else if (v == leftButton || v == leftBackButton) {
			this.finish();
		} else if (v == this.imageButton) {
			requestDeviceInfo();
		}
		else if (v ==this.clockNumView) {
			requestDeviceInfo();
		}
		else if (v == navRightButton) {
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "查看本机位置");
			MobclickAgent.onEvent(this, "ev_function", map);
			
			// Switching to phone mode needs a fix; without one there is only a toast and the mode
			// stays at 0.
			if (this.locateMode == 0) {
				MobclickAgent.onEvent(this, "ev_locate");
				if (lastLocation == null) {
					Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT)
							.show();
				} else {

					if (googleMap != null) {
						com.google.android.gms.maps.CameraUpdate updt = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(lastLocation
								.getLatitude(), lastLocation.getLongitude()));
						googleMap.moveCamera(updt);
					}
					this.locateMode = 1;
					navRightButton
							.setImageResource(R.drawable.nav_location_map);
				}
			} else {
				this.locateMode = 0;
				if (googleMap != null) {
					
					// Leaving phone mode centers the camera back on the device.
					com.google.android.gms.maps.CameraUpdate updt = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(device.state.lat,
							device.state.lng));
					googleMap.moveCamera(updt);
					
					navRightButton.setImageResource(R.drawable.nav_person_map);
				}
			}
		} else  if(v == tempView) {		
			int defaultIndex = findIntervalIndex();
			
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.preference_title_track_interval)
					.setSingleChoiceItems(
							R.array.entries_list_preference_monitor_interval,
							defaultIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									CarOnlineApp.trackInterval = Integer
											.valueOf(GTrackActivity.this.intervalValues[which]);
									// Entry 0 turns polling off; any other entry starts it with
									// that many seconds. Both the seconds value and the chosen
									// index are stored.
									autoRefresh = which != 0;
									if (which == 0) {
										Toast.makeText(GTrackActivity.this, getString(R.string.refresh_off), Toast.LENGTH_SHORT).show();
										intervalText.setVisibility(View.GONE);
										dropdownText.setText(R.string.auto_refresh_close);
										stopRefresh();
									} else {
										Toast.makeText(GTrackActivity.this, getString(R.string.refresh_on), Toast.LENGTH_SHORT).show();
										intervalText.setVisibility(View.VISIBLE);
										dropdownText.setText(R.string.refresh_after_second);
										startRefresh();
									}
									
									PrefUtils.putString(
											"key_list_preference_track_interval",
											String.valueOf(CarOnlineApp.trackInterval));
									
									PrefUtils.putInt(
											"trackPreferenceChoosed",
											which);

									dialog.dismiss();
								}
							}).create();

			dialog.show();

		} else if (v == dropdownText) {
			
			int defaultIndex = findIntervalIndex();

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.preference_title_track_interval)
					.setSingleChoiceItems(
							R.array.entries_list_preference_monitor_interval,
							defaultIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									CarOnlineApp.trackInterval = Integer
											.valueOf(GTrackActivity.this.intervalValues[which]);
									autoRefresh = which != 0;
									if (which == 0) {
										Toast.makeText(GTrackActivity.this, getString(R.string.refresh_off), Toast.LENGTH_SHORT).show();
										intervalText.setVisibility(View.GONE);
										dropdownText.setText(R.string.auto_refresh_close);
										stopRefresh();
									} else {
										Toast.makeText(GTrackActivity.this, getString(R.string.refresh_on), Toast.LENGTH_SHORT).show();
										intervalText.setVisibility(View.VISIBLE);
										dropdownText.setText(R.string.refresh_after_second);
										startRefresh();
									}
									
									PrefUtils.putString(
											"key_list_preference_track_interval",
											String.valueOf(CarOnlineApp.trackInterval));
									
									PrefUtils.putInt(
											"trackPreferenceChoosed",
											which);

									dialog.dismiss();
								}
							}).create();

			dialog.show();
		}
	}
	
	/**
	 * Fills the popup and the action bar from one device snapshot; it does nothing without a
	 * state.
	 */
	private void showDevice(Device device) {
		if (device != null && device.state != null) {
			popNameView.setText(device.name);
			if (TextUtils.isEmpty(device.number)) {
				numberView.setText("");
			} else {
				numberView.setText(device.number);
			}
			deviceNameView.setText(device.name);

			if (device.state != null) {
				// ACC values other than 1 or 0 leave the row's previous text as it was.
				if (device.state.acc == 1) {
					accStateView
							.setText(getString(R.string.acc_open));
					accSecondsView.setText(String.format(
							"(%1$s)",
							TimeFormatUtils.formatDuration(
									this,
									device.state.acc_seconds)));
				} else if (device.state.acc == 0) {
					accStateView
							.setText(getString(R.string.acc_close));
					accSecondsView.setText(String.format(
							"(%1$s)",
							TimeFormatUtils.formatDuration(
									this,
									device.state.acc_seconds)));
				}

				if (StringUtils.isEmpty(device.state.locationType)) {
					locationLayout.setVisibility(View.GONE);
				} else {
					locationLayout.setVisibility(View.VISIBLE);
					locationStateView
							.setText(device.state.locationType);
				}
				// Power is shown when a value is present, unless dev_type equals the one excluded
				// model string.
				if (!StringUtils.isEmpty(device.state.power)
						&& (StringUtils.isEmpty(device.dev_type) || !device.dev_type.equals("GM08A"))) {

					powerLayout.setVisibility(View.VISIBLE);
					powerStateView
							.setText(device.state.power);
				}else{
					powerLayout.setVisibility(View.GONE);
				}
					
					

				// heart_time is in seconds, so it is scaled to milliseconds and formatted in the
				// default time zone; both time views show the same value.
				String gpsTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(device.state.heart_time * 1000L));
				gpsTimeView.setText(gpsTime);

				nowTimeView.setText(gpsTime);

				switch (device.state.getState()) {
				case 0:
					this.popSpeedView.setVisibility(View.VISIBLE);
					this.popSpeedView
							.setText(device.state.speed + "km/h");
					this.popStateView
							.setText(R.string.car_state_runing2);

					// Posts the movement notification once when the device is moving and the move
					// alert is on; any other state resets the flag, so the next departure alerts
					// again.
					if (CarOnlineApp.moveWarm && !moveWarmShown
							&& device.state.getState() == 0) {
						NotificationUtils.showNotification(GTrackActivity.this);
						moveWarmShown = true;
					}
					break;
				case 1:
					this.popSpeedView.setVisibility(View.VISIBLE);
					this.popSpeedView
							.setText(TimeFormatUtils.formatDuration(this,
									device.state.seconds));
					this.popStateView
							.setText(R.string.car_state_stop2);
					moveWarmShown = false;
					break;
				case 2:
					this.popSpeedView.setVisibility(View.VISIBLE);
					this.popSpeedView
							.setText(TimeFormatUtils.formatDuration(this,
									device.state.seconds));
					this.popStateView
							.setText(R.string.car_state_offline2);
					moveWarmShown = false;
					break;
				case 3:
					this.popStateView
							.setText(R.string.car_state_disable2);
					moveWarmShown = false;
					break;
				case 4:
					this.popSpeedView.setVisibility(View.VISIBLE);
					this.popSpeedView
							.setText(TimeFormatUtils.formatDuration(this,
									device.state.seconds));
					this.popStateView
							.setText(getString(R.string.car_state_expire2));
					moveWarmShown = false;
					break;
				default:
					break;
				}

				// The placeholder stays until updateAddress fills in an address.
				if (TextUtils.isEmpty(device.state.address)) {
					popAddressView.setText(getString(R.string.reverse));
				} else {
					popAddressView.setText(device.state.address);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Tears down in reverse: receiver, service, both loops and the location client, then
		// clears the track list and everything drawn on the map.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		if (trackService != null) {
			trackService.stop();
		}

		stopRefresh();
		stopHideTimer();

		if (locationClient != null) {
			if (locationClient.isConnected()) {
				locationClient.disconnect();
			}

			locationClient.unregisterConnectionCallbacks((GooglePlayServicesClient.ConnectionCallbacks) this);
		}

		if (trackPoints != null) {
			trackPoints.clear();
		}

		if (googleMap != null) {
			googleMap.clear();
		}
		
		NotificationUtils.cancelVibration();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (100 == requestCode && resultCode == RESULT_OK) {
			
			// The fence screen returns its switch flag, which is applied to the local fence; the
			// fence is reloaded either way.
			if (data != null && data.hasExtra("switch") && fence != null) {
				this.fence.validateFlag = data.getIntExtra("switch", 0);
			} 

			fenceRequestId = trackService.requestFence(
					CarOnlineApp.token.access_token,
					CarOnlineApp.account,
					CarOnlineApp.getMapType(),
					device.imei
					);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		// In full-screen mode a long press toggles the bars and resets the hide count, so bars
		// shown this way hide again about six to seven seconds later.
		if (CarOnlineApp.fullScreen) {
			hideCountdown = hideInterval;

			if (fullScreenFlag) {
				actionBar.setVisibility(View.GONE);
				if(TbMainActivity.getTabBar()!=null){
					TbMainActivity.getTabBar().setVisibility(View.GONE);
				}
				fullScreenFlag = false;
				leftBackButton.setVisibility(View.VISIBLE);
			} else {
				actionBar.setVisibility(View.VISIBLE);
				if(TbMainActivity.getTabBar()!=null){
					TbMainActivity.getTabBar().setVisibility(View.VISIBLE);
				}
				fullScreenFlag = true;
				leftBackButton.setVisibility(View.GONE);
			}
		}
	}




}
