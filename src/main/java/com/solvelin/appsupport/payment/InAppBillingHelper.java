package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.payment.util.Base64;
import com.solvelin.payment.util.IabHelper;
import com.solvelin.payment.util.IabResult;
import com.solvelin.payment.util.Inventory;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Collections;
import java.util.Date;

/**
 * Utility class to handle In-App Billing purchases.
 *
 * Also used to share the app purchase info between all the activities.
 */
public class InAppBillingHelper {

	public static final boolean DEBUG_PURCHASES = IabHelper.DEBUG_PURCHASES;

	private static IabHelper mIabHelper;

	// -- constants
	private static final String SKU_NO_ADS = "no_ads";

	// -- settings
	private static final String SETTING_IAB_LAST_UPDATE = "iablu"; // time of the last inventory query
	private static final String SETTING_NO_ADS_PRICE = "naprice";
	private static final String SETTING_NO_ADS_KEY = "nakey"; // Purchased product instant check (before contacting play)

	private static final float FORCED_UPDATE_INTERVAL_HOURS = 6;

	// -- helper vars
	private static enum SetupState {
		PENDING, RUNNING_SETUP, RUNNING_QUERY, COMPLETED,
		ERROR_GENERAL, ERROR_BILLING_UNAVAILABLE, ERROR_INVENTORY_QUERY_FAILED;
		public static boolean isError(SetupState s) { return s == ERROR_GENERAL || s == ERROR_BILLING_UNAVAILABLE || s == ERROR_INVENTORY_QUERY_FAILED; }
		public static boolean isRunning(SetupState s) { return s == RUNNING_SETUP || s == RUNNING_QUERY; }
	}

	private static volatile SetupState mSetupState = SetupState.PENDING;

	private static Event mOnQueryFinished = new Event();
	private static volatile Boolean mNoAdsPurchased = null;
	private static Inventory mInventory;
	private static String mNoAdsPrice;

	public static SetupState getSetupState() { return mSetupState; }

