/*
 * Coordinates full-screen ads across an ordered list of ad platforms, caching one FullscreenAd per
 * platform class, ad type and screen orientation. An ad is shown either behind a full-screen
 * progress dialog, falling back to the next platform when one fails, or at once if one is already
 * preloaded. Interstitials are throttled by a reshow interval derived from counters in the default
 * SharedPreferences (ads shown, ads that took the user out of the app, preload skips) and a
 * last-show time stored as a formatted date string. A single static progress dialog is shared by
 * all calls, and ContextExtFullscreenAdListener releases it when the ad opens or finishes. Callers
 * get each outcome through FullscreenAd.FullscreenAdListener, with negative codes passed to
 * onInterstitialAdFinished.
 */
package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.concurrent.ConcurrentHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * All members are static, so the ad cache, the progress dialog and the preference-backed counters
 * are shared process-wide by every caller.
 */
public class AdHelper {
	public final static boolean DEBUG = false;
	static final boolean DEBUG_ALWAYS_INTERVAL_PASSED = false;

	public static final int REWARD_NO_ADS_DAYS = 7;

	/**
	 * Mutable flag; while true, isInterstitialAdReshowIntervalPassed returns true without reading
	 * any stored time.
	 */
	public static boolean RESHOW_INTERVAL_ADMOB_CONTROLLED = false;
	/** Reshow ad in ... minutes for different ad click-through rates */
	private final static double RESHOW_INTERVAL_MINS_AVG_CTR_SLOW = 60,
			RESHOW_INTERVAL_MINS_AVG_CTR_FAST = 10,
			RESHOW_INTERVAL_MINS_HIGH_CTR_SLOW = 30,
			RESHOW_INTERVAL_MINS_HIGH_CTR_FAST = 5,
			RESHOW_INTERVAL_MINS_LOW_CTR_SLOW = 120,
			RESHOW_INTERVAL_MINS_LOW_CTR_FAST = 20;

	/**
	 * Holds one FullscreenAd per key from getInterstitialAdsKey; generateFullscreenAd adds entries
	 * and nothing here removes them, so a reused entry keeps its load state across calls.
	 */
	private static final ConcurrentHashMap<String, FullscreenAd> fullscreenAds = new ConcurrentHashMap<>();
	/**
	 * Average click-through rate used as the pivot of the reshow curve, and as the user's rate
	 * before any interstitial has been counted.
	 */
	private static final double INTERSTITIAL_AVG_CTR = 0.0205;
	/**
	 * Format of the last-show and no-ads end times kept as strings in preferences; this one shared
	 * instance does all parsing here.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);

	public static final String
			SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY = "interstitial_ad_last_show_time",
			SETT_APPOPEN_AD_LAST_SHOW_TIME_KEY = "appopen_ad_last_show_time",
			SETT_REWARDED_AD_NO_ADS_END_TIME_KEY = "rewarded_ad_no_ads_end_time",
			SETT_REWARDED_AD_LAST_SHOW_TIME_KEY = "rewarded_ad_last_show_time",
			SETT_AD_LAST_SHOW_TIME_KEY = "ad_last_show_time",
			SETT_LAST_AD_CLASS = "last_ad_class",
			SETT_LAST_AD_IS_SLOW = "last_ad_is_slow";
	static final String
			SETT_INTERSTITIAL_ADS_SHOWN_KEY = "interstitial_ads_shown",
			SETT_REWARDED_ADS_SHOWN_KEY = "rewarded_ads_shown",
			SETT_REWARDED_ADS_REWARDS_KEY = "rewarded_ads_rewards",
			SETT_LAST_AD_CLICKS_KEY = "last_ad_clicks";
	private static final String
			SETT_INTERSTITIAL_ADS_LEFT_APP_KEY = "interstitial_ads_opened",
			SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY = "interstitial_ads_preload_skips",
			SETT_REWARDED_ADS_LEFT_APP_KEY = "rewarded_ads_opened";
	/** Minimum time the progress dialog stays visible before the ad is shown */
	private static long MIN_AD_PROGRESS_VISIBLE_MS = 1000;
	/** Number of preload skips after which a platform that only shows when forced may show its ad */
	private final static double RESHOW_INTERVAL_PRELOAD_MAX_SKIPS = 2;
	/**
	 * The one progress dialog in use; non-null means a dialog was started and not yet released,
	 * and _startProgressDialog refuses to open another meanwhile.
	 */
	private static LoadingDialog progressDialog;

