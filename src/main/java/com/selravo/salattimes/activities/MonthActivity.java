/*
 * Builds a scrolling table of a city's six daily prayer times for every day of one month, and lets
 * the user move to the previous, next or current month through menu items or horizontal swipes.
 * The month on screen lives in the City object's current date: createMonthView reads it, moves it
 * day by day while requesting times, then resets it to the first of the month, and prevMonth and
 * nextMonth shift it by one month before rebuilding. Today's row and its next prayer are
 * highlighted by comparing against the device date captured once at startup. Rebuilds and menu
 * actions also advance the interstitial ad counter and send analytics events.
 */
package com.selravo.salattimes.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilTracking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Displays the prayer times of a city for a whole month
 */
public class MonthActivity extends SherlockActivity implements GestureDetector.OnGestureListener {

    /**
     * Number of prayer columns per row; createMonthView reads indices 0 to 5 of the list from
     * Util.getPrayerTimes and pairs them with the six header strings.
     */
    public static final int NB_PRAYERS = 6;

    /**
     * Swipe limits in pixels and, for velocity, pixels per second; e.g. a fling from x=400 to
     * x=320 with 40 px vertical drift and velocityX -900 passes all three and shows the next
     * month.
     */
    private static final int SWIPE_MIN_DISTANCE = 60;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    private GestureDetector gestureDetector;
    private City city;

    private TextView month;
    private ScrollView scrollView;

    private InterstitialAd interstitialAd;

