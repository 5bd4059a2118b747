/*
 * Wraps one Android MenuItem placed in a toolbar submenu, keeping its label, icon, tint,
 * visibility and listeners until the item exists. Callers bind context, toolbar and parent with
 * onBeforeAddToSubMenu, build the item with addToSubMenu, and then apply visibility and listeners
 * with onAddedToSubMenu, which needs menuItem to be built already. Subclasses override the
 * protected hooks for the icon, the click handling and the stored db value, and setMenuActionView
 * lets an item expand into a custom view inside the toolbar.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.DH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class ButtonMenu
{
    public int labelRes;
    public String label;
    @ColorInt protected int tint;
    protected int iconRes;
    protected MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    protected OnMenuItemCreatedListener onMenuItemCreatedListener;

    /** visibility applied to the menu item */
    protected boolean isVisible = true;

    /** auto-tint the icon */
    public static final int AUTO_TINT = 0;

    // runtime
    protected MenuItem menuItem;
    protected Menu parent;
    protected MenuToolbar toolbar;
    /**
     * Counter shared by all instances and starting at 1. Each constructor call takes the next
     * value, so every item created in the process gets its own id.
     */
    protected static int UNIQUE_ID = 1;
    protected int menuItemId;
    protected int topMenuItemId;
    protected Context context;
    String dbName;
    protected View actionView;
    boolean expanded = false;
    MenuItemCompat.OnActionExpandListener onActionExpandListener;

    private ButtonMenu(int labelRes, String label, int icon, MenuItem.OnMenuItemClickListener menuListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    {
        // For example, the third ButtonMenu created gets id 3. buildMenuItem passes this id to
        // Menu.add, and CheckMenu compares it with topMenuItemId.
        menuItemId = UNIQUE_ID++;
        this.labelRes = labelRes;
        this.label = label;
        this.iconRes = icon;
        this.onMenuItemClickListener = menuListener;
        this.onMenuItemCreatedListener = onMenuItemCreatedListener;
    }

    public ButtonMenu(String label, int icon, MenuItem.OnMenuItemClickListener menuListener)
    { this(label, icon, menuListener, null); }

    public ButtonMenu(String label, int icon, MenuItem.OnMenuItemClickListener menuListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    { this(0, label, icon, menuListener, onMenuItemCreatedListener); }

    public ButtonMenu(int labelRes, int icon, MenuItem.OnMenuItemClickListener menuListener, OnMenuItemCreatedListener onMenuItemCreatedListener)
    { this(labelRes, null, icon, menuListener, onMenuItemCreatedListener); }

    /**
     * Returns null when iconRes is 0 or negative. A tint equal to AUTO_TINT (0) tints from the
     * theme attribute attrId, and any other value is used as an explicit color, so transparent
     * black is handled as auto.
     */
    public static Drawable getMenuItemIcon(Context context, @DrawableRes int iconRes, @ColorInt int tint, @AttrRes int attrId)
    {
        if(iconRes > 0)
        {
            // create a new drawable only if using a tint
            if(tint != AUTO_TINT)
            {
                // user defined tint
                return DH.getTintedDrawable(context, iconRes, tint);
            }
            else
            {
                // AUTO-TINTED
                return DH.getAttrTintedDrawable(context, iconRes, attrId);
            }
        }

        return null;
    }

    protected @AttrRes int getTintAttr() { return R.attr.drawableTintMenuDropdown; }

    /**
     * Ignores the builder, the toolbar and the first menu argument, and adds the item straight
     * into subMenu.
     */
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, final Menu menuNull, final MenuToolbar toolbar, int topMenuItemId, Menu subMenu)
    { addMenuItem(context, subMenu, iconRes); }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener l) { onMenuItemClickListener = l; }

    public void onBeforeAddToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu menuItem)
    {
        // A null context stops here with an Error, before any item is built.
        if(context == null) throw new Error("Invalid context=" + context);
        this.context = context;
        this.toolbar = toolbar;
        this.topMenuItemId = topMenuItemId;
        this.parent = menuItem;
    }

    public void onAddedToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu menu)
    {
        // refresh visibility
        menuItem.setVisible(isVisible);
        // Listeners are attached only once the item exists. The created callback receives
        // actionView, which stays null unless setMenuActionView has run.
        setOnMenuItemClickListener(context, topMenuItemId);
        if(onMenuItemCreatedListener != null)
            onMenuItemCreatedListener.onMenuItemCreated(menuItem, actionView);
    }

    /**
     * The base version only forwards a stored listener, and context and topMenuItemId go unused.
     * Subclasses override it to install their own click handling.
     */
    protected void setOnMenuItemClickListener(Context context, int topMenuItemId)
    {
        if(onMenuItemClickListener != null)
            menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    protected void addMenuItem(Context context, Menu menuItem, int iconRes)
    {
        this.menuItem = buildMenuItem(menuItem);
        // Every item added this way asks to always be shown as an action.
        MenuItemCompat.setShowAsAction(this.menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The iconRes argument is not read here. The icon comes from the field through the
        // overridable setMenuItemIcon(Context).
        setMenuItemIcon(context);
    }

    protected Drawable getMenuItemIcon(Context context)
    {
        return getMenuItemIcon(context, iconRes, tint, getTintAttr());
    }

    protected void setMenuItemIcon(Context context)
    {
        // The base version sets the icon resource directly by id.
        setMenuItemIcon(iconRes);
    }

    protected void setMenuItemIcon(Drawable drawable)
    {
        if(drawable != null)
            menuItem.setIcon(drawable);
    }

    protected void setMenuItemIcon(int icon)
    {
        // An id of 0 means no icon and leaves the item's current icon unchanged.
        if(icon != 0)
            menuItem.setIcon(icon);
    }

    protected MenuItem buildMenuItem(Menu menuItem)
    {
        // A non-null label string takes precedence over labelRes, the same rule getLabel follows.
        if(label != null)
            return menuItem.add(Menu.NONE, this.menuItemId, Menu.NONE, label);
        return menuItem.add(Menu.NONE, this.menuItemId, Menu.NONE, labelRes);
    }

    public String getLabel(Context context)
    {
        if(label != null) return label;
        // With label null and labelRes 0, getString throws Resources.NotFoundException.
        return context.getString(labelRes);
    }

    /** Inflates the action view layout and attaches it as an expandable action view */
    protected void
    setMenuActionView(Context context, final MenuBuilder menuBuilder, final Menu menuItems, MenuItem menu, @LayoutRes int layoutRes)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the view can be added to the toolbar when the item expands.
        View actionView = inflater.inflate(layoutRes, null);
        setMenuActionView(menuBuilder, menu, actionView);
    }

    /** Expandable action view: on click, hides the other items and shows the action view in the toolbar */
    protected void
    setMenuActionView(final MenuBuilder menuBuilder, MenuItem menu, View actionView)
    {
        // Expanding hides every sibling in menuBuilder.subitems and adds this item's actionView to
        // the toolbar. Collapsing gives each sibling back its own isVisible flag and removes the
        // view, so items hidden through setVisible stay hidden.
        onActionExpandListener = new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                D.w();
                for(ButtonMenu bm : menuBuilder.subitems)
                    bm.menuItem.setVisible(false);
                menuBuilder.toolbar.addView(ButtonMenu.this.actionView);
                menuBuilder.toolbar.setActionBackIconVisibility(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                D.w();
                for(ButtonMenu bm : menuBuilder.subitems)
                    bm.menuItem.setVisible(bm.isVisible);
                menuBuilder.toolbar.removeView(ButtonMenu.this.actionView);
                menuBuilder.toolbar.setActionBackIconVisibility(false);
                return true;
            }
        };

        // Attached to the menuItem field, not the menu argument. A later
        // setOnMenuItemClickListener call with a non-null onMenuItemClickListener replaces this
        // handler.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                expanded = true;
                onActionExpandListener.onMenuItemActionExpand(menuItem);
                // Stores the listener on the toolbar so the collapse steps can be reached from
                // there.
                menuBuilder.toolbar.onActionExpandListener = onActionExpandListener;
                return true;
            }
        });

        // The layout must contain a TextView with id menu_action_text, which receives the menu
        // item's title.
        TextView actionText = (TextView)actionView.findViewById(R.id.menu_action_text);
        actionText.setText(menu.getTitle());
        // The expand and collapse handlers read actionView from the field when they run, so it
        // must be set before the first click.
        this.actionView = actionView;
    }

    public void setVisible(boolean visible)
    {
        // The flag is kept even before the item exists, and onAddedToSubMenu applies it once the
        // item is created.
        this.isVisible = visible;
        if(menuItem != null)
            menuItem.setVisible(visible);
    }

    public void setActivity(Context context) { this.context = context; }
    /**
     * Defaults for items with no stored value. CheckMenu and ColorMenu override getDbValue and
     * setDbValue.
     */
    protected boolean hasDbSubItems() { return false; }
    protected String getDbValue() { return null; }
    protected void setDbValue(String value) {}
    /**
     * Requires the bound context to be a BaseActivity; any other context makes the cast throw
     * ClassCastException.
     */
    void showMessage(String msg)
    { ((BaseActivity)getContext()).showMessage(msg, true); }
    protected Context getContext() { return context; }

    public View getView() { return null; }

    public interface OnMenuItemCreatedListener
    { public void onMenuItemCreated(MenuItem menuItem, View view); }

    ArrayList<? extends ButtonMenu> getDbSubItems() { return null; }
}
