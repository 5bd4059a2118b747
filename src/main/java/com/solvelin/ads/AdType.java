package com.solvelin.ads;

/** The kinds of full-screen ads; the name is used in keys and analytics (e.g. "Interstitial") */
public enum AdType {
	Interstitial,
	Rewarded,
	AppOpen
}
