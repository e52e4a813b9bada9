/*
 * Shows the detail page for the current device: name, number, IMEI, phone, type, start and expiry
 * dates, contact rows and address. It also has links to update the device, list its alarms, open
 * the weizhang search screen and dial numbers. onCreate starts a DeviceService with this fragment
 * as its callback, onCreateView fills the views from AppUtils.currentDevice, and onResume switches
 * to CarOnlineApp.currentDevice. The address comes from the device state, then the app-wide cache,
 * then an asynchronous request whose reply reaches onResult keyed by request id. The service is
 * stopped in onDestroy.
 */
package com.calsalin.app.car.fragment.tmap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AlarmCategoryListActivity;
import com.calsalin.app.car.activity.DeviceInfoUpdateActivity;
import com.calsalin.app.car.activity.WeiZhangSearchActivity;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.tencent.mapsdk.raster.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class TMapDeviceMsgFragment extends Fragment implements
		View.OnClickListener, DeviceService.FenceCallback {
	private Activity hostActivity;
	private View rootView;
	private TextView titleText;

	private TextView deviceNameText;
	private TextView deviceNumberText;
	private TextViewEx addressText;

	private ImageButton backButton;
	private ImageButton actionButton;
	private TextView updateButton;

	private Device device;
	private DeviceService geocodeService;
	private String address;
	/**
	 * Id of the latest address request, -1 before any request. onResult applies only a reply that
	 * carries this id.
	 */
	private int pendingRequestId = -1;
	/**
	 * Coordinates per request id. They let a reply be cached under the position that was asked
	 * about, not wherever the device is by the time the reply arrives.
	 */
	private SparseArray<LatLng> pendingLocations = new SparseArray<LatLng>();
	/**
	 * Set by onServiceReady; until then onResume asks for the address itself.
	 */
	private boolean locationReady;

	private TextView openDateText;
	private TextView expiryDateText;
	private TextView deviceTypeText;
	private TextView phoneText;

	private TextView contactNameText;
	private TextView contactTelText;
	private TextView deviceNameTitleText;
	private TextViewEx imeiText;
	private View phoneLayout;
	private View imeiLayout;
	private View contactNameLayout;
	private View contactTelLayout;
	private TextView deviceCountText;
	private View weizhangLayout;
	private View currentDeviceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
		// Analytics, service start and preference init run only on first creation. When the
		// fragment is recreated from saved state, geocodeService stays null, and onDestroy allows
		// for that.
		if (savedInstanceState == null) {
			HashMap<String, String> map = new HashMap();
			map.put("ev_function", "车辆信息设置");
			MobclickAgent.onEvent(hostActivity, "ev_function", map);
			ActivityStateManager.register(this.hostActivity);
			geocodeService = new DeviceService(hostActivity, this);
			geocodeService.start();
			PrefUtils.init(hostActivity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A restored instance supplies no view.
		if (savedInstanceState != null) {
			return null;
		}
		// The inflated view is kept across calls and detached from any previous parent before it
		// is returned, because a view that already has a parent can't be added to another
		// container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_device_info_test, null);
		}
		ViewGroup parentView = (ViewGroup) rootView.getParent();
		if (parentView != null) {
			parentView.removeView(rootView);
		}
		bindViews(rootView);
		return rootView;
	}

	private void bindViews(View rootView) {
		titleText = (TextView) rootView.findViewById(R.id.title_text);

		deviceNameTitleText = (TextView) rootView
				.findViewById(R.id.device_name2);
		deviceCountText = (TextView) rootView
				.findViewById(R.id.currentDeviceNumTv);
		// The count label is set to the fixed value 10.
		deviceCountText.setText(10 + "");
		backButton = (ImageButton) rootView.findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);
		currentDeviceView = rootView.findViewById(R.id.currentDeviceInfoView);
		currentDeviceView.setOnClickListener(this);

		// 违章查询入口按配置显示
		weizhangLayout = rootView.findViewById(R.id.weizhanLayout);
		weizhangLayout.setOnClickListener(this);
		// The entry is shown only when the app reports a Chinese locale.
		if(CarOnlineApp.isChineseLocale()){
			weizhangLayout.setVisibility(View.VISIBLE);
		}else{
			weizhangLayout.setVisibility(View.GONE);
		}
		updateButton = (TextView) rootView.findViewById(R.id.updateDeviceButton);
		updateButton.setOnClickListener(this);


		imeiLayout = rootView.findViewById(R.id.imeiView);
		phoneLayout = rootView.findViewById(R.id.ll_phone);

		imeiText = (TextViewEx) rootView.findViewById(R.id.device_imei);
		deviceNameText = (TextView) rootView.findViewById(R.id.device_name);
		deviceNumberText = (TextView) rootView.findViewById(R.id.device_number);

		addressText = (TextViewEx) rootView.findViewById(R.id.pop_address);
		openDateText = (TextView) rootView.findViewById(R.id.open_date);
		expiryDateText = (TextView) rootView.findViewById(R.id.expiry_date);

		deviceTypeText = (TextView) rootView.findViewById(R.id.device_type);
		phoneText = (TextView) rootView.findViewById(R.id.phone);
		contactNameText = (TextView) rootView
				.findViewById(R.id.tv_contact_name);
		contactNameLayout = rootView.findViewById(R.id.ll_contact_name);
		contactTelText = (TextView) rootView.findViewById(R.id.tv_contact_tel);
		contactTelLayout = rootView.findViewById(R.id.ll_contact_tel);
		contactTelLayout.setOnClickListener(this);
		// Every device field below is filled only when AppUtils.currentDevice and its state exist.
		// Otherwise the views keep their layout defaults, and no copy or dial listeners are
		// attached.
		device = AppUtils.currentDevice;
		if (device != null && device.state != null) {
			// State 4, which the device popup labels with its expire string, replaces the address
			// with an expiry notice. The notice is followed by token.sp_contact and sp_phone
			// joined by a colon, each left empty when unset.
			if (device.state.getState() == 4) {
				String contact = "";
				if (!StringUtils.isEmpty(CarOnlineApp.token.sp_contact)) {
					contact = CarOnlineApp.token.sp_contact;
				}
				String phone = "";
				if (!StringUtils.isEmpty(CarOnlineApp.token.sp_phone)) {
					phone = CarOnlineApp.token.sp_phone;
				}
				addressText.setText(getResources().getString(
						R.string.device_is_expire_detail)
						+ contact + ":" + phone);
			} else {
				addressText.setText(device.state.address);
			}
			titleText.setText(device.name);
			deviceNameTitleText.setText(device.name);
			deviceNameText.setText(device.name);
			deviceNumberText.setText(device.number);
			imeiText.setText(device.imei);
			phoneText.setText(device.phone);
			deviceTypeText.setText(device.dev_type);
			// in_time is in seconds; multiplying by 1000L gives the milliseconds that formatDate
			// receives.
			openDateText.setText(StringUtils.formatDate(Long
					.valueOf(device.in_time) * 1000L));
			contactNameText.setText(device.owner);

			contactTelText.setText(device.tel);
			// The contact name and phone rows appear only for distributor accounts; a null token
			// hides them.
			if (CarOnlineApp.token != null
					&& CarOnlineApp.token.usertype == Token.UserType.DISTRIBUTOR) {
				contactNameText.setVisibility(View.VISIBLE);
				contactNameLayout.setVisibility(View.VISIBLE);
				contactTelText.setVisibility(View.VISIBLE);
				contactTelLayout.setVisibility(View.VISIBLE);
			} else {
				contactNameText.setVisibility(View.GONE);
				contactNameLayout.setVisibility(View.GONE);
				contactTelText.setVisibility(View.GONE);
				contactTelLayout.setVisibility(View.GONE);
			}
			// Expiry values below the fixed cutoff, zero included, are shown as a formatted date.
			// Any value at or above the cutoff shows the show_end_date text instead.
			if (device.out_time == 0 || device.out_time < 1924876800) {
				expiryDateText.setText(StringUtils
						.formatDate(Long.valueOf(device.out_time) * 1000L));
			} else {
				expiryDateText.setText(hostActivity
						.getString(R.string.show_end_date));
			}
			// For the one account name matched here, phone and IMEI are made INVISIBLE, which
			// keeps their space in the layout. The blocks below also skip the IMEI copy toast and
			// the phone-row dial listener for that account.
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户")) {
				phoneText.setVisibility(View.INVISIBLE);
				imeiText.setVisibility(View.INVISIBLE);
			} else {
				phoneText.setVisibility(View.VISIBLE);
				imeiText.setVisibility(View.VISIBLE);
			}

			addressText.setOnCopyListener(new TextViewEx.OnCopyListener() {

				@Override
				public void onCopy(View v, CharSequence text) {
					// The toast appears only when there was address text to copy.
					if (!TextUtils.isEmpty(addressText.getText())) {
						Toast.makeText(
								hostActivity,
								hostActivity.getResources().getString(R.string.address_copy_hint),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户"))
				;
			else{
				imeiText.setOnCopyListener(new TextViewEx.OnCopyListener() {
					@Override
					public void onCopy(View v, CharSequence text) {
						if (!TextUtils.isEmpty(imeiText.getText())) {
							Toast.makeText(
									hostActivity,
									hostActivity.getResources().getString(R.string.imei_copy_hint),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}


			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户"))
				;
			else
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dialing depends on device.phone being set and calls
						// device.phone. ACTION_CALL throws SecurityException without call
						// permission; the exception is caught so the tap does nothing.
						if (!StringUtils
								.isEmpty(device.phone)) {
							try {
								Intent intent = new Intent(
										Intent.ACTION_CALL);
								Uri data = Uri
										.parse("tel:"
												+ device.phone);
								intent.setData(data);
								startActivity(intent);
							} catch (SecurityException e) {
								e.printStackTrace();
							}
						}
					}
				});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, the globally selected device replaces device, so a device picked
		// elsewhere updates the name, number and title. The other fields still show what bindViews
		// wrote.
		if (CarOnlineApp.currentDevice != null) {
			deviceNameText.setText(CarOnlineApp.currentDevice.name);
			deviceNumberText.setText(CarOnlineApp.currentDevice.number);
			titleText.setText(CarOnlineApp.currentDevice.name);
			device = CarOnlineApp.currentDevice;
		}
		// Before the service reports ready, this requests the address directly. After that point,
		// onServiceReady has already done it.
		if (!locationReady && device != null && device.state != null) {
			refreshAddress();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the service started in onCreate.
		if (geocodeService != null) {
			geocodeService.stop();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are matched by view identity, and each handled branch returns at once.
		if (v == backButton) {
			hostActivity.finish();
			return;
		}

		if (v == actionButton) {
			return;
		}
		if (v == updateButton) {
			Intent intent = new Intent(hostActivity,
					DeviceInfoUpdateActivity.class);
			// address holds only a reply received in onResult. It is null when the shown address
			// came from the device state or the cache.
			intent.putExtra("DEVICE", device);
			intent.putExtra("address", address);
			startActivity(intent);
			return;
		}

		if (v == currentDeviceView) {
			Intent intent = new Intent(hostActivity,
					AlarmCategoryListActivity.class);
			// Opens the alarm list filtered to this device by its IMEI.
			intent.putExtra("FILTER", "dev");
			intent.putExtra("IMEI", device.imei);
			startActivity(intent);
			return;
		}

		if (v == weizhangLayout) {
			HashMap<String, String> map = new HashMap();
			map.put("ev_function", "违章查询");
			MobclickAgent.onEvent(hostActivity, "ev_function", map);
			//违章查询
			Intent intent = new Intent(hostActivity,
					WeiZhangSearchActivity.class);
			// The displayed address is copied into the device state so the next screen receives it
			// with the device; an expiry notice is not copied.
			if (device.state != null && device.state.getState() != 4) {
				device.state.address = addressText.getText().toString();
			}
			intent.putExtra("weizhang_device", device);
			startActivity(intent);
			return;
		}

		// Dials the contact number shown in this row. Without call permission, the
		// SecurityException is caught and the tap does nothing.
		if(v == contactTelLayout){
			if(device!=null){
				if (!StringUtils.isEmpty(device.tel)) {
					try {
						Intent intent = new Intent(Intent.ACTION_CALL);
						Uri data = Uri.parse("tel:" + device.tel);
						intent.setData(data);
						startActivity(intent);
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}


	}

	@Override
	public void onServiceReady() {
		// The flag is set before refreshing, so a later onResume does not issue a second request.
		this.locationReady = true;

		if (device.state != null) {
			refreshAddress();
		}
	}

	protected void refreshAddress() {
		// Sources are tried in order: an address already in the state, then the app-wide cache for
		// a non-zero position, then a network request. A position of exactly 0,0 with no address
		// leaves the text as it was.
		if (!TextUtils.isEmpty(device.state.address)) {
			addressText.setText(device.state.address);
		} else if (device.state.lng != 0 || device.state.lat != 0) {
			String addr = CarOnlineApp.getCachedAddress(device.state.lng,
					device.state.lat);
			if (StringUtils.isEmpty(addr)) {
				// requestAddress takes longitude before latitude, while LatLng takes latitude
				// first. The stored pair lets onResult cache the reply under the requested
				// coordinates.
				pendingRequestId = geocodeService.requestAddress(
						CarOnlineApp.token.access_token, device.state.lng,
						device.state.lat, CarOnlineApp.account,
						CarOnlineApp.getMapType());
				pendingLocations.put(pendingRequestId, new LatLng(
						device.state.lat, device.state.lng));
			} else {
				// A cache hit is written back into device.state, so later refreshes take the first
				// branch.
				device.state.address = addr;
				addressText.setText(device.state.address);
			}
		}
	}

	@Override
	public void onResult(int requestId, Result result) {
		// statusCode -10 shows the network error toast. statusCode 1 with apiCode 1006 applies the
		// address. Any other status with apiCode 1005 shows the request-failed toast, and every
		// other combination is ignored.
		if (result.statusCode == -10) {
			Toast.makeText(hostActivity, hostActivity.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else if (result.statusCode == 1) {
			if (result.apiCode == 1006
					&& pendingRequestId == requestId) {
				// Only the reply to the latest request is applied. The address is shown and cached
				// under the requested coordinates, but it is not written into device.state.
				address = result.mResult.toString();
				addressText.setText(address);
				LatLng location = pendingLocations.get(pendingRequestId);
				if (address != null) {
					CarOnlineApp.cacheAddress(location.getLongitude(),
							location.getLatitude(), address);
					pendingLocations.remove(pendingRequestId);
				}
			}
		} else if (result.apiCode == 1005) {
			Toast.makeText(hostActivity, hostActivity.getString(R.string.request_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

}
