/*
 * Drives the screens through Robolectric: Home's menu items and the screens they start, the Qibla
 * bearing for Paris, settings and preferences that change what Home shows, Help's page wrap-around
 * and the outward links. setUp waits for the location data and takes the first Paris match, which
 * home() hands to each new HomeActivity as its "city" extra. Choices made in Settings or
 * Preferences are read by the next Home built, so each check builds a fresh Home after making its
 * choice.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.selravo.salattimes.activities.HelpActivity;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.activities.ListCitiesActivity;
import com.selravo.salattimes.activities.PreferencesActivity;
import com.selravo.salattimes.activities.QiblaActivity;
import com.selravo.salattimes.activities.SettingsActivity;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Qibla, Settings, Preferences, Help and the links. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application context;
	private City paris;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Locations.getLocations needs the loaded data, so this wait must come before the lookup
		// below.
		TestUtil.waitForLocations();
		paris = City.fromRawCity(Locations.getLocations("Paris").get(0), true);
	}

	private HomeActivity home() {
		// setup() runs create, start and resume, so the views hold their values when this returns.
		return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("city", paris)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen a menu item starts. */
	private static Intent open(Activity activity, int item) {
		TestUtil.clickMenu(activity, item);
		// Robolectric hands out each started intent once, so each call sees only the intent of its
		// own click.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachScreenOpensFromItsMenuItem() {
		HomeActivity home = home();
		assertEquals(QiblaActivity.class.getName(), open(home, R.id.qibla).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), open(home, R.id.settings).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), open(home, R.id.prefs).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), open(home, R.id.help).getComponent().getClassName());
		assertEquals(ListCitiesActivity.class.getName(), open(home, R.id.world).getComponent().getClassName());
	}

	@Test
	public void qiblaShowsTheBearingFromNorthForTheCurrentCity() {
		Util.storeLastKnownCity(context, paris.getLocation());
		QiblaActivity qibla = Robolectric.buildActivity(QiblaActivity.class).setup().get();
		assertEquals("Paris", text(qibla, R.id.city));
		// 119.16 degrees is 119 degrees and 0.16 * 60 = 9.6 minutes, shown truncated as 9'.
		assertEquals("119° 9' from north", text(qibla, R.id.direction));
		// The needle is rotated by the same bearing, in degrees from north.
		assertEquals(119.16, qibla.findViewById(R.id.needle).getRotation(), 0.01);
	}

	@SuppressWarnings("deprecation")
	private static void choose(SettingsActivity settings, String key, String value) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListPreference preference = (ListPreference) screen.findPreference(key);
		// setValue also stores the value in the shared preferences, which is how the next Home
		// sees it.
		preference.setValue(value);
	}

	@Test
	public void hanafiInSettingsMakesAsrLaterAndTwelveHoursChangesTheFormat() {
		// Read before any change, with the default Shafii rule, to have a base to compare against.
		String shafii = text(home(), R.id.asr);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		choose(settings, "juristicMethod", "Hanafi");
		String hanafi = text(home(), R.id.asr);
		// Zero-padded 24-hour strings sort like the times themselves, so compareTo tells later
		// from earlier. Hanafi's shadow factor of 2 instead of 1 puts Asr later.
		assertTrue(hanafi + " after " + shafii, hanafi.compareTo(shafii) > 0);

		choose(settings, "timeFormat", "12-Hour format");
		// Asr is after noon, so formatTime gives hours of 12 or more the "pm" suffix.
		assertTrue(text(home(), R.id.asr).matches("\\d\\d:\\d\\d pm"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void aColourPickedInPreferencesPaintsThePrayerNames() {
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// The position passed is the preference's order, which stands for its row in the list; the
		// click opens ColorPickerPreference's dialog.
		screen.onItemClick(null, null, screen.findPreference("textColor").getOrder(), 0);
		// Index 7 picks the eighth entry of the colour list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);

		// convertToARGB writes the full alpha, so an opaque colour shows as "#FF" followed by its
		// six digits.
		assertEquals("#FFD00000", screen.findPreference("textColor").getSummary());
		// A six-digit colour parses as opaque, the same int as the stored "#FFD00000".
		assertEquals(Color.parseColor("#D00000"), ((TextView) home().findViewById(R.id.fajrLbl)).getCurrentTextColor());
	}

	@Test
	public void helpTurnsItsPagesAndWrapsAtBothEnds() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		int pages = context.getResources().getStringArray(R.array.help_txts).length;
		assertEquals("1/" + pages, text(help, R.id.pages));
		TestUtil.clickMenu(help, R.id.next);
		assertEquals("2/" + pages, text(help, R.id.pages));
		TestUtil.clickMenu(help, R.id.prev);
		// Two steps back from page 2 pass page 1 and wrap round to the last page.
		TestUtil.clickMenu(help, R.id.prev);
		assertEquals(pages + "/" + pages, text(help, R.id.pages));
		// From the last page, next wraps round to page 1.
		TestUtil.clickMenu(help, R.id.next);
		assertEquals("1/" + pages, text(help, R.id.pages));
	}

	@Test
	public void theWebsiteAndStoreLinksOpenTheirPages() {
		Intent website = open(home(), R.id.website);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals(context.getString(R.string.website_url), website.getDataString());

		ListCitiesActivity cities = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
		Intent store = open(cities, R.id.delete_ad);
		// The store link opens the Play Store page by package id through the market scheme.
		assertEquals("market://details?id=" + context.getString(R.string.salattimespro_id), store.getDataString());
	}
}
