package com.android.billingclient.api;

/** Stand-in for Google Play Billing (no billing service here; see BillingClient). */
public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
