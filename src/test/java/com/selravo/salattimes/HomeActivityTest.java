/*
 * Robolectric tests that start HomeActivity with a City in its intent and compare the screen with
 * what Util computes for the same city. Before each test the city field holds the first bundled
 * entry named Cairo. open() reads that field when it is called, so a test can change the city
 * before opening. chooseDay drives the action bar and the date dialog. hijriLineAt replaces both
 * the field and the JVM default time zone, and the Hijri test restores the zone in its finally
 * block.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The order matches the list from Util.getPrayerTimes: TIMES[i] is checked against element i.
	 * The index from getIndexNextPrayer uses the same order.
	 */
	private static final int[] TIMES = { R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha };

	private City city;

	@Before
	public void cairo() throws Exception {
		// Waits for the bundled locations through TestUtil before looking one up. get(0) takes the
		// first match, and an empty result makes it throw, which fails the setup.
		TestUtil.waitForLocations();
		city = City.fromRawCity(Locations.getLocations("Cairo").get(0), true);
	}

	private HomeActivity open() {
		// The city goes in as the "city" extra, using the field's value at this moment.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("city", city);
		// setup() takes the activity through create, start and resume, so the views are filled
		// before any test reads them.
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTodaysSixTimesOfTheCityWithTheNextColoured() throws Exception {
		HomeActivity home = open();

		assertEquals("Cairo", text(home, R.id.city));
		// The date line carries one trailing space after the formatted date, so the expected text
		// adds one.
		assertEquals(Util.formatDate(new Date()) + " ", text(home, R.id.date));
		ArrayList<String> expected = Util.getPrayerTimes(home, city);
		int next = Util.getIndexNextPrayer(city, expected);
		for (int i = 0; i < TIMES.length; i++) {
			TextView time = (TextView) home.findViewById(TIMES[i]);
			assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
			assertEquals(expected.get(i), time.getText().toString());
			// Only the next prayer's time uses DEFAULT_NEXT_TEXT_COLOR. Every other time uses
			// DEFAULT_TEXT_COLOR.
			assertEquals(Color.parseColor(i == next ? Util.DEFAULT_NEXT_TEXT_COLOR : Util.DEFAULT_TEXT_COLOR), time.getCurrentTextColor());
		}
	}

	/** Navigation "day", then that day in the date dialog. */
	private static void chooseDay(HomeActivity home, int year, int month, int day) throws Exception {
		home.getSupportActionBar().setSelectedNavigationItem(2);
		// The dialog is not there right after the navigation change, so the test polls until the
		// latest dialog is a DatePickerDialog.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof DatePickerDialog;
			}
		});
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as the Calendar constants passed in are.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive click left on the main looper, so the chosen day is
		// applied before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aChosenDayShowsItsTimesAndTodayReloadsTheCity() throws Exception {
		final HomeActivity home = open();

		chooseDay(home, 2026, Calendar.JUNE, 21);
		// The chosen day's times arrive later, so the test waits for the date line to start with
		// that day before comparing times.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.date).startsWith("21 June 2026");
			}
		});
		// getInstance keeps the current time of day and only the date fields are changed. The
		// expected times come from a copy of the city moved to that date.
		Calendar june = Calendar.getInstance();
		june.set(2026, Calendar.JUNE, 21);
		ArrayList<String> expected = Util.getPrayerTimes(home, city.copyWithNewDate(june.getTime()));
		for (int i = 0; i < TIMES.length; i++) {
			assertEquals(expected.get(i), text(home, TIMES[i]));
		}

		// Item 0 goes back to today, and the wait passes once the date line is today's again.
		home.getSupportActionBar().setSelectedNavigationItem(0);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.date).equals(Util.formatDate(new Date()) + " ");
			}
		});
	}

	@Test
	public void theRefreshItemReloadsAnOutOfDateCity() throws Exception {
		// 40 days are 3,456,000,000 ms, which is more than int can hold, so 40L keeps the product
		// in long arithmetic.
		city.setCurrentDate(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		final HomeActivity home = open();
		assertTrue(!text(home, R.id.date).equals(Util.formatDate(new Date()) + " "));

		// Home holds the intent's city: 20 minutes later it is out of date.
		city.setLastUpdate(new Date(System.currentTimeMillis() - 20 * 60 * 1000));
		// The menu item with the id city acts here as the refresh that reloads the city held by
		// Home.
		TestUtil.clickMenu(home, R.id.city);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.date).equals(Util.formatDate(new Date()) + " ");
			}
		});
	}

	@Test
	public void theDateLineIsHijriWithTheDateFormatPreferenceAndTheNextDayAfterSunset() throws Exception {
		// With date_format set to true, the date line is expected in Hijri form, as the hijri
		// helpers build it.
		Util.saveInPreferences(RuntimeEnvironment.getApplication(), "date_format", true);
		// hijriLineAt changes the JVM default zone, so the device zone is saved here and set back
		// in finally even if an assertion fails.
		TimeZone device = TimeZone.getDefault();
		try {
			// on the equator Maghrib is near 18:05 and Isha near 19:20, local time
			String afterIsha = hijriLineAt(22);
			// At 22:00 local time the line already shows the next Hijri day. At 10:00 it shows
			// today's.
			assertEquals(hijri(1), afterIsha);
			String beforeMaghrib = hijriLineAt(10);
			assertEquals(hijri(0), beforeMaghrib);
			// a chosen day's
			HomeActivity home = open();
			chooseDay(home, 2026, Calendar.JUNE, 21);
			// A chosen day's line shows that day's Hijri date with no day added. The zone and city
			// left by hijriLineAt(10) are still in place.
			assertEquals(hijri(HijrahDate.from(LocalDate.of(2026, 6, 21))), text(home, R.id.date));
		} finally {
			TimeZone.setDefault(device);
		}
	}

	/** Home's date line for a city on the equator whose local time, and the device's, is now this hour. */
	private String hijriLineAt(int hour) {
		// Finds the whole-hour offset that makes local time equal hour, in the range -12 to 11.
		// The +36 keeps Java's signed remainder from going negative. For example, hour 22 at UTC
		// 03 gives (19 + 36) % 24 - 12 = -5, and 03 - 5 is 22 the day before. Hour 10 at UTC 20
		// gives (-10 % 24 + 36) % 24 - 12 = -10.
		int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 36) % 24 - 12;
		// A negative offset already prints its own minus sign, so "+" is added only for zero and
		// above, giving "GMT-5" or "GMT+7".
		TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset));
		// The later fields come from the offset, at 15 degrees per hour of zone, with the zone
		// written as text. For offset -5 they read "-75" and "-5.00".
		city = City.fromRawCity(new RawCity("Kenya", "Equator", "0", String.valueOf(offset * 15), offset + ".00", "0"), true);
		return text(open(), R.id.date);
	}

	private String hijri(int days) {
		// HijrahDate.now() uses the JVM default zone, so it gives today's Hijri date in the zone
		// that hijriLineAt set.
		return hijri(HijrahDate.now().plus(days, ChronoUnit.DAYS));
	}

	private String hijri(HijrahDate hijri) {
		// hijri_months is zero-based and MONTH_OF_YEAR runs from 1 to 12, hence the -1. The result
		// reads "<day> <month>, <year> AH".
		String month = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.hijri_months)[hijri.get(ChronoField.MONTH_OF_YEAR) - 1];
		return hijri.get(ChronoField.DAY_OF_MONTH) + " " + month + ", " + hijri.get(ChronoField.YEAR) + " AH";
	}

	@Test
	public void shareWritesThePictureAndOpensTheChooser() throws Exception {
		HomeActivity home = open();

		TestUtil.clickMenu(home, R.id.share);

		// Share starts an ACTION_CHOOSER intent that wraps the real send intent, a PNG whose
		// subject names the city.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Cairo"));
		// The stream Uri's path must point to a picture file that was written and is not empty.
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.length() > 0);
	}
}
