package com.solvelin.ads;

/** Told by an Ad what happens to it */
public interface AdListener {
	void onAdLoaded();

	/** @param errorCode - 0 internal error, 1 invalid request, 2 network error, 3 no fill, or the platform's own code */
	void onAdFailedToLoad(int errorCode);

	void onAdOpened();

	void onAdClosed();

	/** The user clicked the ad, which usually takes him out of the app */
	void onAdLeftApplication();

	/** The user earned the reward of a rewarded ad */
	void onAdRewarded();
}
