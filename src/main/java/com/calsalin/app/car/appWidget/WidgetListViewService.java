/*
 * Supplies the rows of a home-screen widget's list from the device lists in AppUtils and resolves
 * street addresses for the devices shown. The service hands out one factory per request; the
 * factory binds an AppWidgetCarClient as soon as it is built and unbinds it in onDestroy. getCount
 * and getViewAt read the static device maps on each call, and getViewAt may start an address
 * lookup through updateAddressView and requestAddress. Lookups finish in onResult, which writes
 * the address into the shared Device, caches it, and sends a widget update so the row is drawn
 * again.
 */
package com.calsalin.app.car.appWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.baidu.mapapi.model.LatLng;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WidgetListViewService extends RemoteViewsService{
	@Override
	public void onStart(Intent intent, int startId) {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}
	
	/**
	 * Each call builds a new factory from the application context and the given intent, so each
	 * one binds its own address client.
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListFactory(getApplicationContext(), intent);
	}

	class WidgetListFactory implements RemoteViewsFactory, AppWidgetCarClient.Callback{

		private final Context context;
		/**
		 * Holds the ids read from the launching intent's EXTRA_APPWIDGET_IDS.
		 */
		private int[] widgetIds;
		protected AppWidgetCarClient addressLoader;
		// request id -> imei of the device whose address is being resolved
		private HashMap<Integer,String> pendingAddressImeis;
		/**
		 * Maps a request id to the coordinates that were sent. onResult copies them into oldLat
		 * and oldLng and uses them as the cache key.
		 */
		private SparseArray<LatLng> locations = new SparseArray<LatLng>();

		/**
		 * Binds the address client at once, so it is connected before getViewAt can call
		 * callNative.
		 */
		public WidgetListFactory(Context context, Intent intent) {
			this.context = context;
			widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			pendingAddressImeis = new HashMap<Integer, String>();
			addressLoader = new AppWidgetCarClient(context, this);
			addressLoader.bindService();
		}

		@Override
		public void onCreate() {
			
		}

		/**
		 * Sends update code 7 when the current sub-account has more than one device and 6 when it
		 * has one, none or a null list. Nothing is sent while either static field is null.
		 */
		@Override
		public void onDataSetChanged() {
			if (null != AppUtils.devicesByGroup && null != AppUtils.currentSubAccount) {
				ArrayList<Device> devices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
				if(null != devices && devices.size() > 1){
					AppUtils.sendWidgetUpdate(context, 7);
				}else{
					AppUtils.sendWidgetUpdate(context, 6);
				}
			}
		}
 
		/**
		 * Clears the pending map, so replies that arrive after this no longer map to a device.
		 */
		@Override
		public void onDestroy() {
			if (addressLoader != null) {
				addressLoader.unbindService();
			}
			pendingAddressImeis.clear();
		}

		/**
		 * The list never has more than one row: 1 if the current sub-account has any devices and 0
		 * otherwise. With no devices, no login and at least one WidgetProvider widget placed, it
		 * also starts WidgetUpdateStateService.
		 */
		@Override
		public int getCount() {
			int deviceNum = 0;
			if (null != AppUtils.devicesByGroup && null != AppUtils.currentSubAccount 
					&& null !=AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id)) {
				deviceNum = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size();
			} 
			if(deviceNum == 0 && !AppUtils.isLoggedIn && AppUtils.hasAppWidgets(WidgetListViewService.this, WidgetProvider.class)){
				Intent service = new Intent(context, WidgetUpdateStateService.class);
				context.startService(service);
			}
			return  deviceNum > 0?1:0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		/**
		 * The single row shows the device at index AppUtils.loginState in the sub-account's list,
		 * not the device at position. That entry is then looked up again in devicesByImei by imei.
		 * Any exception is printed and rv is returned as it stands.
		 */
		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = null;
			try {
				if (null != AppUtils.devicesByGroup && null != AppUtils.currentSubAccount
						&& null != AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) 
						&& position >=0  && position < AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size()) {
					
					if(AppUtils.loginState >=0 && AppUtils.loginState < AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size()){
						Device d = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(AppUtils.loginState);
						if (null == d) {
							return null;
						}
						Device device = AppUtils.devicesByImei.get(d.imei);
						if (null == device) {
							return null;
						}
						rv = new RemoteViews(context.getPackageName(),
								R.layout.widget_list_item);
						
						// The device goes on a fill-in intent that is attached to the row
						// background, so a tap merges it into the widget's template intent.
						Intent intent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_ITEM_CLICK");
						intent.putExtra("device", device);
						
						if(TextUtils.isEmpty(device.number)){
							rv.setTextViewText(R.id.car_name_tv, device.name);
						}else{
							rv.setTextViewText(R.id.car_name_tv, device.name + "("+ device.number +")");
						}
						
						if (device.state != null) {
							// gps_time is in seconds, so it is multiplied by 1000L for Date; a
							// value of 5 becomes 5000 ms.
							rv.setTextViewText(R.id.car_state_time_tv,
									new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new Date(
													device.state.gps_time * 1000L)));
							// The acc row is hidden when acc is -1 or acc_seconds is 0 or less.
							// Only acc values 1 and 0 set its text.
							if(device.state.acc == -1 ||  device.state.acc_seconds <= 0){
								rv.setViewVisibility(R.id.acc_ll, View.GONE);
							}else{
								rv.setViewVisibility(R.id.acc_ll, View.VISIBLE);
							}
							
							if(device.state.acc == 1){
								rv.setTextViewText(R.id.car_acc_state, WidgetListViewService.this.getString(R.string.acc_open));
								rv.setTextViewText(R.id.car_acc_seconcds,String.format("(%1$s)", TimeFormatUtils.formatDuration(this.context, device.state.acc_seconds)));
							}else if(device.state.acc ==0){
								rv.setTextViewText(R.id.car_acc_state, WidgetListViewService.this.getString(R.string.acc_close));
								rv.setTextViewText(R.id.car_acc_seconcds,String.format("(%1$s)", TimeFormatUtils.formatDuration(this.context, device.state.acc_seconds)));
							}

							if (StringUtils.isEmpty(device.state.locationType)) {
								rv.setViewVisibility(R.id.location_ll, View.GONE);
							} else {
								rv.setViewVisibility(R.id.location_ll, View.VISIBLE);
								rv.setTextViewText(R.id.car_acc_state_location, device.state.locationType);
							}
							
							if (StringUtils.isEmpty(device.state.power)) {
								rv.setViewVisibility(R.id.power_ll, View.GONE);
							} else {
								rv.setViewVisibility(R.id.power_ll, View.VISIBLE);
								rv.setTextViewText(R.id.car_acc_state_power, device.state.power);
							}

							// Cases 0 to 2 show speed or a duration and resolve the address. Cases
							// 3 and 4 show the not_positioned text and never start a lookup. Any
							// other value leaves these views unset.
							switch (device.state.getState()) {
							case 0:
								rv.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
								rv.setTextViewText(R.id.car_speed_tv, device.state.speed + "km/h");
								rv.setTextViewText(R.id.car_state_tv, this.context.getResources().getString(R.string.car_state_runing2));
								updateAddressView(rv,device);
								break;
							case 1:
								rv.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
								rv.setTextViewText(R.id.car_speed_tv, String.format("(%1$s)", TimeFormatUtils.formatDuration(this.context, device.state.seconds)));
								rv.setTextViewText(R.id.car_state_tv, this.context.getResources().getString(R.string.car_state_stop2));
								updateAddressView(rv,device);
								break;
							case 2:
								rv.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
								rv.setTextViewText(R.id.car_speed_tv, String.format("(%1$s)", TimeFormatUtils.formatDuration(this.context, device.state.seconds)));
								rv.setTextViewText(R.id.car_state_tv, this.context.getResources().getString(R.string.car_state_offline2));
								updateAddressView(rv,device);
								break;
							case 3:
								rv.setViewVisibility(R.id.car_speed_tv, View.GONE);
								rv.setTextViewText(R.id.car_speed_tv, "");
								rv.setTextViewText(R.id.car_state_tv,  this.context.getResources().getString(R.string.car_state_disable2));
								rv.setTextViewText(R.id.car_address_tv, this.context.getResources().getString(R.string.not_positioned));
								break;
							case 4:
								rv.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
								rv.setTextViewText(R.id.car_speed_tv, "");
								rv.setTextViewText(R.id.car_state_tv, this.context.getResources().getString(R.string.car_state_expire2));
								rv.setTextViewText(R.id.car_address_tv, this.context.getResources().getString(R.string.not_positioned));
								break;
							}
						}
						
						rv.setOnClickFillInIntent(R.id.widget_list_item_bkg,intent);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rv;
		}

		/**
		 * The stored address is shown first. Coordinates of exactly 0,0 replace it with
		 * not_positioned. When the position differs from oldLat/oldLng and no request is pending
		 * for this imei, old is set to the current position before requesting, so a redraw at the
		 * same spot does not request again.
		 */
		private void updateAddressView(RemoteViews views, Device device) {
			if(null != views && null != device && null != device.state){
				views.setTextViewText(R.id.car_address_tv, device.state.address);
				if(device.state.lat == 0 && device.state.lng == 0){
					views.setTextViewText(R.id.car_address_tv, this.context.getResources().getString(R.string.not_positioned));
				}else{
					if((device.state.oldLat != device.state.lat || device.state.oldLng != device.state.lng) 
							&& !this.pendingAddressImeis.containsValue(device.imei)){
						device.state.oldLng = device.state.lng;
						device.state.oldLat = device.state.lat;

						requestAddress(views,device);
					}

					// While no address is known, the reverse string stands in until onResult fills
					// it.
					if(null == device.state.address || device.state.address.equals("")){
						views.setTextViewText(R.id.car_address_tv, this.context.getResources().getString(R.string.reverse));

					}
				}
			}
		}

		/**
		 * A cache hit by longitude and latitude fills the address at once. On a miss the id
		 * returned by callNative is recorded in both maps, so the reply can be matched to its
		 * device and position.
		 */
		protected void requestAddress(RemoteViews rv, Device device) {
			String cachedAddress = CarOnlineApp.getCachedAddress(device.state.lng, device.state.lat);
			if(StringUtils.isEmpty(cachedAddress)){
				int rid = addressLoader.callNative(CarOnlineApp.token.access_token, device.state.lng, 
						device.state.lat, CarOnlineApp.account, String.valueOf(CarOnlineApp.getMapType()));
				pendingAddressImeis.put(rid,device.imei);
				locations.put(rid, new LatLng(device.state.lat, device.state.lng));
			}else{
				device.state.address = cachedAddress;
				rv.setTextViewText(R.id.car_address_tv, device.state.address);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Stable ids hold because the id is the position and the list has at most one row.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onConnected() {	}
		
		/**
		 * Only replies with statusCode 1 and apiCode 1006 change a device. For those, the text of
		 * mResult becomes its address and the requested coordinates become its old position. An
		 * update with code 0 then redraws the widget.
		 */
		@Override
		public void onResult(int requestId, Result result) {
			try {
				if (result.statusCode == 1) {
					
					switch (result.apiCode) {
					case 1006:
						String responseString = result.mResult.toString();
						String imei = pendingAddressImeis.get(requestId);
						LatLng latlng = locations.get(requestId);
						if (null != imei ) {
							Device device = AppUtils.devicesByImei.get(imei);
							if(null != device && null != device.state ){
								device.state.address = responseString;
								device.state.oldLat = latlng.latitude;
								device.state.oldLng = latlng.longitude;
								AppUtils.sendWidgetUpdate(this.context, 0);
								if (responseString != null) {
									CarOnlineApp.cacheAddress(latlng.longitude, latlng.latitude, responseString);
									locations.remove(requestId);
								}
								
							}
						}
						break;
					default:
						break;
					}
				}
				
				// The pending entry is removed after every reply, whether it succeeded or not, so
				// a later getViewAt can request this imei again.
				if (null != pendingAddressImeis && pendingAddressImeis.containsKey(requestId)) {
					pendingAddressImeis.remove(requestId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
