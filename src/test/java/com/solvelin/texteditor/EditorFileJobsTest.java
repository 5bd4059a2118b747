/*
 * Drives the editor window through file jobs and checks what they leave on disk and in the tab:
 * save over, save as, failed saves, closing with and without changes, revert, undo and redo, file
 * info and the tab switcher. Each test starts the app over its own temporary folder, which the
 * Docs provider serves as documents, and opens a document or a new one from the start page. Files
 * are written with doc before the app opens or overwrites them, and read back with read in the
 * charset the app should have used. The menu, typing and dialog helpers of EditorTestSupport each
 * end by draining the main looper, so every assert runs after the app has reacted.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorTestSupport.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.CHR;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorFileJobsTest {
	/**
	 * Each test gets its own folder; start hands its root to the Docs provider, so document names
	 * resolve to files inside it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CEMainActivity main;

	/**
	 * Runs before every test, so each one begins on a fresh start page with the ad progress
	 * already gone.
	 */
	@Before public void start() { main = startApp(tmp.getRoot()); }

	File doc(String name, String text, Charset cs) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(cs));
		return f;
	}

	/**
	 * Decodes the whole file in cs, to check the bytes the app wrote.
	 */
	static String read(File f, Charset cs) throws Exception { return new String(Files.readAllBytes(f.toPath()), cs); }

	/**
	 * Creates an ISO-8859-1 file and opens it through the start page's picker flow; the returned
	 * editor's tab has already finished loading.
	 */
	CEEditorActivity open(String name, String text) throws Exception {
		doc(name, text, ISO_8859_1);
		return openDocument(main, Docs.uri(name));
	}

	/**
	 * Puts the caret after the last char, so the next type call appends to the text.
	 */
	static void atEnd(TEApplicationTab tab) { tab.editor.setSelection(tab.editor.length()); }

	@Test public void saveOverWritesTheDocumentInItsCharset() throws Exception {
		// The byte order mark lets the app detect UTF-16LE, which is checked before any edit.
		File f = doc("a.txt", "\uFEFFhello", UTF_16LE);
		CEEditorActivity ed = openDocument(main, Docs.uri("a.txt"));
		TEApplicationTab tab = ed.tab;
		assertEquals("UTF-16LE", tab.charset);
		atEnd(tab);
		type(tab, " world");
		assertFalse(tab.isSaved());
		// Emptied so that the entry checked after the save can only have been added by the save
		// itself.
		TEApplication.getApp().lastOpenedItems.clear();
		click(ed, R.id.actionSaveOver);
		// The file keeps its byte order mark and its charset, with the typed text appended.
		assertEquals("\uFEFFhello world", read(f, UTF_16LE));
		assertTrue(tab.isSaved());
		assertEquals(Docs.uri("a.txt"), TEApplication.getApp().lastOpenedItems.get(0).uri);
		assertTrue(shown(ed).contains("Saved"));
	}

	@Test public void saveOverWithoutDocumentGoesToSaveAs() {
		CEEditorActivity ed = newDocument(main);
		type(ed.tab, "x");
		click(ed, R.id.saveSubmenu);
		// A new tab has no document behind it, so the save-over item in the opened submenu is
		// disabled; calling saveOver directly must then lead to the save-as dialog.
		assertFalse(ed.optionsMenu.findItem(R.id.actionSaveOver).isEnabled());
		ed.saveOver(null);
		assertTrue(dialogText().contains("Choose location"));
	}

	@Test public void saveAsWritesTheChosenDocumentWithNameAndCharset() throws Exception {
		CEEditorActivity ed = newDocument(main);
		TEApplicationTab tab = ed.tab;
		// é exists in ISO-8859-1, so the file reads back as "café" only if the charset chosen
		// below was used for writing.
		type(tab, "café");
		click(ed, R.id.actionSaveAsNew);
		EditText name = dialog().findViewById(R.id.fileNameEditText);
		// The name field starts with the tab's name without extension; ".txt" shows up only in the
		// title of the create-document intent.
		assertEquals("New", name.getText().toString());
		// The spinner's position is the index of ISO-8859-1 among the entry values the charset
		// list is built from.
		name.setText("menu");
		((Spinner) dialog().findViewById(R.id.charsetSpinner)).setSelection(Arrays.asList(CHR.getAvailableCharsets().entryValues).indexOf("ISO-8859-1"));
		Intent create = chooseLocation(ed);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals("menu.txt", create.getStringExtra(Intent.EXTRA_TITLE));
		// A picker would create this empty file; here it is made first so the provider has a file
		// to open for writing.
		File f = doc("menu.txt", "", ISO_8859_1);
		// Answers the create-document request with the new file's uri, as the system picker does.
		shadowOf(ed).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Docs.uri("menu.txt")));
		idle();
		assertEquals("café", read(f, ISO_8859_1));
		assertEquals(Docs.uri("menu.txt"), tab.getUri());
		assertEquals("menu.txt", tab.name);
		assertTrue(shown(ed).contains("menu.txt"));
		assertEquals("ISO-8859-1", tab.charset);
		assertTrue(tab.isSaved());
	}

	/**
	 * Presses yes in the save-as dialog and returns the intent the app then started for a result,
	 * so the caller can answer it.
	 */
	static Intent chooseLocation(CEEditorActivity ed) {
		press(YES);
		return shadowOf(ed).getNextStartedActivityForResult().intent;
	}

	@Test public void saveAsCanceledLeavesTheTabUnsaved() {
		CEEditorActivity ed = newDocument(main);
		type(ed.tab, "x");
		click(ed, R.id.actionSaveAsNew);
		// A canceled result carries no data; the tab must stay without a uri and unsaved.
		shadowOf(ed).receiveResult(chooseLocation(ed), Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(shown(ed).contains("Save as file canceled"));
		assertNull(ed.tab.getUri());
		assertFalse(ed.tab.isSaved());
	}

	@Test public void saveAsOntoAFileAndroidRenamedWritesNothing() throws Exception {
		CEEditorActivity ed = newDocument(main);
		type(ed.tab, "x");
		click(ed, R.id.actionSaveAsNew);
		// The provider reports the file's own name, so the app sees a name not ending in ".txt"
		// and must leave the file empty and the tab without a uri.
		File f = doc("New.txt (1)", "", ISO_8859_1);
		shadowOf(ed).receiveResult(chooseLocation(ed), Activity.RESULT_OK, new Intent().setData(Docs.uri("New.txt (1)")));
		idle();
		assertTrue(dialogText().contains("Empty file 'New.txt (1)' was created by Android with wrong extension"));
		assertEquals(0, f.length());
		assertNull(ed.tab.getUri());
	}

	@Test public void saveOverThatCannotWriteOffersSaveAs() throws Exception {
		CEEditorActivity ed = open("ro.txt", "old");
		type(ed.tab, "new ");
		// Every write to this uri throws, so the save fails and the file on disk keeps its old
		// text.
		shadowOf(main.getContentResolver()).registerOutputStreamSupplier(Docs.uri("ro.txt"), () -> new OutputStream() {
			@Override public void write(int b) throws IOException { throw new IOException("read-only"); }
		});
		click(ed, R.id.actionSaveOver);
		assertTrue(dialogText().contains("Cannot save to ro.txt"));
		assertFalse(ed.tab.isSaved());
		assertEquals("old", read(new File(tmp.getRoot(), "ro.txt"), ISO_8859_1));
		// Yes in the error dialog goes on to save as.
		press(YES);
		assertTrue(dialogText().contains("Choose location"));
	}

	@Test public void closeSavedTabClosesAtOnce() throws Exception {
		CEEditorActivity ed = open("s.txt", "saved");
		// Back is sent as a down and an up event, as a key press delivers it; with nothing unsaved
		// the window finishes at once and the app keeps no tabs.
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(ed.isFinishing());
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
	}

	@Test public void closeUnsavedAsksAndDoesWhatWasChosen() throws Exception {
		CEEditorActivity ed = open("u.txt", "one");
		atEnd(ed.tab);
		type(ed.tab, " two");
		up(ed);
		assertTrue(dialogText().contains("Save changes"));
		// Cancel in the save-changes dialog keeps the window open; the second up below asks again.
		press(CANCEL);
		assertFalse(ed.isFinishing());
		up(ed);
		press(YES);
		// Saving an opened document asks before overwriting it; the second yes writes the text and
		// only then closes the window.
		assertTrue(dialogText().contains("Opened file will be overwritten"));
		press(YES);
		assertEquals("one two", read(new File(tmp.getRoot(), "u.txt"), ISO_8859_1));
		assertTrue(ed.isFinishing());
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
	}

	@Test public void closeUnsavedWithNoDropsTheChanges() throws Exception {
		CEEditorActivity ed = open("n.txt", "one");
		// The caret stays where opening left it; the test only checks that the file still holds
		// "one".
		type(ed.tab, "zero ");
		up(ed);
		// No closes the window without writing anything.
		press(NO);
		assertEquals("one", read(new File(tmp.getRoot(), "n.txt"), ISO_8859_1));
		assertTrue(ed.isFinishing());
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
	}

	@Test public void closeUnsavedNewDocumentSavesAsThenCloses() throws Exception {
		CEEditorActivity ed = newDocument(main);
		type(ed.tab, "body");
		up(ed);
		// A tab with no document saves through save as, so closing waits for the chosen location
		// before the window finishes.
		press(YES);
		File f = doc("New.txt", "", ISO_8859_1);
		shadowOf(ed).receiveResult(chooseLocation(ed), Activity.RESULT_OK, new Intent().setData(Docs.uri("New.txt")));
		idle();
		assertEquals("body", read(f, ISO_8859_1));
		assertTrue(ed.isFinishing());
		assertTrue(TEApplication.getApp().getTabs().isEmpty());
	}

	/**
	 * Clicks the toolbar's up button, found as the ImageButton child whose drawable is the same
	 * object as the navigation icon; the Toolbar gives no public access to that view.
	 */
	static void up(CEEditorActivity ed) {
		Toolbar bar = ed.menuToolbar;
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			if (v instanceof ImageButton && ((ImageButton) v).getDrawable() == bar.getNavigationIcon()) {
				v.performClick();
				idle();
				return;
			}
		}
		// Reached only when no child matches.
		fail("no up button");
	}

	@Test public void revertReloadsTheSavedFile() throws Exception {
		CEEditorActivity ed = open("r.txt", "kept");
		atEnd(ed.tab);
		type(ed.tab, " lost");
		click(ed, R.id.actionRevert);
		assertTrue(dialogText().contains("Reopen last save"));
		press(YES);
		// Revert finishes this window and starts a new one for the same document; that start is
		// recorded on the application, and editorFor builds the new window from it.
		assertTrue(ed.isFinishing());
		CEEditorActivity reopened = editorFor(shadowOf(TEApplication.getApp()).getNextStartedActivity());
		// The new tab reads the file again, so the test waits until it stops loading.
		waitLoaded(reopened.tab);
		assertEquals("kept", reopened.tab.editor.getText().toString());
		assertEquals(Docs.uri("r.txt"), reopened.tab.getUri());
		assertTrue(reopened.tab.isSaved());
	}

	@Test public void revertClearsANeverSavedDocument() {
		CEEditorActivity ed = newDocument(main);
		type(ed.tab, "draft");
		click(ed, R.id.actionRevert);
		assertTrue(dialogText().contains("never saved"));
		press(YES);
		assertEquals("", ed.tab.editor.getText().toString());
		// undo returning false shows that clearing also emptied the undo history.
		assertFalse(ed.tab.editor.undo());
	}

	@Test public void undoAndRedoStepThroughTypedEdits() throws Exception {
		CEEditorActivity ed = open("h.txt", "a");
		TEApplicationTab tab = ed.tab;
		atEnd(tab);
		type(tab, " b");
		type(tab, " c");
		// Each type call is one undo step: two undos take "a b c" back to "a", a third finds
		// nothing left and shows a message, and two redos restore the whole text.
		click(ed, R.id.actionUndo);
		assertEquals("a b", tab.editor.getText().toString());
		click(ed, R.id.actionUndo);
		assertEquals("a", tab.editor.getText().toString());
		click(ed, R.id.actionUndo);
		assertEquals("a", tab.editor.getText().toString());
		assertTrue(shown(ed).contains("Nothing to undo"));
		click(ed, R.id.actionRedo);
		click(ed, R.id.actionRedo);
		assertEquals("a b c", tab.editor.getText().toString());
		click(ed, R.id.actionRedo);
		assertTrue(shown(ed).contains("Nothing to redo"));
	}

	@Test public void typingOverTheCharBeforeADeletionIsItsOwnUndoStep() throws Exception {
		CEEditorActivity ed = open("u.txt", "abc");
		TEApplicationTab tab = ed.tab;
		atEnd(tab);
		// From "abc" with the caret at 3, deleting one char before it leaves "ab".
		tab.editor.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
		idle();
		// Selects "b" (offsets 1 to 2), so typing X replaces it and gives "aX".
		tab.editor.setSelection(1, 2);
		type(tab, "X");
		assertEquals("aX", tab.editor.getText().toString());
		// Undo gives "ab", not "abc": the replacement is a step of its own, apart from the
		// deletion before it.
		click(ed, R.id.actionUndo);
		assertEquals("ab", tab.editor.getText().toString());
		click(ed, R.id.actionRedo);
		assertEquals("aX", tab.editor.getText().toString());
	}

	@Test public void fileInfoShowsNameFormatCharsetSizeAndSource() throws Exception {
		// Nine chars in UTF-16LE, byte order mark included, take 18 bytes, the size the info must
		// report.
		doc("notes.py", "\uFEFFprint(1)", UTF_16LE);
		CEEditorActivity ed = openDocument(main, Docs.uri("notes.py"));
		click(ed, R.id.actionInfo);
		String info = dialogText();
		// The name is shown without its extension and the extension as the format.
		assertTrue(info, info.contains("File name:\nnotes\n"));
		assertTrue(info, info.contains("Format:\npy\n"));
		assertTrue(info, info.contains("Charset/Encoding:\nUTF-16LE ("));
		assertTrue(info, info.contains("File Size:\n18 bytes"));
		// The source lists the uri's scheme, authority and path on lines of their own, each but
		// the last ending in a colon.
		assertTrue(info, info.contains("Opened from:\ncontent:\n" + Docs.AUTHORITY + ":\n/notes.py"));
	}

	@Test public void fileInfoOfANeverSavedDocument() {
		CEEditorActivity ed = newDocument(main);
		click(ed, R.id.actionInfo);
		String info = dialogText();
		assertTrue(info, info.contains("File name:\nNew\n"));
		// A tab never saved has no charset of its own and shows "default" with the JVM's default
		// charset.
		assertTrue(info, info.contains("Charset/Encoding:\ndefault (" + Charset.defaultCharset() + ")"));
		// With no file, size, path and source all read n/a.
		assertTrue(info, info.contains("File Size:\nn/a\n\nPath:\nn/a\n\nOpened from:\nn/a"));
	}

	@Test public void tabSwitcherListsTheStartPageAndTheOtherTabs() throws Exception {
		CEEditorActivity first = open("a.txt", "A");
		CEEditorActivity second = newDocument(main);
		ListView list = tabSwitcher(second);
		// The switcher opened from the new tab lists the start page and the other tab, but not the
		// tab it was opened from.
		assertEquals("[Start page, a.txt]", titles(list));
		// Item 1 restarts the first tab's editor: the intent carries that tab's id and the uri it
		// was opened with.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(second).getNextStartedActivity();
		assertEquals(first.tab.tabId, next.getIntExtra("TAB_ID", 0));
		assertEquals(first.getIntent().getData(), next.getData());
		// Item 0 returns to the start page by starting main's own intent again.
		tabSwitcher(second).performItemClick(null, 0, 0);
		assertEquals(main.getIntent(), shadowOf(second).getNextStartedActivity());
	}

	/**
	 * Opens the switcher by clicking the clickable TextView that shows the tab's name, then
	 * searches the newest window the window manager holds, where the popup list is shown.
	 */
	static ListView tabSwitcher(CEEditorActivity ed) {
		TextView title = find(ed.getWindow().getDecorView(), TextView.class, v -> ed.tab.name.equals(v.getText().toString()) && v.hasOnClickListeners());
		title.performClick();
		idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(ed.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return find(windows.get(windows.size() - 1), ListView.class, v -> true);
	}

	/**
	 * Each adapter item is a MenuItem; their titles come back in list form, such as "[Start page,
	 * a.txt]".
	 */
	static String titles(ListView list) {
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle());
		return titles.toString();
	}
}
