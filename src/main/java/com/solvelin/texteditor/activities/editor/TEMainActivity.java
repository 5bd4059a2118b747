/*
 * An abstract tabbed editor activity that routes each incoming intent to one of four outcomes:
 * opening the drawer, creating a blank tab, starting the file picker, or loading the intent
 * through TextShare into a new or existing tab. New tabs come from the app object and are
 * registered with it, but they receive their text only once their UI reports ready. It also offers
 * a chooser of asset samples and a chooser of save formats, and it launches companion extension
 * apps. Errors go to analytics first; the user then sees a short message, a known-error dialog or
 * a full exception dialog.
 */
package com.solvelin.texteditor.activities.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseMainActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogChoose;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.TextShare;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("NullArgumentToVariableArgMethod")
public abstract class TEMainActivity extends TabbedBaseMainActivity<TEApplication, TEApplicationTab, TabbedBaseActivityState> {

	/**
	 * The ACTION_* values are compared against the intent action in processIntent.
	 * ASSETS_SAMPLES_DIR ends with a slash so it can be prefixed directly to the bare names that
	 * AssetManager.list returns.
	 */
	public static final String
			ACTION_OPEN = "open",
			ACTION_NEW = "new",
			ACTION_OPEN_DRAWER = "ACTION_OPEN_DRAWER",
			ASSETS_SAMPLES_DIR = "samples/";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pan the window on small screen heights, resize it otherwise
		if (Helper.isSmallScreenHeight(this))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// DEFAULT_TAB_NAME is static, so this value applies to every tab created afterwards. It
		// and the presets DB are set before super.onCreate, so both are already in place during
		// base-class creation.
		TabbedBaseActivityTab.DEFAULT_TAB_NAME = "New";
		menuPresetsDB = new MenuPresetsDB(this);

		super.onCreate(savedInstanceState);

		Thread.currentThread().setName("TEEditorActivityThread");

