/*
 * Drives a home-screen widget that shows today's date and six prayer times for the current city,
 * highlighting the next prayer. When the first widget is added, a repeating RTC alarm broadcasts
 * SALAT_WIDGET_UPDATE every second. Both onReceive and onUpdate start UpdateService, which builds
 * the views, sets a tap to open HomeActivity, pushes the views to every instance and then stops.
 * The city is cached in static fields. While the cache is fresh, the city is redrawn directly.
 * Otherwise a CurrentCityLoader runs in the background, and LOADING blocks a second loader until
 * updateWidget clears it.
 */
package com.selravo.salattimes.widgets;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.selravo.salattimes.R;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.loaders.CurrentCityLoader;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SalatWidget extends AppWidgetProvider {

    public static final String SALAT_WIDGET_UPDATE = "com.selravo.salattimes.widgets.SalatWidget.SALAT_WIDGET_UPDATE";
    private static City lastCity;
    public static boolean LOADING = false;
    private static Date lastUpdate;
    /**
     * These are parallel arrays: index i here, in prayersLblId and in the prayer time list all
     * refer to the same prayer, so the three must keep the same order and length.
     */
    private static int[] prayersId = new int[] { R.id.fajr, R.id.sunrise, R.id.dhuhr, R.id.asr, R.id.maghrib,
            R.id.isha };
    private static int[] prayersLblId = new int[] { R.id.fajrLbl, R.id.sunriseLbl, R.id.dhuhrLbl, R.id.asrLbl,
            R.id.maghribLbl, R.id.ishaLbl };
    private static final int OUT_OF_DATE = 15;

    /**
     * Request code 0 and the same action on every call produce an equal PendingIntent, so the
     * cancel in onDisabled matches the alarm set in onEnabled.
     */
    private PendingIntent createUpdateIntent(Context context) {
        Intent active = new Intent(SALAT_WIDGET_UPDATE);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return actionPendingIntent;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(createUpdateIntent(context));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 1);
        // RTC does not wake a sleeping device. The first update fires one second from now and
        // repeats every 1000 ms.
        mgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000L, createUpdateIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (SALAT_WIDGET_UPDATE.equals(intent.getAction())) {
            Intent service = new Intent(context, UpdateService.class);
            context.startService(service);
        }

    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent service = new Intent(ctx, UpdateService.class);
        ctx.startService(service);
    }

    public static class UpdateService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // When the cache is stale, the views built here hold only the bare layout. The loader
            // started inside buildUpdate keeps its own reference to them.
            RemoteViews updateViews = buildUpdate(this);
            // Push update for this widget to the home screen
            Intent toHomeActivity = new Intent(this, HomeActivity.class);
            PendingIntent pending = PendingIntent.getActivity(this, 0, toHomeActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.salatTimesWidget, pending);
            ComponentName thisWidget = new ComponentName(this, SalatWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(thisWidget, updateViews);
            stopSelf(startId);
        }

        private RemoteViews buildUpdate(Context context) {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.salat_widget);
            if (lastCity == null || Util.isLastUpdateOutOfDate(lastUpdate, OUT_OF_DATE)) {
                // Reached when no city has been loaded yet or the cached one is past OUT_OF_DATE.
                // If a load is already running, the call does nothing.
                loadCurrentCity(context, updateViews, 3);
            } else {
                updateWidget(context, updateViews, lastCity);
            }
            return updateViews;
        }

    }

    /**
     * A null city only clears LOADING and leaves the views untouched. Otherwise the city, and the
     * time when it is a newly loaded one, are cached for buildUpdate.
     */
    public static void updateWidget(Context context, RemoteViews updateViews, City city) {
        LOADING = false;
        if (city != null) {
            // The check compares references. Redrawing the cached lastCity keeps the old
            // timestamp, so the cache still expires OUT_OF_DATE after the last real load.
            if (city != lastCity) {
                lastUpdate = new Date();
            }
            lastCity = city;
            // Refreshed on each call so that the date text and the next prayer index reflect the
            // current time, not the time the city was loaded.
            city.setCurrentDate(new Date());
            updateViews.setTextViewText(R.id.date, Util.formatDate(city.getCurrentDate()));
            HashMap<String, String> mapColors = Util.getColorsFromPreferences(context);
            // Each stored color must be a string that Color.parseColor accepts, such as #RRGGBB,
            // or the call throws.
            int mainColor = Color.parseColor(mapColors.get(Util.TEXT_COLOR_KEY));
            updateViews.setTextColor(R.id.date,
                    Color.parseColor(mapColors.get(Util.SECOND_TEXT_COLOR_KEY)));
            int nextPrayerColor = Color.parseColor(mapColors.get(Util.NEXT_TEXT_COLOR_KEY));
            ArrayList<String> prayerTimes = Util.getPrayerTimes(context, city);
            // An index outside 0 to 5 highlights nothing, because the loop recolors a prayer only
            // when i matches.
            int nextPrayerIndex = Util.getIndexNextPrayer(city, prayerTimes);
            float scale = context.getResources().getDisplayMetrics().density;
            for (int i = 0; i < prayersId.length; i++) {
                int color = mainColor;
                updateViews.setTextViewText(prayersId[i], prayerTimes.get(i));
                if (i == nextPrayerIndex) {
                    color = nextPrayerColor;
                }
                updateViews.setTextColor(prayersId[i], color);
                updateViews.setTextColor(prayersLblId[i], mainColor);

                // On screens with a density of 1.0 or less, both texts get 12 dp converted to
                // pixels, applied through the view's setTextSize called by name. Denser screens
                // keep the layout's sizes.
                if (Float.compare(scale, 1.0f) <= 0) {
                    updateViews.setFloat(prayersId[i], "setTextSize", Util.dpiToPixels(context, 12.0f));
                    updateViews.setFloat(prayersLblId[i], "setTextSize", Util.dpiToPixels(context, 12.0f));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private static void loadCurrentCity(Context context, RemoteViews updateViews, int mode) {
        if (!LOADING) {
            Location location = null;
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_FINE);
            String bestProvider = Util.getBestProviderForLocation(locationManager, crit, true);
            // With no suitable provider, location stays null and the loader still runs with it.
            if (bestProvider != null) {
                location = locationManager.getLastKnownLocation(bestProvider);
            }
            LOADING = true;
            CurrentCityLoader currentCityLoader = new CurrentCityLoader(context, mode);
            currentCityLoader.setRemoteViews(updateViews);
            // From Honeycomb on, the default AsyncTask executor runs tasks one at a time, so the
            // thread pool keeps this load from queuing behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                currentCityLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            } else {
                currentCityLoader.execute(location);
            }
        }
    }
}
