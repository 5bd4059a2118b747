package com.android.billingclient.api;

/** Stand-in for Google Play Billing (no billing service here; see BillingClient). */
public class AcknowledgePurchaseParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setPurchaseToken(String purchaseToken) {
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams();
		}
	}
}
