/*
 * Builds the main screen of a tabbed document app: a header listing open tabs, inserted into the
 * app bar, a "Last opened" file list with an optional faded splash icon shown when that list is
 * empty, and a toolbar with logo and title. The tab list and recent-file list live on the
 * application object, so after changing them callers must call updateTabs or updateLastOpenedList
 * to refresh the adapters. Files are opened through the system document picker under request code
 * 1, and the result is handed to the application. Recent entries can be renamed, hidden or deleted
 * from a per-item menu. The activity registers itself as app.mainActivity while its settings are
 * initialized.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.adapter.LastOpenedArrayAdapter;
import com.solvelin.appsupport.components.TasksAdapter;
import com.solvelin.appsupport.data.LastOpenedItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.appbar.AppBarLayout;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

/**
 * APP must be an application whose state holds tabs of type T, so getTabs here and app.getTabs
 * return the same typed list.
 */
public abstract class TabbedBaseMainActivity<APP extends TabbedBaseApplication<? extends TabbedBaseApplicationState<T>, T>,
        T extends TabbedBaseActivityTab,
        AS extends TabbedBaseActivityState> extends BaseActivity<APP, AS> {

    /**
     * Filled by tabbedBaseAdapter once initTabAdapter binds the two. It stays null until
     * initTabLayout creates it.
     */
    protected com.solvelin.appsupport.components.ListView<View> tabsListView;
    /**
     * Wraps the application's live tab list, not a copy. onTabsReset replaces it with a new
     * instance.
     */
    public TasksAdapter<T> tabbedBaseAdapter;
    TextView tabsTextView;
    LastOpenedArrayAdapter lastOpenedAdapter;
    /**
     * Stays null when hasLastOpenedSplash returns false, which is why updateLastOpenedList
     * null-checks it.
     */
    LinearLayout lastOpenedImageView;

    TextView lastOpenedTextView;
    ListView lastOpenedListView;

    @Override
    protected void initSettings() {
        // Assigned before super.initSettings runs, so the application already refers to this
        // activity during the base initialization.
        app.mainActivity = this;
        D.w("app.mainActivity=" + app.mainActivity);

        super.initSettings();
    }

    @Override
    public void onDrawerItemSelected(int actionId) {
        // A Resources.NotFoundException from either action is swallowed.
        // super.onDrawerItemSelected still runs for every id, including the two handled here.
        try {
            if (actionId == R.id.actionNew)
                app.openNewTabInOwnWindow();
            if (actionId == R.id.actionOpen)
                startFilePickerToOpenFile();
        } catch (Resources.NotFoundException ex) {
        }
        super.onDrawerItemSelected(actionId);
    }

    public void startFilePickerToOpenFile() {
        D.w();
        // The flag is raised before the picker covers this activity.
        app.wasJustMovedToForeground = true;
        D.w("app.wasJustMovedToForeground=" + app.wasJustMovedToForeground);
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as streams.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent1 = Intent.createChooser(intent, "Choose text file");
        // Request code 1 is the only code matched in processActivityResult.
        startActivityForResult(intent1, 1);
    }

    @Override
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        D.w("requestCode=" + requestCode);
        // Any failure inside this branch goes to handleException and then falls through to super,
        // because the return true is skipped.
        if (requestCode == 1) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    D.w("uri=" + uri);
                    // A null URI on RESULT_OK is turned into an Error so it takes the same
                    // handleException path as other failures.
                    if (uri == null)
                        throw new Error("Invalid uri=" + uri);
                    app.openFileInNewOrExistingWindow(this, uri);
                } else {
                    showMessage("Open file canceled");
                }
                // Returns true for both a chosen file and a cancellation.
                return true;
            } catch (Throwable ex) {
                handleException(ex, false);
            }
        }
        return super.processActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // updateTabMenu runs after the base menu creation and inflates menu_main only if the menu
        // is still empty.
        boolean res = super.onCreateOptionsMenu(menu);
        updateTabMenu();
        return res;
    }

    @Override
    public void onPersistState() {

        // Iterates over a copy taken while holding the tab list's lock. Each tab's onPersistState
        // goes through its own runHandled call.
        synchronized (getTabs()) {
            for (final TabbedBaseActivityTab tab : new ArrayList<TabbedBaseActivityTab>(getTabs()))
                runHandled(new Runnable() { @Override public void run() { tab.onPersistState(); } });
        }

        // Tabs are persisted before the activity's own state.
        super.onPersistState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initState(Bundle state, Intent intent) {
        super.initState(state, intent);
        // When no tabs were restored, the persisted files are cleared through
        // AutoPersistable.deleteAllPersistFiles.
        if (getTabs().isEmpty())
            AutoPersistable.deleteAllPersistFiles(app);
    }

    public ArrayList<T> getTabs() {
        return app.getTabs();
    }

    public void selectTab(T tab) {
        app.focusOrStartTabTaskActivity(this, tab);
    }

    @Override
    protected void onResume() {
        D.w();

        try {

            // If super.onResume throws, the exception is logged as non-fatal and the tabs are
            // cleared through clearTabsSafe instead of the error propagating.
            super.onResume();
        } catch (Throwable ex) {
            logNonFatalException(ex);
            app.clearTabsSafe(this);
        }
    }

    protected void _updateActionBarAsync() {
        D.w();
        // Posting to the UI thread lets this be called from any thread, for example from
        // onTabsReady.
        AH.runOnUiThread(this, new Runnable() { @Override public void run() { TabbedBaseMainActivity.this.updateTabs(); } });
    }

    public void updateTabs() {
        D.w("app.getTabs().size()=" + app.getTabs().size());
        // Both views are null-checked because updateTabs can run before initTabLayout has created
        // them.
        if (tabbedBaseAdapter != null)
            tabbedBaseAdapter.notifyDataSetChanged();
        if (tabsTextView != null) {
            // The header reads "Open" only while at least one tab exists; otherwise it is blank.
            if (app.getTabs().isEmpty())
                tabsTextView.setText("");
            else
                tabsTextView.setText("Open");
        }
    }

    protected void initMenu() {
    }

    protected void updateTabMenu() {
        D.w();
        if (optionsMenu != null) {
            // Inflates only into an empty menu, so repeated calls from onCreateOptionsMenu and
            // onTabsReset do not duplicate items. initMenu is the hook that runs right after
            // inflation.
            if (optionsMenu.size() == 0) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_main, optionsMenu);
                initMenu();
            }
        }
    }

    @Override
    protected void initTabLayout() {
        D.w();
        super.initTabLayout();

        ViewGroup topToolbarContainer = findViewById(R.id.top_container);
        // The header is built only inside an AppBarLayout; any other container raises an Error.
        if (!(topToolbarContainer instanceof AppBarLayout))
            throw new Error("Not AppBarLayout: topToolbarContainer=" + topToolbarContainer);

        // linearlayout with textview and listview
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(DIM.px(16), DIM.px(16), 0, DIM.px(8));
        ll.setOrientation(LinearLayout.VERTICAL);
        // The minimum height is passed to DIM.px as 56 + 45, that is 101.
        ll.setMinimumHeight(DIM.px(56 + 45));

        tabsTextView = new TextView(this);
        tabsTextView.setText("Open");
        tabsTextView.setPadding(0, 0, 0, DIM.px(8));
        ll.addView(tabsTextView);

        tabsListView = new com.solvelin.appsupport.components.ListView(this);
        ll.addView(tabsListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Using the current child count as the index appends the header after everything already
        // in the app bar.
        int index = topToolbarContainer.getChildCount();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = DIM.px(16);
        layoutParams.bottomMargin = DIM.px(16);
        topToolbarContainer.addView(ll, index, layoutParams);

        // Must run after tabsListView exists, since the adapter is bound to it.
        initTabAdapter();
    }

    public void initTabAdapter() {
        D.w();
        // The adapter's selection index is mapped back to a tab by onTabSelected, which rechecks
        // the bounds.
        tabbedBaseAdapter = new TasksAdapter<T>(this, getTabs(), new TasksAdapter.OnSelectListener() { @Override public void onSelect(int taskIndex) {
            D.w("position=" + taskIndex);
            TabbedBaseMainActivity.this.onTabSelected(taskIndex);
        } });
        tabbedBaseAdapter.setListView(tabsListView);
        D.w("tabbedBaseAdapter=" + tabbedBaseAdapter);
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        // The adapter is built over app.lastOpenedItems, so list positions index directly into
        // that list.
        lastOpenedAdapter = new LastOpenedArrayAdapter(this, app.lastOpenedItems);
        lastOpenedAdapter.setOnMenuClickListener(new LastOpenedArrayAdapter.OnMenuClickListener() {
            @Override
            public boolean onMenuClick(int filePosition, int menuItemId) {
                // filePosition indexes app.lastOpenedItems. Returning true marks the menu click as
                // consumed.
                LastOpenedItem fileItem = app.lastOpenedItems.get(filePosition);
                onLastOpenedMenuClick(fileItem, menuItemId);
                return true;
            }
        });

        lastOpenedTextView = new TextView(this);
        lastOpenedTextView.setText("Last opened");
        lastOpenedTextView.setPadding(DIM.px(16), DIM.px(16), 0, 0);
        rootLayout.addView(lastOpenedTextView);

        lastOpenedListView = new ListView(this);
        lastOpenedListView.setDivider(null);
        lastOpenedListView.setAdapter(lastOpenedAdapter);
        // A zero height with weight 1 makes the list fill the space left in rootLayout. The splash
        // uses the same params, and updateLastOpenedList shows only one of the two at a time, with
        // the other set to GONE.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp2.weight = 1;
        rootLayout.addView(lastOpenedListView, lp2);

        lastOpenedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LastOpenedItem fileItem = app.lastOpenedItems.get(position);
                D.w("fileItem=" + fileItem);
                openLastOpenedItem(fileItem);
            }
        });

        if (hasLastOpenedSplash()) {

            lastOpenedImageView = new LinearLayout(this);
            lastOpenedImageView.setGravity(Gravity.CENTER);
            // Starts hidden; updateLastOpenedList decides its visibility.
            lastOpenedImageView.setVisibility(View.GONE);

            ImageView icon = new ImageView(this);
            icon.setImageResource(R.drawable.app_monochrome);
            // An alpha of 0.05 leaves the icon as a faint watermark.
            icon.setAlpha(.05f);

            int imgSize = DIM.px(300);
            lastOpenedImageView.addView(icon, new LinearLayout.LayoutParams(imgSize, imgSize));

            lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lp2.weight = 1;
            rootLayout.addView(lastOpenedImageView, lp2);
        }

        // Must follow creation of the text and list views, because updateLastOpenedList uses them
        // without null checks.
        updateLastOpenedList();

        // Tabs are recovered here only if consent was already given; otherwise
        // onConsentDialogClosed triggers the same recovery.
        if (app.settHasPPConsent)
            app.recoverTabsAndPromptIfNecessary(this, true);
    }

    protected void onLastOpenedMenuClick(final LastOpenedItem fileItem, int menuItemId) {
        if (menuItemId == R.id.rename) {
            // The prompt is prefilled with the base name when extensions are hidden, and with the
            // full name otherwise.
            DialogPrompt.show(this, "Rename file", app.removeFilenameExtension ? fileItem.baseName : fileItem.name, new DialogPrompt.OnConfirmListener() {
                @Override
                public boolean onConfirm(String newBaseName) {
                    D.w("newValue=" + newBaseName);
                    D.w("TabbedBaseApplication.removeFilenameExtension=" + app.removeFilenameExtension);
                    D.w("app.removeFilenameExtension=" + app.removeFilenameExtension);
                    if (app.removeFilenameExtension) {
                        D.w("fileItem.extension=" + fileItem.extension);
                        // The hidden extension is re-appended, so typing "notes" for an item with
                        // extension "txt" renames the file to "notes.txt". With a null extension,
                        // the typed name is used unchanged.
                        if (fileItem.extension != null)
                            newBaseName += "." + fileItem.extension;
                    }
                    Uri newUri = DocumentHelper.renameDocument(TabbedBaseMainActivity.this, fileItem.uri, newBaseName);
                    D.w("newUri=" + newUri);
                    // A null newUri leaves the item untouched. The prompt still closes because
                    // onConfirm returns true.
                    if (newUri != null) {
                        fileItem.set(TabbedBaseMainActivity.this, newUri);
                        // After refreshing from the new URI, a null name is treated as lost
                        // access: the entry is dropped and the user is offered the picker to
                        // reopen the file.
                        if (fileItem.name == null) {
                            app.lastOpenedItems.remove(fileItem);
                            DialogConfirm.showActionAndCancel(TabbedBaseMainActivity.this, "File was renamed, but permission was lost. Press Open to re-open the renamed file.", "Open", new Runnable() { @Override public void run() {
                                startFilePickerToOpenFile();
                            } });
                        }
                        // The list is saved and redrawn whether or not the entry was dropped.
                        app.saveLastOpenedList();
                        updateLastOpenedList();
                    }
                    return true;
                }
            });
        }
        if (menuItemId == R.id.hide) {
            // Hiding only removes the entry from the recent list; the file itself is left in
            // storage.
            app.removeFromLastOpenedList(fileItem);
            showMessage("Removed from recently opened");
        }
        if (menuItemId == R.id.delete) {
            DialogConfirm.show(this, null, "File " + fileItem.name + " will be deleted permanently from storage and its content will be forever lost!", "Delete", "Cancel", new LIS.OnFinishedListener() { @Override public void onFinished(boolean isConfirmed) {
                if (isConfirmed) {
                    // Deletion runs only after confirmation, and the entry leaves the recent list
                    // only if deleteDocument reports success.
                    boolean deleted = DocumentHelper.deleteDocument(TabbedBaseMainActivity.this, fileItem.uri);
                    if (deleted) {
                        app.removeFromLastOpenedList(fileItem);
                        showMessage("File was deleted");
                    } else {
                        showMessage("File was not deleted");
                    }
                }
            } });
        }
    }

    /**
     * Counts recent items whose base name equals the given one over a copy of the list. A null
     * name counts as 0.
     */
    private int countBaseName(String baseName) {
        if (baseName == null)
            return 0;
        int res = 0;
        for (LastOpenedItem item : new ArrayList<LastOpenedItem>(app.lastOpenedItems))
            if (item.baseName != null && item.baseName.equals(baseName))
                res++;
        return res;
    }

    /**
     * A subclass returning false skips the splash, leaving lastOpenedImageView null.
     */
    protected boolean hasLastOpenedSplash() {
        return true;
    }

    protected void openLastOpenedItem(LastOpenedItem fileItem) {
        closeDrawer();
        app.openFileInNewOrExistingWindow(this, fileItem.uri);
    }

    public void updateLastOpenedList() {
        D.w();

        // When extensions are hidden, duplicate base names get the extension appended. Items
        // "notes"/txt and "notes"/md show as "notes (txt)" and "notes (md)", while a lone "report"
        // stays "report". This costs one countBaseName pass per item.
        if (app.removeFilenameExtension)
            for (LastOpenedItem item : new ArrayList<LastOpenedItem>(app.lastOpenedItems)) {
                item.name = countBaseName(item.baseName) >= 2 ? (item.baseName + " (" + item.extension + ")") :  item.baseName;
            }

        // The adapter is notified after the names are rewritten so rows show the new labels.
        lastOpenedAdapter.notifyDataSetChanged();

        // An empty list clears the heading, hides the list and shows the splash if one exists. A
        // non-empty list does the reverse.
        if (app.lastOpenedItems.isEmpty()) {
            lastOpenedTextView.setText("");
            lastOpenedListView.setVisibility(View.GONE);
            if (lastOpenedImageView != null)
                lastOpenedImageView.setVisibility(View.VISIBLE);
        } else {
            lastOpenedTextView.setText("Last opened");
            lastOpenedListView.setVisibility(View.VISIBLE);
            if (lastOpenedImageView != null)
                 lastOpenedImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConsentDialogClosed() {
        super.onConsentDialogClosed();
        // Tab recovery deferred at startup by missing consent runs here once the dialog closes.
        app.recoverTabsAndPromptIfNecessary(this, true);
    }

    @Override
    public void onTabsReady() {
        super.onTabsReady();

        // Refreshes asynchronously, so onTabsReady may arrive off the UI thread.
        _updateActionBarAsync();
    }

    @Override
    public void onTabsReset() {
        D.w();

        super.onTabsReset();

        // Builds a fresh adapter over getTabs() bound to tabsListView, then refreshes the header
        // and, if still empty, the menu.
        initTabAdapter();
        updateTabs();
        updateTabMenu();
    }

    private void onTabSelected(int taskIndex) {

        ArrayList<T> tasks = getTabs();
        T task;
        // The bounds check is done under the list's lock. An index past the end, for example index
        // 2 after the list shrank to 2 tabs, yields null and nothing is selected.
        synchronized (tasks) {
            if (taskIndex < tasks.size())
                task = tasks.get(taskIndex);
           else
                task = null;
        }

        if (task != null)
            selectTab(task);
    }

    @Override
    public void updateTitle() {
        if (!hasToolbar())
            return;

        String title;
        // With hideSingleTab true: 0 tabs gives getActionbarTitle, 1 tab gives that tab's name if
        // canShowSingleTabTitleInActionbar allows it, and 2 or more give getActionbarTitle. Here
        // hideSingleTab returns false, so getActionbarTitle is always used.
        if (hideSingleTab()) {
            int tabsCnt = getTabs().size();
            if (tabsCnt > 1)
                title = getActionbarTitle();
            else if (tabsCnt > 0 && canShowSingleTabTitleInActionbar()) {
                T task = getTabs().get(0);
                title = task.name;
            } else {
                title = getActionbarTitle();
            }
        } else {
            title = getActionbarTitle();
        }
        // no title in landscape when several tabs are open
        String toolbarTitle = !AH.isLandscapeOrientation(this) || getTabs().size() <= 1 ? title : null;
        // Example: in portrait with 3 tabs the computed title is kept, while in landscape with 3
        // tabs null is passed.
        menuToolbar.setTitle(toolbarTitle);
    }

    @Override
    public void updateNavigationIcon() {

        // The logo and the app-name text are added as child views of menuToolbar, not set as its
        // navigation icon.
        ImageView iconView;
        iconView = new ImageView(this);
        iconView.setImageResource(R.drawable.logo);
        menuToolbar.addView(iconView);

        TextView textView = new TextView(this);
        textView.setText(R.string.t_app_title_main);
        textView.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        textView.setPadding(DIM.px(7), 0, 0, DIM.px(3));
        menuToolbar.addView(textView);

        D.w("textView.getParent()=" + textView.getParent());
    }

    @Override
    protected void addSpeedDialFABs() {
        // The speed-dial buttons repeat the drawer's New and Open actions.
        speedDialFAB.addExtendedFAB("New", R.drawable.baseline_add_24, view -> app.openNewTabInOwnWindow());
        speedDialFAB.addExtendedFAB("Open", R.drawable.baseline_edit_24, view -> startFilePickerToOpenFile());
    }

    @Override
    public String getActionbarTitle() {
        // Returns null by default, so the toolbar title stays empty unless a subclass overrides
        // this.
        return null;
    }

    protected boolean hideSingleTab() {
        // Returning false keeps updateTitle off the single-tab-name branch.
        return false;
    }
}
