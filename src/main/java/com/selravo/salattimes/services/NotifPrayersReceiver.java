/*
 * Turns two repeating alarm broadcasts into prayer alerts: the NOTIF_UPDATE action starts
 * UpdateService and ADHAN_NOTIF_UPDATE starts AdhanUpdateService. Each service reuses the cached
 * city if it was refreshed within the last 15 minutes. Otherwise it reads the last known location
 * and hands it to a CurrentCityLoader in mode 1 or 2. manageNotifForCity posts a text notification
 * when the next prayer is due and enabled. manageAdhanForCity plays the bundled adhan sound and
 * shows a notification that is cancelled when playback ends. All state lives in static fields
 * shared by the receiver, both services and these helpers.
 */
package com.selravo.salattimes.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.selravo.salattimes.R;
import com.selravo.salattimes.activities.HomeActivity;
import com.selravo.salattimes.loaders.CurrentCityLoader;
import com.selravo.salattimes.model.City;
import com.selravo.salattimes.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * @description BroadcastReceiver to catch "NOTIF_UPDATE" / "ADHAN_NOTIF_UPDATE"
 *              events sent with Alarm Manager Service.
 */
public class NotifPrayersReceiver extends BroadcastReceiver {

	public final static String NOTIF_UPDATE = "com.selravo.salattimes.services.NotifPrayersReceiver.NOTIF_UPDATE";

	public final static String ADHAN_NOTIF_UPDATE = "com.selravo.salattimes.services.NotifPrayersReceiver.ADHAN_NOTIF_UPDATE";

	/**
	 * Minutes the cached city stays usable, passed to Util.isLastUpdateOutOfDate by both services.
	 */
	private final static int OUT_OF_DATE = 15;

	public final static int ADHAN_NOTIF_ID = 518963; // identifier of the adhan
														// sound notification

	private static boolean NOTIF_SENT = false;

	/**
	 * Like NOTIF_SENT, this is set after an alert and cleared by the next check that does not
	 * alert, so it only suppresses repeats on back-to-back checks.
	 */
	private static boolean ADHAN_NOTIF_SENT = false;

	private static MediaPlayer mPlayer;

	private static boolean IS_PLAYING = false;

	/**
	 * Start time of the last adhan that began playing, read by isLastAdhanOutOfDate to space
	 * adhans apart.
	 */
	private static Date LAST_ADHAN;

	private static City lastCity;

	/**
	 * Set only by manageNotifForCity, though both services test it before reusing lastCity.
	 */
	private static Date lastUpdate;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (NOTIF_UPDATE.equals(action)) {
			context.startService(new Intent(context, UpdateService.class));
		}

