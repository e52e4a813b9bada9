/*
 * Shows the details of AppUtils.currentDevice: name, number, IMEI, SIM phone, type, open and
 * expiry dates, owner contacts for distributors, and an address. The address is resolved by
 * refreshAddress in three steps: the device's own address, then the app's address cache, then an
 * asynchronous request through DeviceService whose answer arrives in onResult and is cached.
 * onCreate creates and starts the service; onServiceReady sets lookupDone and refreshes the
 * address, and until then each onResume tries the same refresh. Clicks open the alarm list, the
 * update screen, the violation search or a phone call.
 */
package com.calsalin.app.car.fragment.omap;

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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

/**
 * DeviceService reports back through the FenceCallback methods onServiceReady and onResult.
 */
public class OMapDeviceMsgFragment extends Fragment implements View.OnClickListener, DeviceService.FenceCallback {

	private Activity activity;
	private View rootView;
	private TextView titleText;
	private TextView deviceName;
	private TextView deviceNumber;
	private TextView openDate;
	private TextView expiryDate;

	private TextView deviceType;

	private TextView phone;
	private TextView deviceNumTv;
	private TextView deviceNameTop;
	private TextView contactName;
	private TextView contactTel;
	private TextViewEx address;
	private TextViewEx imei;
	private View phoneLayout;
	private View imeiLayout;

	private View contactNameLayout;
	private View contactTelLayout;

	private ImageButton backButton;
	private ImageButton extraButton;

	private DeviceService deviceService;
	private Device device;

	/**
	 * Id of the latest address request; onResult applies only the result carrying this id.
	 */
	private int requestId = -1;
	/**
	 * Maps each request id to the coordinates it asked about, so the returned text can be cached
	 * under those coordinates.
	 */
	private SparseArray<GeoPoint> pendingPoints = new SparseArray<GeoPoint>();
	/**
	 * Looked-up address text, passed on to the update screen; null until a lookup result arrives.
	 */
	private String addressText;

	private TextView updateButton;

	private View deviceInfoView;

	/**
	 * Set in onServiceReady; while false, onResume starts the address refresh itself.
	 */
	private boolean lookupDone;
	private View weizhanLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();

