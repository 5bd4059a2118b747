package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for AdMob (no ad service here): told of the reward of a shown rewarded ad. */
public interface OnUserEarnedRewardListener {
	void onUserEarnedReward(RewardItem rewardItem);
}
