/*
 * Drives the real main screen under Robolectric to reach the settings screen, then checks one
 * preference per test by clicking it, answering its dialog or picker, and asserting on stored
 * settings, summaries, started intents and follow-up screens. Every test first calls open(), which
 * fills the mainCtl, main, settings and frag fields that the helpers read, so no helper may run
 * before it. The main activity is paused and stopped while settings is shown, and tests that need
 * it again resume it through mainCtl. Work the app does on its own threads is awaited with
 * waitFor, which keeps draining the main looper while it polls.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.CEMainActivity;
import com.calvimex.codeeditor.CEPreferenceActivity;
import com.calvimex.codeeditor.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.texteditor.EditorTestSupport;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.ads.AdHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Each test gets a fresh directory, deleted afterwards, for the files openFile hands to the
	 * app.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so that tests can resume the main screen after leaving settings, which
	 * assertScreensReload and the file-opening tests rely on.
	 */
	ActivityController<CEMainActivity> mainCtl;
	CEMainActivity main;
	CEPreferenceActivity settings;
	/**
	 * The preference fragment that the settings activity adds under the tag "frag"; pref() looks
	 * keys up in it.
	 */
	BasePreferenceFragment frag;

	/** starts the app, then its Settings menu item */
	void open() {
		Context c = RuntimeEnvironment.getApplication();
		// The package's launch intent starts the main activity as the launcher would, so its
		// first-start path runs.
		mainCtl = Robolectric.buildActivity(CEMainActivity.class, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
		main = mainCtl.get();
		// the first start shows the install ad behind its progress dialog (closed after a thread's 1 s sleep)
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			// Advancing the looper clock a second at a time lets the delayed close run; the loop
			// ends as soon as no loading dialog is showing, or after 10 s of wall time without
			// failing.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof com.zalvotec.ads.LoadingDialog && d.isShowing()))
				break;
		}
		idle();
		// Under Robolectric the menu click only records the settings intent, so the test builds
		// that activity itself from the recorded intent.
		shadowOf(main).clickMenuItem(R.id.actionSettings);
		Intent i = shadowOf(main).getNextStartedActivity();
		// The main screen is stopped as Android would stop it behind settings, so a later
		// start().resume() goes through its return path.
		mainCtl.pause().stop();
		settings = Robolectric.buildActivity(CEPreferenceActivity.class, i).setup().get();
		idle();
		frag = (BasePreferenceFragment) settings.getSupportFragmentManager().findFragmentByTag("frag");
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	Preference pref(String key) {
		return frag.findPreference(key);
	}

	/**
	 * The cast assumes the click opened an AlertDialog; the result is whatever dialog was shown
	 * last, so callers use this only for preferences that open one.
	 */
	AlertDialog click(String key) {
		pref(key).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/**
	 * Depth-first search for any TextView whose text contains the given text as a substring.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static boolean shows(AlertDialog d, String text) {
		return shows(d.getWindow().getDecorView(), text);
	}

	/**
	 * Returns the first view of the class in depth-first pre-order, the root itself included, or
	 * null when none matches.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	int indexOf(String key, String value) {
		// Gives -1 when the value is not an entry value; the index doubles as list position and
		// item id for performItemClick, since the dialog rows follow the entry order.
		return Arrays.asList(((ListPreference) pref(key)).getEntryValues()).indexOf(value);
	}

	/** the settings screen restarts itself, and so does the main screen when it comes back */
	Activity assertScreensReload() {
		assertTrue(settings.isFinishing());
		Intent again = shadowOf(settings).getNextStartedActivity();
		assertEquals(BaseActivity.ACTION_RELOAD, again.getAction());
		mainCtl.start().resume();
		idle();
		assertTrue(main.isFinishing());
		assertEquals(BaseActivity.ACTION_RELOAD, shadowOf(main).getNextStartedActivity().getAction());
		return Robolectric.buildActivity(CEPreferenceActivity.class, again).setup().get();
	}

	String snackbar() {
		// Idling first lets a posted snackbar appear; null means none is showing.
		idle();
		View v = settings.findViewById(com.google.android.material.R.id.snackbar_text);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** opens the file in the running app as a file manager would, and waits until done(tab) */
	TEApplicationTab openFile(byte[] bytes, Predicate<TEApplicationTab> done) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes);
		// The test content provider serves files from the temp root under its authority, so the
		// content URI in the view intent resolves to the written file.
		EditorTestSupport.Docs.dir = tmp.getRoot();
		Robolectric.setupContentProvider(EditorTestSupport.Docs.class, EditorTestSupport.Docs.AUTHORITY);
		// The ACTION_VIEW goes to the running main activity, which starts the editor; the editor
		// is then built from the application's next started intent.
		mainCtl.newIntent(new Intent(Intent.ACTION_VIEW, EditorTestSupport.Docs.uri(f.getName())));
		idle();
		Robolectric.buildActivity(CEEditorActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// Assumes the opened file is the first tab in the app state.
		TEApplicationTab tab = TEApplication.getApp().getState().getTabs().get(0);
		waitFor(() -> done.test(tab));
		return tab;
	}

	/** for work that the app does on its own threads */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 20 s and ends silently on timeout, leaving the caller's next
		// assertion to report the failure.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(10))
			idle();
	}

	@Test
	public void themeChoiceSavedAndScreensReloadInIt() {
		open();
		// The theme choice is a Spinner inside the preference row, found in the fragment's list;
		// changing its selection is what stores the theme.
		Spinner spinner = find(frag.getListView(), Spinner.class);
		pref("sett_theme").performClick();
		spinner.setSelection(indexOf("sett_theme", "App.Blue"));
		idle();
		assertEquals("App.Blue", AH.getSettings(settings).getString("sett_theme", null));
		Activity reloaded = assertScreensReload();
		TypedValue primary = new TypedValue();
		// With resolveRefs true the attribute resolves to a plain color, so primary.data can be
		// compared with the blue primary color.
		reloaded.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
		assertEquals(reloaded.getColor(R.color.blue_primary), primary.data);
	}

	@Test
	public void languageChoiceSavedAndScreensReloadInIt() {
		open();
		AlertDialog d = click("sett_language");
		ListView lv = d.getListView();
		int en = indexOf("sett_language", "en");
		// Choosing "en" must leave the settings screen running; only the "de" choice below is
		// expected to reload.
		lv.performItemClick(null, en, en);
		idle();
		assertFalse(settings.isFinishing());
		lv = click("sett_language").getListView();
		int de = indexOf("sett_language", "de");
		// The row view is built by the adapter as the list would build it, so the click carries a
		// real view.
		lv.performItemClick(lv.getAdapter().getView(de, null, lv), de, de);
		idle();
		assertEquals("de", AH.getSettings(settings).getString("sett_language", null));
		assertEquals("de", assertScreensReload().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void defaultCharsetListedWithSubtitlesAndUsedWhenFilesLoad() throws Exception {
		open();
		AlertDialog d = click("default_charset");
		ListView lv = d.getListView();
		// Row 0 is Auto: it has no subtitle, and its indicator is visible and checked because no
		// charset has been picked yet.
		View auto = lv.getAdapter().getView(0, null, lv);
		assertTrue(shows(auto, "Auto"));
		assertEquals(View.GONE, auto.findViewById(R.id.custom_list_view_row_subtext_view).getVisibility());
		CompoundButton current = auto.findViewById(R.id.custom_list_view_row_selected_indicator);
		assertTrue(current.getVisibility() == View.VISIBLE && current.isChecked());
		int i = indexOf("default_charset", "windows-1251");
		View row = lv.getAdapter().getView(i, null, lv);
		assertTrue(shows(row, "Cyrillic"));
		// The charset row shows a subtitle that starts with its name and a comma, followed by more
		// text.
		assertTrue(shows(row, "windows-1251, "));
		lv.performItemClick(row, i, i);
		idle();
		assertEquals("windows-1251", pref("default_charset").getSummary());
		// The main screen is resumed first because openFile delivers the view intent to it.
		mainCtl.start().resume();
		TEApplicationTab tab = openFile(new byte[]{'c', 'a', 'f', (byte) 0xE9}, t -> !t.isLoading);
		assertEquals("windows-1251", tab.charset);
		// The bytes 'c', 'a', 'f', 0xE9 decode as "caf" plus U+0439 only with windows-1251, so
		// this shows the stored default was applied to the file.
		assertEquals("caf\u0439", tab.editor.getText().toString());
	}

	@Test
	public void saveLocationPickedShownAndResetWithMessage() {
		open();
		pref("sett_choose_save_path").performClick();
		// The click starts a document-tree picker for a result; receiveResult answers it as the
		// system picker would.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACode");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
		idle();
		assertEquals(tree.toString(), AH.getSettings(settings).getString("sett_save_path", null));
		// The summary shows the readable "primary:Code" rather than the stored URI string.
		assertEquals("primary:Code", pref("sett_choose_save_path").getSummary());

		pref("sett_choose_save_path").performClick();
		// A cancelled second pick clears the stored path, the summary falls back to a path ending
		// in /Documents, and a snackbar reports the reset.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(AH.getSettings(settings).getString("sett_save_path", null));
		assertTrue(pref("sett_choose_save_path").getSummary().toString().endsWith("/Documents"));
		assertEquals(settings.getString(R.string.t_Save_location_was_reset), snackbar());
	}

	@Test
	public void recoverDocumentDialogAndItsTwoChoices() {
		open();
		AlertDialog d = click("recover_file");
		assertTrue(shows(d, "You can recover your document only if you have saved it"));
		// The positive choice leads to a second dialog about a needed extension, while the
		// negative choice below closes settings and starts the main screen.
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(shows((AlertDialog) ShadowDialog.getLatestDialog(), "the Files Manager extension must be installed"));

		press(click("recover_file"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(settings.isFinishing());
		Intent goToOpen = shadowOf(settings).getNextStartedActivity();
		assertEquals(CEMainActivity.class.getName(), goToOpen.getComponent().getClassName());
		CEMainActivity start = Robolectric.buildActivity(CEMainActivity.class, goToOpen).setup().get();
		idle();
		assertFalse(start.isFinishing());
		// The main screen rebuilt from that intent must stay open and show its Open action.
		assertTrue(start.optionsMenu.findItem(R.id.actionOpen).isVisible());
	}

	@Test
	public void openLargeFilesReadByAppAndLargeFileRefusedWhenOff() throws Exception {
		open();
		// Each click toggles the switch, and the app's flag is checked only after the main screen
		// resumes, which is when it is read back.
		pref("openLargeFiles").performClick();
		mainCtl.start().resume();
		assertTrue(TEApplication.getApp().openLargeFiles);
		pref("openLargeFiles").performClick();
		mainCtl.pause().resume();
		assertFalse(TEApplication.getApp().openLargeFiles);

		// 4 << 20 gives 4,194,304 bytes; every seventh byte is 0xE9 and the rest cycle through a
		// to z.
		byte[] big = new byte[4 << 20];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i % 7 == 0 ? 0xE9 : 'a' + i % 26);
		// The done check waits for a showing AlertDialog, since with the option off the tab ends
		// in a refusal dialog instead of a loaded text.
		TEApplicationTab tab = openFile(big, t -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(tab.isLargeFile);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shows(d, "You can enable opening large files from Settings."));
		press(d, AlertDialog.BUTTON_POSITIVE);
		// The positive button closes the refused tab, removing it from the app state.
		assertFalse(TEApplication.getApp().getState().getTabs().contains(tab));
	}

	@Test
	public void adsConsentSummaryFollowsTheConsentForm() {
		open();
		// Summary before any consent strings are stored.
		assertEquals("Ads are not personalized", pref("ads_consent").getSummary());
		// 800 ones, so every vendor position below 800 reads as set in both vendor strings.
		char[] all = new char[800];
		Arrays.fill(all, '1');
		// Google's vendor with both; purpose 2 on legitimate interest alone, the others by consent
		AH.getSettings(settings).edit().putString("IABTCF_VendorConsents", new String(all)).putString("IABTCF_VendorLegitimateInterests", new String(all))
				.putString("IABTCF_PurposeConsents", "1011111111").putString("IABTCF_PurposeLegitimateInterests", "0100000000").commit();
		// The summary is checked after a click and idle, so the click path must reread the stored
		// strings.
		pref("ads_consent").performClick();
		idle();
		assertEquals("Ads are personalized", pref("ads_consent").getSummary());
		// Second case: every flag set in all four strings, consent and legitimate interest alike.
		for (String k : new String[]{"IABTCF_PurposeConsents", "IABTCF_VendorConsents", "IABTCF_VendorLegitimateInterests", "IABTCF_PurposeLegitimateInterests"})
			AH.getSettings(settings).edit().putString(k, new String(all)).commit();
		pref("ads_consent").performClick();
		idle();
		assertEquals("Ads are personalized", pref("ads_consent").getSummary());
	}

	@Test
	public void removeAdsShowsPriceAndPurchaseEndsUnpaid() {
		open();
		assertEquals("Remove ads - $1.99", pref("ad_removal").getSummary());
		// The click must not record a purchase: ads stay allowed and the preference stays on
		// screen.
		pref("ad_removal").performClick();
		idle();
		assertEquals(Boolean.TRUE, InAppBillingHelper.canShowAds(settings));
		assertNotNull(pref("ad_removal"));
		assertTrue(AdManager.canShowAdsEver(settings.app));
	}

	@Test
	public void noAdsForAWeekRewardGrantedAndAdsStop() throws Exception {
		open();
		pref("reward_no_ads").performClick();
		// The reward is granted off the main thread; the preference turning disabled marks it as
		// done.
		waitFor(() -> !pref("reward_no_ads").isEnabled());
		assertEquals(settings.getString(R.string.t_You_have_been_rewarded), snackbar());
		assertEquals("Reward: 7 days left", pref("reward_no_ads").getSummary());
		long left = AdHelper.getRemainingRewardedNoAdsTime(AH.getSettings(settings));
		// 6 days is 518,400,000 ms and 7 days 604,800,000 ms, so the time left must be a fresh
		// week.
		assertTrue(left > 6 * 86400000L && left <= 7 * 86400000L);
		((BaseActivity<?, ?>) settings).debugResetInterstitial();
		assertFalse(AdManager.canShowAds(settings.app, true));
		((BaseActivity<?, ?>) settings).debugResetReward();
		assertTrue(AdManager.canShowAds(settings.app, true));
		assertTrue(pref("reward_no_ads").isEnabled());
	}

	@Test
	public void noAdsRewardRenewableOnceATenthOfTheWeekIsUsed() {
		// 6 days and 1 hour left means 23 h of the week are used, more than a tenth of it (16.8
		// h).
		long left = 6 * 86400000L + 3600000L;
		// Written before open() in the same format AdHelper uses, so the settings screen reads it
		// when it starts.
		AH.getSettings(RuntimeEnvironment.getApplication()).edit().putString("rewarded_ad_no_ads_end_time",
				AdHelper.DATE_FORMAT.format(new Date(System.currentTimeMillis() + left))).commit();
		open();
		assertEquals("Reward: 6 days left", pref("reward_no_ads").getSummary());
		assertTrue(pref("reward_no_ads").isEnabled());
	}

	@Test
	public void storePageAndMoreAppsOpenTheStore() {
		open();
		pref("app_store_page").performClick();
		// Both clicks start store intents; only the start of their data URI is checked.
		assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details?id=com.calvimex.codeeditor"));
		pref("more_apps").performClick();
		assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://developer?id=Calvimex"));
	}

	@Test
	public void bugReportNeedsTwentyCharactersThenEmails() {
		open();
		AlertDialog d = click("report");
		EditText description = d.findViewById(R.id.description);
		// "Crashes when openin" has 19 characters, one short of 20, so the dialog stays open with
		// a hint and nothing is started.
		description.setText("Crashes when openin");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.isShowing());
		assertTrue(shows(d, "Please describe your issue in more detail"));
		assertNull(shadowOf(settings).getNextStartedActivity());

		// With 20 characters the dialog closes and a chooser starts.
		description.setText("Crashes when opening");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// The started intent wraps the mail intent in EXTRA_INTENT; its text ends with a blank
		// line and then the description.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nCrashes when opening"));
	}

	@Test
	public void privacyPolicyAndTermsShowTheirPages() {
		open();
		// The page loads in a WebView inside the dialog, and its shadow records the last loaded
		// URL.
		WebView page = find(click("privacy_policy").getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://legal.example/android/legal/privacy_policy.php?app_package=com.calvimex.codeeditor&browser=dialog"));
		page = find(click("terms_of_service").getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://legal.example/android/legal/terms_and_conditions.php?app_package=com.calvimex.codeeditor"));
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&company_name=Calvimex"));
	}

	@Test
	public void creditsDialogListsDeveloperAndLicences() {
		open();
		AlertDialog d = click("credits");
		assertTrue(shows(d, "Developed by Calvimex."));
		assertTrue(shows(d, "Material Components for Android, Apache License 2.0"));
	}

	@Test
	public void versionShowsTheAboutDialog() {
		open();
		// The same version string appears in the summary and in the about dialog.
		assertEquals("Version 3.2.b164", pref("version").getSummary());
		AlertDialog d = click("version");
		assertTrue(shows(d, "Code Editor version 3.2.b164\nPackage: com.calvimex.codeeditor"));
	}

	@Test
	public void clearDataOnlyAfterConfirm() {
		open();
		// The ActivityManager shadow records whether user data was cleared, so the negative answer
		// must leave it false and only the positive one sets it.
		ActivityManager am = settings.getSystemService(ActivityManager.class);
		press(click("sett_clear_data"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(shadowOf(am).isApplicationUserDataCleared());
		press(click("sett_clear_data"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(am).isApplicationUserDataCleared());
	}
}
