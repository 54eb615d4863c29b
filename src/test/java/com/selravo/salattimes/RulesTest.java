/*
 * Checks the rules the other code rests on, under Robolectric: prayer times against an independent
 * reference and between methods, the missing Fajr at high latitudes and how the next-prayer index
 * passes over it, the sign of shifted GMT offsets, the zone found at coordinates, and the ad
 * counter. Each prayer-time case goes through times(), which writes the method and the
 * high-latitude choice into the default shared preferences before asking Util for the city's
 * times, so the choice must be stored before the times are asked for.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.locations.TimezoneMapper;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.PrayTime;
import com.selravo.salattimes.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules the jobs rest on: prayer times, time zones, the ad counter. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Application context = RuntimeEnvironment.getApplication();

	private ArrayList<String> times(String method, String highAdjustment, double latitude, double longitude, String zone, int month, int day) {
		// commit() writes at once, so the preferences are in place before Util reads them on the
		// next line.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("calculationMethod", method).putString("highAdjustment", highAdjustment).commit();
		City city = new City("Here");
		city.setLocation(new GeoLocation("Here", latitude, longitude, TimeZone.getTimeZone(zone)));
		Calendar date = Calendar.getInstance();
		// Calendar months count from 0, which is why the Calendar.JUNE constant is passed rather
		// than 6.
		date.set(2026, month, day);
		city.setCurrentDate(date.getTime());
		return Util.getPrayerTimes(context, city);
	}

	private static int minutes(String time) {
		// Reads "HH:mm" as minutes since midnight, e.g. "13:52" gives 13 * 60 + 52 = 832.
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
	}

	@Test
	public void parisTimesAgreeWithAnIndependentComputationOfTheMethod() {
		ArrayList<String> paris = times("Muslim World League", "Angle Based", 48.8566, 2.3522, "GMT+2", Calendar.JUNE, 21);
		// the same method worked out apart with the NOAA solar equations; Isha is held by the angle-based rule
		String[] reference = { "03:26", "05:47", "13:52", "18:10", "21:58", "00:11" };
		for (int i = 0; i < reference.length; i++) {
			int difference = Math.abs(minutes(paris.get(i)) - minutes(reference[i]));
			// The difference is taken around the clock because Isha falls after midnight: "23:59"
			// against "00:01" gives 1438, folded to min(1438, 1440 - 1438) = 2.
			assertTrue(paris.get(i) + " for " + reference[i], Math.min(difference, 24 * 60 - difference) <= 2);
		}

		// UOIF: 12 degrees, with the app's own tuning
		ArrayList<String> uoif = times("UOIF (France)", "Angle Based", 48.8566, 2.3522, "GMT+2", Calendar.JUNE, 21);
		// UOIF's Fajr angle is 12 degrees against 18 for the Muslim World League, and a shallower
		// angle is reached closer to sunrise, so its Fajr must come later.
		assertTrue(minutes(uoif.get(0)) > minutes(paris.get(0)));
	}

	@Test
	public void withoutAdjustmentHighLatitudesHaveNoFajrAndTheNextPrayerSkipsIt() {
		// At 60.17 degrees north in late June the sun never sinks 18 degrees, so in PrayTime the
		// arccos argument leaves -1..1 and gives NaN, which formatTime turns into InvalidTime when
		// no adjustment applies.
		ArrayList<String> none = times("Muslim World League", "None", 60.17, 24.94, "GMT+3", Calendar.JUNE, 21);
		assertEquals(PrayTime.InvalidTime, none.get(0));
		// With Angle Based, adjustTimes replaces the NaN Fajr with sunrise minus 18/60 of the
		// night, a real clock time.
		ArrayList<String> adjusted = times("Muslim World League", "Angle Based", 60.17, 24.94, "GMT+3", Calendar.JUNE, 21);
		assertTrue(adjusted.get(0).matches("\\d\\d:\\d\\d"));

		ArrayList<String> prayers = new ArrayList<String>(Arrays.asList(PrayTime.InvalidTime, "23:59"));
		// The invalid entry at index 0 is passed over and the "23:59" entry is the one expected.
		assertEquals(1, Util.getIndexNextPrayer(new City("Here"), prayers));
	}

	@Test
	public void summerTimeKeepsTheOffsetsSign() {
		assertEquals("+2:00", Util.incHour(Util.formatGMT("1.00"), 1));
		// One hour added to -5:00 gives -4:00: the sign stays negative rather than the hour being
		// added to the absolute value.
		assertEquals("-4:00", Util.incHour(Util.formatGMT("-5.00"), 1));
		// "GMT+2:00" must be readable by TimeZone: its raw offset is 2 * 3600 * 1000 = 7,200,000
		// ms.
		assertEquals(2 * 3600 * 1000, TimeZone.getTimeZone("GMT" + Util.incHour("+1:00", 1)).getRawOffset());
		// The part after the dot is taken as minutes, so "5.30" is five and a half hours, not 5.3
		// hours.
		assertEquals("+5:30", Util.formatGMT("5.30"));
	}

	@Test
	public void theTimeZoneOfAPlaceIsFoundForToday() {
		String[][] places = { { "48.8566", "2.3522", "Europe/Paris" }, { "40.7128", "-74.0060", "America/New_York" },
				{ "22.5726", "88.3639", "Asia/Kolkata" }, { "-33.8688", "151.2093", "Australia/Sydney" } };
		for (String[] place : places) {
			int seconds = ZoneId.of(place[2]).getRules().getOffset(Instant.now()).getTotalSeconds();
			// Built the way TimezoneMapper formats: -18000 seconds gives "-5:00", 19800 gives
			// "+5:30". Both sides use Instant.now(), so summer time is in force on each side
			// alike.
			String expected = (seconds < 0 ? "-" : "+") + Math.abs(seconds) / 3600 + ":" + String.format("%02d", Math.abs(seconds) % 3600 / 60);
			assertEquals(place[2], expected, TimezoneMapper.latLngToTimezoneOffset(Double.parseDouble(place[0]), Double.parseDouble(place[1])));
		}
		// Open Pacific water: no zone, or only an "Etc/" one, so "uninhabited".
		assertEquals("uninhabited", TimezoneMapper.latLngToTimezoneOffset(0, -140));
		// Latitude 95 is out of range and is rejected before the zone engine is loaded.
		assertEquals("unknown", TimezoneMapper.latLngToTimezoneOffset(95, 0));
	}

	@Test
	public void anAdIsDueOnlyOnceTheCounterPassesItsThreshold() {
		UtilAds.init(context);
		int threshold = UtilAds.adCounterThresold(context);
		assertTrue(threshold >= UtilAds.AD_COUNTER_THRESOLD_MIN && threshold <= UtilAds.AD_COUNTER_THRESOLD_MAX);
		assertEquals(0, UtilAds.adCounter(context));
		// A counter equal to the threshold is not yet enough; one more increment must make the ad
		// due.
		Util.saveInPreferences(context, UtilAds.AD_COUNTER_KEY, threshold);
		assertFalse(UtilAds.mustBeDisplayed(context));
		UtilAds.incCounter(context);
		assertTrue(UtilAds.mustBeDisplayed(context));
		UtilAds.renew(context);
		assertEquals(0, UtilAds.adCounter(context));
	}
}
