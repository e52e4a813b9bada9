/*
 * Shows the selected device's details and routes taps to the edit screen, the alarm list,
 * WeiZhangSearchActivity or a phone call. onCreate starts a DeviceService only on a fresh
 * creation; once it reports ready, updateAddress fills the address from the device state, then the
 * app cache, then an asynchronous lookup whose answer comes back through onResult, matched by
 * request ID. The device is read from AppUtils.currentDevice when views are built and replaced by
 * CarOnlineApp.currentDevice on each resume, and click handlers use whichever is current. For the
 * "体验用户" account the phone and IMEI are hidden and get no copy or call handlers.
 */
package com.calsalin.app.car.fragment.amap;

import android.annotation.SuppressLint;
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

import com.amap.api.maps.model.LatLng;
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

/******************************************
 * 描述： 设备信息页的Fragment
 * ****************************************/

@SuppressLint("NewApi")
public class AMapDeviceMsgFragment extends Fragment implements View.OnClickListener, DeviceService.FenceCallback {
	
	/**
	 * Inflated once and reused, so a later onCreateView hands back the same view tree and binds it
	 * again through initViews.
	 */
	private View rootView;
	private final String TAG = "FirstFragment";
	private Activity activity;
	private View deviceInfoView;
	
	private TextView deviceName2;//设备名称
	private TextView currentDeviceNum;//设备总数量
	private TextView updateButton;//编辑
	
	// 查看设备在线详情提示，比如到期显示的信息
	private TextViewEx popAddress;
	private TextView deviceName;
	private TextView deviceNumber;
	private TextView openDate;
	private TextView expiryDate;
	private TextView titleText;
	private TextView deviceType;
	private TextView phone;
	private TextView contactName;
	private TextView contactTel;
	private TextViewEx deviceImei;
	private View phoneLayout;
	private View contactNameLayout;
	private View contactTelLayout;
	
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	private View weizhanLayout;
	private String address;
	/**
	 * Click handlers and updateAddress read and write this object, e.g. state.address, so changes
	 * reach every holder of the same instance.
	 */
	private Device device;
	private DeviceService deviceService;
	/**
	 * Only the result for the latest request ID is applied; -1 means no lookup has been sent yet.
	 */
	private int requestId = -1;
	/**
	 * Keeps the coordinates each lookup was sent for, so the answer is cached under those rather
	 * than the device's current position.
	 */
	private SparseArray<LatLng> pendingRequests = new SparseArray<LatLng>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		// Analytics, the service and PrefUtils are set up only on a fresh creation; on a restore
		// deviceService stays null.
		if (savedInstanceState == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "车辆信息设置");//自定义String类型
			MobclickAgent.onEvent(activity, "ev_function", map);
			
			ActivityStateManager.register(activity);
			deviceService = new DeviceService(activity, this);
			deviceService.start();
			PrefUtils.init(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A restored fragment gets no view.
		if (savedInstanceState != null)
			return null;
		if (rootView == null) {
			// Inflated with no parent, so the layout root's own layout parameters are not applied.
			rootView = inflater.inflate(R.layout.activity_device_info_test, null);
		}
		initViews(rootView);
		return rootView;
	}

	/***
	 * 标题 标题下面的当前选中的车辆信息
	 ****/
	private void initViews(View view) {
		titleText = (TextView) view.findViewById(R.id.title_text);
		deviceName2 = (TextView) view.findViewById(R.id.device_name2);
		currentDeviceNum = (TextView) view.findViewById(R.id.currentDeviceNumTv);
		currentDeviceNum.setText("10");
		leftButton = (ImageButton) view.findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);
		updateButton = (TextView) view.findViewById(R.id.updateDeviceButton);
		updateButton.setOnClickListener(this);
		deviceInfoView = view.findViewById(R.id.currentDeviceInfoView);
		deviceInfoView.setOnClickListener(this);
		weizhanLayout = view.findViewById(R.id.weizhanLayout);
		weizhanLayout.setOnClickListener(this);
		// The WeiZhang row is shown only for a Chinese locale.
		if (CarOnlineApp.isChineseLocale()) {
			weizhanLayout.setVisibility(View.VISIBLE);
		} else {
			weizhanLayout.setVisibility(View.GONE);
		}
		
