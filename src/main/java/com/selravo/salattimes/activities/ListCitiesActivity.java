/*
 * Shows the user's saved cities in a list and lets the user add cities by typing or by picking an
 * autocomplete suggestion. Tapping a city opens it in HomeActivity, and long-pressing one removes
 * it through a confirmation dialog; an action-bar menu leads to other screens. Two lists hold the
 * rows: copyCities gathers cities from background CitiesLoader tasks and from direct additions,
 * and cities is the list CityAdapter draws, rebuilt from copyCities on each publish. Cities are
 * stored through Util's database helpers, and onResume reloads them, but a real reload starts only
 * when lastUpdate is judged out of date. A removal request passes from the long-press listener,
 * through the fields cityToRemove, countryToRemove and positionCityToRemove, to the dialog's
 * remove button.
 */
package com.selravo.salattimes.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.loaders.CitiesLoader;
import com.selravo.salattimes.locations.CityAutoCompleteAdapter;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilActionBar;
import com.selravo.salattimes.util.UtilTracking;
import com.selravo.salattimes.util.WaitAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements PublishActivity<City> so that each CitiesLoader, which is built with this activity,
 * can hand loaded cities and progress changes back to it.
 */
public class ListCitiesActivity extends SherlockListActivity implements PublishActivity<City> {

    /**
     * The same ID is passed to showDialog and matched in onCreateDialog and onPrepareDialog, so
     * the remove dialog is only built and filled when all three use this value.
     */
    public static final int DIALOG_REMOVE_CITY_ID = 313131;

    public static Integer REMOVE_CITY_DIALOG = 2;

    /**
     * Created once in onCreate and asked for a new ad after each display, so that a later call can
     * find one ready.
     */
    private InterstitialAd interstitialAd;

    /**
     * Bundle keys that carry the name and country of the city being removed from the long-press
     * listener to onPrepareDialog.
     */
    private static String CITY_TO_DELETE = "cityToDelete";
    private static String COUNTRY_TO_DELETE = "countryToDelete";

    private ProgressBar progressBar;
    private AutoCompleteTextView cityToAdd;
    private Button addCity;

    /**
     * The adapter reads cities, while copyCities collects every published or added city, and
     * publish replaces cities with a new copy of it. Removal deletes the same index from both
     * lists, so their order has to match.
     */
    private ArrayList<City> cities = new ArrayList<City>();
    private ArrayList<City> copyCities = new ArrayList<City>();
    private CityAdapter cityAdapter;
    /**
     * Start time of the last real reload begun by loadCities. It is null until the first one and
     * is not saved in onSaveInstanceState.
     */
    private Date lastUpdate;

    /**
     * Written by the long-press listener and read by the dialog's remove button; a
     * positionCityToRemove of -1 means no row is selected.
     */
    private String cityToRemove = null;
    private String countryToRemove = null;
    private int positionCityToRemove = -1;

    private BtnClickListener btnClickListener = new BtnClickListener();
    /**
     * Filled in onResume before loadCities runs, so rows drawn afterwards can look up the text
     * color.
     */
    private HashMap<String, String> mapColors;

    /**
     * Message view of the remove dialog, taken when the dialog is built and rewritten in
     * onPrepareDialog each time the dialog opens.
     */
    private TextView removeMsg;

    /**
     * Handles a pick from the autocomplete dropdown: the chosen suggestion's RawCity goes straight
     * to addRawCity, skipping the text parsing in addCity.
     */
    private AdapterView.OnItemClickListener cityClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
            CityAutoCompleteAdapter adapter = (CityAutoCompleteAdapter) av.getAdapter();
            RawCity rawCity = adapter.getRawCity(pos);
            if (rawCity != null) {
                addRawCity(rawCity);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for it to apply to the
        // views they create.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_cities);

        configureInterstitialAd();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title);

