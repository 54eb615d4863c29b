package com.selravo.salattimes.util;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Computes the daily prayer times for a date and a place from the position of the sun.
 *
 * The sun's declination and the equation of time come from a low-precision solar model
 * (mean anomaly, mean longitude, ecliptic longitude, obliquity and right ascension). Each
 * time is the moment the sun reaches a given angle below the horizon (or, for Asr, a given
 * shadow length), counted before or after solar noon. Plain Java, no Android classes.
 */
public class PrayTime {

	/** Returned for a time that cannot be computed (e.g. no twilight at high latitudes). */
	public static final String InvalidTime = "-----";

	// time formats
	public static final int Time24 = 0; // 24-hour format "HH:mm"
	public static final int Time12 = 1; // 12-hour format "hh:mm am"
	public static final int Time12NS = 2; // 12-hour format without suffix "hh:mm"

	// calculation methods
	public static final int JAFARI = 0; // Ithna Ashari
	public static final int KARACHI = 1; // University of Islamic Sciences, Karachi
	public static final int ISNA = 2; // Islamic Society of North America
	public static final int MWL = 3; // Muslim World League
	public static final int MAKKAH = 4; // Umm al-Qura, Makkah
	public static final int EGYPT = 5; // Egyptian General Authority of Survey
	public static final int TEHRAN = 6; // Institute of Geophysics, University of Tehran
	public static final int UOIF = 7; // Union des Organisations Islamiques de France

	// juristic methods for Asr
	public static final int SHAFII = 0; // shadow factor 1
	public static final int HANAFI = 1; // shadow factor 2

	// adjustments for higher latitudes
	public static final int NONE = 0;
	public static final int MID_NIGHT = 1;
	public static final int ONE_SEVENTH = 2;
	public static final int ANGLE_BASED = 3;

	// indexes of the times in the computed arrays
	private static final int FAJR = 0;
	private static final int SUNRISE = 1;
	private static final int DHUHR = 2;
	private static final int ASR = 3;
	private static final int SUNSET = 4;
	private static final int MAGHRIB = 5;
	private static final int ISHA = 6;
	private static final int NB_TIMES = 7;

	// angle of the sun below the horizon at sunrise and sunset (refraction + solar radius)
	private static final double SUNRISE_ANGLE = 0.833;

	// first guess of each time, in hours of the day
	private static final double[] DEFAULT_HOURS = {5, 6, 12, 13, 18, 18, 18};

	/**
	 * Parameters of each method, in the order of the method constants:
	 * {fajr angle, maghrib is minutes (1) or angle (0), maghrib value,
	 *  isha is minutes (1) or angle (0), isha value}.
	 */
	private static final double[][] METHOD_PARAMS = {
		{16, 0, 4, 0, 14}, // JAFARI
		{18, 1, 0, 0, 18}, // KARACHI
		{15, 1, 0, 0, 15}, // ISNA
		{18, 1, 0, 0, 17}, // MWL
		{18.5, 1, 0, 1, 90}, // MAKKAH
		{19.5, 1, 0, 0, 17.5}, // EGYPT
		{17.7, 0, 4.5, 0, 14}, // TEHRAN
		{12, 1, 0, 0, 12} // UOIF
	};

	private int timeFormat = Time24;
	private int calcMethod = UOIF;
	private int asrJuristic = SHAFII;
	private int adjustHighLats = ANGLE_BASED;
	private int[] offsets = new int[NB_TIMES];

	// values of the current computation
	private double latitude;
	private double longitude;
	private double timeZone;
	private double julianDate;

	public PrayTime() {
		super();
	}

	/**
	 * 0 "HH:mm", 1 "hh:mm am", 2 "hh:mm". Any other index keeps the current format.
	 */
	public void setTimeFormat(int index) {
		if ((index >= Time24) && (index <= Time12NS)) {
			timeFormat = index;
		}
	}

	/**
	 * Index in the order of the method constants (0 JAFARI .. 7 UOIF). Any other index keeps
	 * the current method.
	 */
	public void setCalcMethod(int index) {
		if ((index >= 0) && (index < METHOD_PARAMS.length)) {
			calcMethod = index;
		}
	}

	/**
	 * 0 Shafii, 1 Hanafi. Any other index keeps the current value.
	 */
	public void setAsrJuristic(int index) {
		if ((index == SHAFII) || (index == HANAFI)) {
			asrJuristic = index;
		}
	}

	/**
	 * 0 None, 1 Midnight, 2 One Seventh, 3 Angle Based. Any other index keeps the current value.
	 */
	public void setAdjustHighLats(int index) {
		if ((index >= NONE) && (index <= ANGLE_BASED)) {
			adjustHighLats = index;
		}
	}

