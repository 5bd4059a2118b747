/*
 * Tests the start page from the launcher intent onwards, with documents served by a test documents
 * provider over a temporary folder. Before each test, start registers the provider and launches
 * the main activity, then waits until the first-start loading dialog closes. Opening a document
 * goes through pick, which answers the picker, and editor, which builds the started editor
 * activity. The remaining helpers walk view trees, windows and dialogs to find and press things.
 * Docs.dir is static and is reset for each test before the provider is created.
 */
package com.calvimex.codeeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.texteditor.activities.app.TEApplication;
import com.zalvotec.ads.LoadingDialog;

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
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The start page's jobs, from the launcher intent on; documents come from a storage provider. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

	/**
	 * The device's storage documents provider (what the picker and the row menu talk to), over {@link #dir}:
	 * a plain provider answering DocumentsContract's calls, as Robolectric's resolver queries in the
	 * pre-O form that DocumentsProvider refuses.
	 */
	public static class Docs extends ContentProvider {
		/**
		 * Used both to register the provider and to build every document URI, so both must agree.
		 */
		static final String AUTH = "com.calvimex.codeeditor.test.documents";
		/**
		 * Static because Robolectric creates the provider instance; start sets it to the test's
		 * folder first.
		 */
		static File dir;

		@Override public boolean onCreate() { return true; }
		/**
		 * The document id is the file name. The result has one row with that name as display name
		 * when the file exists, and an empty cursor when it does not. MatrixCursor ignores columns
		 * missing from the requested projection.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			String id = DocumentsContract.getDocumentId(uri);
			if (new File(dir, id).exists())
				c.newRow().add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, id);
			return c;
		}
		/**
		 * A rename moves the file in the folder and returns the URI for the new name. A delete
		 * removes it. Any other method gets an empty bundle.
		 */
		@Override public Bundle call(String method, String arg, Bundle in) {
			File f = new File(dir, DocumentsContract.getDocumentId(in.getParcelable(DocumentsContract.EXTRA_URI)));
			Bundle out = new Bundle();
			if (DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) {
				String name = in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				f.renameTo(new File(dir, name));
				out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(AUTH, name));
			} else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method))
				f.delete();
			return out;
		}
		/**
		 * Every document reports a single type, text/plain.
		 */
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		/**
		 * A missing file makes ParcelFileDescriptor.open throw FileNotFoundException. That is how
		 * a deleted document fails to load.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CEMainActivity main;

	/**
	 * Steps run in order: set the folder, create the provider for its authority, then register it
	 * with the package manager. Its intent filter for DocumentsContract.PROVIDER_INTERFACE marks
	 * it as a documents provider.
	 */
	@Before
	public void start() {
		com.solvelin.texteditor.EditorTestSupport.loadCharsetDetector();
		Docs.dir = tmp.getRoot();
		ProviderInfo info = new ProviderInfo();
		info.authority = Docs.AUTH;
		info.name = Docs.class.getName();
		info.packageName = app().getPackageName();
		Robolectric.buildContentProvider(Docs.class).create(info);
		shadowOf(app().getPackageManager()).addOrUpdateProvider(info);
		shadowOf(app().getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

		// Uses the launch intent from the manifest, as the launcher would.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		main = Robolectric.buildActivity(CEMainActivity.class, launch).setup().get();
		// the first start shows the ad progress over the start page (closed after a thread's 1 s sleep)
		waitFor(() -> {
			// Each round advances the looper clock by one second, so the delayed close of the
			// dialog can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing());
		});
	}

	@Test
	public void newDocumentOpensUnsavedTabAndOffersSyntax() {
		// The speed dial's "New document" starts an unsaved tab named New.txt. A popup offering
		// syntaxes such as PYTHON appears.
		click(main.speedDialFAB, "New document");
		CEEditorActivity ed = editor(shadowOf(main).getNextStartedActivity());
		assertEquals("New.txt", ed.tab.name);
		assertTrue(ed.tab.isUnsavedNewFile());
		assertTrue(popups().contains("PYTHON\n"));
	}

	/**
	 * The template list has eight entries. The test finds sample.java by name rather than by
	 * position. The sample must contain a tab, so the tab-to-spaces comparison actually tests a
	 * replacement.
	 */
	@Test
	public void chooseTemplateOpensSampleHighlightedWithSpaces() throws Exception {
		click(main.speedDialFAB, "Choose template");
		ListView list = dialog().findViewById(com.solvelin.appsupport.R.id.listView);
		assertEquals(8, list.getAdapter().getCount());
		int java = 0;
		while (!"sample.java".equals(list.getAdapter().getItem(java)))
			java++;
		list.performItemClick(null, java, java);
		press(DialogInterface.BUTTON_POSITIVE);
		CEEditorActivity ed = editor(shadowOf(main).getNextStartedActivity());
		CEApplicationTab tab = (CEApplicationTab) ed.tab;
		assertEquals("New.java", tab.name);
		assertSame(CEApplication.JavaSyntaxData, tab.syntaxHighlightingThread.syntaxData);
		String sample = new String(main.getAssets().open("samples/sample.java").readAllBytes(), "UTF-8");
		assertTrue(sample.contains("\t"));
		assertEquals(sample.replace("\t", "    "), tab.editor.getText().toString());
	}

	/**
	 * Opening sets the text, name, extension and syntax from the name. Picking the same URI again
	 * starts an intent carrying the existing TAB_ID and adds no second tab.
	 */
	@Test
	public void openLoadsPickedFileAndFocusesItWhenOpenAgain() throws Exception {
		Uri uri = doc("hello.js", "let a = 1;\n");
		CEEditorActivity ed = open(uri);
		assertEquals("let a = 1;\n", ed.tab.editor.getText().toString());
		assertEquals("hello.js", ed.tab.name);
		assertEquals("js", ed.tab.getNameExtension());
		assertSame(CEApplication.JsSyntaxData, ((CEApplicationTab) ed.tab).syntaxHighlightingThread.syntaxData);

		pick(uri);
		Intent focus = shadowOf(app()).getNextStartedActivity();
		assertEquals(ed.tab.tabId, focus.getIntExtra("TAB_ID", -1));
		assertEquals(1, TEApplication.getApp().getTabs().size());
	}

	/**
	 * The test closes the tab to leave only the recent entry, then deletes the file behind it.
	 * Reopening from the list shows "Wrong file location" and drops the entry. Pressing the
	 * negative button removes the tab and finishes the editor.
	 */
	@Test
	public void unreadableFileShowsErrorRemovesTabAndHidesRecent() throws Exception {
		Uri uri = doc("gone.txt", "x");
		CEEditorActivity ed = open(uri);
		ed.removeTab();
		idle();
		assertEquals(1, TEApplication.getApp().lastOpenedItems.size());
		new File(tmp.getRoot(), "gone.txt").delete();

		ListView recent = recentList();
		recent.performItemClick(recent.getChildAt(0), 0, 0);
		CEEditorActivity ed2 = editor(shadowOf(app()).getNextStartedActivity());
		assertTrue(texts(dialog().getWindow().getDecorView()).startsWith("Wrong file location"));
		assertTrue(TEApplication.getApp().lastOpenedItems.isEmpty());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
		assertTrue(ed2.isFinishing());
	}

	/**
	 * The recent list is newest first, and saving a moves it back to the top. A strip button and a
	 * recent row both bring an open tab forward. Once the tab is closed, the row reloads the file
	 * from storage.
	 */
	@Test
	public void openDocumentsStripAndLastOpenedListOpenOrFocus() throws Exception {
		CEEditorActivity a = open(doc("a.css", "p {}"));
		open(doc("b.css", "q {}"));
		assertEquals("b.css\na.css\n", texts(recentList()));
		click(a, R.id.actionSaveOver);
		assertEquals("a.css\nb.css\n", texts(recentList()));
		assertNotNull(find(main.getWindow().getDecorView(), "b.css", Button.class));

		click(find(main.getWindow().getDecorView(), "a.css", Button.class), null);
		assertEquals(a.tab.tabId, shadowOf(main).getNextStartedActivity().getIntExtra("TAB_ID", -1));
		ListView recent = recentList();
		recent.performItemClick(recent.getChildAt(0), 0, 0);
		assertEquals(a.tab.tabId, shadowOf(main).getNextStartedActivity().getIntExtra("TAB_ID", -1));

		a.removeTab();
		idle();
		recent.performItemClick(recent.getChildAt(0), 0, 0);
		assertEquals("p {}", editor(shadowOf(app()).getNextStartedActivity()).tab.editor.getText().toString());
	}

	/**
	 * The rows run newest first, so row 2 is one.py. Renaming changes the file and keeps the row's
	 * position. "Remove from list" keeps the file. Delete removes both, and the stored entries
	 * renumber so only sett_last_opened_1 remains.
	 */
	@Test
	public void lastOpenedRowMenuRenamesHidesAndDeletes() throws Exception {
		open(doc("one.py", "1"));
		open(doc("two.py", "2"));
		open(doc("three.py", "3"));
		assertEquals("three.py\ntwo.py\none.py\n", texts(recentList()));

		rowMenu(2, "Rename");
		((EditText) dialog().findViewById(com.solvelin.appsupport.R.id.input_value)).setText("uno.py");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(tmp.getRoot(), "uno.py").exists());
		assertEquals("three.py\ntwo.py\nuno.py\n", texts(recentList()));

		rowMenu(1, "Remove from list");
		assertEquals("three.py\nuno.py\n", texts(recentList()));
		assertTrue(new File(tmp.getRoot(), "two.py").exists());

		rowMenu(0, "Delete");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(tmp.getRoot(), "three.py").exists());
		assertEquals("uno.py\n", texts(recentList()));
		assertEquals(DocumentsContract.buildDocumentUri(Docs.AUTH, "uno.py").toString(),
				com.solvelin.appsupport.helper.AH.getSettings(app()).getString("sett_last_opened_1", null));
		assertNull(com.solvelin.appsupport.helper.AH.getSettings(app()).getString("sett_last_opened_2", null));
	}

	/**
	 * Without the sister apps, both actions offer their store page through the dialog's positive
	 * button. Once installed, they start those apps directly with their own action or data.
	 */
	@Test
	public void openRecentAndFilesStartTheirAppOrOfferTheStore() {
		click(main, R.id.openRecentDocumentFile);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.solvelin.texteditor", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, R.id.actionFiles);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.zalvotec.Manager", shadowOf(main).getNextStartedActivity().getDataString());

		install("com.solvelin.texteditor");
		install("com.zalvotec.Manager");
		click(main, R.id.openRecentDocumentFile);
		Intent recent = shadowOf(main).getNextStartedActivity();
		assertEquals("com.solvelin.texteditor", recent.getComponent().getPackageName());
		assertEquals("ACTION_OPEN_DRAWER", recent.getAction());
		click(main, R.id.actionFiles);
		Intent files = shadowOf(main).getNextStartedActivity();
		assertEquals("com.zalvotec.Manager", files.getComponent().getPackageName());
		assertEquals("library://Documents", files.getDataString());
	}

	@Test
	public void settingsOpensPreferenceActivity() {
		click(main, R.id.actionSettings);
		// The settings screen is started for a result, so it is read from the for-result queue.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CEPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(CEPreferenceActivity.class, settings).setup().get().isFinishing());
	}

	/**
	 * The open action starts a chooser that wraps ACTION_OPEN_DOCUMENT in EXTRA_INTENT. After a
	 * cancel, the application's next recorded start is the picker itself, so no editor was
	 * started.
	 */
	@Test
	public void pickerCanceledOpensNothing() {
		click(main, com.solvelin.fileeditor.R.id.actionOpen);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(texts(main.getWindow().getDecorView()).contains("Open file canceled"));
		assertSame(picker, shadowOf(app()).getNextStartedActivity());
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
	}

	/**
	 * A content URI from the provider resolves to the main activity, but a file: URI resolves to
	 * nothing. The opened note gets JSON syntax from its name.
	 */
	@Test
	public void viewIntentFromAnotherAppOpensTheFile() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(doc("note.json", "{}"), "text/plain");
		assertEquals(CEMainActivity.class.getName(), view.resolveActivity(app().getPackageManager()).getClassName());
		// the app names documents through the content resolver only: it takes no file: URIs
		File file = new File(tmp.getRoot(), "note.json");
		assertNull(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain").resolveActivity(app().getPackageManager()));
		Robolectric.buildActivity(CEMainActivity.class, view).setup();
		idle();
		CEEditorActivity ed = editor(shadowOf(app()).getNextStartedActivity());
		assertEquals("{}", ed.tab.editor.getText().toString());
		assertEquals("note.json", ed.tab.name);
		assertSame(CEApplication.JsonSyntaxData, ((CEApplicationTab) ed.tab).syntaxHighlightingThread.syntaxData);
	}

	/**
	 * The actions "new" and "open" on the launch intent start a new document and the picker
	 * respectively.
	 */
	@Test
	public void launchActionsOfTheSisterAppsNewAndOpen() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		CEMainActivity m = Robolectric.buildActivity(CEMainActivity.class, new Intent(launch).setAction("new")).setup().get();
		idle();
		assertEquals("New.txt", editor(shadowOf(m).getNextStartedActivity()).tab.name);
		m = Robolectric.buildActivity(CEMainActivity.class, new Intent(launch).setAction("open")).setup().get();
		idle();
		Intent picker = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	// ---- helpers

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The file name doubles as the document id, which query and openFile map back to the file.
	 */
	Uri doc(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
		return DocumentsContract.buildDocumentUri(Docs.AUTH, name);
	}

	/** Open on the start page; the picker answers with the document. */
	void pick(Uri uri) {
		click(main, com.solvelin.fileeditor.R.id.actionOpen);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/**
	 * The editor intent is recorded on the application, not on the main activity.
	 */
	CEEditorActivity open(Uri uri) {
		pick(uri);
		return editor(shadowOf(app()).getNextStartedActivity());
	}

	/**
	 * Only an OPEN_TAB intent is accepted. The wait ends once the tab has loaded, or once a dialog
	 * shows, which happens when loading fails.
	 */
	static CEEditorActivity editor(Intent started) {
		assertEquals("com.calvimex.OPEN_TAB", started.getAction());
		CEEditorActivity ed = Robolectric.buildActivity(CEEditorActivity.class, started).setup().get();
		waitFor(() -> ed.tab != null && (!ed.tab.isLoading || showing()));
		return ed;
	}

	/**
	 * Idles 50 ms so a delayed refresh of the list runs. The first android ListView in the main
	 * window is taken as the recent list.
	 */
	ListView recentList() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return find(main.getWindow().getDecorView(), null, ListView.class);
	}

	/** The row's "⋮" button, then the item of the menu it pops up. */
	void rowMenu(int row, String item) {
		click(recentList().getChildAt(row), "⋮");
		for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
			ListView menu = find(w, null, ListView.class);
			View v = menu == null ? null : find(menu, item, TextView.class);
			if (v != null) {
				while (v.getParent() != menu)
					v = (View) v.getParent();
				menu.performItemClick(v, menu.indexOfChild(v), 0);
				idle();
				return;
			}
		}
		fail("no menu item " + item);
	}

	/**
	 * Registers a package with a launcher activity named after it, so the app's launch lookup for
	 * that package finds something.
	 */
	void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/** A toolbar menu item, through the listener or handler the app wired to it. */
	static void click(com.solvelin.appsupport.activity.BaseActivity<?, ?> a, int id) {
		// Fails with a NullPointerException if the activity's options menu was never created.
		a.optionsMenu.performIdentifierAction(id, 0);
		idle();
	}

	/**
	 * A null text clicks the root itself. Otherwise the first TextView, Buttons included, whose
	 * text matches exactly is clicked.
	 */
	static void click(View root, String text) {
		View v = text == null ? root : find(root, text, TextView.class);
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	static boolean showing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/**
	 * Asserts that a dialog is showing, then casts the latest dialog, which must be an androidx
	 * AlertDialog.
	 */
	static AlertDialog dialog() {
		assertTrue(showing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Texts of the windows that are not activities (popup menus). */
	static String popups() {
		// Idles one second so popups can appear, then collects text from windows whose root view
		// class name contains "Popup".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StringBuilder sb = new StringBuilder();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews())
			if (w.getClass().getName().contains("Popup"))
				sb.append(texts(w));
		return sb.toString();
	}

	/** The first view of the class (showing the text, if given). */
	static <V extends View> V find(View v, String text, Class<V> cls) {
		// Searches depth-first, each view before its children. A text may be given only when cls
		// is a TextView type, since the match casts to TextView.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V r = find(((ViewGroup) v).getChildAt(i), text, cls);
				if (r != null)
					return r;
			}
		return null;
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		// Buttons are left out, so the recent list reads as names only, one per line, for example
		// "b.css\na.css\n". Hidden subtrees add nothing.
		if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static void idle() {
		// Runs everything already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles before every check, so already-posted work counts on the first try. It polls every 10
	 * ms of real time and fails after 10 seconds. An interrupt ends the wait with a
	 * RuntimeException.
	 */
	static void waitFor(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
