/*
 * Fills the Locations tables on a background thread, then notifies Locations listeners on the UI
 * thread once loadRaw has returned.
 */
package com.selravo.salattimes.locations;

import android.content.Context;
import android.os.AsyncTask;

public class LoadLocationsTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public LoadLocationsTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Locations.loadRaw(context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Locations.notifyListeners();
	}

}
