/*
 * Starts the app as its launcher does and drives its windows as a user does: menu items through
 * their listeners, typing through the input connection, dialog buttons, and answers to the system
 * pickers. Documents are files of one folder served by the Docs provider, whose folder is static
 * and set by startApp. Every action ends by draining the main looper, and steps that wait on other
 * threads poll in real time with 10 ms sleeps up to a 10 second deadline. Editor windows are built
 * from the intent the app itself started, so a wrong or missing start fails in editorFor.
 */
package com.solvelin.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.ads.LoadingDialog;

import org.mozilla.universalchardet.UniversalDetector;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.function.Predicate;

/** Starts the app's editor window as the app does and drives it; documents come from {@link Docs}. */
public class EditorTestSupport {

	/** A document provider over files in {@link #dir}, as a file picker's provider serves them. */
	public static class Docs extends ContentProvider {
		public static final String AUTHORITY = "com.solvelin.texteditor.test.docs";
		/**
		 * Static so the provider instance made by the test runtime reads the folder that startApp
		 * set last.
		 */
		public static File dir;

		public static Uri uri(String name) { return Uri.parse("content://" + AUTHORITY + "/" + name); }
		/**
		 * The last path segment is taken as the file name, so names with a slash do not map to a
		 * file.
		 */
		static File file(Uri uri) { return new File(dir, uri.getLastPathSegment()); }

		@Override public boolean onCreate() { return true; }
		/**
		 * Builds a one-row cursor holding only the requested columns: name, length and absolute
		 * path, null for any other; the projection must be non-null, as its length sizes the row.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			File f = file(uri);
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i]) ? f.getName()
						: MediaStore.MediaColumns.SIZE.equals(projection[i]) ? (Object) f.length()
						: MediaStore.MediaColumns.DATA.equals(projection[i]) ? f.getAbsolutePath() : null;
			c.addRow(row);
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the mode the app passes, such as "r" or "w", into open flags for the
			// file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		/**
		 * Every document reports text/plain.
		 */
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A read taking 60 ms counts as a large file: loads the charset detector before the app times one. */
	public static void loadCharsetDetector() {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData("caf\u00e9".getBytes(), 0, 5);
		detector.dataEnd();
	}

	public static CEMainActivity startApp(File docsDir) {
		// Runs the detector once here, so the app's timed read does not pay for loading it.
		loadCharsetDetector();
		Docs.dir = docsDir;
		// Registers the provider under AUTHORITY, so content resolver calls for Docs.uri reach it.
		Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup takes the activity through create, start and resume with its views shown.
		CEMainActivity main = Robolectric.buildActivity(CEMainActivity.class, launch).setup().get();
		// the first start shows the ad progress over the start page; it closes after 1 s (a thread's sleep)
		long deadline = System.currentTimeMillis() + 10000;
		do {
			idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()))
				return main;
			// The closing thread sleeps in real time, so each round also waits real time until the
			// 10 s deadline.
			sleep();
		} while (System.currentTimeMillis() < deadline);
		// Reached only when the progress dialog outlives the deadline.
		throw new AssertionError("ad progress still showing");
	}

	/** The start page's "New document": the app starts the editor window with the tab's intent. */
	public static CEEditorActivity newDocument(CEMainActivity main) {
		// The editor's start is recorded on main, from which editorFor builds the window.
		main.createNewFileTab();
		CEEditorActivity editor = editorFor(shadowOf(main).getNextStartedActivity());
		waitLoaded(editor.tab);
		return editor;
	}

	/** The start page's Open: the picker answers with the document, the app starts its editor window. */
	public static CEEditorActivity openDocument(CEMainActivity main, Uri uri) {
		main.optionsMenu.performIdentifierAction(com.solvelin.fileeditor.R.id.actionOpen, 0);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// Answers the picker's request on main with the document uri.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		// This start is recorded on the application, not on main, so it is read from there.
		CEEditorActivity editor = editorFor(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		waitLoaded(editor.tab);
		return editor;
	}

	static CEEditorActivity editorFor(Intent started) {
		// Only an intent with this action opens a tab; any other start, or none, fails with the
		// intent in the message.
		if (started == null || !"com.calvimex.OPEN_TAB".equals(started.getAction()))
			throw new AssertionError("editor window not started: " + started);
		CEEditorActivity editor = Robolectric.buildActivity(CEEditorActivity.class, started).setup().get();
		idle();
		return editor;
	}

	/**
	 * Tabs load on another thread; this polls isLoading in real time for 10 s and, on timeout,
	 * names the tab and the texts of any dialog still showing.
	 */
	public static void waitLoaded(TEApplicationTab tab) {
		long deadline = System.currentTimeMillis() + 10000;
		do {
			idle();
			if (!tab.isLoading)
				return;
			sleep();
		} while (System.currentTimeMillis() < deadline);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		throw new AssertionError("tab still loading: " + tab + (d != null && d.isShowing() ? ", dialog: " + texts(d.getWindow().getDecorView(), new StringBuilder()) : ""));
	}

	static void sleep() {
		// The interrupt is rethrown unchecked, so callers need no throws clause.
		try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	public static void idle() {
		// Runs every main looper task due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text at the caret through the editor's input connection, as a keyboard does. */
	public static void type(TEApplicationTab tab, String text) {
		tab.editor.requestFocus();
		// A new cursor position of 1 leaves the caret after the committed text, so a second call
		// continues where the first ended.
		tab.editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle();
	}

	/** Clicks a toolbar menu item of the activity, through the listener the app set on it. */
	public static void click(Activity activity, int itemId) {
		((com.solvelin.appsupport.activity.BaseActivity<?, ?>) activity).optionsMenu.performIdentifierAction(itemId, 0);
		idle();
	}

	public static AlertDialog dialog() {
		// The latest dialog must still be showing; a dismissed one fails the test.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			throw new AssertionError("no dialog showing");
		return d;
	}

	public static String dialogText() {
		AlertDialog d = dialog();
		return texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	public static void press(int which) {
		// which is one of YES, NO or CANCEL below.
		dialog().getButton(which).performClick();
		idle();
	}

	/** All texts the activity window shows (snackbars included), one a line. */
	public static String shown(Activity activity) {
		return texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		// Depth-first in child order, one line per TextView; buttons are TextViews, so their
		// labels are included too.
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}

	public static <V extends View> V find(View v, Class<V> type, Predicate<V> test) {
		// Depth-first: returns v itself or the first descendant of the type that passes the test,
		// or null.
		if (type.isInstance(v) && test.test(type.cast(v)))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type, test);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * CANCEL maps to the neutral button, the choice that keeps the window open in the save-changes
	 * dialog shown on closing.
	 */
	public static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE, CANCEL = DialogInterface.BUTTON_NEUTRAL;
}
