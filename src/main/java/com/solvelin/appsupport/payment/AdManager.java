/*
 * Builds an ordered list of ad platforms from a resource array and checks every interstitial
 * request against canShowAds. The constructor maps each name to a platform and keeps, in resource
 * order, only those whose initialize succeeds; the first one kept is the default used for
 * preloading and lifecycle calls. When ads are not allowed, the show and preload methods report -6
 * to the listener instead of showing anything. The Safe wrappers turn most exceptions into a
 * message, a report and -9, but rethrow those whose message starts with "Invalid adCode=". The
 * static getDebugInfo builds a text report.
 */
package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.ads_admob.AdmobAdsPlatform;
import com.solvelin.ads_self.SelfAdsPlatform;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.ads.R;
import com.zalvotec.analytics.A;

import java.util.ArrayList;

public class AdManager {

	private static final boolean DEBUG = false;

	/**
	 * Holds only platforms that initialized; index 0 is the default.
	 */
	public ArrayList<AdsPlatform> adsPlatforms = new ArrayList<>();

	private BaseApplication app;

	/**
	 * Stricter than canShowAdsEver: it also checks for an ad already showing, the reshow interval
	 * and remaining rewarded no-ads time.
	 */
	public static boolean canShowAdsNow(BaseApplication<?> app) {
		return canShowAds(app, true);
	}

	public static boolean canShowAdsEver(BaseApplication<?> app) {
		return canShowAds(app, false);
	}

	/**
	 * @param now - true to also check the conditions for showing an ad right now
	 */
	public static boolean canShowAds(BaseApplication<?> app, boolean now) {
		if(!app.hasAds) {
			return false; // app support for ads not turned on
		}
		if(now && AdHelper.isAnyAdShowing()) {
			return false; // Another ad is already showing
		}
		// Check if user bought NO-ADS
		if(app.settInAppPurchases) {
			Boolean hasIAPsupport = InAppBillingHelper.canShowAds(app);
			// A null answer does not block ads; only an explicit false does.
			if(hasIAPsupport != null && hasIAPsupport == false) {
				return false; // User must not view ads
			}
		}

		if (now && !AdHelper.isInterstitialAdReshowIntervalPassed(app))
			return false;

		// With now false this returns true. With rewarded ads on, a remaining time of 0 or less
		// allows ads, while any positive value blocks them.
		return !now || !app.hasRewardedAds || AdHelper.getRemainingRewardedNoAdsTime(AH.getSettings(app)) <= 0;
	}

	public AdManager(BaseApplication app) {

		if(app == null)
			throw new Error("Invalid activity=" + app);
		// A static flag, overwritten by every construction and shared by all AdHelper callers.
		AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED = app.getResources().getBoolean(R.bool.reshow_interval_admob_controlled);

		this.app = app;

		// Every entry must be "admob" or "self", otherwise an Error is thrown; the array order
		// sets platform priority.
		String[] adsPlatformsOrdered = app.getResources().getStringArray(com.solvelin.ads_admob.R.array.ads_platforms);
		ArrayList<AdsPlatform> newAdPlatforms = new ArrayList<AdsPlatform>();
		for(String platform : adsPlatformsOrdered) {
			if(platform.equals("admob"))
				newAdPlatforms.add(new AdmobAdsPlatform());
			else if(platform.equals("self"))
				newAdPlatforms.add(new SelfAdsPlatform());
			else
				throw new Error("module ads_" + platform + " not imported in settings.gradle, adshelper.gradle and above");
		}

		for(AdsPlatform adPlatform : newAdPlatforms) {
			// A platform whose initialize returns false is dropped without any report.
			if(adPlatform.initialize(app))
				adsPlatforms.add(adPlatform);
		}
	}

	public void showInterstitialAdWithProgressSafe(Activity activity, AdHelper.AdInfo ai, FullscreenAd.FullscreenAdListener fullscreenAdListener)
	{
		try {
			showInterstitialAdWithProgress(activity, ai, fullscreenAdListener);
		}catch (Throwable e)
		{
			// The null check comes first because getMessage may return null.
			if(e.getMessage() != null && e.getMessage().startsWith("Invalid adCode="))
				throw e;
			AH.msg(app, "Error: " + e.getMessage());
			e.printStackTrace();
			A.sendNonFatalException(e);
			fullscreenAdListener.onInterstitialAdFinished(-9);
		}
	}

	public void preloadInterstitialAdIfAppropriateSafe(Activity activity, AdHelper.AdInfo ai, FullscreenAd.FullscreenAdListener fullscreenAdListener)
	{
		try {
			preloadInterstitialAdIfAppropriate(activity, ai, fullscreenAdListener);
		}catch (Throwable e)
		{
			if(e.getMessage() != null && e.getMessage().startsWith("Invalid adCode="))
				throw e;
			AH.msg(app, "Error: " + e.getMessage());
			e.printStackTrace();
			A.sendNonFatalException(e);

			fullscreenAdListener.onInterstitialAdFinished(-9);
		}
	}