		// On a restore from saved state neither the service nor the analytics event is set up, and
		// onCreateView returns no view.
		if (savedInstanceState == null) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "车辆信息设置");
			MobclickAgent.onEvent(activity, "ev_function", map);
			ActivityStateManager.register(activity);

			// The fragment is its own callback, so the service answers through onServiceReady and
			// onResult.
			deviceService = new DeviceService(activity, this);
			deviceService.start();

			PrefUtils.init(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// rootView is kept in a field and reused; it is detached from any former parent first,
		// because a view with a parent cannot be added to another container.
		if (savedInstanceState == null) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.activity_device_info_test,
						null);
			}
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			initViews(rootView);
			return rootView;
		}
		return null;
	}

	private void initViews(View rootView) {

		titleText = (TextView) rootView.findViewById(R.id.title_text);
		deviceNameTop = (TextView) rootView.findViewById(R.id.device_name2);
		deviceNumTv = (TextView) rootView.findViewById(R.id.currentDeviceNumTv);
		deviceNumTv.setText("10");
		backButton = (ImageButton) rootView.findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);
		deviceInfoView = rootView.findViewById(R.id.currentDeviceInfoView);
		deviceInfoView.setOnClickListener(this);

		weizhanLayout = rootView.findViewById(R.id.weizhanLayout);
		weizhanLayout.setOnClickListener(this);

		// The violation-search entry is shown only under a Chinese locale.
		if (CarOnlineApp.isChineseLocale()) {
			weizhanLayout.setVisibility(View.VISIBLE);
		} else {
			weizhanLayout.setVisibility(View.GONE);
		}

		updateButton = (TextView) rootView.findViewById(R.id.updateDeviceButton);
		updateButton.setOnClickListener(this);

		imeiLayout = rootView.findViewById(R.id.imeiView);
		phoneLayout = rootView.findViewById(R.id.ll_phone);

		imei = (TextViewEx) rootView.findViewById(R.id.device_imei);
		deviceName = (TextView) rootView.findViewById(R.id.device_name);
		deviceNumber = (TextView) rootView.findViewById(R.id.device_number);
		address = (TextViewEx) rootView.findViewById(R.id.pop_address);
		openDate = (TextView) rootView.findViewById(R.id.open_date);
		expiryDate = (TextView) rootView.findViewById(R.id.expiry_date);

		deviceType = (TextView) rootView.findViewById(R.id.device_type);

		phone = (TextView) rootView.findViewById(R.id.phone);
		contactName = (TextView) rootView.findViewById(R.id.tv_contact_name);
		contactNameLayout = rootView.findViewById(R.id.ll_contact_name);

		contactTel = (TextView) rootView.findViewById(R.id.tv_contact_tel);
		contactTelLayout = rootView.findViewById(R.id.ll_contact_tel);
		contactTelLayout.setOnClickListener(this);

		// The device is read once here; onResume later swaps in CarOnlineApp.currentDevice when
		// that is set. Without a device or state, the views keep their layout defaults and no copy
		// or call listeners are set.
		device = AppUtils.currentDevice;

		if (device != null && device.state != null) {
			// Expired devices show the provider's contact instead of an address
			if (device.state.getState() == 4) {
				String sp_contact;
				// Blank provider contact or phone becomes an empty string, so the text reads
				// detail + contact + ":" + phone.
				if (!StringUtils.isBlank(CarOnlineApp.token.sp_contact)) {
					sp_contact = CarOnlineApp.token.sp_contact;
				} else {
					sp_contact = "";
				}
				String sp_phone;
				if (!StringUtils.isBlank(CarOnlineApp.token.sp_phone)) {
					sp_phone = CarOnlineApp.token.sp_phone;
				} else {
					sp_phone = "";
				}
				address.setText(getResources().getString(
						R.string.device_is_expire_detail)
						+ sp_contact + ":" + sp_phone);
			} else {
				address.setText(device.state.address);
			}

			titleText.setText(device.name);
			deviceNameTop.setText(device.name);
			deviceName.setText(device.name);
			deviceNumber.setText(device.number);
			
			imei.setText(device.imei);
			phone.setText(device.phone);

			deviceType.setText(device.dev_type);

			// In time date
			long inTime = Long.valueOf(device.in_time).longValue();
			openDate.setText(StringUtils.formatDate(inTime * 1000));

			// Contact name

			contactName.setText(device.owner);
			contactTel.setText(device.tel);
			if (CarOnlineApp.token != null
					&& CarOnlineApp.token.usertype == Token.UserType.DISTRIBUTOR) {
				// Only distributor has access right to see contact name
				contactName.setVisibility(View.VISIBLE);
				contactNameLayout.setVisibility(View.VISIBLE);
				contactTel.setVisibility(View.VISIBLE);
				contactTelLayout.setVisibility(View.VISIBLE);
			} else {
				contactName.setVisibility(View.GONE);
				contactNameLayout.setVisibility(View.GONE);
				contactTel.setVisibility(View.GONE);
				contactTelLayout.setVisibility(View.GONE);
			}

			// Out time date

			if (0 != device.out_time && device.out_time >= 1924876800L) {
				expiryDate.setText(activity.getString(R.string.show_end_date));
				
			} else {
				long outTime = Long.valueOf(device.out_time).longValue();
				expiryDate.setText(StringUtils.formatDate(outTime * 1000));

			}
	
			// For the account name compared here, phone and IMEI are made INVISIBLE, keeping their
			// space, and the blocks below skip the IMEI copy listener and the phone call listener.
			if (CarOnlineApp.account != null
					&& CarOnlineApp.account.equals("体验用户")) {
				phone.setVisibility(View.INVISIBLE);
				imei.setVisibility(View.INVISIBLE);
			} else {
				phone.setVisibility(View.VISIBLE);
				imei.setVisibility(View.VISIBLE);
			}

			
			// The copy listener only confirms the copy with a toast.
			address.setOnCopyListener(new TextViewEx.OnCopyListener() {
				@Override
				public void onCopy(View v, CharSequence text) {
					// copy success , if you need any customer operating, edit
					// it
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.address_copy_hint),
							Toast.LENGTH_SHORT).show();
				}

			});
			if (CarOnlineApp.account == null
					|| !CarOnlineApp.account.equals("体验用户")) {
				imei.setOnCopyListener(new TextViewEx.OnCopyListener() {
					@Override
					public void onCopy(View v, CharSequence text) {
						// copy success , if you need any customer operating,
						// edit it
						Toast.makeText(
								activity,
								activity.getResources().getString(
										R.string.imei_copy_hint),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			if (CarOnlineApp.account == null
					|| !CarOnlineApp.account.equals("体验用户")) {
				phoneLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The call only goes ahead when device.phone is non-blank. ACTION_CALL
						// throws SecurityException when the call permission is missing, and that
						// exception is swallowed here.
						if (!StringUtils.isBlank(device.phone)) {
							Intent intent;
							try {
								intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + device.phone));
								startActivity(intent);
							} catch (SecurityException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Once lookupDone is true, resumes no longer refresh the address; only onServiceReady
		// does.
		if (!lookupDone) {
			if (device == null || device.state == null) {
				return;
			}
			refreshAddress();
		}

		// CarOnlineApp.currentDevice is a different static from the AppUtils.currentDevice read in
		// initViews; when set it replaces device, so later clicks use it.
		if (CarOnlineApp.currentDevice != null) {
			deviceName.setText(CarOnlineApp.currentDevice.name);
			deviceNumber.setText(CarOnlineApp.currentDevice.number);
			titleText.setText(CarOnlineApp.currentDevice.name);
			device = CarOnlineApp.currentDevice;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// deviceService is null when the fragment was created from saved state.
		if (deviceService != null) {
			deviceService.stop();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			activity.finish();
		} else if (view == extraButton) {

		} else if (view == updateButton) {
			Intent intent = new Intent(activity,
					DeviceInfoUpdateActivity.class);
			// addressText is null here unless an address lookup result has already arrived.
			intent.putExtra("DEVICE", device);
			intent.putExtra("address", addressText);
			startActivity(intent);
		} else if (view == deviceInfoView) {
			// Jump to Alarm Center page
			Intent intent = new Intent(activity, AlarmCategoryListActivity.class);
			intent.putExtra("FILTER", "dev");
			intent.putExtra("IMEI", device.imei);
			startActivity(intent);
		} else if (view == weizhanLayout) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "违章查询");
			MobclickAgent.onEvent(activity, "ev_function", map);
			Intent intent = new Intent(activity, WeiZhangSearchActivity.class);
			// 需要添加车辆地址到输入框里面

			if (device.state != null && device.state.getState() != 4) {
				device.state.address = address.getText().toString();
			}

			intent.putExtra("weizhang_device", device);
			startActivity(intent);
		} else if (contactTelLayout == view) {
			// Same call pattern as the SIM phone row, using the owner's tel.
			if (null != device && !StringUtils.isBlank(device.tel)) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + device.tel));
					startActivity(intent);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onServiceReady() {
		// Setting the flag first stops later onResume calls from repeating the refresh.
		lookupDone = true;
		if (device.state != null) {
			refreshAddress();
		}
	}

	/**
	 * If state.address is empty and lat and lng are both zero, neither the view nor the state is
	 * changed.
	 */
	protected void refreshAddress() {
		// 车辆信息位置地址 优先显示已反查过的，返回值未空则显示后台返回的，还是空才去调反查接口
		if (!TextUtils.isEmpty(device.state.address)) {
			address.setText(device.state.address);
		} else if ((device.state.lng != 0 || device.state.lat != 0)) {
			String faddress = CarOnlineApp.getCachedAddress(device.state.lng,
					device.state.lat);
			if (StringUtils.isBlank(faddress)) {
				// requestId is overwritten, so only the most recent request's answer is applied;
				// older entries stay in pendingPoints.
				requestId = deviceService.requestAddress(
						CarOnlineApp.token.access_token, device.state.lng,
						device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
				pendingPoints.put(requestId, new GeoPoint(device.state.lat,
						device.state.lng));
			} else {
				device.state.address = faddress;
				address.setText(device.state.address);
			}
		}

	}

	@Override
	public void onResult(int apiCode, Result r) {
		// Status -10 shows the network error toast and status 1 is handled as success. Any other
		// status shows request_fail only when apiCode is 1005.
		if (r.statusCode == -10) {
			Toast.makeText(activity, activity.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else if (r.statusCode == 1) {
			// Both the result's apiCode and the callback's id must match, so answers to other or
			// older requests are ignored.
			if (r.apiCode == 1006
					&& requestId == apiCode) {
				// 地址反查后的数据
				addressText = r.mResult.toString();
				address.setText(addressText);
				// 将反查得到的数据进行本地化缓存
				GeoPoint point = pendingPoints.get(requestId);
				// The text is cached under the coordinates stored at request time, then that
				// pending entry is dropped.
				if (addressText != null) {
					CarOnlineApp.cacheAddress(point.getLongitude(),
							point.getLatitude(), addressText);
					pendingPoints.remove(requestId);
				}
			}
		} else if (r.apiCode == 1005) {
			// 请求失败!
			Toast.makeText(activity, activity.getString(R.string.request_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

}
