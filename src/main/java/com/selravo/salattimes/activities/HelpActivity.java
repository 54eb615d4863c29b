/*
 * Shows HTML help pages from the help_txts string array in a WebView, with a "page/total" counter,
 * and the user moves between them with the prev/next menu items or with horizontal swipes, both of
 * which wrap around. currentHelpId holds the page on screen: nextScreen and previousScreen change
 * it, then displayHelpScreen checks its range and renders it. Touch events go through a
 * GestureDetector that calls back into this activity, and onFling is the only callback that acts.
 * Every display attempt also counts toward an interstitial ad.
 */
package com.selravo.salattimes.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilActionBar;
import com.selravo.salattimes.util.UtilTracking;

public class HelpActivity extends SherlockActivity implements GestureDetector.OnGestureListener {
	
	// Help screens texts for each Help id
	private String[] helpTxts = new String[] {};
	private LinearLayout contentLayout;
	private WebView webView;
	private TextView pages;
	/**
	 * Kept while the activity is paused, so onResume shows the same page again.
	 */
	private int currentHelpId = 0;
	
	/**
	 * Pixel and velocity limits that onFling uses to decide whether a fling was a horizontal page
	 * swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60, SWIPE_MAX_OFF_PATH = 250, SWIPE_THRESHOLD_VELOCITY = 100;
	
	private InterstitialAd interstitialAd;
	private GestureDetector gestureDetector;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        configureInterstitialAd();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title);

        setupViews();
        
        // Set up the gesture detector with the current activity as the target
        gestureDetector = new GestureDetector(this);

        // We get help screens texts
        helpTxts = getResources().getStringArray(R.array.help_txts);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// we display the current Help screen, the first one at the start
		displayHelpScreen(currentHelpId);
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
		// The WebView is added in code, so it is detached from the layout before it is destroyed.
		contentLayout.removeAllViews();
		webView.destroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getSupportMenuInflater().inflate(R.menu.help_menu, menu);
	  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent upIntent = new Intent(this, HomeActivity.class);
		        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		           TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
		           finish();
		        } else {
		            NavUtils.navigateUpTo(this, upIntent);
		        }
				break;
			case R.id.prev:
				previousScreen();
				break;
			case R.id.next:
				nextScreen();
				break;
			case R.id.world:
				Intent toWorld = UtilActionBar.createListCitiesIntent(this);
				EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.MENU_CLICK, UtilTracking.LIST_CITIES, 0L);
				startActivity(toWorld);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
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
	 * Same ad gating as elsewhere: every call increments the counter, and a ready ad is shown only
	 * when UtilAds allows it and the device is connected.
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
	
	private void setupViews() {
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		pages = (TextView) findViewById(R.id.pages);
		
		// Built with the application context and added in code, not inflated from the layout.
		webView = new WebView(getApplicationContext());
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		contentLayout.addView(webView);
	}
	
	private void displayHelpScreen(int index) {
		// An index outside the range leaves the page and the counter unchanged, but the ad counter
		// below is still updated. For example, index 2 of 5 pages shows the text "3/5".
		if (index >= 0 && index < helpTxts.length) {
			currentHelpId = index;
			// The empty base URL is passed as is, and the HTML string is decoded as UTF-8.
			webView.loadDataWithBaseURL("", helpTxts[index], "text/html", Xml.Encoding.UTF_8.toString(), null);
			pages.setText(new StringBuilder().append(index + 1).append("/").append(helpTxts.length));
			
			EasyTracker.getTracker().sendEvent(UtilTracking.UI_DISPLAY, UtilTracking.BUTTON_CLICK, UtilTracking.HELP_PAGE + index, 0L);
		}
		
		manageInterstitialAd(true);
	}
	
	/**
	 * Wraps at the end: with 5 pages, going next from index 4 gives 5, which is past 4, so the
	 * index becomes 0.
	 */
	private void nextScreen() {
		currentHelpId++;
		if (currentHelpId > (helpTxts.length - 1)) {
			currentHelpId = 0;
		}
		displayHelpScreen(currentHelpId);
	}
	
	/**
	 * Wraps at the start: going back from index 0 gives -1, which becomes 4 with 5 pages. If the
	 * array is empty, the index stays at -1 and displayHelpScreen shows nothing.
	 */
	private void previousScreen() {
		currentHelpId--;
		if (currentHelpId < 0) {
			currentHelpId = helpTxts.length - 1;
		}
		displayHelpScreen(currentHelpId);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
	    // Every touch event that reaches the activity is handed to the detector, and its result is
	    // returned.
	    return gestureDetector.onTouchEvent(me);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A fling that drifts more than 250 pixels vertically is not treated as a page swipe.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}
			
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// For example, a fling from x=300 to x=200 moves 100 pixels, more than 60, so if
				// its horizontal speed is above 100 it shows the next page.
				nextScreen();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				previousScreen();
			}
			
		} catch (Exception e) {}
		// The method always returns false, and any exception thrown while detecting the swipe is
		// swallowed.
		return false;
	}
	
	public void onLongPress(MotionEvent e) {}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	public void onShowPress(MotionEvent e) {}
	
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
