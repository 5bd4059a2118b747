package com.zalvotec.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Calendar;
import java.util.Date;

/**
 * The cached full-screen ad of one platform and ad type (see AdHelper.generateFullscreenAd): it
 * loads an Ad of the platform, shows it when asked, tells its listener what happened and keeps
 * the ad statistics that AdHelper reads. Used on the main thread.
 */
public class FullscreenAd {

	/** Codes passed to FullscreenAdListener.onInterstitialAdFinished */
	public static final int
			FINISH_CLOSED = -1,          // the ad was shown and closed normally
			FINISH_FAILED = -2,          // the ad failed to load or to show; the next platform is tried
			FINISH_REPLACED = -3,        // the cached ad was taken over by another listener
			FINISH_NOT_ALLOWED = -4,     // onInterstitialAdBeforeOpened returned false
			FINISH_TIMEOUT = -5,         // the ad did not load within the time-out; the next platform is tried
			FINISH_CANNOT_SHOW_ADS = -6, // ads cannot be shown now (AdManager)
			FINISH_BUSY = -7,            // another ad or ad progress dialog is showing
			FINISH_ACTIVITY_GONE = -8,   // the activity finished before the ad could show
			FINISH_ERROR = -9;           // an unexpected error

	public enum State {
		NONE("n"), LOADING("lg"), LOADED("ld"), FAILED("f"), SHOWING("s"), CLOSED("c");

		private final String abr;

		State(String abr) {
			this.abr = abr;
		}

		/** @return a short abbreviation for analytics */
		public static String abr(State state) {
			return state.abr;
		}
	}

	public interface FullscreenAdListener {
		/** Called right before the ad opens; false keeps it from opening */
		boolean onInterstitialAdBeforeOpened();

		void onInterstitialAdOpened();

		/** @param errorCode - FINISH_CLOSED (-1) if the ad was closed normally, otherwise another FINISH_ code */
		void onInterstitialAdFinished(int errorCode);

		/** @param adInfo - the ad's analytics info; @param lastAdClicks - earlier clicks on the shown ad */
		void onInterstitialAdLeftApplication(String adInfo, int lastAdClicks);

		void onInterstitialAdRewarded();
	}

	/** Hands every event on to the listener it wraps; override the ones to change */
	public static class ExtFullscreenAdListener implements FullscreenAdListener {
		private final FullscreenAdListener listener;

		public ExtFullscreenAdListener(FullscreenAdListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onInterstitialAdBeforeOpened() {
			return listener.onInterstitialAdBeforeOpened();
		}

		@Override
		public void onInterstitialAdOpened() {
			listener.onInterstitialAdOpened();
		}

		@Override
		public void onInterstitialAdFinished(int errorCode) {
			listener.onInterstitialAdFinished(errorCode);
		}

		@Override
		public void onInterstitialAdLeftApplication(String adInfo, int lastAdClicks) {
			listener.onInterstitialAdLeftApplication(adInfo, lastAdClicks);
		}

		@Override
		public void onInterstitialAdRewarded() {
			listener.onInterstitialAdRewarded();
		}
	}

	Activity activity;
	FullscreenAdListener fullscreenAdListener;
	int preloadAttempts = 0;
	int consecutiveFailedLoads = 0;

