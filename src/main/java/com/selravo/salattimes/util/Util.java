/*
 * Static helpers for a prayer-times app; the class holds only static members. Coordinates are
 * cached as ';'-separated lines in one file under the app cache directory. Whole City objects are
 * serialized to per-city files named by the same keyForCityCoord key, so saveCityInCache and
 * getCityFromCache must keep matching names. Time zone offsets become "GMT+H" or "GMT+H:30"
 * strings, and a month table adds an hour for daylight saving when the dst setting is "Unknown".
 * Prayer times come from PrayTime, configured through preference-selected indexes, and feed the
 * next-prayer checks and a drawn city bitmap. Two kinds of static state are shared:
 * FORCE_REFRESH_CACHE is raised by the String saveInPreferences and cleared by getCityFromCache
 * with ignoreDate, and the Paint fields are built once by configurePainters.
 */
package com.selravo.salattimes.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;

import com.selravo.salattimes.R;
import com.selravo.salattimes.colorpicker.ColorPickerPreference;
import com.selravo.salattimes.db.DBListCityHelper;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Utility class.
 */
public class Util {

	// general messages
	public final static String MARKET_URL = "https://market.android.com/details?id=com.selravo.salattimes";
	public final static String SHARE_DIRECTORY = "salattimes/share";
	public final static String SHARE_FILENAME = "city.png";
	/**
	 * Minutes; the default delay for isLastUpdateOutOfDate.
	 */
	public final static int OUT_OF_DATE = 15;
	public final static float DEFAULT_CITY_SIZE_DPI = 23;
	public final static long CACHE_REFRESH_DELAY = 3*60*1000;

	// prayer param
	public static final String PRAYER_PARAM = "prayer";
	public final static String ADHAN_PARAM = "adhanParam";
	public final static String CITY_PARAM = "city";
	public final static String LIST_CITIES_PARAM = "listCitiesParam";

	// variables
	public final static String UNKNOWN = "Unknown";
	public final static String DST = "dst";
	public final static String DST_DEFAULT = "auto";
	public final static String TIME_FORMAT = "timeFormat";
	public final static String CALCULATION_METHOD = "calculationMethod";
	public final static String JURISTIC_METHOD = "juristicMethod";
	public final static String HIGH_ADJUSTMENT = "highAdjustment";
	public final static String GMT = "GMT";
	// web services: each host (with ":port" where needed) is a preference
	public final static String GEOCODING_HOST_KEY = "geocodingHost";
	public final static String GEOCODING_HOST_DEFAULT = "maps.googleapis.com";
	public final static String TIMEZONE_HOST_KEY = "timezoneHost";
	public final static String TIMEZONE_HOST_DEFAULT = "www.earthtools.org";
	public final static String ADHAN_KEY = "adhan";
	public final static String ADHAN_KEY_PREFIX = "adhanFor_";
	public final static String NOTIF_KEY = "notifications";
	public final static String NOTIF_KEY_PREFIX = "notifFor_";
	public static final String SECOND_TEXT_COLOR_KEY = "secondTextColor";
	public static final String TEXT_COLOR_KEY = "textColor";
	public static final String NEXT_TEXT_COLOR_KEY = "nextTextColor";
	public static final String CALCULATION_METHOD_DEFAULT = "UOIF (France)";
	/**
	 * getPrayerTimes compares the stored calculation method with this text to decide whether to
	 * pass non-zero tuning offsets to PrayTime.
	 */
	public static final String CALCULATION_METHOD_UOIF = "UOIF (France)";
	public static final String JURISTIC_METHOD_DEFAULT = "Shafii";
	public static final String TIME_FORMAT_DEFAULT = "24-Hour format";
	public static final String HIGH_ADJUSTMENT_DEFAULT = "Angle Based";

	// patterns
	public static final String PRAYER_PATTERN = "#prayer#";
	public static final String CITY_VARIABLE = "#city#";

	// chars
	public static final String COORD_SEP = "/";
	/**
	 * Field separator inside coordinate cache lines, which also serve as cache file names:
	 * "name;lat;lng", optionally followed by ";countryCode" and ";realCountryCode".
	 */
	public final static String GPS_SEPARATOR = ";";
	public final static String NEW_LINE = "\n";

	// cities specifics

	/** Country to append to the name of some cities */
	public static HashMap<String, String> citiesFixCountryCode = new HashMap<String, String>();
	static {
		// fixCityParam appends "," plus the value to a matching name, so "Rome" becomes
		// "Rome,Italia". fixCountryCode returns the value in place of the caller's code. An empty
		// value, as for "Singapour", gives a trailing comma and an empty code.
		citiesFixCountryCode.put("Bagdad", "Irak");
		citiesFixCountryCode.put("New Delhi", "India");
		citiesFixCountryCode.put("Hobart", "Australia");
		citiesFixCountryCode.put("Kingston", "JM");
		citiesFixCountryCode.put("Montreal", "Canada");
		citiesFixCountryCode.put("Rome", "Italia");
		citiesFixCountryCode.put("Roma", "Italia");
		citiesFixCountryCode.put("Stockholm", "Sweden");
		citiesFixCountryCode.put("Koweit City", "Koweit");
		citiesFixCountryCode.put("Alexandria", "EG");
		citiesFixCountryCode.put("Manille", "Philippines");
		citiesFixCountryCode.put("Beyrouth", "Liban");
		citiesFixCountryCode.put("Benghazi", "Libya");
		citiesFixCountryCode.put("Berlin", "Germany");
		citiesFixCountryCode.put("Cardiff", "UK");
		citiesFixCountryCode.put("Dzaoudzi", "KM");
		citiesFixCountryCode.put("Edinburgh", "UK");
		citiesFixCountryCode.put("Glasgow", "UK");
		citiesFixCountryCode.put("Hong Kong", "CN");
		citiesFixCountryCode.put("Ottawa", "Canada");
		citiesFixCountryCode.put("Rabat", "Maroc");
		citiesFixCountryCode.put("Singapour", "");
		citiesFixCountryCode.put("Vitoria", "Spain");
		citiesFixCountryCode.put("Hamburg", "Deutschland");
		citiesFixCountryCode.put("London", "UK");
		citiesFixCountryCode.put("New York", "NY");
	}

	// dst months

