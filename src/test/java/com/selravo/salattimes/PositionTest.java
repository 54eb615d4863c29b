/*
 * Runs the position code against a local GeoServicesStub that is passed to TestUtil.useServices
 * and stopped after each test. GPS starts enabled in the shadow LocationManager. Tests feed fixes
 * through Home's location menu and read the city name shown, the stored last known city and the
 * cache. The stub counts requests, so an unchanged count shows that an answer came from the cache
 * and not from the services. Other tests call CityGrabber and LocationGrabber directly, or start
 * Home offline or with no provider, to check the fallbacks.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.selravo.salattimes.activities.ChooseCityActivity;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.grabbers.CityGrabber;
import com.selravo.salattimes.grabbers.LocationGrabber;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.stubs.GeoServicesStub;
import com.selravo.salattimes.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

/** The GPS position, and the geocoding and time-zone services behind it. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	private GeoServicesStub services;
	private Context context;

	@Before
	public void start() throws Exception {
		context = RuntimeEnvironment.getApplication();
		services = GeoServicesStub.start();
		TestUtil.useServices(services);
		// GPS is enabled for the location menu. One test disables every provider again.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestUtil.waitForLocations();
	}

	@After
	public void stop() {
		services.stop();
	}

	private HomeActivity home() {
		// Each Home starts on bundled Cairo, so a name still showing Cairo means no change.
		City cairo = City.fromRawCity(Locations.getLocations("Cairo").get(0), true);
		return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("city", cairo)).setup().get();
	}

	private void fix(HomeActivity home, double latitude, double longitude) {
		// The menu click comes first so that a location request is listening when simulateLocation
		// delivers the fix. The time set to now makes the fix current.
		TestUtil.clickMenu(home, R.id.location);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private static Callable<Boolean> shows(final HomeActivity home, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return name.equals(((TextView) home.findViewById(R.id.city)).getText().toString());
			}
		};
	}

	@Test
	public void aFixAtABundledCityShowsAndStoresIt() throws Exception {
		HomeActivity home = home();
		fix(home, 52.52, 13.405);
		// This fix matches bundled Berlin, which is shown and becomes the last known city.
		TestUtil.waitFor(shows(home, "Berlin"));
		assertEquals("Berlin", Util.getLastKnownCity(context).getLocationName());
	}

	@Test
	public void aFixSharedByTwoCitiesAsksWhichUnlessFirstCityIsOn() throws Exception {
		HomeActivity home = home();
		// This fix is shared by two bundled cities, so a list dialog asks which. Item 1 is
		// "Saint-Denis, France", and picking it shows Saint-Denis.
		fix(home, 48.8566, 2.3522);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, pick.getListView().getAdapter().getCount());
		assertEquals("Saint-Denis, France", pick.getListView().getAdapter().getItem(1));
		shadowOf(pick).clickOnItem(1);
		TestUtil.waitFor(shows(home, "Saint-Denis"));

		// With first_city on, the same fix goes straight to the first entry, Paris, and the test
		// waits only for that name.
		Util.saveInPreferences(context, "first_city", true);
		fix(home, 48.8566, 2.3522);
		TestUtil.waitFor(shows(home, "Paris"));
	}

	@Test
	public void aFixAwayFromTheBundledCitiesIsReverseGeocodedThenCached() throws Exception {
		HomeActivity home = home();
		// No bundled city is here, so the stub reverse-geocodes the fix. The name and country code
		// "US" are stored, and the coordinates are cached.
		fix(home, 40.4406, -79.9959);
		TestUtil.waitFor(shows(home, "Pittsburgh"));
		GeoLocation last = Util.getLastKnownCity(context);
		assertEquals("Pittsburgh", last.getLocationName());
		assertEquals("US", last.getCountryCode());
		assertEquals("Pittsburgh", Util.getCityCoordFromCache(context, 40.4406, -79.9959).getLocationName());

		// The request count is taken before a second identical fix. An equal count afterwards
		// shows the cache answered.
		int asked = services.requests();
		HomeActivity again = home();
		fix(again, 40.4406, -79.9959);
		TestUtil.waitFor(shows(again, "Pittsburgh"));
		assertEquals(asked, services.requests());
		assertEquals("US", Util.getLastKnownCity(context).getCountryCode());
	}

	@Test
	public void theTimeZoneServiceSetsTheZoneOfAPlaceTheMapperCannotPlace() {
		GeoLocation place = new GeoLocation("Pacific", 0, -140);
		// No local data places this point, so getLocalCityData gives null and getCityData asks the
		// time-zone service once. -9 hours is -32,400,000 ms.
		assertNull(CityGrabber.getLocalCityData(context, "Pacific", place));
		City city = CityGrabber.getCityData(context, "Pacific", place);
		assertEquals(-9 * 3600 * 1000, city.getTimeZone().getRawOffset());
		assertEquals(1, services.requests());
	}

	@Test
	public void withTheServicesStoppedTheGrabbersGiveNullAndTheLoadersCarryOn() throws Exception {
		// With the stub stopped, geocoding by name and by location gives null. getCityData still
		// returns a city.
		services.stop();
		assertNull(LocationGrabber.getLocationFromCity(context, "Pittsburgh"));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4406);
		location.setLongitude(-79.9959);
		assertNull(CityGrabber.getCityFromLocation(context, location));
		// the time zone falls back to the device's
		assertNotNull(CityGrabber.getCityData(context, "Somewhere", new GeoLocation("Somewhere", 40.4406, -79.9959)));

		HomeActivity home = home();
		fix(home, 40.4406, -79.9959);
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the city detection dialog closes when CityHomeLoader ends
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The fix is lost, so Home keeps Cairo.
		assertEquals("Cairo", ((TextView) home.findViewById(R.id.city)).getText().toString());
	}

	@Test
	public void anOutOfDateBundledCityIsReloadedByItsNameThroughTheGeocodingService() throws Exception {
		City lahore = City.fromRawCity(Locations.getLocations("Lahore").get(0), true);
		// Lahore's times are computed before its last update is set 20 minutes back. Home then
		// treats the city as out of date and reloads it by name.
		final ArrayList<String> expected = Util.getPrayerTimes(context, lahore);
		lahore.setLastUpdate(new Date(System.currentTimeMillis() - 20 * 60 * 1000));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("city", lahore)).setup().get();

		// The wait ends when Isha, index 5, matches. The name and Fajr, index 0, must match too.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.get(5).equals(((TextView) home.findViewById(R.id.isha)).getText().toString());
			}
		});
		assertEquals("Lahore", ((TextView) home.findViewById(R.id.city)).getText().toString());
		assertEquals(expected.get(0), ((TextView) home.findViewById(R.id.fajr)).getText().toString());
	}

	@Test
	public void withNoPlaceNoProviderAndNoNetworkHomeOpensTheCityChoiceOnce() {
		// There is no network, every provider is disabled and the stored place has NaN
		// coordinates. Home shows no_gps and starts ChooseCityActivity.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, false);
		}
		Util.storeLastKnownCity(context, new GeoLocation("Nowhere", Double.NaN, Double.NaN));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertEquals(context.getString(R.string.no_gps), ShadowToast.getTextOfLatestToast());
		assertEquals(ChooseCityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A second started activity would show here, so null proves the choice opened once.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void offlineWithAnOutOfDateCityHomeGoesToTheCityChoice() {
		// With no network and a city 20 minutes out of date, Home shows no_network and sends the
		// user to ChooseCityActivity.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		City cairo = City.fromRawCity(Locations.getLocations("Cairo").get(0), true);
		cairo.setLastUpdate(new Date(System.currentTimeMillis() - 20 * 60 * 1000));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("city", cairo)).setup().get();

		assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(ChooseCityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
