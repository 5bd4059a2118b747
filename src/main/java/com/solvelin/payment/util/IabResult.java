package com.solvelin.payment.util;

import com.android.billingclient.api.BillingClient;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	int billingResponseCode;

	public IabResult(int responseCode) {
		this.billingResponseCode = responseCode;
	}

	public int getResponse() {
		return billingResponseCode;
	}

	public boolean isSuccess() {
		return billingResponseCode == BillingClient.BillingResponseCode.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		String msg = null;

		if (billingResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
			msg = "Requested feature is not supported by Play Store on the current device";
		if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
			msg = "Play Store service is not connected now";
		if (billingResponseCode == BillingClient.BillingResponseCode.OK)
			msg = "Success";
		if (billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED)
			msg = "User pressed back or canceled a dialog";
		if (billingResponseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
			msg = "Network connection is down";
		if (billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
			msg = "Billing API version is not supported for the type requested";
		if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
			msg = "Requested product is not available for purchase";
		if (billingResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
			msg = "Invalid arguments provided to the API, application not correctly signed or properly set up in Google Play, or does not have necessary the permissions in its manifest";
		if (billingResponseCode == BillingClient.BillingResponseCode.ERROR)
			msg = "Fatal error during the API action";
		if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
			msg = "Failure to purchase since item is already owned";
		if (billingResponseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
			msg = "Failure to consume since item is not owned";

		return msg;
	}
}
