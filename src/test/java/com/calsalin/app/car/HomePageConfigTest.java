package com.calsalin.app.car;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page setting: the map unless the device list was chosen. */
@RunWith(RobolectricTestRunner.class)
public class HomePageConfigTest {

	@Test
	public void homePageDefaultsToMapAndKeepsTheChoice() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(HomePageConfig.DEFAULT_HOME_PAGE, HomePageConfig.getHomePage(context));

		HomePageConfig.setHomePage(context, HomePageConfig.HOME_PAGE_DEVICES);
		assertEquals(HomePageConfig.HOME_PAGE_DEVICES, HomePageConfig.getHomePage(context));

		HomePageConfig.setHomePage(context, "");
		assertEquals(HomePageConfig.DEFAULT_HOME_PAGE, HomePageConfig.getHomePage(context));
	}
}
