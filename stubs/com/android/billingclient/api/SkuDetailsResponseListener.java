package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing (no billing service here; see BillingClient). */
public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
