/*
 * Wraps the map SDK's MKOfflineMap in a bound service. onCreate builds display rows with a
 * hot-cities section and an all-cities section, plus a SparseArray from city id to item, and
 * copies the SDK's saved download info onto the items. Download, pause, remove and restart go
 * straight to the SDK and then post a message. The handler re-reads all update info, refreshes the
 * items and CarOnlineApp.hasOfflineUpdate, and reports MSG_LIST_UPDATED to the listener. SDK
 * progress callbacks drive one status-bar notification that opens OfflineBMapActivity.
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
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.OfflineBMapActivity;
import com.calsalin.app.car.bean.OfflineMapCity2;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.util.StringUtils;

import java.util.ArrayList;

public class OfflineMapService extends Service implements MKOfflineMapListener {
	private static final int MSG_REFRESH = 100;
	private static final int MSG_CITY_CHANGED = 200;
	public static final int MSG_LIST_UPDATED = 300;

	private MKOfflineMap offlineMap;
	/**
	 * Display rows in order: header, hot cities, header, full list. One item object can occupy two
	 * rows when a city is both hot and in the full list.
	 */
	private ArrayList<OfflineMapCity2> cityItems;
	/**
	 * One item per registered city id, so an update applied through it shows in every row holding
	 * that object.
	 */
	private SparseArray<OfflineMapCity2> cityItemsById;
	/**
	 * After onCreate this stays the same list object; refreshUpdates clears and refills it, so
	 * callers of getUpdateElements see the changes in place.
	 */
	private ArrayList<MKOLUpdateElement> updateElements;
	private final IBinder binder = new OfflineMapBinder();
	private BaseService.ResultCallback listener;
	private NotificationManager notificationManager;
	/**
	 * Shared by both notifications, so each notify replaces the last and onDestroy cancels either.
	 */
	private int notificationId = R.layout.activity_history_tmap;
	private MapView mapView;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				refreshUpdates();
				break;
			case MSG_CITY_CHANGED:
				// The id arrives boxed in msg.obj; the item is reset before the update info is
				// re-read.
				int cityId = (Integer) msg.obj;
				OfflineMapCity2 item = cityItemsById.get(cityId);
				item.reset();
				refreshUpdates();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a current activity none of the SDK objects or lists are created, and the service
		// asks to stop itself.
		if(AppUtils.currentActivity!=null){
		mapView = new MapView(AppUtils.currentActivity);
		offlineMap = new MKOfflineMap();
		offlineMap.init(this);
		cityItems = new ArrayList<OfflineMapCity2>();
		cityItemsById = new SparseArray<OfflineMapCity2>();
		loadCities(); 
		}else{
			stopService(new Intent(this,OfflineMapService.class));
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class OfflineMapBinder extends Binder {
		public OfflineMapService getService() {
			return OfflineMapService.this;
		}
	}
  
	/**
	 * Headers are plain items with cityType 3 and a label. Hot cities are registered by id; in the
	 * full list, records of cityType 2 or 0 reuse the registered object for their id when one
	 * exists. Example: if city id 5 is hot, its hot row and its full-list row are one item. Other
	 * record types are built with the id map passed in and are not registered here.
	 */
	private void loadCities() {
		try {
			OfflineMapCity2 header = new OfflineMapCity2();
			header.label = getString(R.string.hot_cities);
			header.cityType = 3; // section header
			cityItems.add(header);
			for (MKOLSearchRecord record : offlineMap.getHotCityList()) {
				OfflineMapCity2 item = new OfflineMapCity2(record);
				cityItems.add(item);
				cityItemsById.put(item.cityId, item);
			}
			ArrayList<MKOLSearchRecord> allCities = offlineMap.getOfflineCityList();
			header = new OfflineMapCity2();
			header.label = getString(R.string.all_cities);
			header.cityType = 3; // section header
			cityItems.add(header);
			for (MKOLSearchRecord record : allCities) {
				if (record.cityType == 2 || record.cityType == 0) {
					OfflineMapCity2 item;
					if (cityItemsById.indexOfKey(record.cityID) < 0) {
						item = new OfflineMapCity2(record);
						cityItemsById.put(item.cityId, item);
					} else {
						item = cityItemsById.get(record.cityID);
					}
					cityItems.add(item);
				} else {
					OfflineMapCity2 item = new OfflineMapCity2(record, cityItemsById);
					cityItems.add(item);
				}
			}
			updateElements = offlineMap.getAllUpdateInfo();
			if (updateElements == null) {
				updateElements = new ArrayList<MKOLUpdateElement>();
			}
			for (MKOLUpdateElement updateItem : updateElements) {
				OfflineMapCity2 item = cityItemsById.get(updateItem.cityID);
				if (item != null) {
					item.updateFromElement(updateItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rows built before the exception are kept; updateElements is made non-null because
			// refreshUpdates calls clear on it.
			if (updateElements == null) {
				updateElements = new ArrayList<MKOLUpdateElement>();
			}
		}
	}

	public void setListener(BaseService.ResultCallback listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	private void sendRefresh() {
		Message msg = handler.obtainMessage();
		msg.what = MSG_REFRESH;
		msg.sendToTarget();
	}

	/**
	 * Used when a city reaches 100 percent, giving a second refresh 200 ms after the immediate
	 * one.
	 */
	private void sendRefreshDelayed() {
		Message msg = handler.obtainMessage();
		msg.what = MSG_REFRESH;
		handler.sendMessageDelayed(msg, 200);
	}

	private void sendCityChanged(int cityId) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_CITY_CHANGED;
		msg.obj = cityId;
		msg.sendToTarget();
	}

	// 读取cityItems
	public ArrayList<OfflineMapCity2> getCityItems() {
		return cityItems;
	}

	// 读取cityItemsById
	public SparseArray<OfflineMapCity2> getCityItemsById() {
		return cityItemsById;
	}

	// 读取updateElements
	public ArrayList<MKOLUpdateElement> getUpdateElements() {
		return updateElements;
	}

	// 下载城市，必要时先删除旧数据
	public void downloadCityItem(OfflineMapCity2 item) {
		if (needsRedownload(item)) {
			offlineMap.remove(item.cityId);
		}
		offlineMap.start(item.cityId);
		sendRefresh();
	}

	// 开始下载
	public void startDownload(int cityId) {
		offlineMap.start(cityId);
		sendRefresh();
	}

	// 暂停下载
	public void pauseDownload(int cityId) {
		offlineMap.pause(cityId);
		sendRefresh();
	}

	// 删除
	public void removeCity(int cityId) {
		// The item is reset and the list refreshed only when the SDK reports a successful removal.
		if (offlineMap.remove(cityId)) {
			sendCityChanged(cityId);
		}
	}

	// 重新下载
	public void restartDownload(int cityId) {
		// 删除
		offlineMap.remove(cityId);
		// 开始
		offlineMap.start(cityId);
		sendRefresh();
	}

	/**
	 * Mirrors the SDK's update info into updateElements and onto the matching items, then sets the
	 * flag true if any element has update set. Example: [A update=false, B update=true] sets it
	 * false after A and true after B. A null result empties the list and clears the flag; an empty
	 * non-null result leaves the flag as it was. The listener is told in every case.
	 */
	private void refreshUpdates() {
		ArrayList<MKOLUpdateElement> newList = offlineMap.getAllUpdateInfo();
		if (newList != null) {
			updateElements.clear();
			updateElements.addAll(newList);
			int count = 0;
			for (MKOLUpdateElement updateItem : newList) {
				OfflineMapCity2 item = cityItemsById.get(updateItem.cityID);
				// Ids from the SDK that are missing from cityItemsById are skipped.
				if (item != null) {
					item.updateFromElement(updateItem);
				}
				if (updateItem.update) {
					count++;
				}
				if (count > 0) {
					CarOnlineApp.hasOfflineUpdate = true;
				} else {
					CarOnlineApp.hasOfflineUpdate = false;
				}
			}
		} else {
			updateElements.clear();
			CarOnlineApp.hasOfflineUpdate = false;
		}
		if (listener != null) {
			listener.onResult(MSG_LIST_UPDATED, null);
		}
	}

	/**
	 * True for an item of cityType 0, or when the SDK has update info for the city and
	 * StringUtils.getStatusText gives empty text for its status; without update info only the
	 * cityType test decides.
	 */
	private boolean needsRedownload(OfflineMapCity2 item) {
		// 检查是否已下载
		MKOLUpdateElement element = offlineMap.getUpdateInfo(item.cityId);
		boolean missing = item.cityType == 0 || (element != null && TextUtils.isEmpty(StringUtils.getStatusText(this, element.status)));
		return missing;
	}

	@SuppressWarnings("deprecation")
	private void showDownloadNotification(int count, String name, int progress) {
		final Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.status_downloading),
				System.currentTimeMillis());
		Intent intent = new Intent(this, OfflineBMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, String.format(getString(R.string.download_status), name, count));
		contentView.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", progress));
		contentView.setProgressBar(R.id.download_notification_pbar, 100, progress, false);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notificationManager.notify(notificationId, notification);
	}

	@SuppressWarnings("deprecation")
	private void showFinishNotification() {
		final Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.download_finish),
				System.currentTimeMillis());
		Intent intent = new Intent(this, OfflineBMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_text, getString(R.string.offline_map_download_finished));
		contentView.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Counts every update entry whose ratio is not 100, re-reading the SDK on each call.
	 */
	public int countUnfinished() {
		int count = 0;
		ArrayList<MKOLUpdateElement> updates = offlineMap.getAllUpdateInfo();
		for (MKOLUpdateElement updateItem : updates) {
			if (updateItem.ratio != 100) {
				count++;
			}
		}
		return count;
	}

	@Override
	// 离线地图状态回调 上层处理接口
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			sendRefresh();
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);
			if (update != null) {
				showDownloadNotification(countUnfinished(), update.cityName, update.ratio);
				if (update.ratio == 100) {
					sendRefreshDelayed();
					notificationManager.cancel(notificationId);
					if (countUnfinished() < 1) {
						showFinishNotification();
					}
				}
			}
		}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Pending refresh and city-changed messages are removed before the handler is dropped, so
		// none run after the SDK object is destroyed; the map view made in onCreate is released
		// last.
		notificationManager.cancel(notificationId);
		if (handler != null) {
			handler.removeMessages(MSG_REFRESH);
			handler.removeMessages(MSG_CITY_CHANGED);
			handler = null;
		}
		if (offlineMap != null) {
			offlineMap.destroy();
			offlineMap = null;
		}
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
	}
}