	/**
	 * Describes the ad request handed to FullscreenAd: the ad type is fixed, while adCode is
	 * looked up per platform through getAdCodeListener.
	 */
	public static class AdInfo {
		public AdType adType;
		String adCode;
		GetAdCodeListener getAdCodeListener;
		boolean preloadNextAfterClosingAd;

		public AdInfo(AdType adType, GetAdCodeListener getAdCodeListener, boolean preloadNextAfterClosingAd) {
			this.adType = adType;
			this.getAdCodeListener = getAdCodeListener;
			this.preloadNextAfterClosingAd = preloadNextAfterClosingAd;
		}

		/**
		 * Called before generateFullscreenAd for a platform, so that the stored code matches the
		 * platform being tried.
		 */
		public void updateAdCode(AdsPlatform adsPlatform) {
			this.adCode = getAdCodeListener.getAdCode(adsPlatform);
		}

		@Override
		public String toString() {
			return "AdInfo{" +
					"adType=" + adType +
					", adCode='" + adCode + '\'' +
					", getAdCodeListener=" + getAdCodeListener +
					'}';
		}
	}

	public interface GetAdCodeListener {
		/** returns the current adCode; you have the platform passed so you can select per platform
		 * @param adsPlatform - the platform for which you choose the adCode based on
		 * @return adCode for the selected adType
		 */
		public String getAdCode(AdsPlatform adsPlatform);
	}

	/**
	 * Opens the progress dialog, then tries platforms in order until one shows an ad, keeping the
	 * dialog up for at least MIN_AD_PROGRESS_VISIBLE_MS. If the dialog cannot be opened (one still
	 * referenced, activity finishing, or an exception), the listener gets -7 at once and no
	 * platform is tried.
	 */
	public static void showInterstitialAdWithProgress(final Activity activity, final ArrayList<AdsPlatform> platforms, final AdInfo adInfo, boolean isDebug, FullscreenAd.FullscreenAdListener listener) {
		A.sendAdEvent("siawp", "ty=" + A.c(adInfo.adType, 1), false, 1);
		if(!AdHelper._startProgressDialog(activity, isDebug)) {
			listener.onInterstitialAdFinished(-7);
			return;
		}
		// The platform work moves to the main thread; if already there, it runs synchronously
		// before this method returns.
		_runOnMainThread(new Runnable() {
			@Override
			public void run() {
				tryForEachPlatform(activity, platforms, adInfo.adType, listener, new OnTryPlatformListener() {
					@Override
					public void onTryPlatform(Activity activity, AdsPlatform adsPlatform, ContextExtFullscreenAdListener listener) {
						// The timeout comes from an integer resource and bounds how long tryToShow
						// waits for the ad to load.
						final int timeout = AdHelper._getInterstitialLoadProgressTimeoutMs(activity);
						adInfo.updateAdCode(adsPlatform);
						// Because preload is true, null only comes back when a cached ad for this
						// key is still showing; generateFullscreenAd has then already given -7 to
						// the listener, which ends the fallback chain.
						final FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, true, listener);
						if(fullscreenAd != null) {
							// Loading starts now and overlaps the sleep below; the sleep runs on a
							// new thread so the main thread stays free, and the show request is
							// posted back to the main thread.
							fullscreenAd.preload();
							runInNewThread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(MIN_AD_PROGRESS_VISIBLE_MS);
										_runOnMainThread(new Runnable() {
											@Override
											public void run() {
												fullscreenAd.tryToShow(timeout);
											}
										});
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				});
			}
		});
	}

	/** Shows the ad of the first platform that has one preloaded; returns true if an ad was shown */
	public static boolean showInterstitialAdIfPreloaded(Activity activity, ArrayList<AdsPlatform> platforms, AdInfo adInfo, FullscreenAd.FullscreenAdListener listener) {
		// Non-blocking: asks each platform only for an ad that is already cached, and keeps a
		// persistent count of calls that showed nothing.
		A.sendAdEvent("siaip", "ty=" + A.c(adInfo.adType, 1), false, 1);
		boolean error = false;
		ContextExtFullscreenAdListener multiPlatformListener = new ContextExtFullscreenAdListener(activity, listener);
		for(AdsPlatform adsPlatform: platforms) {
			if(adsPlatform.onlyShowWhenForced()) { // only used after enough preload skips
				// Example: the count starts at 0, so a forced-only platform is passed over on two
				// calls in a row that show nothing (0 and 1 are below 2), and is tried on the
				// third call.
				if(getAdsPreloadSkips(activity) < RESHOW_INTERVAL_PRELOAD_MAX_SKIPS) continue;
				sendAdEvent("self_ad", "shown");
				A.sendAdEvent("self-ad shown", AdHelper.getAnalyticsInfo(activity), false, 1);
				A.sendAdEvent("sas_unq", A.getRegion() + "," + A.getDevice(), false, 0);
			}

			// With preload false, a platform that has no cache entry yields null and is passed
			// over without an ad being created.
			final FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, false, multiPlatformListener);
			// error becomes true only when this platform's cached ad reports that it was shown.
			error = fullscreenAd != null && fullscreenAd.showIfPreloadedAndAllowedToShow_and_preloadAnother();
			if(error) {
				break; // preloaded and shown; no need to try more platforms
			}
		}
		// A shown ad resets the skip count to 0; each call that showed nothing adds one.
		if(error) {
			setAdsPreloadSkips(activity, 0);
		} else {
			setAdsPreloadSkips(activity, getAdsPreloadSkips(activity) + 1);
		}
		return error;
	}

