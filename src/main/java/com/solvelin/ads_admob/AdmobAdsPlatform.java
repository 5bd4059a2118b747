/*
 * Connects the generic ads layer to Google Mobile Ads. initialize sets up the SDK, and the three
 * factory methods hand out AdmobInterstitialAd, AdmobRewardedAd and AdmobAppOpenAd objects for a
 * given unit id. getAdCodePlatformKey names the configuration key that holds each ad type's unit
 * id. The shown ad classes call back into getNewRequest and getAdsPlatformErrorCode, so their
 * loads share one request shape and their SDK errors are translated the same way; the start and
 * stop hooks do nothing.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Arrays;

/**
 * Ads platform for monetizing through Admob.
 */
public class AdmobAdsPlatform implements AdsPlatform {
	@Override
	public boolean initialize(Context ctx) {
		try {
			// The completion listener is empty, so nothing waits for initialization to finish;
			// initialize returns true as soon as the calls below succeed.
			MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {

				}
			});
			// Mutes ad audio across the app through the SDK.
			MobileAds.setAppMuted(true);

			// Kept in a static field, and true only when both D.isDebugDevice and the instance
			// flag below are true.
			requestAsTestDevice = D.isDebugDevice && REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES;
			if(requestAsTestDevice) {
				RequestConfiguration.Builder requestConfiguration = new RequestConfiguration.Builder();
				requestConfiguration.setTestDeviceIds(Arrays.asList(D.getMd5AndroidId(ctx)));
				MobileAds.setRequestConfiguration(requestConfiguration.build());
			}

			return true;
		}
		catch(Throwable e) {
			// Any Throwable from SDK setup is passed to A.sendNonFatalException and turned into
			// false, so a failed setup does not crash the caller.
			e.printStackTrace();
			A.sendNonFatalException(e);
			return false;
		}
	}

	@Override
	public Ad getNewInterstitialAd(Context ctx, String adCode) {
		return new AdmobInterstitialAd(ctx, adCode);
	}

	@Override
	public Ad getNewRewardedAd(Context ctx, String adCode) {
		return new AdmobRewardedAd(ctx, adCode);
	}

	@Override
	public Ad getNewAppOpenAd(Context ctx, String adCode) {
		return new AdmobAppOpenAd(ctx, adCode);
	}

	@Override
	public String getAdCodePlatformKey(AdType adType) {
			// Maps an ad type to the key under which its unit id is configured; because
			// useGoogleTestIds returns true, the test keys are the ones returned. Types other than
			// the three listed throw an Error.
			if(adType == AdType.Rewarded)
			return useGoogleTestIds() ? "admobTestRwCode" : "adRwCode";
		else if(adType == AdType.Interstitial)
			return useGoogleTestIds() ? "admobTestFsCode" : "ad_fs_code";
		else if(adType == AdType.AppOpen)
			return useGoogleTestIds() ? "admobTestApOpCode" : "adApOpCode";
		else
			throw new Error("Unsupported adType=" + adType);
	}

	/**
	 * Builds a default request with no extras; each shown ad class passes it to its SDK load call.
	 */
	public static AdRequest getNewRequest(Context context) {
		AdRequest arb= new AdRequest.Builder().build();
		arb.isTestDevice(context);
		return arb;
	}

	/**
	 * Converts platform specific error code to AdsPlatform error code
	 */
	public static int getAdsPlatformErrorCode(int errorCode) {
		// The checks run in sequence rather than as else-if, so a value rewritten by one test is
		// checked again by the following ones; a code matching none is returned unchanged.
		if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR)
			errorCode = 0;
		if(errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST)
			errorCode = 1;
		if(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
			errorCode = 2;
		if(errorCode == AdRequest.ERROR_CODE_NO_FILL)
			errorCode = 3;
		return errorCode;
	}



	@Override
	public void onStart(Activity ctx) {

	}

	@Override
	public void onStop(Activity ctx) {

	}

	@Override
	public boolean onlyShowWhenForced() {
		return false;
	}

	private boolean useGoogleTestIds() {
		return true;
	}

	@Override
	public boolean hasAdType(AdType adType) {
		return true;
	}

	// STATIC VARS, CONSTANTS, COMPONENTS
	private static boolean requestAsTestDevice;

	/**
	 * Package-visible instance flag read by initialize; while it is true, debug devices are
	 * registered as test devices.
	 */
	boolean REQUEST_AS_TEST_DEVICE_ON_DEBUG_DEVICES = true;

}
