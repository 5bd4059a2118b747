package com.android.billingclient.api;

import java.util.List;

/** Test-only access to the billing stand-in's owned products, for the one paid-branch test. */
public class OwnedProducts {
	public static List<String> ids() {
		return BillingClient.ownedProductIdsForTests;
	}
}
