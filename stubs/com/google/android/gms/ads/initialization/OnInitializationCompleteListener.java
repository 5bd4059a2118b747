package com.google.android.gms.ads.initialization;

/** Stand-in for AdMob (no ad service here). */
public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