        setupViews();
    }

    private void configureInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_ad_unit));
        loadInterstitialAd(false);
    }

    /**
     * renew is passed on to UtilAds.init: the first load passes false, and the reload after an ad
     * has been shown passes true.
     */
    private void loadInterstitialAd(boolean renew) {
        UtilAds.init(getApplicationContext(), renew);
        AdRequest adRequest = new AdRequest();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Every call increments the UtilAds counter, even with show false. The ad appears only when
     * show is true, UtilAds allows it, the device is connected and an ad has finished loading;
     * after showing, the next ad is requested at once.
     */
    private void manageInterstitialAd(boolean show) {
        Context context = getApplicationContext();
        UtilAds.incCounter(context);
        if (UtilAds.mustBeDisplayed(context) && show && Util.isConnected(context) && interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.show();
            loadInterstitialAd(true);
        }
    }

    private void setupViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cityToAdd = (AutoCompleteTextView) findViewById(R.id.city_to_add);
        addCity = (Button) findViewById(R.id.add_city_btn);

        CityAutoCompleteAdapter adapter = new CityAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
        cityToAdd.setAdapter(adapter);
        cityToAdd.setOnItemClickListener(cityClickListener);

        addCity.setOnClickListener(btnClickListener);

        // A long press starts a removal and a short tap opens the city. The long-press handler
        // returns true, so the two never fire for the same press.
        getListView().setOnItemLongClickListener(new ListCitiesLongClickListener());
        getListView().setOnItemClickListener(new ListCitiesClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Colors are read again on every resume, so a change made in the preferences screen shows
        // when the user comes back.
        mapColors = Util.getColorsFromPreferences(getApplicationContext());

        loadCities();

        // analytics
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.world_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                Intent upIntent = new Intent(this, HomeActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            case R.id.refresh:
                loadCities();
                // The refresh item goes through the same freshness check as onResume, so a refresh
                // shortly after a load does not query again.
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.REFRESH_CITIES, 0l);
                break;
            case R.id.world:
                Intent toWorld = UtilActionBar.createListCitiesIntent(this);
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.LIST_CITIES, 0l);
                startActivity(toWorld);
                break;
            case R.id.qibla:
                Intent toQiblaActivity = UtilActionBar.createQiblaIntent(getApplicationContext());
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.QIBLA, 0l);
                startActivity(toQiblaActivity);
                break;
            case R.id.prefs:
                Intent toPrefsActivity = UtilActionBar.createPreferencesIntent(getApplicationContext());
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.PREFS, 0l);
                startActivity(toPrefsActivity);
                break;
            case R.id.help:
                Intent toHelpActivity = UtilActionBar.createHelpIntent(getApplicationContext());
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.HELP, 0l);
                startActivity(toHelpActivity);
                break;
            // The three store items open a market link for an app ID read from string resources.
            case R.id.delete_ad:
                String appId = getString(R.string.salattimespro_id);
                Util.launchMarketLink(getApplicationContext(), appId);
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.REMOVE_ADS, 0l);
                break;
            case R.id.names:
                appId = getString(R.string.names_id);
                Util.launchMarketLink(getApplicationContext(), appId);
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.LAUNCH_99_NAMES, 0l);
                break;
            case R.id.hadiths:
                appId = getString(R.string.hadiths_id);
                Util.launchMarketLink(getApplicationContext(), appId);
                EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.LAUNCH_HADITHS, 0l);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void addCity() {
        // The typed text is trimmed and capitalized. An empty result skips the add, but the
        // interstitial counter below still advances.
        String newCity = Util.capitalize(cityToAdd.getText().toString().trim());

        if (!"".equals(newCity)) {
            cityToAdd.setText("");

            RawCity rawCity = new RawCity();
            String criteria;

            if (newCity.contains(",")) {
                // Only the first two comma parts are used. For "Paris, France" the name is "Paris"
                // and the country is "France", and the criteria become "Paris, France". "Paris,"
                // gives an empty country.
                String[] parts = newCity.split(",", -1);
                rawCity.name = parts[0];
                rawCity.country = parts[1].trim();
                criteria = rawCity.name + ", " + rawCity.country;
            } else {
                rawCity.name = newCity;
                criteria = rawCity.name;
            }

            if (criteria != null) {
                // The criteria are looked up in Locations, and only a single match replaces the
                // parsed name and country. With zero or several matches the typed values are kept.
                ArrayList<RawCity> rawCities = Locations.getLocations(criteria);
                if (rawCities != null && rawCities.size() == 1) {
                    rawCity = rawCities.get(0);
                }
            }

            // The city is stored before its location is known, and a missing country is stored as
            // "".
            Util.addCityInDB(getApplicationContext(), rawCity.name, rawCity.country != null ? rawCity.country : "");
            // A complete match goes into the list at once through addRawCity, which writes to the
            // database again. Otherwise a CitiesLoader task for this activity is given the
            // RawCity.
            if (rawCity.isComplete()) {
                addRawCity(rawCity);
            } else loadCity(rawCity);

            // The event label is ADD_CITY followed by the text as the user typed it, capitalized.
            EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.BUTTON_CLICK, UtilTracking.ADD_CITY + newCity, 0l);
        }

        manageInterstitialAd(true);
    }

    @SuppressLint("NewApi")
    private void loadCities() {
        // With no saved cities, the progress bar is hidden and a toast is shown instead of
        // starting any task.
        ArrayList<RawCity> dbCities = Util.getCitiesFromDB(getApplicationContext());

        if (dbCities.size() > 0) {
            // A real reload clears copyCities first, so that publish rebuilds the list only from
            // new results. lastUpdate is set when loading starts, not when it ends.
            if (Util.isLastUpdateOutOfDate(lastUpdate)) {
                // clear results
                copyCities.clear();

                CitiesLoader citiesLoader = new CitiesLoader(this);
                // From Honeycomb on, plain execute runs AsyncTasks one after another on a single
                // thread, so the thread-pool executor is used to let this task run alongside
                // others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    citiesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dbCities.toArray(new RawCity[0]));
                else citiesLoader.execute(dbCities.toArray(new RawCity[0]));

                lastUpdate = new Date();
            } else {

                // When the data is still fresh, nothing is loaded; instead a WaitAsyncTask is
                // given the progress bar and Util.SIMULATE_RELOAD_DELAY.
                WaitAsyncTask waitTask = new WaitAsyncTask(progressBar, Util.SIMULATE_RELOAD_DELAY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else waitTask.execute();
            }
        } else {
            hideProgressBar();
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list_city), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("NewApi")
    private void loadCity(RawCity city) {
        // A null city is ignored; otherwise a loader is started for this one city alone, without
        // clearing copyCities.
        if (city != null) {
            CitiesLoader citiesLoader = new CitiesLoader(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                citiesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, city);
            else citiesLoader.execute(city);
        }
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Merges the results into copyCities, skipping any city it already contains by City.equals,
     * then sets cities to a new copy. For example, publishing A and B when copyCities holds A
     * leaves both lists as A, B.
     */
    @Override
    public void publish(City... publishedCities) {
        for (City city : publishedCities) {
            if (!copyCities.contains(city)) copyCities.add(city);
        }
        cities = new ArrayList<City>(copyCities);
        getCityAdapter().notifyDataSetChanged();
    }

    @Override
    public void error(Exception e) {

    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The adapter is created and attached on first use, so the list has no adapter until a city is
     * published or added.
     */
    public CityAdapter getCityAdapter() {
        if (cityAdapter == null) {
            cityAdapter = new CityAdapter();
            setListAdapter(cityAdapter);
        }
        return cityAdapter;
    }

    /**
     * The remove dialog is built only on its first showDialog call, since the platform keeps
     * dialogs made in onCreateDialog. The shared btnClickListener keeps a reference to it so that
     * its remove and cancel branches can close it.
     */
    private Dialog createRemoveCityDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.remove_city_dialog);
        dialog.setCanceledOnTouchOutside(true);
        // WRAP_CONTENT sizes the dialog's width to its layout.
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;

        removeMsg = (TextView) dialog.findViewById(R.id.remove_msg);
        Button removeBtn = (Button) dialog.findViewById(R.id.removeCity);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);

        btnClickListener.setDialog(dialog);
        removeBtn.setOnClickListener(btnClickListener);
        cancelBtn.setOnClickListener(btnClickListener);

        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_REMOVE_CITY_ID:
                dialog = createRemoveCityDialog();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // args come from the long-press listener. Util.CITY_VARIABLE in the message template is
        // replaced with the name, or with the name and the country when a country exists; for
        // example, "Paris" and "France" give "Paris, France".
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_REMOVE_CITY_ID) {
            String msg = args.getString(CITY_TO_DELETE);
            String country = args.getString(COUNTRY_TO_DELETE);
            if (country != null && !"".equals(country)) {
                msg += ", " + country;
            }
            removeMsg.setText(getString(R.string.remove_city).replace(Util.CITY_VARIABLE, msg));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the merged list saved below. cities and the adapter are only refreshed by the
        // next publish or add.
        copyCities = (ArrayList<City>) state.getSerializable(Util.LIST_CITIES_PARAM);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(Util.LIST_CITIES_PARAM, copyCities);
        super.onSaveInstanceState(outState);
    }

    /**
     * Duplicates are checked against cities only, and the city is written to the database even
     * when it is already listed. Daylight saving is used when the DST preference is "auto" or "1".
     */
    private void addRawCity(RawCity rawCity) {
        if (rawCity != null) {
            Util.addCityInDB(getApplicationContext(), rawCity.name, rawCity.country);
            cityToAdd.setText("");

            String dst = Util.getPreferenceValue(Util.DST, Util.DST_DEFAULT, getApplicationContext());
            City city = City.fromRawCity(rawCity, "auto".equals(dst) || "1".equals(dst));

            if (!cities.contains(city)) {
                copyCities.add(city);
                cities.add(city);
                getCityAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * One instance handles the add button in the layout and both dialog buttons, which it tells
     * apart by view ID.
     */
    protected class BtnClickListener implements View.OnClickListener {

        private Dialog dialog;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_city_btn:
                    addCity();
                    break;

                case R.id.removeCity:
                    if (dialog != null) {
                        // Removes the city from the database, then removes the same index from
                        // both lists, then redraws. The dialog closes whether or not a city was
                        // selected.
                        if (cityToRemove != null && positionCityToRemove != -1) {
                            Util.removeCityInDB(getApplicationContext(), cityToRemove, countryToRemove);
                            cities.remove(positionCityToRemove);
                            copyCities.remove(positionCityToRemove);
                            getCityAdapter().notifyDataSetChanged();
                        }
                        dialog.cancel();
                    }
                    break;

                case R.id.cancel:
                    if (dialog != null) dialog.cancel();
                    break;

                default:
                    break;
            }
        }
    }

    private class CityAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CityAdapter() {
            this.inflater = getLayoutInflater();
        }

        /**
         * Returning false makes the list ask isEnabled for each row; the inherited isEnabled
         * enables every row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public City getItem(int position) {
            // Positions past the end give null, which getView skips, leaving the row as it was
            // inflated or recycled.
            return position < cities.size() ? cities.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions get -1 instead of throwing.
            return position < cities.size() ? cities.get(position).getId() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Recycled rows are reused and only their text and color are reset below.
            if (row == null) {
                row = inflater.inflate(R.layout.row, parent, false);
            }

            City currentCity = getItem(position);

            if (currentCity != null) {
                TextView city = (TextView) row.findViewById(R.id.city);

                String val = currentCity.getName();
                String country = currentCity.getCountry();
                if (country != null && !"".equals(country)) {
                    val += ", " + country;
                }

                city.setText(val);

                // Color.parseColor throws when it can't read the string, so the stored text color
                // has to be present and a valid color string.
                String textColor = mapColors.get(Util.TEXT_COLOR_KEY);
                city.setTextColor(Color.parseColor(textColor));
            }

            return row;
        }
    }

    private class ListCitiesClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
            // Only a city with coordinates opens HomeActivity, with the City as an extra; tapping
            // one without coordinates does nothing.
            City city = cities.get(pos);
            if (city.isLatAndLongPresent()) {
                Intent toHomeActivity = new Intent(getApplicationContext(), HomeActivity.class);
                toHomeActivity.putExtra(Util.CITY_PARAM, city);
                startActivity(toHomeActivity);
            }
        }
    }

    private class ListCitiesLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
            // The row index, name and country are kept for the remove button and are also passed
            // as dialog arguments for the message.
            City city = cities.get(pos);
            positionCityToRemove = pos;
            cityToRemove = city.getName();
            // A city found by name has no country; addCity stored it with "".
            countryToRemove = city.getCountry() != null ? city.getCountry() : "";

            Bundle args = new Bundle();
            args.putString(CITY_TO_DELETE, cityToRemove);
            args.putString(COUNTRY_TO_DELETE, countryToRemove);
            showDialog(DIALOG_REMOVE_CITY_ID, args);

            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    }
}