	/**
	 * Creates or reuses the cached ad for one platform and starts loading it without showing
	 * anything. If the cached ad is still showing, nothing loads and the listener has been given
	 * -7.
	 */
	public static void preloadInterstitialAd(Activity activity, AdsPlatform adsPlatform, AdInfo adInfo, FullscreenAd.FullscreenAdListener listener) {
		A.sendAdEvent("pia", "ty=" + A.c(adInfo.adType, 1), false, 1);
		FullscreenAd fullscreenAd = generateFullscreenAd(activity, adsPlatform, adInfo, true, listener);
		if(fullscreenAd != null) {
			fullscreenAd.preload();
		}
	}

	interface OnTryPlatformListener {
		/**
		 * Starts one platform's attempt, which reports through the shared fallback listener passed
		 * in.
		 */
		void onTryPlatform(Activity activity, AdsPlatform adsPlatform, ContextExtFullscreenAdListener listener);
	}
	/** Tries the platforms in order; if none succeeds, only the last result is passed on */
	private static void tryForEachPlatform(final Activity activity, ArrayList<AdsPlatform> platforms, final AdType adType, FullscreenAd.FullscreenAdListener listener, final OnTryPlatformListener showBkupPlatformAdListener) {
		// A working copy, so removing tried platforms leaves the caller's list untouched.
		// platforms must be non-empty, because the first entry is removed unconditionally at the
		// end of this method.
		final ArrayList<AdsPlatform> bkupAdsPlatforms = new ArrayList<AdsPlatform>(platforms);
		// The wrapper intercepts each finish result: it either starts the next platform with
		// itself as listener, keeping the chain going, or forwards the result to the caller's
		// listener.
		ContextExtFullscreenAdListener multiPlatformListener = new ContextExtFullscreenAdListener(activity, listener) {

			@Override
			public void onInterstitialAdFinished(int errorCode) {
				// for these result codes no other platform is tried
				AdsPlatform adsPlatform = null;
				// Example: a finish with -2 moves on to the next platform, while -7 (dialog not
				// started or ad still showing) or -3 is passed straight on.
				final boolean shouldTryNextIfFailed = errorCode != -1 && errorCode != -7
						&& errorCode != -3 && errorCode != -4
						&& errorCode != -6 && errorCode != -8;
				if(shouldTryNextIfFailed) {
					// Later platforms that do not offer this ad type are dropped without being
					// tried; the first platform never goes through this check.
					while(bkupAdsPlatforms.size() > 0 && adsPlatform == null) {
						adsPlatform = bkupAdsPlatforms.remove(0);
						if(!adsPlatform.hasAdType(adType)) adsPlatform = null;
					}
				}
				if(adsPlatform != null) {
					D.w("failed to show ad from previous platform; trying adsPlatform=" + adsPlatform);
					showBkupPlatformAdListener.onTryPlatform(activity, adsPlatform, this);
				} else {
					super.onInterstitialAdFinished(errorCode); // notify error
				}
			}
		};
		// Starts the chain with the first platform; success or the final failure is reported later
		// through multiPlatformListener.
		showBkupPlatformAdListener.onTryPlatform(activity, bkupAdsPlatforms.remove(0), multiPlatformListener);
	}

