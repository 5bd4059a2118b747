/*
 * Checkable menu item whose state lives in the checked field and is copied onto the MenuItem once
 * it exists, with optional separate on and off icons. A click toggles the state, may show an
 * enabled or disabled message, and then forwards to the user's click listener. Restoring from the
 * stored string forwards the same way but shows no message. The on icon is used only when this
 * item is itself the toolbar's top item.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

public class CheckMenu extends ButtonMenu
{
    int iconOnRes;
    int iconOffRes;
    boolean checked;
    boolean showNotification;
    /**
     * Button menu for checkboxes
     * @param dbName database name
     * @param label label
     * @param iconRes resource icon for both states
     * @param checked initial state
     * @param onMenuItemClickListener click listener
     * @param onMenuItemCreatedListener creation listener
     */
    public CheckMenu(String dbName, String label, int iconRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    { this(dbName, label, iconRes, iconRes, checked, false, onMenuItemClickListener, onMenuItemCreatedListener); }

    public CheckMenu(String dbName, String label, int iconRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener)
    { this(dbName, label, iconRes, iconRes, checked, false, onMenuItemClickListener, null); }

    public CheckMenu(String dbName, String label, int iconOnRes, int iconOffRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    { this(dbName, label, iconOnRes, iconOffRes, checked, false, onMenuItemClickListener, onMenuItemCreatedListener); }

    public CheckMenu(String dbName, String label, int iconOnRes, int iconOffRes, boolean checked, boolean showNotification, MenuItem.OnMenuItemClickListener onMenuItemClickListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    {
        // The initial icon is picked from the starting state, so checked=true passes iconOnRes.
        // updateIcon replaces it once the item is built.
        super(label, checked ? iconOnRes: iconOffRes, onMenuItemClickListener, onMenuItemCreatedListener);
        this.dbName = dbName;
        this.label = label;
        this.iconOnRes = iconOnRes;
        this.iconOffRes = iconOffRes;
        this.checked = checked;
        this.showNotification = showNotification;
    }

    //region DB
    @Override
    protected String getDbValue()
    { return String.valueOf(checked); }

    @Override
    protected void setDbValue(String value)
    {
        // getDbValue stores "true" or "false". Boolean.parseBoolean reads any other text, null
        // included, as false, and ignores case.
        setChecked(Boolean.parseBoolean(value));
        onChanged();
    }

    private void onChanged()
    {
        // Passes the menuItem field, which is still null if a value is restored before the item is
        // built.
        if(onMenuItemClickListener != null)
            onMenuItemClickListener.onMenuItemClick(menuItem);
    }
    //endregion

    @Override
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, final Menu menuNull, final MenuToolbar toolbar, int topMenuItemId, Menu subMenu)
    {
        // The icon argument 0 is not used. The base applies the field icon first, and updateIcon
        // in onAddedToSubMenu replaces it.
        this.addMenuItem(context, subMenu, 0);
        menuItem.setCheckable(true);
        menuItem.setChecked(checked);
    }

    @Override
    public void onAddedToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu menu)
    {
        super.onAddedToSubMenu(context, toolbar, topMenuItemId, menu);
        // Runs after super, because updateIcon needs the built item and the bound context.
        this.updateIcon(context);
    }

    // toggles the checked state on click
    @Override
    protected void setOnMenuItemClickListener(final Context context, int topMenuItemId)
    {
        // Replaces the base behavior, so the user's listener is not attached directly. It is
        // called through onChanged after the toggle.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Inverts the item's current checked flag rather than the field, and the message
                // below then reads the new value of the field.
                setChecked(context, !item.isChecked());
                if(showNotification)
                {
                    AH.showMessage(toolbar, label + " "
                            + context.getString(checked ? R.string.t_enabled : R.string.t_disabled), true);
                }
                onChanged();
                return true;
            }
        });
    }

    @Deprecated
    public void setChecked(Context context, boolean checked)
    {
        // Works like setChecked(boolean) but refreshes the icon with the given context instead of
        // the bound one.
        this.checked = checked;
        if(menuItem != null)
        {
            menuItem.setChecked(checked);
            updateIcon(context);
        }
    }

    //region Setters and getters

    public void setIcon(int icon)
    {
        // One resource serves both states. updateIcon does nothing until a context is bound and
        // the item exists.
        this.iconRes = icon;
        iconOnRes = iconRes;
        iconOffRes = iconRes;

        updateIcon(context);
    }

    protected void updateIcon(Context context)
    {
        if(menuItem == null || context == null) return;

        // An iconOnRes of 0 or less marks a text-only item and clears the icon.
        if(iconOnRes > 0)
        {
            if(checked)
            {
                // For example, when topMenuItemId equals this item's own id, the checked icon is
                // drawn through DH.getSelectedDrawable from iconOnRes. A checked item inside a
                // submenu still shows iconOffRes.
                if(topMenuItemId == menuItemId)
                {
                    Drawable selectedDrawable = DH.getSelectedDrawable(context, iconOnRes);
                    menuItem.setIcon(selectedDrawable);
                }
                else menuItem.setIcon(iconOffRes);
            }
            else menuItem.setIcon(iconOffRes);
        }
        else
            // text only
            menuItem.setIcon(null);
    }

    public boolean getChecked() { return checked; }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        if(menuItem != null)
        {
            menuItem.setChecked(checked);
            updateIcon(context);
        }
    }

    public void setShowNotification(boolean showNotification) { this.showNotification = showNotification; }

    /**
     * Reads the MenuItem, so it throws NullPointerException before the item is built. getChecked
     * reads the field instead.
     */
    public boolean isChecked() { return menuItem.isChecked(); }

    //endregion
}