		else if (ADHAN_NOTIF_UPDATE.equals(action)) {
			context.startService(new Intent(context, AdhanUpdateService.class));
		}
	}

	/**
	 * @description Load the current city from the last known location in the
	 *              given mode.
	 */
	@SuppressLint("NewApi")
	private static void loadCurrentCity(Context context, int mode) {
		Location location = null;

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria providerCriteria = new Criteria();
		providerCriteria.setAccuracy(Criteria.ACCURACY_FINE);

		// If no provider qualifies, location stays null and the loader still runs with null.
		String bestProvider = Util.getBestProviderForLocation(locationManager,
				providerCriteria, true);
		if (bestProvider != null) {
			location = locationManager.getLastKnownLocation(bestProvider);
		}

		CurrentCityLoader loader = new CurrentCityLoader(context, mode);

		// From Honeycomb on, execute runs tasks serially, so the thread pool is requested
		// explicitly to avoid queueing behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
		} else {
			loader.execute(location);
		}
	}

	/**
	 * @description Manage the notification for a given city.
	 * @param context
	 *            Android context
	 * @param city
	 *            city to check notification
	 */
	public static void manageNotifForCity(Context context, City city) {
		if (city != null) {
			lastUpdate = new Date();
			lastCity = city;

			ArrayList<String> prayerTimes = Util.getPrayerTimes(context, city);
			int nextPrayerIndex = Util.getIndexNextPrayer(city, prayerTimes);

			if (nextPrayerIndex != -1) {
				String nextPrayerTime = prayerTimes.get(nextPrayerIndex);
				boolean notifEnabledForPrayer = false;

				// An index at or past SALAT_IDS length leaves the flag false, so no notification
				// is posted for it.
				if (nextPrayerIndex < Util.SALAT_IDS.length) {
					String nextPrayerName = context
							.getString(Util.SALAT_IDS[nextPrayerIndex]);
					Boolean enabled = Util.getPreferenceValue(
							Util.NOTIF_KEY_PREFIX + nextPrayerName, false, context);
					// The preference is read as a Boolean; a null result also counts as disabled.
					if (enabled != null) {
						notifEnabledForPrayer = enabled.booleanValue();
					}
				}

				if (Util.isNextPrayerNow(nextPrayerTime) && !NOTIF_SENT
						&& notifEnabledForPrayer) {
					Intent notifIntent = new Intent(context, HomeActivity.class);

					PendingIntent pIntent = PendingIntent.getActivity(context,
							0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);

					NotificationManager manager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					String notifName = context.getString(R.string.notif_name);

					String namePrayer = Util
							.getSalatNamesFromId(nextPrayerIndex);
							
					String notifMsg = context.getString(R.string.notif_msg);
					
					// Falls back to a generic label when the index has no prayer name.
					if (namePrayer == null) {
						namePrayer = context.getString(R.string.next_prayer);
					}

					// The message template's #nextPrayer# and #delay# placeholders are filled with
					// the prayer name and Util.DELAY_BEFORE_NOTIF.
					notifMsg = notifMsg.replace(
									"#nextPrayer#", namePrayer)
							.replace("#delay#", String.valueOf(Util.DELAY_BEFORE_NOTIF));

					Notification notif = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.prayer_now)
							.setTicker(notifName)
							.setWhen(System.currentTimeMillis())
							.setContentTitle(notifName)
							.setContentText(notifMsg)
							.setContentIntent(pIntent)
							.build();

					// A time-based id makes each notification distinct rather than replacing the
					// previous one; the long is truncated to int.
					manager.notify((int) System.currentTimeMillis(), notif);

					NOTIF_SENT = true;
				} else {
					NOTIF_SENT = false;
				}
			}
		}
	}

	/**
	 * @description Manage the adhan for a given city.
	 * @param context
	 *            Android context
	 * @param city
	 *            city to check adhan
	 */
	public static void manageAdhanForCity(Context context, City city) {
		if (city != null) {
			lastCity = city;

			ArrayList<String> prayerTimes = Util.getPrayerTimes(context, city);
			int nextPrayerIndex = Util.getIndexNextPrayer(city, prayerTimes);
			if (nextPrayerIndex != -1) {
				String nextPrayerTime = prayerTimes.get(nextPrayerIndex);
				boolean adhanEnabledForPrayer = false;

				if (nextPrayerIndex < Util.SALAT_IDS.length) {
					String nextPrayerName = context
							.getString(Util.SALAT_IDS[nextPrayerIndex]);
					Boolean enabled = Util.getPreferenceValue(
							Util.ADHAN_KEY_PREFIX + nextPrayerName, false, context);
					if (enabled != null) {
						adhanEnabledForPrayer = enabled.booleanValue();
					}
				}

				// All five conditions must hold: the prayer is due in adhan mode, no alert on the
				// previous check, adhan enabled, nothing playing, and the minimum gap since the
				// last adhan has passed.
				if (Util.isNextPrayerNow(nextPrayerTime, true)
						&& !ADHAN_NOTIF_SENT && adhanEnabledForPrayer
						&& !IS_PLAYING && NotifPrayersReceiver.isLastAdhanOutOfDate()) {
					try {
						// MediaPlayer.create returns null on failure; the resulting exception is
						// swallowed, IS_PLAYING and LAST_ADHAN stay unchanged, and the
						// notification below is still shown.
						mPlayer = MediaPlayer.create(context, R.raw.adhan);

						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									if (mp != null) {
										mp.stop();
										mp.release();
									}
									// Clears the playing flag and removes the adhan notification
									// so the next due prayer can trigger again.
									IS_PLAYING = false;

									// Cancel Adhan Notif
									NotifPrayersReceiver.cancelNotification(
											context, ADHAN_NOTIF_ID);
								} catch (Exception e) {
								}
							}
						});

						mPlayer.start();

						IS_PLAYING = true;

						LAST_ADHAN = new Date();
					} catch (Exception e) {
					}

					NotifPrayersReceiver.createAdhanSoundNotif(context);

					ADHAN_NOTIF_SENT = true;
				} else {
					ADHAN_NOTIF_SENT = false;
				}
			}
		}
	}

	/**
	 * True when no adhan has played yet, or when now is strictly after the last start plus
	 * Util.DELAY_MIN_BETWEEN_ADHAN minutes.
	 */
	public static boolean isLastAdhanOutOfDate() {
		boolean outOfDate = true;
		if (LAST_ADHAN != null) {
			Calendar lastAdhanCalendar = Calendar.getInstance();
			lastAdhanCalendar.setTime(LAST_ADHAN);
			lastAdhanCalendar.add(Calendar.MINUTE, Util.DELAY_MIN_BETWEEN_ADHAN);

			Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.setTime(new Date());

			outOfDate = currentCalendar.after(lastAdhanCalendar);
		}

		return outOfDate;
	}

	private static void cancelNotification(Context context, int id) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}

	/**
	 * @description Create a new Adhan Notification
	 * @param context
	 *            application context
	 */
	private static void createAdhanSoundNotif(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.prayer_now)
				.setContentTitle(context.getString(R.string.notif_name))
				.setContentText(context.getString(R.string.adhan_in_progress));

		Intent resultIntent = new Intent(context, HomeActivity.class);
		// The extra tells HomeActivity it was opened from the adhan notification.
		resultIntent.putExtra(Util.ADHAN_PARAM, true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds HomeActivity's declared parent activities so Back from the opened screen follows
		// the app hierarchy.
		stackBuilder.addParentStack(HomeActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the fixed ADHAN_NOTIF_ID so the completion listener can cancel exactly this
		// notification.
		mNotificationManager.notify(ADHAN_NOTIF_ID, mBuilder.build());
	}

	public static class UpdateService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			// Start-only service; binding is not supported.
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			// Reuses the cached city when it is fresh; otherwise mode 1 asks the loader to reload
			// for notifications.
			if (lastCity != null
					&& !Util.isLastUpdateOutOfDate(lastUpdate, OUT_OF_DATE)) {
				manageNotifForCity(getApplicationContext(), lastCity);
			} else {
				loadCurrentCity(getApplicationContext(), 1);
			}
		}
	}

	public static class AdhanUpdateService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			if (lastCity != null
					&& !Util.isLastUpdateOutOfDate(lastUpdate, OUT_OF_DATE)) {
				manageAdhanForCity(getApplicationContext(), lastCity);
			} else {
				// Mode 2 asks the loader to reload for the adhan.
				loadCurrentCity(getApplicationContext(), 2);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Destroying the adhan service also stops any adhan that is playing.
			stopMediaPlayer();
		}
	}

	public static void stopMediaPlayer() {
		// Exceptions are swallowed, for example when the player was already released by the
		// completion listener, and IS_PLAYING is then left unchanged.
		try {
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
			}
			IS_PLAYING = false;
		} catch (Exception e) {
		}
	}

	public static boolean isMediaPlaying() {
		boolean playing = false;
		// Reports false when no player exists or when querying the player throws.
		try {
			if (mPlayer != null) {
				playing = mPlayer.isPlaying();
			}
		} catch (Exception e) {
		}
		return playing;
	}
}
