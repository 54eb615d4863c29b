// Stand-in for the joyds1 calendar library's IslamicCalendar: today's Hijri date, handed on to java.time's HijrahDate.
package fi.joensuu.joyds1.calendar;

import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class IslamicCalendar extends Calendar {

	private HijrahDate date = HijrahDate.now();

	public void addDays(int days) {
		date = date.plus(days, ChronoUnit.DAYS);
	}

	public int getDay() {
		return date.get(ChronoField.DAY_OF_MONTH);
	}

	public int getMonth() {
		return date.get(ChronoField.MONTH_OF_YEAR);
	}

	public int getYear() {
		return date.get(ChronoField.YEAR);
	}
}
