package com.selravo.salattimes.ads;

import android.content.Context;

import com.selravo.salattimes.util.Util;

import java.util.Random;

public class UtilAds {
	
	// used for store how much ad are displayed in the application
	public static final String AD_COUNTER_KEY = "adCounterKey";
	// used to save the random threshold above which an ad is displayed
	public static final String AD_THRESOLD_KEY = "adThresoldKey";
	
	/**
	 * Bounds for the random threshold, both inclusive, so the threshold is one of 61 values from
	 * 20 to 80.
	 */
	public static final int AD_COUNTER_THRESOLD_MIN = 20;
	public static final int AD_COUNTER_THRESOLD_MAX = 80;
	
	public static final Random RANDOM = new Random();

	// On generer des donnees aleatoires contenu dans les pref
	public static void init(Context context) {
		init(context, false);
	}
	
	public static void init(Context context, boolean force) {
		// Random ad thresold
		// If we found no pref for random ad thresold, we generate it
		int adThresold = Util.getPreferenceValue(AD_THRESOLD_KEY, -1, context);

		// -1 marks a missing preference. Forcing regenerates the threshold even when one is
		// already stored.
		if (adThresold == -1 || force) {
			adThresold = randomBetween(AD_COUNTER_THRESOLD_MIN, AD_COUNTER_THRESOLD_MAX);
			Util.saveInPreferences(context, AD_THRESOLD_KEY, adThresold);
		}

		// If we found no pref for ad counter, we reset it
		int adCounter = Util.getPreferenceValue(AD_COUNTER_KEY, -1, context);

		// Forcing also restarts the count at 0, so a renewed threshold starts from an empty
		// counter.
		if (adCounter == -1 || force) {
			Util.saveInPreferences(context, AD_COUNTER_KEY, 0);
		}
	}

	// On renouvelle !
	public static void renew(Context context) {
		init(context, true);
	}
	
	// retourne le compteur de ads
	public static int adCounter(Context context) {
		init(context);

		return Util.getPreferenceValue(AD_COUNTER_KEY, -1, context);
	}
	
	public static int incCounter(Context context) {
		// init is not called here, so with no stored counter -1 + 1 saves 0.
		int count = Util.getPreferenceValue(AD_COUNTER_KEY, -1, context);
		count++;
		Util.saveInPreferences(context, AD_COUNTER_KEY, count);

		return count;
	}
	
	public static int adCounterThresold(Context context) {
		init(context);
		return Util.getPreferenceValue(AD_THRESOLD_KEY, -1, context);
	}

	public static boolean mustBeDisplayed(Context context) {
		int count = Util.getPreferenceValue(AD_COUNTER_KEY, -1, context);
		int thresold = Util.getPreferenceValue(AD_THRESOLD_KEY, -1, context);

		// Strictly greater: with threshold 20, the ad shows from the 21st count. If neither value
		// is stored, -1 > -1 is false.
		return count > thresold;
	}

	// Retourne un randint entre la limite basse et la limite haute
	public static int randomBetween(int bas, int haut) {
		// Inclusive on both ends, e.g. (20, 80) gives nextInt(61) + 20. haut must be at least bas,
		// or nextInt gets a bound below 1 and throws.
		return RANDOM.nextInt((haut - bas) + 1) + bas;
	}
}