	/**
	 * Minutes added to Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha. Missing entries
	 * count as zero, a null array removes all the offsets.
	 */
	public void tune(int[] offsetTimes) {
		offsets = new int[NB_TIMES];
		if (offsetTimes != null) {
			for (int i = 0; (i < offsetTimes.length) && (i < NB_TIMES); i++) {
				offsets[i] = offsetTimes[i];
			}
		}
	}

	/**
	 * Returns the seven times Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha of the
	 * calendar's day (YEAR, MONTH, DAY_OF_MONTH only), formatted with the current time format.
	 *
	 * @param timeZone offset from UTC in hours (e.g. 2.0, 5.5, -4.0)
	 */
	public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude,
			double timeZone) {
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);

		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
		// julian day at local midnight (localized with the longitude)
		this.julianDate = julianDay(year, month, day) - longitude / (15.0 * 24.0);

		double[] times = computeDayTimes();
		adjustTimes(times);

		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < NB_TIMES; i++) {
			result.add(formatTime(times[i]));
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// astronomical computation
	// ---------------------------------------------------------------------------------------

	/**
	 * Julian day at 0h UT of a Gregorian calendar date (month 1..12).
	 */
	private static double julianDay(int year, int month, int day) {
		int y = year;
		int m = month;
		if (m <= 2) {
			y -= 1;
			m += 12;
		}
		double century = Math.floor(y / 100.0);
		double gregorian = 2 - century + Math.floor(century / 4.0);
		return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day
				+ gregorian - 1524.5;
	}

	/**
	 * Declination of the sun (degrees) and equation of time (hours) at a julian date.
	 *
	 * @return {declination, equationOfTime}
	 */
	private static double[] sunPosition(double jd) {
		double days = jd - 2451545.0; // days since J2000.0

		double meanAnomaly = fixAngle(357.529 + 0.98560028 * days);
		double meanLongitude = fixAngle(280.459 + 0.98564736 * days);
		double eclipticLongitude = fixAngle(meanLongitude + 1.915 * dSin(meanAnomaly)
				+ 0.020 * dSin(2 * meanAnomaly));
		double obliquity = 23.439 - 0.00000036 * days;

		double declination = dArcSin(dSin(obliquity) * dSin(eclipticLongitude));
		double rightAscension = dArcTan2(dCos(obliquity) * dSin(eclipticLongitude),
				dCos(eclipticLongitude)) / 15.0;
		rightAscension = fixHour(rightAscension);

		// difference between mean and apparent solar time, brought into -12..12 hours
		double equationOfTime = meanLongitude / 15.0 - rightAscension;
		equationOfTime = fixHour(equationOfTime + 12) - 12;

		return new double[] {declination, equationOfTime};
	}

	/**
	 * Julian date of a day fraction of the current day.
	 */
	private double julianAt(double dayFraction) {
		return julianDate + dayFraction;
	}

	/**
	 * Day fraction (in local mean solar time) of a clock time of the current day.
	 */
	private double dayFraction(double clockTime) {
		return (clockTime - timeZone + longitude / 15.0) / 24.0;
	}

	/**
	 * Solar noon, in clock hours, at a day fraction.
	 */
	private double midDay(double dayFraction) {
		double equationOfTime = sunPosition(julianAt(dayFraction))[1];
		return 12 + timeZone - longitude / 15.0 - equationOfTime;
	}

	/**
	 * Clock time at which the sun is at the given angle below the horizon, before noon when
	 * beforeNoon is true and after noon otherwise. NaN when the sun never reaches that angle.
	 */
	private double sunAngleTime(double angle, double dayFraction, boolean beforeNoon) {
		double declination = sunPosition(julianAt(dayFraction))[0];
		double noon = midDay(dayFraction);
		double cosHourAngle = (-dSin(angle) - dSin(declination) * dSin(latitude))
				/ (dCos(declination) * dCos(latitude));
		double hours = dArcCos(cosHourAngle) / 15.0;
		if (beforeNoon) {
			return noon - hours;
		}
		return noon + hours;
	}

	/**
	 * Clock time of Asr: the sun's altitude A after noon with cot(A) = factor + tan(|lat - decl|).
	 */
	private double asrTime(double factor, double dayFraction) {
		double declination = sunPosition(julianAt(dayFraction))[0];
		double altitude = dArcCot(factor + dTan(Math.abs(latitude - declination)));
		return sunAngleTime(-altitude, dayFraction, false);
	}

	/**
	 * Computes the times twice: once from the default guesses, then once more with the sun's
	 * position taken at the times found the first time.
	 */
	private double[] computeDayTimes() {
		double[] fractions = new double[NB_TIMES];
		for (int i = 0; i < NB_TIMES; i++) {
			fractions[i] = DEFAULT_HOURS[i] / 24.0;
		}
		double[] times = computeTimes(fractions);

		for (int i = 0; i < NB_TIMES; i++) {
			if (!Double.isNaN(times[i])) {
				fractions[i] = dayFraction(times[i]);
			}
		}
		return computeTimes(fractions);
	}

	/**
	 * Clock times of the seven events, each computed with the sun's position at its own day
	 * fraction. Maghrib and Isha given in minutes follow Sunset and Maghrib.
	 */
	private double[] computeTimes(double[] fractions) {
		double[] params = METHOD_PARAMS[calcMethod];
		double[] times = new double[NB_TIMES];

		times[FAJR] = sunAngleTime(params[0], fractions[FAJR], true);
		times[SUNRISE] = sunAngleTime(SUNRISE_ANGLE, fractions[SUNRISE], true);
		times[DHUHR] = midDay(fractions[DHUHR]);
		times[ASR] = asrTime(asrJuristic == HANAFI ? 2 : 1, fractions[ASR]);
		times[SUNSET] = sunAngleTime(SUNRISE_ANGLE, fractions[SUNSET], false);
		times[MAGHRIB] = (params[1] == 0)
				? sunAngleTime(params[2], fractions[MAGHRIB], false)
				: times[SUNSET] + params[2] / 60.0;
		times[ISHA] = (params[3] == 0)
				? sunAngleTime(params[4], fractions[ISHA], false)
				: times[MAGHRIB] + params[4] / 60.0;
		return times;
	}

	/**
	 * Higher latitudes adjustment of Fajr and Isha, then the offsets.
	 */
	private void adjustTimes(double[] times) {
		double[] params = METHOD_PARAMS[calcMethod];

		if (adjustHighLats != NONE) {
			double night = 24 - (times[SUNSET] - times[SUNRISE]); // sunset to next sunrise

			double fajrLimit = times[SUNRISE] - nightPortion(params[0]) * night;
			if (Double.isNaN(times[FAJR]) || (times[FAJR] < fajrLimit)) {
				times[FAJR] = fajrLimit;
			}

			if (params[3] == 0) {
				double ishaLimit = times[SUNSET] + nightPortion(params[4]) * night;
				if (Double.isNaN(times[ISHA]) || (times[ISHA] > ishaLimit)) {
					times[ISHA] = ishaLimit;
				}
			}
		}

		for (int i = 0; i < NB_TIMES; i++) {
			times[i] += offsets[i] / 60.0;
		}
	}

	/**
	 * Part of the night allowed between sunset and Isha or between Fajr and sunrise.
	 */
	private double nightPortion(double angle) {
		if (adjustHighLats == MID_NIGHT) {
			return 1.0 / 2.0;
		} else if (adjustHighLats == ONE_SEVENTH) {
			return 1.0 / 7.0;
		}
		return angle / 60.0; // ANGLE_BASED
	}

	// ---------------------------------------------------------------------------------------
	// formatting
	// ---------------------------------------------------------------------------------------

	private String formatTime(double time) {
		if (Double.isNaN(time) || Double.isInfinite(time)) {
			return InvalidTime;
		}

		long totalMinutes = (long) Math.floor(time * 60.0 + 0.5);
		totalMinutes = totalMinutes % (24 * 60);
		if (totalMinutes < 0) {
			totalMinutes += 24 * 60;
		}
		int hours = (int) (totalMinutes / 60);
		int minutes = (int) (totalMinutes % 60);

		if (timeFormat == Time24) {
			return twoDigits(hours) + ":" + twoDigits(minutes);
		}

		String suffix = (hours >= 12) ? "pm" : "am";
		int hours12 = hours % 12;
		if (hours12 == 0) {
			hours12 = 12;
		}
		String result = twoDigits(hours12) + ":" + twoDigits(minutes);
		if (timeFormat == Time12) {
			result = result + " " + suffix;
		}
		return result;
	}

	private static String twoDigits(int value) {
		if (value < 10) {
			return "0" + value;
		}
		return String.valueOf(value);
	}

	// ---------------------------------------------------------------------------------------
	// math in degrees
	// ---------------------------------------------------------------------------------------

	private static double dSin(double d) {
		return Math.sin(Math.toRadians(d));
	}

	private static double dCos(double d) {
		return Math.cos(Math.toRadians(d));
	}

	private static double dTan(double d) {
		return Math.tan(Math.toRadians(d));
	}

	private static double dArcSin(double x) {
		return Math.toDegrees(Math.asin(x));
	}

	private static double dArcCos(double x) {
		return Math.toDegrees(Math.acos(x));
	}

	private static double dArcTan2(double y, double x) {
		return Math.toDegrees(Math.atan2(y, x));
	}

	private static double dArcCot(double x) {
		return Math.toDegrees(Math.atan(1.0 / x));
	}

	private static double fixAngle(double a) {
		double r = a - 360.0 * Math.floor(a / 360.0);
		return (r < 0) ? r + 360.0 : r;
	}

	private static double fixHour(double h) {
		double r = h - 24.0 * Math.floor(h / 24.0);
		return (r < 0) ? r + 24.0 : r;
	}
}
