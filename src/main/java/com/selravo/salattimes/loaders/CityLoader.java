/*
 * Resolves a chosen GeoLocation into a City on a background thread and shows it in HomeActivity.
 * The bundled location index is searched by the location name alone, then the cache with
 * Util.FORCE_REFRESH_CACHE, then CityGrabber's local and remote data, with the latter two saved to
 * the cache. Only the first parameter is used.
 */
package com.selravo.salattimes.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.grabbers.CityGrabber;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.Util;

import java.util.ArrayList;

public class CityLoader extends AsyncTask<GeoLocation, City, City> {

	private HomeActivity homeActivity;
	private Exception exc = null;

	public CityLoader(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	@Override
	protected void onPreExecute() {
		homeActivity.showProgressBar();
	}

	@Override
	protected void onProgressUpdate(City... values) {
		super.onProgressUpdate(values);
		homeActivity.displayCity(values[0]);
	}

	@Override
	protected City doInBackground(GeoLocation... params) {
		City city = null;

		if(params.length > 0) {
			String name;
			Context context = homeActivity.getApplicationContext();
			GeoLocation geo = null;
			String dst;
			try {
				name = params[0].getLocationName();
				// Unlike CitiesLoader, no country is appended, so the prefix match takes the first
				// entry whose trie key begins with the bare name; "Paris" can match any "Paris,
				// ..." entry.
				ArrayList<RawCity> matches = Locations.getLocations(name);
				if(matches != null && !matches.isEmpty()) {
					RawCity rawCity = matches.get(0);
					dst = Util.getPreferenceValue(Util.DST, Util.DST_DEFAULT, homeActivity.getAppContext());
					city = City.fromRawCity(rawCity, "auto".equals(dst) || "1".equals(dst));
				}
				if(city == null) {
					geo = params[0];					
					city = Util.getCityFromCache(context, name, geo, Util.FORCE_REFRESH_CACHE);
				}
				if(city == null) {
					geo = params[0];
					city = CityGrabber.getLocalCityData(homeActivity.getApplicationContext(), name, geo);
					if(city != null) {
						Util.saveCityInCache(context, city, geo);
					}
				}
				if (city == null) {
					city = CityGrabber.getCityData(homeActivity.getApplicationContext(), name, geo);
					Util.saveCityInCache(context, city, geo);					
				}
				// Published once, after every source has been tried; an exception before this
				// point skips it and is reported in onPostExecute.
				this.publishProgress(city);
			} catch(Exception exc) {
				this.exc = exc;
			}
		}

		return city;
	}

	@Override
	protected void onPostExecute(City result) {
		homeActivity.hideProgressBar();
		if(exc != null) {
			homeActivity.displayToastError(exc);
		}
	}

}
