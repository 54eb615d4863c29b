/*
 * Main screen that shows the six daily prayer times for one city and lets the user change that
 * city, the date shown and the location used. On resume it picks a source in order: a city already
 * held or passed in the intent, a reload by name when that city is out of date, the stored last
 * known location, and finally the device's last known position. Loaders report back through
 * publish, and every path ends in displayCity, which reads the colors in mapColors, so
 * applyColorsFromPrefs or onActivityResult must fill that map first. A GPS refresh is limited by a
 * 15-second Timer, and the first of the fix or the timeout cancels the other. Action bar list
 * navigation switches between today, month and a chosen day, then sets the selection back to the
 * last entry.
 */
package com.selravo.salattimes.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.adapters.NavigationListAdapter;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.arabicfont.ArabicUtilities;
import com.selravo.salattimes.components.SalatDatePicker;
import com.selravo.salattimes.loaders.CitiesLoader;
import com.selravo.salattimes.loaders.CityHomeLoader;
import com.selravo.salattimes.loaders.CityLoader;
import com.selravo.salattimes.locations.Locations;
import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.model.GeoLocation;
import com.selravo.salattimes.services.NotifPrayersReceiver;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilActionBar;
import com.selravo.salattimes.util.UtilInfos;
import com.selravo.salattimes.util.UtilTracking;
import com.selravo.salattimes.util.WaitAsyncTask;

