package com.selravo.salattimes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.stubs.GeoServicesStub;
import com.selravo.salattimes.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's background tasks work, until a condition holds. */
public class TestUtil {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The app's start loads the bundled cities in the background. */
	public static void waitForLocations() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Locations.isLoading() && !Locations.getCountries().isEmpty();
			}
		});
	}

	/** Chooses an options menu item, through ActionBarSherlock as the platform would. */
	public static void clickMenu(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/** Points the app's web services at the stand-in (the app's own String setter would also force a refresh). */
	public static void useServices(GeoServicesStub services) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Util.GEOCODING_HOST_KEY, services.secureAddress())
				.putString(Util.TIMEZONE_HOST_KEY, services.address()).commit();
	}
}