	/** DST start and end months by country name or country code */
	public static HashMap<String, Integer[]> dstFixCountryCode = new HashMap<String, Integer[]>();
	static {
		// Each value is {startMonth, endMonth}, 1-based and inclusive, read by fixDst. A start
		// greater than the end, as in {10,4}, means the period runs across the new year.
		dstFixCountryCode.put("AL",new Integer[]{3,10});
		dstFixCountryCode.put("Albania",new Integer[]{3,10});
		dstFixCountryCode.put("AD",new Integer[]{3,10});
		dstFixCountryCode.put("Andorra",new Integer[]{3,10});
		dstFixCountryCode.put("AU",new Integer[]{10,4});
		dstFixCountryCode.put("Australia",new Integer[]{10,4});
		dstFixCountryCode.put("AU", new Integer[]{10,4});
		dstFixCountryCode.put("Austria", new Integer[]{3,10});
		dstFixCountryCode.put("AT", new Integer[]{3,10});
		dstFixCountryCode.put("Azerbaijan", new Integer[]{3,10});
		dstFixCountryCode.put("AZ", new Integer[]{3,10});
		dstFixCountryCode.put("Bahamas", new Integer[]{3,11});
		dstFixCountryCode.put("BS", new Integer[]{3,11});
		dstFixCountryCode.put("Belgium", new Integer[]{3,10});
		dstFixCountryCode.put("BE", new Integer[]{3,10});
		dstFixCountryCode.put("Bermuda", new Integer[]{3,11});
		dstFixCountryCode.put("BM", new Integer[]{3,11});
		dstFixCountryCode.put("Bosnia Herzegovina", new Integer[]{3,10});
		dstFixCountryCode.put("BA", new Integer[]{3,10});
		dstFixCountryCode.put("Bulgaria", new Integer[]{3,10});
		dstFixCountryCode.put("BG", new Integer[]{3,10});
		dstFixCountryCode.put("Brazil", new Integer[]{10,2});
		dstFixCountryCode.put("BR", new Integer[]{10,2});
		dstFixCountryCode.put("CA", new Integer[]{3,11});
		dstFixCountryCode.put("Canada", new Integer[]{3,11});
		dstFixCountryCode.put("Chile", new Integer[]{9,4});
		dstFixCountryCode.put("CL", new Integer[]{9,4});
		dstFixCountryCode.put("Croatia", new Integer[]{3,10});
		dstFixCountryCode.put("HR", new Integer[]{3,10});
		dstFixCountryCode.put("Cuba", new Integer[]{3,11});
		dstFixCountryCode.put("CU", new Integer[]{3,11});
		dstFixCountryCode.put("Cyprus", new Integer[]{3,10});
		dstFixCountryCode.put("CY", new Integer[]{3,10});
		dstFixCountryCode.put("Czech Republic", new Integer[]{3,10});
		dstFixCountryCode.put("CZ", new Integer[]{3,10});
		dstFixCountryCode.put("Denmark", new Integer[]{3,10});
		dstFixCountryCode.put("DK", new Integer[]{3,10});
		dstFixCountryCode.put("Estonia", new Integer[]{3,10});
		dstFixCountryCode.put("EE", new Integer[]{3,10});
		dstFixCountryCode.put("Ethiopia", new Integer[]{3,10});
		dstFixCountryCode.put("ET", new Integer[]{3,10});
		dstFixCountryCode.put("Faroe Islands", new Integer[]{3,10});
		dstFixCountryCode.put("FO", new Integer[]{3,10});
		dstFixCountryCode.put("Fiji", new Integer[]{10,1});
		dstFixCountryCode.put("FJ", new Integer[]{10,1});
		dstFixCountryCode.put("Finland", new Integer[]{3,10});
		dstFixCountryCode.put("FI", new Integer[]{3,10});
		dstFixCountryCode.put("France", new Integer[]{3,10});
		dstFixCountryCode.put("FR", new Integer[]{3,10});
		dstFixCountryCode.put("Germany", new Integer[]{3,10});
		dstFixCountryCode.put("DE", new Integer[]{3,10});
		dstFixCountryCode.put("Greece", new Integer[]{3,10});
		dstFixCountryCode.put("GR", new Integer[]{3,10});
		dstFixCountryCode.put("Greenland", new Integer[]{3,10});
		dstFixCountryCode.put("GL", new Integer[]{3,10});
		dstFixCountryCode.put("Guernsey", new Integer[]{3,10});
		dstFixCountryCode.put("GG", new Integer[]{3,10});
		dstFixCountryCode.put("Haiti", new Integer[]{3,11});
		dstFixCountryCode.put("HT", new Integer[]{3,11});
		dstFixCountryCode.put("Hungary", new Integer[]{3,10});
		dstFixCountryCode.put("HU", new Integer[]{3,10});
		dstFixCountryCode.put("Iran", new Integer[]{3,9});
		dstFixCountryCode.put("IR", new Integer[]{3,9});
		dstFixCountryCode.put("Ireland", new Integer[]{3,10});
		dstFixCountryCode.put("IE", new Integer[]{3,10});
		dstFixCountryCode.put("Isle Of Man", new Integer[]{3,10});
		dstFixCountryCode.put("IM", new Integer[]{3,10});
		dstFixCountryCode.put("Israel", new Integer[]{3,10});
		dstFixCountryCode.put("IL", new Integer[]{3,10});
		dstFixCountryCode.put("Italy", new Integer[]{3,10});
		dstFixCountryCode.put("IT", new Integer[]{3,10});
		dstFixCountryCode.put("Jersey", new Integer[]{3,10});
		dstFixCountryCode.put("JE", new Integer[]{3,10});
		dstFixCountryCode.put("Kosovo", new Integer[]{3,10});
		dstFixCountryCode.put("Latvia", new Integer[]{3,10});
		dstFixCountryCode.put("LV", new Integer[]{3,10});
		dstFixCountryCode.put("Lebanon", new Integer[]{3,10});
		dstFixCountryCode.put("LB", new Integer[]{3,10});
		dstFixCountryCode.put("Liechtenstein", new Integer[]{3,10});
		dstFixCountryCode.put("LI", new Integer[]{3,10});
		dstFixCountryCode.put("Lithuania", new Integer[]{3,10});
		dstFixCountryCode.put("LT", new Integer[]{3,10});
		dstFixCountryCode.put("Luxembourg", new Integer[]{3,10});
		dstFixCountryCode.put("LU", new Integer[]{3,10});
		dstFixCountryCode.put("Macedonia", new Integer[]{3,10});
		dstFixCountryCode.put("MK", new Integer[]{3,10});
		dstFixCountryCode.put("Malta", new Integer[]{3,10});
		dstFixCountryCode.put("MT", new Integer[]{3,10});
		dstFixCountryCode.put("Mexico", new Integer[]{4,10});
		dstFixCountryCode.put("MX", new Integer[]{4,10});
		dstFixCountryCode.put("Moldova", new Integer[]{3,10});
		dstFixCountryCode.put("MD", new Integer[]{3,10});
		dstFixCountryCode.put("Monaco", new Integer[]{3,10});
		dstFixCountryCode.put("MC", new Integer[]{3,10});
		dstFixCountryCode.put("Montenegro", new Integer[]{3,10});
		dstFixCountryCode.put("ME", new Integer[]{3,10});
		dstFixCountryCode.put("Morocco", new Integer[]{3,10});
		dstFixCountryCode.put("MA", new Integer[]{3,10});
		dstFixCountryCode.put("Namibia", new Integer[]{9,4});
		dstFixCountryCode.put("NA", new Integer[]{9,4});
		dstFixCountryCode.put("Netherlands", new Integer[]{3,10});
		dstFixCountryCode.put("NL", new Integer[]{3,10});
		dstFixCountryCode.put("New Zealand", new Integer[]{9,4});
		dstFixCountryCode.put("NZ", new Integer[]{9,4});
		dstFixCountryCode.put("Norway", new Integer[]{3,10});
		dstFixCountryCode.put("NO", new Integer[]{3,10});
		dstFixCountryCode.put("Palestine", new Integer[]{3,9});
		dstFixCountryCode.put("PS", new Integer[]{3,9});
		dstFixCountryCode.put("Paraguay", new Integer[]{10,3});
		dstFixCountryCode.put("PY", new Integer[]{10,3});
		dstFixCountryCode.put("Poland", new Integer[]{3,10});
		dstFixCountryCode.put("PL", new Integer[]{3,10});
		dstFixCountryCode.put("Portugal", new Integer[]{3,10});
		dstFixCountryCode.put("PT", new Integer[]{3,10});
		dstFixCountryCode.put("Romania", new Integer[]{3,10});
		dstFixCountryCode.put("RO", new Integer[]{3,10});
		dstFixCountryCode.put("Samoa", new Integer[]{9,4});
		dstFixCountryCode.put("WS", new Integer[]{9,4});
		dstFixCountryCode.put("Saint Pierre Miquelon", new Integer[]{3,11});
		dstFixCountryCode.put("PM", new Integer[]{3,11});
		dstFixCountryCode.put("San Marino", new Integer[]{3,10});
		dstFixCountryCode.put("SM", new Integer[]{3,10});
		dstFixCountryCode.put("Serbia", new Integer[]{3,10});
		dstFixCountryCode.put("RS", new Integer[]{3,10});
		dstFixCountryCode.put("Slovakia", new Integer[]{3,10});
		dstFixCountryCode.put("SK", new Integer[]{3,10});
		dstFixCountryCode.put("Slovenia", new Integer[]{3,10});
		dstFixCountryCode.put("SI", new Integer[]{3,10});
		dstFixCountryCode.put("Spain", new Integer[]{3,10});
		dstFixCountryCode.put("ES", new Integer[]{3,10});
		dstFixCountryCode.put("Sweden", new Integer[]{3,10});
		dstFixCountryCode.put("SE", new Integer[]{3,10});
		dstFixCountryCode.put("Switzerland", new Integer[]{3,10});
		dstFixCountryCode.put("CH", new Integer[]{3,10});
		dstFixCountryCode.put("Syria", new Integer[]{3,10});
		dstFixCountryCode.put("SY", new Integer[]{3,10});
		dstFixCountryCode.put("Turkey", new Integer[]{3,10});
		dstFixCountryCode.put("TR", new Integer[]{3,10});
		dstFixCountryCode.put("Turks Caicos Islands", new Integer[]{3,11});
		dstFixCountryCode.put("TC", new Integer[]{3,11});
		dstFixCountryCode.put("Ukraine", new Integer[]{3,10});
		dstFixCountryCode.put("UA", new Integer[]{3,10});
		dstFixCountryCode.put("United Kingdom", new Integer[]{3,10});
		dstFixCountryCode.put("GB", new Integer[]{3,10});
		dstFixCountryCode.put("UK", new Integer[]{3,10});
		dstFixCountryCode.put("United States Of America", new Integer[]{3,11});
		dstFixCountryCode.put("US", new Integer[]{3,11});
		dstFixCountryCode.put("Uruguay", new Integer[]{10,3});
		dstFixCountryCode.put("UY", new Integer[]{10,3});
		dstFixCountryCode.put("Western Sahara", new Integer[]{10,3});
		dstFixCountryCode.put("EH", new Integer[]{10,3});
	}


