/*
 * Holds the bundled city list from the raw locations resource in three shared static views: city
 * lines per country in file order, a trie keyed by "name, country" for prefix search, and city
 * lists keyed by formatted coordinates. asyncLoadRaw starts LoadLocationsTask, which calls loadRaw
 * off the UI thread and then notifyListeners. While LOADING is set, the list queries return empty
 * lists and the GPS lookups return null, so callers wait for a listener's onEnd or check
 * isLoading.
 */
package com.selravo.salattimes.locations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import com.selravo.salattimes.R;
import com.selravo.salattimes.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ardverk.collection.PatriciaTrie;
import org.ardverk.collection.StringKeyAnalyzer;

public class Locations {

	public static interface LoadingListener {
		public void onEnd();
	}

	/**
	 * Volatile so the background load's writes to the flag are seen by UI-thread readers.
	 */
	private static volatile boolean LOADING = false;

	/**
	 * Country name to its raw "name|..." city lines; LinkedHashMap keeps the countries in file
	 * order.
	 */
	public static final LinkedHashMap<String, ArrayList<String>> RAW;
	public static final PatriciaTrie<String, RawCity> TRIE;
	/**
	 * Key from RawCity.keyCoord; several cities may share one key, hence the list.
	 */
	public static final HashMap<String, ArrayList<RawCity>> GPS_CITIES;

	public static final ArrayList<LoadingListener> LISTENERS;

	static {
		RAW = new LinkedHashMap<String, ArrayList<String>>();
		TRIE = new PatriciaTrie<String, RawCity>(StringKeyAnalyzer.CHAR);
		GPS_CITIES = new HashMap<String, ArrayList<RawCity>>();

		LISTENERS = new ArrayList<Locations.LoadingListener>();
	}

	@SuppressLint("NewApi")
	public static void asyncLoadRaw(Context ctx) {
		// Starts only when nothing is loaded and no load is running. The load counts as running
		// from here, before the task starts.
		if(!LOADING && RAW.isEmpty() && TRIE.isEmpty()) {
			LOADING = true;
			LoadLocationsTask loadLocationsTask = new LoadLocationsTask(ctx);
			// THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks, which from
			// Honeycomb on run one at a time under execute().
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadLocationsTask.execute();
			}
		}
	}

	public static void loadRaw(Context ctx) {
		// Set again because loadRaw may also be called directly, without asyncLoadRaw.
		LOADING = true;

		try {
			// Clearing first makes a reload replace the old data rather than add duplicates.
			RAW.clear();
			TRIE.clear();
			GPS_CITIES.clear();
			ArrayList<String> data = UtilLocations.readRawTextFile(ctx, R.raw.locations);
			String country = null;
			ArrayList<String> cities;
			String cityLine, keyCoord;
			RawCity rawCity;
			ArrayList<RawCity> gpsCities;
			for(String str : data) {
				// "#" starts a country line, "~" a city line of the current country
				if(str.startsWith("#")) {
					// For example "#X" makes X the country of the following "~" lines; a city line
					// before any country line is filed under a null country.
					country = str.substring(1);
				} else if(str.startsWith("~")) {
					cityLine = str.substring(1);
					cities = RAW.get(country);
					if(cities == null) {
						cities = new ArrayList<String>();
					}
					cities.add(cityLine);

					RAW.put(country, cities);

					rawCity = RawCity.fromStr(country, cityLine);
					TRIE.put(rawCity.name + ", " + country, rawCity);
					keyCoord = RawCity.keyCoord(rawCity);
					// Cities whose lat or lng does not parse get no GPS entry but still go into
					// RAW and TRIE.
					if(keyCoord != null) {
						gpsCities = GPS_CITIES.get(keyCoord);
						if(gpsCities == null) {
							gpsCities = new ArrayList<RawCity>();
						}
						gpsCities.add(rawCity);
						GPS_CITIES.put(keyCoord, gpsCities);
					}
				}
			}
		} catch(Exception exc) {}

		LOADING = false;
	}

	public static ArrayList<String> getCountries() {
		ArrayList<String> result = new ArrayList<String>();
		if(!LOADING) {
			for(Map.Entry<String, ArrayList<String>> entry : RAW.entrySet()) {
				String key = entry.getKey();
				result.add(key);
			}
		}
		return result;
	}

	public static ArrayList<String> getCountries(String prefix) {
		ArrayList<String> result = new ArrayList<String>();
		if(!LOADING) {
			for(Map.Entry<String, ArrayList<String>> entry : RAW.entrySet()) {
				String key = entry.getKey();
				// Case-sensitive match on the start of the country name.
				if(key.startsWith(prefix)) {
					result.add(key);
				}
			}
		}
		return result;
	}

	public static ArrayList<RawCity> getCities(String country) {
		ArrayList<RawCity> result = new ArrayList<RawCity>();
		if(!LOADING) {
			ArrayList<String> data  = RAW.get(country);
			if(data != null && !data.isEmpty()) {
				RawCity rawCity;
				for(String str : data) {
					// Lines are re-parsed on every call, so each call returns new RawCity objects.
					rawCity = RawCity.fromStr(country, str);
					result.add(rawCity);
				}
			}
		}
		return result;
	}

	public static ArrayList<RawCity> getCities(String country, String prefix) {
		ArrayList<RawCity> result = new ArrayList<RawCity>();
		if(!LOADING) {
			ArrayList<String> data  = RAW.get(country);
			if(data != null && !data.isEmpty()) {
				RawCity rawCity;
				for(String str : data) {
					if(str.startsWith(prefix)) {
						rawCity = RawCity.fromStr(country, str);
						result.add(rawCity);
					}
				}
			}
		}
		return result;
	}

	public static ArrayList<RawCity> getLocations(String name) {
		ArrayList<RawCity> result = new ArrayList<RawCity>();
		if(!LOADING) {
			// Every trie entry whose key starts with name, in trie order.
			for(RawCity location : TRIE.prefixMap(name).values()) {
				result.add(location);
			}
		}
		return result;
	}

	public static ArrayList<RawCity> getCitiesFromGPS(double latitude, double longitude) {
		ArrayList<RawCity> list = null;
		String key;
		if(!LOADING) {
			// Same formatter and ";" join as RawCity.keyCoord, so a position finds only cities
			// whose coordinates format to the same text.
			key = Util.GPS_CACHE_FORMATTER.format(latitude) + ";" + Util.GPS_CACHE_FORMATTER.format(longitude);
			list = GPS_CITIES.get(key);
		}
		return list;
	}

	public static ArrayList<RawCity> getCitiesFromGPS(Location location) {
		ArrayList<RawCity> cities = null;
		if(location != null && !LOADING) {
			cities = getCitiesFromGPS(location.getLatitude(), location.getLongitude());
		}
		return cities;
	}

	public static void addListener(LoadingListener listener) {
		if(listener != null) {
			LISTENERS.add(listener);
		}
	}

	public static void removeListener(LoadingListener listener) {
		if(listener != null) {
			LISTENERS.remove(listener);
		}
	}

	public static void removeAllListeners() {
		LISTENERS.clear();
	}

	public static void notifyListeners() {
		// A copy, since a listener may remove itself in onEnd.
		for(LoadingListener listener : new ArrayList<LoadingListener>(LISTENERS)) {
			listener.onEnd();
		}
	}

	public static boolean isLoading() {
		return LOADING;
	}
}
