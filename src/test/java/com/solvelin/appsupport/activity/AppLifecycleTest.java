/*
 * Drives the editor app through whole launches under Robolectric to check consent, ad timing,
 * billing, error handling, editor reloads and the review prompt. Static state in AdHelper and
 * InAppBillingHelper outlives each test. freshProcess therefore runs before and after every test:
 * it waits out a pending ad, then resets that state by reflection. The shared helpers launch from
 * the manifest's launcher intent and idle or poll the main looper. They search view trees for
 * text, and step from the main activity into editor windows through editor, open and save.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.OwnedProducts;
import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.texteditor.EditorTestSupport.Docs;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	/**
	 * A new process: an ad still on its way (its worker posts after a pause) first finishes, then
	 * the ad cache, the ad progress dialog and the purchase state start empty.
	 */
	@Before
	@After
	public void freshProcess() throws Exception {
		com.solvelin.texteditor.EditorTestSupport.loadCharsetDetector();
		// Polls for up to 3 seconds while AdHelper still holds a progress dialog, idling every 20
		// ms so a worker's posted ad can finish. The state is cleared afterwards whether or not it
		// finished.
		for (long end = System.currentTimeMillis() + 3000; get(AdHelper.class, "progressDialog") != null && System.currentTimeMillis() < end; Thread.sleep(20))
			idle();
		((Map<?, ?>) get(AdHelper.class, "fullscreenAds")).clear();
		field(AdHelper.class, "progressDialog").set(null, null);
		// Nulling these statics makes the next launch set billing up again from scratch.
		for (String n : new String[]{"mIabHelper", "mNoAdsPurchased", "mInventory", "mNoAdsPrice"})
			field(InAppBillingHelper.class, n).set(null, null);
		Field state = field(InAppBillingHelper.class, "mSetupState");
		// mSetupState is an enum, reset to its first declared constant.
		state.set(null, state.getType().getEnumConstants()[0]);
	}

	/**
	 * getDeclaredField sees only fields declared on c itself, and setAccessible is needed to read
	 * and write private statics.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Class<?> c, String name) throws Exception {
		// The null receiver works only for static fields.
		return field(c, name).get(null);
	}

	/** The launcher intent, as Android resolves it from the manifest. */
	public static ActivityController<CEMainActivity> launch() {
		Context c = RuntimeEnvironment.getApplication();
		// The launcher intent gives the activity the same action and category as a start from the
		// home screen.
		ActivityController<CEMainActivity> ctl = Robolectric.buildActivity(CEMainActivity.class,
				c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
		// Runs work that the activity's start posted to the main looper.
		idle();
		return ctl;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (ads show after a worker thread's pause). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 10-second deadline is wall-clock time. Each pass idles the looper, tests the
		// condition, then sleeps so worker threads can post.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for the ad behind the showing LoadingDialog to be shown and closed. */
	public static void waitAdBehindLoadingDialog() throws InterruptedException {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("LoadingDialog shown", d instanceof LoadingDialog && d.isShowing());
		// The count is taken before waiting. Success needs the dialog gone, the count raised, and
		// no ad still showing.
		int shown = adsShown();
		waitFor(() -> !d.isShowing() && adsShown() > shown && !AdHelper.isAnyAdShowing());
	}

	static int adsShown() {
		// Both types are summed, since either may sit behind the dialog.
		return AdHelper.getAdsShown(RuntimeEnvironment.getApplication(), AdType.Interstitial) + AdHelper.getAdsShown(RuntimeEnvironment.getApplication(), AdType.Rewarded);
	}

	public static SharedPreferences settings() {
		return AH.getSettings(RuntimeEnvironment.getApplication());
	}

	public static boolean shows(View v, String text) {
		return find(v, text) != null;
	}

	/**
	 * Depth-first search: it returns the first TextView whose whole text equals text and stops
	 * scanning siblings once something is found. A leaf that does not match gives null.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		View found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), text);
		return found;
	}

	@Test
	public void firstStartUmpConsentStartsAdsAndIsNotAskedAgain() throws Exception {
		CEMainActivity main = launch().get();
		SharedPreferences s = settings();
		// The UMP path stores both the consent flag and its not-required flag.
		assertTrue(s.getBoolean("pp_consent_v2", false));
		assertTrue(s.getBoolean("pp_consent_v2_not_required", false));
		assertNotNull(main.app.adManager);
		waitAdBehindLoadingDialog();
		// The first start's ad is counted once and stamped with a show time.
		assertEquals(1, s.getInt("interstitial_ads_shown", 0));
		assertNotNull(s.getString("interstitial_ad_last_show_time", null));
		String info = AdManager.getDebugInfo(main.app);
		assertTrue(info, info.contains("AdmobAdsPlatform_AppOpen_1\nState: LOADED"));
		assertTrue(info, info.contains("AdmobAdsPlatform_Interstitial_1\nState: LOADED"));
		Dialog installAd = ShadowDialog.getLatestDialog();
		launch();
		// A second launch shows no new dialog and the count stays at 1.
		assertSame(installAd, ShadowDialog.getLatestDialog());
		assertEquals(1, s.getInt("interstitial_ads_shown", 0));
	}

	@Test
	public void ownConsentScreenAcceptStoresConsentThenInstallAd() throws Exception {
		((BaseApplication<?>) RuntimeEnvironment.getApplication()).consentVersion = 1;
		CEMainActivity main = launch().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		assertFalse(settings().getBoolean("pp_consent_v2", false));
		assertNull(main.app.adManager);
		consent.findViewById(R.id.acceptButton).performClick();
		idle();
		assertTrue(settings().getBoolean("pp_consent_v2", false));
		waitAdBehindLoadingDialog();
		assertFalse(consent.isShowing());
		assertEquals(1, settings().getInt("interstitial_ads_shown", 0));
	}

	public static void lastAdMinutesAgo(int minutes) {
		// Backdates the last ad. The long literal keeps minutes times 60000 in long arithmetic.
		settings().edit().putString("ad_last_show_time", AdHelper.DATE_FORMAT.format(new Date(System.currentTimeMillis() - minutes * 60000L))).commit();
	}

	/** At a click-through rate of 0 the next ad may show 20 minutes after the last. */
	@Test
	public void appOpenAdOnReturnToAppOnlyAfterReshowInterval() throws Exception {
		ActivityController<CEMainActivity> ctl = launch();
		waitAdBehindLoadingDialog();
		SharedPreferences s = settings();
		// 15 minutes is inside the 20-minute interval, so the return below stores no app-open show
		// time.
		lastAdMinutesAgo(15);
		ctl.pause().stop().restart().resume();
		idle();
		assertFalse(s.contains("appopen_ad_last_show_time"));
		// 25 minutes is past the interval, so the return shows an app-open ad and
		// interstitial_ads_shown goes from 1 to 2.
		lastAdMinutesAgo(25);
		ctl.pause().stop().restart().resume();
		idle();
		assertNotNull(s.getString("appopen_ad_last_show_time", null));
		assertEquals(2, s.getInt("interstitial_ads_shown", 0));
		String info = AdManager.getDebugInfo(ctl.get().app);
		assertTrue(info, info.contains("AdmobAdsPlatform_AppOpen_1\nState: LOADED"));
	}

	@Test
	public void unpaidBillingGivesNoAdsPriceAndAllowsAds() {
		CEMainActivity main = launch().get();
		// canShowAds is a Boolean that the paid test waits to turn non-null; without a purchase it
		// is already TRUE.
		assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(main));
		assertFalse(InAppBillingHelper.knownPurchasedNoAds());
		// The price from billing is also kept in the "naprice" setting.
		assertEquals("$1.99", InAppBillingHelper.getNoAdsPrice());
		assertEquals("$1.99", settings().getString("naprice", null));
		assertTrue(AdManager.canShowAdsEver(main.app));
	}

	@Test
	public void paidNoAdsPurchaseStopsAds() throws Exception {
		// Listing "no_ads" as owned makes billing report the purchase. The finally block empties
		// the list so later tests see no purchase.
		OwnedProducts.ids().add("no_ads");
		try {
			CEMainActivity main = launch().get();
			waitFor(() -> InAppBillingHelper.canShowAds(main) != null);
			assertEquals(Boolean.FALSE, InAppBillingHelper.canShowAds(main));
			assertTrue(InAppBillingHelper.knownPurchasedNoAds());
			assertFalse(AdManager.canShowAdsEver(main.app));
			// No LoadingDialog means no ad was even attempted.
			assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
			assertEquals(0, settings().getInt("interstitial_ads_shown", 0));
		} finally {
			OwnedProducts.ids().clear();
		}
	}

	@Test
	public void handleExceptionShowsErrorSnackbar() {
		CEMainActivity main = launch().get();
		View decor = main.getWindow().getDecorView();
		// The snackbar reads "Error: " and the exception's simple name, then ": " and the message
		// when there is one.
		main.handleException(new java.io.IOException("disk full"), false);
		idle();
		assertTrue(shows(decor, "Error: IOException: disk full"));
		main.handleException(new IllegalStateException(), false);
		idle();
		assertTrue(shows(decor, "Error: IllegalStateException"));
	}

	/** After the install ad, the start page's New document: the app starts an editor window for the new tab. */
	static ActivityController<CEEditorActivity> editor(ActivityController<CEMainActivity> ctl) throws Exception {
		// The install ad must finish first. Robolectric only records the editor intent, so the
		// test builds that activity itself and waits until its tab has loaded.
		waitAdBehindLoadingDialog();
		ctl.get().createNewFileTab();
		ActivityController<CEEditorActivity> ed = Robolectric.buildActivity(CEEditorActivity.class, shadowOf(ctl.get()).getNextStartedActivity()).setup();
		waitFor(() -> ed.get().tab != null && !ed.get().tab.isLoading);
		return ed;
	}

	static CEEditorActivity reloaded(CEEditorActivity ed) {
		// A reload finishes the old window and starts a new one with ACTION_RELOAD, which the test
		// then builds.
		assertTrue(ed.isFinishing());
		Intent again = shadowOf(ed).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, again.getAction());
		CEEditorActivity ed2 = Robolectric.buildActivity(CEEditorActivity.class, again).setup().get();
		idle();
		return ed2;
	}

	static androidx.appcompat.app.AlertDialog errorDialog(BaseActivity<?, ?> a) {
		a.showExceptionDialog(new RuntimeException("boom"));
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Idling lays out the dialog before its text is searched.
		idle();
		assertTrue(shows(d.getWindow().getDecorView(), "RuntimeException: boom"));
		return d;
	}

	@Test
	public void exceptionDialogReportBugReloadAndRestart() throws Exception {
		CEEditorActivity ed = editor(launch()).get();
		Object tab = ed.tab;
		androidx.appcompat.app.AlertDialog d = errorDialog(ed);
		d.findViewById(R.id.report_bug).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		idle();
		assertTrue(shows(report.getWindow().getDecorView(), ed.getString(R.string.t_settings_report_title)));
		report.dismiss();
		// The negative button reloads the window and keeps the same tab object.
		d.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		CEEditorActivity ed2 = reloaded(ed);
		assertSame(tab, ed2.tab);
		// The positive button closes every tab, and the window reloads again.
		errorDialog(ed2).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, ed2.getTabs().size());
		reloaded(ed2);
	}

	@Test
	public void themeChangedWhileAwayReloadsEditorWithItsTab() throws Exception {
		ActivityController<CEEditorActivity> ctl = editor(launch());
		CEEditorActivity ed = ctl.get();
		Object tab = ed.tab;
		// Leaving and returning without changes does not reload.
		ctl.pause().stop().restart().resume();
		idle();
		assertFalse(ed.isFinishing());
		ctl.pause().stop();
		// A theme changed while the window is stopped makes it reload on resume. The tab is
		// carried over, and its editor is attached to the new window's decor view.
		AH.setSetting(ed, "sett_theme", "App.Blue");
		ctl.restart().resume();
		idle();
		CEEditorActivity ed2 = reloaded(ed);
		assertSame(tab, ed2.tab);
		assertSame(ed2.getWindow().getDecorView(), ed2.tab.editor.getRootView());
		assertEquals("App.Blue", ed2.currentTheme);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The start page's Open: the picker answers with the file, the app opens it in an editor window. */
	CEEditorActivity open(CEMainActivity main, String name) throws Exception {
		// The file sits in tmp, which the Docs provider serves once a test points Docs.dir at it.
		java.nio.file.Files.write(tmp.newFile(name).toPath(), "<p>x</p>".getBytes());
		main.optionsMenu.performIdentifierAction(R.id.actionOpen, 0);
		// Answers the picker started by Open with RESULT_OK and the file's Docs uri.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Docs.uri(name)));
		idle();
		// The editor intent is taken from the application's record, not from main's.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CEEditorActivity ed = Robolectric.buildActivity(CEEditorActivity.class, started).setup().get();
		waitFor(() -> ed.tab != null && !ed.tab.isLoading);
		return ed;
	}

	/** Saves through the editor's Save menu item (earlier messages gone); returns the "Saved" snackbar's action, if any. */
	static View save(CEEditorActivity ed) {
		// Ten idle seconds let earlier snackbars expire, so the "Saved" found below is new.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		ed.optionsMenu.performIdentifierAction(R.id.actionSaveOver, 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View decor = ed.getWindow().getDecorView();
		assertTrue(shows(decor, "Saved"));
		// Returns the OK action, or null when the snackbar offers none.
		return find(decor, "OK");
	}

	@Test
	public void savedSnackbarOffersReviewWithEnoughTabsOnce() throws Exception {
		Docs.dir = tmp.getRoot();
		Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
		CEMainActivity main = launch().get();
		waitAdBehindLoadingDialog();
		CEEditorActivity html = open(main, "a.html");
		// With one tab open, saving offers no review.
		assertNull(save(html));
		open(main, "b.txt");
		open(main, "c.txt");
		// With three tabs open, the save snackbar offers OK.
		View ok = save(html);
		ok.performClick();
		// Under test the review flow fails with code -1; the log line shows the request was made.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("requestReviewFlow exception=") && l.msg.contains("reviewErrorCode=-1")));
		assertTrue(settings().getBoolean("review_prompted", false));
		// Once prompted, a later save no longer offers the review.
		assertNull(save(html));
	}
}