		// 查看设备在线详情提示
		deviceImei = (TextViewEx) view.findViewById(R.id.device_imei);
		deviceName = (TextView) view.findViewById(R.id.device_name);
		deviceNumber = (TextView) view.findViewById(R.id.device_number);
		popAddress = (TextViewEx) view.findViewById(R.id.pop_address);
		
		popAddress.setOnCopyListener(new TextViewEx.OnCopyListener() {
			
			@Override
			public void onCopy(View copiedView, CharSequence text) {
				// The toast appears only when there is text to copy.
				if(!TextUtils.isEmpty(popAddress.getText())){
					Toast.makeText(activity, activity.getResources().getString(R.string.address_copy_hint), Toast.LENGTH_SHORT).show();
				}
			}
		});
		openDate = (TextView) view.findViewById(R.id.open_date);
		expiryDate = (TextView) view.findViewById(R.id.expiry_date);
		deviceType = (TextView) view.findViewById(R.id.device_type);
		phone = (TextView) view.findViewById(R.id.phone);
		contactName = (TextView) view.findViewById(R.id.tv_contact_name);
		contactNameLayout = view.findViewById(R.id.ll_contact_name);
		contactTel = (TextView) view.findViewById(R.id.tv_contact_tel);
		contactTelLayout = view.findViewById(R.id.ll_contact_tel);
		contactTelLayout.setOnClickListener(this);
		
		device = AppUtils.currentDevice;
		
		// Without a device or its state, setup stops here: no details are filled and the phone row
		// gets no handler.
		if (device == null || device.state == null)
			return;
		
		// 状态 4：设备已到期
		if (device.state.getState() == 4) {
			// A missing contact or phone becomes an empty string, so with both missing the text is
			// the notice followed by ":".
			String holder = StringUtils.isEmpty(CarOnlineApp.token.sp_contact) ? "" : CarOnlineApp.token.sp_contact;
			String phon = StringUtils.isEmpty(CarOnlineApp.token.sp_phone) ? "" : CarOnlineApp.token.sp_phone;
			popAddress.setText(getResources().getString(R.string.device_is_expire_detail) + holder + ":" + phon);
		} else {
			popAddress.setText(device.state.address);
		}
		
		titleText.setText(device.name);
		deviceName2.setText(device.name);
		deviceName.setText(device.name);
		deviceNumber.setText(device.number);
		deviceImei.setText(device.imei);
		phone.setText(device.phone);
		deviceType.setText(device.dev_type);
		// The stored time is multiplied by 1000 as a long before formatting, e.g. 1500000000
		// becomes 1500000000000, so the product cannot overflow an int.
		openDate.setText(StringUtils.formatDate(Long.valueOf(device.in_time) * 1000));
		contactName.setText(device.owner);
		contactTel.setText(device.tel);
		
