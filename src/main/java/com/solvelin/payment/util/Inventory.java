package com.solvelin.payment.util;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * The SKU details and purchases found by IabHelper.queryInventoryAsync, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	/** @return the details of the SKU, or null if not known */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetailsMap.get(sku);
	}

	/** @return the purchase of the SKU, or null if it is not owned */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails skuDetails) {
		skuDetailsMap.put(skuDetails.getSku(), skuDetails);
	}

	void addPurchase(Purchase purchase) {
		for (String sku : purchase.getSkus())
			purchaseMap.put(sku, purchase);
	}
}
