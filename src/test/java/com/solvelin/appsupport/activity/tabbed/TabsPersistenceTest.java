/*
 * Simulates process death to check that editor tabs survive it: tests open documents through the
 * main screen's Open item, then restart() tears down every window and builds a new CEApplication
 * on the same base context, so persisted files and preferences outlive the old process. start()
 * records each window in windows so that restart() can stop them all. After a restart, reopen()
 * rebuilds an editor from its old intent, as Android does for a document task, and launch() starts
 * the main screen, which may show a recovery prompt. Assertions cover tab text, undo, selection,
 * fullscreen state and the autoParcel_ files in the persist directory.
 */
package com.solvelin.appsupport.activity.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvimex.codeeditor.CEApplication;
import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.activity.state.BaseState;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabsPersistenceTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every controller that start() creates, so restart() can pause, stop and destroy each of
	 * them.
	 */
	private final List<ActivityController<?>> windows = new ArrayList<>();
	/** Dead processes stay reachable: a killed process runs no finalizers (AutoPersistable deletes its file in one) */
	private final List<Application> deadProcesses = new ArrayList<>();

	private static CEApplication app() {
		return (CEApplication) RuntimeEnvironment.getApplication();
	}

	private Uri doc(String name, String text) throws Exception {
		// newFile fails if the name already exists, so each test uses distinct names.
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return Uri.fromFile(f);
	}

	private <A extends Activity> A start(Class<A> c, Intent intent) {
		ActivityController<A> ctl = Robolectric.buildActivity(c, intent).setup();
		windows.add(ctl);
		shadowOf(Looper.getMainLooper()).idle();
		return ctl.get();
	}

	/** Android bringing back a document task: its window is created again with the intent it had */
	private CEEditorActivity reopen(Intent tabIntent) {
		CEEditorActivity a = start(CEEditorActivity.class, tabIntent);
		// 500 ms of looper time lets the window's delayed restore work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return a;
	}

	private CEMainActivity launch() {
		com.solvelin.texteditor.EditorTestSupport.loadCharsetDetector();
		// Called on the current application at every launch, so after restart() the new
		// CEApplication gets it too.
		app().updatePPConsent(true);
		Context c = app();
		return start(CEMainActivity.class, c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
	}

	/** Open through the main screen's Open item and the picker's answer; returns the document's window */
	private CEEditorActivity open(CEMainActivity main, Uri doc) throws Exception {
		// The Open item starts a picker for a result; answering it with the document URI makes the
		// main screen start the editor through the application, whose next started intent is read.
		main.optionsMenu.performIdentifierAction(R.id.actionOpen, 0);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
		CEEditorActivity editor = start(CEEditorActivity.class, shadowOf(app()).getNextStartedActivity());
		waitLoaded(editor.tab);
		return editor;
	}

	private static void waitLoaded(TEApplicationTab tab) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, then gives 500 ms more looper time for posted work before
		// asserting the tab has loaded.
		while (tab.isLoading && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse("tab loaded", tab.isLoading);
	}

	/**
	 * Android stopping and killing the app: every window paused, stopped (onStop persists the tabs
	 * and the application state) and destroyed. Then a new process: a new CEApplication attached to
	 * the same base context (files and preferences survive) the way Robolectric attaches its own,
	 * installed as the process's application, the statics a new process starts with, onCreate.
	 */
	private CEApplication restart() {
		for (ActivityController<?> w : windows)
			w.pause().stop().destroy();
		windows.clear();
		shadowOf(Looper.getMainLooper()).idle();
		Application old = app();
		deadProcesses.add(old);
		Context base = old.getBaseContext();
		CEApplication app = new CEApplication();
		// The new application is attached to the old base context so it sees the same files and
		// preferences.
		shadowOf(app).callAttach(base);
		// The base context, its package info and the activity thread are pointed at the new
		// application, so code that reaches the application through any of them gets the new one.
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, app));
		ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
		ReflectionHelpers.setField(ReflectionHelpers.callStaticMethod(android.app.ActivityThread.class, "currentActivityThread"), "mInitialApplication", app);
		RuntimeEnvironment.application = app;
		// Dialogs of the dead process are cleared so getLatestDialog only sees dialogs of the new
		// one.
		ShadowDialog.reset();
		// Statics are reset to the value a new process would start with.
		TabbedBaseApplication.nextTabAnonymousNameId = 1;
		app.onCreate();
		return app;
	}

	@Test
	public void openTabsComeBackAfterRestart() throws Exception {
		CEMainActivity main = launch();
		Uri ua = doc("a.txt", "alpha"), ub = doc("b.txt", "beta");
		Intent ia = open(main, ua).getIntent();
		CEEditorActivity b = open(main, ub);
		// Unsaved text, a 2 to 4 selection and fullscreen are all set before the restart and
		// checked after it.
		b.tab.editor.getText().append(" two");
		b.tab.editor.setSelection(2, 4);
		b.optionsMenu.performIdentifierAction(R.id.fullscreen, 0);
		shadowOf(Looper.getMainLooper()).idle();

		restart();
		CEEditorActivity b2 = reopen(b.getIntent());
		assertTrue(app().getState().isFullscreen);
		assertEquals(View.GONE, b2.findViewById(R.id.top_container).getVisibility());
		assertEquals(ub, b2.tab.getUri());
		assertEquals("beta two", b2.tab.editor.getText().toString());
		assertFalse(b2.tab.isSaved());
		assertEquals(2, b2.tab.editor.getSelectionStart());
		assertEquals(4, b2.tab.editor.getSelectionEnd());
		// Undo after the restart giving back "beta" shows the undo history was persisted too.
		b2.optionsMenu.performIdentifierAction(R.id.actionUndo, 0);
		assertEquals("beta", b2.tab.editor.getText().toString());
		CEEditorActivity a2 = reopen(ia);
		assertEquals("alpha", a2.tab.editor.getText().toString());
		assertTrue(a2.tab.isSaved());
		assertEquals(2, app().getTabs().size());
	}

	@Test
	public void recoveryPromptRestoresOrCloses() throws Exception {
		CEMainActivity main = launch();
		open(main, doc("a.txt", "alpha"));
		open(main, doc("b.txt", "beta"));

		restart();
		main = launch();
		// The positive answer restores both tab buttons, and the first one reopens the "alpha"
		// document.
		answerPrompt(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, tabButtons(main).size());
		tabButtons(main).get(0).performClick();
		assertEquals("alpha", reopen(shadowOf(main).getNextStartedActivity()).tab.editor.getText().toString());

		restart();
		main = launch();
		// The negative answer leaves no tabs, and the next launch finds none either, so the saved
		// state was discarded.
		answerPrompt(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, tabButtons(main).size());
		restart();
		launch();
		assertEquals(0, app().getTabs().size());
	}

	@Test
	public void closingLastTabRemovesPersistedFiles() throws Exception {
		CEEditorActivity a = open(launch(), doc("a.txt", "alpha"));
		a.tab.editor.getText().append("!");
		shadowOf(Looper.getMainLooper()).idle();

		restart();
		// The modified tab left one autoParcel_ file; closing it with the dialog's negative button
		// must delete that file.
		assertEquals(1, persistFiles().length);
		CEEditorActivity a2 = reopen(a.getIntent());
		a2.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, persistFiles().length);
		restart();
		launch();
		assertEquals(0, app().getTabs().size());
	}

	@Test
	public void stateOfAnotherClassIsDroppedAtStart() throws Exception {
		open(launch(), doc("a.txt", "alpha"));
		restart();
		Parcel p = Parcel.obtain();
		// The state file is overwritten with a BaseApplicationState, not the state the application
		// writes itself, so launch must drop it along with the tab files.
		BaseState.writeStateToParcel(new BaseApplicationState(), p);
		AutoPersistable.writeParcelToFile(app().getStateFile(), p);
		CEMainActivity main = launch();
		assertEquals(0, tabButtons(main).size());
		assertEquals(0, persistFiles().length);
	}

	@Test
	public void noPromptAMinuteAfterTheLastRecovery() throws Exception {
		open(launch(), doc("a.txt", "alpha"));
		restart();
		// The last recovery attempt is set 61 s back, just over a minute, so tabs come back
		// without any prompt.
		AH.setSetting(app(), TabbedBaseApplication.PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis() - 61000);
		CEMainActivity main = launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(app().tabsWereRecovered);
		assertEquals(1, tabButtons(main).size());
	}

	@Test
	public void tabWhoseEditorStateCannotBeReadIsClosed() throws Exception {
		CEEditorActivity a = open(launch(), doc("a.txt", "alpha"));
		restart();
		// Three bytes replace the tab's persisted file, so its state cannot be read; the reopened
		// editor finishes and its tab is removed.
		Files.write(persistFiles()[0].toPath(), new byte[] {1, 2, 3});
		CEEditorActivity a2 = reopen(a.getIntent());
		assertTrue(a2.isFinishing());
		assertEquals(0, app().getTabs().size());
	}

	private static File[] persistFiles() {
		// Only files with the autoParcel_ prefix are counted, so other files in the persist
		// directory do not affect the counts.
		return app().getPersistDir().listFiles((d, n) -> n.startsWith("autoParcel_"));
	}

	private static void answerPrompt(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks by title ending that the latest dialog is the recovery prompt before pressing a
		// button.
		assertTrue(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().endsWith("opened documents"));
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<View> tabButtons(CEMainActivity main) {
		List<View> res = new ArrayList<>();
		collect(main.tabsListView, res);
		return res;
	}

	private static void collect(View v, List<View> out) {
		// Collects every labelButton in the tab list depth-first, in layout order.
		if (v.getId() == com.solvelin.appsupport.R.id.labelButton)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
