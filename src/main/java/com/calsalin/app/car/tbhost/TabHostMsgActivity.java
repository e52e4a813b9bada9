/*
 * Shows the current device's details and resolves its address in the background. initViews fills
 * the views from AppUtils.currentDevice, with some rows and actions depending on the user type and
 * account. A DeviceService started in onCreate calls back into onServiceReady and onResult.
 * refreshAddress takes the address from the device state, then from the app cache, and otherwise
 * sends a request. The request id and coordinates are saved so that onResult accepts only the
 * latest reply and caches it under the right location. Clicks open other screens or dial a number.
 */
package com.calsalin.app.car.tbhost;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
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
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class TabHostMsgActivity extends BaseActivity implements View.OnClickListener, DeviceService.FenceCallback {

	private TextView titleText;
	private ImageButton leftButton;
	private ImageButton actionButton;
	
	private TextView deviceName;
	private TextView deviceNumber;
	private TextViewEx address;
	private TextView openDate;
	private TextView expiryDate;
	private TextView deviceType;
	private TextViewEx imei;
	private TextView phone;
	private View imeiView;
	private TextView tv_contact_name;
	private TextView tv_contact_tel;
	private View ll_contact_name;
	private View ll_contact_tel;
	private TextView currentDeviceNum;

	//当前设备信息
	private View currentDeviceInfoView;
	private TextView updateButton;
	private TextView deviceName2;
	/**
	 * Set only by an accepted address reply in onResult and passed on to DeviceInfoUpdateActivity,
	 * so it is null if no reply has arrived.
	 */
	private String addressText;

	private DeviceService addressService;
	/**
	 * Holds the coordinates for each address request id, so onResult can cache the reply under the
	 * location that was asked for; an entry is removed once its reply is cached.
	 */
	private SparseArray<LatLng> pendingLocations = new SparseArray<LatLng>();
	/**
	 * The id of the last address request; only its reply updates the address.
	 */
	private int pendingRequestId = -1;
	private Device device;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "车辆信息设置");
		MobclickAgent.onEvent(this, "ev_function", map);
		setContentView(R.layout.activity_device_info_test);
		initViews();
		ActivityStateManager.register(this);
		
		// The service reports through onServiceReady and onResult on this activity; it is stopped
		// in onDestroy.
		addressService = new DeviceService(this.getApplicationContext(), this);
		addressService.start();
	}

	private View weizhanView;

	private View phoneView;
	
	
	private void initViews() {
		titleText = (TextView)findViewById(R.id.title_text);
		deviceName2 = (TextView)findViewById(R.id.device_name2);
		currentDeviceNum = (TextView)findViewById(R.id.currentDeviceNumTv);
		currentDeviceNum.setText(10+"");
		leftButton = (ImageButton)findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);
		
		currentDeviceInfoView = findViewById(R.id.currentDeviceInfoView);
		currentDeviceInfoView.setOnClickListener(this);
		
		weizhanView = findViewById(R.id.weizhanLayout);
		weizhanView.setOnClickListener(this);
		if(CarOnlineApp.isChineseLocale()){
			weizhanView.setVisibility(View.VISIBLE);
		}else{
			weizhanView.setVisibility(View.GONE);
		}
		updateButton = (TextView)findViewById(R.id.updateDeviceButton);
		updateButton.setOnClickListener(this);
		
		imeiView=findViewById(R.id.imeiView);
		phoneView=findViewById(R.id.ll_phone);
		deviceName = (TextView)findViewById(R.id.device_name);
		deviceNumber = (TextView)findViewById(R.id.device_number);
		address = (TextViewEx)findViewById(R.id.pop_address);
		openDate = (TextView)findViewById(R.id.open_date);
		expiryDate = (TextView)findViewById(R.id.expiry_date);
		deviceType = (TextView)findViewById(R.id.device_type);
		imei = (TextViewEx)findViewById(R.id.device_imei);
		phone = (TextView)findViewById(R.id.phone);
		
		tv_contact_name = (TextView)findViewById(R.id.tv_contact_name);
		ll_contact_name = findViewById(R.id.ll_contact_name);
		tv_contact_tel = (TextView)findViewById(R.id.tv_contact_tel);
		ll_contact_tel = findViewById(R.id.ll_contact_tel);
		ll_contact_tel.setOnClickListener(this);

		// When there is no current device or it has no state, this block is skipped and the views
		// keep their layout text.
		device = AppUtils.currentDevice;
		if (this.device != null && this.device.state != null)
		{
			// For state 4 the address view shows R.string.device_is_expire_detail followed by the
			// token's contact and phone, each empty when unset, joined by a colon.
			if(device.state.getState() == 4){
				String sp_contact = "";
				String sp_phone = "";
				if(!StringUtils.isEmpty(CarOnlineApp.token.sp_contact)){
					sp_contact = CarOnlineApp.token.sp_contact;
				}
				
				if(!StringUtils.isEmpty(CarOnlineApp.token.sp_phone)){
					sp_phone = CarOnlineApp.token.sp_phone;
				}
				address.setText(getResources().getString(R.string.device_is_expire_detail)+sp_contact+":"+sp_phone);
			}else{
					address.setText(device.state.address);
			}
			
			titleText.setText(this.device.name);
			deviceName2.setText(this.device.name);
			deviceName.setText(this.device.name);
			deviceNumber.setText(this.device.number);
			imei.setText(device.imei);
			phone.setText(device.phone);
			deviceType.setText(this.device.dev_type);
			// in_time and out_time are multiplied by 1000 before formatting, so they are held in
			// seconds; for example 1600000000 becomes 1600000000000 ms.
			openDate.setText(StringUtils.formatDate(Long.valueOf(this.device.in_time)*1000));
			tv_contact_name.setText(this.device.owner);
			tv_contact_tel.setText(this.device.tel);
			
			// The owner and tel rows are shown only to distributor tokens; they are hidden for
			// other users and when there is no token.
			if(CarOnlineApp.token!=null && CarOnlineApp.token.usertype== Token.UserType.DISTRIBUTOR){
				tv_contact_name.setVisibility(View.VISIBLE);
				ll_contact_name.setVisibility(View.VISIBLE);
				tv_contact_tel.setVisibility(View.VISIBLE);
				ll_contact_tel.setVisibility(View.VISIBLE);
				
			}else{
				tv_contact_name.setVisibility(View.GONE);
				ll_contact_name.setVisibility(View.GONE);
				tv_contact_tel.setVisibility(View.GONE);
				ll_contact_tel.setVisibility(View.GONE);
			}
			
			// An out_time at or above 1924876800 shows R.string.show_end_date instead of a date;
			// an out_time of 0 is formatted as a date.
			if(this.device.out_time != 0&&this.device.out_time>=1924876800L){
				expiryDate.setText(getString(R.string.show_end_date));
			}else{
				expiryDate.setText(StringUtils.formatDate(Long.valueOf(this.device.out_time)*1000));
			}
			
			// For this fixed account name the phone and IMEI are made INVISIBLE, which keeps their
			// space in the layout, while copy and dial actions are not attached below.
			if(CarOnlineApp.account!=null&&CarOnlineApp.account.equals("体验用户")){
				phone.setVisibility(View.INVISIBLE);
				imei.setVisibility(View.INVISIBLE);
			}else{
				phone.setVisibility(View.VISIBLE);
				imei.setVisibility(View.VISIBLE);
			}			
			
			address.setOnCopyListener(new TextViewEx.OnCopyListener() {
           
				@Override
				public void onCopy(View view, CharSequence text) {
					if (!TextUtils.isEmpty(address.getText())) {
						Toast.makeText(
								TabHostMsgActivity.this,
								getResources()
										.getString(R.string.address_copy_hint),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			if(CarOnlineApp.account==null||!CarOnlineApp.account.equals("体验用户")){
				imei.setOnCopyListener(new TextViewEx.OnCopyListener() {
		           
					@Override
					public void onCopy(View view, CharSequence text) {
						if (!TextUtils.isEmpty(imei.getText())) {
							
							
							Toast.makeText(
									TabHostMsgActivity.this,
									getResources()
											.getString(R.string.imei_copy_hint),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
			
			if(CarOnlineApp.account==null||!CarOnlineApp.account.equals("体验用户")){
				phoneView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The call is gated on device.phone being set and dials it; a missing
					// CALL_PHONE permission only prints the trace.
					if(!StringUtils.isEmpty(device.phone)){
				        try
				        {
				            Intent intent = new Intent(Intent.ACTION_CALL);
				            intent.setData(Uri.parse("tel:" + device.phone));
				            startActivity(intent);
				        }
				        catch (SecurityException e)
				        {
				            e.printStackTrace();
				        } 
					}
				}
				});
			}
			
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Until onServiceReady has run, each resume retries the lookup; after that, resuming no
		// longer refreshes the address.
		if(!this.addressCallbackReceived && this.device != null && this.device.state != null)
		{
			refreshAddress();
		}
	}
	
	/**
	 * The device's own address comes first, then the cached address for its coordinates, and only
	 * then a request to the service.
	 */
	protected void refreshAddress() {
		if(!TextUtils.isEmpty(this.device.state.address))
		{
			address.setText(this.device.state.address);
		}
		else if(this.device.state.lng != 0 || this.device.state.lat != 0)
		{
			String addr = CarOnlineApp.getCachedAddress(this.device.state.lng, this.device.state.lat);
			if(StringUtils.isEmpty(addr))
			{
				// Only the newest request id is kept, so a reply to an earlier request is ignored
				// in onResult.
				pendingRequestId = addressService.requestAddress(CarOnlineApp.token.access_token, this.device.state.lng, this.device.state.lat, CarOnlineApp.account, CarOnlineApp.getMapType());
				pendingLocations.put(pendingRequestId, new LatLng(this.device.state.lat, this.device.state.lng));		
			}
			else
			{
				// Writing the cached text back to the device state means later refreshes take the
				// first branch.
				this.device.state.address = addr;
				address.setText(this.device.state.address);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Reads CarOnlineApp.currentDevice, not AppUtils.currentDevice as initViews does, and updates
	 * only the name, number and title; the other views keep their old text.
	 */
	@Override
	protected void onRestart() {
		if(CarOnlineApp.currentDevice!=null){
			deviceName.setText(CarOnlineApp.currentDevice.name);
			deviceNumber.setText(CarOnlineApp.currentDevice.number);
			titleText.setText(CarOnlineApp.currentDevice.name);
			this.device=CarOnlineApp.currentDevice;
		}
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(addressService!=null)
			addressService.stop();
	}
	
	@Override
	public void onClick(View v) {
		if(v == leftButton){
			finish();
		}else if(v == actionButton){
			
		} else if (v == updateButton) {
			Intent i = new Intent(this, DeviceInfoUpdateActivity.class);
			// The address is null unless an address reply has been accepted.
			i.putExtra("DEVICE", device);
			i.putExtra("address", addressText);
			startActivity(i);
		} else if (v == currentDeviceInfoView) {
			Intent i = new Intent(this, AlarmCategoryListActivity.class);
			// Opens the alarm list filtered by "dev" for this device's IMEI.
			i.putExtra("FILTER", "dev");
			i.putExtra("IMEI", device.imei);
			startActivity(i);
		}
		else if (v == weizhanView) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ev_function", "违章查询");
			MobclickAgent.onEvent(this, "ev_function", map);
			
			Intent i = new Intent(this,WeiZhangSearchActivity.class);
			// Copies the address the view shows into the device passed on; an expiry notice is not copied.
			if (device.state != null && device.state.getState() != 4)
				device.state.address = address.getText().toString();
			i.putExtra("weizhang_device", device);
			startActivity(i);
		}else if(v == ll_contact_tel){
			// Dials the device's tel only when it is set; a SecurityException, for example from a
			// missing CALL_PHONE permission, only prints the trace.
			if(device != null && !StringUtils.isEmpty(device.tel)) {
				try
		        {
		            Intent intent = new Intent(Intent.ACTION_CALL);
		            intent.setData(Uri.parse("tel:" + device.tel));
		            startActivity(intent);
		        }
		        catch (SecurityException e)
		        {
		            e.printStackTrace();
		        }
			}
		}
	}


	private boolean addressCallbackReceived;
	@Override
	public void onServiceReady() {
		// Set before refreshing so that onResume stops retrying the lookup.
		addressCallbackReceived = true;
		// Both device and its state are checked before refreshing.
		if (device != null && device.state != null)
		{
			refreshAddress();
		}
	}

	@Override
	public void onResult(int futureid, Result result) {
		// A status of -10 shows a network error, and a status of 1 may carry an address reply. Any
		// other status shows a failure toast only for apiCode 1005.
		if(result.statusCode == -10)
		{
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		else if(result.statusCode == 1)
		{
			// The reply is used only when it matches the latest request id; a reply to an earlier
			// request is dropped.
			if(result.apiCode == 1006 && pendingRequestId == futureid) {
				addressText = result.mResult.toString();
				address.setText(addressText);
				
				// The coordinates saved in refreshAddress give the key for the cache, so the next
				// refresh at that location finds the address without a request.
				LatLng loc = this.pendingLocations.get(pendingRequestId);
				if(addressText != null) {
					CarOnlineApp.cacheAddress(loc.longitude, loc.latitude, addressText);
					this.pendingLocations.remove(pendingRequestId);
				}
			}
		}
		else if(result.apiCode == 1005)
		{
			Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
