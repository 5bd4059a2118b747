package com.solvelin.payment.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Provides convenience methods for in-app billing, built on the Play Billing client.
 * <p>
 * After instantiating, you must perform setup in order to start using the object.
 * To perform setup, call the {@link #startSetup} method and provide a listener;
 * that listener will be notified when setup is complete, after which (and not before)
 * you may call other methods.
 * <p>
 * After setup is complete, you will typically want to request an inventory of owned
 * items. See {@link #queryInventoryAsync}.
 */

public class
IabHelper {

	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static boolean DEBUG_PURCHASES = false;


	/**
	 * Callback for setup process. This listener's {@link #onIabSetupFinished} method is called
	 * when the setup process is complete.
	 */
	public interface OnIabSetupFinishedListener {
		/**
		 * Called to notify that setup is complete.
		 *
		 * @param result The result of the setup process.
		 */
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Callback for querying items.
	 */
	public interface QueryInventoryFinishedListener {
		/**
		 * Called to notify that an inventory query operation completed.
		 *
		 * @param result 0 is success, others are errors.
		 * @param inv    The inventory.
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Callback that notifies when a purchase is finished.
	 */
	public interface OnIabPurchaseFinishedListener {
		/**
		 * Called to notify that an in-app purchase finished.
		 *
		 * @param result   The result of the purchase.
		 * @param purchase The first reported purchase, or null if none was reported
		 */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}



	private OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;


	private BillingClient mBillingClient;

	// when set, queries use the static test SKU and fake responses for the requested SKU
	private boolean useTestSku = false;


	private static String testSku = "android.test.purchased";


	/**
	 * Creates an instance. After creation, it will not yet be ready to use. You must perform
	 * setup by calling {@link #startSetup} and wait for setup to complete. This constructor does not
	 * block and is safe to call from a UI thread.
	 *
	 * @param context  Your application or Activity context. Needed to build the billing client.
	 * @param base64Pk Unused.
	 */
	public IabHelper(Context context, String base64Pk) {
		if (DEBUG_PURCHASES) {D.d();}


		mBillingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						@BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
						if (DEBUG_PURCHASES) {D.d("responseCode=" + responseCode);}
						if (DEBUG_PURCHASES) {D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());}
						if (DEBUG_PURCHASES) {D.d("purchases=" + purchases);}
						if (DEBUG_PURCHASES && purchases != null) {D.d("purchases.size()=" + purchases.size());}

						if (DEBUG_PURCHASES) {D.d("onIabPurchaseFinishedListener=" + onIabPurchaseFinishedListener);}

						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
							for (Purchase purchase : purchases) {
								handlePurchase(purchase);
							}
						}

						if (onIabPurchaseFinishedListener != null)
							onIabPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(responseCode), purchases != null && !purchases.isEmpty() ? purchases.get(0) : null);
					}
				})
				.build();
	}


	private void debugPurchase(Purchase purchase) {
		D.d("purchase=" + purchase);
		D.d("purchase.getPackageName()=" + purchase.getPackageName());
		D.d("purchase.getSkus()=" + purchase.getSkus());
		D.d("purchase.getOrderId()=" + purchase.getOrderId());
		D.d("purchase.isAutoRenewing()=" + purchase.isAutoRenewing());
		D.d("purchase.getPurchaseTime()=" + purchase.getPurchaseTime() + "=" + getDate(purchase.getPurchaseTime(), "yyyy-dd-MM hh:mm:ss.SSS"));
		D.d("purchase.getPurchaseState()=" + purchase.getPurchaseState() + " (" + Purchase.PurchaseState.PURCHASED + "=PURCHASED, " + Purchase.PurchaseState.PENDING + "=PENDING)");
		D.d("purchase.isAcknowledged()=" + purchase.isAcknowledged());
		D.d("purchase.getDeveloperPayload()=" + purchase.getDeveloperPayload());
		D.d("purchase.getPurchaseToken()=" + purchase.getPurchaseToken());
		D.d("purchase.getSignature()=" + purchase.getSignature());
		D.d("purchase.getOriginalJson()=" + purchase.getOriginalJson());
	}




	private void handlePurchase(Purchase purchase) {
		if (DEBUG_PURCHASES) {debugPurchase(purchase);}

		// acknowledge completed purchases that were not acknowledged yet
		int purchaseState = purchase.getPurchaseState();
		if (purchaseState == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						if (DEBUG_PURCHASES) {D.d("billingResult.getResponseCode()=" + billingResult.getResponseCode());}
						if (DEBUG_PURCHASES) {D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());}

					}
				});
			}
		} else {
			D.d("Purchase is still pending");
		}
	}




	/**
	 * Launches the purchase UI flow for purchasing an item. This method
	 * is only available for in-app products.
	 *
	 * @param act                              The activity that initiates the purchase request.
	 * @param skuDetails                       The SKU to purchase.
	 * @param listener                         The listener to notify when the purchase process finishes
	 * @param developerPayload                 Unused.
	 */
	public void launchPurchaseFlow(Activity act, SkuDetails skuDetails, OnIabPurchaseFinishedListener listener, String developerPayload) {
		if (DEBUG_PURCHASES) {D.d();}
		onIabPurchaseFinishedListener = listener;

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
		BillingResult billingResult = mBillingClient.launchBillingFlow(act, billingFlowParams);
		@BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
		if (DEBUG_PURCHASES) {D.d("responseCode=" + responseCode);}
		if (DEBUG_PURCHASES) {D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());}
	}

	public void enableDebugLogging(boolean on) {
		if (DEBUG_PURCHASES) {D.d("on=" + on);}
	}

	/**
	 * Purchase results are delivered through the billing client listener, so activity
	 * results are never handled here.
	 *
	 * @param requestCode The requestCode as you received it.
	 * @param resultCode  The resultCode as you received it.
	 * @param data        The data (Intent) as you received it.
	 * @return Always false.
	 */
	@Deprecated
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG_PURCHASES) {D.d("requestCode=" + requestCode);}
		return false;
	}

	/**
	 * Asynchronous inventory query: loads the details of the given SKUs and then
	 * the owned in-app purchases, and calls back the specified listener upon completion.
	 * This method is safe to call from a UI thread.
	 *
	 * @param skus              the Skus to query
	 * @param listener          Listener to notify upon completion.
	 */
	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
		if (DEBUG_PURCHASES) {D.d();}

		final String requestedSku = skus.get(0);
		List<String> skuList = useTestSku ? Collections.singletonList(testSku) : skus;

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {

						@BillingClient.BillingResponseCode int responseCode = billingResult.getResponseCode();
						if (DEBUG_PURCHASES) {D.d("responseCode=" + responseCode);}
						if (DEBUG_PURCHASES) {D.d("billingResult.getDebugMessage()=" + billingResult.getDebugMessage());}
						Inventory inventory = new Inventory();

						if (DEBUG_PURCHASES) {D.d("skuDetailsList=" + skuDetailsList);}
						if (DEBUG_PURCHASES && skuDetailsList != null) {D.d("skuDetailsList.size()=" + skuDetailsList.size());}

						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							for (SkuDetails skuDetails : skuDetailsList) {

								if (DEBUG_PURCHASES) {
									D.d("skuDetails=" + skuDetails);
									D.d("skuDetails.getType()=" + skuDetails.getType());
									D.d("skuDetails.getSku()=" + skuDetails.getSku());
									D.d("skuDetails.getDescription()=" + skuDetails.getDescription());
									D.d("skuDetails.getPrice()=" + skuDetails.getPrice());
									D.d("skuDetails.getPriceCurrencyCode()=" + skuDetails.getPriceCurrencyCode());
								}

								// with the test SKU, report the details under the requested SKU
								if (useTestSku) {
									try {
										skuDetails = new SkuDetails("{\"productId\":\"" + requestedSku + "\",\"type\":\"inapp\",\"price\":\"RON\u00a04.03\",\"price_amount_micros\":4026077,\"price_currency_code\":\"RON\",\"title\":\"Sample Title\",\"description\":\"Sample description for product: android.test.purchased.\"}");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								inventory.addSkuDetails(skuDetails);
							}
						}


						// Go get purchases
						QueryPurchasesParams.Builder newParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP);
						mBillingClient.queryPurchasesAsync(newParams.build(), new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {

								if (DEBUG_PURCHASES) {D.d("purchasesList=" + purchasesList);}
								if (DEBUG_PURCHASES && purchasesList != null) {D.d("purchasesList.size()=" + purchasesList.size());}

								if (purchasesList != null) {
									for (Purchase purchase : purchasesList) {
										if (DEBUG_PURCHASES) {debugPurchase(purchase);}

										// with the test SKU, report the purchase under the requested SKU
										if (useTestSku) {
											try {
												purchase = new Purchase("{\"packageName\":\"com.pcvirt.ImageEditor\",\"orderId\":\"transactionId.android.test.purchased\",\"productId\":\"" + requestedSku + "\",\"developerPayload\":\"\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"inapp:com.pcvirt.ImageEditor:android.test.purchased\"}", purchase.getSignature());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										inventory.addPurchase(purchase);
									}
								}

								listener.onQueryInventoryFinished(new IabResult(responseCode), inventory);
							}
						});
					}
				});
	}

	public static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}





	/**
	 * Starts the setup process. This will start up the setup process asynchronously.
	 * You will be notified through the listener when the setup process is complete.
	 * This method is safe to call from a UI thread.
	 *
	 * @param listener The listener to notify when the setup process is complete.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (D.isDebugBuild) {
			if (DEBUG_PURCHASES) {D.d("Billing disabled");}
			int billingResponseCode = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE; // Billing API version is not supported for the type requested
			listener.onIabSetupFinished(new IabResult(billingResponseCode));
		} else {
			if (DEBUG_PURCHASES) {D.d();}
			mBillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					@BillingClient.BillingResponseCode int billingResponseCode = billingResult.getResponseCode();
					if (DEBUG_PURCHASES) {D.d("billingResponseCode=" + billingResponseCode);}
					if (DEBUG_PURCHASES) {D.d("billingResult.getResponseCode()=" + billingResult.getResponseCode());}
					listener.onIabSetupFinished(new IabResult(billingResponseCode));

				}

				@Override
				public void onBillingServiceDisconnected() {
					if (DEBUG_PURCHASES) {D.d();}
					int billingResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
					listener.onIabSetupFinished(new IabResult(billingResponseCode));
				}
			});
		}
	}

}