	/** @param preload - if true, creates the ad when none is cached for this platform, ad type and orientation */
	public static FullscreenAd generateFullscreenAd(Activity activity, AdsPlatform adsPlatform, AdInfo adInfo, boolean preload, FullscreenAd.FullscreenAdListener fullscreenAdListener) {
		// The key includes the orientation, so after a rotation a separate FullscreenAd is used.
		final String key = getInterstitialAdsKey(activity, adsPlatform, adInfo.adType);
		FullscreenAd fullscreenAd = fullscreenAds.get(key);
		if (fullscreenAd != null) {

			// A cached ad still bound to another listener is taken over. If it is showing, the new
			// caller gets -7 and null; otherwise the old listener is finished with -3 before
			// rebinding, so the old caller is not left waiting.
			if (fullscreenAd.fullscreenAdListener != null && fullscreenAd.fullscreenAdListener != fullscreenAdListener) {
				if(fullscreenAd.isAdShowing()) { // an ad is still showing, abort
					fullscreenAdListener.onInterstitialAdFinished(-7);
					return null;
				}
				fullscreenAd.triggerOnFinish(-3);
			}
			// The reused ad is reset and pointed at the current listener and activity.
			fullscreenAd.resetForReuse();
			fullscreenAd.fullscreenAdListener = fullscreenAdListener;
			fullscreenAd.activity = activity;
		} else if(preload){
			// Created only when preload is true; with preload false and no entry, null is
			// returned.
			fullscreenAd = new FullscreenAd(activity, adsPlatform, adInfo, fullscreenAdListener);
			fullscreenAds.put(key, fullscreenAd);
		}
		return fullscreenAd;
	}

	public static boolean isAnyAdShowing() {
		// Checks every cached ad, across all platforms, types and orientations.
		for(FullscreenAd fullscreenAd : fullscreenAds.values()) {
			if(fullscreenAd.isAdShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return max timeout milliseconds the progress will be shown for if the ad will not start loading
	 */
	static int _getInterstitialLoadProgressTimeoutMs(Context context) {
		return context.getResources().getInteger(R.integer.ads_interstitial_load_progress_timeout_ms);
	}

	/** Executes code on main thread regardless of the current execution thread */
	static void _runOnMainThread(Runnable runnable) {
		Looper mainLooper = Looper.getMainLooper();
		if(Looper.myLooper() == mainLooper) {
			runnable.run();  // will run now
		} else {
			// A Handler on the main looper runs the posted task later on the main thread.
			Handler handler = new Handler(mainLooper);
			handler.post(runnable);
		}
	}

	/** @param adType - Rewarded/Interstitial ...
	 *  @return the total # of ads shown
	 */
	public static int getAdsShown(Context context, AdType adType) {
		SharedPreferences settings = getSettings(context);
		// Defaults to 0; Rewarded has its own key, and every other ad type shares the interstitial
		// key.
		int shownAds = settings.getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_SHOWN_KEY : SETT_INTERSTITIAL_ADS_SHOWN_KEY, 0);
		return shownAds;
	}
	/** @return the total # of ads that made the user leave the app */
	static int getAdsLeftApp(Context context, AdType adType) {
		SharedPreferences settings = getSettings(context);
		// Same key split as getAdsShown; logAdLeftApp is the writer of these counters.
		int opened = settings.getInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, 0);
		return opened;
	}
	/** @return the total # of how many times an ad was skipped before being shown */
	private static int getAdsPreloadSkips(Context context) {
		SharedPreferences settings = getSettings(context);
		int opened = settings.getInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, 0);
		return opened;
	}
	/** @param skips - set the # of how many times an ad was skipped before being shown */
	private static void setAdsPreloadSkips(Context context, int skips) {
		// apply() writes to disk asynchronously but updates the in-memory value at once, so an
		// immediate getAdsPreloadSkips sees the new count.
		getSettings(context).edit().putInt(SETT_INTERSTITIAL_ADS_PRELOAD_SKIPS_KEY, skips).apply();
	}

	public static String getInterstitialAdStats(Context context) {
		// Format left/shown; for example "3/120" means 3 ads took the user out of the app out of
		// 120 shown.
		return getAdsLeftApp(context, AdType.Interstitial) + "/" + getAdsShown(context, AdType.Interstitial) ;
	}

	private static void runInNewThread(Runnable runnable) {
		(new Thread(runnable)).start();
	}

