package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Google Play Billing (no billing service here): product details read from JSON. */
public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}

	public String getDescription() {
		return json.optString("description");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