import fi.joensuu.joyds1.calendar.IslamicCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends SherlockActivity implements PublishActivity<City> {
	
	/**
	 * Request code for ChooseCityActivity, used by the city layout click and goToChooseCity, and
	 * checked in onActivityResult.
	 */
	public static final int CHOOSE_CITY_CODE = 191919;
	
	/**
	 * Dialog id for the adhan sound control; onCreateDialog also keeps the created dialog in
	 * adhanDialog so the stop button can cancel it.
	 */
	public static final int DIALOG_ADHAN_ID = 658457; 
	
	public static final int DIALOG_DATE_ID = 474949;
	
	public static final String RAW_CITY_KEY = "rawCity";
	
	/**
	 * One icon per navigation entry, matched by index with NAV_LIST_TXTS; -1 means no icon and
	 * becomes a null drawable in configureNavigationList.
	 */
	public static final int[] NAV_LIST_ICONS = { R.drawable.ic_menu_today, R.drawable.ic_menu_month, R.drawable.ic_menu_day, -1 };
	
	/**
	 * Labels for today, month, day and choose; the last entry is the one the listener selects
	 * again after each other choice.
	 */
	public static final int[] NAV_LIST_TXTS = { R.string.today, R.string.month, R.string.day, R.string.choose };
	
	// 15 seconds before timeout triggered
	private static final long LOCATION_UPDATE_LIMIT = 15000;
	
	/**
	 * Static, so every instance of the activity shares it; while true, a second list of
	 * GPS-matched cities is not opened, and the dialog's dismiss listener sets it back to false.
	 */
	private static boolean IS_GPS_DIALOG_SHOWN = false;
	
	/**
	 * Index 0 is the date layout and index 1 is the prayers layout; displayCity makes both visible
	 * and manageSmallScreens changes the margins of index 1.
	 */
	private View[] layouts = new View[2];
	
	/**
	 * This array and the other six-entry prayer arrays use the same index order: fajr, sunrise,
	 * dhuhr, asr, maghrib, isha. That order matches the list returned by Util.getPrayerTimes.
	 */
	private TextView[] prayers = new TextView[6];

	private TextView[] prayersLbl = new TextView[6];

	private View[] prayersLayouts = new View[6];
	
	private int[] prayersLayoutsIds = new int[] {
		R.id.fajrLayout, R.id.sunriseLayout, R.id.dhuhrLayout, R.id.asrLayout, R.id.maghribLayout, R.id.ishaLayout
	};	
	
	private int[] prayersSoundsIds = new int[] {
		R.id.fajrSound, R.id.sunriseSound, R.id.dhuhrSound, R.id.asrSound, R.id.maghribSound, R.id.ishaSound
	};
	
	private View[] prayersSounds = new View[6];
	
	private LocationManager locationManager;
	
	private LocationListener prayTimesLocationListener = new PrayTimesLocationListener();
	
	private TextView date;
	
	private TextView cityTxt;
	
	/**
	 * Views that applyColorsFromPrefs paints with the main text color: every prayer time, every
	 * label and the city name.
	 */
	private ArrayList<TextView> mainTextColors = new ArrayList<TextView>();
	
	/**
	 * Views painted with the secondary text color; only the date is added.
	 */
	private ArrayList<TextView> secondTextColors = new ArrayList<TextView>();
	
	/**
	 * Color strings keyed by the Util color keys; displayCity parses them, so a null map there
	 * fails.
	 */
	private HashMap<String, String> mapColors;
    
	private NavigationListAdapter navAdapter;
	
	private View cityLayout;
	
	/**
	 * City shown for today; a date picked in the dialog is displayed with store false, so this
	 * field keeps its own date for refreshes, the month view and sharing.
	 */
	private City city;
	
	private int[] prayersId = new int[] {
		R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib, R.id.isha
	};
	
	private int[] prayersLblId = new int[] {
		R.id.fajrLbl, R.id.sunriseLbl, R.id.dhuhrLbl, R.id.asrLbl, R.id.maghribLbl, R.id.ishaLbl
	};
	
    private ProgressBar progressBar;

    private ProgressDialog progressDialog;
	
	/**
	 * Index of the prayer last drawn in the next-prayer color, or -1; applyColorsFromPrefs paints
	 * that view again after resetting all colors.
	 */
	private int idNextPrayer = -1;
	
	private Timer timerForLocation;
	
	private TimerTask timerTaskForLocation;	
	
	/**
	 * mYear, mMonth and mDay feed the date dialog; mMonth is zero-based like Calendar.MONTH.
	 */
	private int mYear;
	
	private int mMonth;
	
	private int mDay;
	
	private Criteria providerCriteria;
	
	/**
	 * Read from the launch intent in onCreate and cleared by manageAdhanDialog, so the adhan
	 * dialog opens at most once for each launch.
	 */
	private boolean adhanInProgress = false;
	
	private InterstitialAd interstitialAd;

	/**
	 * Lets the first selection of position 0 only record itself, without forcing a city reload.
	 */
	private boolean hasBeenSelected;
	
	private Dialog adhanDialog;
	
	/**
	 * A click on the city layout opens ChooseCityActivity and returns before the ad counter. A
	 * click on a prayer row opens NotificationActivity with that prayer's name string.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Stays -1 for an unmatched view id; the ad counter is still increased, but no
			// activity starts.
			int prayerId = -1;
			
			switch(view.getId()) {
				case R.id.cityLayout :
					Intent toChooseCity = new Intent(getApplicationContext(), ChooseCityActivity.class);
					startActivityForResult(toChooseCity, CHOOSE_CITY_CODE);
					return;
				case R.id.fajrLayout : prayerId = R.string.fajr;
					break;
				case R.id.sunriseLayout : prayerId = R.string.sunrise;
					break;
				case R.id.dhuhrLayout : prayerId = R.string.dhuhr;
					break;
				case R.id.asrLayout : prayerId = R.string.asr;
					break;
				case R.id.maghribLayout : prayerId = R.string.maghrib;
					break;
				case R.id.ishaLayout : prayerId = R.string.isha;
					break;					
			}
			
			UtilAds.incCounter(getApplicationContext());
			
			if (prayerId != -1) {
				Intent toNotifActivity = new Intent(getApplicationContext(), NotificationActivity.class);
				toNotifActivity.putExtra(Util.PRAYER_PARAM, getString(prayerId));
				
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.BUTTON_CLICK, UtilTracking.SET_NOTIF, 0L);
				
				startActivity(toNotifActivity);
			}
		}
	};
	
	/**
	 * Position 0 reloads the stored city (after the first time), 1 opens the month view and 2
	 * opens the date dialog when a city exists. Any other position matches no case.
	 */
	private ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
		
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			switch (itemPosition) {
				case 0 :
					if (hasBeenSelected) {
						refreshCity(true);
						EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.BUTTON_CLICK, UtilTracking.TODAY_VIEW, 0L);
					}
					
					hasBeenSelected = true;
					
					manageInterstitialAd();
					break;
				case 1 : 
					goToMonthView();
					EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.BUTTON_CLICK, UtilTracking.MONTH_VIEW, 0L);
					break;
				case 2 : 
					if (city != null) {
						showDialog(DIALOG_DATE_ID);
						EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.BUTTON_CLICK, UtilTracking.DATE_VIEW, 0L);
					}
					else
						Toast.makeText(getApplicationContext(), R.string.pick_date_error, Toast.LENGTH_SHORT).show();
					
					manageInterstitialAd();
					break;
			}				
			 			    
		    // After any entry except the last, the chosen position goes to the adapter and the
		    // last entry is selected again. Choosing the same entry again is then a new selection
		    // that calls this listener. The last entry matches no case and skips this block.
		    int navigationItemCount = getSupportActionBar().getNavigationItemCount();
		    
		    if (itemPosition != navigationItemCount-1) {
		    	navAdapter.setInternalPosition(itemPosition);
			    getSupportActionBar().setSelectedNavigationItem(navigationItemCount-1);
		    }
		    
		    return true;
		}
	};
	
	/**
	 * Starts from Calendar.getInstance(), so the picked day keeps the current time of day. For
	 * example, picking 3 March at 14:20 gives 3 March 14:20. A copy of the stored city with that
	 * date is shown but not stored. The dialog opens only when city is non-null, and that is what
	 * this code depends on.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, mYear);
                    c.set(Calendar.MONTH, mMonth);
                    c.set(Calendar.DAY_OF_MONTH, mDay);
                    
                    Date date = c.getTime();
                    
                    City cityNewDate = city.copyWithNewDate(date);
                    
                    displayCity(cityNewDate, false);
                }
            };
	
	/**
	 * Stops the adhan sound through NotifPrayersReceiver and closes the sound dialog if it was
	 * created.
	 */
	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NotifPrayersReceiver.stopMediaPlayer();
			
			if (adhanDialog != null)
				adhanDialog.cancel();			
		}
	};
	
	/**
	 * The theme is set before super.onCreate so that it applies to the layout. Views and the
	 * location manager are ready before onResume uses them, and hasBeenSelected is false before
	 * list navigation is installed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		configureInterstitialAd();
		
		getSupportActionBar().setHomeButtonEnabled(true);

		hasBeenSelected = false;
		
		configureNavigationList();
		setupViews();		
		installLocationManager();
		
		adhanInProgress = getIntent().getBooleanExtra(Util.ADHAN_PARAM, false);
	}
	
	/**
	 * A city held in the field or passed in the intent wins over location. If it is current and no
	 * forced refresh is set, it is shown at once. Otherwise it is reloaded by name, or the user is
	 * sent to choose a city when offline. With no city, the stored last known location or the
	 * device's last fix is used.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs first so a playing adhan gets its stop dialog before the screen loads.
		manageAdhanDialog();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initDisplay();
		
		// Resets the city text size before manageSmallScreens and displayCity may change it again.
		if (cityTxt != null)
			cityTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Util.DEFAULT_CITY_SIZE_DPI);
		
		manageSmallScreens();
		
		// Must come before displayCity, which parses the colors loaded here.
		applyColorsFromPrefs();	
		manageSoundsImages();

		if (city == null)
			city = (City) getIntent().getSerializableExtra(Util.CITY_PARAM);
		
		if (city != null && !city.isOutOfDate() && !Util.FORCE_REFRESH_CACHE) {
			hideProgressBar();
			displayCity(city);
		}	
		else if (city != null && (Util.FORCE_REFRESH_CACHE || city.isOutOfDate())) {
			if (Util.isConnected(getApplicationContext())) {
				// Only the name is carried into the RawCity handed to CitiesLoader.
				RawCity rawCity = new RawCity();
				rawCity.name = city.getName();
				CitiesLoader citiesLoader = new CitiesLoader(this);
				
				// From Honeycomb on, execute() runs tasks one after another, so the thread pool
				// executor is used to run this loader beside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					citiesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rawCity);
				else
					citiesLoader.execute(rawCity);				
			}
			else
				goToChooseCity(R.string.no_network);
		}
		else {
			GeoLocation geoLocation = Util.getLastKnownCity(getApplicationContext());
			
			if (geoLocation != null && geoLocation.isLatAndLongPresent()) {
				refreshCurrentCity();
			}
			else {
				loadLocationFromLastKnown();
			}	
		}
		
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
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Counts every menu click toward the interstitial, including items passed to super.
		UtilAds.incCounter(getApplicationContext());
		
		switch (item.getItemId()) {
			case R.id.city : 
				// Without force, this reloads only an out-of-date city; otherwise it just runs the
				// wait task on the progress bar.
				refreshCity();
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.REFRESH_CITY, 0L);
				break;
			case R.id.world : 				
	            Intent toWorld = UtilActionBar.createListCitiesIntent(this);
	            EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.LIST_CITIES, 0L);
	            startActivity(toWorld);			 
				break;
			case R.id.location : 
				refreshPosition();
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.REFRESH_POSITION, 0L);
				break;
			case R.id.qibla : 
				Intent toQiblaActivity = UtilActionBar.createQiblaIntent(getApplicationContext());
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.QIBLA, 0L);
				startActivity(toQiblaActivity);
				break;				
			case R.id.website : 
				UtilInfos.launchUrl(getApplicationContext(), getString(R.string.website_url));
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, "website", 0L);
				break;
			case R.id.share : 
				sharePrayers();
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.SHARE, 0L);
				break;
			case R.id.settings : 
				Intent toSettingsActivity = UtilActionBar.createSettingsIntent(getApplicationContext());
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.SETTINGS, 0L);
				startActivity(toSettingsActivity);
				break;
			case R.id.prefs : 				
				Intent toPrefsActivity = UtilActionBar.createPreferencesIntent(getApplicationContext());
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.PREFS, 0L);
				startActivity(toPrefsActivity);
				break;	
			case R.id.help : 				
				Intent toHelpActivity = UtilActionBar.createHelpIntent(getApplicationContext());
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.HELP, 0L);
				startActivity(toHelpActivity);
				break;				
			default :
				return super.onOptionsItemSelected(item);			
		}
		
		return true;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for the choose-city request is handled. Colors are reloaded
		// here because this callback runs before onResume, and displayRawCity goes on to
		// displayCity, which needs mapColors.
		if (requestCode == CHOOSE_CITY_CODE && resultCode == SherlockActivity.RESULT_OK) {
			mapColors = Util.getColorsFromPreferences(getApplicationContext());
			RawCity rawCity = (RawCity) data.getSerializableExtra(RAW_CITY_KEY);
			displayRawCity(rawCity);
		}
	}
	
    /**
     * Creates the interstitial with the ad unit from resources and requests the first ad.
     */
    private void configureInterstitialAd() {
		interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_ad_unit));
		loadInterstitialAd(false);
	}	

	/**
	 * Passes renew to UtilAds.init before each ad request; it is true only after an ad has been
	 * shown.
	 */
	private void loadInterstitialAd(boolean renew) {
		UtilAds.init(getApplicationContext(), renew);
		
		AdRequest adRequest = new AdRequest();
		interstitialAd.loadAd(adRequest);
	}
	
	private void manageInterstitialAd() {
		manageInterstitialAd(true);
	}
	
	/**
	 * Always increases the counter. The ad is shown only when UtilAds says so, show is true, the
	 * device is online and an ad has loaded, and the next ad is requested right after showing.
	 */
	private void manageInterstitialAd(boolean show) {
		Context context = getApplicationContext();
		UtilAds.incCounter(context);
		
		if (UtilAds.mustBeDisplayed(context) && show && Util.isConnected(context)) {
			if (interstitialAd != null && interstitialAd.isReady()) {
				interstitialAd.show();
				loadInterstitialAd(true);
			}
		}
	}
	
	/**
	 * Builds matched arrays of drawables and strings for the adapter, hides the title and switches
	 * the action bar to list navigation with navigationListener.
	 */
	private void configureNavigationList() { 
		Context context = getSupportActionBar().getThemedContext(); 
		
		Drawable[] drawables = new Drawable[NAV_LIST_ICONS.length];
		
		for (int i = 0; i < NAV_LIST_ICONS.length; i++) {
			int id = NAV_LIST_ICONS[i];
			if (id != -1)
				drawables[i] = getResources().getDrawable(id);
			else
				drawables[i] = null;
		}
		
		String[] txts = new String[NAV_LIST_TXTS.length]; 
		
		for (int i = 0; i < NAV_LIST_TXTS.length; i++) {
			txts[i] = getString(NAV_LIST_TXTS[i]);
		} 
		
		navAdapter = new NavigationListAdapter(context, drawables, txts); 
		
		getSupportActionBar().setDisplayShowTitleEnabled(false); 
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); 
		getSupportActionBar().setListNavigationCallbacks(navAdapter, navigationListener); 
	} 
			
	/**
	 * The check uses the display height in pixels; below 640 the city, date and prayer texts
	 * shrink, the date moves down 30 dp and the prayers block gets 30 dp sides and a 150 dp top
	 * margin.
	 */
	private void manageSmallScreens() {
		Display display = getWindowManager().getDefaultDisplay(); 

		if (display.getHeight() < 640) {
			cityTxt.setTextSize(Util.dpiToPixels(this, 16));
			date.setTextSize(Util.dpiToPixels(this, 12));
		
			for (int i = 0; i < prayersId.length; i++) {
				prayers[i].setTextSize(Util.dpiToPixels(this, 12));
				prayersLbl[i].setTextSize(Util.dpiToPixels(this, 12));
			}
			
	        MarginLayoutParams layoutParams = (MarginLayoutParams) date.getLayoutParams();
	        layoutParams.setMargins(0, (int) Util.dpiToPixels(this, 30), 0, 0);
	        
	        MarginLayoutParams prayersLayoutParams = (MarginLayoutParams) layouts[1].getLayoutParams();
	        prayersLayoutParams.setMargins((int) Util.dpiToPixels(this, 30), (int) Util.dpiToPixels(this, 150), (int) Util.dpiToPixels(this, 30), 0);	        
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Stops location updates so the listener does not run while the activity is paused.
		removeLocationManager();
	}	
	
    /**
     * Called by showDialog once for each id; later calls reuse the dialog, which is why the adhan
     * dialog is kept in a field.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_DATE_ID:
            dialog = createDateDialog();
            break;
        case DIALOG_ADHAN_ID:
        	dialog = createAdhanDialog();
        	adhanDialog = dialog;
        	break;
        default:
            dialog = null;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        
        // Dates are reset on every showing, so a reused date dialog always opens on today instead
        // of the last choice.
        if (id == DIALOG_DATE_ID) {
        	initCurrentDate();
        	DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
        	datePickerDialog.updateDate(mYear, mMonth, mDay);
        }
    }
    	
    /**
     * Fills the index-aligned view arrays, registers each view in its color list and attaches
     * clickListener to the city layout and to each prayer row.
     */
    private void setupViews() {
    	cityLayout = findViewById(R.id.cityLayout);
    	cityLayout.setOnClickListener(clickListener);
    	
        cityTxt = (TextView) findViewById(R.id.city);
    	date = (TextView) findViewById(R.id.date);
    	
    	for (int i = 0; i < prayersId.length; i++) {
    		prayers[i] = (TextView) findViewById(prayersId[i]);
    		mainTextColors.add(prayers[i]);
    		
    		prayersLbl[i] = (TextView) findViewById(prayersLblId[i]);
    		mainTextColors.add(prayersLbl[i]);
    	}

        progressBar = (ProgressBar) findViewById(R.id.progressBar);    	
    	
    	layouts[0] = findViewById(R.id.dateLayout);
    	layouts[1] = findViewById(R.id.prayersLayout);

		secondTextColors.add(date);
		mainTextColors.add(cityTxt);
		
		for (int i = 0; i < prayersLayoutsIds.length; i++) {
    		prayersLayouts[i] = findViewById(prayersLayoutsIds[i]);
    		prayersLayouts[i].setOnClickListener(clickListener);
    		
    		prayersSounds[i] = findViewById(prayersSoundsIds[i]);
		}
    }
    
    /**
     * The main color goes on first and the next-prayer color after, so the highlight stays when
     * preferences change.
     */
    private void applyColorsFromPrefs() {
		mapColors = Util.getColorsFromPreferences(getApplicationContext());

		int mainTextColor = Color.parseColor(mapColors.get(Util.TEXT_COLOR_KEY));					
		for (TextView textView : mainTextColors) {
			if (textView != null)
				textView.setTextColor(mainTextColor);
		}
		
		int secondTextColor = Color.parseColor(mapColors.get(Util.SECOND_TEXT_COLOR_KEY));
		for (TextView textView : secondTextColors) {
			if (textView != null)
				textView.setTextColor(secondTextColor);
		}
		
		if (idNextPrayer != -1) {
			TextView nextPrayerView = (TextView) findViewById(prayersId[idNextPrayer]);
			if (nextPrayerView != null) {
				int nextPrayerColor = Color.parseColor(mapColors.get(Util.NEXT_TEXT_COLOR_KEY));
				nextPrayerView.setTextColor(nextPrayerColor);
			}
		}
    }
    
    public void displayRawCity(RawCity rawCity) {
    	displayRawCity(rawCity, true);
    }
    
    /**
     * The DST preference counts as on for "auto" or "1". The city's location is stored as the last
     * known city before display, and a later onResume with no city loads from it.
     */
    public void displayRawCity(RawCity rawCity, boolean store) {
		String dst = Util.getPreferenceValue(Util.DST, Util.DST_DEFAULT, getApplicationContext());
		City city = City.fromRawCity(rawCity, "auto".equals(dst)||"1".equals(dst));
		
		Util.storeLastKnownCity(this, city.getLocation());
		
	    displayCity(city, store);
    }

	/**
	 * Loaders deliver their result here, and only the first city is shown.
	 */
	@Override
	public void publish(City... cities) {
		City city = cities[0];
	    displayCity(city);
	}
	
	public void displayCity(City city) {
		displayCity(city, true);
	}

	/**
	 * A null city or one without coordinates leaves the screen unchanged. store decides whether
	 * the city replaces the field, so a picked date does not replace today's city.
	 */
	public void displayCity(City city, boolean store) {
	    if (city == null || !city.isLatAndLongPresent()) { return; }		    
	
	    if (store) this.city = city;
	    
	    for (View view : layouts) { view.setVisibility(View.VISIBLE); }
	    
	    String name = city.getName();
	    cityTxt.setText(name);
	    
	    // Names longer than ten characters get a size from Util.getTextSize with 27 as the base.
	    if (name != null && name.length() > 10)
	    	cityTxt.setTextSize(Util.getTextSize(name, 27));
	    
	    date.setText(Util.formatDate(city.getCurrentDate()) + " ");
	    
	    int mainTextColor = Color.parseColor(mapColors.get(Util.TEXT_COLOR_KEY));
	    int nextPrayerColor = Color.parseColor(mapColors.get(Util.NEXT_TEXT_COLOR_KEY));
		
	    ArrayList<String> prayerTimes = Util.getPrayerTimes(getApplicationContext(), city);
		int nextPrayerIndex = Util.getIndexNextPrayer(city, prayerTimes);
		
		if (Util.getPreferenceValue(Util.DATE_FORMAT_KEY, Util.DATE_FORMAT_DEFAULT, getApplicationContext())) {
			fi.joensuu.joyds1.calendar.Calendar hijriDate =  new IslamicCalendar();
			// Today's Hijri date, moved to the shown day (a chosen day keeps the time of day).
			hijriDate.addDays(Math.round((city.getCurrentDate().getTime() - System.currentTimeMillis()) / 86400000f));
			// The last argument is true from maghrib until midnight: isha (index 5) is next, or every time has passed (-1).
			date.setText(ArabicUtilities.reshape(Util.hijriDateToString(hijriDate, getApplicationContext(), prayerTimes, nextPrayerIndex > 4 || nextPrayerIndex == -1)));
		}
		
	    // prayerTimes needs at least six entries, one per prayer view. idNextPrayer changes only
	    // on a match, so a result of -1 keeps the previous index.
	    for (int i = 0; i < prayers.length; i++) {
	    	int color = mainTextColor;
	    	prayers[i].setText(prayerTimes.get(i));
	   	    if (i == nextPrayerIndex) {
	   	    	color = nextPrayerColor;
	   	        idNextPrayer = i;
	   	    }
	    	prayers[i].setTextColor(color);
	    }
	    
	    UtilAds.incCounter(getApplicationContext());
	    
	    EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.UI_DISPLAY, UtilTracking.CITY + city.getName(), 0L);
	}
	
	/**
	 * For each id in Util.SALAT_IDS, the preference key is ADHAN_KEY_PREFIX plus the prayer name.
	 * When that flag is true the matching sound icon shows; otherwise it is invisible but keeps
	 * its space.
	 */
	private void manageSoundsImages() {
		for (int i = 0; i < Util.SALAT_IDS.length; i++) {		
			String prayerName = getString(Util.SALAT_IDS[i]);
			int visibility = View.INVISIBLE;
			
			if (Boolean.TRUE.equals(Util.getPreferenceValue(Util.ADHAN_KEY_PREFIX + prayerName, false, getApplicationContext()))) 
				visibility = View.VISIBLE;
			
			prayersSounds[i].setVisibility(visibility);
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
	 * Only one progress dialog exists at a time. It is indeterminate and can be cancelled, and its
	 * cancel listener does nothing.
	 */
	public void showProgressDialog() {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this,  getString(R.string.city_detection), getString(R.string.city_detection_msg), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
	}
	
	/**
	 * The field is cleared in finally, even if dismiss throws, so the next show creates a new
	 * dialog.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			}
			catch(Exception e) {
				// already dismiss : not a problem 
			}
			finally {
				progressDialog = null;
			}
		}
	}

	@Override
	public void error(Exception exception) {
	}
	
	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}
	
	public void displayToastError(Exception exc) {
	}
	
	private void loadLocationFromLastKnown() {
		// With no provider, the screen moves to city selection and nothing is loaded.
		String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
		if (bestProvider == null) {
			goToChooseCity(R.string.no_gps);
			return;
		}
		// The last fix may be null; loadCityForLocation then falls back to the stored last known
		// city.
		Location location = locationManager.getLastKnownLocation(bestProvider);

		if (Util.isConnected(getApplicationContext())) {	
			loadCityForLocation(location);
		}
		else {
			goToChooseCity(R.string.no_network);
		}
	}
	
	private void installLocationManager() {
		locationManager =
    		(LocationManager) getSystemService(Context.LOCATION_SERVICE);  

		// Fine accuracy is the criterion passed to Util.getBestProviderForLocation.
		providerCriteria = new Criteria();
		providerCriteria.setAccuracy(Criteria.ACCURACY_FINE);
	} 
	
	public void displayLocationFailed() {
        Toast.makeText(getApplicationContext(), getString(R.string.location_failed), Toast.LENGTH_SHORT).show();
	}

	private void scheduleTimerForLocation() {
		// A timer still running from an earlier refresh is replaced.
		cancelTimerForLocation();
		timerForLocation = new Timer();
		timerTaskForLocation = new TimerTaskForLocation(new TimerHandler(this));
		// Runs once, LOCATION_UPDATE_LIMIT milliseconds later, unless a fix cancels the timer
		// first.
		timerForLocation.schedule(timerTaskForLocation, LOCATION_UPDATE_LIMIT);
	}	
	
	private void cancelTimerForLocation() {
		// Null before the first refresh.
		if (timerForLocation != null)
			timerForLocation.cancel();
	}	
	
	private void removeLocationManager() {
		if (locationManager != null) {
			locationManager.removeUpdates(prayTimesLocationListener);
		}
	}
		
    /**
     * Coordinates fill the city text while it is still a placeholder. Cities matched locally from
     * the fix are shown directly when there is one match or the first-city preference is set; with
     * several matches the user picks from a list. With no match, CityHomeLoader looks up the
     * location.
     */
    @SuppressLint("NewApi")
	private void loadCityForLocation(Location location) {    	
		if (location != null) {
			displayLocation(location);

			final ArrayList<RawCity> cities = Locations.getCitiesFromGPS(location);
			
			if (cities != null && !cities.isEmpty()) {
				
				boolean firstCity = Util.getPreferenceValue(Util.FIRST_CITY_KEY, Util.FIRST_CITY_DEFAULT, getApplication());
				
				if (cities.size() == 1 || firstCity) {
					hideProgressDialog();
					
					Toast.makeText(getApplicationContext(), R.string.location_refreshed, Toast.LENGTH_SHORT).show();
					displayRawCity(cities.get(0));					
				}
				else if (!IS_GPS_DIALOG_SHOWN) {
					
					IS_GPS_DIALOG_SHOWN = true;
					
					ArrayList<String> names = new ArrayList<String>(cities.size());
					// String.valueOf turns a null name into the text "null" instead of throwing;
					// each entry reads as name, comma, country.
					for(RawCity rawCity : cities) names.add(new StringBuilder(String.valueOf(rawCity.name)).append(", ").append(rawCity.country).toString());
					
				    final CharSequence[] items = names.toArray(new String[names.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.cities_matching_gps));
				    builder.setItems(items, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) {
				            Toast.makeText(getApplicationContext(), R.string.location_refreshed, Toast.LENGTH_SHORT).show();
				            // The clicked index is the same in items and cities, since names was
				            // built by iterating cities in order.
				            displayRawCity(cities.get(item));
				        }
				    });

				    hideProgressDialog();
					
				    AlertDialog alert = builder.create();
				    alert.show();
				    
				    // Choosing an item also dismisses the list, so the static flag is cleared both
				    // on a choice and on cancel.
				    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							IS_GPS_DIALOG_SHOWN = false;
						}
				    });
				}				
				
			}
			else {
				CityHomeLoader cityHomeLoader = new CityHomeLoader(this);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					cityHomeLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
				else
					cityHomeLoader.execute(location);
			}
		}
		else {
			refreshCurrentCity();
		}
	}
	
    @SuppressLint("NewApi")
	private void refreshCurrentCity() {
		GeoLocation currentCity = Util.getLastKnownCity(getApplicationContext());
		CityLoader cityLoader = new CityLoader(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			cityLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentCity);
		else
			cityLoader.execute(currentCity);		
	}	
	
	private void refreshCity() {
		refreshCity(false);
	}
	
    @SuppressLint("NewApi")
	private void refreshCity(boolean forceRefresh) {
    	if (city != null) {
	    	if (city.isOutOfDate() || forceRefresh) {
				CityLoader cityLoader = new CityLoader(this);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					cityLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, city.getLocation());
				else
					cityLoader.execute(city.getLocation());
	    	}
	    	else {
	    		WaitAsyncTask waitTask = new WaitAsyncTask(progressBar, Util.SIMULATE_RELOAD_DELAY);
	    		
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					waitTask.execute();
	    	}
    	}
	}
	
	private void refreshPosition() {
		// The timer starts before the provider check, and stops when no provider is found.
		scheduleTimerForLocation();
		
		String bestProvider = Util.getBestProviderForLocation(locationManager, providerCriteria, true);
		if (bestProvider != null) {
			showProgressDialog();
			// A minimum time and distance of 0 ask for updates as often as the provider gives
			// them; the listener removes itself after the first one.
			locationManager.requestLocationUpdates(bestProvider, 0, 0, prayTimesLocationListener);
		}
		else {
			cancelTimerForLocation();
			displayLocationFailed();
		}
	}	
	
	/**
	 * Inflates the sound control layout, whose stop button runs stopClickListener. A touch outside
	 * cancels the dialog but does not stop the sound.
	 */
	private Dialog createAdhanDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this); 
		View dialogLayout = inflater.inflate(R.layout.sound_control, (ViewGroup)findViewById(R.id.dialogLayoutRoot)); 
		ImageButton stop = (ImageButton)dialogLayout.findViewById(R.id.stop); 
		stop.setOnClickListener(stopClickListener); 
		builder.setView(dialogLayout);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		return alert;		
	}
	
    private Dialog createDateDialog() {
    	initCurrentDate();
    	return new SalatDatePicker(
            this,
            mDateSetListener,
            mYear, mMonth, mDay);
    }	
	
	/**
	 * Writes the city image as a PNG to a fixed file under external storage, replacing any earlier
	 * one. If the bitmap is null or writing fails, it shows an error toast and sends nothing.
	 * Otherwise it shares the file with a subject and text in which the city name replaces
	 * Util.CITY_VARIABLE.
	 */
	private void sharePrayers() {
		boolean error = false;
		
		Bitmap bitmap = Util.generateCityBitmap(getApplicationContext(), city);
		File file = null;
		
		if (bitmap != null) {
			File shareDir = new File(Environment.getExternalStorageDirectory(), Util.SHARE_DIRECTORY);
			shareDir.mkdirs();
			file = new File(shareDir, Util.SHARE_FILENAME);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();
				fos.close();				
			} catch (Exception e) {
				error = true;	
				try { if (fos != null) fos.close(); } catch (Exception e1) { }
			}
		}
		
		if (error || file == null) {
			Toast.makeText(getApplicationContext(), R.string.share_error, Toast.LENGTH_SHORT).show();
			return;
		}

		String name = city.getName();
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(Util.ATTACH_TYPE);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject).replace(Util.CITY_VARIABLE, name));
		intent.putExtra(Intent.EXTRA_TEXT, Util.formatContent(getString(R.string.mail_text).replace(Util.CITY_VARIABLE, name)));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		startActivity(Intent.createChooser(intent, Util.INTENT_SHARE));
	}	
	
	/**
	 * Shows why the choice is needed, then opens ChooseCityActivity, whose result comes back in
	 * onActivityResult.
	 */
	private void goToChooseCity(int msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		
		Intent toChooseCity = new Intent(this, ChooseCityActivity.class);
		startActivityForResult(toChooseCity, CHOOSE_CITY_CODE);
	}	
	
    /**
     * Sets the dialog fields to today's year, zero-based month and day.
     */
    private void initCurrentDate() {
    	Calendar c = Calendar.getInstance();
    	mYear = c.get(Calendar.YEAR);
    	mMonth = c.get(Calendar.MONTH);
    	mDay = c.get(Calendar.DAY_OF_MONTH);
    }	
    
    private void goToMonthView() {
    	 if (city != null) {
    	 	Intent i = new Intent(getAppContext(), MonthActivity.class);
    	 	// Passes city.copy() rather than the field itself.
    	 	i.putExtra(Util.CITY_PARAM, city.copy());
    	 	startActivity(i);
    	 }
    	 else
    		 Toast.makeText(getApplicationContext(), R.string.pick_date_error, Toast.LENGTH_SHORT).show();
    } 	
	
	private void initDisplay() {
		// Display only if the first time we populate the activity
		// (and default values not yet used)
		if (layouts[0] != null && layouts[0].getVisibility() != View.VISIBLE) {
			// A blank date becomes today and a blank city name becomes the in-progress text, and
			// displayCity later replaces both.
			layouts[0].setVisibility(View.VISIBLE);
	
			if ("".equals(date.getText()))
				date.setText(Util.formatDate(new Date()) +  " ");

			if ("".equals(cityTxt.getText()))
				cityTxt.setText(R.string.in_progress);
		}
	}
	
	private void displayLocation(Location location) {
		// Coordinates appear only while the city text is blank or the in-progress text, so a shown
		// city name is never overwritten.
		if (location != null && ("".equals(cityTxt.getText()) || getString(R.string.in_progress).equals(cityTxt.getText())))
			cityTxt.setText(Util.formatCoord(location));	
	}
	
	private void manageAdhanDialog() {
		// The dialog opens only if the launch asked for it and the player is still playing.
		if (adhanInProgress && NotifPrayersReceiver.isMediaPlaying()) {
			adhanInProgress = false;
			showDialog(DIALOG_ADHAN_ID);
		}
	}

	/**
	 * Created on the UI thread in scheduleTimerForLocation, so handleMessage runs there and can
	 * touch the dialog and show the failure toast.
	 */
	private class TimerHandler extends Handler {
		
		private HomeActivity homeActivity;
		
		public TimerHandler(HomeActivity homeActivity) {
			this.homeActivity = homeActivity;
		}
		
      @Override
      public void handleMessage(Message msg) {
    	  homeActivity.hideProgressDialog();
    	  homeActivity.displayLocationFailed();
      }
  }	
	
	/**
	 * Timer task that ends a GPS wait which got no fix in time.
	 */
	private class TimerTaskForLocation extends TimerTask {
		
		private TimerHandler timerHandler;
		
		public TimerTaskForLocation(TimerHandler timerHandler) {
			this.timerHandler = timerHandler;
		}
		
        @Override
        public void run() {	
        	// Runs on the Timer thread; only ending the timer, removing updates and posting a
        	// message happen here.
        	cancelTimerForLocation();
        	removeLocationManager();
        	timerHandler.sendEmptyMessage(0);
        }
	}	
	
	/**
	 * The first fix cancels the timeout so no failure toast follows, loads the city for that fix
	 * and then removes updates so later fixes are ignored; the other callbacks do nothing.
	 */
	private class PrayTimesLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
        	cancelTimerForLocation();
        	loadCityForLocation(location);
        	removeLocationManager();
        }       

        @Override
        public void onProviderDisabled(String provider) {            	
        }

        @Override
        public void onProviderEnabled(String provider) {            	
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {            	
        }
	} 
}
