/*
 * Drives the home-screen widget: onUpdate wires every button and the device list to broadcasts,
 * and onReceive turns those broadcasts back into actions. State changes arrive as APPWIDGET_UPDATE
 * broadcasts. Their integer "type" picks which of the login tip, data tip and device list panels
 * is visible, and the change is applied with partial updates so the click wiring from onUpdate
 * stays in place. Previous and next move the shared AppUtils.loginState index and ask the list to
 * reload, while a tap on a list item opens a monitor screen chosen by CarOnlineApp.getMapType().
 * Fence and refresh taps are passed to WidgetUpdateStateService as string extras, and every user
 * action also logs a MobclickAgent event.
 */
package com.calsalin.app.car.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.activity.AMonitorActivity;
import com.calsalin.app.car.activity.BMonitorActivity;
import com.calsalin.app.car.activity.BootActivity;
import com.calsalin.app.car.activity.GMonitorActivity;
import com.calsalin.app.car.activity.OMonitorActivity;
import com.calsalin.app.car.activity.SearchActivity;
import com.calsalin.app.car.activity.TMonitorActivity;
import com.calsalin.app.car.bean.Device;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class WidgetProvider extends AppWidgetProvider {
	public int lastUpdateType;
	public int pendingUpdateType;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Only records a MobclickAgent event for each removed instance; the background services
		// keep running until onDisabled.
		super.onDeleted(context, appWidgetIds);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "删除桌面小窗口控件");
		MobclickAgent.onEvent(context, "ev_function", map);

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "全部删除桌面小窗口控件");
		MobclickAgent.onEvent(context, "ev_function", map);

		// Runs once the last widget instance is gone, so both services that feed the widget are
		// stopped here; nothing else in this class stops them.
		Intent updateService = new Intent(context, WidgetUpdateStateService.class);
		context.stopService(updateService);

		Intent appWidgetCarOnlineAppService = new Intent(context, AppWidgetCarOnlineAppService.class);
		context.stopService(appWidgetCarOnlineAppService);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ev_function", "添加桌面小窗口控件");
		MobclickAgent.onEvent(context, "ev_function", map);

		// The update service starts only if AppUtils.hasAppWidgets reports an instance of this
		// provider, so enabling with no instance present starts nothing.
		if (AppUtils.hasAppWidgets(context, WidgetProvider.class)) {
			Intent intent = new Intent(context, WidgetUpdateStateService.class);
			context.startService(intent);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive first hands the platform widget broadcasts to onUpdate, onEnabled,
		// onDeleted and onDisabled; those actions then also reach the final else branch below.
		super.onReceive(context, intent);
		try {
			// A fresh RemoteViews is built for each broadcast. partiallyUpdateAppWidget merges
			// only the views a branch touched into the existing layout, so the click intents set
			// by onUpdate survive.
			ComponentName componentName = new ComponentName(context, WidgetProvider.class);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_ITEM_CLICK")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口条目点击");
				MobclickAgent.onEvent(context, "ev_function", map);

				// The device comes from the fill-in extras merged into the list's pending-intent
				// template; openDeviceMonitor returns at once for a null device.
				Device device = (Device) intent.getSerializableExtra("device");
				openDeviceMonitor(context, device);
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_UPDATE")) {
				// "type" selects which widget state is shown
				int deviceCount = intent.getIntExtra("type", -1);
				// Type 0 is the only state that reveals data_show_ll, and the only one that also
				// calls notifyAppWidgetViewDataChanged, so the rows reload whenever the list is
				// shown. A missing extra gives -1, and any value outside 0 to 8 matches no branch
				// and leaves the widget unchanged.
				if (deviceCount == 0) {
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.VISIBLE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
					appWidgetManager.getAppWidgetIds(componentName);
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.car_info_lv);
				} else if (deviceCount == 1) {
					// Types 1 to 5 and 8 share one pattern: set a text, show exactly one tip view
					// and hide the list. Type 1 uses login_tips and the others use data_tips. For
					// example, type 5 writes network_error into data_tips and hides login_tips and
					// data_show_ll.
					remoteViews.setTextViewText(R.id.login_tips, context.getResources().getString(R.string.login_tips));
					remoteViews.setViewVisibility(R.id.login_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 2) {
					remoteViews.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.logining));
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 3) {
					remoteViews.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.no_data));
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 4) {
					remoteViews.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.loading_set_fence_my));
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 5) {
					remoteViews.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.network_error));
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 6) {
					// Types 6 and 7 only hide or show the search and turn rows, leaving tip and
					// list visibility as they were.
					remoteViews.setViewVisibility(R.id.search_rl, View.GONE);
					remoteViews.setViewVisibility(R.id.turn_rl, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 7) {
					remoteViews.setViewVisibility(R.id.search_rl, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.turn_rl, View.VISIBLE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				} else if (deviceCount == 8) {
					remoteViews.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.much_devices));
					remoteViews.setViewVisibility(R.id.login_tips, View.GONE);
					remoteViews.setViewVisibility(R.id.data_tips, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
				}

			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_LOGIN")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口登录");
				MobclickAgent.onEvent(context, "ev_function", map);

				openBootActivity(context);
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_PREVIOUS")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口上一个");
				MobclickAgent.onEvent(context, "ev_function", map);

				// AppUtils.loginState serves as the index of the shown device and cannot go below
				// 0; at 0 a the_first toast is shown instead. For example, 2 becomes 1, and the
				// list is told to reload so it renders the new index.
				int state = AppUtils.loginState;
				if (state > 0) {
					AppUtils.loginState--;
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.car_info_lv);
				} else {
					Toast.makeText(context, context.getString(R.string.the_first), Toast.LENGTH_SHORT).show();
				}

			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_NEXT")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口下一个");
				MobclickAgent.onEvent(context, "ev_function", map);

				// Next is bounded by the current sub-account's device list. With 5 devices the
				// index may rise to 4, and a tap at 4 shows the_last. If a shared AppUtils map or
				// the sub-account is null, the tap does nothing beyond logging the event.
				if (AppUtils.devicesByGroup != null && AppUtils.currentSubAccount != null && AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) != null) {
					if (AppUtils.loginState < AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() - 1) {
						AppUtils.loginState++;
						appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.car_info_lv);
					} else {
						Toast.makeText(context, context.getString(R.string.the_last), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_SEARCH")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口搜索");
				MobclickAgent.onEvent(context, "ev_function", map);

				openSearchActivity(context);
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_SET_FENCE")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口设置围栏");
				MobclickAgent.onEvent(context, "ev_function", map);

				// Fence changes are delegated to WidgetUpdateStateService, with the flag sent as
				// the string "1" here and "0" in the cancel branch rather than as a boolean.
				Intent openFence = new Intent(context, WidgetUpdateStateService.class);
				openFence.putExtra("isOpenFence", "1");
				context.startService(openFence);
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_CANCEL_FENCE")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口取消围栏");
				MobclickAgent.onEvent(context, "ev_function", map);

				Intent openFence = new Intent(context, WidgetUpdateStateService.class);
				openFence.putExtra("isOpenFence", "0");
				context.startService(openFence);
			} else if (intent.getAction().equals("com.calsalin.app.car.appWidget.action.APPWIDGET_REFRESHE")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ev_function", "桌面小窗口刷新");
				MobclickAgent.onEvent(context, "ev_function", map);

				Intent manualRefresh = new Intent(context, WidgetUpdateStateService.class);
				// A manual refresh is only a service start with manualRefresh set to "1"; no views
				// are changed in this branch.
				manualRefresh.putExtra("manualRefresh", "1");
				context.startService(manualRefresh);
			} else {
					// Reached for every other action, including the platform update broadcasts
					// already handled by super.onReceive. A null prefs object keeps the default
					// "0".
					SharedPreferences prefs = MultiprocessSharedPreferences.getSharedPreferences(context, "multi_process_property_file", 0);
					String logoutState = "0";
					if (prefs != null) {
						logoutState = prefs.getString("key_list_preference_logout", "0");
					}
					if (logoutState.equals("1")) {
						remoteViews.setTextViewText(R.id.login_tips, context.getResources().getString(R.string.login_tips));
						remoteViews.setViewVisibility(R.id.login_tips, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.data_tips, View.GONE);
						remoteViews.setViewVisibility(R.id.data_show_ll, View.GONE);
					}
				// Sent even when the flag is not "1"; in that case the RemoteViews carries no
				// changes and the widget looks the same.
				appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
			}
		} catch (Exception ex) {
			// Any exception, such as a null from the shared AppUtils maps, is printed and
			// swallowed so the receiver never throws.
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Rebuilds the full layout and its click wiring for the given ids. updateAppWidget
		// replaces the whole view, so every handler must be set again each time. The button
		// intents carry only an action and all use request code 0; they remain distinct
		// PendingIntents because their actions differ.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
		Intent login = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_LOGIN");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, login, 0);
		remoteViews.setOnClickPendingIntent(R.id.login_tips, pendingIntent);

		Intent previous = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_PREVIOUS");
		PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previous, 0);
		remoteViews.setOnClickPendingIntent(R.id.previous_ib, previousPendingIntent);
		Intent next = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_NEXT");
		PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 0, next, 0);
		remoteViews.setOnClickPendingIntent(R.id.next_ib, nextPendingIntent);

		Intent searchIntent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_SEARCH");
		PendingIntent searchPendingIntent = PendingIntent.getBroadcast(context, 0, searchIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.search_ll, searchPendingIntent);

		Intent setFenceIntent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_SET_FENCE");
		PendingIntent setFencePendingIntent = PendingIntent.getBroadcast(context, 0, setFenceIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.set_fence_ib, setFencePendingIntent);

		Intent cancelFenceIntent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_CANCEL_FENCE");
		PendingIntent cancelFencePendingIntent = PendingIntent.getBroadcast(context, 0, cancelFenceIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.cancel_fence_ib, cancelFencePendingIntent);

		Intent refreshIntent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_REFRESHE");
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.refresh_ib, refreshPendingIntent);

		Intent intent = new Intent();
		// The list rows come from WidgetListViewService, with the widget ids attached as
		// EXTRA_APPWIDGET_IDS.
		intent.setClass(context, WidgetListViewService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		remoteViews.setRemoteAdapter(R.id.car_info_lv, intent);
		// List rows share one PendingIntent template instead of each having its own. Request code
		// 1 keeps it separate from the buttons' intents, and the item-click branch expects each
		// row's fill-in to supply a "device" extra.
		Intent itemIntent = new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_ITEM_CLICK");
		PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(R.id.car_info_lv, broadcast);
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

	void openDeviceMonitor(Context context, Device device) {
		// Checks run in order, and any failure returns, either silently or with a toast. A device
		// with state 3, or with state 4 at exactly 0.0 latitude and longitude, gets
		// invalid_devices. For example, state 4 at (0.0, 0.0) is rejected, but state 4 with any
		// nonzero coordinate passes.
		if (device == null || device.state == null) {
			return;
		}
		if (device.state.getState() == 3 || (device.state.getState() == 4 && device.state.lat == 0.0 && device.state.lng == 0.0)) {
			Toast.makeText(context, context.getString(R.string.invalid_devices), Toast.LENGTH_SHORT).show();
			return;
		}

		if (AppUtils.devicesByGroup == null || AppUtils.currentSubAccount == null || AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) == null
				|| AppUtils.devicesByImei == null) {
			return;
		}
		// A sub-account with 200 or more devices is refused with much_devices; 199 still opens.
		if (AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size() >= 200) {
			Toast.makeText(context, context.getString(R.string.much_devices), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP brings back a
		// monitor already in the task instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// map type selects the monitor screen
		if (CarOnlineApp.getMapType() == 2) {
			// Map types 2, 3, 4 and 5 pick the O, G, A and T monitor classes; every other value
			// falls back to BMonitorActivity.
			intent.setClass(context, OMonitorActivity.class);
		} else if (CarOnlineApp.getMapType() == 3) {
			intent.setClass(context, GMonitorActivity.class);
		} else if (CarOnlineApp.getMapType() == 4) {
			intent.setClass(context, AMonitorActivity.class);
		} else if (CarOnlineApp.getMapType() == 5) {
			intent.setClass(context, TMonitorActivity.class);
		} else {
			intent.setClass(context, BMonitorActivity.class);
		}
		// The monitor receives the whole device and state lists of the current sub-account plus
		// the tapped device's imei, so it can open on that device. isFromAppWidget marks the
		// launch source.
		intent.putExtra("DEVICES", AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id));
		intent.putExtra("STATES", AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id));
		intent.putExtra("SUBACCOUNTS", AppUtils.subAccounts);
		intent.putExtra("CLICKED", device.imei);
		intent.putExtra("level_set", 20);
		intent.putExtra("isFromAppWidget", true);
		intent.putExtra("account", CarOnlineApp.account);
		intent.putExtra("token", CarOnlineApp.token);
		context.startActivity(intent);
	}

	void openBootActivity(Context context) {
		Intent intent = new Intent(context, BootActivity.class);
		// Same flags as the monitor launch, since this is also started from the widget's receiver
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	void openSearchActivity(Context context) {
		// Started from the search tap with the same task flags as the other widget launches.
		Intent intent = new Intent(context, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