	// general
	public final static String INTENT_SHARE = "Share";
	/**
	 * Offsets smaller than a quarter hour in either direction are treated as exactly zero by
	 * calculateGMT and fixGMT. For example, 0.1 h becomes "GMT+0".
	 */
	public final static double GMT_DELTA = 0.25;
	/**
	 * Shared flag: the String overload of saveInPreferences sets it to true after any string
	 * preference is committed, and getCityFromCache sets it back to false whenever it is called
	 * with ignoreDate true.
	 */
	public static boolean FORCE_REFRESH_CACHE = false;
	public static final String ATTACH_TYPE = "image/png";

	// date format
	public final static String DATE_PATTERN = "dd MMMM yyyy";
	/**
	 * These formatters use Locale.ENGLISH, so month names in parsed or formatted text do not
	 * depend on the device language. MONTH_FORMATTER alone follows the device locale.
	 */
	public final static SimpleDateFormat EARTHTOOLS_API_DATE_FORMATTER = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	public final static SimpleDateFormat ISOTIME_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	public final static SimpleDateFormat FIX_DST_DATE_FORMATTER = new SimpleDateFormat("dd-MM HH:mm", Locale.ENGLISH);
	public final static SimpleDateFormat MONTH_FORMATTER = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

	// colors
	public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";
	public static final String DEFAULT_SECOND_TEXT_COLOR = "#C0C0C0";
	/**
	 * The value has eight hex digits, so Color.parseColor reads the first pair as alpha and the
	 * rectangles drawn with backPaint are partly transparent.
	 */
	public static final String BACKGROUND_COLOR = "#EC009300";
	public static final String DEFAULT_NEXT_TEXT_COLOR = "#3A3A3A";

	// routines
	public final static int DELTA_FOR_NEXT_PRAYER = 40000;
	public final static int NOTIF_DELAY = 30000;
	public final static int DELAY_BEFORE_NOTIF = 5;
	public final static int SIMULATE_RELOAD_DELAY = 1500;
	public static final int DELAY_MIN_BETWEEN_ADHAN = 3;
	public static final int ADHAN_NOTIF_DELAY = 5000;

	// cache file
	private final static String CITIES_COORDS_FILE_NAME = "citiesGps";
	private final static String LAST_KNOWN_CITY_FILE_NAME = "lastKnownCity";
	/**
	 * Same order as SALAT_IDS. generateCityBitmap and getSalatNamesFromId index this array by the
	 * position of a time in the list from getPrayerTimes.
	 */
	private final static String[] SALAT_NAMES = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

	// date formatter
	public static DecimalFormat DECIMAL_FORMATTER = new DecimalFormat("####0.00");
	public static DecimalFormat GPS_FORMATTER = new DecimalFormat("####0.000");
	public static DecimalFormat GPS_CACHE_FORMATTER = new DecimalFormat("####0.0");
	public final static boolean DATE_FORMAT_DEFAULT = false;
	public final static String DATE_FORMAT_KEY = "date_format";
	public final static boolean FIRST_CITY_DEFAULT = false;
	public final static String FIRST_CITY_KEY = "first_city";
	private final static String DEFAULT_CITY_KEY = "default_city";

	/**
	 * One string resource per prayer, in the same order as SALAT_NAMES. nbEnabled builds
	 * preference keys from the text of each resource.
	 */
	public final static int[] SALAT_IDS = { 
		R.string.fajr, 
		R.string.sunrise, 
		R.string.dhuhr, 
		R.string.asr, 
		R.string.maghrib, 
		R.string.isha
	};

	static {
		// This block runs after the field initializers above, because it comes later in the class
		// text, so its '.'-separator formatters are the ones left in the fields.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		DECIMAL_FORMATTER = new DecimalFormat("####0.00",symbols);

		DecimalFormatSymbols symbolsGps = new DecimalFormatSymbols();
		symbolsGps.setDecimalSeparator('.');
		GPS_FORMATTER = new DecimalFormat("####0.000",symbolsGps);

		DecimalFormatSymbols symbolsCacheGps = new DecimalFormatSymbols();
		symbolsCacheGps.setDecimalSeparator('.');
		GPS_CACHE_FORMATTER = new DecimalFormat("####0.0",symbolsCacheGps);

	}

	// image generation
	private static boolean isPaintersConfigured = false;
	private static Paint whitePaint;
	private static Paint prayerPaint;
	private static Paint datePaint;
	private static Paint backPaint;

	/**
	 * Add a city in the database.
	 * @param context The caller context
	 * @param city City to add
	 * @param country Country of the city
	 */
	public static void addCityInDB(Context context, String city, String country) {
		// Does nothing when any argument is null. Each call opens a new DBListCityHelper for the
		// single insert.
		if ((context != null) && (city != null) && (country != null)) {
			DBListCityHelper db = new DBListCityHelper(context);
			db.insertCity(city, country);
		}
	}

	/**
	 * Remove a city from the database.
	 * @param context The caller context
	 * @param city City to remove
	 * @param country Country of the city
	 */
	public static void removeCityInDB(Context context, String city, String country) {
		if ((context != null) && (city != null) && (country != null)) {
			DBListCityHelper db = new DBListCityHelper(context);
			db.removeCity(city, country);
		}
	}

	/**
	 * List all cities from the database
	 * @param context The caller context
	 * @return List of RawCity objects
	 */
	public static ArrayList<RawCity> getCitiesFromDB(Context context) {
		// An empty list is returned when context is null; otherwise the result is whatever
		// listCities gives.
		ArrayList<RawCity> cities = new ArrayList<RawCity>();
		if (context != null) {
			DBListCityHelper db = new DBListCityHelper(context);
			cities = db.listCities();
		}
		return cities;
	}

	/**
	 * Retrieve the name of all cities already registered in the local cache
	 * @param context The context of the caller 
	 * @return The City list if found, an empty list otherwise
	 */
	public static ArrayList<String> getCitiesCoordsFromCache(Context context) {
		// Each line of the citiesGps cache file is one record in the keyForCityCoord format. A
		// missing file or a null context gives an empty list.
		ArrayList<String> listCities = new ArrayList<String>();
		if (context != null) {
			File file = new File(context.getCacheDir(), CITIES_COORDS_FILE_NAME);
			if (file.exists()) {
				listCities = getContentFile(file);
			}
		}
		return listCities;
	}

