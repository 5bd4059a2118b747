/*
 * Keeps the app's document tabs in persisted state and opens each tab in its own document-style
 * task window through intents. It also keeps a recent-files list in shared preferences. The
 * concrete tab class is resolved at runtime from the subclass's second generic argument. State
 * must be loaded, by recoverTabsAndPromptIfNecessary or getTabsSafe, before getTabs, createTab or
 * the tab lookups run. When mainActivity is set, it receives action-bar, tab and recent-list
 * refreshes. Tab list changes and persistence lock on the tab list object.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.data.LastOpenedItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.ThreadHelper;
import net.jodah.typetools.TypeResolver;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class TabbedBaseApplication<S extends TabbedBaseApplicationState<T>, T extends TabbedBaseActivityTab>
        extends BaseApplication<S> {

	public final static int INDEX_NONE = -1;

	public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";
	/**
	 * Static, so it is shared by every instance and never reset here; each createTab(null) takes
	 * the current value and increments it, giving "Untitled 1", "Untitled 2" and so on.
	 */
	public static int nextTabAnonymousNameId = 1;

	/**
	 * isTabIntent compares an intent's action against this value to tell tab windows from windows
	 * started some other way.
	 */
	public static String ACTION_OPEN_TAB = "com.calvimex.OPEN_TAB";
	public static String INTENT_EXTRA_TAB_ID = "TAB_ID";

	public static TabbedBaseApplication getApp() {
		return (TabbedBaseApplication) app;
	}

	/**
	 * Keys run from prefix + 1 to prefix + 50, one per slot of lastOpenedItems.
	 */
	private static String SETT_LAST_OPENED_PREFIX = "sett_last_opened_";
	public static final int SET_LAST_OPENED_MAX = 50;

	public static boolean removeFilenameExtension = false;
	public static long savePromptMs = 15 * 60000; // 15 minutes

	/** Preference key of the time in ms of the last recovery attempt */
	public static final String PREFS_LAST_RECOVERY_ATTEMPT_KEY = "persistence_last_recovery_attempt_stamp";
	/** Max time in ms since the last recovery attempt within which a new recovery is confirmed */
	public static final long RECOVERY_CONFIRM_TIMEOUT_MS = 60000;

	public boolean tabsWereRecovered = false;

	/**
	 * Newest first: list index i is stored under preference key i + 1.
	 */
	public final ArrayList<LastOpenedItem> lastOpenedItems = new ArrayList<LastOpenedItem>();

	/**
	 * May be null; callers copy it to a local before the null check.
	 */
	public TabbedBaseMainActivity mainActivity;

	public String TAB_SUBJECTS = "projects";

	@Override
	public void onCreate() {
		super.onCreate();
		initLastOpenedList();
	}

	@SuppressWarnings("unchecked")
	public T createTab(String name) {
		try {
			if (name == null)
				name = TAB_ANONYMOUS_NAME_PREFIX + nextTabAnonymousNameId++;

			// Index 1 of the resolved arguments is T. T must have a public (int, String)
			// constructor, and any failure here, including a bad cast or a missing constructor, is
			// rethrown as a RuntimeException.
			Class<?> cS = TypeResolver.resolveRawArguments(TabbedBaseApplication.class, getClass())[1];
			D.e("## tabClass=" + cS);
			Constructor<?> cc = cS.getConstructor(int.class, String.class);
			// getNewTabId scans getTabs(), so state must already be loaded.
			T tab = (T) cc.newInstance(getNewTabId(), name);
			return tab;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * If stored tabs exist, they are either recovered at once or, when a prompt is requested and
	 * the last recovery was recent, a Restore/Close dialog decides. onTabsReady is called only
	 * when there are no tabs; otherwise the outcome is onTabsJustRecovered or onTabsReset.
	 */
	public void recoverTabsAndPromptIfNecessary(final BaseActivity activity, boolean alwaysPromptAtFirstRecovery) {
		D.w();
		boolean handled = false;

		if (!getTabsSafe(activity).isEmpty()) {
			handled = true;

			final SharedPreferences settings = activity.getSettings();
			final int count = getState().getTabs().size();

			// Example: a stamp 30000 ms old is within 60000, so the user is prompted. With no
			// stamp stored the default is 0, so the first recovery never prompts.
			if (alwaysPromptAtFirstRecovery
				&& System.currentTimeMillis() - settings.getLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, 0) <= RECOVERY_CONFIRM_TIMEOUT_MS) {

				// recovering too soon after last crash, confirm if bad content
				A.sendNonFatalException(new Error("recovery, confirm msg shown"));
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogConfirm.show(activity, count + " opened " + TAB_SUBJECTS,
								"If you close them without saving, you will lose any unsaved changes.", "Restore",
								"Close", true, new LIS.OnFinishedListener() {

									@Override public void onFinished(boolean recover) {
										if(recover)
											A.sendNonFatalException(new Error("recovery: confirm recover"));
										else
											A.sendNonFatalException(new Error("recovery: confirm delete"));

										if (recover)
											recoverTabs(activity, settings);
										else {// close
											resetState();
											activity.onTabsReset();
										}
									}
								});
					}
				});
			} else {
				recoverTabs(activity, settings);
			}
		} else
			D.w("no tabs to recover");

		if (!handled)
			activity.onTabsReady();
	}

	@Override
	public void resetState() {
		super.resetState();

		D.w("getTabs()=" + getTabs());
		D.w("getTabs().size()=" + getTabs().size());
	}

	protected void recoverTabs(BaseActivity activity, SharedPreferences settings) {
		D.w();
		tabsWereRecovered = true;
		// commit writes synchronously, so the stamp is stored before the recovered tabs are
		// rebuilt, and the next call can compare against it.
		settings.edit().putLong(PREFS_LAST_RECOVERY_ATTEMPT_KEY, System.currentTimeMillis()).commit();

		for (T tab : getTabs())
			tab.pendingAddContentView = true;
		activity.onTabsJustRecovered();
	}

	/** Get stored tabs. If error occur in trying to restore saved state, the state file is deleted, tabs are cleared, and error msg displayed to user. */
	public ArrayList<T> getTabsSafe(BaseActivity activity) {
		D.w();
		S state;
		// On any failure loading state, the state file and persist files are removed, tabs are
		// cleared, and state is read again without the old file.
		try {
			state = getState();
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof ClassCastException)
				D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
			BaseActivity.logNonFatalException(e);

			File stateFile = this.getStateFile();
			if (stateFile.exists()) {
				D.w("Deleting stateFile=" + stateFile);
				stateFile.delete();
			}
			clearTabsSafe(activity);
			state = getState();
		}
		return state.getTabs();
	}

	/** Get tabs. Must be called after tabs were recovered. */
	public ArrayList<T> getTabs() {
		// Reads the field directly rather than getState(), so this never triggers loading.
		if (state == null)
			throw new Error("Invalid state=" + state + ". Must call recoverTabsAndPromptIfNecessary() first.");
		return getState().getTabs();
	}

	/** Clear tabs. Can be called at any time. */
	public void clearTabsSafe(BaseActivity activity) {
		try {
			AutoPersistable.deleteAllPersistFiles(this);
			clearTabsIfInitialized();
			activity.showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
		} catch (Throwable e) {
			BaseActivity.logNonFatalException(e);
			activity.showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
		}
	}

	private void clearTabsIfInitialized() {
		// Uses getStateIfAny so clearing does not force state to load.
		S state = getStateIfAny();
		if (state != null) {
			ArrayList<T> tabs = state.getTabs();
			if (tabs != null)
				tabs.clear();
		}
	}

	public void addTab(T tab) {
		addTab(INDEX_NONE, tab);
	}

	/**
	 * Any index above -1 inserts at that position. INDEX_NONE, or any other negative value,
	 * appends.
	 */
	public void addTab(int index, T tab) {
		D.w("tab=" + tab);

		if (tab == null)
			throw new Error("Invalid tab=" + tab);

		// Locks on the list object itself; removeTab and onPersistState lock on the same object.
		synchronized (getTabs()) {
			if (index > INDEX_NONE)
				getTabs().add(index, tab);
			else
				getTabs().add(tab);
		}

		D.w("calling _updateMainActionBar");
		_updateMainActionBar();
	}

	/**
	 * Returns false, after a non-fatal report, if the tab is not in the list. Otherwise it
	 * destroys the tab, deletes all persist files when it was the last tab, and persists the
	 * remaining state.
	 */
	public boolean removeTab(T tab) {
		D.w("tab=" + tab);

		ArrayList<T> tabs;
		synchronized (tabs = getTabs()) {
			if (tabs.indexOf(tab) < 0) {
				A.sendNonFatalException(new Error("TabbedBaseActivity.removeTab() not " + "in tabs, " + "tab="
						+ tab + ", tabs.size=" + tabs.size()));
				return false;
			}
			tabs.remove(tab);
			_updateMainActionBar();
		}
		tab.destroy();
		_updateMainActionBar();

		if (tabs.isEmpty())
			AutoPersistable.deleteAllPersistFiles(this);

		// this will save TabbedBaseApplicationState without tab
		onPersistState();

		return true;
	}

	/** Persists every tab, then the application state. */
	public void onPersistState() {
		synchronized (getTabs()) {
			// Iterates over a copy. Each tab persists through ThreadHelper.runHandled before the
			// app state is written.
			for (final T tab : new ArrayList<T>(getTabs())) {
				ThreadHelper.runHandled(this, new Runnable() {

					@Override
					public void run() {
						tab.onPersistState();
					}
				});
			}
		}

		persistState(true);
	}

	public void _updateMainActionBar() {
		TabbedBaseMainActivity a = mainActivity;
		if (a != null)
			a._updateActionBarAsync();
	}

	/**
	 * With no active activity for the tab, a new tab window is started. A window opened by a
	 * non-tab intent is brought forward by restarting its own intent; otherwise the tab intent is
	 * sent again.
	 */
	public void focusOrStartTabTaskActivity(Context context, T tab) {
		D.w("tab=" + tab);
		D.w("tab.tabId=" + tab.tabId);
		D.w("getTabs()=" + getTabs());

		Intent tabIntent = getTabIntent(tab);
		D.w("tabIntent=" + tabIntent);

		boolean contextApp = context instanceof Application;

		// Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK.
		if (contextApp)
			tabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TabbedBaseTaskActivity a = tab.getActivityIfAny();
		if (a == null || !a.isActive()) {
			D.w("opening new tab-window");
			context.startActivity(tabIntent);
			return;
		}

		Intent activityIntent = a.getIntent();
		D.w("activityIntent=" + activityIntent);

		if (!isTabIntent(activityIntent)) {
			D.w("focusing existing non-tab-window");
			if (contextApp)
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(a.getIntent());
			} catch (SecurityException e) {
				e.printStackTrace();
				A.sendNonFatalException(e);

				String msg = AH.getErrorFullMessage(e) + "\n\n"
						+ "Permission lost to access document, so cannot focus window. Open Recent apps/tasks (swipe up from the bottom, and hold), and press the '" + tab.getName() + "' document "
						+ "window.";
				if (context instanceof BaseActivity)
					DialogInfo.show((BaseActivity) context, "Cannot focus window", msg);
				else
					AH.showMessage(context, msg);
			}
		} else {
			D.w("focusing existing tab-window");
			context.startActivity(tabIntent);
		}
	}

	private boolean isTabIntent(Intent intent) {
		return ACTION_OPEN_TAB.equals(intent.getAction());
	}

	public Intent getTabIntent(T tab) {
		Intent intent = getTaskIntent(ACTION_OPEN_TAB);
		intent.putExtra(INTENT_EXTRA_TAB_ID, tab.tabId);
		// The data URI uses the scheme "tab_" + id (for example "tab_3"), so intents for different
		// tabs are not equal. With FLAG_ACTIVITY_NEW_DOCUMENT, each tab therefore gets its own
		// task, and a repeated intent for the same tab matches its existing one.
		Uri dataUri = Uri.fromParts("tab_" + tab.tabId, "", "");
		intent.setData(dataUri);
		D.w("intent=" + intent);
		D.w("intent.getData()=" + intent.getData());
		return intent;
	}

	public Intent getTaskIntent(String action) {
		Intent taskIntent = new Intent(this, getTaskActivityClass());
		taskIntent.setAction(action);
		taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return taskIntent;
	}

	/**
	 * Returns the smallest positive id not in use: with tabs 1, 2 and 4 it returns 3. Each
	 * candidate rescans the tab list, and 0 is returned only if every id is taken.
	 */
	public int getNewTabId() {
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			int newId = i;
			if (getTabById(newId) == null) {
				D.w("newId=" + newId);
				return newId;
			}
		}
		return 0;
	}

	public T getTabById(int id) {
		for (T tab : getTabs()) {
			if (tab.tabId == id)
				return tab;
		}
		return null;
	}

	public T getTabByUri(Uri uri) {
		// A null URI matches no tab. Otherwise the first tab whose getUri() equals it is returned.
		if (uri == null)
			return null;
		for (T tab : getTabs()) {
			if (uri.equals(tab.getUri()))
				return tab;
		}
		return null;
	}

	/** Focuses the window of the tab already showing the uri, else opens the uri in a new window. */
	public void openFileInNewOrExistingWindow(Context context, Uri uri) {
		T existingTab = getTabByUri(uri);
		D.w("existingTab=" + existingTab);
		if (existingTab != null)
			focusOrStartTabTaskActivity(context, existingTab);
		else
			openFileInNewTabInOwnWindow(uri);
	}

	public void openFileInNewTabInOwnWindow(Uri uri) {
		D.w("uri=" + uri);

		T tab = createNewTabAndOpenFile(uri);
		// Passes the Application as context, so the NEW_TASK flag is added.
		focusOrStartTabTaskActivity(this, tab);
	}

	public T createNewTabAndOpenFile(Uri uri) {
		D.w("uri=" + uri);
		// The URI is set before the tab is added, and content loading is deferred until the tab's
		// UI is ready.
		final T tab = createTab(null);
		D.w("tab=" + tab);

		tab.setUri(this, uri);
		D.w("tab.isUnsavedNewFile=" + tab.isUnsavedNewFile());
		addTab(INDEX_NONE, tab);
		tab.runOnUIReady(new Runnable() {

			@Override
			public void run() {
				D.w("called by openFileInNewTab()");
				tab.loadContentAsync();
			}
		});

		return tab;
	}

	public void openNewTabInOwnWindow() {
		final T tab = createTab(null);
		// Marked as an unsaved new file. onReady runs once the UI is ready, and the window is
		// started from the Application context.
		tab.isUnsavedNewFile(true);
		addTab(tab);
		tab.runOnUIReady(new Runnable() {

			@Override
			public void run() {
				D.w("called by openNewTab()");
				tab.onReady();
			}
		});
		focusOrStartTabTaskActivity(this, tab);
	}

	public abstract Class<?> getTaskActivityClass();

	public void updateTabs() {
		TabbedBaseMainActivity a = mainActivity;
		if (a != null)
			a.updateTabs();
	}

	// FILE LAST LIST START

	public void initLastOpenedList() {
		SharedPreferences settings = AH.getSettings(this);
		lastOpenedItems.clear();

		for (int i = 0; i < SET_LAST_OPENED_MAX; i++) {
			final String key = SETT_LAST_OPENED_PREFIX + (i + 1);
			String uriString = settings.getString(key, null);
			if (uriString == null)
				continue;

			boolean isValidUri = LastOpenedItem.isValidFilepathOrUriString(uriString);
			if (!isValidUri) {
				D.w("REMOVED RECENT invalid uriString: " + key + "=" + uriString);
				settings.edit().remove(key).apply();
				continue;
			}

			if (!DocumentHelper.isContentUri(uriString))
				lastOpenedItems.add(new LastOpenedItem(getFileItemPattern(), uriString));
			else {
				Uri uri = IS.getPathUri(uriString);
				if (IS.canReadFromUri(this, uri))
					lastOpenedItems.add(new LastOpenedItem(getFileItemPattern(), uri, getApplicationContext()));
				else {
					D.w("SKIP RECENT no permission: " + uriString);
					settings.edit().remove(key).apply();
				}
			}
		}
	}

	public Pattern getFileItemPattern() {
		// Compiled on each call. Group 1 is an optional directory up to the last slash or
		// backslash, group 2 the base name, and group 3 the last extension; "/a/b/archive.tar.gz"
		// gives "/a/b/", "archive.tar" and ".gz".
		return Pattern.compile("^(.*[/\\\\])?+(.*?)([.][^./\\\\]+)?$", Pattern.CASE_INSENSITIVE);
	}

	public void saveLastOpenedList() {
		// Writes item i under key i + 1 and removes every key past the list size, so a shrunk list
		// leaves no stale slots. Items beyond 50 are not stored.
		for (int i = 0; i < SET_LAST_OPENED_MAX; i++) {
			final String key = SETT_LAST_OPENED_PREFIX + (i + 1);
			if (i < lastOpenedItems.size())
				AH.setSetting(this, key, lastOpenedItems.get(i).uri.toString());
			else
				// update by removing
				AH.getSettings(this).edit().remove(key).apply();
		}
	}

	public void addToLastOpenedListAndRefreshAsync(final Uri uri) {
		// A null URI shows a message and is reported; otherwise adding, refreshing the main
		// activity and saving run together on the UI thread.
		if (uri == null) {
			AH.showMessage(this, "File not saved? Could not add it to Last Opened");
			A.sendNonFatalException(new Error("File not saved? Could not add it to Last Opened"));
			return;
		}

		D.w();
		AH.runOnUI(new Runnable() {

			@Override
			public void run() {
				D.w("called by addToLastOpenedListAndRefreshAsync()");
				addToLastOpenedList(uri);
				updateLastOpenedList();
				saveLastOpenedList();
			}
		});
	}

	public void addToLastOpenedList(Uri uri) {
		D.w("uri=" + uri);
		Context c = getApplicationContext();
		if (!LastOpenedItem.isValidUri(uri))
			return;

		synchronized (lastOpenedItems) {
			LastOpenedItem item = new LastOpenedItem(getFileItemPattern(), uri, c);
			// Removes every equal entry, with equality decided by LastOpenedItem, then inserts at
			// the front, so a reopened file moves to the top without duplicates.
			while (lastOpenedItems.remove(item))
				;
			lastOpenedItems.add(0, item);
		}
	}

	public void removeFromLastOpenedList(LastOpenedItem item) {
		lastOpenedItems.remove(item);
		saveLastOpenedList();
		updateLastOpenedList();
	}

	private void updateLastOpenedList() {
		TabbedBaseMainActivity a = mainActivity;
		if (a != null)
			a.updateLastOpenedList();
	}

	public void hideFromLastOpenedList(Uri uri) {
		// Builds a throwaway item only to find and remove the equal entry.
		LastOpenedItem item = new LastOpenedItem(getFileItemPattern(), uri, this);
		lastOpenedItems.remove(item);
		saveLastOpenedList();
		updateLastOpenedList();
	}

	public void switchToMainActivity(Activity a) {
		TabbedBaseMainActivity ma = mainActivity;
		// Brings the main activity forward by restarting its own intent; does nothing when none is
		// registered.
		if (ma != null)
			a.startActivity(ma.getIntent());
	}
}
