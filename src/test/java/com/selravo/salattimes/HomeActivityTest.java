package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static final int[] TIMES = { R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha };

	@Test
	public void showsTodaysSixTimesOfTheCityWithTheNextColoured() throws Exception {
		TestUtil.waitForLocations();
		City city = City.fromRawCity(Locations.getLocations("Cairo").get(0), true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("city", city);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();

		assertEquals("Cairo", ((TextView) home.findViewById(R.id.city)).getText().toString());
		ArrayList<String> expected = Util.getPrayerTimes(home, city);
		int next = Util.getIndexNextPrayer(city, expected);
		for (int i = 0; i < TIMES.length; i++) {
			TextView time = (TextView) home.findViewById(TIMES[i]);
			assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
			assertEquals(expected.get(i), time.getText().toString());
			assertEquals(Color.parseColor(i == next ? Util.DEFAULT_NEXT_TEXT_COLOR : Util.DEFAULT_TEXT_COLOR), time.getCurrentTextColor());
		}
	}
}
