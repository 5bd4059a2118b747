package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Stand-in for AdMob (no ad service here): an interstitial that always loads and shows nothing. */
public class InterstitialAd extends StandInFullScreenAd {

	private InterstitialAd(String adUnitId) {
		super(adUnitId);
	}

	public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
	}

	public void show(Activity activity) {
		present(null);
	}
}
