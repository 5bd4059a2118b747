package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Billing (no billing service here): a purchase read from its JSON
 * (purchaseState 0 = purchased, 2 = pending).
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson = jsonPurchaseInfo;
		this.signature = signature;
		json = new JSONObject(jsonPurchaseInfo);
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		if (ids != null)
			for (int i = 0; i < ids.length(); i++)
				skus.add(ids.optString(i));
		else if (json.has("productId"))
			skus.add(json.optString("productId"));
		return skus;
	}

	public int getPurchaseState() {
		int state = json.optInt("purchaseState", -1);
		return state == 0 ? PurchaseState.PURCHASED : state == 2 ? PurchaseState.PENDING : PurchaseState.UNSPECIFIED_STATE;
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}

	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}
}
