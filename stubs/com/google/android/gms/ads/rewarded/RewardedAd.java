package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * Stand-in for AdMob (no ad service here): a rewarded ad that always loads; shown, it reports the
 * reward (amount 1, type "reward") and is then dismissed.
 */
public class RewardedAd extends StandInFullScreenAd {

	private RewardedAd(String adUnitId) {
		super(adUnitId);
	}

	public static void load(Context context, final String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
		post(() -> callback.onAdLoaded(new RewardedAd(adUnitId)));
	}

	public void show(Activity activity, final OnUserEarnedRewardListener listener) {
		present(() -> listener.onUserEarnedReward(new RewardItem() {
			@Override
			public int getAmount() {
				return 1;
			}

			@Override
			public String getType() {
				return "reward";
			}
		}));
	}
}
