/*
 * Lets the user pick a country and then a city in it, and hands the chosen RawCity back to the
 * calling screen as a RESULT_OK extra under HomeActivity.RAW_CITY_KEY. One list view switches
 * between a country ArrayAdapter and a city adapter, and the mode field decides which list the
 * item clicks, the filter text and the Up and refresh menu items act on. Typing in the filter
 * field queries Locations again, using the capitalized text as a prefix. If Locations is still
 * loading at creation, a progress dialog stays up and the activity listens until onEnd fills in
 * the countries.
 */
package com.selravo.salattimes.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilTracking;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseCityActivity extends SherlockListActivity implements Locations.LoadingListener {

	/**
	 * Read by the click listener, completeSearch, manageTitle and the menu handler; only
	 * loadCitiesForCountry sets it to 1 and only loadCountries sets it back to 0.
	 */
	private int mode = 0; // 0 : no country chosen, 1 : country chosen
	private EditText filterTv;
	private String country;
	
	/**
	 * These lists are replaced, not changed in place, and the click listener indexes these fields,
	 * so each must stay the same list that the adapter on screen is showing.
	 */
	private ArrayList<String> listCountries = new ArrayList<String>(); 
	private ArrayList<RawCity> listCities = new ArrayList<RawCity>();
	
	private ArrayAdapter<String> countriesAdapter;
	private RawCityAdapter rawCityAdapter;
	private InterstitialAd interstitialAd;
	private ProgressDialog progressDialog;
	private HashMap<String, String> mapColors;
	
	/**
	 * pos indexes the current field list; filtering replaces the list and its adapter together, so
	 * a position in a filtered view still maps to the right entry.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
			if (mode == 0) {
				String country = listCountries.get(pos);
				loadCitiesForCountry(country);
			} else {
				RawCity rawCity = listCities.get(pos);
				goToCity(rawCity);
			}
		}
	};
	
	private TextWatcher searchTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {
			completeSearch(s.toString());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city);

        configureInterstitialAd();
        
        getSupportActionBar().setHomeButtonEnabled(true);
		
		manageTitle();
		configureFilterTv();
		
		// While loading, listCountries stays the initial empty list, so the adapter built below
		// shows nothing until onEnd builds a new one.
		if (Locations.isLoading()) {
			manageLocationsLoading();
		} else {
			listCountries = Locations.getCountries();
		}
		
		countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listCountries);
		rawCityAdapter = new RawCityAdapter();
		
		getListView().setAdapter(countriesAdapter);
		getListView().setOnItemClickListener(itemClickListener);
	}
	
	private void configureInterstitialAd() {
    	interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_ad_unit));
 		loadInterstitialAd(false);
    }
	
	private void loadInterstitialAd(boolean renew) {
    	UtilAds.init(getApplicationContext(), renew);
 		AdRequest adRequest = new AdRequest();
 		interstitialAd.loadAd(adRequest);
    }
	
	private void manageInterstitialAd() {
		manageInterstitialAd(true);
	}
	
	/**
	 * The counter goes up on every call, even when show is false; an ad appears only if UtilAds
	 * allows it, the device is connected and the ad has finished loading, and each shown ad is
	 * followed by a new request with renew set to true.
	 */
	private void manageInterstitialAd(boolean show) {
		Context context = getApplicationContext();
		UtilAds.incCounter(context);
		if (UtilAds.mustBeDisplayed(context) && show) { // If mustBeDisplayed return true, we display ad
        	if (Util.isConnected(context)) {
	        	if (interstitialAd != null) {
	            	if (interstitialAd.isReady()) {
	            		interstitialAd.show();
	            		loadInterstitialAd(true);
	            	}
	            }
        	}
        }
	}

	private void configureFilterTv() {
		filterTv = (EditText) findViewById(R.id.filterTv);

		// OR-ing the flags keeps the input type the layout already set, while turning off
		// suggestions and marking the field as a filter.
		filterTv.setInputType(filterTv.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		filterTv.addTextChangedListener(searchTextWatcher);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapColors = Util.getColorsFromPreferences(getApplicationContext());
		EasyTracker.getInstance().setContext(this);
	}
	
	@Override
	protected void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  // A screen left while the cities load is not told when they end.
	  Locations.removeListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getSupportMenuInflater().inflate(R.menu.choose_menu, menu);
	  return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Every menu selection, Up included, counts toward the interstitial before it is handled, and
	 * the method always returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		manageInterstitialAd();
		switch (item.getItemId()) {
			case android.R.id.home:
				// In city mode, Up goes back to the country list instead of leaving the screen.
				if (mode == 0) {
					Intent upIntent = new Intent(this, HomeActivity.class);
			        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			           TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
			           finish();
			        } else {
			            NavUtils.navigateUpTo(this, upIntent);
			        }
				} else {
					loadCountries();
				}
				break;
			case R.id.refresh:
				if (mode == 0) {
					// Refresh in country mode reloads the full list even if the filter field still
					// holds text.
					listCountries = Locations.getCountries();
					countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listCountries);
					loadCountries();
				} else {
					loadCitiesForCountry(country);
				}	
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.REFRESH_CHOOSE, 0L);
				break;
		}
	
		return true;
	}
	
	private void manageTitle() {
		String title = getString(R.string.countries);
		if (mode == 1) {
			title = country;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);
	}
	
	/**
	 * A null country does nothing. Clearing the filter text below fires the watcher while mode is
	 * already 1, so completeSearch("") fetches the full city list a second time.
	 */
	private void loadCitiesForCountry(String country) {
		if (country != null) {
			this.country = country;
			listCities = Locations.getCities(country);
			mode = 1;
			manageTitle();
			getListView().setAdapter(rawCityAdapter);
			filterTv.setText("");
			manageInterstitialAd(true);
			
			EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.CHOOSE_COUNTRY + country, 0L);
		}
	}
	
	private void loadCountries() {
		country = null;
		mode = 0;
		manageTitle();
		// This may be a filtered adapter made by completeSearch, which matches listCountries
		// because the two are always replaced together.
		getListView().setAdapter(countriesAdapter);
	}
	
	private void goToCity(RawCity rawCity) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(HomeActivity.RAW_CITY_KEY, rawCity);
		setResult(RESULT_OK, returnIntent);
	    finish();
	}
	
	private void completeSearch(String val) {
		if (val != null) {
			if (mode == 0) {
				if (val.length() > 0) {
					// The typed text goes through Util.capitalize first, so the lookup uses its
					// result, not the raw input.
					String prefix = Util.capitalize(val);
					listCountries = Locations.getCountries(prefix);
				} else {
					listCountries = Locations.getCountries();
				}
				countriesAdapter = new ArrayAdapter<String>(ChooseCityActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listCountries);
				getListView().setAdapter(countriesAdapter);
			}
			if (mode == 1) {
				if (val.length() > 0) {
					String prefix = Util.capitalize(val);
					listCities = Locations.getCities(country, prefix);
				} else {
					listCities = Locations.getCities(country);
				}
				// The city adapter reads the listCities field on each call, so a notification is
				// enough here; the country adapter keeps its own list, which is why a new one is
				// built above.
				rawCityAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void manageLocationsLoading() {
		showProgressDialog();
		Locations.addListener(this);
	}
	
	/**
	 * Called by Locations when loading ends. The activity unregisters so it is not called again,
	 * builds the country adapter from the loaded data, and switches to country mode.
	 */
	public void onEnd() {
		hideProgressDialog();
		Locations.removeListener(this);
		listCountries = Locations.getCountries();
		countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, listCountries);
		
		loadCountries();
	}
	
	public void showProgressDialog() {
	    if (progressDialog == null) {
	        // The dialog is indeterminate and cancelable, but its cancel listener does nothing, so
	        // cancelling only closes it while the activity stays registered for onEnd.
	        progressDialog = ProgressDialog.show(this, getString(R.string.locations_loading), getString(R.string.locations_loading_msg), true, true, 
	        		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {}
			});
	    }
	}

	public void hideProgressDialog() {
	    if (progressDialog != null) {
	        // Errors from dismiss are ignored, and the field is cleared in finally so the next
	        // showProgressDialog creates a new dialog.
	        try {
	        	progressDialog.dismiss();
	        }  catch (Exception e) {
	        } finally{
	        	progressDialog = null;
	        }
	    }
	}
	
	private class RawCityAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			return listCities.size();
		}

		@Override
		public RawCity getItem(int position) {
			// Gives null past the end of the list, and getView then returns the recycled row
			// unchanged.
			return position < listCities.size() ? listCities.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
		    if (row == null) {
		        row = inflater.inflate(R.layout.row_choose, parent, false);
		    }

		    RawCity currentCity = getItem(position);
		    if (currentCity != null) {
		    	TextView city = (TextView) row.findViewById(R.id.city);
			    city.setText(currentCity.name);
			    // mapColors is loaded in onResume, before any row is drawn, and its text-color
			    // string is parsed with Color.parseColor.
			    String textColor = mapColors.get(Util.TEXT_COLOR_KEY);
			    city.setTextColor(Color.parseColor(textColor));
		    }
		    
		    return row;
		}
		
	}
}
