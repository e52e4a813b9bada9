/*
 * Exercises the home-screen widget against the stub server: the provider, the state-update
 * service, the list service behind the widget's row, and the app's bound API service. The
 * WidgetHost shadow makes AppWidgetManager deliver provider-wide and partial updates to the
 * created widget, so whatever the services push can be read back from getViewFor. The first test
 * logs in normally, clears the session statics, binds the API service and starts the updater, so
 * the widget has to log in by itself; it then taps refresh, next and the row, in that order. The
 * second test checks that the logged-out tip opens BootActivity.
 */
package com.calsalin.app.car.appWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.BootActivity;
import com.calsalin.app.car.bean.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget logs in with the remembered account, shows the vehicles' states, refreshes, opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Robolectric drops an update addressed to the provider; the system hands it to each of the provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids and calls the id-array overload, so every
			// widget of the provider gets the views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/** Robolectric has no partial update; the system applies its changes to each widget's views. */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			// reapply changes the existing views in place instead of inflating new ones, so views
			// a test fetched earlier also see the update.
			for (int id : appWidgetIds) {
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
			}
		}
	}

	@Test
	public void theWidgetLogsInWithTheRememberedAccountAndShowsTheVehicles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the account is remembered by an ordinary login in the app
		stub.logIn("fleet", "fleet888");
		// The empty loop that follows drains the started-activity queue, so the login's screens
		// are not mistaken later for what the widget opens.
		assertNotNull(stub.runFor(15000));
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// the widget runs in its own process, which has none of the app's session: no vehicles, account or token
		AppUtils.devicesByGroup = null;
		AppUtils.devicesByImei = null;
		AppUtils.isTrackingEnabled = false;
		CarOnlineApp.serverTime = 0;
		CarOnlineApp.account = null;
		CarOnlineApp.token = null;

		// The API service is set up directly and its binder registered, so a bindService for this
		// component reaches this instance.
		AppWidgetCarOnlineAppService api = Robolectric.setupService(AppWidgetCarOnlineAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppWidgetCarOnlineAppService.class),
				api.onBind(new Intent(app, AppWidgetCarOnlineAppService.class)));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget inflates widget_main under a new id for WidgetProvider; that id is the one
		// the updates and the list intent address.
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
		// Kept as a controller so that the refresh intent can later reach the same service
		// instance and the test can destroy it.
		ServiceController<WidgetUpdateStateService> updater = Robolectric.buildService(WidgetUpdateStateService.class,
				new Intent(app, WidgetUpdateStateService.class)).create().startCommand(0, 1);
		// the widget logs in with the remembered account, hides its tips and shows the list
		View widget = widgets.getViewFor(widgetId);
		TextView tips = widget.findViewById(R.id.data_tips);
		// The widget id goes in as a one-element int array under EXTRA_APPWIDGET_IDS.
		Intent list = new Intent(app, WidgetListViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListViewService.class).onGetViewFactory(list);
		// The list holds a single row, the vehicle being shown, which the next tap changes later.
		assertTrue(stub.runUntil(() -> rows.getCount() == 1 && tips.getVisibility() == View.GONE
				&& widget.findViewById(R.id.data_show_ll).getVisibility() == View.VISIBLE, 30000));

		// the list row shows the first vehicle with its state
		View row = rows.getViewAt(0).apply(app, null);
		// Expected vehicle: the first in the current sub-account's group, as refilled by the
		// widget's own login once the statics were cleared.
		Device first = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(0);
		// Compared by prefix, so the name field may carry more text after the name.
		assertTrue(((TextView) row.findViewById(R.id.car_name_tv)).getText().toString().startsWith(first.name));
		assertFalse(((TextView) row.findViewById(R.id.car_state_tv)).getText().toString().isEmpty());

		// a refresh tap has the service fetch the states again
		widget.findViewById(R.id.refresh_ib).performClick();
		stub.runFor(200);
		Intent refresh;
		// Started services are taken from the queue until one carries manualRefresh; any earlier
		// starts are skipped.
		do refresh = shadowOf(app).getNextStartedService(); while (!refresh.hasExtra("manualRefresh"));
		// Delivered as start id 2 to the service that is already running, not to a new instance.
		updater.withIntent(refresh).startCommand(0, 2);
		assertTrue(stub.runUntil(() -> app.getString(R.string.refresh_success).equals(ShadowToast.getTextOfLatestToast()), 10000));

		// the next tap shows the account's second vehicle
		Device second = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(1);
		widget.findViewById(R.id.next_ib).performClick();
		assertTrue(stub.runUntil(() -> ((TextView) rows.getViewAt(0).apply(app, null).findViewById(R.id.car_name_tv))
				.getText().toString().startsWith(second.name), 3000));

		// tapping the row (the list's template filled in with the row's vehicle) opens its monitor
		app.sendBroadcast(new Intent("com.calsalin.app.car.appWidget.action.APPWIDGET_ITEM_CLICK")
				.putExtra("device", AppUtils.devicesByImei.get(second.imei)));
		// runFor yields the intent started for the tap; its CLICKED extra must hold the tapped
		// vehicle's IMEI.
		Intent monitor = stub.runFor(3000);
		assertEquals(second.imei, monitor.getStringExtra("CLICKED"));
		// Ends the updater's lifecycle, which this test began with create.
		updater.destroy();
	}

	@Test
	public void theLoginTipOpensTheAppAfterTheHomeScreenRebuildsTheWidget() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// the home screen builds the widget anew from the views the app last handed it
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
		// with no account the widget asks the user to log in
		AppUtils.sendWidgetUpdate(app, 1);
		stub.runFor(300);
		// Fetched only after the update: with recreation on, each update builds new views, so an
		// earlier reference would be out of date.
		View tips = widgets.getViewFor(widgetId).findViewById(R.id.login_tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		tips.performClick();
		// The tip's click has to start BootActivity within 2 s.
		Intent boot = stub.runFor(2000);
		assertNotNull(boot);
		assertEquals(BootActivity.class.getName(), boot.getComponent().getClassName());
	}
}
