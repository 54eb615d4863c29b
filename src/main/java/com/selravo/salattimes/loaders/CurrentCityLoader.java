/*
 * Finds the current City without any activity, for the notification, adhan or widget path chosen
 * by mode. The given location is mapped to a named GeoLocation, or the stored last known city is
 * used when it is null; then the cache, CityGrabber's local data and its remote data are tried,
 * with grabber results saved to the cache. onPostExecute hands the result, which may be null, to
 * the consumer for the mode.
 */
package com.selravo.salattimes.loaders;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.selravo.salattimes.grabbers.CityGrabber;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.services.NotifPrayersReceiver;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.widgets.SalatWidget;

public class CurrentCityLoader extends AsyncTask<Location, Void, City> {

	private Context context;
	/**
	 * Needed only for mode 3; setRemoteViews has to be called before execute so onPostExecute has
	 * views to fill and push.
	 */
	private RemoteViews remoteViews;
	private int mode;

	public CurrentCityLoader(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public void setRemoteViews(RemoteViews remoteViews) {
		this.remoteViews = remoteViews;
	}

	@Override
	protected City doInBackground(Location... params) {
		City city = null;
		GeoLocation geolocation = null;
		
		// The array must hold at least one element, which may be null.
		final Location location = params[0];
		
		if(location != null) {
			geolocation = CityGrabber.getCityFromLocation(context, location);
		} else {
			geolocation = Util.getLastKnownCity(context);
		}

		if(geolocation != null) {
			city = Util.getCityFromCache(context, geolocation.getLocationName(), geolocation);
			if(city == null) {
				city = CityGrabber.getLocalCityData(context, geolocation.getLocationName(), geolocation);
				if(city != null) {
					Util.saveCityInCache(context, city, geolocation);
				}
			}
			if(city == null) {
				city = CityGrabber.getCityData(context, geolocation.getLocationName(), geolocation);
				Util.saveCityInCache(context, city, geolocation);
			}
		}
		return city;
	}

	@Override
	protected void onPostExecute(City result) {
		// 1: notification, 2: adhan, 3: widget
		if(this.mode == 1) {
			NotifPrayersReceiver.manageNotifForCity(context, result);
		} else if (mode == 2) {
			NotifPrayersReceiver.manageAdhanForCity(context, result);
		} else if (mode == 3) {
			SalatWidget.updateWidget(context, remoteViews, result);
			AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, SalatWidget.class), remoteViews);
		}
	}
}
