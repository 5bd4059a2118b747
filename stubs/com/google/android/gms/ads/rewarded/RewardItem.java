package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob (no ad service here): the reward of a rewarded ad. */
public interface RewardItem {
	int getAmount();
	String getType();
}
