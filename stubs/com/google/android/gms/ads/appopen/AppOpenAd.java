package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Stand-in for AdMob (no ad service here): an app open ad that always loads and shows nothing. */
public class AppOpenAd extends StandInFullScreenAd {

	private AppOpenAd(String adUnitId) {
		super(adUnitId);
	}

	public static void load(Context context, final String adUnitId, AdRequest request, final AppOpenAdLoadCallback callback) {
		post(() -> callback.onAdLoaded(new AppOpenAd(adUnitId)));
	}

	public void show(Activity activity) {
		present(null);
	}

	public abstract static class AppOpenAdLoadCallback {
		public void onAdLoaded(AppOpenAd ad) {}
		public void onAdFailedToLoad(LoadAdError error) {}
	}
}