		// UserType.DISTRIBUTOR代表"分销商"
		if (CarOnlineApp.token != null && CarOnlineApp.token.usertype == Token.UserType.DISTRIBUTOR) {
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
		
		// Values at or above 1924876800 show the show_end_date string instead of a date; zero
		// skips that test and is formatted like any other time.
		if (device.out_time != 0 && device.out_time >= 1924876800) {
			expiryDate.setText(activity.getString(R.string.show_end_date));
		} else {
			expiryDate.setText(StringUtils.formatDate(Long.valueOf(device.out_time) * 1000));
		}
		
		phoneLayout = view.findViewById(R.id.ll_phone);
		// Compared by exact string; a null account counts as a regular one.
		if(CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")){
			phone.setVisibility(View.INVISIBLE);
			deviceImei.setVisibility(View.INVISIBLE);
		}else{
			phone.setVisibility(View.VISIBLE);
			deviceImei.setVisibility(View.VISIBLE);
		}
		// The copy and call handlers are attached only for accounts other than "体验用户", matching
		// the visibility set above.
		if(CarOnlineApp.account == null||!(CarOnlineApp.account.equals("体验用户"))){
			deviceImei.setOnCopyListener(new TextViewEx.OnCopyListener() {
				
				@Override
				public void onCopy(View copiedView, CharSequence text) {
					if(!TextUtils.isEmpty(deviceImei.getText())){
						Toast.makeText(activity, activity.getResources().getString(R.string.imei_copy_hint), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		if(CarOnlineApp.account == null||!(CarOnlineApp.account.equals("体验用户"))){
			phoneLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A blank number does nothing. ACTION_CALL needs the call-phone permission;
					// without it startActivity throws SecurityException, which is only printed.
					if (!StringUtils.isBlank(device.phone)) {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL);
							Uri data = Uri.parse("tel:" + device.phone);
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
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only name, number and title are refreshed; the other fields keep the values from
		// initViews while device now points at the new object.
		if (CarOnlineApp.currentDevice != null) {
			deviceName.setText(CarOnlineApp.currentDevice.name);//设备名称
			deviceNumber.setText(CarOnlineApp.currentDevice.number);//设备号码
			titleText.setText(CarOnlineApp.currentDevice.name);//名称栏目
			device = CarOnlineApp.currentDevice;
		}
	}

	@Override
	public void onDestroy() {
		// Null when onCreate ran on a restore, since the service is started only on a fresh
		// creation.
		if (deviceService != null) {
			deviceService.stop();
		}
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onServiceReady() {
		// No state means no coordinates or address to show.
		if (device.state != null) {
			updateAddress();
		}
	}
	
	protected void updateAddress() {
		// Order: the address already on the state, then a cached address for these coordinates,
		// then a server lookup; with both coordinates zero none of these runs.
		if (!TextUtils.isEmpty(device.state.address)) {
			popAddress.setText(device.state.address);
		} else if (device.state.lng != 0 || device.state.lat != 0) {
			// 先查缓存，没有缓存再请求地址解析
			String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
			if (StringUtils.isEmpty(address)) {
				// The lookup is asynchronous; its answer comes back through onResult with this ID.
				requestId = deviceService.requestAddress(CarOnlineApp.token.access_token, device.state.lng, device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
				// LatLng takes latitude first, while the cache lookup and the request take
				// longitude first.
				pendingRequests.put(requestId, new LatLng(device.state.lat, device.state.lng));

			} else {
				// Storing the cached address on the state lets a later call take the first branch.
				device.state.address = address;
				popAddress.setText(device.state.address);
			}
		}
	}
	
	@Override
	public void onResult(int requestId, Result result) {

		// -10：网络不可用
		if (result.statusCode == -10) {
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}

		if (result.statusCode == 1) {

			// 1006：地址解析结果
			if (result.apiCode == 1006 && this.requestId == requestId) {
				// Also kept in the address field that the edit screen receives.
				address = result.mResult.toString();
				popAddress.setText(address);
				LatLng pendingRequest = pendingRequests.get(this.requestId);
				if (address != null) {
					// Cached under the coordinates recorded when the request was sent, after which
					// the pending entry is dropped.
					CarOnlineApp.cacheAddress(pendingRequest.longitude, pendingRequest.latitude, address);
					pendingRequests.remove(this.requestId);
				}
			}

		} else {

			// Only failures with API code 1005 are reported; other failures stay silent.
			if (result.apiCode == 1005) {
				Toast.makeText(activity, activity.getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			activity.finish();
		} else if (v == rightButton) {
		} else if (v == updateButton) {//跳转到编辑页面
			Intent intent = new Intent(activity, DeviceInfoUpdateActivity.class);
			intent.putExtra("DEVICE", device);
			// address is set only by onResult, so it is null when the shown address came from the
			// device state or the cache.
			intent.putExtra("address", address);
			startActivity(intent);
		} else if (v == deviceInfoView) {
			Intent intent = new Intent(activity, AlarmCategoryListActivity.class);
			// Opens the alarm list filtered by "dev" and this device's IMEI.
			intent.putExtra("FILTER", "dev");
			intent.putExtra("IMEI", device.imei);
			startActivity(intent);
		} else if (v == weizhanLayout) {
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "违章查询");//自定义String类型
			MobclickAgent.onEvent(activity, "ev_function", map);
			
			Intent intent = new Intent(activity, WeiZhangSearchActivity.class);
			// The address shown on screen is written back into the device before it is passed on;
			// an expiry notice is not, so the shared device keeps its address.
			if (device.state != null && device.state.getState() != 4)
				device.state.address = popAddress.getText().toString();
			intent.putExtra("weizhang_device", device);
			startActivity(intent);
		} else if (v == contactTelLayout) {
			// Calls only when a device and a number are present; a SecurityException without the
			// call permission is printed and dropped.
			if (device != null && !StringUtils.isEmpty(device.tel)) {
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
	}
}
