package com.google.android.gms.ads;

/** Stand-in for AdMob (no ad service here): a load error (the stand-in loads never fail). */
public class LoadAdError extends AdError {
	public LoadAdError(int code, String message) {
		super(code, message);
	}
}
