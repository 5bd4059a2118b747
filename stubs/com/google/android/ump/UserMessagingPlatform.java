package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (no consent service here): it answers as for a
 * user who needs no consent form (status NOT_REQUIRED, no form, ads may be requested). Every
 * listener is called on the main thread, with no error.
 */
public class UserMessagingPlatform {
	private static ConsentInformation consentInformation;

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null)
			consentInformation = new ConsentInformation() {
				@Override
				public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
						OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
					post(onSuccess::onConsentInfoUpdateSuccess);
				}

				@Override
				public boolean canRequestAds() {
					return true;
				}

				@Override
				public boolean isConsentFormAvailable() {
					return false;
				}

				@Override
				public int getConsentStatus() {
					return ConsentStatus.NOT_REQUIRED;
				}
			};
		return consentInformation;
	}

	/** No form is required: the listener is told it was dismissed, without error. */
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		post(() -> listener.onConsentFormDismissed(null));
	}

	/** There is no privacy options form: the listener is told it was dismissed, without error. */
	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		post(() -> listener.onConsentFormDismissed(null));
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
