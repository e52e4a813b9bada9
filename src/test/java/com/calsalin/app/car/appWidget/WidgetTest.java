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
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.StubServerRule;
import com.calsalin.app.car.activity.LoginActivity;
import com.calsalin.app.car.bean.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget logs in with the remembered account and shows the vehicles' states. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void theWidgetLogsInWithTheRememberedAccountAndShowsTheVehicles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the account is remembered by an ordinary login in the app
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		stub.runFor(500);
		((EditText) login.findViewById(R.id.et_account)).setText("fleet");
		((EditText) login.findViewById(R.id.et_pass)).setText("fleet888");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(stub.runFor(15000));
		// the widget runs in its own process, which has none of the app's session
		AppUtils.devicesByGroup = null;
		AppUtils.devicesByImei = null;
		CarOnlineApp.serverTime = 0;

		AppWidgetCarOnlineAppService api = Robolectric.setupService(AppWidgetCarOnlineAppService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppWidgetCarOnlineAppService.class),
				api.onBind(new Intent(app, AppWidgetCarOnlineAppService.class)));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
		ServiceController<WidgetUpdateStateService> updater = Robolectric.buildService(WidgetUpdateStateService.class,
				new Intent(app, WidgetUpdateStateService.class)).create().startCommand(0, 1);
		stub.runFor(32000);

		// the list row shows the first vehicle with its state
		Intent list = new Intent(app, WidgetListViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListViewService.class).onGetViewFactory(list);
		assertEquals(1, rows.getCount());
		View row = rows.getViewAt(0).apply(app, null);
		Device first = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(0);
		assertTrue(((TextView) row.findViewById(R.id.car_name_tv)).getText().toString().startsWith(first.name));
		assertFalse(((TextView) row.findViewById(R.id.car_state_tv)).getText().toString().isEmpty());
		updater.destroy();
	}
}
