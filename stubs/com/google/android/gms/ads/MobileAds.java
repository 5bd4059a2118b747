package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for AdMob (no ad service here): initialization answers at once, on the main thread. */
public class MobileAds {
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		Log.i("MobileAds", "stand-in initialized");
		if (listener != null)
			StandInFullScreenAd.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
	}

	/** No ad plays sound here. */
	public static void setAppMuted(boolean muted) {
	}

	/** Every ad here is a test ad already. */
	public static void setRequestConfiguration(RequestConfiguration configuration) {
	}
}
