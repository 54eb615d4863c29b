/*
 * Opens MonthActivity the way Home does: it selects navigation item 1 on a Mecca HomeActivity,
 * then starts the intent that Home recorded. The test then checks the month title, one table row
 * per day, today's times and colours, and month changes made by menu items and by a fling.
 * Expected titles come from title(Calendar), which formats and capitalizes a date the way the
 * header shows it.
 */
package com.selravo.salattimes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.activities.MonthActivity;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MonthActivityTest {

	private static TableLayout table(MonthActivity month) {
		// The day table is the first child of the ScrollView with id content.
		return (TableLayout) ((ScrollView) month.findViewById(R.id.content)).getChildAt(0);
	}

	private static String title(MonthActivity month) {
		return ((TextView) month.findViewById(R.id.month)).getText().toString();
	}

	private static String title(Calendar date) {
		return Util.capitalize(Util.MONTH_FORMATTER.format(date.getTime()));
	}

	@Test
	public void theMonthTableHasEveryDayAndItsMenuAndSwipesMoveTheMonth() throws Exception {
		TestUtil.waitForLocations();
		City city = City.fromRawCity(Locations.getLocations("Mecca").get(0), true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("city", city)).setup().get();
		home.getSupportActionBar().setSelectedNavigationItem(1);
		// Running the main looper lets Home handle the navigation change and start MonthActivity
		// before the intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MonthActivity month = Robolectric.buildActivity(MonthActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		Calendar today = Calendar.getInstance();
		assertEquals(title(today), title(month));
		TableLayout table = table(month);
		// There is one row more than the month has days. Row n is day n, so row 0 is not a day.
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, table.getChildCount());
		TableRow todayRow = (TableRow) table.getChildAt(today.get(Calendar.DAY_OF_MONTH));
		ArrayList<String> times = Util.getPrayerTimes(month, city);
		int next = Util.getIndexNextPrayer(city, times);
		for (int i = 0; i < MonthActivity.NB_PRAYERS; i++) {
			// Column 0 is not a prayer, so prayer i sits in column i + 1.
			TextView cell = (TextView) todayRow.getChildAt(i + 1);
			assertEquals(times.get(i), cell.getText().toString());
			// In the month table the next prayer is black and every other time is white.
			assertEquals(i == next ? Color.BLACK : Color.WHITE, cell.getCurrentTextColor());
		}

		TestUtil.clickMenu(month, R.id.next);
		Calendar other = Calendar.getInstance();
		other.set(Calendar.DAY_OF_MONTH, 1);
		// other now stands for the first of next month. Its day count must match the redrawn
		// table.
		other.add(Calendar.MONTH, 1);
		assertEquals(title(other), title(month));
		assertEquals(other.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, table(month).getChildCount());

		TestUtil.clickMenu(month, R.id.prev);
		TestUtil.clickMenu(month, R.id.prev);
		// Next followed by prev twice leaves the month before the current one, so other moves back
		// two from next month.
		other.add(Calendar.MONTH, -2);
		assertEquals(title(other), title(month));

		// a swipe from right to left shows the next month
		long time = SystemClock.uptimeMillis();
		// The finger moves from x 300 to x 100 with a velocity of -1000, right to left. That is
		// one month forward, from last month to today's.
		month.onFling(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 110, 0), -1000, 0);
		assertEquals(title(today), title(month));

		TestUtil.clickMenu(month, R.id.next);
		// current returns to today's month from any other month.
		TestUtil.clickMenu(month, R.id.current);
		assertEquals(title(today), title(month));
	}
}