	/**
	 * Blocking lookup of the advertising id. Any failure is reported and yields null, which then
	 * appears as "null" in getDeviceUniqueId_T's string.
	 */
	private static String getAdvertisingId_T(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return info.getId();
		} catch(Throwable e) {
			A.sendNonFatalException(e);
			D.w("e=" + e);
			e.printStackTrace();
			return null;
		}
	}

	/** @return true if you can show the ad */
	public static boolean isInterstitialAdReshowIntervalPassed(Context context) {
		// A missing or unparseable last-show time (null) counts as passed, so the first
		// interstitial is allowed.
		if(RESHOW_INTERVAL_ADMOB_CONTROLLED) return true;
		final Boolean itit = isTimeSinceLastInterstitialShown(context);
		if(itit == null || itit) {
			return true;
		}
		return false;
	}

	private static double getInterstitialAdReshowInterval(final Context context) {
		// The stored last-ad-is-slow flag picks the SLOW interval set (120/60/30 minutes) instead
		// of the FAST one (20/10/5).
		boolean fastReshow = getSettings(context).getBoolean(SETT_LAST_AD_IS_SLOW, false);
		double low = fastReshow ? RESHOW_INTERVAL_MINS_LOW_CTR_SLOW : RESHOW_INTERVAL_MINS_LOW_CTR_FAST;
		double avg = fastReshow ? RESHOW_INTERVAL_MINS_AVG_CTR_SLOW : RESHOW_INTERVAL_MINS_AVG_CTR_FAST;
		double high = fastReshow ? RESHOW_INTERVAL_MINS_HIGH_CTR_SLOW : RESHOW_INTERVAL_MINS_HIGH_CTR_FAST;
		// The values go in as (highCTR, avgCTR, lowCTR): the largest interval applies to a CTR of
		// 0 and the smallest to a CTR of 1.
		return getInterstitialAdReshowInterval(context, low, avg, high);
	}

	/** Return the time in minutes we wait to show the next ad in
	 * @param highCTR - the interval for a user CTR of 0
	 * @param avgCTR - the interval for the average CTR
	 * @param lowCTR - the interval for a user CTR of 1
	 */
	private static double getInterstitialAdReshowInterval(Context context, double highCTR, double avgCTR, double lowCTR) {
		final double itUserCTR = getUserCTRMid(context);
		// Non-linear function
		final double xMid = lowCTR - highCTR;
		// Equal end points would make x2 a division by zero, so the middle value is returned
		// directly.
		if(xMid == 0) return avgCTR;
		// passes through avgCTR at the average CTR
		final double a2 = itUserCTR;
		final double xAvg = avgCTR - highCTR;
		final double x2 = xAvg / xMid;
		final double b2 = Math.log(x2) / Math.log(INTERSTITIAL_AVG_CTR);
		final double itAdReshowInterval = highCTR + xMid * Math.pow(a2, b2);
		// Results beyond the two end points are reported and then clamped; in this method lowCTR
		// is the smaller bound.
		if(itAdReshowInterval < lowCTR || itAdReshowInterval > highCTR) {
			A.sendNonFatalException(new Error("ittAdReshowInterval error iari=" + itAdReshowInterval + ", AId=" + D.getAndroidId(context)));
		}
		return limit(lowCTR, itAdReshowInterval, highCTR);
	}

	/**
	 * Returns null when no parseable time is stored under key; otherwise returns that time plus
	 * timeAmount units of the Calendar field timeUnit.
	 */
	public static Date getNextShowDate(Context context, String key, int timeAmount, int timeUnit) {
		SharedPreferences settings = getSettings(context);
		Date lastShown = getLastShowTime(settings, key);
		if(lastShown == null) return null;
		Date nextShow = addTime(lastShown, timeAmount, timeUnit);
		return nextShow;
	}

	public static Date getNextAdShowDate(Context context) {
		double reshowIntervalMins = getInterstitialAdReshowInterval(context);
		// Minutes become whole seconds by truncation, for example 10.75 minutes becomes 645
		// seconds.
		return getNextShowDate(context, SETT_AD_LAST_SHOW_TIME_KEY, (int)(reshowIntervalMins * 60), Calendar.SECOND);
	}

	/** Returns the last parsed date or null if error */
	public static Date getLastShowTime(SharedPreferences settings, String key) {
		Date lastShown;
		try {
			// contains() is checked first, so an absent key gives null without parsing. A value
			// that fails to parse, or that is not a string, is reported and also gives null.
			if(settings.contains(key)) {
				String lastShownStr = settings.getString(key, null);
				if(lastShownStr == null) return null;
				lastShown = DATE_FORMAT.parse(lastShownStr);
			} else {
				return null;
			}
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			return null;
		}
		return lastShown;
	}

	/** @return true if enough time passed since last interstitial ad shown, false if not, or null if not enough data */
	private static Boolean isTimeSinceLastInterstitialShown(Context context) {
		Date nextAdShowDate = getNextAdShowDate(context);
		if(nextAdShowDate == null) return null;
		// The test is strictly after, so at the exact next-show instant the result is still false.
		return new Date().after(nextAdShowDate);
	}

	/** @return true if enough time passed since last "type" , false if not, or null if no data available */
	public static Boolean isTimeSinceLastShown(Context context, String lastShowTimeKey, int intervalTime, int intervalField) {
		// Same rule as for interstitials, but the caller fixes the interval; for example, 30 with
		// Calendar.MINUTE allows a show 30 minutes after the stored time.
		Date nextAdShowDate = getNextShowDate(context, lastShowTimeKey, intervalTime, intervalField);
		if(nextAdShowDate == null) return null;
		return new Date().after(nextAdShowDate);
	}

	/** @param context
	 * @return the user CTR, on which the ad reshow interval depends on
	 */
	private static double getUserCTRMid(Context context) {
		// The counts are doubles so the division is floating point; with 0 shown it is 0/0 = NaN,
		// which the zero check below replaces.
		double shownAds = getAdsShown(context, AdType.Interstitial);
		double openedAds = getAdsLeftApp(context, AdType.Interstitial);
		double userCTR = openedAds / shownAds;
		// Ratios outside 0..1 are reported but still clamped; for example, 5 leaves over 4 shows
		// gives 1.
		if(userCTR < 0 || userCTR > 1 || (openedAds > shownAds)) {
			A.sendNonFatalException(new Error("userCTRMid error shown=" + shownAds + ", opened=" + openedAds + ", AId=" + D.getAndroidId(context)));
		}
		double userCTRMid = limit(0, userCTR, 1);
		// Until one interstitial is counted, the average CTR is used, which puts the reshow
		// interval at its middle value.
		if(shownAds == 0) userCTRMid = INTERSTITIAL_AVG_CTR;
		return userCTRMid;
	}

	static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Date addTime(Date date, int amount, int field) {
		// Calendar arithmetic runs in the default time zone, so adding a day across a
		// daylight-saving change keeps the wall-clock time rather than adding exactly 24 hours.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	/** NOT THREAD-SAFE !!
	 * @param date date string
	 * @return null in case of error
	 */
	public static Date getDateSafe(String date) {
		// A null string returns null without anything being reported.
		if(date == null) return null;
		try {
			Date time = AdHelper.DATE_FORMAT.parse(date);
			return time;
		} catch (ParseException e) {
			D.e("e=" + e);
			A.sendNonFatalException(new Error("getDateSafe error parsing " + date));
		}
		return null;
	}

	/** @return remaining rewarded no ads time or 0 if not rewarded */
	public static long getRemainingRewardedNoAdsTime(SharedPreferences settings) {
		long remainingTime = 0;
		String rewardedNoAdsEndTimeStr = settings.getString(SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, null);
		Date rewardedNoAdsEndTime = getDateSafe(rewardedNoAdsEndTimeStr);
		if(rewardedNoAdsEndTime != null) {
			Date currentTime = new Date();
			// Example: an end time 90,000 ms from now returns 90000; an end time already past
			// makes the difference negative, and 0 is returned.
			remainingTime = rewardedNoAdsEndTime.getTime() - currentTime.getTime();
			if(remainingTime > 0) {
				return remainingTime;
			}
		}
		return 0;
	}

	// ======================================================
	// == PROGRESS DIALOG DISMISS
	// ======================================================
	private static boolean _startProgressDialog(final Activity m_activity, boolean canClose) {
		try {
			// Any referenced dialog blocks a new one, even one no longer on screen.
			final boolean progressVisible = progressDialog != null;
			if (progressVisible) {
				D.e("ERROR: Ad progress dialog already shown!!");
				Toast.makeText(m_activity, "Progress dialog already shown", Toast.LENGTH_LONG).show();
				return false;
			}
			// A finishing activity cannot host the dialog, so the caller gets false and reports
			// -7.
			if(m_activity.isFinishing()) return false;
			// canClose comes from the caller's isDebug flag; closing from the dialog releases it
			// whether or not it is showing.
			progressDialog = new LoadingDialog(m_activity, android.R.style.Theme_NoTitleBar_Fullscreen, true, canClose, new Runnable() {
				@Override
				public void run() {
					_dismissProgressDialog(false); // closed from the dialog itself
				}
			});
			progressDialog.show();
			return true;
		} catch (Throwable e) {
			A.sendNonFatalException(new Error("AdHelper._startProgressDialog() error e=" + D.getExceptionInfo(e)));
			e.printStackTrace();
			return false;
		}
	}

	private static void dismissProgressDialogIfIsShowingOnly() {
		_dismissProgressDialog(true);
	}

	private static void _dismissProgressDialog(boolean onlyIfShowing) {
		Dialog progressDialog = AdHelper.progressDialog;
		if(progressDialog != null) {
			// With onlyIfShowing, a dialog that is not on screen is left in place, along with its
			// static reference.
			boolean shouldDismiss = !onlyIfShowing || progressDialog.isShowing();
			if(shouldDismiss) {
				try {
					progressDialog.dismiss();
				} catch (Throwable e) {
					if(!(e instanceof IllegalArgumentException &&
							(e.getMessage() != null && e.getMessage().contains("not attached to window manager")))) {
						// not reported when the dialog's window is already gone
						A.sendNonFatalException(e);
					}
					e.printStackTrace();
				}
				// The reference is cleared even when dismiss threw, so a later
				// _startProgressDialog is not blocked by a dead dialog.
				AdHelper.progressDialog = null;
			}
		}
	}

	// ======================================================
	// == DEBUG INFO
	// ======================================================
	/** Records that an ad made the user leave the app */
	static void logAdLeftApp(Context context, AdType adType, String adsPlatformInfo, int lastAdClicks) {
		// App left
		if(lastAdClicks == 0) {
			// A lastAdClicks of 0 is counted as a new leave: the per-type counter grows by one,
			// which for interstitials raises getUserCTRMid and so shortens the reshow interval.
			int opened = getAdsLeftApp(context, adType) + 1;
			getSettings(context).edit().putInt(adType == AdType.Rewarded ? SETT_REWARDED_ADS_LEFT_APP_KEY : SETT_INTERSTITIAL_ADS_LEFT_APP_KEY, opened).apply();
			String ADS_OPENED_USER_PROPERTY_NAME = adType == AdType.Rewarded ? "rw_ads_opened" : "itt_ads_opened";
			A.setUserPropertyFlooredExponentially(ADS_OPENED_USER_PROPERTY_NAME, opened);
			A.setUserProperty("country", A.getCountry());
			sendAdEvent(adsPlatformInfo, "left");
		} else {
			// For repeat clicks the counter is left alone, and the value passed on is read from
			// preferences rather than taken from the lastAdClicks argument.
			String LAST_AD_CLICKS_USER_PROPERTY_NAME = adType == AdType.Rewarded ? "rw_last_ad_clicks" : "itt_last_ad_clicks";
			A.setUserPropertyFlooredExponentially(LAST_AD_CLICKS_USER_PROPERTY_NAME, getSettings(context).getInt(SETT_LAST_AD_CLICKS_KEY, 0));
			if(lastAdClicks > 5) {
				// More than 5 clicks adds an event carrying getDeviceUniqueId_T, which makes a
				// blocking advertising-id lookup on the calling thread.
				A.sendAdEvent("sameAdClicks", adsPlatformInfo + "," + getDeviceUniqueId_T(context), false, 1);
			}
		}
	}

	/** Slow: should always be called in a thread outside the main one */
	public static String getDeviceUniqueId_T(Context context) {
		// The advertising id comes first; a failed lookup leaves "null" in that field.
		return getAdvertisingId_T(context) + "," + D.getAndroidId(context) + "," + A.getRegion() + "," + A.getDevice();
	}

	static void sendAdEvent(String eventId, String eventParams) {
		A.sendAdEvent(eventId, eventParams, false, 1);
	}
	/** Sends an ad event sampled at 1% */
	static void sendFrequentAdEvent(String eventId, String eventParams) {
		A.sendAdEvent(eventId, eventParams, false, 0.01f);
	}

	private static String getInterstitialAdsKey(Context context, AdsPlatform adsPlatform, AdType adType) {
		// The key is the class simple name, the ad type and the Configuration orientation number
		// (1 portrait, 2 landscape), in the same form as the fixed keys read in getAnalyticsInfo.
		return adsPlatform.getClass().getSimpleName() + "_" + adType + "_" + context.getResources().getConfiguration().orientation;
	}

	public static String getDebugPlatformInfo(Context context, AdsPlatform adsPlatform, AdType adType) {
		final String key = AdHelper.getInterstitialAdsKey(context, adsPlatform, adType);
		D.i("key=" + key);

		FullscreenAd fullscreenAd = fullscreenAds.get(key);

		String status = "";
		// A multi-line status that starts with the key, so an entry that was never created can
		// still be identified.
		status += "\n" + key;
		if(fullscreenAd != null) {
			status += "\nState: " + fullscreenAd.getState();
			status += "\nPreload attempts: " + fullscreenAd.preloadAttempts;
			status += "\nConsecutive failed loads: " + fullscreenAd.consecutiveFailedLoads;
			Ad ad = fullscreenAd.getAd();
			if(ad != null) {
				status += "\nAd is loaded: " + ad.isLoaded();
			} else {
				status += "\nAd: Not initialised";
			}
		} else {
			status += "\nNot initialised";
		}
		return status;
	}

	/** @return string for analytics with the current status of the given ad */
	private static String getAnalyticsPlatformInfo(FullscreenAd fullscreenAd) {
		// "n" means no cached ad; otherwise short comma-separated fields give the state, preload
		// attempts, failed loads and whether the ad object is loaded, or ad=n when it does not
		// exist yet.
		String vars = "n";
		if(fullscreenAd != null) {
			vars = "st=" + FullscreenAd.State.abr(fullscreenAd.getState());
			vars += ",pa=" + fullscreenAd.preloadAttempts;
			vars += ",fl=" + fullscreenAd.consecutiveFailedLoads;
			Ad ad = fullscreenAd.getAd();
			if(ad != null) {
				vars += ",al=" + A.yn(ad.isLoaded());
			} else {
				vars += ",ad=n";
			}
		}
		return vars;
	}

	public static String getDebugVarsInfo(Context context) {
		SharedPreferences settings = getSettings(context);
		String lastAdClass = settings.getString(SETT_LAST_AD_CLASS, null);
		boolean lastAdIsSlow = settings.getBoolean(SETT_LAST_AD_IS_SLOW, false);
		Date nextDate = AdHelper.getNextAdShowDate(context);
		double reshowIntervalMins = getInterstitialAdReshowInterval(context);
		String status = "";
		status += "\nUser CTR: " + AdHelper.getUserCTRMid(context);
		status += "\nLast ad: " + lastAdClass;
		status += "\nLast ad was slow: " + lastAdIsSlow;
		status += "\nNext delay: " + reshowIntervalMins + "m=" + reshowIntervalMins / 60 + "h";
		// The next time is null when no last-show time is stored.
		status += "\nNext time: " + (nextDate == null ? "null" : nextDate.toString());
		status += "\nPreload skips: " + getAdsPreloadSkips(context);
		status += "\nt.s.: " + AdHelper.getAdsShown(context, AdType.Interstitial);
		status += "\nt.c.: " + AdHelper.getAdsLeftApp(context, AdType.Interstitial);
		return status;
	}

	private static String getAnalyticsVarsInfo(Context context) {
		String vars = "" + AdHelper.getAdsShown(context, AdType.Interstitial) + "/" + AdHelper.getAdsLeftApp(context, AdType.Interstitial);
		// ip repeats the reshow check, so it is true whenever RESHOW_INTERVAL_ADMOB_CONTROLLED is
		// set or no last show is stored.
		vars += ",ip=" + A.yn(AdHelper.isInterstitialAdReshowIntervalPassed(context));
		vars += ",sk=" + getAdsPreloadSkips(context);
		return vars;
	}

	static String getAnalyticsInfo(Context context) {
		String inf =  getAnalyticsVarsInfo(context);
		// Fixed keys in getInterstitialAdsKey's format, one per orientation; a key with no entry
		// is shown as "n".
		inf += ";i1=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_1"));
		inf += ";i2=" + getAnalyticsPlatformInfo(fullscreenAds.get("AdmobAdsPlatform_Interstitial_2"));
		return inf;
	}

	/**
	 * Clamps v into [l, h] and assumes l is not above h. A NaN v fails both tests and comes back
	 * unchanged.
	 */
	private static double limit(double l, double v, double h) {
		if(v < l) v = l;
		else if(v > h) v = h;
		return v;
	}

	/**
	 * Wrapper used for the multi-platform shows here; it ties the shared progress dialog to the
	 * ad's lifecycle before passing each event to the wrapped listener.
	 */
	private static class ContextExtFullscreenAdListener extends FullscreenAd.ExtFullscreenAdListener {
		Context context;

		ContextExtFullscreenAdListener(Context context, FullscreenAd.FullscreenAdListener listener) {
			super(listener);
			this.context = context;
		}

		@Override
		public void onInterstitialAdOpened() {
			// Once the ad is on screen, the dialog is made closable.
			if(AdHelper.progressDialog != null) {
				AdHelper.progressDialog.setCanClose();
			}
			super.onInterstitialAdOpened();
		}

		@Override
		public void onInterstitialAdLeftApplication(String adInfo, int lastAdClicks) {
			super.onInterstitialAdLeftApplication(adInfo, lastAdClicks);
		}

		@Override
		public void onInterstitialAdFinished(int errorCode) {
			// The dialog is released first, if still on screen, so a caller that reacts to the
			// finish can open a new progress dialog.
			AdHelper.dismissProgressDialogIfIsShowingOnly();
			super.onInterstitialAdFinished(errorCode);
		}
	}
}
