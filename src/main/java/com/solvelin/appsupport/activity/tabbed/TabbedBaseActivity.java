package com.solvelin.appsupport.activity.tabbed;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.google.android.material.tabs.TabLayout;
import net.jodah.typetools.TypeResolver;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class TabbedBaseActivity<
		APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>>,
		T extends TabbedBaseActivityTab,
		AS extends TabbedBaseActivityState>
		extends BaseActivity<APP, AS> {

	public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";
	public static int nextTabAnonymousNameId = 1;

	public TabLayout tabsLayout;
	/** container for the view of the currently selected tab */
	protected ViewGroup tabsContentsHolder;
	public TabbedBaseAdapter<T> tabbedBaseAdapter;

	/** can be extended in subclasses to handle not-tabs-specific actions */
	@Override
	public void onDrawerItemSelected(int id) {
		try {
			if (id == R.id.actionNewTab) {
				// Icons alternate by tab count: an even count (0, 2, …) gets the edit icon, an odd
				// count the save icon.
				addTab(createTab(null, getTabs().size() % 2 == 0 ? R.drawable.baseline_edit_24 : R.drawable.baseline_save_24));
			}
		}
		catch (Resources.NotFoundException e) {
			logNonFatalException(e);
			showMessage("Error opening new tab");
		}
		super.onDrawerItemSelected(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		updateTabMenu();
		return ret;
	}

	/** auto-persists the state of all tabs */
	@Override
	public void onPersistState() {
		synchronized (getTabs()) {
			for (final T tab : getTabs())
				runHandled(new Runnable() {
					@Override
					public void run() {
						tab.onPersistState();
					}
				});
		}
		super.onPersistState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** no default tab is added here; when no tabs were restored, the persisted files are deleted */
	@Override
	protected void initState(final Bundle savedInstanceState, final Intent args) {
		super.initState(savedInstanceState, args);
		// An empty tab list right after the state is restored is treated as "no state file found".
		final boolean noStateFileFound = getTabs().size() == 0;
		if (noStateFileFound) {
			// no tabs found - abort autopersist
			AutoPersistable.deleteAllPersistFiles(app);
		}
	}

	public ArrayList<T> getTabs() {
		TabbedBaseApplicationState<T>
				state;
		try {
			// If reading the state fails, the state file is deleted and the tabs are cleared, so
			// the next launch does not hit the same failure. An exception from the second
			// getState() below is not caught.
			state = ((TabbedBaseApplication<TabbedBaseApplicationState<T>>) app).getState();
		}
		catch (Throwable e) {
			if (e instanceof ClassCastException) {
				D.e("ERROR maybe you have not set correct Application in Activity, or the same State class, or you changed the State and the previous saved state was read");
			}
			logNonFatalException(e);
			// try to recover by DELETING persisted state
			// if failed to get State from persistent storage - we need to delete - else the app won't be able to start and user will be forced to reinstall
			File stateFile = ((TabbedBaseApplication) app).getStateFile();
			if (stateFile.exists()) {
				D.w("Deleting stateFile=" + stateFile);
				stateFile.delete();
			}
			// clear tabs manually
			clearTabsSafe();
			state = ((TabbedBaseApplication<TabbedBaseApplicationState<T>>) app).getState();  // regain state
		}
		return state.getTabs();
	}

	public T getSelectedTab() {
		TabbedBaseApplication<TabbedBaseApplicationState<T>>
				application = (TabbedBaseApplication<TabbedBaseApplicationState<T>>) app;
		TabbedBaseApplicationState<T>
				state = application.getState();
		return state.getSelectedTab();
	}

	/** creates a tab of the class given as T by the subclass */
	private T createTab(final String name, final int iconId) {
		try {
			final String tabName = name != null ?
					name :
					TAB_ANONYMOUS_NAME_PREFIX + (nextTabAnonymousNameId++);
			// Index 1 of TabbedBaseActivity's type arguments is T (APP is 0, AS is 2), so the tab
			// class comes from the subclass declaration. It must have a public (String, int)
			// constructor, or a RuntimeException is thrown.
			final Class<? extends T> dc = (Class<? extends T>) TypeResolver.resolveRawArguments(TabbedBaseActivity.class, getClass())[1];
			D.e("## tabClass=" + dc);
			Constructor<? extends T> dcon = dc.getConstructor(String.class, Integer.TYPE);
			T tab = dcon.newInstance(tabName, iconId);
			return tab;
		}
		catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/** add new tab and select it as current
	 * note - no need to call this method in case of recovering previous tabs - they are set up in the state by themselves */
	public void addTab(T tab) {
		addTab(-1, tab);
	}
	/** add new tab and select it as current
	 * note - no need to call this method in case of recovering previous tabs - they are set up in the state by themselves */
	public void addTab(int position, T tab) {
		synchronized (getTabs()) {
			// -1 appends at the end. Any other position must be within 0..size, or ArrayList.add
			// throws.
			if (position > -1)
				getTabs().add(position, tab);
			else
				getTabs().add(tab);
		}
		tab.addContentView(this, tabsContentsHolder);
		registerOnBackPressedWhenAddingTab();
		selectTab(tab);
	}

	public void registerOnBackPressedWhenAddingTab() {
		registerOnBackPressed();
	}

	public boolean removeTab(T tab) {
		ArrayList<T> tabs = getTabs();
		synchronized (tabs) {
			int tabIndex = tabs.indexOf(tab);
			if (tabIndex < 0) {
				A.sendNonFatalException("TabbedBaseActivity.removeTab() not in tabs, tab=" + tab + ", tabs.size=" + tabs.size());
				return false;
			}
			tabs.remove(tab);
			// The state still holds the removed tab as selected here, because selectTab has not
			// run yet.
			if (tab == getSelectedTab()) {
				int li = tabs.size() - 1;
				if (li < 0) {
					selectTab(null);
				}
				else {
					// Clamp to the new last index. With 3 tabs, removing index 2 gives li=1 and
					// selects index 1. Removing index 0 selects the tab that moved into index 0.
					tabIndex = tabIndex >= li ? li : tabIndex;
					T st = tabs.get(tabIndex);
					try {
						selectTab(st);
					}
					catch (Throwable t) {
						A.sendNonFatalException(t);
						showMessage("Error selecting tab '" + st.name + "' on index=" + tabIndex);
						selectTab(null);
					}
				}
			}
		}
		tab.destroy();

		// The tabs list was read before the removal, so its size already excludes the removed tab.
		if (tabs.size() == 0) {
			unregisterOnBackPressedWhenAllTabsRemoved();
			_updateActionBarAsync();
			// no tabs left -> delete the app persisted state
			AutoPersistable.deleteAllPersistFiles(app);
		}
		// State is persisted after every removal, even right after the persist files were deleted.
		onPersistState();

		return true;
	}

	/** can be overridden in subclasses */
	public void unregisterOnBackPressedWhenAllTabsRemoved() {
		unregisterOnBackPressed();
	}


	/** makes the given tab (or none) the selected one and updates the views */
	public void selectTab(T tab) {
		((TabbedBaseApplicationState) ((TabbedBaseApplication) app).getState()).setSelectedTab(tab);
		_updateTabsVisibility();

		// Flag set by recoverTabs. It is cleared before adding, so the content view is added only
		// once.
		if (tab != null && tab.pendingAddContentView) {
			// content view of a recovered tab is added when first selected
			tab.pendingAddContentView = false;
			tab.addContentView(this, tabsContentsHolder);
		}

		_updateActionBarAsync();
		if (tab != null) {
			tab.onSelected();
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			T tab = getSelectedTab();
			if (tab != null)
				tab.callOnResumeIfNotJustCalled();
		}
		catch (Throwable e) {
			logNonFatalException(e);
			// recover by closing the tabs
			clearTabsSafe();
		}
	}

	/** only the selected tab is visible */
	protected void _updateTabsVisibility() {
		synchronized (getTabs()) {
			for (final T tab : getTabs()) {
				tab.setVisible(tab == getSelectedTab());
			}
		}
	}

	protected void _updateActionBarAsync() {
		// update on the UI thread
		AH.runOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				updateTabs();

				synchronized (getTabs()) {
					int index = getTabs().indexOf(getSelectedTab());
					if (index != -1) {
						TabLayout.Tab tabItem = tabsLayout.getTabAt(index);
						if (tabItem != null) {
							// Suppress the click listener while selecting in code, so onSelect
							// does not call selectTab again.
							tabbedBaseAdapter.dontRunOnTabClicked();
							tabItem.select();
							tabbedBaseAdapter.runOnTabClicked();
						}
					}
				}
				updateTabMenu();
			}
		});
	}

	/** update all tabs by notifying their TabbedBaseAdapter */
	public void updateTabs() {
		tabbedBaseAdapter.notifyDataSetChanged();
	}

	protected void updateTabMenu() {
		// the menu may not be created yet
		if (optionsMenu != null) {
			final ArrayList<T> tabs = getTabs();

			// The close item is inflated once, when the first tab exists. It is removed again when
			// the last tab is gone.
			if (optionsMenu.findItem(R.id.actionClose) == null) {
				// no close yet
				if (tabs.size() > 0) {
					// add close menu item
					MenuInflater inflater = getMenuInflater();
					D.w("menuInflater=" + inflater);
					inflater.inflate(R.menu.menu_document, optionsMenu);

					MenuItem close = optionsMenu.findItem(R.id.actionClose);
					close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							T st = getSelectedTab();
							if (st != null)
								removeTab(st);
							else
								A.sendNonFatalException("close clicked without selected tab, tabs=" + tabs);
							// Returning false leaves the click unconsumed, so the normal menu
							// dispatch still runs after removeTab.
							return false;
						}
					});
				}
			}
			else {
				// has close
				if (tabs.size() == 0) {
					// remove close
					optionsMenu.removeItem(R.id.actionClose);
				}
			}
		}
	}

	@Override
	protected void initTabLayout() {
		super.initTabLayout();
		tabsLayout = BAH.insertTabLayout(this);
		initTabAdapter();
	}

	public void initTabAdapter() {
		tabbedBaseAdapter = createTabAdapter();
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// inflate in a temporary ViewGroup, then move its children into rootLayout
		ViewGroup tempVG = (ViewGroup) getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
		// Always take child 0: removing it shifts the rest down. A view can have only one parent,
		// so it is removed from tempVG before it is added to rootLayout.
		while (tempVG.getChildCount() > 0) {
			View child = tempVG.getChildAt(0);
			tempVG.removeView(child);
			rootLayout.addView(child);
		}

		tabsContentsHolder = (ViewGroup) findViewById(R.id.tabsHolder);
		if (getTabs().size() > 0) {
			((TabbedBaseApplication<?>) app).recoverTabsSafe(this, ((TabbedBaseApplication<?>) app).promptToAutoRecoverTabs);
		}
	}

	@Override
	public void recoverTabs() {
		super.recoverTabs();
		// recovered tabs are already in the state - their content views are added when selected
		registerOnBackPressedWhenAddingTab();
		for (T tab : getTabs()) {
			// Recovered tabs are already in the state and get their content views when selected.
			// Only the selected tab's view is added now.
			tab.pendingAddContentView = true;
		}
		selectTab(getSelectedTab());
	}

	@Override
	public void onTabsReset() {
		super.onTabsReset();
		updateTabMenu();
	}

	protected TabbedBaseAdapter<T> createTabAdapter() {
		return new TabbedBaseAdapter<T>(getTabs(), hideSingleTab(), TabbedBaseActivity.this
				, new TabbedBaseAdapter.OnSelectListener() {
			@Override
			public void onSelect(int position) {
				T st;
				ArrayList<T> tabList = getTabs();
				synchronized (tabList) {
					// The position can exceed the current list size. In that case nothing is
					// selected.
					st = position < tabList.size() ? tabList.get(position) : null;
				}
				if (st != null) {
					selectTab(st);
				}
			}
		});
	}

	@Override
	public boolean isMainAppActivity() {
		return true;
	}

	/** if only 1 tab is open - show its name as actionbar title */
	@Override
	public void updateTitle() {
		String titleToShow;
		if (hideSingleTab()) {
			int size = getTabs().size();
			// More than one tab shows the activity title. Exactly one tab shows its name when
			// allowed. Otherwise the activity title is used.
			titleToShow = size > 1 ? getActionbarTitle()
					: size > 0 && canShowSingleTabTitleInActionbar() ? getTabs().get(0).name : getActionbarTitle();
		}
		else {
			titleToShow = getActionbarTitle();
		}
		// no title in landscape when multiple tabs are open
		titleToShow = AH.isLandscapeOrientation(this) && getTabs().size() > 1 ? null : titleToShow;
		menuToolbar.setTitle(titleToShow);
	}

	@Override
	public void applySettings(boolean force) {
		super.applySettings(force);
		T st = getSelectedTab();
		if (st != null) {
			st.applySettings();
		}
	}

	/** closes all tabs and notifies the user; errors are logged, not thrown */
	public void clearTabsSafe() {
		try {
			AutoPersistable.deleteAllPersistFiles(app);
			// clear tabs manually
			clearTabsIfInitialized();
			// notify the user
			showActionMessage("Documents were closed due to error. Please open file again.", "OK", null);
		}
		catch (Throwable e) {
			logNonFatalException(e);
			showActionMessage("Error. We recommend you close and re-open all opened documents.", "OK", null);
		}
	}

	private void clearTabsIfInitialized() {
		// The state may not exist yet. In that case nothing is cleared.
		TabbedBaseApplicationState state = (TabbedBaseApplicationState) ((TabbedBaseApplication) app).getStateIfAny();
		if (state != null) {
			ArrayList tabs = state.getTabs();
			if (tabs != null) {
				tabs.clear();
			}
			state.setSelectedTab(null);
		}
	}

	/** by default we hide the single tab, since we show the item title in actionbar */
	protected boolean hideSingleTab() {
		return true;
	}

	public boolean tabsOnTop() {
		return false;
	}
}
