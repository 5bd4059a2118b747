/*
 * Shows one document tab, taken from the application's shared tab list, in its own activity, and
 * handles the save prompts when that tab is closed. initContentLayout inflates the tab layout and
 * asks the application to recover tabs. onTabsReady then binds a tab, first from the tab id kept
 * in state and otherwise from the launching intent. setTab stores the id back into state, attaches
 * the tab's content view and schedules a menu update. Save-as goes through the system document
 * creator, and its result comes back in processActivityResult, which passes it to the listener
 * held in onSaveAsFinishedListener.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * APP is an application whose tab list holds tabs of type T, and AS is the activity state that
 * carries the bound tab id between recreations.
 */
public abstract class TabbedBaseTaskActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>, T>, T extends TabbedBaseActivityTab, AS extends TabbedBaseActivityState>
extends BaseActivity<APP, AS>
{

	public static final int REQUEST_CODE_OPEN_FILE = 1;
	/**
	 * Used both to start the document picker in startSaveAsActivity and to recognise its result in
	 * processActivityResult.
	 */
	public static final int REQUEST_CODE_SAVE_AS_FILE = 2;

	/**
	 * Set only after the save-as picker has launched, and read when its result arrives. A later
	 * save-as replaces it, so only one pending listener is kept.
	 */
	public LIS.OnFinishedListener onSaveAsFinishedListener;

	/**
	 * Null until onTabsReady or handleIntent binds a tab. saveOver, showSaveAsNew and the menu
	 * listeners dereference it without a null check.
	 */
	public T tab;

	/**
	 * Found in initContentLayout and handed by setTab to addContentView, so the layout must be
	 * inflated before a tab with pending content is bound.
	 */
	protected ViewGroup tabsContentsHolder;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// updateTabMenu inflates only when optionsMenu is non-null and still empty, so this call
		// and the later calls from _updateActionBarAsync add the document menu once.
		boolean want = super.onCreateOptionsMenu(menu);
		updateTabMenu();
		return want;
	}

	@Override
	public void onPersistState() {
		D.w();

		// Iterating a copy of the locked list lets a tab's onPersistState change the shared list
		// without breaking the loop. The activity's own state is persisted after all tabs.
		synchronized (getTabs()) {
			// iterate over a copy of the tabs list
			for (T tab : new ArrayList<>(getTabs()))
				runHandled(new Runnable() {
					@Override
					public void run() {
						tab.onPersistState();
					}
				});
		}

		super.onPersistState();
	}

	/**
	 * Returns without calling the listener when no tab is bound. If the tab is missing from the
	 * application's list, "Keep open" re-adds it and continues, while "Close" finishes the
	 * activity and the listener never runs.
	 */
	private void checkTabInTabs(final LIS.OnDoneListener onFinishedListener) {
		D.w("tab=" + tab);
		if (tab == null)
			return;
		final boolean isTabInTabs = ((TabbedBaseApplication<?, ?>) app).getTabs().contains(tab);
		D.w("isTabInTabs=" + isTabInTabs);
		if (!isTabInTabs) {
			DialogConfirm.show( //
				this, //
				"This document was closed", //
				"You previously closed this open document, maybe from the app start page.", //
				"Keep open", //
				"Close without saving", //
				new LIS.OnFinishedListener() {
					@Override
					public void onFinished(boolean result) {
						D.w("success=" + result);
						if (result) {
							restoreTabToTabs();
							LIS.run(onFinishedListener);
						} else
							finish();
					}
				} //
			);
		} else
			LIS.run(onFinishedListener);

	}

	/**
	 * Each such recovery is also sent as a non-fatal report carrying the tab id.
	 */
	private void restoreTabToTabs() {
		D.w();
		((TabbedBaseApplication<?, T>) app).addTab(tab);
		String message = "Tab with id=" + tab.tabId + " re-added to tabs, to save its state";
		D.w(message);
		A.sendNonFatalException(new Error(message));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void initState(Bundle state, Intent intent) {
		super.initState(state, intent);

		// When state is initialised with no tabs open, every persist file is deleted, so nothing
		// from earlier tabs is left to reload.
		if (getTabs().size() == 0)
			AutoPersistable.deleteAllPersistFiles(app);
	}

	public ArrayList<T> getTabs() {
		return ((TabbedBaseApplication<?, T>) app).getTabs();
	}

	/**
	 * Throws instead of returning null, so callers may use the result directly.
	 */
	public T getSelectedTab() {
		if (tab == null)
			throw new Error("Invalid tab=" + tab);
		return tab;
	}

	public boolean removeTab() {
		D.w("tab=" + tab);
		return removeTab(tab);
	}

	/**
	 * Returns true on every path. finish is skipped when the activity is already finishing or
	 * destroyed.
	 */
	public boolean removeTab(T tabToRemove) {
		D.w("tab=" + tabToRemove);
		((TabbedBaseApplication<?, T>) app).removeTab(tabToRemove);

		if (!isFinishing() && !isDestroyed())
			finish();
		return true;
	}

	@Override
	protected void onResume() {
		D.w("tab=" + tab);
		if (tab != null)
			D.w("tab.isLoading=" + tab.isLoading);

		// Any throwable from super.onResume or the tab check is logged, and the application's tabs
		// are then cleared through clearTabsSafe.
		try {
			super.onResume();

			if (tab != null) {
				checkTabInTabs(new LIS.OnDoneListener() {

					@Override
					public void onDone() {
						D.w("tab.isLoading=" + tab.isLoading);
						// A tab that is still loading gets no save prompt on resume.
						if (!tab.isLoading)
							tab.promptIfSaveIsNeeded(null);
					}
				});
			}
		} catch (Throwable e) {
			logNonFatalException(e);
			((TabbedBaseApplication<?, ?>) app).clearTabsSafe(this);
		}
	}

	public void _updateMainActionBar() {
		((TabbedBaseApplication<?, ?>) app).mainActivity._updateActionBarAsync();
	}

	protected void _updateActionBarAsync() {
		D.w();
		AH.runOnUiThread(TabbedBaseTaskActivity.this, new Runnable() {
			@Override
			public void run() {
				updateTabMenu();
			}
		});
	}

	protected void updateTabMenu() {
		if (optionsMenu != null && optionsMenu.size() == 0) {
			MenuInflater i = getMenuInflater();
			D.w("menuInflater=" + i);
			i.inflate(R.menu.menu_document, optionsMenu);

			// Runs each time the options submenu is opened, so Save Over is enabled only when the
			// tab has a Uri. Returning false lets normal menu handling go on.
			optionsMenu.findItem(R.id.menu_options).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					optionsMenu.findItem(R.id.actionSaveOver).setEnabled(tab.getUri() != null);
					return false;
				}
			});
			optionsMenu.findItem(R.id.actionSaveAsNew).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showSaveAsNew(null);
					return false;
				}
			});
			optionsMenu.findItem(R.id.actionSaveOver).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					saveOver(null);
					return false;
				}
			});
		}
	}

	/**
	 * Without a Uri the result reaches the listener later, from the picker. With a Uri the result
	 * of save is passed to LIS.run together with the listener right away.
	 */
	public void saveOver(final LIS.OnFinishedListener onFinishedListener) {
		D.w("tab.getUri()=" + tab.getUri());
		if (tab.getUri() == null) {
			showSaveAsNew(onFinishedListener);
		} else {
			LIS.run(onFinishedListener, tab.save());
		}
	}

	@Override
	protected void initContentLayout() {
		D.w();
		super.initContentLayout();

		// Moves the inflated children into rootLayout. It always takes index 0 because each
		// removal shifts the rest down, and each view must leave its old parent before addView.
		ViewGroup c = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
		while (c.getChildCount() > 0) {
			View v = c.getChildAt(0);
			c.removeView(v);
			rootLayout.addView(v);
		}

		tabsContentsHolder = findViewById(R.id.tabsHolder);

		((TabbedBaseApplication<?, ?>) app).recoverTabsAndPromptIfNecessary(this, false);

	}

	@Override
	public void onTabsReady() {
		D.w("getTabs()=" + getTabs());
		D.w("tab=" + tab);
		// The stored id wins over the intent. For example, with state.tabId 3 and tab 3 still
		// open, tab 3 is bound and the intent is not read.
		if (tab == null && state.tabId > 0)
			setTab(((TabbedBaseApplication<?, T>) app).getTabById(state.tabId));
		if (tab == null)
			handleIntent(getIntent());
		updateNavigationIcon();
	}

	public boolean handleIntent(Intent intent) {
		D.w("intent=" + intent);
		String action = intent.getAction();

		// An ACTION_OPEN_TAB intent needs a positive tab id extra, and a missing extra reads as 0
		// and throws. The method returns true even when the tab is gone and the activity is about
		// to finish.
		if (TabbedBaseApplication.ACTION_OPEN_TAB.equals(action)) {
			D.w("Opening existing tab");

			final int tabId = intent.getIntExtra(TabbedBaseApplication.INTENT_EXTRA_TAB_ID, 0);
			if (tabId <= 0)
				throw new Error("Invalid tabId=" + tabId);
			final T tab = ((TabbedBaseApplication<?, T>) app).getTabById(tabId);

			if (tab == null) {

				DialogInfo.show( //
					this, //
					"Tab was closed", //
					"You previously closed this tab, maybe from the app start page. Any unsaved changes are lost after window rotation, resize or inactivity.", //
					new CompletionListener() {
						@Override
						protected void onSuccess() {
							finish();
						}
					} //
				);
			} else
				setTab(tab);
			return true;

		} else {
			// For a data Uri, an open tab bound to this activity throws, and one shown by another
			// active activity leaves this tab unbound and offers to switch windows. Otherwise the
			// existing tab is reused, or a new one is created. Returns false only when there is
			// neither the open-tab action nor a Uri.
			Uri uri = intent.getData();

			if (uri != null) {
				D.w("Opening new or existing tab for intentUri=" + uri);

				T existingTab = ((TabbedBaseApplication<?, T>) app).getTabByUri(uri);
				D.w("existingTab=" + existingTab);
				if (existingTab != null) {
					final TabbedBaseTaskActivity activity = existingTab.getActivityIfAny();
					if (activity == this) {
						A.sendNonFatalException(new Error("Invalid state: tab already open in current window. Intent=" + getIntent()));
						throw new Error("Invalid state: tab already open in current window. Intent=" + getIntent());
					} else if (activity != null && activity.isActive()) {
						A.sendNonFatalException(new Error("Invalid state: uri already open in another active window. Intent=" + getIntent()));

						final T tabFinal = existingTab;
						DialogInfo.show(this, null, "This document is already open in another window.", "Show open document", new CompletionListener() {
							@Override
							protected void onSuccess() {
								((TabbedBaseApplication<?, T>) app).focusOrStartTabTaskActivity(TabbedBaseTaskActivity.this, tabFinal);
							}
						});
					} else
						setTab(existingTab);

				} else {
					T newTab = ((TabbedBaseApplication<?, T>) app).createNewTabAndOpenFile(uri);
					setTab(newTab);
				}
				return true;
			}
		}
		return false;
	}

	public void setTab(T tab) {
		D.w("tab=" + tab);
		this.tab = tab;
		// A tabId of 0 means no tab, which matches the tabId > 0 test in onTabsReady.
		state.tabId = tab != null ? tab.tabId : 0;
		D.w(">tab=" + tab);
		if (tab != null) {
			tab.setVisible(true);
			D.w("tab.pendingAddContentView=" + tab.pendingAddContentView);
			// The flag is cleared before adding, so each pending request attaches the content view
			// once.
			if (tab.pendingAddContentView) {
				tab.pendingAddContentView = false;
				tab.addContentView(this, tabsContentsHolder);
			}
		}

		_updateActionBarAsync();
	}

	@Override
	public void onTabsReset() {
		super.onTabsReset();
		// After the application resets its tabs, this activity closes.
		finish();
	}

	@Override
	public void updateTitle() {
		if (hasToolbar()) {
			String title = getActionbarTitle();
			menuToolbar.setTitle(title);
		}
	}


	@Override
	public void applySettings(boolean manualLaunch) {
		super.applySettings(manualLaunch);
		if (tab != null)
			tab.applySettings();
	}

	@Override
	public String getActionbarTitle() {
		// "--" is shown when no tab is bound.
		if (tab != null)
			return tab.name;
		else
			return "--";
	}

	/**
	 * Active means neither finishing nor destroyed. handleIntent uses this to decide whether
	 * another window still shows a document.
	 */
	public boolean isActive() {
		D.w("isFinishing()=" + isFinishing() + ", isDestroyed()=" + isDestroyed());
		if (isFinishing())
			return false;
		return !isDestroyed();
	}

	@Override
	public void updateNavigationIcon() {
		D.w("tab=" + tab);
		if (tab != null)
			D.w("tab.isSaved()=" + tab.isSaved());
		// An unsaved tab gets the done icon, and a saved or absent tab gets the back arrow. Both
		// icons call onBackPressed, and updateOnBackPressed then registers back handling only
		// while unsaved changes exist.
		if (tab != null && !tab.isSaved()) {
			menuToolbar.setNavigationIcon(R.drawable.baseline_done_24);
			menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			menuToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
			menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		updateOnBackPressed();
	}

	public void updateOnBackPressed() {
		if (tab != null && !tab.isSaved())
			registerOnBackPressed();
		else
			unregisterOnBackPressed();
	}

	@Override
	public void onBackPressed() {
		closeCurrentTabConfirmed();
	}

	public void closeCurrentTabConfirmed() {
		if (tab != null)
			D.w("tab.isSaved()=" + tab.isSaved());
		// With no tab the activity reports and finishes, and a saved tab is removed at once.
		// Otherwise Cancel does nothing, No discards the changes and Yes goes to saveAndClose.
		if (tab == null) {
			A.sendNonFatalException(new Error("Invalid tab=" + tab + " in closeCurrentTabConfirmed() w getIntent()=" + getIntent()));
			finish();
		} else if (tab.isSaved())
			removeTab(tab);
		else {
			new MaterialAlertDialogBuilder(this) //
				.setTitle(getString(R.string.t_Close)) //
				.setMessage("Save changes" + tab.getChangesDescription() + "?") //
				.setCancelable(true) //
				.setNeutralButton(R.string.t_Cancel, null) //
				.setNegativeButton(R.string.t_No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeTab(tab);
					}
				}) //
				.setPositiveButton(R.string.t_Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAndClose();
					}
				}) //
				.show();
		}
	}

	/**
	 * A new file with content goes to save-as and, if saved, re-enters closeCurrentTabConfirmed,
	 * which removes the tab if it now reports saved and otherwise asks again. A file that already
	 * exists is closed if saved and otherwise needs overwrite confirmation. An empty tab instead
	 * offers to close without saving or, for a saved file, to reopen the saved copy.
	 */
	private void saveAndClose() {
		D.w("tab.hasContent()=" + tab.hasContent());
		if (tab.hasContent()) {
			D.w("tab.isUnsavedNewFile=" + tab.isUnsavedNewFile());
			if (tab.isUnsavedNewFile()) {
		showSaveAsNew(new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean saved) {
				D.w("saved=" + saved);
				if (saved)
					closeCurrentTabConfirmed();
			}
		});
			} else {
		D.w("tab.isSaved()=" + tab.isSaved());
		if (tab.isSaved())
			closeCurrentTabConfirmed();
		else
			showConfirmOverwriteToSaveAndClose();
			}
		} else {
	if (tab.isUnsavedNewFile())
		DialogConfirm.show(this, "Warning", "Your new document is empty. Do you want to close without saving instead?", new Runnable() {
			@Override
			public void run() {
				removeTab(tab);
			}
		});
	else
		DialogConfirm.show(this, "Warning", "Your document is empty and, if you save, you will lose your saved data.", "Re-open saved", "Close without saving", new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean success) {
				if (success)
					tab.promptToRevertToSaved();
				else
					removeTab(tab);
			}
		});
		}
	}

	protected void showConfirmOverwriteToSaveAndClose() {
		// Cancel does nothing, and a failed save leaves the tab open.
		DialogConfirm.show(this, null, "Opened file will be overwritten.", "Save & close", "Cancel", new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean success) {
				if (success) {
					boolean saved = tab.save();
					D.w("saved=" + saved);
					if (saved)
						closeCurrentTabConfirmed();
				}
			}
		});
	}

	public void showSaveAsNew(final LIS.OnFinishedListener onFinishedListener) {
		// The tab name is offered as the suggested file title.
		startSaveAsActivity(tab.name, onFinishedListener);
	}

	public void startSaveAsActivity(String initialPath, final LIS.OnFinishedListener onFinishedListener) {
		try {
			// Opens the document creator for any MIME type. Because the listener is stored only
			// after the launch succeeds, an ActivityNotFoundException calls it directly with
			// false.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_TITLE, initialPath);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CODE_SAVE_AS_FILE);
			onSaveAsFinishedListener = onFinishedListener;

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			showMessage("Picking file to save not supported on this device");
			if (onFinishedListener != null)
				onFinishedListener.onFinished(false);
		}
	}

	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		D.w("requestCode=" + requestCode);
		D.w("intent=" + data);
		// Only save-as results are handled here, and others go to super. A missing Uri throws into
		// handleException, so the listener is not called and the call falls through to super.
		if (requestCode == REQUEST_CODE_SAVE_AS_FILE)
			try {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = data.getData();
					D.w("uri=" + uri);
					if (uri == null)
						throw new Error("Invalid uri=" + uri);
					// The Uri is set before the main bar and title are refreshed and before the
					// save, so all of them see the new document.
					tab.setUri(this, uri);
					D.w(">tab.getUri()=" + tab.getUri());
					((TabbedBaseApplication<?, ?>) app)._updateMainActionBar();
					updateTitle();
					boolean success = tab.save();
					if (onSaveAsFinishedListener != null)
						onSaveAsFinishedListener.onFinished(success);
				} else {
					showMessage("Save as file canceled");
					if (onSaveAsFinishedListener != null)
						onSaveAsFinishedListener.onFinished(false);
				}
				return true;
			} catch (final Throwable e) {
				handleException(e, false);
			}

		return super.processActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This activity has no FABs and no drawer, and it counts as a main app activity.
	 */
	@Override
	public boolean hasFABs() {
		return false;
	}
	@Override
	protected boolean hasDrawer() {
		return false;
	}

	@Override
	public boolean isMainAppActivity() {
		return true;
	}
}
