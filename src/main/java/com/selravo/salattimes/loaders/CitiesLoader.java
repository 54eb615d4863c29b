/*
 * Resolves each requested RawCity into a City on a background thread and hands each one to the
 * activity as soon as it is found. Sources are tried in order: the bundled location index, the
 * local cache, CityGrabber's local data, then its remote data, and the last two write their result
 * to the cache. The progress bar is shown before the run and hidden after it, when a caught
 * exception goes to the activity's error handler.
 */
package com.selravo.salattimes.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.selravo.salattimes.activities.PublishActivity;
import com.selravo.salattimes.grabbers.CityGrabber;
import com.selravo.salattimes.grabbers.LocationGrabber;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.Util;

import java.util.ArrayList;

public class CitiesLoader extends AsyncTask<RawCity, City, ArrayList<City>> {

	private PublishActivity<City> publishActivity;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private Exception exc = null;

	public CitiesLoader(PublishActivity<City> pActivity) {
		this.publishActivity = pActivity;
	}

	@Override
	protected void onPreExecute() {
		publishActivity.showProgressBar();
	}

	@Override
	protected void onProgressUpdate(City... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread, once per city found.
		publishActivity.publish(values);
	}

	@Override
	protected ArrayList<City> doInBackground(RawCity... params) {
		ArrayList<City> cities = new ArrayList<City>();

		if(params.length > 0) {
			City city;
			ArrayList<RawCity> matches;
			RawCity rawCity;
			Context context = publishActivity.getAppContext();
			GeoLocation geoLocation = null;
			String dst;
			try {
				for(RawCity rc : params) {
					String name = rc.name;
					city = null;
					geoLocation = null;
					// Prefix lookup on "name, country", the key format Locations uses for its
					// trie; the first match wins.
					matches = Locations.getLocations(name + ", " + rc.country);
					if(matches != null && !matches.isEmpty()) {
						rawCity = matches.get(0);
						dst = Util.getPreferenceValue(Util.DST, Util.DST_DEFAULT, publishActivity.getAppContext());
						// The DST flag is true when the preference is "auto" or "1".
						city = City.fromRawCity(rawCity, "auto".equals(dst) || "1".equals(dst));
					}
					if(city == null) {
						// Runs only when no bundled entry matched; the resulting location is
						// reused as the key for the cache and both grabbers.
						geoLocation = LocationGrabber.getLocationFromCity(context, name);
						city = Util.getCityFromCache(context, name, geoLocation);
						// A city that is not bundled carries the country saved with its row.
						if(city != null) city.setCountry(rc.country);
					}
					if(city == null) {
						city = CityGrabber.getLocalCityData(publishActivity.getAppContext(), name, geoLocation);
						if(city != null) {
							city.setCountry(rc.country);
							Util.saveCityInCache(context, city, geoLocation);
						}
					}
					if(city == null) {
						city = CityGrabber.getCityData(publishActivity.getAppContext(), name, geoLocation);
						if(city != null) {
							city.setCountry(rc.country);
							cities.add(city);
							this.publishProgress(city);
							Util.saveCityInCache(context, city, geoLocation);
						}
					} else {
						this.publishProgress(city);
					}
				}
			} catch(Exception exc) {
				this.exc = exc;
			}
		}
		return cities;
	}

	@Override
	protected void onPostExecute(ArrayList<City> result) {
		publishActivity.hideProgressBar();
		if(exc != null) {
			publishActivity.error(exc);
		}
	}

}
