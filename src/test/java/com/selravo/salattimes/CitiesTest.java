/*
 * Robolectric tests of the bundled city list, of choosing a city by country from the home screen,
 * and of adding, reopening and removing saved cities. Before each test a GeoServicesStub is
 * started and handed to the app through TestUtil, and the bundled cities are loaded; after each
 * test it is stopped. Cities that are not bundled are resolved through that stub, and waits poll
 * for work that finishes off the main thread.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selravo.salattimes.activities.ChooseCityActivity;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.activities.ListCitiesActivity;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.stubs.GeoServicesStub;
import com.selravo.salattimes.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The bundled cities, choosing a city by country, and the saved cities. */
@RunWith(RobolectricTestRunner.class)
public class CitiesTest {

	/**
	 * One stub per test, created in start and stopped in stop.
	 */
	private GeoServicesStub services;

	@Before
	public void start() throws Exception {
		services = GeoServicesStub.start();
		TestUtil.useServices(services);
		// Waiting here lets the tests read Locations without racing the load.
		TestUtil.waitForLocations();
	}

	@After
	public void stop() {
		services.stop();
	}

	@Test
	public void theStartLoadsTheBundledCountriesInFileOrder() {
		ArrayList<String> countries = Locations.getCountries();
		// Seventeen countries in file order, with Brazil last at index 16.
		assertEquals(17, countries.size());
		assertEquals(Arrays.asList("France", "United Kingdom", "Germany"), countries.subList(0, 3));
		assertEquals("Brazil", countries.get(16));
		// read as UTF-8
		assertEquals("São Paulo", Locations.getCities("Brazil").get(0).name);
	}

	@Test
	public void theCityChoiceOpenedWhileTheBundledCitiesLoadShowsTheirCountriesOnceLoaded() throws Exception {
		// as at a start of the app, the load held until the screen is up
		PausedExecutorService background = new PausedExecutorService();
		// Background tasks queue on this executor until runAll, so the load below cannot finish
		// before the screen is built.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Emptying both stores makes the load start from nothing, as at a fresh start.
		Locations.RAW.clear();
		Locations.TRIE.clear();
		Locations.asyncLoadRaw(RuntimeEnvironment.getApplication());
		ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
		background.runAll();
		// Idling the main looper delivers the load's results to the waiting screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(17, choose.getListView().getAdapter().getCount());
	}

