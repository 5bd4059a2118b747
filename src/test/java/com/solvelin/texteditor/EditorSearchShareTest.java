/*
 * Exercises the editor's search bar, replace, zoom, full screen, keyboard items, sharing, copying
 * and printing on a new document filled by typing. Search passes run on the tab's own searcher
 * thread and post highlights back to the main thread, so settle drains the main looper, that
 * thread's looper and the main looper again before hits are counted. Search bar buttons are
 * clicked through the local press, which hides the dialog-button press of EditorTestSupport, and
 * popup options are chosen by title through more. Sharing tests register one target for text/html
 * sends so the app's chooser has something to offer.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import com.calvimex.codeeditor.CEEditorActivity;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.spans.TESearchSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorSearchShareTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The editor under test, set by editor and read by every helper below.
	 */
	CEEditorActivity a;

	CEEditorActivity editor(String text) throws Exception {
		// Each call starts the app over a new folder and opens a new document, so the tab holds
		// only the typed text, with the caret after it.
		a = newDocument(startApp(tmp.newFolder()));
		type(a.tab, text);
		return a;
	}

	Editable text() { return a.tab.editor.getText(); }

	/**
	 * A menuId of 0 skips the click, for changing the query of a bar that is already open; the
	 * query is set without submitting, and the tests expect that alone to start a search.
	 */
	void search(int menuId, String query) throws Exception {
		if (menuId != 0)
			click(a, menuId);
		((SearchView) a.findViewById(R.id.search_text)).setQuery(query, false);
		settle();
	}

	/** Lets the searcher thread finish its queued passes, then applies their highlights. */
	void settle() throws Exception {
		idle();
		// The thread is private to the tab, so it is read by reflection; a thread that has ended
		// has no looper left to drain.
		Field f = TEApplicationTab.class.getDeclaredField("searcherThread");
		f.setAccessible(true);
		HandlerThread t = (HandlerThread) f.get(a.tab);
		if (t.isAlive())
			shadowOf(t.getLooper()).idle();
		// The second drain applies the highlights the searcher posted back to the main thread.
		idle();
	}

	void shows(String message) {
		// A message may appear only after a delay, so the main looper clock moves in 100 ms steps,
		// at most 100 times (10 s of looper time), before the assert.
		for (int i = 0; i < 100 && !shown(a).contains(message); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(message, shown(a).contains(message));
	}

	/**
	 * Counts the highlight spans; each hit has one.
	 */
	int hits() { return text().getSpans(0, text().length(), TESearchSpan.class).length; }

	/**
	 * The selected text with its start offset, such as "One@8" for the selection from 8 to 11.
	 */
	String selected() { return text().subSequence(a.tab.editor.getSelectionStart(), a.tab.editor.getSelectionEnd()) + "@" + a.tab.editor.getSelectionStart(); }

	/**
	 * Clicks a search bar view by id, not a dialog button, then waits as settle does.
	 */
	void press(int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** Opens the search bar's ⋮ popup and clicks the item with this title. */
	void more(String title) throws Exception {
		a.findViewById(R.id.searchMoreButton).performClick();
		idle();
		// The popup opens in a window of its own, so windows are searched from the newest
		// backwards until one holds a ListView.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		ListView list = null;
		for (int w = windows.size() - 1; list == null; w--)
			list = listIn(windows.get(w));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		fail("no popup item " + title);
	}

	/**
	 * Depth-first: returns v itself if it is a ListView, else the first ListView among its
	 * descendants, or null.
	 */
	static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/** The chooser's target intent, with one app on the device that takes SEND of text/html. */
	Intent shared(int menuId) {
		// A single activity that takes SEND of text/html, so the app's chooser has a target to
		// list.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), mail);
		click(a, menuId);
		// The app wraps its send intent in a chooser; the wrapped intent is what the tests check.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void searchHighlightsHitsAndMovesWithNextPrevInAllModes() throws Exception {
		editor("one two One\nthree one");
		search(R.id.actionToggleSearch, "one");
		assertEquals(View.VISIBLE, a.findViewById(R.id.options_search_replace).getVisibility());
		// "one" occurs at 0, at 8 as "One" and at 18, so the default search, which ignores case,
		// finds 3.
		assertEquals(3, hits());
		press(R.id.search_next);
		assertEquals("one@0", selected());
		press(R.id.search_next);
		assertEquals("One@8", selected());
		press(R.id.search_prev);
		assertEquals("one@0", selected());
		more(a.getString(R.string.t_search_case));
		// With match case on, "One" at 8 drops out, leaving 2 hits.
		assertEquals(2, hits());
		press(R.id.search_prev);
		// From the hit at 0, prev finds nothing earlier and comes around to the last hit, at 18.
		assertEquals("one@18", selected());
		more(a.getString(R.string.t_search_regexp));
		// t\w+ matches "two" and "three"; next from 18 finds no later hit and comes around to
		// "two" at 4.
		search(0, "t\\w+");
		assertEquals(2, hits());
		press(R.id.search_next);
		assertEquals("two@4", selected());
	}

	@Test
	public void replaceCurrentHitAndReplaceAllAreUndoable() throws Exception {
		editor("cat cat cat");
		search(R.id.actionToggleReplace, "cat");
		assertEquals(View.VISIBLE, a.findViewById(R.id.options_replace).getVisibility());
		((SearchView) a.findViewById(R.id.search_replace_text)).setQuery("dog", false);
		// The first replace only selects the hit at 0 and leaves the text as it is; the second
		// replaces the selected hit and selects the next one.
		press(R.id.search_replace_next);
		assertEquals("cat@0", selected());
		assertEquals("cat cat cat", text().toString());
		press(R.id.search_replace_next);
		assertEquals("dog cat cat", text().toString());
		assertEquals("cat@4", selected());
		press(R.id.search_replace_all);
		assertEquals("dog dog dog", text().toString());
		// Replace all is a single undo step, and the next undo takes back the single replace.
		click(a, R.id.actionUndo);
		assertEquals("dog cat cat", text().toString());
		click(a, R.id.actionUndo);
		assertEquals("cat cat cat", text().toString());
	}

	@Test
	public void replacingAHitWithLongerTextSelectsTheNextHit() throws Exception {
		editor("cat cat cat");
		search(R.id.actionToggleReplace, "cat");
		((SearchView) a.findViewById(R.id.search_replace_text)).setQuery("kitten", false);
		press(R.id.search_next);
		press(R.id.search_replace_next);
		assertEquals("kitten cat cat", text().toString());
		// "kitten" is 3 chars longer than "cat", so the next hit moves from 4 to 7 and is selected
		// there.
		assertEquals("cat@7", selected());
	}

	@Test
	public void regexpThatCanMatchEmptyTextAtTheEndStillFindsItsHits() throws Exception {
		editor("one two");
		// The empty query opens the bar so regexp mode can be turned on before the real pattern.
		search(R.id.actionToggleSearch, "");
		more(a.getString(R.string.t_search_regexp));
		search(0, "e*");
		// e* matches empty text at every position; only the nonempty match, the "e" at 2, is
		// counted and selected.
		assertEquals(1, hits());
		press(R.id.search_next);
		assertEquals("e@2", selected());
	}

	@Test
	public void replaceWithNewLineInsertsNewLinesInReplaceAndReplaceAll() throws Exception {
		editor("a;b;c");
		search(R.id.actionToggleReplace, ";");
		// The option replaces with a line break while the replace field stays empty.
		more("Replace with Enter/New-line");
		press(R.id.search_next);
		press(R.id.search_replace_next);
		assertEquals("a\nb;c", text().toString());
		press(R.id.search_replace_all);
		assertEquals("a\nb\nc", text().toString());
	}

	@Test
	public void plainReplaceAllIsLiteralAndFollowsMatchCase() throws Exception {
		editor("Ä.B äxb ä.b");
		search(R.id.actionToggleReplace, "ä.b");
		// Without regexp the dot is literal, so "äxb" is no hit; the default ignores case, so
		// "Ä.B" and "ä.b" are the 2 hits, case folding included for chars outside ASCII.
		assertEquals(2, hits());
		((SearchView) a.findViewById(R.id.search_replace_text)).setQuery("$1", false);
		press(R.id.search_replace_all);
		// "$1" is inserted as typed, not read as a group reference.
		assertEquals("$1 äxb $1", text().toString());
		click(a, R.id.actionUndo);
		more(a.getString(R.string.t_search_case));
		// After the undo, match case leaves only "ä.b" to replace.
		press(R.id.search_replace_all);
		assertEquals("Ä.B äxb $1", text().toString());
	}

	@Test
	public void regexpReplaceExpandsGroupsForTheCurrentHit() throws Exception {
		editor("x=1 y=2");
		search(R.id.actionToggleReplace, "");
		more(a.getString(R.string.t_search_regexp));
		search(0, "(\\w)=(\\d)");
		((SearchView) a.findViewById(R.id.search_replace_text)).setQuery("$2:$1", false);
		press(R.id.search_next);
		press(R.id.search_next);
		// The second next selects "y=2" at 4; its groups give "2" and "y" for "$2:$1", and only
		// that hit changes.
		press(R.id.search_replace_next);
		assertEquals("x=1 2:y", text().toString());
	}

	@Test
	public void searchErrorsAreShown() throws Exception {
		editor("abc");
		search(R.id.actionToggleReplace, "");
		press(R.id.search_next);
		// Each error shows up as a message, which shows waits for.
		shows("Please enter a text to search for");
		search(0, "zz");
		press(R.id.search_next);
		shows("No more matches found");
		more(a.getString(R.string.t_search_regexp));
		// "a(" has an unclosed group; replace all reports it and leaves the text as it was.
		search(0, "a(");
		press(R.id.search_replace_all);
		shows("Invalid regular expression");
		assertEquals("abc", text().toString());
	}

	@Test
	public void zoomInAndOutScaleTextByTheAppFactorAndAreSaved() throws Exception {
		editor("text");
		TEApplication app = TEApplication.getApp();
		// The starting zoom is whatever the app holds, not a fixed value.
		float zoom = app.zoom;
		click(a, R.id.actionZoomIn);
		// One zoom in multiplies the factor by 1.1 and stores it in the default shared
		// preferences.
		assertEquals(zoom * 1.1f, app.zoom, 1e-4);
		assertEquals(app.zoom, PreferenceManager.getDefaultSharedPreferences(a).getFloat(TEApplication.SETT_KEY_ZOOM, 0), 1e-6);
		float px = a.getResources().getDisplayMetrics().scaledDensity;
		// The font size in sp is DEFAULT_FONT_SIZE times the zoom, rounded, then turned into
		// pixels by scaledDensity.
		assertEquals(Math.round(TEApplication.DEFAULT_FONT_SIZE * app.zoom) * px, a.tab.editor.getTextSize(), 0.01);
		click(a, R.id.actionZoomOut);
		click(a, R.id.actionZoomOut);
		// Two zoom outs from zoom times 1.1 leave zoom divided by 1.1, so each one divides by 1.1.
		assertEquals(zoom / 1.1f, app.zoom, 1e-4);
		assertEquals(Math.round(TEApplication.DEFAULT_FONT_SIZE * app.zoom) * px, a.tab.editor.getTextSize(), 0.01);
	}

	@Test
	public void fullScreenHidesTheAppBarAndBackLeavesIt() throws Exception {
		editor("text");
		search(R.id.actionToggleSearch, "t");
		click(a, R.id.fullscreen);
		// Full screen hides the app bar and the open search bar; back brings both back instead of
		// closing the window.
		assertEquals(View.GONE, a.findViewById(R.id.top_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.options_search_replace).getVisibility());
		a.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_container).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.options_search_replace).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void keyboardItemsShowHideAndToggleAutoShow() throws Exception {
		editor("text");
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		click(a, R.id.actionShowKb);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Hiding the keyboard also stops it showing on focus and unchecks the auto-show item; the
		// toggle then turns both on and off again.
		click(a, R.id.actionHideShowKb);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertFalse(a.tab.editor.getShowSoftInputOnFocus());
		assertFalse(a.optionsMenu.findItem(R.id.actionToggleKbAutoShow).isChecked());
		click(a, R.id.actionToggleKbAutoShow);
		assertTrue(a.tab.editor.getShowSoftInputOnFocus());
		assertTrue(a.optionsMenu.findItem(R.id.actionToggleKbAutoShow).isChecked());
		click(a, R.id.actionToggleKbAutoShow);
		assertFalse(a.tab.editor.getShowSoftInputOnFocus());
	}

	@Test
	public void sharePlainText() throws Exception {
		editor("Hello <b> & you");
		Intent send = shared(R.id.actionSharePlainText);
		// Plain text is sent as typed, with no escaping of < or &.
		assertEquals("Hello <b> & you", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFileSendsAProviderUriOfATemporaryCopy() throws Exception {
		editor("line 1\nline 2");
		Intent send = shared(R.id.actionShareFile);
		// The file goes out as a content uri of the app's file provider with a read grant; its
		// display name names a copy in the cache folder, written as UTF-8.
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.calvimex.codeeditor.fileprovider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			File copy = new File(a.getCacheDir(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals("line 1\nline 2", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void copyPlainText() throws Exception {
		editor("copy me");
		click(a, R.id.actionClipboardCopyPlainText);
		ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", cb.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(dialogText().contains("Text copied to clipboard"));
	}

	@Test
	public void copyAsHtml() throws Exception {
		editor("a < b\nc");
		click(a, R.id.actionClipboardCopyHtmlText);
		ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("a < b\nc", cb.getPrimaryClip().getItemAt(0).getText().toString());
		// The HTML form escapes < and turns the newline into <br/>, while the plain form stays as
		// typed.
		assertEquals("a &lt; b<br/>c", cb.getPrimaryClip().getItemAt(0).getHtmlText());
	}

	@Test
	public void shareFormattedText() throws Exception {
		editor("first\nsecond");
		Intent send = shared(R.id.actionShareFormattedText);
		assertEquals("first\nsecond", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("<p dir=\"ltr\">first<br>\nsecond</p>\n", send.getStringExtra(Intent.EXTRA_HTML_TEXT));
	}

	/**
	 * Records the WebView that last loaded data, so the test can reach the one the print action
	 * creates and read what it loaded.
	 */
	@Implements(WebView.class)
	public static class LastWebView extends ShadowWebView {
		static WebView last;
		@RealObject WebView real;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			last = real;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@Test
	@Config(shadows = LastWebView.class)
	public void printLoadsAnXhtmlDocumentOfTheText() throws Exception {
		editor("x & y\nz");
		click(a, R.id.actionPrint);
		ShadowWebView web = Shadow.extract(LastWebView.last);
		// & is escaped and the newline becomes <br/> inside the body.
		assertEquals("<html><style>div{min-height:1em;}</style><body>x &amp; y<br/>z</body></html>", web.getLastLoadDataWithBaseURL().data);
		// Runs the page-load callbacks as a finished load would, so the app's handling of a loaded
		// page runs too.
		web.performSuccessfulPageLoadClientCallbacks();
	}
}
