/*
 * Nothing here reaches Google Play. The Context given to newBuilder is ignored, no service is
 * bound, and onBillingServiceDisconnected is never called, so the code path for a disconnect
 * cannot be reached through this stub.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing (no billing service here). It answers unpaid: setup succeeds,
 * every asked product has details (price "$1.99"), nothing is owned, and a purchase flow ends
 * cancelled by the user. All listeners are called on the main thread.
 */
public class BillingClient {
	/** Test-only: product ids that queryPurchasesAsync reports as owned. No app code path fills it. */
	static final List<String> ownedProductIdsForTests = new ArrayList<>();

	private static final String TAG = "BillingClient";
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> list = new ArrayList<>();
		try {
			for (String sku : params.skus) {
				JSONObject o = new JSONObject().put("productId", sku).put("type", params.type)
						.put("price", "$1.99").put("price_amount_micros", 1990000).put("price_currency_code", "USD")
						.put("title", sku).put("description", "Stand-in product: no billing service here");
				list.add(new SkuDetails(o.toString()));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
	}

	/**
	 * Unlike the real library, which returns only purchases of the requested product type, this
	 * stub ignores the params. Each id in ownedProductIdsForTests comes back as a purchased,
	 * acknowledged item.
	 */
	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
		final List<Purchase> list = new ArrayList<>();
		try {
			for (String id : ownedProductIdsForTests)
				list.add(new Purchase(new JSONObject().put("productId", id).put("purchaseState", 0)
						.put("purchaseToken", "test-token-" + id).put("acknowledged", true).toString(), ""));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list));
	}

	/** The flow "opens" and ends unpaid: the listener gets USER_CANCELED and no purchase. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		Log.i(TAG, "stand-in purchase flow for " + params.skuDetails.getSku() + ": cancelled");
		post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "No billing service here"), null));
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public @interface BillingResponseCode {
		int SERVICE_TIMEOUT = -3;
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
	}
}