		// The integrated-apps list is only built after the base activity has been created.
		initIntegratedApps();
	}


	@Override
	public void onFirstStart() {
		super.onFirstStart();
		// The launch intent is handled only on a genuine first start, so a recreated activity does
		// not open the file or create a tab a second time.
		if (!state.recreated)
			processIntent(getIntent());
	}


	public void processIntent(Intent intent) {
		String action = intent.getAction();
		// The drawer action takes precedence. Comparing on the constants keeps a null action safe,
		// and null or any unknown action falls through to loadIntent.
		if (ACTION_OPEN_DRAWER.equals(action)) {
			openDrawer();
		} else {
			if (ACTION_NEW.equals(action))
				createNewFileTab();
			else if (ACTION_OPEN.equals(action))
				startFilePickerToOpenFile();
			else
				loadIntent(intent);
		}
	}


	public void showSaveFormatsList() {
		ArrayList<SaveFormat> src = new ArrayList<>();
		for (SaveFormat extensionApp : SaveFormat.values()) {
			src.add(extensionApp);
		}
		// Every enum value is offered and the first one is preselected. Picking a format opens an
		// empty tab with that format's default extension.
		DialogChoose.show(this, "Save format", src, src.get(0),
				new Function1<Boolean, SaveFormat>() {
					public Boolean run(SaveFormat format) {
						openSaveFormatSelected(format);
						return true;
					}
				});
	}


	/**
	 * Show the assets samples list to the user. The selected sample is opened
	 * in a new file tab with the content of the asset.
	 */
	private void showCodeSamplesList() {
		AssetManager assetManager = getAssets();
		ArrayList<String> paths = new ArrayList<>();
		// files stays null if listing throws, and the null case ends up showing "No samples" just
		// like an empty folder.
		String[] files = null;
		try {
			files = assetManager.list(ASSETS_SAMPLES_DIR);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (files != null)
			for (int i = 0; i < files.length; i++) {
				String fn = files[i];
				// Only names containing a dot are kept, which skips extensionless entries such as
				// subfolders. For example, "hello.py" is listed but "python" is not.
				if (fn.contains(".")) {
					D.w("path=" + fn);
					paths.add(fn);
				}
			}

		if (!paths.isEmpty())
			DialogChoose.show(this, getSamplesTitle(), paths,
					paths.get(0),
					new Function1<Boolean, String>() {
						public Boolean run(String path) {
							// The listed names are relative to the folder, so the prefix is added
							// back, e.g. "samples/hello.py".
							openCodeSampleSelected(ASSETS_SAMPLES_DIR + path);
							return true;
						}
					});
		else {
			showMessage("No samples");
		}
	}


	protected abstract String getSamplesTitle();


	public void openCodeSampleSelected(String path) {
		String content = getSampleContent(path);
		// A null result means the asset read failed and was already reported, so no tab is opened.
		// Otherwise the path's extension names the tab, e.g. "New.py".
		if (content != null) {
			String ext = StorageHelper.getExtension(path);
			D.w("ext=" + ext);
			TEApplicationTab tab = createNewFileTab(ext, content);
			app.focusOrStartTabTaskActivity(this, tab);
		}
	}


	public void openSaveFormatSelected(SaveFormat format) {
		String ext = format.getDefaultExtension();
		D.w("ext=" + ext);
		TEApplicationTab tab = createNewFileTab(ext, null);
		app.focusOrStartTabTaskActivity(this, tab);
	}


	/**
	 * Returns null instead of throwing when the asset cannot be opened or read; the stream is
	 * closed in every case.
	 */
	protected String getSampleContent(String path) {
		String content = null;
		InputStream in = null;
		try {

			in = getAssets().open(path);
			content = IS.getStringFromStream(in);
		} catch (IOException e) {
			handleNonFatalException(e);
		} finally {
			IS.close(in);
		}

		return content;
	}


	/**
	 * Creates an empty tab in the app's default new-file format and, unlike the two-argument
	 * overload, also focuses or starts that tab's activity.
	 */
	public TEApplicationTab createNewFileTab() {
		D.w();
		TEApplicationTab tab = createNewFileTab(TEApplication.NEW_FILE_FORMAT.getDefaultExtension(), null);
		app.focusOrStartTabTaskActivity(this, tab);
		return tab;
	}


	/**
	 * The tab name is DEFAULT_TAB_NAME + '.' + ext. For example, ext "txt" gives "New.txt" with
	 * base name "New" and extension "txt". A null content leaves the new tab empty.
	 */
	public TEApplicationTab createNewFileTab(String ext, final CharSequence content) {
		D.w();
		TEApplicationTab tab = (TEApplicationTab) app.createTab(null);
		tab.isUnsavedNewFile(true);
		String name = TabbedBaseActivityTab.DEFAULT_TAB_NAME + '.' + ext;
		tab.setNameAndExtension(name, TabbedBaseActivityTab.DEFAULT_TAB_NAME, ext);
		app.addTab(tab);
		// Set the content once the tab's UI is ready
		final TEApplicationTab finalTab = tab;
		// Content is deferred until the tab's UI exists, because the tab is added to the app
		// before its views are ready.
		tab.runOnUIReady(new Runnable() {
			@Override
			public void run() {
				D.w();
				finalTab.finishAndSetContent(content);
			}
		});
		return tab;
	}


	// ---------- OPEN APPS ----------


	/**
	 * Start the Code Editor (or install it) to open a code file.
	 */
	public static void openCodeEditorApp(Activity a, String path) {
		// A file path is passed and no URI; the message and button label are used when the
		// extension is not installed.
		AH.openExtensionApp(a, "com.calvimex.codeeditor", path, null, "To create and open code files, the Code Editor extension must be installed.", "Install Code Editor");
	}


	/**
	 * Start the Text Editor (or install it) to open a document.
	 */
	public static void openDocumentEditorApp(Activity a, String path) {
		AH.openExtensionApp(a, "com.solvelin.texteditor", path, null, "To create and open documents, the Text Editor extension must be installed.", "Install Text Editor");
	}


	/**
	 * Start the File Manager extension app (or install it) to rename/delete
	 * files
	 */
	public static void openFileManagerApp(Activity a) {
		openFileManagerApp(a, Uri.parse("library://Documents"));
	}


	public static void openFileManagerApp(Activity a, Uri uri) {
		AH.openExtensionApp(a, "com.zalvotec.Manager", null, uri, "To rename and delete files, the Files Manager extension must be installed.", "Install Files Manager");
	}


	// ---------- INTENTS ----------

	@Override
	protected void onNewIntent(Intent intent) {
		D.i("");
		super.onNewIntent(intent);

		// Intents delivered to a running activity go through the same routing as the launch
		// intent, so ACTION_NEW adds another tab.
		processIntent(intent);
	}


	@Override
	public void loadSettings() {
		super.loadSettings();

		// navigationMenu can still be null when settings load before the menu is built; in that
		// case the last-opened list is not refreshed.
		if (navigationMenu != null)
			updateLastOpenedList();
	}


	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		D.w();

		// Request code 1 is the file-picker result. It is consumed whether it succeeded or was
		// cancelled, but if loading throws, the error is reported and the request then also
		// reaches super.
		if (requestCode == 1) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					loadIntent(data);
				} else {
					showMessage("Open file canceled");
				}
				return true;
			} catch (Throwable t) {handleException(t);}
		}

		return super.processActivityResult(requestCode, resultCode, data);
	}


	@Deprecated
	public void removeDrawerItem(final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (app.lastOpenedItems) {
					if (position < app.lastOpenedItems.size()) {
						app.lastOpenedItems.remove(position);
						app.saveLastOpenedList();
						updateLastOpenedList();
					} else
						A.sendNonFatalException(new Error("TEEditorActivity.removeDrawerItem() out-of-range position, position=" + position + ", app.settLastOpened.size()=" + app.lastOpenedItems.size()));
				}
			}
		});
	}


	/**
	 * Load the file of the given intent on the UI thread
	 */
	public void loadIntent(final Intent intent) {
		D.w();

		// Posting through runOnUiThreadHandled lets callers on any thread use this method.
		runOnUiThreadHandled(
				new Runnable() {
					@Override
					public void run() {
						loadIntentUI(intent);
					}
				});
	}


	public void loadIntentUI(Intent intent) {
		D.w();
		// A null intent, e.g. a picker result without data, is ignored, and an intent TextShare
		// cannot use is dropped silently. The drawer only closes after a successful load.
		if (intent == null)
			return;

		TextShare ts = new TextShare(intent, this);
		if (ts.isValid()) {
			setTitle(ts.getTitle());
			app.loadFileInNewOrExistingTab(this, ts);
			closeDrawer();
		}
	}


	// ---------- APP EXCEPTIONS ----------


	public void handleException(Throwable t) {
		handleProcessError(t, null);
	}


	/**
	 * With extra, the throwable is wrapped in a new Exception carrying the info string, and
	 * analytics is started first if A.isOn() reports null. UI is shown only while the activity is
	 * alive and only for errors that informIfKnownError did not handle.
	 */
	public void handleProcessError(Throwable t, String extra) {
		D.e(t);
		if (extra != null) {
			String es = getExceptionInfo(t, extra);
			if (A.isOn() == null)
				A.activityStart(this);
			A.sendNonFatalException(
					new Exception(es, t));
		} else
			A.sendNonFatalException(t);

		if (!isFinishingOrDestroyed()
				&& !informIfKnownError(t)) {
			D.e("--- USER ERROR: " + t + "[st=" + t.getStackTrace().length + "]" + " ---" + ", trace=" + D.getTrace());
			t.printStackTrace();
			Throwable rt = AH.getRootError(t);
			// The check uses the root cause, but the message shown is the outer throwable's
			// message.
			if (rt instanceof IOException) {
				showMessage("Error: " + t.getMessage());
			} else {
				showExceptionDialog(t);
			}
		}
	}


	protected String getExceptionInfo(Throwable t, String extra) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("[TEEditorActivity]");
			if (extra != null)
				sb.append(", extra=").append(extra);
			String msg = t.getMessage();
			if (msg != null)
				try {
					// Only for out-of-space or permission-denied messages is the free space of the
					// storage and cache folders appended. Failures there are recorded as
					// "##space:" and formatting continues.
					if (msg.contains("Insufficient free space left on device") ||
							msg.contains("open failed: EACCES")) // Permission denied
					{
						DocumentFile f1 = StorageHelper.
								getStorageDocumentFile(this);
						DocumentFile f2 =
								StorageHelper.getCacheDocumentFile(this);
						sb.append(", space[").append(f1).append("]=").append(AH.getFreeSpaceInfo(f1.getUri().toString())).
								append(", space[").append(f2).append("]=").append(AH.getFreeSpaceInfo(f2.getUri().toString()));
					}
				} catch (Throwable t2) {appendShortError(sb, "##space:", t2);}
			return D.getExceptionInfo(t, sb.toString());
		} catch (Throwable t2) {
			// If building the info fails, the partial text with a "##" marker is returned instead
			// of D's formatted info.
			appendShortError(sb, "##", t2);
		}
		return sb.toString();
	}


	/**
	 * A null throwable is written as "[null]". Any failure while formatting is appended after
	 * "####" rather than thrown.
	 */
	public static void appendShortError(StringBuilder sb, String pref, Throwable t) {
		try {
			sb.append(pref);
			if (t != null)
				sb.append(t.getMessage()).append('@').append(D.getTrace(t.getStackTrace()));
			else
				sb.append("[null]");
		} catch (Throwable t2) {
			sb.append("####").append(t2.getMessage());
		}
	}


	/**
	 * Checks if the Throwable is a known error and provides a message to the
	 * user
	 *
	 * @return True if the exception has been handled otherwise false
	 */
	public boolean informIfKnownError(Throwable t) {
		// The root cause decides the case. The regex looks case-insensitively for "no space" or
		// "not enough space" as whole words, so "ENOSPC (No space left on device)" matches.
		// Returning true means a dialog has already been shown.
		t = AH.getRootError(t);
		if (t instanceof OutOfMemoryError)
			dialogInfo("Out of RAM memory", "There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.");
		else if (t instanceof IOException && t.getMessage() != null && t.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*"))
			dialogInfo("Out of device memory", "There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.");
		else
			return false;
		return true;
	}


	/**
	 * Two app entries are listed, each accepting GET_CONTENT and POST_CONTENT for any MIME type in
	 * the default category.
	 */
	private List<App> apps;



	/**
	 * Initialize the list with all apps that this app integrates with (uses for
	 * various functions).
	 */
	private void initIntegratedApps() {
		apps = new ArrayList<>();

		String def = Intent.CATEGORY_DEFAULT,
				all = "*/*";

		apps.add(new App("Computer File Explorer", "app_computer", // cn, icon
				"com.zalvotec.Computer", "com.zalvotec.Computer.ComputerActivity", // ap, an
				new IFilter[]{ // ifs
						new IFilter(Intent.ACTION_GET_CONTENT, def, all),
						new IFilter("android.intent.action.POST_CONTENT", def, all)
				}));

		apps.add(new App("Media File Manager", "app_manager", // cn, icon
				"com.zalvotec.Manager", "com.zalvotec.Manager.ManagerActivity", // ap, an
				new IFilter[]{ // ifs
						new IFilter(Intent.ACTION_GET_CONTENT, def, all),
						new IFilter("android.intent.action.POST_CONTENT", def, all)
				}));

	}


	@Override
	protected void addSpeedDialFABs() {
		// Speed-dial buttons open a blank document or the asset template chooser.
		speedDialFAB.addExtendedFAB("New document", com.solvelin.appsupport.R.drawable.baseline_edit_24, view -> createNewFileTab());

		speedDialFAB.addExtendedFAB("Choose template", com.solvelin.appsupport.R.drawable.baseline_article_24, view -> showCodeSamplesList());
	}


	/**
	 * Created in onCreate before super.onCreate runs.
	 */
	MenuPresetsDB menuPresetsDB;


	@Override
	protected void initMenu() {
		// Both menu ids must exist in optionsMenu, because findItem's result is used without a
		// null check.
		optionsMenu.findItem(com.solvelin.fileeditor.R.id.actionOpen).
				setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								startFilePickerToOpenFile();
								return true;
							}
						});

		optionsMenu.findItem(com.solvelin.fileeditor.R.id.actionFiles).
				setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {
								openFileManagerApp(TEMainActivity.this);
								return true;
							}
						});
	}


	@Override
	public boolean useCustomToolbarHeight() {
		return true;
	}
}
