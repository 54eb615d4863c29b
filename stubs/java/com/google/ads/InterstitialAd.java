// Stand-in for the ad SDK's InterstitialAd: no ad ever loads, so isReady() is false and show() shows nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd {

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
