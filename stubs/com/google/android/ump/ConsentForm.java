package com.google.android.ump;

/** Stand-in for UMP (no consent service here; see UserMessagingPlatform): there is no form. */
public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
