/*
 * Wraps a Google Mobile Ads rewarded ad behind the Ad interface. loadAd starts an asynchronous
 * load; on success it stores the RewardedAd, attaches a full-screen callback that passes show,
 * dismiss, click and show-failure events to the AdListener, then calls onAdLoaded. The stored ad
 * is the loaded flag, cleared on load failure and once shown. setAdListener must come before
 * loadAd, since every callback uses the listener without a null check.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalvotec.debug.D;

/**
 * Rewarded ad that can be shown once per load and has no expiry time. The listener gets
 * onAdRewarded when the user earned the reward.
 */
public class AdmobRewardedAd implements Ad {

	/**
	 * Null until a load succeeds, and again after a show or a failed load; show dereferences it,
	 * so call show only while isLoaded is true.
	 */
	private RewardedAd ad;
	String adCode;
	private AdListener adListener;

	// CONSTRUCTORS

	AdmobRewardedAd(Context ctx, String adCode) {
		this.adCode = adCode;
	}

	// METHODS

	@Override
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	@Override
	public void loadAd(final Context context) {
		RewardedAd.load(
				context,
				adCode,
				AdmobAdsPlatform.getNewRequest(context),
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						AdmobRewardedAd.this.ad = ad;
						AdmobRewardedAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// A failure to show is reported through onAdFailedToLoad, with the
								// SDK code mapped to the platform's code.
								adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
							}

							@Override
							public void onAdDismissedFullScreenContent() {
								adListener.onAdClosed();
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// one show per load
								AdmobRewardedAd.this.ad = null;
								adListener.onAdOpened();
							}

							@Override
							public void onAdImpression() {

							}

							@Override
							public void onAdClicked() {
								adListener.onAdLeftApplication();
							}
						});

						adListener.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError err) {
						D.w("Err: #" + err.getCode() + ", " + err.getMessage());
						ad = null;
						adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(err.getCode()));
					}
				}
		);
	}

	@Override
	public boolean isLoaded() {
		return ad != null;
	}

	@Override
	public void show(Activity ctx) {
		ad.show(ctx, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem rewardItem) {
				adListener.onAdRewarded();
			}
		});
	}

	@Override
	public String getAnalyticsAdInfo() {
		String s = adCode;
		// A code longer than 32 characters is cut to its characters at 28 and 29; shorter codes
		// are kept whole, and null gives "ARWnull".
		if(s != null && s.length() > 32)
			s = s.substring(28, 30);
		return "ARW" + s;
	}

	@Override
	public String getAdUnitId() {
		// Once a show clears ad, this falls back to the configured code.
		return ad != null ? ad.getAdUnitId() : adCode;
	}

	@Override
	public boolean isSlow() {
		return false;
	}
}
