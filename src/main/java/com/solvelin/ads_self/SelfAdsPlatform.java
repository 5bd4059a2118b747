package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;

/**
 * The app maker's own ads, shown in DialogSelfAd. They need no network and no ad code, are shown
 * only when forced (after the other platforms had nothing to show) and give no rewards.
 */
public class SelfAdsPlatform implements AdsPlatform {

	@Override
	public boolean initialize(Context ctx) {
		return DialogSelfAd.SHOW_SELF_AD;
	}

	@Override
	public Ad getNewInterstitialAd(Context ctx, String adCode) {
		return new SelfAd(adCode);
	}

	@Override
	public Ad getNewRewardedAd(Context ctx, String adCode) {
		throw new Error("Unsupported adType=" + AdType.Rewarded);
	}

	@Override
	public Ad getNewAppOpenAd(Context ctx, String adCode) {
		return new SelfAd(adCode);
	}

	@Override
	public String getAdCodePlatformKey(AdType adType) {
		return "selfAdCode";
	}

	@Override
	public void onStart(Activity ctx) {

	}

	@Override
	public void onStop(Activity ctx) {

	}

	@Override
	public boolean onlyShowWhenForced() {
		return true;
	}

	@Override
	public boolean hasAdType(AdType adType) {
		return adType != AdType.Rewarded;
	}
}
