package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics (no crash-reporting service here): it logs what it is given. */
public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void recordException(Throwable e) {
		Log.w(TAG, "non-fatal exception", e);
	}

	public void sendUnsentReports() {
	}
}
