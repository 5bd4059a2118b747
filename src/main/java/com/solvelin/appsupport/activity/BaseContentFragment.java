package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;

/**
 Used for managing Fragment events and lifecycle<br/>
 */
@Deprecated
public class BaseContentFragment<APP extends BaseApplication, ACT extends ContentBaseActivity> extends Fragment implements BaseFragmentInterface {

    public APP app;
    public ACT activity;
    @Deprecated
    public Context ct;
    public boolean exiting = false; // true if we are destroying this fragment for good
    protected ViewGroup fragRootLayout;
    // is the fragment initialised; set in onInitFinished and cleared in onDestroyView
    protected boolean initialised = false;
    // just set once, on first creation
    protected boolean initialisedFirstTime = false;
    protected boolean tabsHaveIcons = true;

    public Menu optionsMenu;
    public ActionModeCompat actionModeCompat;

    public Toolbar menuToolbar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ACT) activity;
        app = (APP) activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // register options menu callbacks
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This reads fields of the activity cast in onAttach, which runs before view creation.
        menuToolbar = this.activity.menuToolbar;
        ct = this.activity;
        actionModeCompat = new ActionModeCompat(this.activity);
        createView(inflater, container);
        // This fails fast when a createView override never set fragRootLayout.
        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        if (menuToolbar != null) {
            // With a toolbar, the menu is built on the toolbar's own menu here. setHasOptionsMenu
            // also makes the framework call onCreateOptionsMenu, so optionsMenu holds whichever menu
            // came last.
            onCreateOptionsMenu(menuToolbar.getMenu(), activity.getMenuInflater());
        }
        return fragRootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        super.onActivityCreated(savedInstanceState);
    }

    /**
     called when the fragment's initialisation has finished
     */
    protected void onInitFinished() {
        // Subclasses call this once their setup is done. onDestroyView clears the flag, so it runs
        // again for each new view.
        initialised = true;

        // only first time
        if (!initialisedFirstTime)
            onInitFinishedFirstTime();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void createView(LayoutInflater inflater, ViewGroup container) {
        // The view is inflated with attachToRoot false, so the container only supplies layout
        // params and the framework attaches the returned root. Overrides of createView must set
        // fragRootLayout.
        if ((fragRootLayout = (ViewGroup)inflater.inflate(getFragmentLayoutId(), container, false)) == null)
            throw new Error();
    }

    public int getFragmentLayoutId() {
        return R.layout.fragment_basic_tab;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu == null)
            throw new Error("invalid menu="+menu);

        super.onCreateOptionsMenu(menu, inflater);
        this.optionsMenu = menu;
        if (activity.hasToolbar())
            inflateMenu();
    }

    protected void inflateMenu() {
        // Menu inflation is skipped once the fragment is detached.
        if (activity == null)
            return;
        activity.getMenuInflater().inflate(R.menu.menu_main, optionsMenu);
        MenuItem mi = optionsMenu.findItem(R.id.actionSettings);
        if (mi != null)
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.openSettings();
                    // Returning false leaves the click unconsumed, so normal menu item handling
                    // still runs.
                    return false;
                }
            });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // This is set before super so that isFinishing reports true during teardown.
        exiting = true;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        initialised = false;
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        // After detach, isFinishing returns true, getAttachedActivity throws, and
        // handleProcessError does nothing.
        activity = null;
        actionModeCompat = null;
        super.onDetach();
    }

    /**
     @return true if this fragment's activity is finishing OR if this whole fragment is finishing
     */
    public boolean isFinishing() {
        return activity == null || activity.isFinishing() || exiting;
    }

    protected void registerForDrag(View v) {
        v.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Template data for representing text in a ClipData object.

                String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
                ClipData dragData = new ClipData(activity.getLocalClassName(), mimeTypes, new ClipData.Item("Drag & Drop"));

                dragData.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));// another sample

                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder();// custom view shadow builder could be used here

                return v.startDrag(dragData,    //data to be dragged
                        shadowBuilder,   //drag shadow
                        null,            //local data about the drag and drop operation
                        0                //no needed flags
                );
            }
        });
    }

    protected void onDropDraggedText(String text) {
        // example code
        activity.showMessage("Dropped: " + text);
    }

    public void handleProcessError(Throwable err) {
        if (activity == null)
            return;
        err.printStackTrace();
        String msg = err.getMessage();
        // A blank message falls back to the class name. For example, a NullPointerException with
        // no message shows "Error: NullPointerException".
        if (msg == null || msg.length() == 0 || msg.equals("null"))
            msg = err.getClass().getSimpleName();
        activity.showMessage("Error: " + msg);
    }

    public ACT getAttachedActivity() {
        // This throws an unchecked exception instead of returning null, so callers need no null
        // check.
        if (activity == null)
            throw new ActivityDetachedRuntimeException();
        return activity;
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    public void onConsentDialogClosed() {
    }

    /**
     called when user selects an item in the drawer main menu<br/>
     @param id menu item id
     */
    @Override
    public void onDrawerItemSelected(int id) {
    }

    protected void onInitFinishedFirstTime() {
        // Overrides must call super, or the first-time hook runs again on every init.
        initialisedFirstTime = true;
    }

    public static class ActivityDetachedRuntimeException extends RuntimeException {
    }

}
