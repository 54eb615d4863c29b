/*
 * Tests the alarms that NotificationActivity's switches set, NotifPrayersReceiver's two paths (the
 * advance notification and the adhan), Home's dialog that stops a playing adhan, and
 * BootCompletedReceiver. The receiver keeps static fields that outlive a test inside one JVM, so
 * setUp clears them by reflection. lastCityWithFajrIn picks a time zone that puts Fajr a chosen
 * number of minutes from now, then stores that place where the receiver looks for it. The services
 * the receiver starts are recorded but not run, so each test builds and starts them itself.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.activities.NotificationActivity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.services.BootCompletedReceiver;
import com.selravo.salattimes.services.NotifPrayersReceiver;
import com.selravo.salattimes.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Notification settings of a prayer, the prayer notification, the adhan and the boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private Application context;
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// the receiver's state lives as long as the process: each test starts as a new process
		for (String name : new String[] { "lastCity", "lastUpdate", "LAST_ADHAN", "mPlayer" }) {
			set(name, null);
		}
		// The flags get false rather than null, because Field.set throws on null for a primitive
		// field.
		for (String name : new String[] { "NOTIF_SENT", "ADHAN_NOTIF_SENT", "IS_PLAYING" }) {
			set(name, false);
		}
	}

	/**
	 * The fields are static, so the target object is null. A renamed field makes getDeclaredField
	 * throw and fails the setup.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = NotifPrayersReceiver.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A place whose Fajr is the given minutes from now, as the last known city, cached as the loaders keep it. */
	private void lastCityWithFajrIn(int minutes) throws Exception {
		Calendar now = Calendar.getInstance();
		// the app matches on the minute: keep clear of a minute's end and of midnight
		long wait = now.get(Calendar.SECOND) >= 50 ? 61 - now.get(Calendar.SECOND) : 0;
		// If now plus minutes reaches 23:59, the wait runs to 00:01 and replaces the one above.
		// For 23:58 with 5 minutes, 1438 + 5 >= 1439 and the wait is (1440 - 1438 + 1) * 60 = 180
		// s.
		if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes >= 24 * 60 - 1) {
			wait = (24 * 60 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1) * 60;
		}
		Thread.sleep(wait * 1000);

		GeoLocation place = new GeoLocation("Equator", 0, 0, TimeZone.getTimeZone("GMT"));
		City city = new City("Equator");
		city.setLocation(place);
		// Fajr is computed for latitude and longitude 0 in GMT and read as "HH:mm": hours from
		// characters 0–2, minutes from 3–5.
		String fajr = Util.getPrayerTimes(context, city).get(0);
		Calendar target = Calendar.getInstance();
		target.add(Calendar.MINUTE, minutes);
		int shift = target.get(Calendar.HOUR_OF_DAY) * 60 + target.get(Calendar.MINUTE)
				- Integer.parseInt(fajr.substring(0, 2)) * 60 - Integer.parseInt(fajr.substring(3, 5));
		// Brings the shift into -720 to 719 minutes. For a target of 01:00 and Fajr at 05:00, -240
		// stays -240. For a target of 23:00, 1080 becomes (1080 + 2160) % 1440 - 720 = -360.
		shift = (shift + 24 * 60 + 12 * 60) % (24 * 60) - 12 * 60;
		// The place's zone is set shift minutes away from GMT, written like "GMT-4:00". That moves
		// its clock times, Fajr included, to the target.
		place.setTimeZone(TimeZone.getTimeZone(String.format("GMT%s%d:%02d", shift < 0 ? "-" : "+", Math.abs(shift) / 60, Math.abs(shift) % 60)));
		// The same place is stored as the last known city and cached with the city, where the
		// receiver's loaders read them.
		Util.storeLastKnownCity(context, place);
		Util.saveCityInCache(context, city, place);
	}

	private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
		// Fails unless exactly one alarm is scheduled, then returns it.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		return shadowOf(alarms).getScheduledAlarms().get(0);
	}

	@Test
	public void aPrayersSwitchesSaveThePreferenceAndSetOrCancelTheAlarms() {
		NotificationActivity settings = Robolectric.buildActivity(NotificationActivity.class,
				new Intent().putExtra("prayer", "Asr")).setup().get();

		// Each click toggles the preference. On, it schedules one repeating NOTIF_UPDATE alarm
		// every 30000 ms. Off, it cancels it and no alarm is left.
		settings.findViewById(R.id.notifLayout).performClick();
		assertTrue(Util.getPreferenceValue("notifFor_Asr", false, context));
		assertEquals(30000, onlyAlarm().interval);
		assertEquals(NotifPrayersReceiver.NOTIF_UPDATE, shadowOf(onlyAlarm().operation).getSavedIntent().getAction());
		settings.findViewById(R.id.notifLayout).performClick();
		// The default passed is true, so false can only come from a stored value.
		assertFalse(Util.getPreferenceValue("notifFor_Asr", true, context));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		settings.findViewById(R.id.adhanLayout).performClick();
		assertTrue(Util.getPreferenceValue("adhanFor_Asr", false, context));
		// The adhan switch repeats every 5000 ms with ADHAN_NOTIF_UPDATE.
		assertEquals(5000, onlyAlarm().interval);
		assertEquals(NotifPrayersReceiver.ADHAN_NOTIF_UPDATE, shadowOf(onlyAlarm().operation).getSavedIntent().getAction());
		settings.findViewById(R.id.adhanLayout).performClick();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aNotificationComesFiveMinutesBeforeAnEnabledPrayer() throws Exception {
		lastCityWithFajrIn(5);
		Util.saveInPreferences(context, "notifFor_Fajr", true);

		// The receiver only starts UpdateService. Robolectric records that start, and the next
		// line runs the service by hand.
		new NotifPrayersReceiver().onReceive(context, new Intent(NotifPrayersReceiver.NOTIF_UPDATE));
		assertEquals(NotifPrayersReceiver.UpdateService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(NotifPrayersReceiver.UpdateService.class).create().startCommand(0, 1);

		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).getAllNotifications().size() == 1;
			}
		});
		Bundle extras = shadowOf(notifications).getAllNotifications().get(0).extras;
		// With Fajr 5 minutes away and notifFor_Fajr on, the text names the prayer and the minutes
		// left.
		assertEquals("Fajr in 5 minutes", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void theAdhanPlaysAndHomeOpenedFromItsNotificationStopsIt() throws Exception {
		// ShadowMediaPlayer needs info for a data source before it can play it. This gives the
		// adhan resource a length of 60000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.selravo.salattimes/" + R.raw.adhan),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Fajr falls in the current minute, which is when the adhan path plays.
		lastCityWithFajrIn(0);
		Util.saveInPreferences(context, "adhanFor_Fajr", true);

		new NotifPrayersReceiver().onReceive(context, new Intent(NotifPrayersReceiver.ADHAN_NOTIF_UPDATE));
		assertEquals(NotifPrayersReceiver.AdhanUpdateService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(NotifPrayersReceiver.AdhanUpdateService.class).create().startCommand(0, 1);

		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return NotifPrayersReceiver.isMediaPlaying();
			}
		});
		Notification adhan = shadowOf(notifications).getNotification(NotifPrayersReceiver.ADHAN_NOTIF_ID);
		assertEquals(context.getString(R.string.adhan_in_progress), adhan.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The adhan notification opens Home with adhanParam set to true. Home then shows a dialog
		// whose stop button ends playback and closes it.
		Intent toHome = shadowOf(adhan.contentIntent).getSavedIntents()[0];
		assertTrue(toHome.getBooleanExtra("adhanParam", false));

		Robolectric.buildActivity(HomeActivity.class, toHome).setup();
		Dialog stop = ShadowDialog.getLatestDialog();
		assertTrue(stop.isShowing());
		stop.findViewById(R.id.stop).performClick();
		assertFalse(NotifPrayersReceiver.isMediaPlaying());
		assertFalse(stop.isShowing());
	}

	@Test
	public void theBootSetsTheAlarmAgainOnlyWhenAPrayerIsEnabled() {
		// With no prayer preference on, boot schedules nothing. Once notifFor_Isha is on, boot
		// schedules exactly one NOTIF_UPDATE alarm.
		new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		Util.saveInPreferences(context, "notifFor_Isha", true);
		new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(NotifPrayersReceiver.NOTIF_UPDATE, shadowOf(onlyAlarm().operation).getSavedIntent().getAction());
	}
}