	/**
	 * Gets public key, inits In-App Billing helper, finds the skuDetails
	 *
	 * @param context - needed for most calls
	 */
	public static void startSetup (final Context context) {
		if (DEBUG_PURCHASES) { D.d(); }

		// don't run when already running
		if (SetupState.isRunning(mSetupState)) { return; }

		// don't run when already completed or permanent error state
		if (mSetupState == SetupState.COMPLETED || SetupState.isError(mSetupState)) {
			mOnQueryFinished.callAndClear();
			return;
		}

		// get data from settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		mNoAdsPrice = settings.getString(SETTING_NO_ADS_PRICE, null);

		String naKey = settings.getString(SETTING_NO_ADS_KEY, null);
		long ladata = settings.getLong(SETTING_IAB_LAST_UPDATE, -1);
		float hoursSince = (new Date().getTime() - ladata) / 3600000f; // hours since last update
		boolean validNaKey = naKey != null && _generateNAKey().equals(naKey);
		if (DEBUG_PURCHASES) { D.d("validNaKey="+validNaKey); }

		// quickly use the cached purchase state when data looks ok
		if (hoursSince < FORCED_UPDATE_INTERVAL_HOURS && mNoAdsPrice != null && (validNaKey || mNoAdsPurchased != null)) {
			mNoAdsPurchased = validNaKey;
			if (DEBUG_PURCHASES) { D.d("mNoAdsPurchased="+mNoAdsPurchased); }
			mOnQueryFinished.callAndClear();
		}

		_initIabHelper(context);

		mSetupState = SetupState.RUNNING_SETUP;

		// setup may take time - query inventory when setup is complete
		try {
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess() == false) {
						D.e("in-app billing error: result.getResponse()=" + result.getResponse() + ", result.getMessage()=" + result.getMessage());
						mSetupState = result.getResponse() == 3
								? SetupState.ERROR_BILLING_UNAVAILABLE : SetupState.ERROR_GENERAL;
						mOnQueryFinished.callAndClear(); // notify waiting listeners anyway
						return; // app will continue to work, just with no payment service
					}

					if (mIabHelper == null) {
						return;
					}

					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					_queryInventory(context);
				}
			});
		}
		catch (IllegalStateException ex) {
			ex.printStackTrace();
			try {
				_queryInventory(context);
			}
			catch (IllegalStateException exx) {
				// nothing to do
			}
		}
	}

	private static void _queryInventory (final Context context) {
		mSetupState = SetupState.RUNNING_QUERY;

		mIabHelper.queryInventoryAsync(Collections.singletonList(SKU_NO_ADS),
				new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory i) {
						if (DEBUG_PURCHASES) { D.d("result.isFailure()="+result.isFailure()); }
						if (mIabHelper == null) {
							return;
						}

						// Is it a failure?
						if (result.isFailure()) {
							D.e("In-App Billing failed to query inventory: " + result);
							mSetupState = SetupState.ERROR_INVENTORY_QUERY_FAILED;
						} else {
							mInventory = i;

							// check no-ads
							if (i != null) {
								_updateNoAdsPurchase(context, i.getPurchase(SKU_NO_ADS));
								_updateNoAdsDetails(context, i.getSkuDetails(SKU_NO_ADS));
							}

							PreferenceManager.getDefaultSharedPreferences(context).edit()
									.putLong(SETTING_IAB_LAST_UPDATE, new Date().getTime()).apply();

							mSetupState = SetupState.COMPLETED;
						}

						mOnQueryFinished.callAndClear();
					}
				});
	}

	// -- getters

	public static void onceInventoryAvailable(final Runnable r) {
		// call here when no-ads purchase is not important, only inventory
		if (mInventory != null) {
			r.run();
			return;
		}

		mOnQueryFinished.addListener(r);
	}

	public static boolean knownPurchasedNoAds() {
		// does not start the setup, only returns the already known state - see canShowAds() for that
		return mNoAdsPurchased != null && mNoAdsPurchased;
	}

	public static Inventory getInventory () { return mInventory; }

	public static String getNoAdsPrice () {
		return mNoAdsPrice;
	}

	// -- can show ads

	public static Boolean canShowAds(final Context context) {
		return canShowAds(context, null);
	}

	public static Boolean canShowAds(final Context context, Runnable returnAfterFinishIfNull) {
		if ("Pro".equals(context.getResources().getString(R.string.app_release))) {
			if (DEBUG_PURCHASES) { D.d("is PRO"); }
			return false;
		}

		// do setup when mNoAdsPurchased not yet received?
		if (SetupState.isError(mSetupState)) {
			if (DEBUG_PURCHASES) { D.d("state error: mSetupState="+mSetupState); }
			return true;
		}
		if (mNoAdsPurchased != null) {
			if (DEBUG_PURCHASES) { D.d("mNoAdsPurchased="+mNoAdsPurchased); }
			return mNoAdsPurchased == false;
		}

		// need return after finish?
		if (returnAfterFinishIfNull != null) {
			mOnQueryFinished.addListener(returnAfterFinishIfNull);

			// verify if setup already running
			if (SetupState.isRunning(mSetupState) == false) {
				startSetup(context);
			}
		}

		return null; // not known yet
	}

	// -- buy

	/**
	 *
	 * @param onPurchaseFinished - called after a successful purchase; errors are shown to the user
	 */
	public static void launchNoAdsPurchaseFlow(final Activity activity, final Runnable onPurchaseFinished) {
		_initIabHelper(activity);

		// stop if mInventory is null
		if (mInventory == null) {
			AH.msg(activity, "Error launching purchase flow: mInventory=" + mInventory);
			return;
		}

		try {
			mIabHelper.launchPurchaseFlow(activity, mInventory.getSkuDetails(SKU_NO_ADS),
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							if (mIabHelper == null) { // check mIabHelper
								return;
							}

							if (result.isFailure()) {
								// If user closed the dialog, no error message is needed
								if (result.getResponse() == 1 || result.getResponse() == -1005) { // canceled by the user
									return;
								}

								AH.msg(activity, "Error purchasing: " + result.getMessage());

								Throwable ex = new Error("InAppBillingHelper.launchNoAdsPurchaseFlow() failure, [" + result.getResponse() + "] " + result.getMessage()
										+ ", mSetupState=" + mSetupState + ", mNoAdsPurchased=" + mNoAdsPurchased);
								A.sendNonFatalException(ex);
								return;
							}

							if (_verifyDeveloperPayload(info) == false) {
								AH.msg(activity, "Error purchasing. Authenticity verification failed.");
								return;
							}

							_updateNoAdsPurchase(activity, info);
							if (onPurchaseFinished != null) { onPurchaseFinished.run(); }
						}
					}, "");
		}
		catch (IllegalStateException ex) {
			AH.msg(activity, "Error launching purchase flow: " + ex.getMessage());
			A.sendNonFatalException(ex);
		}
	}

	public static boolean handleActivityResult (int requestCode, int resultCode, Intent data) {
		// activity results are not handled here
		return false;
	}

	// -- helper functions

	public static void dispose () {}

	// -- static helper functions

	private static void _initIabHelper(Context context) {
		// don't init twice
		if (mIabHelper != null) {
			return;
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		mIabHelper = new IabHelper(context, AH.getBase64EncodedPublicKey());

		// enable debug logging (for a production application, you should set this to false).
		mIabHelper.enableDebugLogging(D.isDebugBuild);
	}

	private static void _updateNoAdsPurchase (Context context, Purchase p) {
		if (DEBUG_PURCHASES) { D.d("mNoAdsPurchased="+mNoAdsPurchased); }
		if (DEBUG_PURCHASES && mNoAdsPurchased != null) {
			D.d("mNoAdsPurchased="+mNoAdsPurchased);
		}

		mNoAdsPurchased = p != null && p.getSkus().get(0).equals(SKU_NO_ADS) && _verifyDeveloperPayload(p); // verify sku also
		if (DEBUG_PURCHASES) { D.w("mNoAdsPurchased="+mNoAdsPurchased); }

		if (mNoAdsPurchased) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SETTING_NO_ADS_KEY, _generateNAKey()).apply();
			A.sendBehaviorEvent("iap " + SKU_NO_ADS, "returning buyer");
			A.sendBehaviorEvent("iap " + SKU_NO_ADS, "rb "+ AdHelper.getDeviceUniqueId_T(context)); // get unique id when first returning buyer action is performed
		}
	}

	private static void _updateNoAdsDetails (Context context, SkuDetails sd) {
		if (sd != null) {
			mNoAdsPrice = sd.getPrice();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SETTING_NO_ADS_PRICE, mNoAdsPrice).apply();
		}
	}

	private static String _generateNAKey() {
		// device dependent key
		String id = "";
		id += Build.MANUFACTURER + "-";
		id += Build.MODEL + "-";
		id += Build.PRODUCT;

		id = "com.example.pepper" + id;

		String key = Base64.encode(id.getBytes());

		return key;
	}

	private static boolean _verifyDeveloperPayload(Purchase p) {
		if (DEBUG_PURCHASES) { D.d("p.getPurchaseState()="+p.getPurchaseState()); }

		return p.getPurchaseState() == 1; // 1 = purchased
	}
}
