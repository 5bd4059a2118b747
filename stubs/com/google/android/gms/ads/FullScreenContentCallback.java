package com.google.android.gms.ads;

/** Stand-in for AdMob (no ad service here): callbacks of a shown full-screen ad. */
public abstract class FullScreenContentCallback {
	public void onAdClicked() {}
	public void onAdDismissedFullScreenContent() {}
	public void onAdFailedToShowFullScreenContent(AdError adError) {}
	public void onAdImpression() {}
	public void onAdShowedFullScreenContent() {}
}
