/*
 * Wraps the map SDK's OfflineMapManager in a bound service that a client reaches through
 * OfflineAMapBinder.getService. onCreate groups the SDK's provinces into a display list; after
 * that, client calls start, pause, remove or re-download cities. Each of those calls, and each SDK
 * download callback, posts UPDATE_MESSAGE. Its handler re-checks every downloaded and downloading
 * city, sets CarOnlineApp.hasOfflineUpdate, and only then tells the listener set through
 * setListener. Progress and completion share one status-bar notification that opens
 * OfflineAMapActivity.
 */
package com.calsalin.app.car.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.OfflineAMapActivity;
import com.calsalin.app.framework.app.BaseService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OfflineAMapService extends Service implements OfflineMapManager.OfflineMapDownloadListener {

	/**
	 * Created only when onCreate finds a current activity; it stays null otherwise and is set back
	 * to null in onDestroy.
	 */
	public OfflineMapManager offlineMapManager = null;
	private BaseService.ResultCallback listener;
	private final IBinder binder = new OfflineAMapBinder();
	private NotificationManager notificationManager;
	/**
	 * Shared by the progress and finish notifications, so each notify replaces the previous one
	 * and onDestroy's cancel removes either.
	 */
	private int notificationId = R.layout.activity_main_qq;
	private List<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
	/**
	 * Reused by getCities, so a list returned earlier changes when getCities runs again.
	 */
	private ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();

	public static final int UPDATE_MESSAGE = 100;
	OfflineAMapHandler handler = new OfflineAMapHandler(this);

	/**
	 * Holds the service weakly so queued messages do not keep it reachable; because it is created
	 * at field initialisation, it runs on the main thread.
	 */
	static class OfflineAMapHandler extends Handler {
		WeakReference<OfflineAMapService> serviceRef;

		OfflineAMapHandler(OfflineAMapService service) {
			serviceRef = new WeakReference<OfflineAMapService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			OfflineAMapService service = serviceRef.get();
			switch (msg.what) {
			case OfflineAMapService.UPDATE_MESSAGE:
				service.refreshDownloadState();
				if (service.listener != null) {
					service.listener.onResult(OfflineAMapService.UPDATE_MESSAGE, null);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a current activity no manager is created, provinces stays empty and the service
		// asks to stop itself.
		if (AppUtils.currentActivity != null) {
			offlineMapManager = new OfflineMapManager(getApplicationContext(), this);
			initProvinces();
		} else {
			stopService(new Intent(this, OfflineAMapService.class));
		}
	}

	public List<OfflineMapProvince> getProvinces() {
		return provinces;
	}

	public List<OfflineMapCity> getCities() {
		if (cities == null) {
			cities = new ArrayList<OfflineMapCity>();
		}
		if (cities.size() > 0) {
			cities.clear();
		}
		cities.addAll(offlineMapManager.getDownloadOfflineMapCityList());
		cities.addAll(offlineMapManager.getDownloadingCityList());
		return cities;
	}

	/**
	 * Sends an update request for every downloaded or downloading city; the flag ends true if at
	 * least one updateCityByName call returned true. Example: city A's call throws and city B's
	 * does not, so count goes 0 then 1 and the flag is false after A and true after B. With no
	 * cities the flag is false.
	 */
	private void refreshDownloadState() {
		List<OfflineMapCity> list = getCities();
		if (list == null || list.size() <= 0) {
			list.clear();
			CarOnlineApp.hasOfflineUpdate = false;
			return;
		}
		if (list != null && list.size() > 0) {
			int count = 0;
			for (OfflineMapCity omc : list) {
				boolean has = updateCityByName(omc.getCity());
				if (has) {
					count++;
				}
				if (count > 0) {
					CarOnlineApp.hasOfflineUpdate = true;
				} else {
					CarOnlineApp.hasOfflineUpdate = false;
				}
			}
		}
	}

	/**
	 * True whenever updateOfflineCityByName returns without throwing; false on any exception.
	 */
	private boolean updateCityByName(String cityName) {
		boolean hasnew = true;
		try {
			offlineMapManager.updateOfflineCityByName(cityName);
		} catch (Exception e) {
			hasnew = false;
		}
		return hasnew;
	}

	/**
	 * Provinces with exactly one city are folded into the three synthetic groups by name; the
	 * others are appended. Example: [one-city 全国概要图, one-city X, multi-city Y, one-city 香港] gives
	 * [概要图{summary}, 直辖市{X}, 港澳{香港}, Y]. Runs once from onCreate; calling it again would append a
	 * second set.
	 */
	private void initProvinces() {
		// 获取各地数据
		List<OfflineMapProvince> localProvinces = offlineMapManager.getOfflineMapProvinceList();
		// 预留"概要图"、“直辖市”、"港澳"的位置
		provinces.add(null);
		provinces.add(null);
		provinces.add(null);
		ArrayList<OfflineMapCity> zxsCity = new ArrayList<OfflineMapCity>();
		ArrayList<OfflineMapCity> hmCittys = new ArrayList<OfflineMapCity>();
		ArrayList<OfflineMapCity> gegCittys = new ArrayList<OfflineMapCity>();
		for (int i = 0; i < localProvinces.size(); i++) {
			OfflineMapProvince province = localProvinces.get(i);
			if (province.getCityList().size() != 1) {
				// Appending keeps the multi-city provinces in their original order after the three
				// reserved entries.
				provinces.add(province);// 序号 +3，增加概要图+直辖市+港澳
			} else {
				String name = province.getProvinceName();
				if (name.contains("香港")) {
					hmCittys.addAll(province.getCityList());
				} else if (name.contains("澳门")) {
					hmCittys.addAll(province.getCityList());
				} else if (name.contains("全国概要图")) {
					gegCittys.addAll(province.getCityList());
				} else {
					// Any one-city entry that matches none of the name checks joins the 直辖市 group.
					zxsCity.addAll(province.getCityList());
				}
			}
		}
		OfflineMapProvince aboutMap = new OfflineMapProvince();
		aboutMap.setProvinceName("概要图");
		aboutMap.setCityList(gegCittys);
		// set replaces the placeholders, keeping the groups at fixed positions 0 to 2.
		provinces.set(0, aboutMap);
		OfflineMapProvince zxs = new OfflineMapProvince();
		zxs.setProvinceName("直辖市");
		zxs.setCityList(zxsCity);
		provinces.set(1, zxs);
		OfflineMapProvince city = new OfflineMapProvince();
		city.setProvinceName("港澳");
		city.setCityList(hmCittys);
		provinces.set(2, city);
	}

	/**
	 * Copies a province's name, size, progress, state, URL and province code into a new city
	 * object; the province name becomes the city name.
	 */
	public OfflineMapCity toCity(OfflineMapProvince p) {
		OfflineMapCity c = new OfflineMapCity();
		c.setCity(p.getProvinceName());
		c.setSize(p.getSize());
		c.setCompleteCode(p.getcompleteCode());
		c.setState(p.getState());
		c.setUrl(p.getUrl());
		c.setCode(p.getProvinceCode());//城市名称代码
		return c;
	}

	public class OfflineAMapBinder extends Binder {
		public OfflineAMapService getService() {
			return OfflineAMapService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 1 is Service.START_STICKY, so the system may recreate the service after killing its
		// process.
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setListener(BaseService.ResultCallback listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	private void sendUpdateMessage() {
		Message msg = handler.obtainMessage();
		msg.what = UPDATE_MESSAGE;
		msg.sendToTarget();
	}

	@Override
	public void onDownload(int arg0, int arg1, String arg2) {
		if (offlineMapManager == null) {
			return;
		}
		switch (arg0) {
		case 0:
			showDownloadNotification(offlineMapManager.getDownloadingCityList().size(), arg2, arg1);
			break;
		case 4:
			showFinishNotification();
			break;
		}
		sendUpdateMessage();
	}

	@Override
	public void onCheckUpdate(boolean arg0, String arg1) {

	}

	@Override
	public void onRemove(boolean arg0, String arg1, String arg2) {

	}

	private void showDownloadNotification(int count, String name, int progress) {
		final Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = getString(R.string.status_downloading);
		notification.when = System.currentTimeMillis();
		notification.number = 1;
		Intent intent = new Intent(this, OfflineAMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, String.format(getString(R.string.download_status), name, count));
		contentView.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", progress));
		contentView.setProgressBar(R.id.download_notification_pbar, 100, progress, false);
		contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.VISIBLE);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notificationManager.notify(notificationId, notification);
	}

	private void showFinishNotification() {
		final Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = getString(R.string.download_finish);
		notification.when = System.currentTimeMillis();
		notification.number = 1;
		Intent intent = new Intent(this, OfflineAMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, getString(R.string.offline_map_download_finished));
		contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		// FLAG_AUTO_CANCEL removes the notification when it is tapped; FLAG_INSISTENT repeats its
		// sound until it is cancelled or the notification shade is opened.
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Returns true whenever the call reaches the end; failures arrive only as thrown exceptions,
	 * never as false.
	 */
	public boolean downloadCity(OfflineMapCity item) throws AMapException,NullPointerException {
		offlineMapManager.downloadByCityName(item.getCity());
		sendUpdateMessage();
		return true;
	}

	public boolean downloadProvince(OfflineMapProvince item) throws AMapException, NullPointerException {
		offlineMapManager.downloadByProvinceName(item.getProvinceName());
		sendUpdateMessage();
		return true;
	}

	public void pauseDownload() {
		offlineMapManager.pause();
		sendUpdateMessage();
	}

	public void removeCity(final OfflineMapCity item) {
		offlineMapManager.remove(item.getCity());
		// Runs 500 ms later on the handler; getCities refills the cities field that the loop
		// reads. onDestroy drops this task if it is still pending.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				getCities();
				// 继续下载第一个状态为 2 的城市
				for (OfflineMapCity cs : cities) {
					if (cs.getState() == 2) {
						try {
							downloadCity(cs);
						} catch (AMapException e) {
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Stops after the first state-2 city whether or not its download started.
						break;
					}
				}
				sendUpdateMessage();
			}
		}, 500); // delay 500 ms
	}

	/**
	 * Unlike removeCity, removal and download run back to back with no delay, and download errors
	 * reach the caller.
	 */
	public void redownloadCity(OfflineMapCity item) throws AMapException {
		offlineMapManager.remove(item.getCity());
		offlineMapManager.downloadByCityName(item.getCity());
		sendUpdateMessage();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationManager.cancel(notificationId);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (offlineMapManager != null) {
			offlineMapManager = null;
		}
	}
}