    /**
     * Device date at creation, used only to decide which row and cell to highlight, whatever month
     * is displayed.
     */
    private int currentMonth;
    private int currentYear;
    private int currentDay;
    /**
     * The city's date at creation, restored by the "current" menu item.
     */
    private Date currentDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.month);

        configureInterstitialAd();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();

        gestureDetector = new GestureDetector(this);

        // Must run after setupViews and before createMonthView, which needs both the views and the
        // city.
        initCity();

        createMonthView();
    }

    @Override
    protected void onResume() {
        super.onResume();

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

    private void configureInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_ad_unit));

        loadInterstitialAd(false);
    }

    /**
     * renew is false for the first load and true when reloading right after an ad was shown.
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
     * The counter is incremented on every call; an ad is shown only when UtilAds says one is due,
     * show is true, the device is connected and the ad has finished loading, and a fresh one is
     * then requested.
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

    private void setupViews() {
        month = (TextView) findViewById(R.id.month);
        scrollView = (ScrollView) findViewById(R.id.content);
        // The listener is never removed, so each layout pass, including the one after a new month
        // table is added, scrolls back to the top.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private void initCity() {
        // Requires the City extra in the intent; without it the next line throws.
        this.city = (City) this.getIntent().getSerializableExtra(Util.CITY_PARAM);
        this.currentDate = this.city.getCurrentDate();

        Calendar cal = Calendar.getInstance();
        this.currentMonth = cal.get(Calendar.MONTH);
        this.currentDay = cal.get(Calendar.DAY_OF_MONTH);
        this.currentYear = cal.get(Calendar.YEAR);

        getSupportActionBar().setTitle(city.getName());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.month_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // Home returns early without touching the ad counter; prev, next and current fall through
        // to manageInterstitialAd, which createMonthView also calls, so each such tap increments
        // the counter twice.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, HomeActivity.class);
                // When the activity was opened from another task, a new task with HomeActivity is
                // built and this one finished; otherwise it navigates up within the current task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return consumed;
            case R.id.prev:
                prevMonth();
                break;
            case R.id.next:
                nextMonth();
                break;
            case R.id.current:
                currentMonth();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        manageInterstitialAd();
        return consumed;
    }

    @SuppressLint("NewApi")
	private void createMonthView() {
        String strDate = Util.capitalize(Util.MONTH_FORMATTER.format(city.getCurrentDate()));
        this.month.setText(strDate);

        // create a Table Layout
        TableLayout table = new TableLayout(this);
        table.setStretchAllColumns(true);
        table.setShrinkAllColumns(true);

        // Blank cell above the day-number column so each header sits over its prayer column.
        TextView empty = new TextView(this);

        // create header row
        TableRow rowHeader = new TableRow(this);
        int[] headers = new int[]{R.string.fajr, R.string.sunrise, R.string.dhuhr, R.string.asr, R.string.maghrib, R.string.isha};

        rowHeader.addView(empty);
        for (int header : headers) {
            TextView tv = new TextView(this);
            tv.setText(header);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            rowHeader.addView(tv);
        }

        // Margins are in pixels: 15 under the header, 5 under each day row.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
        rowParams.bottomMargin = 15;
        // setBackground exists only from API 16; older versions use setBackgroundDrawable, which
        // is why NewApi lint is suppressed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	rowHeader.setBackground(getResources().getDrawable(R.drawable.header_row));
        } else {
        	rowHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_row));
        }
        table.addView(rowHeader, rowParams);

        Date curDate = city.getCurrentDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(curDate);

        // 28 to 31 depending on month and leap year, e.g. 29 for February 2024.
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // today comes from the device date, while month and year come from the displayed date, so
        // highlighting only happens when all three match.
        int today = currentDay;
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        for (int i = 1; i <= daysInMonth; i++) {
            TableRow row = new TableRow(this);

            TextView day = new TextView(this);
            day.setText("" + i);
            day.setGravity(Gravity.LEFT);
            day.setTextColor(Color.WHITE);
            day.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            row.addView(day);
            
            // The city's date is moved to day i before the times and next-prayer index are
            // requested with that city.
            cal.set(Calendar.DAY_OF_MONTH, i);
            city.setCurrentDate(cal.getTime());

            ArrayList<String> prayerTimes = Util.getPrayerTimes(getApplicationContext(), city);
            int nextPrayerIndex = Util.getIndexNextPrayer(city, prayerTimes);

            for (int indexPrayer = 0; indexPrayer < NB_PRAYERS; indexPrayer++) {
                TextView tv = new TextView(this);
                tv.setText("" + prayerTimes.get(indexPrayer));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                // Only on today's row, and only in the column whose index matches nextPrayerIndex,
                // is the text black; any other index leaves every cell white.
                int colorText = (year == currentYear && month == currentMonth && i == today && indexPrayer == nextPrayerIndex) ? Color.BLACK : Color.WHITE;
                tv.setTextColor(colorText);
                row.addView(tv);
            }

            if ((i == today) && (month == this.currentMonth) && (year == this.currentYear)) {
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                	row.setBackground(getResources().getDrawable(R.drawable.selected_row));
                } else {
                	row.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_row));
                }
            }

            TableLayout.LayoutParams dayRowParams = new TableLayout.LayoutParams();
            dayRowParams.bottomMargin = 5;
            table.addView(row, dayRowParams);
        }

        // Leaves the city on day 1 so month arithmetic in prevMonth and nextMonth cannot spill
        // over; from January 31, setting the month to February would roll forward into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        city.setCurrentDate(cal.getTime());

        // A ScrollView holds one child, so the previous month's table must be removed first.
        scrollView.removeAllViews();
        scrollView.addView(table);

        manageInterstitialAd();
        EasyTracker.getTracker().sendEvent(UtilTracking.UI_DISPLAY, UtilTracking.BUTTON_CLICK, UtilTracking.MONTH + strDate, 0L);
    }

    private void currentMonth() {
        // Falls back to the device's current time when the city had no date at startup.
        if (currentDate == null) {
            currentDate = new Date();
        }
        city.setCurrentDate(currentDate);

        createMonthView();
    }

    private void prevMonth() {
        Date currentDate = city.getCurrentDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);

        int month = cal.get(Calendar.MONTH);
        // Calendar is lenient, so month -1 from January becomes December of the previous year,
        // e.g. January 2024 becomes December 2023.
        cal.set(Calendar.MONTH, month - 1);
        city.setCurrentDate(cal.getTime());

        createMonthView();
    }

    private void nextMonth() {
        Date currentDate = city.getCurrentDate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);

        int month = cal.get(Calendar.MONTH);
        // From December, month 12 rolls over to January of the next year.
        cal.set(Calendar.MONTH, month + 1);
        city.setCurrentDate(cal.getTime());

        createMonthView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // An activity only receives touches that no view consumed; they are fed to the detector,
        // which calls back into the methods below.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Of the gesture callbacks only onFling acts; the rest are no-ops.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    /**
     * Vertical drift over 250 px cancels the swipe; a leftward move over 60 px shows the next
     * month and a rightward one the previous month, each needing horizontal speed over 100;
     * exceptions are swallowed and the result is always false.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        try {
            if (Math.abs(event1.getY() - event2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // right to left swipe
            if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                nextMonth();
            } else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                prevMonth();
            }
        } catch (Exception e) {
            // nothing
        }

        return false;
    }
}
