/*
 * Runs the translation screen under Robolectric against a local TranslationServer, with French as
 * the app language and the save path in a temp folder. Each test starts the activity, types into
 * rows through the list adapter, saves with the floating button, then checks the preferences keyed
 * by key(), the exported JSON file, or what a fresh activity imports through its recovery dialogs.
 * Uploads and downloads run in the background, so await polls for them while moving the main
 * looper's clock.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.translationserver.TranslationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	TranslationServer server;
	BaseApplication app;

	@Before
	public void setUp() throws Exception {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		shadowOf((Application) app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES");
		// Port 0 lets the server take a free port, read back with getPort for the URL setting.
		server = new TranslationServer(0);
		server.start();
		AH.getSettings(app).edit().putString("translation_server_url", "http://127.0.0.1:" + server.getPort() + "/")
				.putString("sett_save_path", tmp.getRoot().getPath()).commit();
		StorageHelper.resetStorageAndCacheDirs();
		// French sets the target column and matches the ut_fr_ prefix used by key() and the _fr
		// file name in file().
		app.setLanguageAndUpdateContext("fr");
		// Material's static snackbar queue would still wait on a snackbar of an earlier test
		Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
		queue.setAccessible(true);
		queue.set(null, null);
	}

	@After
	public void tearDown() {
		// Stops the server after each test; unreachableServerIsReported stops it earlier as well.
		server.stop();
	}

	TranslationActivity start() {
		TranslationActivity a = Robolectric.buildActivity(TranslationActivity.class, new Intent(app, TranslationActivity.class)).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's background task; the clock runs too, so queued snackbars get their turn. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Fails with "timed out" after 10 s; each pass moves the looper clock 500 ms and sleeps 20
		// ms of real time.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	/** Clicks a button of the dialog on top, checking its title. */
	static void answer(String title, int button) {
		// The last showing AlertDialog in shown order is taken as the top one; with none showing,
		// the title lookup throws.
		AlertDialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing())
				top = (AlertDialog) d;
		assertEquals(title, ((TextView) top.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		top.getButton(button).performClick();
		idle();
	}

	/**
	 * Returns -1 when no row has that name.
	 */
	static int pos(TranslationActivity a, String name) {
		ListView list = a.findViewById(R.id.language_strings);
		for (int i = 0; i < list.getCount(); i++)
			if (((TranslationItem) list.getItemAtPosition(i)).name.equals(name))
				return i;
		return -1;
	}

	static TranslationItem item(TranslationActivity a, String name) {
		return (TranslationItem) ((ListView) a.findViewById(R.id.language_strings)).getItemAtPosition(pos(a, name));
	}

	/** Types text into the named string's row, as the list builds it. */
	static TranslationItem edit(TranslationActivity a, String name, String text) {
		ListView list = a.findViewById(R.id.language_strings);
		((EditText) list.getAdapter().getView(pos(a, name), null, list).findViewById(R.id.to_language)).setText(text);
		return item(a, name);
	}

	static void save(TranslationActivity a) {
		a.findViewById(R.id.doneFloatingActionButton).performClick();
		idle();
	}

	static boolean shows(View v, String text) {
		// Exact text match, unlike the substring match in SettingsScreenTest.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	File file() {
		// Export path under the save root, named after the package and the language.
		return new File(tmp.getRoot(), "Translations/translation_" + app.getPackageName() + "_fr.json");
	}

	String key(TranslationItem item) {
		return "ut_fr_" + item.name;
	}

	@Test
	public void listsEnglishStringsBesideTheLanguage() {
		TranslationActivity a = start();
		ListView list = a.findViewById(R.id.language_strings);
		// More than 10 strings, and the first row shows its English text in the from column.
		assertTrue(list.getCount() > 10);
		TextView first = list.getChildAt(0).findViewById(R.id.from_language);
		assertEquals(((TranslationItem) list.getItemAtPosition(0)).englishString, first.getText().toString());
		assertEquals("ENGLISH", ((TextView) a.findViewById(R.id.from_language_column_name)).getText().toString());
		assertEquals("FRANÇAIS", ((TextView) a.findViewById(R.id.to_language_column_name)).getText().toString());
	}

	@Test
	public void savedEditShowsThroughBaseResources() {
		TranslationActivity a = start();
		TranslationItem item = edit(a, "Save", "Enregistrer");
		save(a);
		assertTrue(a.isFinishing());
		assertEquals("Enregistrer", AH.getSettings(app).getString(key(item), null));
		// The activity now returns the saved translation, while getAppTranslatedString still
		// returns the English "Save".
		assertEquals("Enregistrer", a.getString(item.resourceId));
		assertEquals("Save", BaseResources.getAppTranslatedString(a, item.resourceId));
	}

	@Test
	public void saveFinishesWhenTheExportFileCannotBeWritten() {
		// A directory at the export file's path makes the file unwritable; saving must still
		// finish and keep the preference.
		assertTrue(file().mkdirs());
		TranslationActivity a = start();
		TranslationItem item = edit(a, "Save", "Enregistrer");
		save(a);
		assertTrue(a.isFinishing());
		assertEquals("Enregistrer", AH.getSettings(app).getString(key(item), null));
	}

	@Test
	public void exportedFileIsImportedBack() {
		TranslationActivity a = start();
		TranslationItem item = edit(a, "Save", "Enregistrer");
		save(a);
		assertTrue(file().exists());
		// With the preference removed only the exported file can bring the text back, through the
		// recovery and import-from-file dialogs.
		AH.getSettings(app).edit().remove(key(item)).commit();

		TranslationActivity b = start();
		answer("Recover saved translation files", DialogInterface.BUTTON_POSITIVE);
		answer("Import from local file", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Enregistrer", item(b, "Save").foreignString);
		// An imported value counts as a change on the new screen.
		assertTrue(b.isAtLeastOneChange());
	}

	@Test
	public void uploadedTranslationsAreImportedFromServer() throws Exception {
		TranslationActivity a = start();
		TranslationItem item = edit(a, "Save", "Enregistrer");
		save(a);
		// Waits for the upload notice, then removes both the preference and the file so only the
		// server can supply the text.
		await(() -> shows(a.getWindow().getDecorView(), "Your translations have also been sent to developers"));
		AH.getSettings(app).edit().remove(key(item)).commit();
		assertTrue(file().delete());

		TranslationActivity b = start();
		answer("Recover saved translation files", DialogInterface.BUTTON_POSITIVE);
		answer("Import from developers", DialogInterface.BUTTON_POSITIVE);
		await(() -> "Enregistrer".equals(item(b, "Save").foreignString));
	}

	@Test
	public void translationLosingItsPlaceholderIsNotSaved() {
		TranslationActivity a = start();
		TranslationItem left = edit(a, "X_left", "Il reste");
		TranslationItem kept = edit(a, "Thank_you_for_installing_X", "Merci d'avoir installé %1$s !");
		save(a);
		// A text without the placeholder is dropped, while the one keeping %1$s is stored.
		assertNull(AH.getSettings(app).getString(key(left), null));
		assertEquals("Merci d'avoir installé %1$s !", AH.getSettings(app).getString(key(kept), null));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// Stopping the server before start makes the import from developers fail and show its
		// error.
		server.stop();
		TranslationActivity a = start();
		answer("Recover saved translation files", DialogInterface.BUTTON_POSITIVE);
		answer("Import from developers", DialogInterface.BUTTON_POSITIVE);
		await(() -> shows(a.getWindow().getDecorView(), "Error opening translation back-up"));
	}
}