	/**
	 * Safe method to save a city (and GPS coordinates) in the local cache
	 * @param context The context of the caller
	 * @param location The location of the city to save
	 */
	public static void addCityCoordInCache(Context context, GeoLocation location) {
		// Builds the record with keyForCityCoord and appends it only when the exact same line is
		// not already present. A location without latitude and longitude gives a null key, and
		// nothing is written.
		if ((context != null) && (location != null)) {
			String city = location.getLocationName();
			ArrayList<String> cities = getCitiesCoordsFromCache(context);
			String key = keyForCityCoord(city, location);
			// The duplicate check compares whole strings, so the same city with a different
			// country code or rounded coordinates adds a second line.
			if ((key != null) && !cities.contains(key)) {
				File file = new File(context.getCacheDir(), CITIES_COORDS_FILE_NAME);
				try { 
					// The file is opened in append mode so earlier records are kept. Any I/O
					// failure is swallowed and the record is simply not stored.
					FileOutputStream fos = new FileOutputStream(file, true);
					fos.write((key + NEW_LINE).getBytes());
					fos.close();
				}catch(Exception e) { }
			}
		}
	}

	/**
	 * Find a city and its coordinates from the cache
	 * @return The location if found, null otherwise
	 */
	public static GeoLocation getCityCoordFromCache(Context context, String city) {
		// Returns the first record whose name field equals city exactly (case-sensitive). Lines
		// with fewer than three fields are skipped. The fourth and fifth fields, when present,
		// fill the country code and the real country code.
		GeoLocation location = null;
		if ((context != null) && (city != null)) {
			ArrayList<String> cities = getCitiesCoordsFromCache(context);
			for (int i = 0; ((i < cities.size()) && (location == null)); i++) {
				String[] value = cities.get(i).split(GPS_SEPARATOR);
				if ((value.length >= 3) && city.equals(value[0])) {
					location = new GeoLocation(city, Double.valueOf(value[1]), Double.valueOf(value[2]));
					if (value.length >= 4) {
						location.setCountryCode(value[3]);
					}
					if (value.length == 5) {
						location.setRealCountryCode(value[4]);
					}
				}
			}
		}
		return location;
	}

	/**
	 * Find a city from the cache
	 * @return The location if found, null otherwise
	 */
	public static GeoLocation getCityCoordFromCache(Context context, double latitude, double longitude) {
		// Finds a record by coordinates instead of name. Both query values are formatted with
		// GPS_FORMATTER, so they match the stored three-decimal text: 48.85661 becomes "48.857".
		GeoLocation location = null;
		if (context != null) {
			ArrayList<String> cities = getCitiesCoordsFromCache(context);
			for (int i = 0; ((i < cities.size()) && (location == null)); i++) {
				String[] value = cities.get(i).split(GPS_SEPARATOR);
				String strLat = GPS_FORMATTER.format(latitude);
				String strLng = GPS_FORMATTER.format(longitude);
				if ((value.length >= 3) && value[1].equals(strLat) && value[2].equals(strLng)) {
					// The returned location carries the caller's full-precision coordinates and
					// the stored name, not the rounded cached values.
					location = new GeoLocation(value[0], latitude, longitude);
					if (value.length >= 4) {
						location.setCountryCode(value[3]);
					}
					if (value.length == 5) {
						location.setRealCountryCode(value[4]);
					}
				}
			}
		}
		return location;
	}

	/**
	 * Produces the record and file-name key, for example "Paris;48.857;2.352;FR". Coordinates are
	 * rounded to three decimals with a '.' separator. Each optional code is added only when it is
	 * non-null. Returns null when the name is null or coordinates are absent.
	 */
	private static String keyForCityCoord(String city, GeoLocation location) {
		String key = null;
		if ((city != null) && (location != null) && location.isLatAndLongPresent()) {
			key = new StringBuilder(city)
			.append(GPS_SEPARATOR)
			.append(GPS_FORMATTER.format(location.getLatitude()))
			.append(GPS_SEPARATOR)
			.append(GPS_FORMATTER.format(location.getLongitude()))
			.append(location.getCountryCode() != null ? GPS_SEPARATOR + location.getCountryCode() : "")
			.append(location.getRealCountryCode() != null ? GPS_SEPARATOR + location.getRealCountryCode() : "")
			.toString();
		}
		return key;
	}

	/**
	 * Read a file to be transform in ArrayList of String (1 String per line of the file)
	 * @param file
	 * @return Content of the file as a ArrayList of String
	 */
	private static ArrayList<String> getContentFile(File file) {
		// Reads the file line by line with the platform default charset. It returns an empty list
		// if the file is missing or cannot be opened. If reading fails partway, it returns the
		// lines read before the failure.
		ArrayList<String> content = new ArrayList<String>();
		if ((file != null) && file.exists()) {
			DataInputStream in = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				in = new DataInputStream(fis);
			} catch(Exception e) {
				return content;
			}

			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(in));
				String strLine;

				while ((strLine = br.readLine()) != null)   {
					content.add(strLine);
				}

