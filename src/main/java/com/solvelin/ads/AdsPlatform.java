package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/** A source of full-screen ads */
public interface AdsPlatform {
	/** @return false if the platform cannot be used */
	boolean initialize(Context ctx);

	Ad getNewInterstitialAd(Context ctx, String adCode);

	Ad getNewRewardedAd(Context ctx, String adCode);

	Ad getNewAppOpenAd(Context ctx, String adCode);

	/** @return the key under which the ad code of adType is stored for this platform */
	String getAdCodePlatformKey(AdType adType);

	void onStart(Activity ctx);

	void onStop(Activity ctx);

	/** True for a platform whose ads are shown only after the others had none to show */
	boolean onlyShowWhenForced();

	boolean hasAdType(AdType adType);
}
