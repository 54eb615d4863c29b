/*
 * Shows two checkboxes for one prayer, named in the intent, that switch a plain notification and
 * an adhan on or off, each saved in preferences under a prefix plus the prayer name. One
 * checked-change listener serves both: it saves the choice, then schedules a repeating broadcast
 * alarm for the matching update action when the first prayer of that kind is enabled or its
 * service is not running, and cancels the alarm and stops the service once none remain enabled.
 * Tapping a surrounding row toggles its checkbox, which fires that listener, and logs an analytics
 * event. Saved states are restored at startup through the same checkboxes, so the listener runs
 * then too.
 */
package com.selravo.salattimes.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.selravo.salattimes.R;
import com.selravo.salattimes.ads.UtilAds;
import com.selravo.salattimes.services.NotifPrayersReceiver;
import com.selravo.salattimes.util.Util;
import com.selravo.salattimes.util.UtilTracking;

import java.util.Calendar;

/**
 * Lets the user enable notifications and adhan for a prayer
 */
public class NotificationActivity extends SherlockActivity {

    private String prayerName;

    private InterstitialAd interstitialAd;

    private CheckBox stateNotif;
    private CheckBox stateAdhan;

    private View adhanLayout;
    private View notifLayout;

    /**
     * The checkbox id picks the preference prefix and, from the key, the alarm delay, broadcast
     * action and service class.
     */
    private CompoundButton.OnCheckedChangeListener stateNotifListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String key = Util.NOTIF_KEY;
            String prefix = Util.NOTIF_KEY_PREFIX;
            if (buttonView.getId() == R.id.stateAdhan) {
                key = Util.ADHAN_KEY;
                prefix = Util.ADHAN_KEY_PREFIX;
            }

            Util.saveInPreferences(getApplicationContext(), prefix + prayerName, isChecked);

            // Counted after saving, so it includes this change: enabling the first prayer gives 1
            // and schedules the alarm, disabling the last gives 0 and cancels it.
            int nbEnabled = Util.nbEnabled(getApplicationContext(), prefix);
            int delay = Util.NOTIF_DELAY;
            String action = NotifPrayersReceiver.NOTIF_UPDATE;
            Class<? extends Service> serviceClazz = NotifPrayersReceiver.UpdateService.class;
            if (Util.ADHAN_KEY.equals(key)) {
                delay = Util.ADHAN_NOTIF_DELAY;
                action = NotifPrayersReceiver.ADHAN_NOTIF_UPDATE;
                serviceClazz = NotifPrayersReceiver.AdhanUpdateService.class;
            }

            Context context = getApplicationContext();
            final Intent intent = new Intent(action);
            // Built the same way on enable and disable, so the PendingIntent passed to cancel
            // matches the one the alarm was set with.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, // pending request code
                    intent, 0); // no flags set

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (isChecked) {
                if (nbEnabled == 1 || !Util.isServiceRunning(getApplicationContext(), serviceClazz)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 1);
                    // First fires one second from now, then every delay milliseconds; RTC alarms
                    // do not wake the device.
                    alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), delay, pIntent);
                }
            }

            if (!isChecked) {
                if (nbEnabled == 0) {
                    alarmManager.cancel(pIntent);
                    context.stopService(new Intent(context, serviceClazz));
                }
            }

            // Runs on every toggle, including the ones caused by initStates at startup.
            manageInterstitialAd(true);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.notifLayout:
                    // setChecked fires stateNotifListener; the analytics value is 1 or 0 for the
                    // new state.
                    stateNotif.setChecked(!stateNotif.isChecked());
                    EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.CHECKBOX, UtilTracking.NOTIF + prayerName, stateNotif.isChecked() ? 1L : 0L);
                    break;
                case R.id.adhanLayout:
                    stateAdhan.setChecked(!stateAdhan.isChecked());
                    EasyTracker.getTracker().sendEvent(UtilTracking.UI_ACTION, UtilTracking.CHECKBOX, UtilTracking.ADHAN + prayerName, stateAdhan.isChecked() ? 1L : 0L);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notif_settings);

        configureInterstitialAd();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();

        prayerName = getIntent().getStringExtra(Util.PRAYER_PARAM);

        if (prayerName != null && !"".equals(prayerName.trim())) {
            // PRAYER_PATTERN is used as a regular expression and prayerName as its replacement
            // text.
            getSupportActionBar().setTitle(getString(R.string.notification_title).replaceAll(Util.PRAYER_PATTERN, prayerName));
        }

        // Must follow setupViews, since restoring states relies on the checkboxes and their
        // listener, and must follow reading prayerName, which forms the preference keys.
        initStates();
    }

    private void setupViews() {
        adhanLayout = findViewById(R.id.adhanLayout);
        adhanLayout.setOnClickListener(clickListener);

        notifLayout = findViewById(R.id.notifLayout);
        notifLayout.setOnClickListener(clickListener);

        stateNotif = (CheckBox) findViewById(R.id.stateNotif);
        stateNotif.setOnCheckedChangeListener(stateNotifListener);

        stateAdhan = (CheckBox) findViewById(R.id.stateAdhan);
        stateAdhan.setOnCheckedChangeListener(stateNotifListener);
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.empty_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, HomeActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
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
     * The counter is incremented on every call; an ad is shown only when UtilAds says one is due,
     * show is true, the device is connected and the ad is loaded, then a fresh one is requested.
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

    private void initStates() {
        // The default is FALSE, and Boolean.TRUE.equals treats null or any other value as
        // unchecked; checking a box here also runs stateNotifListener, saving the value again and
        // possibly rescheduling the alarm.
        if (Boolean.TRUE.equals(Util.getPreferenceValue(Util.ADHAN_KEY_PREFIX + prayerName, Boolean.FALSE, getApplicationContext()))) {
            if (stateAdhan != null) {
                stateAdhan.setChecked(true);
            }
        }

        if (Boolean.TRUE.equals(Util.getPreferenceValue(Util.NOTIF_KEY_PREFIX + prayerName, Boolean.FALSE, getApplicationContext()))) {
            if (stateNotif != null) {
                stateNotif.setChecked(true);
            }
        }

        // Opening this screen counts toward the ad counter even when nothing was restored.
        manageInterstitialAd();
    }
}
