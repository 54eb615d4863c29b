package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.widgets.SalatWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowWidgets.class)
public class WidgetTest {

	/** The home screen: an update for a provider goes to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static final int[] TIMES = { R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha };

	@Test
	public void itsAlarmIsSetOnEnableAndCancelledOnDisable() {
		Application context = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		new SalatWidget().onEnabled(context);
		assertEquals(SalatWidget.SALAT_WIDGET_UPDATE, shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getAction());
		new SalatWidget().onDisabled(context);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void itsServiceShowsTheCurrentCitysTimesWithTheNextColoured() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		TestUtil.waitForLocations();
		City riyadh = City.fromRawCity(Locations.getLocations("Riyadh").get(0), true);
		Util.storeLastKnownCity(context, riyadh.getLocation());
		final int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(SalatWidget.class, R.layout.salat_widget);

		// the first start loads the city in the background and shows it, with no further tick
		Robolectric.buildService(SalatWidget.UpdateService.class).create().startCommand(0, 1);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(R.id.fajr)).length() > 0;
			}
		});

		View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
		ArrayList<String> expected = Util.getPrayerTimes(context, riyadh);
		int next = Util.getIndexNextPrayer(riyadh, expected);
		for (int i = 0; i < TIMES.length; i++) {
			TextView time = (TextView) widget.findViewById(TIMES[i]);
			assertEquals(expected.get(i), time.getText().toString());
			assertEquals(Color.parseColor(i == next ? Util.DEFAULT_NEXT_TEXT_COLOR : Util.DEFAULT_TEXT_COLOR), time.getCurrentTextColor());
		}

		// a tick that shows the loaded city keeps the time of its load, so it gets out of date
		Field lastUpdate = SalatWidget.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		Date loaded = new Date(System.currentTimeMillis() - 10 * 60 * 1000);
		lastUpdate.set(null, loaded);
		Robolectric.buildService(SalatWidget.UpdateService.class).create().startCommand(0, 2);
		assertEquals(loaded, lastUpdate.get(null));
	}
}