	/**
	 * Uses only the default platform and updates the ad code for it before preloading.
	 */
	private void preloadInterstitialAdIfAppropriate(Activity activity, AdHelper.AdInfo ai, FullscreenAd.FullscreenAdListener fullscreenAdListener) {

		if(canShowAdsEver(app)) {
			AdsPlatform adPlatform = getDefaultAdPlatform();
			ai.updateAdCode(adPlatform);
			AdHelper.preloadInterstitialAd(activity, adPlatform, ai, fullscreenAdListener);
		}
		else {
			fullscreenAdListener.onInterstitialAdFinished(-6);
		}
	}

	public void showInterstitialAdWithProgress(Activity activity, AdHelper.AdInfo ai, FullscreenAd.FullscreenAdListener fullscreenAdListener) {

		if(canShowAdsEver(app)) {

			// Passes every initialized platform, unlike preloading, which uses only the default.
			AdHelper.showInterstitialAdWithProgress(activity, adsPlatforms, ai, false, new FullscreenAd.ExtFullscreenAdListener(fullscreenAdListener) {
				@Override // Last recheck right before the ad opens
				public boolean onInterstitialAdBeforeOpened() {
					return canShowAdsEver(app);
				}
			});
		}
		else {
			fullscreenAdListener.onInterstitialAdFinished(-6);
		}
	}

	/**
	 * Uses the stricter "now" check, and returns false after reporting -6.
	 */
	public boolean showInterstitialAdIfPreloaded(Activity activity, AdHelper.AdInfo ai, FullscreenAd.FullscreenAdListener fullscreenAdListener) {

		if(canShowAdsNow(app)) {
			return AdHelper.showInterstitialAdIfPreloaded(activity, adsPlatforms, ai, fullscreenAdListener);
		}
		else {
			fullscreenAdListener.onInterstitialAdFinished(-6);
			return false;
		}
	}

	/**
	 * Only the default platform receives lifecycle calls.
	 */
	public void onStart(Activity activity) {
		if(adsPlatforms != null) {
			getDefaultAdPlatform().onStart(activity);
		}
	}

	public void onStop(Activity activity) {
		if(adsPlatforms != null) {
			getDefaultAdPlatform().onStop(activity);
		}
	}

	private AdsPlatform getDefaultAdPlatform() {
		return adsPlatforms.get(0);
	}

	/**
	 * Each platform that supports adType adds a line starting with a newline; the result is empty
	 * if none do.
	 */
	public String getDebugInfo(Context context, AdType adType) {
		String info = "";
		if(adsPlatforms != null) {
			for(AdsPlatform adPlatform : adsPlatforms) {
				if(adPlatform.hasAdType(adType)) {
					info += "\n" + AdHelper.getDebugPlatformInfo(context, adPlatform, adType);
				}
			}
		}
		return info;
	}


	///////////////////////// Debug
	public static String getDebugInfo(BaseApplication app) {
		SharedPreferences settings = AH.getSettings(app);
		// Platform info
		String info = "";
		if (app.adManager != null) {
			for(AdType adType : AdType.values())
				info += app.adManager.getDebugInfo(app, adType);
		} else {
			info += "app.adManager not initialized";
		}

		// General info
		info += "\n";
		info += "\n";
		info += "\nVars: ";
		info += "\n";

		if(app.settInAppPurchases) {
			info += "\nNo-Ads purchased: " + !InAppBillingHelper.canShowAds(app);
		}
		info += "\nr.int. admob ctr.: " + AdHelper.RESHOW_INTERVAL_ADMOB_CONTROLLED;
		info += "\nhasAds: " + app.hasAds;
		info += "\nhasInstallInterstitialAds: " + app.hasInstallInterstitialAds;
		info += "\nhasLaterInterstitialAds: " + app.hasLaterInterstitialAds;
		info += "\nhasAppOpenAds: " + app.hasAppOpenAds;
		info += "\nhasRewardedAds: " + app.hasRewardedAds;
		info += "\nCan show ads ever: " + canShowAdsEver(app);
		info += "\nCan show ads now: " + canShowAdsNow(app);
		info += AdHelper.getDebugVarsInfo(app);

		// Ad codes info
		info += "\n";
		info += "\n";
		info += "\nShown: ";
		// Walks every stored key and keeps only those with the prefix.
		for(String key : settings.getAll().keySet()) {
			if(key.startsWith("__ad_show_")) {
				String value = settings.getString(key, null);
				info += "\n\n" + key + ": " + value;
			}
		}

		return info;
	}
}
