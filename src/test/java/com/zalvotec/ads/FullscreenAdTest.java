/*
 * Robolectric tests that drive interstitial, rewarded and app-open ads through the app's AdManager
 * with a recording listener. Each then checks the finish codes the listener got, the state word
 * parsed from the first ads platform's debug text, and values kept in the settings. The process is
 * reset both before and after each test, so the tests do not depend on each other's order.
 */
package com.zalvotec.ads;

import static com.solvelin.appsupport.activity.AppLifecycleTest.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.ads.AdType;
import com.solvelin.appsupport.activity.AppLifecycleTest;
import com.solvelin.appsupport.payment.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullscreenAdTest {

	/**
	 * Set anew by start for each test; the state and interstitial helpers below reach the ad
	 * manager and its platforms through it.
	 */
	CEMainActivity main;

	/** The app started and its install interstitial shown and closed. */
	@Before
	public void start() throws Exception {
		new AppLifecycleTest().freshProcess();
		main = launch().get();
		waitAdBehindLoadingDialog();
	}

	@After
	public void settle() throws Exception {
		new AppLifecycleTest().freshProcess();
	}

	/** What a FullscreenAdListener is told. */
	static class Told implements FullscreenAd.FullscreenAdListener {
		/**
		 * Holds each finish code in the order it arrived; the tests compare the whole list, so a
		 * second finish for one request would fail them.
		 */
		final List<Integer> finished = new ArrayList<>();
		/**
		 * Recorded at open time, to check that the ad counts as showing while it is on screen.
		 */
		boolean showingWhenOpened;
		int rewarded;

		@Override public boolean onInterstitialAdBeforeOpened() { return true; }
		@Override public void onInterstitialAdOpened() { showingWhenOpened = AdHelper.isAnyAdShowing(); }
		@Override public void onInterstitialAdFinished(int code) { finished.add(code); }
		@Override public void onInterstitialAdLeftApplication(String info, int clicks) {}
		@Override public void onInterstitialAdRewarded() { rewarded++; }
	}

	/**
	 * Takes the text after "State: " up to the end of that line, so "...State: LOADED\n..." gives
	 * LOADED; debug text without that marker gives "none".
	 */
	String state(AdType type) {
		String info = AdHelper.getDebugPlatformInfo(main, main.app.adManager.adsPlatforms.get(0), type);
		return info.contains("State: ") ? info.split("State: ")[1].split("\n")[0] : "none";
	}

	AdHelper.AdInfo interstitial() {
		return main.app.getNewAdInfo(AdType.Interstitial);
	}

	@Test
	public void preloadedAdTakenOverShownBehindLoadingDialogAndClosed() throws Exception {
		AdManager ads = main.app.adManager;
		Told preloader = new Told(), shower = new Told(), second = new Told();
		// The preload keeps the ad under the preloader's listener; the show below takes it over,
		// so the preloader is told FINISH_REPLACED rather than FINISH_CLOSED.
		ads.preloadInterstitialAdIfAppropriateSafe(main, interstitial(), preloader);
		assertEquals("LOADED", state(AdType.Interstitial));
		ads.showInterstitialAdWithProgressSafe(main, interstitial(), shower);
		assertEquals(List.of(FullscreenAd.FINISH_REPLACED), preloader.finished);
		// While the first show is still behind its loading dialog, a second request is refused at
		// once with FINISH_BUSY and a toast.
		ads.showInterstitialAdWithProgressSafe(main, interstitial(), second);
		assertEquals(List.of(FullscreenAd.FINISH_BUSY), second.finished);
		assertEquals("Progress dialog already shown", ShadowToast.getTextOfLatestToast());
		waitAdBehindLoadingDialog();
		assertEquals(List.of(FullscreenAd.FINISH_CLOSED), shower.finished);
		assertTrue(shower.showingWhenOpened);
		assertEquals("CLOSED", state(AdType.Interstitial));
		assertFalse(AdHelper.isAnyAdShowing());
		// The test expects 2: the ad shown during start plus this one, with the refused request
		// adding nothing.
		assertEquals(2, settings().getInt("interstitial_ads_shown", 0));
	}

	@Test
	public void activityFinishedBeforeTheAdShows() throws Exception {
		Told told = new Told();
		main.app.adManager.showInterstitialAdWithProgressSafe(main, interstitial(), told);
		main.finish();
		// Finishing the activity while the loading dialog is up must end the request with
		// FINISH_ACTIVITY_GONE; the test waits until any code arrives.
		waitFor(() -> !told.finished.isEmpty());
		assertEquals(List.of(FullscreenAd.FINISH_ACTIVITY_GONE), told.finished);
		// Still 1 after this test, so an ad that never appeared is not counted.
		assertEquals(1, settings().getInt("interstitial_ads_shown", 0));
	}

	@Test
	public void rewardedAdEndsAdsForItsDays() throws Exception {
		Told rewarded = new Told();
		main.app.adManager.showInterstitialAdWithProgressSafe(main, main.app.getNewAdInfo(AdType.Rewarded), rewarded);
		// With nothing preloaded, the rewarded ad has to load first, so the state reads LOADING
		// right after the call.
		assertEquals("LOADING", state(AdType.Rewarded));
		waitAdBehindLoadingDialog();
		assertEquals(List.of(FullscreenAd.FINISH_CLOSED), rewarded.finished);
		assertEquals(1, rewarded.rewarded);
		assertEquals("CLOSED", state(AdType.Rewarded));
		SharedPreferences s = settings();
		long left = AdHelper.getRemainingRewardedNoAdsTime(s);
		// This is REWARD_NO_ADS_DAYS in milliseconds. The remaining time must lie within the last
		// minute below it, which allows for time spent in the test. For example, with 1 day it
		// must lie between 86,340,000 and 86,400,000 ms.
		long days = AdHelper.REWARD_NO_ADS_DAYS * 24 * 3600000L;
		assertTrue(left > days - 60000 && left <= days);
		lastAdMinutesAgo(60);
		Told told = new Told();
		assertFalse(main.app.adManager.showInterstitialAdIfPreloaded(main, main.app.getNewAdInfo(AdType.AppOpen), told));
		assertEquals(List.of(FullscreenAd.FINISH_CANNOT_SHOW_ADS), told.finished);
		// The reward period blocks ads now but not for good.
		assertTrue(AdManager.canShowAdsEver(main.app));
		// Writing an end time one second in the past, in DATE_FORMAT, ends the reward period, so
		// ads may show again.
		s.edit().putString("rewarded_ad_no_ads_end_time", AdHelper.DATE_FORMAT.format(new Date(System.currentTimeMillis() - 1000))).commit();
		assertTrue(AdManager.canShowAdsNow(main.app));
	}
}
