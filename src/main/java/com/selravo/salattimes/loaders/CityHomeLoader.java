/*
 * Turns a device Location into a City on a background thread: CityGrabber maps it to a named
 * GeoLocation, then the cache, CityGrabber's local data and its remote data are tried in turn. The
 * city is shown through HomeActivity and written to the cache, and the GeoLocation is stored as
 * the last known city, which CurrentCityLoader falls back on when it gets no location.
 */
package com.selravo.salattimes.loaders;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.grabbers.CityGrabber;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.util.Util;

public class CityHomeLoader extends AsyncTask<Location, City, City> {

	private HomeActivity homeActivity;
	private Exception exc;

	public CityHomeLoader(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	@Override
	protected void onPreExecute() {
		homeActivity.showProgressDialog();		
	}

	@Override
	protected void onProgressUpdate(City... values) {
		super.onProgressUpdate(values);
		homeActivity.displayCity(values[0]);
	}

	@Override
	protected City doInBackground(Location... params) {
		City city = null;

		if(params.length > 0) {
			Context context = homeActivity.getApplicationContext();
			try {
				Location location = params[0];
				// A null result skips everything, so nothing is published and the returned city is
				// null.
				GeoLocation cityLocation = CityGrabber.getCityFromLocation(context, location);
				if(cityLocation != null) {
					city = Util.getCityFromCache(context, cityLocation.getLocationName(), cityLocation);
					if(city == null) {
						city = CityGrabber.getLocalCityData(context, cityLocation.getLocationName(), cityLocation);
					}
					if(city == null) {
						city = CityGrabber.getCityData(context, cityLocation.getLocationName(), cityLocation);
					}
					this.publishProgress(city);
					Util.saveCityInCache(context, city, cityLocation);
					Util.storeLastKnownCity(context, cityLocation);
				}
			} catch(Exception exc) {
				this.exc = exc;
			}

		}

		return city;
	}

	@Override
	protected void onPostExecute(City result) {
		homeActivity.hideProgressDialog();
		if(exc != null) {
			// Exceptions are shown as a toast after the progress dialog closes.
			homeActivity.displayToastError(exc);
		}
	}

}