	@Test
	public void aCityChosenByCountryComesBackToHome() throws Exception {
		// Home starts with Cairo as its city extra.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("city", City.fromRawCity(Locations.getLocations("Cairo").get(0), true))).setup().get();
		home.findViewById(R.id.cityLayout).performClick();
		// The tap on the city opens ChooseCityActivity for a result; its intent is reused to build
		// that screen.
		Intent toChoose = shadowOf(home).getNextStartedActivityForResult().intent;

		ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class, toChoose).setup().get();
		ListView list = choose.getListView();
		assertEquals(17, list.getAdapter().getCount());
		((EditText) choose.findViewById(R.id.filterTv)).setText("ge");
		// Typing "ge" narrows the 17 countries to Germany alone.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Germany", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// Tapping a country switches the list to its three cities, with Munich third.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Munich", ((RawCity) list.getAdapter().getItem(2)).name);
		shadowOf(list).performItemClick(2);

		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		// The chooser's result intent is handed to home under the same request intent.
		shadowOf(home).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertEquals("Munich", ((TextView) home.findViewById(R.id.city)).getText().toString());
		// Munich is both shown and stored as the last known city.
		assertEquals("Munich", Util.getLastKnownCity(home).getLocationName());
	}

	@Test
	public void savedCitiesAreAddedListedOpenedAndRemoved() throws Exception {
		final ListCitiesActivity cities = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
		AutoCompleteTextView cityToAdd = (AutoCompleteTextView) cities.findViewById(R.id.city_to_add);

		// a bundled city picked in the autocomplete
		((android.widget.Filterable) cityToAdd.getAdapter()).getFilter().filter("casa");
		final AutoCompleteTextView field = cityToAdd;
		// Filtering publishes its rows after the call returns, so this polls until the one
		// suggestion is there.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return field.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Casablanca, Morocco", cityToAdd.getAdapter().getItem(0));
		ListView dropDown = new ListView(cities);
		dropDown.setAdapter(cityToAdd.getAdapter());
		// The listener is called for row 0 with a ListView over the suggestion adapter, which
		// picks Casablanca.
		cityToAdd.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);

		// typed as "Name, Country"
		cityToAdd.setText("rabat, morocco");
		cities.findViewById(R.id.add_city_btn).performClick();

		// not bundled: found through the geocoding service
		cityToAdd.setText("pittsburgh");
		cities.findViewById(R.id.add_city_btn).performClick();
		final ListView list = cities.getListView();
		// The add completes asynchronously, so the wait polls until the third row appears.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Pittsburgh", ((City) list.getAdapter().getItem(2)).getName());
		// UTC-5 as a raw offset: -5 × 3,600,000 = -18,000,000 ms.
		assertEquals(-5 * 3600 * 1000, ((City) list.getAdapter().getItem(2)).getTimeZone().getRawOffset());

		// not bundled, typed as "Name, Country"
		cityToAdd.setText("lagos, nigeria");
		cities.findViewById(R.id.add_city_btn).performClick();
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 4;
			}
		});
		// The saved order follows the order of adding.
		assertEquals("[Casablanca, Rabat, Pittsburgh, Lagos]", names(Util.getCitiesFromDB(cities)));

		// after a restart, from SQLite
		final ListCitiesActivity again = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
		// The new screen loads its list asynchronously, so its adapter may still be null.
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getListView().getAdapter() != null && again.getListView().getAdapter().getCount() == 4;
			}
		});

		// found by name in the coordinate cache, with its country codes
		assertEquals("PA", ((City) again.getListView().getAdapter().getItem(2)).getLocation().getCountryCode());

		shadowOf(again.getListView()).performItemClick(0);
		// Tapping row 0 starts HomeActivity with that city as the serializable "city" extra.
		Intent toHome = shadowOf(again).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		assertEquals("Casablanca", ((City) toHome.getSerializableExtra("city")).getName());

		// the long press is consumed: no tap follows it
		assertTrue(again.getListView().getOnItemLongClickListener().onItemLongClick(again.getListView(), null, 1, 1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The prompt names the city together with its country.
		assertEquals("Remove Rabat, Morocco from your cities?", ((TextView) dialog.findViewById(R.id.remove_msg)).getText().toString());
		dialog.findViewById(R.id.removeCity).performClick();
		assertFalse(dialog.isShowing());
		// Removing row 1, Rabat, drops it from both the list and the database.
		assertEquals(3, again.getListView().getAdapter().getCount());
		assertEquals("[Casablanca, Pittsburgh, Lagos]", names(Util.getCitiesFromDB(again)));

		// a city found by name is removed too, with the country saved with it
		again.getListView().getOnItemLongClickListener().onItemLongClick(again.getListView(), null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeCity).performClick();
		// After Pittsburgh, the new row 1, is removed, the list is [Casablanca, Lagos] and row 1
		// reads "Lagos, Nigeria".
		assertEquals("Lagos, Nigeria", ((TextView) again.getListView().getAdapter().getView(1, null, again.getListView()).findViewById(R.id.city)).getText().toString());
		again.getListView().getOnItemLongClickListener().onItemLongClick(again.getListView(), null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeCity).performClick();
		// Removing row 1 again, Lagos, leaves only Casablanca.
		assertEquals("[Casablanca]", names(Util.getCitiesFromDB(again)));

		// typed with a comma and no country
		((AutoCompleteTextView) again.findViewById(R.id.city_to_add)).setText("rabat,");
		again.findViewById(R.id.add_city_btn).performClick();
		// The trailing comma still adds Rabat, here with no wait.
		assertEquals("[Casablanca, Rabat]", names(Util.getCitiesFromDB(again)));
	}

	/**
	 * ArrayList.toString gives the "[a, b]" form that the assertions compare.
	 */
	private static String names(ArrayList<RawCity> rawCities) {
		ArrayList<String> names = new ArrayList<String>();
		for (RawCity rawCity : rawCities) {
			names.add(rawCity.name);
		}
		return names.toString();
	}
}