	private final AdsPlatform adsPlatform;
	private final AdHelper.AdInfo adInfo;
	private Ad ad;
	private State state = State.NONE;
	/** the listener waits for this ad to show and finish */
	private boolean requested;
	/** the listener was told the ad finished */
	private boolean finished;
	private boolean preloadAfterClose;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			D.w("ad not loaded in time, state=" + state);
			AdHelper.sendFrequentAdEvent(ad.getAnalyticsAdInfo(), "timeout");
			triggerOnFinish(FINISH_TIMEOUT);
		}
	};

	public FullscreenAd(Activity activity, AdsPlatform adsPlatform, AdHelper.AdInfo adInfo, FullscreenAdListener fullscreenAdListener) {
		this.activity = activity;
		this.adsPlatform = adsPlatform;
		this.adInfo = adInfo;
		this.fullscreenAdListener = fullscreenAdListener;
	}

	public void preload() {
		preload(true);
	}

	/** @param keepLoaded - true keeps an ad that is loading or loaded; false loads a new one in any case */
	public void preload(boolean keepLoaded) {
		if (state == State.SHOWING)
			return;
		if (keepLoaded && (state == State.LOADING || state == State.LOADED && ad.isLoaded()))
			return;
		final Ad newAd;
		if (adInfo.adType == AdType.Rewarded)
			newAd = adsPlatform.getNewRewardedAd(activity, adInfo.adCode);
		else if (adInfo.adType == AdType.AppOpen)
			newAd = adsPlatform.getNewAppOpenAd(activity, adInfo.adCode);
		else
			newAd = adsPlatform.getNewInterstitialAd(activity, adInfo.adCode);
		ad = newAd;
		state = State.LOADING;
		preloadAttempts++;
		newAd.setAdListener(new AdEvents(newAd));
		try {
			newAd.loadAd(activity);
		} catch (Throwable e) {
			state = State.FAILED; // so the next preload tries again
			throw e;
		}
	}

	/**
	 * Shows the ad as soon as it is loaded, or finishes with FINISH_TIMEOUT if it is not loaded
	 * within timeoutMs (it then stays preloaded for a later show).
	 */
	public void tryToShow(int timeoutMs) {
		requested = true;
		if (state == State.LOADED && ad.isLoaded())
			show();
		else if (state == State.LOADING)
			handler.postDelayed(timeoutRunnable, timeoutMs);
		else
			triggerOnFinish(state == State.SHOWING ? FINISH_BUSY : FINISH_FAILED);
	}

	/** @return true if the preloaded ad was shown; otherwise starts preloading one for the next time */
	public boolean showIfPreloadedAndAllowedToShow_and_preloadAnother() {
		if (state == State.LOADED && ad.isLoaded()) {
			preloadAfterClose = true;
			return show();
		}
		preload();
		return false;
	}

	private boolean show() {
		handler.removeCallbacks(timeoutRunnable);
		requested = true;
		if (activity.isFinishing() || activity.isDestroyed()) {
			triggerOnFinish(FINISH_ACTIVITY_GONE);
			return false;
		}
		if (!fullscreenAdListener.onInterstitialAdBeforeOpened()) {
			triggerOnFinish(FINISH_NOT_ALLOWED);
			return false;
		}
		state = State.SHOWING;
		try {
			ad.show(activity);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			state = State.FAILED;
			triggerOnFinish(FINISH_ERROR);
			return false;
		}
	}

	/** Tells the listener, once, that the ad finished with the given code */
	public void triggerOnFinish(int errorCode) {
		handler.removeCallbacks(timeoutRunnable);
		requested = false;
		if (finished)
			return;
		finished = true;
		fullscreenAdListener.onInterstitialAdFinished(errorCode);
	}

	/** Prepares the ad for another listener; a loaded ad stays loaded */
	public void resetForReuse() {
		handler.removeCallbacks(timeoutRunnable);
		requested = false;
		finished = false;
		preloadAfterClose = false;
	}

	public boolean isAdShowing() {
		return state == State.SHOWING;
	}

	public State getState() {
		return state;
	}

	public Ad getAd() {
		return ad;
	}

	/** Writes the prefs of a shown ad: show times, shown counter, last ad class and speed */
	private void saveShown() {
		SharedPreferences settings = AdHelper.getSettings(activity);
		String now = AdHelper.DATE_FORMAT.format(new Date());
		boolean rewarded = adInfo.adType == AdType.Rewarded;
		String typeShowTimeKey = rewarded ? AdHelper.SETT_REWARDED_AD_LAST_SHOW_TIME_KEY
				: adInfo.adType == AdType.AppOpen ? AdHelper.SETT_APPOPEN_AD_LAST_SHOW_TIME_KEY
				: AdHelper.SETT_INTERSTITIAL_AD_LAST_SHOW_TIME_KEY;
		settings.edit()
				.putString(AdHelper.SETT_AD_LAST_SHOW_TIME_KEY, now)
				.putString(typeShowTimeKey, now)
				.putInt(rewarded ? AdHelper.SETT_REWARDED_ADS_SHOWN_KEY : AdHelper.SETT_INTERSTITIAL_ADS_SHOWN_KEY, AdHelper.getAdsShown(activity, adInfo.adType) + 1)
				.putInt(AdHelper.SETT_LAST_AD_CLICKS_KEY, 0)
				.putString(AdHelper.SETT_LAST_AD_CLASS, ad.getClass().getSimpleName())
				.putBoolean(AdHelper.SETT_LAST_AD_IS_SLOW, ad.isSlow())
				.putString("__ad_show_" + adInfo.adType + "_" + ad.getAnalyticsAdInfo(), now)
				.apply();
	}

	/** Events of the current ad; those of an ad replaced by a newer one are dropped */
	private class AdEvents implements AdListener {
		private final Ad owner;

		AdEvents(Ad owner) {
			this.owner = owner;
		}

		@Override
		public void onAdLoaded() {
			if (owner != ad) return;
			state = State.LOADED;
			consecutiveFailedLoads = 0;
			if (requested)
				show();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			if (owner != ad) return;
			D.w("errorCode=" + errorCode + ", state=" + state + ", ad=" + ad.getAnalyticsAdInfo());
			AdHelper.sendFrequentAdEvent(ad.getAnalyticsAdInfo(), "failed e=" + errorCode + ",st=" + State.abr(state));
			if (state == State.LOADING)
				consecutiveFailedLoads++;
			state = State.FAILED;
			if (requested)
				triggerOnFinish(FINISH_FAILED);
		}

		@Override
		public void onAdOpened() {
			if (owner != ad) return;
			state = State.SHOWING;
			saveShown();
			AdHelper.sendFrequentAdEvent(ad.getAnalyticsAdInfo(), "opened");
			fullscreenAdListener.onInterstitialAdOpened();
		}

		@Override
		public void onAdClosed() {
			if (owner != ad) return;
			state = State.CLOSED;
			requested = false; // the next ad is only preloaded, not shown
			// preloaded before the listener hears of it, so it may ask for the next ad at once
			if (adInfo.preloadNextAfterClosingAd || preloadAfterClose)
				preload();
			triggerOnFinish(FINISH_CLOSED);
		}

		@Override
		public void onAdLeftApplication() {
			if (owner != ad) return;
			SharedPreferences settings = AdHelper.getSettings(activity);
			int lastAdClicks = settings.getInt(AdHelper.SETT_LAST_AD_CLICKS_KEY, 0);
			settings.edit().putInt(AdHelper.SETT_LAST_AD_CLICKS_KEY, lastAdClicks + 1).apply();
			String adAnalyticsInfo = ad.getAnalyticsAdInfo();
			AdHelper.logAdLeftApp(activity, adInfo.adType, adAnalyticsInfo, lastAdClicks);
			fullscreenAdListener.onInterstitialAdLeftApplication(adAnalyticsInfo, lastAdClicks);
		}

		/** The reward: no ads for AdHelper.REWARD_NO_ADS_DAYS from now */
		@Override
		public void onAdRewarded() {
			if (owner != ad) return;
			SharedPreferences settings = AdHelper.getSettings(activity);
			Date noAdsEndTime = AdHelper.addTime(new Date(), AdHelper.REWARD_NO_ADS_DAYS, Calendar.DAY_OF_YEAR);
			settings.edit()
					.putString(AdHelper.SETT_REWARDED_AD_NO_ADS_END_TIME_KEY, AdHelper.DATE_FORMAT.format(noAdsEndTime))
					.putInt(AdHelper.SETT_REWARDED_ADS_REWARDS_KEY, settings.getInt(AdHelper.SETT_REWARDED_ADS_REWARDS_KEY, 0) + 1)
					.apply();
			fullscreenAdListener.onInterstitialAdRewarded();
		}
	}
}
