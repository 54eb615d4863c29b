package com.selravo.salattimes.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selravo.salattimes.util.Util;

import java.util.Calendar;

/**
 * @description BroadcastReceiver to catch "BOOT_COMPLETED" event.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Prefix must match the preference keys read in NotifPrayersReceiver ("notifFor_" plus
		// prayer name).
		String prefix = Util.NOTIF_KEY_PREFIX;
		int nbEnabled = Util.nbEnabled(context, prefix);
		if (nbEnabled > 0) {
			// Alarms are scheduled only if at least one prayer is enabled: notifications checked
			// every 30 s, adhan every 5 s.
			startService(context, Util.NOTIF_DELAY,
					NotifPrayersReceiver.NOTIF_UPDATE);
		}

		prefix = Util.ADHAN_KEY_PREFIX;
		nbEnabled = Util.nbEnabled(context, prefix);
		if (nbEnabled > 0) {
			startService(context, Util.ADHAN_NOTIF_DELAY,
					NotifPrayersReceiver.ADHAN_NOTIF_UPDATE);
		}
	}

	/**
	 * @description start a given service to periodically load last known
	 *              location to check if there's a notification to send.
	 * @param context
	 *            context Android
	 * @param delay
	 *            delay between two calls
	 * @param updateString
	 *            update action string (notif or adhan)
	 */
	private void startService(Context context, int delay, String updateString) {
		Intent intent = new Intent(updateString);
		// The action string separates the two alarms; setRepeating with an equal PendingIntent
		// replaces the earlier alarm instead of adding one.
		PendingIntent pIntent = PendingIntent
				.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// First trigger one second from now; RTC alarms do not wake a sleeping device.
		calendar.add(Calendar.SECOND, 1);
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				delay, pIntent);
	}
}
