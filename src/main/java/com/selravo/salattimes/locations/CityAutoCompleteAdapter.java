/*
 * Filtering looks the cities up off the main thread, and publishResults swaps both the visible
 * rows and rawCities, so row i and getRawCity(i) name the same city.
 */
package com.selravo.salattimes.locations;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.selravo.salattimes.util.Util;

import java.util.ArrayList;

/**
 * Suggests bundled cities whose "name, country" starts with the typed text; each row reads
 * "Name, Country".
 */
public class CityAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private ArrayList<RawCity> rawCities = new ArrayList<RawCity>();

	public CityAutoCompleteAdapter(Context context, int layout) {
		super(context, layout);
	}

	public RawCity getRawCity(int position) {
		// Any position outside the current suggestions gives null.
		return position >= 0 && position < rawCities.size() ? rawCities.get(position) : null;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint leaves values null, which publishResults turns into an empty
				// list and no rows.
				if (constraint != null) {
					// The typed text goes through Util.capitalize before the lookup.
					ArrayList<RawCity> found = Locations.getLocations(Util.capitalize(constraint.toString()));
					results.values = found;
					results.count = found.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				// Replaced together with the rows cleared above, never merged with the old list.
				rawCities = results.values != null ? (ArrayList<RawCity>) results.values : new ArrayList<RawCity>();
				for (RawCity rawCity : rawCities) {
					add(rawCity.name + ", " + rawCity.country);
				}
				notifyDataSetChanged();
			}
		};
	}
}