				// The stream is closed only when the whole file was read without an exception.
				in.close();
			} catch (Exception e) {
				// nothing
			}
		}
		return content;
	}

	/**
	 * Safe method to read the city information from the cache directory of the application 
	 * @param context The context of the caller
	 * @param city The name of the city to read
	 * @param location The GeoLocation object associated to the city
	 * @return A City object if found in the cache, null otherwise
	 */
	public static City getCityFromCache(Context context, String city, GeoLocation location) {
		return getCityFromCache(context, city, location, false);
	}

	/**
	 * Safe method to read the city information from the cache directory of the application 
	 * @param context The context of the caller
	 * @param city The name of the city to read
	 * @param location The GeoLocation object associated to the city
	 * @param ignoreDate A boolean to skip the cache and force a refresh
	 * @return A City object if found in the cache, null otherwise
	 */
	public static City getCityFromCache(Context context, String city, GeoLocation location, boolean ignoreDate) {
		// Returns a City only when a cache file exists for the key, ignoreDate is false, the file
		// is younger than CACHE_REFRESH_DELAY, and deserialization succeeds. With ignoreDate true,
		// nothing is read and null is returned.
		City cachedCity = null;
		if ((context != null) && (city != null)) {
			String fileName = city;
			// The file name must be built the same way as in saveCityInCache. With coordinates it
			// is the full keyForCityCoord key; without them it is the bare city name.
			if ((location != null) && location.isLatAndLongPresent()) {
				fileName = keyForCityCoord(city, location);
			}
			File file = new File(context.getCacheDir(), fileName);
			if (file.exists() && !ignoreDate) {
				// A cached City counts only if its file was written less than CACHE_REFRESH_DELAY
				// (3 × 60 × 1000 = 180,000 ms) ago. Older files stay in place and null is
				// returned.
				if (System.currentTimeMillis() - file.lastModified() < CACHE_REFRESH_DELAY) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						ObjectInputStream ois = new ObjectInputStream(fis);
						cachedCity = (City)ois.readObject();
						cachedCity.putIdToNext();
					} catch(Exception e) {
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e) {
								// Nothing to do
							}
						}
					}
				}
			}

			// A forced read also consumes the pending refresh request raised by saveInPreferences.
			if (ignoreDate) {
				Util.FORCE_REFRESH_CACHE = false;
			}
		}
		return cachedCity;
	}

	/**
	 * Safe method to save a city in the cache directory of the application
	 * @param context The context of the caller
	 * @param city The city object built
	 * @param location The GeoLocation object associated to the city
	 */
	public static void saveCityInCache(Context context, City city, GeoLocation location) {
		// Writes the City with Java serialization under the same file name that getCityFromCache
		// computes. The object therefore has to be Serializable; otherwise writeObject fails
		// inside the swallowed catch and nothing usable is stored.
		if ((context != null) && (city != null)) {
			String fileName = city.getName();
			if ((location != null) && location.isLatAndLongPresent()) {
				fileName = keyForCityCoord(city.getName(), location);
			}
			File file = new File(context.getCacheDir(), fileName);
			FileOutputStream fos = null;
			try {
				// Opened with append false, so each save replaces the previous snapshot. The new
				// file's modification time restarts the cache age check.
				fos = new FileOutputStream(file, false);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(city);
			} catch(Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch(Exception e) {
						// nothing to do
					}
				}
			}
		}
	}

	/**
	 * Safe method to calculate the GMT based on a city timezone
	 * @param localCalendar The calendar of the city with its timezone 
	 * @param utcCalendar The current GMT calendar
	 * @return The GMT factor with the form GMT+X or GMT+X:30
	 */
	public static String calculateGMT(Calendar localCalendar, Calendar utcCalendar, String dst, String countryCode) {
		// Turns the difference between two calendars into a zone id string. Null calendars give
		// the bare "GMT". The hour count may be raised by one for daylight saving when dst is
		// "Unknown" and fixDst finds the month inside the country's period.
		String gmt = GMT;
		if ((localCalendar != null) && (utcCalendar != null)) {
			// The difference is in fractional hours. For example, 19,800,000 ms gives 5.5.
			double diff = (localCalendar.getTimeInMillis() - utcCalendar.getTimeInMillis()) / (1000*60*60.0);

			// fix time diff to 0 (for UTC timezone)
			if (Math.abs(diff) < GMT_DELTA) {
				diff = 0;
			}

			// The string form of the double is split at the decimal point. For example, 5.5 gives
			// hours 5 and fraction .5, and -3.5 gives hours -3 and fraction .5. The sign is taken
			// from diff later, not from hours.
			String[] parts = String.valueOf(diff).split("[.]");
			int hours = Integer.valueOf(parts[0]);
			float decimal = Float.valueOf("." + parts[1]);
			int min = 0;
			// Fractions strictly between .25 and .75 become ":30", and fractions above .75 round
			// up a whole hour. For example, 4.9 gives "GMT+5", while exactly .25 or .75 gives
			// neither change.
			if ((decimal < 0.75f) && (decimal > 0.25f)) {
				min = 30;
			} else if (decimal > 0.75f) {
				hours++;
			}

			// fix for DST
			if (UNKNOWN.equals(dst)) {
				if (fixDst(localCalendar, countryCode)) {
					hours++;
				}
			}

			// build the GMT
			gmt = new StringBuilder(gmt)
					.append(diff >= 0 ? "+" : "-")
					.append(String.valueOf(hours).replace("-", ""))
					.append(min != 0 ? ":" + min : "").toString();  
		}
		return gmt;
	}

	public static String formatGMT(String dec) {
		String gmt = null;
		if (dec != null) {
			// The input needs a '.' or ':' separator, otherwise parts[1] does not exist. A one-digit
			// minute part is zero-padded and a missing sign becomes '+': "5.3" gives "+5:03" and
			// "-4:30" stays "-4:30".
			String[] parts = dec.replace(".", ":").split(":");
			gmt = new StringBuilder(parts[0])
			.append(":")
			.append(parts[1].length() > 1 ? parts[1] : "0" + parts[1]).toString();
			if (!gmt.startsWith("-")) {
				gmt = "+" + gmt;
			}
		}
		return gmt;
	}

	/**
	 * Adds inc to the signed hour part of an "H:MM" string and keeps the minute part. For example,
	 * "+2:00" with inc 1 gives "+3:00", and "-4:30" with inc 1 gives "-3:30". If the hour cannot
	 * be parsed, the result keeps the hour text without a leading minus. A string without ':'
	 * makes parts[1] fail.
	 */
	public static String incHour(String gmt, int inc) {
		String res = null;
		if (gmt != null) {
			String[] parts = gmt.split(":");
			String hour = parts[0];
			if (hour.startsWith("-")) {
				hour = hour.substring(1);
			}
			Integer value = null;
			try {
				value = Integer.parseInt(parts[0]);
				value = value + inc;
			} catch(Exception e) {
				value = null;
			}
			if (value != null) {
				// The sign stays: "GMT2:00" is no zone id, "GMT+2:00" is.
				hour = (value < 0 ? "" : "+") + value; 
			}
			res = new StringBuilder(hour).append(":").append(parts[1]).toString();
		}
		return res;
	}

	/**
	 * Same rounding and formatting as calculateGMT, but the source is the device default zone's
	 * offset at this instant, which already includes any active daylight saving, so no month-table
	 * correction is applied. For example, 19,800,000 ms gives "GMT+5:30".
	 */
	public static String fixGMT() {
		String gmt = GMT;
		double diff = (TimeZone.getDefault().getOffset(new Date().getTime())) / (1000*60*60.0);

		// fix time diff to 0 (for UTC timezone)
		if (Math.abs(diff) < GMT_DELTA) {
			diff = 0;
		}

		String[] parts = String.valueOf(diff).split("[.]");
		int hours = Integer.valueOf(parts[0]);
		float decimal = Float.valueOf("." + parts[1]);
		int min = 0;
		if ((decimal < 0.75f) && (decimal > 0.25f)) {
			min = 30;
		} else if (decimal > 0.75f) {
			hours++;
		}

		// build the GMT
		gmt = new StringBuilder(gmt)
				.append(diff >= 0 ? "+" : "-")
				.append(String.valueOf(hours).replace("-", ""))
				.append(min != 0 ? ":" + min : "").toString();  

		return gmt;
	}

	/**
	 * Looks up the country name or code in dstFixCountryCode and checks whether the calendar's
	 * month falls in the inclusive range. Unknown codes and null arguments give false.
	 */
	public static boolean fixDst(Calendar localCalendar, String countryCode) {
		boolean fixDst = false;
		if ((localCalendar != null) && (countryCode != null)) {
			Integer[] dates = dstFixCountryCode.get(countryCode);
			if (dates != null) {
				int startMonth = dates[0];
				int endMonth = dates[1];
				// Calendar.MONTH is 0-based, so one is added to compare against the 1-based table.
				// July becomes 7, which is inside France's {3,10}.
				int currentMonth = localCalendar.get(Calendar.MONTH) + 1;

				if (startMonth < endMonth) {
					if ((currentMonth >= startMonth) && (currentMonth <= endMonth)) {
						fixDst = true;
					} else {
						fixDst = false;
					}
				} else {
					// the DST period spans the new year
					if ((currentMonth <= endMonth) || (currentMonth >= startMonth)) {
						fixDst = true;
					} else {
						fixDst = false;
					}
				}
			}
		}
		return fixDst;
	}

	/**
	 * Check if the last time used is more than the delay defined or not
	 * @param lastUpdate The last time to check
	 * @return true if the last time is out of date, false otherwise
	 */
	public static boolean isLastUpdateOutOfDate(Date lastUpdate) {
		return isLastUpdateOutOfDate(lastUpdate, OUT_OF_DATE);
	}

	/**
	 * Check if the last time used is more than the delay defined or not
	 * @param lastUpdate The last time to check
	 * @param delay The delay in minutes
	 * @return true if the last time is out of date, false otherwise
	 */
	public static boolean isLastUpdateOutOfDate(Date lastUpdate, int delay) {
		// A null date always counts as out of date.
		boolean outOfDate = true;
		if (lastUpdate != null) {
			Calendar lastUpdateCalendar = Calendar.getInstance(TimeZone.getDefault());
			lastUpdateCalendar.setTime(lastUpdate);
			lastUpdateCalendar.add(Calendar.MINUTE, delay);

			Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
			currentCalendar.setTime(new Date());

			// Strict comparison: with a last update at 10:00 and a delay of 15, the result is
			// false at exactly 10:15 and true from 10:15 plus one millisecond.
			outOfDate = currentCalendar.after(lastUpdateCalendar);
		}
		return outOfDate;
	}

	/**
	 * Capitalize a String
	 * @param str The String
	 * @return The capitalized String
	 */
	public static String capitalize(String str) {
		// Upper-cases the first letter of each whitespace-separated word, leaves the rest of each
		// word as it is, and joins the words with single spaces. For example, " new   york "
		// becomes "New York". Null or blank input is returned unchanged.
		String res = str;
		if ((res == null) || ("".equals(res.trim()))) {
			return res;
		} else {
			// Runs of whitespace produce empty tokens; the loop skips them, so no double spaces
			// are emitted.
			String[] tokens = res.trim().split("\\s");
			res = "";
			for (int i = 0; i < tokens.length; i++) {
				if (!"".equals(tokens[i])) {
					char capLetter = Character.toUpperCase(tokens[i].charAt(0));
					if (i != 0) {
						res += " ";
					}
					res += capLetter + tokens[i].substring(1, tokens[i].length());
				}
			}
			return res;
		}
	}

	// Appends the country to the cities which need it
	public static String fixCityParam(String city) {
		String fixedCity = city;
		if (citiesFixCountryCode.containsKey(city)) {
			// The lookup is exact and case-sensitive, so "rome" is not matched and is returned
			// unchanged.
			fixedCity = new StringBuilder(city).append(",").append(citiesFixCountryCode.get(city)).toString();
		}
		return fixedCity;
	}

	// Replaces the country code for the cities which need it
	public static String fixCountryCode(String city, String countryCode) {
		String fixedCode = countryCode;
		if (citiesFixCountryCode.containsKey(city)) {
			// For example, ("Kingston", "US") gives "JM". Cities not in the table keep the
			// caller's code, which may be null.
			fixedCode = citiesFixCountryCode.get(city);
		}
		return fixedCode;
	}

	public static String formatDate(Date date) {
		// A null date formats today. The month name is written out in full and follows the device
		// language.
		return DateFormat.format(DATE_PATTERN, date == null ? new Date() : date).toString();
	}

	public static String getBestProviderForLocation(LocationManager locationManager, Criteria criteria, boolean enabledOnly) {
		String bestProvider = null;

		if ((locationManager != null) && (criteria != null)) {
			bestProvider = locationManager.getBestProvider(criteria, enabledOnly);
		}

		return bestProvider;
	}

	/**
	 * Overwrites the lastKnownCity file with one value per line: name, then latitude, longitude
	 * and time zone id only when coordinates exist, then the country code if non-null.
	 * getLastKnownCity reads these lines back by position. Any exception stops the writing
	 * silently.
	 */
	public static void storeLastKnownCity(Context context, GeoLocation city) {
		if ((context != null) && (city != null)) {
			File file = new File(context.getCacheDir(), LAST_KNOWN_CITY_FILE_NAME);
			try { 
				FileOutputStream fos = new FileOutputStream(file, false);
				fos.write((city.getLocationName() + NEW_LINE).getBytes());
				if (city.isLatAndLongPresent()) {
					// Double.toString always uses '.', so Double.valueOf in getLastKnownCity
					// parses the value back at full precision.
					fos.write((city.getLatitude() + NEW_LINE).getBytes());
					fos.write((city.getLongitude() + NEW_LINE).getBytes());
					fos.write((city.getTimeZone().getID() + NEW_LINE).getBytes());
					String countryCode = city.getCountryCode();
					if (countryCode != null) {
						fos.write((countryCode + NEW_LINE).getBytes());
					}
				}
				fos.close();
			}catch(Exception e) { }
		}
	}

	/**
	 * Starts from the preferred default city name, or the resource default, with coordinates from
	 * resources. Values found in the lastKnownCity file then replace these. The context is
	 * dereferenced before the null check below.
	 */
	public static GeoLocation getLastKnownCity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		GeoLocation location = new GeoLocation(
				prefs.getString(DEFAULT_CITY_KEY, context.getString(R.string.default_city_value)),
				Double.valueOf(context.getString(R.string.default_city_latitude)),
				Double.valueOf(context.getString(R.string.default_city_longitude))
				);

		if (context != null) {
			File file = new File(context.getCacheDir(), LAST_KNOWN_CITY_FILE_NAME);
			ArrayList<String> list = getContentFile(file);
			int size = list.size();
			if (size > 0) {
				location.setLocationName(list.get(0));
				// Missing lines fall back by position: latitude and longitude become NaN, the time
				// zone becomes the device default, and the country code becomes null. A file
				// holding only a name therefore yields a location without usable coordinates.
				location.setLatitude(list.size() > 1 ? Double.valueOf(list.get(1)) : Double.NaN);
				location.setLongitude(list.size() > 2 ? Double.valueOf(list.get(2)) : Double.NaN);
				location.setTimeZone(list.size() > 3 ? TimeZone.getTimeZone(list.get(3)) : TimeZone.getDefault());
				location.setCountryCode(list.size() > 4 ? list.get(4) : null);
			}
		}

		return location;
	}

	/**
	 * Scales by screen density and adds 0.5 so a later int cast rounds to nearest. For example, 20
	 * dp at density 2.0 gives 40.5, and callers casting to int get 40. Without a context the input
	 * is returned unchanged.
	 */
	public static float dpiToPixels(Context context, float dpi) {
		float pixels = dpi;
		if (context != null) {
			final float scale = context.getResources().getDisplayMetrics().density;
			pixels = (dpi * scale + 0.5f);
		}
		return pixels;
	}

	public static float getTextSize(String text, float startSize) {
		float textSize = startSize;
		if (text != null) {
			// Shrinks the size by one unit for every 2.5 characters. For example, a 10-character
			// name with startSize 23 gives 19.
			textSize = textSize - text.length() / 2.5f;
		}
		return textSize;
	}


	/**
	 * Returns null unless the city has coordinates. Each stored preference string is converted to
	 * its position in the matching resource array, and that position is passed to PrayTime. Times
	 * are computed for the city's current date, coordinates and hour offset.
	 */
	public static ArrayList<String> getPrayerTimes(Context context, City city) {

		ArrayList<String> prayers = null;

		if ((context != null) && (city != null) && city.isLatAndLongPresent()) {
			PrayTime prayTime = new PrayTime();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// getIndexForSettingValue yields -1 when the stored text is not in the array. An
			// edited array or a stale preference value therefore reaches PrayTime as -1.
			prayTime.setTimeFormat(getIndexForSettingValue(context, 
					context.getResources().getStringArray(R.array.time_format),
					prefs.getString(TIME_FORMAT, TIME_FORMAT_DEFAULT)));

			String calculationMethod = prefs.getString(CALCULATION_METHOD, 
					context.getResources().getString(R.string.default_calculation_method));
			
			prayTime.setCalcMethod(getIndexForSettingValue(context,
					context.getResources().getStringArray(R.array.calculation_method),
					calculationMethod));
			
			String juristicMethod = prefs.getString(JURISTIC_METHOD, 
					context.getResources().getString(R.string.default_juristic_method));
			prayTime.setAsrJuristic(getIndexForSettingValue(context,
					context.getResources().getStringArray(R.array.juristic_method),
					juristicMethod));
			prayTime.setAdjustHighLats(getIndexForSettingValue(context,
					context.getResources().getStringArray(R.array.high_adjustment),
					prefs.getString(HIGH_ADJUSTMENT, HIGH_ADJUSTMENT_DEFAULT)));
			
			// adaptations for some methods
			int[] offsets = new int[7];
			if (CALCULATION_METHOD_UOIF.equals(calculationMethod)) {
				offsets = new int[] {-5,0,5,0,0,5,5};
			}
			prayTime.tune(offsets);

			GeoLocation location = city.getLocation();

			Calendar cal = Calendar.getInstance();
			cal.setTime(city.getCurrentDate());

			prayers = prayTime.getPrayerTimes(cal, location.getLatitude(), location.getLongitude(), location.getTimeZoneInHours());
			// The entry at index 4 is dropped. generateCityBitmap then reads SALAT_NAMES at each
			// index of the remaining list, so the list must stay within that six-entry array.
			prayers.remove(4);
		}

		return prayers;

	}

	/**
	 * Stores the int with a synchronous commit. A null context or a null key writes nothing.
	 */
	public static void saveInPreferences(Context context, String property, int value) {
		if ((context != null) && (property != null)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(property, value);
			editor.commit();
		}
	}

	public static void saveInPreferences(Context context, String property, String value) {
		if ((context != null) && (property != null) && (value != null)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(property, value);
			editor.commit();
			// Only string preferences raise the refresh flag, so the next getCityFromCache call
			// with ignoreDate can recompute with the new setting. The int and boolean overloads
			// leave it alone.
			FORCE_REFRESH_CACHE = true;
		}
	}

	public static void saveInPreferences(Context context, String property, boolean value) {
		if ((context != null) && (property != null)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(property, value);
			editor.commit();
		}
	}

	/**
	 * Linear search that returns the first position equal to value. For example, value "24-Hour
	 * format" in {"12-Hour format", "24-Hour format"} gives 1. A missing match or any null
	 * argument gives -1.
	 */
	public static int getIndexForSettingValue(Context context, String[] values, String value) {
		int index = -1;
		if ((context != null) && (value != null) && (values != null)) {
			for (int i = 0; (i < values.length) && (index == -1); i++) {
				if (value.equals(values[i])) {
					index = i;
				} else {
					index = -1;
				}
			}
		}
		return index;
	}

	/**
	 * Returns the three text colors as ARGB strings keyed by their preference keys, using a
	 * default for each color that was never set. A null context gives an empty map.
	 */
	public static HashMap<String, String> getColorsFromPreferences(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String, ?> allPrefs = preferences.getAll();

			String nextColor = DEFAULT_NEXT_TEXT_COLOR;
			Object nextPref = allPrefs.get(NEXT_TEXT_COLOR_KEY);
			if (nextPref != null) {
				// The value is read through getAll and converted by toString, so this works
				// whatever type the picker stored, as long as its text parses as an Integer.
				nextColor = ColorPickerPreference.convertToARGB(Integer.valueOf(nextPref.toString()));
			}

			String textColor = DEFAULT_TEXT_COLOR;
			Object textColorPref = allPrefs.get(TEXT_COLOR_KEY);
			if (textColorPref != null) {
				textColor = ColorPickerPreference.convertToARGB(Integer.valueOf(textColorPref.toString()));
			}

			String secondColor = DEFAULT_SECOND_TEXT_COLOR;
			Object secondTextColorPref = allPrefs.get(SECOND_TEXT_COLOR_KEY);
			if (secondTextColorPref != null) {
				secondColor = ColorPickerPreference.convertToARGB(Integer.valueOf(secondTextColorPref.toString()));
			}

			map.put(NEXT_TEXT_COLOR_KEY, nextColor);
			map.put(TEXT_COLOR_KEY, textColor);
			map.put(SECOND_TEXT_COLOR_KEY, secondColor);
		}

		return map;
	}

	/**
	 * Returns the index of the first time in prayers that is later today than now, or equal to the
	 * current hour and minute. It returns -1 when every time has passed, the list is empty, or no
	 * entry parses.
	 */
	public static int getIndexNextPrayer(City city, ArrayList<String> prayers) {
		int next = -1;
		if ((city != null) && (prayers != null) && !prayers.isEmpty()) {
			Calendar currentTime = Calendar.getInstance();
			currentTime.setTime(new Date());

			Calendar prayerTime = Calendar.getInstance();
			prayerTime.setTime(new Date());

			for (int i = 0; (i < prayers.size()) && (next == -1); i++) {
				String prayerHour = prayers.get(i);

				if (!PrayTime.InvalidTime.equals(prayerHour)) {
					// Times must start with a zero-padded "HH:mm". For example, "05:12" or "01:15
					// pm" parses, while an entry whose first two characters are not digits is
					// skipped.
					String hourText = prayerHour.substring(0, 2);
					if (isInteger(hourText)) {
						int hour = Integer.valueOf(hourText);
						// A "pm" suffix adds 12 hours except at 12. For example, "01:15 pm"
						// becomes 13:15 and "12:05 pm" stays 12:05.
						hour += prayerHour.contains("pm") && hour != 12 ? 12 : 0;
						if (isInteger(prayerHour.substring(3, 5))) {
							int min = Integer.valueOf(prayerHour.substring(3, 5));
							prayerTime.set(Calendar.HOUR_OF_DAY, hour);
							prayerTime.set(Calendar.MINUTE, min);

							int curHour = currentTime.get(Calendar.HOUR_OF_DAY);
							int curMin = currentTime.get(Calendar.MINUTE);
							int prayHour = prayerTime.get(Calendar.HOUR_OF_DAY);
							int prayMin = prayerTime.get(Calendar.MINUTE);

							// The hour-and-minute equality keeps a prayer selected during its own
							// minute. For example, at 13:30:40 the entry "13:30" is returned, even
							// though the calendar comparison alone would already treat it as past.
							if (currentTime.before(prayerTime) || (curHour == prayHour && prayMin == curMin)) {
								next = i;
							}
						}
					}
				}
			}
		}
		return next;
	}

	/**
	 * Tests whether time, shifted DELAY_BEFORE_NOTIF minutes earlier unless adhan is true, is 0 to
	 * DELTA_FOR_NEXT_PRAYER ms after the current instant. Both calendars carry the same seconds,
	 * so the difference is close to a whole number of minutes. In practice the result is true
	 * during the target minute itself.
	 */
	public static boolean isNextPrayerNow(String time, boolean adhan) {
		boolean isNow = false;
		if (time != null) {
			Calendar currentTime = Calendar.getInstance();
			currentTime.setTime(new Date());

			Calendar prayerTime = Calendar.getInstance();
			prayerTime.setTime(new Date());

			// The same "HH:mm" layout as getIndexNextPrayer is required. Here the text is not
			// validated first, so a malformed time throws NumberFormatException.
			int hour = Integer.valueOf(time.substring(0, 2));
			hour += time.contains("pm") && hour != 12 ? 12 : 0;
			int min = Integer.valueOf(time.substring(3, 5));

			prayerTime.set(Calendar.HOUR_OF_DAY, hour);
			// The calendar is lenient, so a negative minute borrows from the hour. For example,
			// "06:02" with adhan false targets 05:57.
			prayerTime.set(Calendar.MINUTE, min - (adhan ? 0 : DELAY_BEFORE_NOTIF));

			long diff = prayerTime.getTimeInMillis() - currentTime.getTimeInMillis();
			isNow = ((diff >= 0) && (diff <= DELTA_FOR_NEXT_PRAYER));
		}
		return isNow;
	}

	public static boolean isNextPrayerNow(String time) {
		return isNextPrayerNow(time, false);
	}

	/**
	 * Returns null for any id outside 0 to 5.
	 */
	public static String getSalatNamesFromId(int id) {
		String name = null;
		if ((id >= 0) && (id < SALAT_NAMES.length)) {
			name = SALAT_NAMES[id];
		}
		return name;
	}

	/**
	 * Draws a shareable card: a background image, a rounded header box with the centered city name
	 * and date, and a box with one row per prayer time. All positions are given in dp and
	 * converted with dpiToPixels.
	 */
	public static Bitmap generateCityBitmap(Context context, City city) {
		Bitmap bitmap = null;
		if ((context != null) && (city != null)) {
			// Must run before drawing, because the Paint fields stay null until the first
			// configurePainters call.
			configurePainters(context);

			// general
			int width = (int)dpiToPixels(context,250);
			int height = (int)dpiToPixels(context,240);

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_background));
			background.setBounds(0, 0, width, height);
			background.draw(canvas);

			// dimensions
			RectF rectTop = new RectF(
					dpiToPixels(context,20), 
					dpiToPixels(context,20), 
					dpiToPixels(context,230), 
					dpiToPixels(context,70)
					);

			canvas.drawRoundRect(rectTop, dpiToPixels(context,4), dpiToPixels(context,4), backPaint);

			// city name
			String name = city.getName();
			float dimText = whitePaint.measureText(name);
			// Horizontal centering: the x position is half the width minus half the measured text
			// width. The y values are text baselines in dp.
			canvas.drawText(name, width / 2 - (dimText / 2) , dpiToPixels(context,40), whitePaint);

			// date
			String currentDate = new StringBuilder(
					formatDate(city.getCurrentDate())).append(" ").toString();
			if (currentDate != null && !"".equals(currentDate)) {
				dimText = datePaint.measureText(currentDate);
				canvas.drawText(currentDate, width / 2 - (dimText / 2) , dpiToPixels(context,60), datePaint);
			}

			// dimensions prayer
			RectF rectPryTimes = new RectF(
					dpiToPixels(context,20),
					dpiToPixels(context,90), 
					dpiToPixels(context,230), 
					dpiToPixels(context,220)
					);

			canvas.drawRoundRect(rectPryTimes, dpiToPixels(context,4), dpiToPixels(context,4), backPaint);	

			// prayers
			ArrayList<String> prayerTimes = Util.getPrayerTimes(context, city);
			// Rows start at a 110 dp baseline and move down 20 dp each. Six rows end at 210 dp,
			// inside the panel that stops at 220 dp.
			int startY = 110;
			for (int i = 0; i < prayerTimes.size(); i++) {
				canvas.drawText(SALAT_NAMES[i], dpiToPixels(context,60), dpiToPixels(context,startY), prayerPaint);
				canvas.drawText(prayerTimes.get(i), dpiToPixels(context,160), dpiToPixels(context,startY), prayerPaint);
				startY += 20;
			}
		}
		return bitmap;
	}

	private static void configurePainters(Context context) {
		if (!isPaintersConfigured && (context != null)) {

			// The flag is set before the Paints are built. Later calls, even with a context of
			// another density, reuse these Paints.
			isPaintersConfigured = true;
			whitePaint = new Paint();
			whitePaint.setAntiAlias(true);
			whitePaint.setStrokeWidth(1);
			whitePaint.setTextSize(dpiToPixels(context,20));
			whitePaint.setColor(Color.WHITE);
			whitePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			prayerPaint = new Paint();
			prayerPaint.setAntiAlias(true);
			prayerPaint.setStrokeWidth(1);
			prayerPaint.setTextSize(dpiToPixels(context,13));
			prayerPaint.setColor(Color.WHITE);
			prayerPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

			datePaint = new Paint();
			datePaint.setAntiAlias(true);
			datePaint.setStrokeWidth(1);
			datePaint.setTextSize(dpiToPixels(context,12));
			datePaint.setColor(Color.parseColor(DEFAULT_SECOND_TEXT_COLOR));

			backPaint = new Paint();
			backPaint.setAntiAlias(true);
			backPaint.setStrokeWidth(1);
			backPaint.setTextSize(dpiToPixels(context,12));
			backPaint.setColor(Color.parseColor(BACKGROUND_COLOR));

		}
	}

	public static Spanned formatContent(String content) {

		Spanned spanned = new SpannedString(content);

		if (content != null) {
			// Newlines become HTML line breaks before parsing, and each "#link#" marker becomes an
			// anchor whose text and target are MARKET_URL.
			spanned = Html.fromHtml(content.replace(NEW_LINE, "<br />")
					.replace("#link#", "<a href=\"" + MARKET_URL + "\">" + MARKET_URL + "</a>"));
		}

		return spanned;
	}

	/**
	 * Returns only a cached last-known fix, never a fresh one. It first asks for the best enabled
	 * fine-accuracy provider and retries with coarse accuracy when that yields nothing. Any
	 * exception, such as a missing permission or provider, results in null.
	 */
	public static Location getCurrentLocation(Context context) {

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setCostAllowed(true);

		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		String provider = null;
		Location currentLocation = null;
		try {

			provider = locationManager.getBestProvider(criteria, true);
			currentLocation = locationManager.getLastKnownLocation(provider);

			if (currentLocation == null) {
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				provider = locationManager.getBestProvider(criteria, true);
				currentLocation = locationManager.getLastKnownLocation(provider);
			}
		} catch(Exception e) {
			// Nothing 
		}

		return currentLocation;
	}


	/**
	 * Device default zone offset at this instant, including daylight saving, in fractional hours.
	 * For example, 19,800,000 ms gives 5.5.
	 */
	public static double getGMTOffset() {
		Calendar now = new GregorianCalendar();
		return now.getTimeZone().getOffset(now.getTimeInMillis()) / (3600 * 1000.0);
	}

	public static void launchMarketLink(Context context, String appName) {
		if ((context != null) && (appName != null)) {
			try {
				Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
				toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(toMarket);
			} catch(Exception e) {
				// Reached when starting the store-scheme intent throws, for example when no
				// activity handles it. The same app id is then opened as a web page. An exception
				// here is not caught.
				Intent toMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
				toMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(toMarket);
			}
		}
	}

	/**
	 * Null or non-numeric text gives false, and a leading sign is accepted. For example, "+5"
	 * gives true, while "5a" gives false.
	 */
	public static boolean isInteger(String s) {
		boolean valid = false;
		try {
			Integer.parseInt(s);
			valid = true;
		} catch (NumberFormatException e) {
			valid = false;
		}
		return valid;
	}

	public static int getPreferenceValue(String key, int defaultValue, Context context) {
		int value = defaultValue;
		if ((key != null) && (context != null)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = sharedPrefs.getInt(key, defaultValue);
		}
		return value;
	}

	/**
	 * Unlike the int overload, a null key or context returns null rather than defaultValue.
	 */
	public static Boolean getPreferenceValue(String key, Boolean defaultValue, Context context) {
		Boolean value = null;
		if ((key != null) && (context != null)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = sharedPrefs.getBoolean(key, defaultValue);
		}
		return value;
	}


	/**
	 * Formats the date as "day month, year" followed by the era suffix resource. When afterSunset
	 * is true, the day is advanced by one just for reading, then moved back, so the caller's
	 * calendar object is left on its original day.
	 */
	public static String hijriDateToString(fi.joensuu.joyds1.calendar.Calendar hijriDate, Context context, ArrayList<String> prayerTimes, boolean afterSunset) {

		boolean addedDay = false;
		if (afterSunset) {
			addedDay = true;
			hijriDate.addDays(1);
		}

		String day = String.valueOf(hijriDate.getDay());
		// The Hijri month is 1-based, so one is subtracted to index the hijri_months array.
		String month = context.getResources().getStringArray(R.array.hijri_months)[hijriDate.getMonth() - 1];
		String year = String.valueOf(hijriDate.getYear());

		if (addedDay) {
			hijriDate.addDays(-1);
		}

		return new StringBuilder(day).append(" ").append(month).append(", ").append(year).append(" ").append(context.getResources().getString(R.string.anno_hegirae)).toString();
	}

	/**
	 * A null key or context returns null rather than defaultValue.
	 */
	public static String getPreferenceValue(String key, String defaultValue, Context context) {
		String value = null;
		if ((key != null) && (context != null)) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = sharedPrefs.getString(key, defaultValue);
		}
		return value;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network, as when no network is available, counts as disconnected.
		// Connecting counts as connected.
		return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Two decimals with '.' and a " / " separator. For example, 48.8566 and 2.3522 give "48.86 /
	 * 2.35". A null location gives an empty string.
	 */
	public static String formatCoord(Location location) {
		String result = "";
		if (location != null) {
			String lat = Util.DECIMAL_FORMATTER.format(location.getLatitude());
			String lng = Util.DECIMAL_FORMATTER.format(location.getLongitude());
			result = new StringBuilder(lat).append(" ").append(Util.COORD_SEP).append(" ").append(lng).toString();
		}
		return result;
	}

	/**
	 * Counts prayers whose boolean preference prefix + name is true. The name is the localized
	 * text of each SALAT_IDS resource, so the keys follow the current app language, and unset keys
	 * count as false.
	 */
	public static int nbEnabled(Context context, String prefix) {
		int nb = 0;
		for (int prayerId : Util.SALAT_IDS) {
			String name = context.getString(prayerId);
			String key = new StringBuilder(prefix).append(name).toString();
			boolean value = Util.getPreferenceValue(key, false, context);
			if (value) {
				nb++;
			}
		}
		return nb;
	}

	/**
	 * Compares the fully qualified class name with every service that ActivityManager reports as
	 * running, and stops at the first match.
	 */
	public static boolean isServiceRunning(Context context, Class<?> myService) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (myService.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
