/*
 * Shows the details of the current device (name, number, IMEI, phone, type, open and expiry dates,
 * owner contact and location address) and starts calls or other screens from its rows. On first
 * creation it starts a DeviceService with this fragment as its callback. initViews fills the views
 * from AppUtils.currentDevice, and onResume then takes CarOnlineApp.currentDevice when one is set.
 * The address comes from the device itself, from the app-wide cache, or from a remote request
 * whose reply arrives in onResult and is cached by its coordinates. The service is stopped in
 * onDestroy.
 */
package com.calsalin.app.car.fragment.baidu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AlarmCategoryListActivity;
import com.calsalin.app.car.activity.DeviceInfoUpdateActivity;
import com.calsalin.app.car.activity.WeiZhangSearchActivity;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.bean.Token;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.service.DeviceService.FenceCallback;
import com.calsalin.app.car.widget.TextViewEx;
import com.calsalin.app.framework.app.ActivityStateManager;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;
import com.calsalin.app.framework.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class BMapDeviceMsgFragment extends Fragment implements OnClickListener, FenceCallback {

	private TextView updateButton;
	private View deviceInfoLayout;
	private View weizhanLayout;
	/**
	 * Set to true by onServiceReady; while it is still false, onResume resolves the address
	 * itself.
	 */
	private boolean addressLoaded;
	private Activity activity;
	private View rootView;
	private TextView titleView;
	private TextView nameView;
	private TextView numberView;
	private TextView openDateView;
	private TextView expiryDateView;
	private TextView typeView;
	private TextView phoneView;
	private TextView deviceNumView;
	private TextView deviceName2View;

	private TextView contactNameView;
	private TextView contactTelView;
	private TextViewEx addressView;
	private TextViewEx imeiView;
	private View phoneLayout;
	private View imeiLayout;
	private View contactNameLayout;
	private View contactTelLayout;

	private ImageButton leftButton;
	private ImageButton rightButton;
	private DeviceService addressService;
	/**
	 * Last address received in onResult; it stays null until a reply arrives and is passed to the
	 * update screen as it is.
	 */
	private String address;
	private Device device;

	/**
	 * Id of the newest address request, or -1 before the first one; onResult ignores replies that
	 * carry any other id.
	 */
	private int requestId = -1;
	/**
	 * Coordinates sent with each request, keyed by request id, so the reply can be cached under
	 * the same point; an entry is removed once its address is cached.
	 */
	private SparseArray<LatLng> pendingLatLngs = new SparseArray<LatLng>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		// On a restored instance none of this runs, so addressService stays null and onDestroy
		// skips stopping it.
		if (savedInstanceState == null) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("ev_function", "车辆信息设置");
			MobclickAgent.onEvent(activity, "ev_function", m);
			ActivityStateManager.register(activity);

			// Because this fragment is the callback, the service reports readiness through
			// onServiceReady and replies through onResult.
			addressService = new DeviceService(activity, this);
			addressService.start();

			PrefUtils.init(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.activity_device_info_test,null);

			}
			// rootView is reused across view recreations, and a view can have only one parent, so
			// it is detached from any old container before being returned.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			initViews(rootView);
			return rootView;
		}
		return null;
	}

	/**
	 * Looks up every view and fills it from the current device; with no device or no device state
	 * the views keep their layout text and no copy or call listeners are set.
	 */
	private void initViews(View contentView) {
		titleView = (TextView) contentView.findViewById(R.id.title_text);
		deviceName2View = (TextView) contentView.findViewById(R.id.device_name2);
		deviceNumView = (TextView)contentView.findViewById(R.id.currentDeviceNumTv);
		deviceNumView.setText("10");
		leftButton = (ImageButton) contentView.findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);
		
		deviceInfoLayout = contentView.findViewById(R.id.currentDeviceInfoView);
		deviceInfoLayout.setOnClickListener(this);
		
		weizhanLayout = contentView.findViewById(R.id.weizhanLayout);
		weizhanLayout.setOnClickListener(this);
		// The violation-search row is shown only in a Chinese locale.
		if(CarOnlineApp.isChineseLocale()) {
			weizhanLayout.setVisibility(View.VISIBLE);
		} else {
			weizhanLayout.setVisibility(View.GONE);
		}
		updateButton = (TextView) contentView.findViewById(R.id.updateDeviceButton);
		updateButton.setOnClickListener(this);

		imeiLayout = contentView.findViewById(R.id.imeiView);
		phoneLayout = contentView.findViewById(R.id.ll_phone);
		imeiView = (TextViewEx) contentView.findViewById(R.id.device_imei);
		nameView = (TextView) contentView.findViewById(R.id.device_name);
		numberView = (TextView) contentView.findViewById(R.id.device_number);
		addressView = (TextViewEx) contentView.findViewById(R.id.pop_address);
		openDateView = (TextView) contentView.findViewById(R.id.open_date);
		expiryDateView = (TextView) contentView.findViewById(R.id.expiry_date);
		typeView = (TextView) contentView.findViewById(R.id.device_type);
		phoneView = (TextView) contentView.findViewById(R.id.phone);
		contactNameView = (TextView) contentView.findViewById(R.id.tv_contact_name);
		contactNameLayout = contentView.findViewById(R.id.ll_contact_name);
		contactTelView = (TextView) contentView.findViewById(R.id.tv_contact_tel);
		contactTelLayout = contentView.findViewById(R.id.ll_contact_tel);
		contactTelLayout.setOnClickListener(this);

		device = AppUtils.currentDevice;
		if (device != null) {
			if (device.state != null) {
				// state 4: service expired, show the provider's contact instead of the address
				if (device.state.getState() == 4) {
					String contactName = "";
					String contactPhone = "";
					// A blank contact part becomes an empty string, so a blank phone gives the
					// expiry text, the contact name and then a colon with nothing after it.
					if(!StringUtils.isBlank(CarOnlineApp.token.sp_contact)) {
						contactName = CarOnlineApp.token.sp_contact;
					}
					if(!StringUtils.isBlank(CarOnlineApp.token.sp_phone)) {
						contactPhone = CarOnlineApp.token.sp_phone;
					}
					addressView.setText(getResources().getString(R.string.device_is_expire_detail) + contactName + ":" + contactPhone);
				} else {
					addressView.setText(device.state.address);
				}
				titleView.setText(device.name);
				deviceName2View.setText(device.name);
				nameView.setText(device.name);
				numberView.setText(device.number);
				imeiView.setText(device.imei);
				phoneView.setText(device.phone);
				typeView.setText(device.dev_type);
				// in_time is treated as seconds and scaled to milliseconds; 1500000000 becomes
				// 1500000000000.
				openDateView.setText(StringUtils.formatDate(Long.valueOf(device.in_time) * 1000l));
				contactNameView.setText(device.owner);
				contactTelView.setText(device.tel);
				// Owner contact rows are shown only to distributor users; with no token at all
				// they are hidden.
				if (CarOnlineApp.token == null || CarOnlineApp.token.usertype != Token.UserType.DISTRIBUTOR) {
					contactNameView.setVisibility(View.GONE);
					contactNameLayout.setVisibility(View.GONE);
					contactTelView.setVisibility(View.GONE);
					contactTelLayout.setVisibility(View.GONE);
				} else {
					contactNameView.setVisibility(View.VISIBLE);
					contactNameLayout.setVisibility(View.VISIBLE);
					contactTelView.setVisibility(View.VISIBLE);
					contactTelLayout.setVisibility(View.VISIBLE);
				}
				// expiry dates this far ahead are shown as the fixed end-date text
				if (device.out_time != 0 && device.out_time >= 1924876800) {
					expiryDateView.setText(activity.getString(R.string.show_end_date));
				} else {
					expiryDateView.setText(StringUtils.formatDate(Long.valueOf(device.out_time) * 1000l));
				}
				if (CarOnlineApp.account != null && CarOnlineApp.account.equals("体验用户")) {
					// INVISIBLE hides the phone and IMEI for the account matching this literal but
					// keeps their space in the layout.
					phoneView.setVisibility(View.INVISIBLE);
					imeiView.setVisibility(View.INVISIBLE);
				} else {
					phoneView.setVisibility(View.VISIBLE);
					imeiView.setVisibility(View.VISIBLE);
				}
				addressView.setOnCopyListener(new TextViewEx.OnCopyListener() {
					
					@Override
					public void onCopy(View v, CharSequence text) {
						if (!TextUtils.isEmpty(addressView.getText())) {
							Toast.makeText(activity, activity.getResources().getString(R.string.address_copy_hint),Toast.LENGTH_SHORT).show();  
						}
					}
				});
				
				// Both conditions reduce to the account being non-null and not equal to the
				// literal; otherwise copying the IMEI shows no toast and no click listener is set
				// on the phone row.
				if ((CarOnlineApp.account == null || !CarOnlineApp.account.equals("体验用户")) && CarOnlineApp.account != null) {
					imeiView.setOnCopyListener(new TextViewEx.OnCopyListener() {
						
						@Override
						public void onCopy(View v, CharSequence text) {
							if (!TextUtils.isEmpty(imeiView.getText())) {
								Toast.makeText(activity,activity.getResources().getString(R.string.imei_copy_hint),Toast.LENGTH_SHORT).show();  
							}
						}
					});
				}
				if ((CarOnlineApp.account == null || !CarOnlineApp.account.equals("体验用户")) && CarOnlineApp.account != null) {
					phoneLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							if (!StringUtils.isBlank(device.phone)) {
								try {
									// ACTION_CALL needs the call-phone permission; without it a
									// SecurityException is caught and printed, so the tap has no
									// visible effect.
									Intent callIntent = new Intent(Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:" + device.phone));
									startActivity(callIntent);
								} catch (SecurityException e) {
									e.printStackTrace();
								}
							}

						}
					});

				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only name, number and title are refreshed here; the other views keep the values set in
		// initViews.
		if(CarOnlineApp.currentDevice!=null){
			nameView.setText(CarOnlineApp.currentDevice.name);
			numberView.setText(CarOnlineApp.currentDevice.number);
			titleView.setText(CarOnlineApp.currentDevice.name);
			device=CarOnlineApp.currentDevice;
		}
		// This lets the address be resolved on resume when the service has not reported ready yet;
		// afterwards onServiceReady has already resolved it.
		if (!addressLoaded && device!=null&&device.state != null) {
			resolveAddress();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (addressService != null) {
			addressService.stop();
		}
	}
	
	@Override
	public void onClick(View v) {

	    if (v == leftButton) {
			activity.finish();
		}else if (v == rightButton) {

		}else if (v == updateButton) {
			Intent intent = new Intent(activity, DeviceInfoUpdateActivity.class);
			// The address passed on is the last onResult reply and may be null when the address
			// came from the device or the cache.
			intent.putExtra("DEVICE", device);
			intent.putExtra("address", address);
			startActivity(intent);

		} else if (v == deviceInfoLayout) {
			Intent intent = new Intent(activity, AlarmCategoryListActivity.class);
			// The alarm list is opened filtered by this device's IMEI.
			intent.putExtra("FILTER", "dev");
			intent.putExtra("IMEI", device.imei);
			startActivity(intent);

		} else if(v == weizhanLayout) {
			HashMap<String,String> m = new HashMap<String,String>();
			m.put("ev_function","违章查询");
			MobclickAgent.onEvent(activity, "ev_function", m);
			Intent intent = new Intent(activity, WeiZhangSearchActivity.class);
			// The copied address is written back into the device before it is handed on, so the
			// next screen gets the text currently on display; an expiry notice is not written back.
			if (device.state != null && device.state.getState() != 4) {
				device.state.address = addressView.getText().toString();
			}
			intent.putExtra("weizhang_device", device);
			startActivity(intent);
		} else if (v == contactTelLayout) {
			if (device != null && !StringUtils.isBlank(device.tel)) {
				try {
		            Intent callIntent = new Intent(Intent.ACTION_CALL);
		            callIntent.setData(Uri.parse("tel:" + device.tel));
		            startActivity(callIntent);
		        } catch (SecurityException e) {
		            e.printStackTrace();
		        }
			}
		}
	}

	@Override
	public void onServiceReady() {
		// The flag is set first so later onResume calls do not issue another lookup.
		addressLoaded = true;
		if (device.state != null) {
			resolveAddress();
		}
	}

	/**
	 * The stored address is used first; otherwise, if either coordinate is non-zero, the app cache
	 * is tried and then a remote request is made. A device at lat 0 and lng 0 is treated as having
	 * no position and nothing happens, while lat 30.5 with lng 0 still gets a lookup.
	 */
	protected void resolveAddress() {
		if(!TextUtils.isEmpty(device.state.address)) {
			addressView.setText(device.state.address);
		} else if (device.state.lng != 0 || device.state.lat != 0) {
			String address = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
			if (StringUtils.isBlank(address)) {
				// Each request overwrites requestId, so only the newest reply is shown; entries
				// for older requests stay in pendingLatLngs.
				requestId = addressService.requestAddress(CarOnlineApp.token.access_token, device.state.lng, device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
				pendingLatLngs.put(requestId, new LatLng(device.state.lat, device.state.lng));
			} else {
				// Storing a cache hit in the device state makes later calls take the first branch.
				device.state.address = address;
				addressView.setText(device.state.address);
			}
		}
	}

	/**
	 * Status -10 shows a network error; status 1 with api code 1006 and the current id shows and
	 * caches the address; api code 1005 with any other status shows a failure toast; all other
	 * replies are ignored.
	 */
	@Override
	public void onResult(int requestId, Result result) {
		if (result.statusCode == -10) {
			Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} else if (result.statusCode == 1) {
			if (result.apiCode == 1006) {
				if (this.requestId == requestId) {
					address = result.mResult.toString();
					addressView.setText(address);
					LatLng latLng = pendingLatLngs.get(this.requestId);
					if (address != null) {
						// LatLng holds latitude first, but the cache takes longitude first, the
						// same order getCachedAddress is read with.
						CarOnlineApp.cacheAddress(latLng.longitude, latLng.latitude, address);
						pendingLatLngs.remove(this.requestId);
					}
				}
			}
		} else if (result.apiCode == 1005) {
			Toast.makeText(activity, activity.getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
