/*
 * Menu item that holds a color, draws that color as a bar under its icon, and opens a
 * ColorPopupWindow anchored to the toolbar item when clicked. Picks made in the popup go through
 * setColor to the OnColorChangedListener, and the icon is refreshed through AH.runOnUI. The stored
 * value is a hex string that is read back with Color.parseColor. An optional
 * OnShowColorPopupWindowListener supplies a bitmap for the picker's image tab through an
 * OnBitmapReadyListener callback.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;

public class ColorMenu extends ButtonMenu
{
    private int color;
    private OnColorChangedListener onColorChangedListener;
    ColorPopupWindow dlg;
    public ColorMenu(String dbName, String label, int icon, int color, boolean hasImagePanel, boolean useNumpadPopup, OnColorChangedListener onColorChangedListener)
    {
        this(dbName, label, icon, color, hasImagePanel, useNumpadPopup, onColorChangedListener, null);
    }

    public ColorMenu(String dbName, String label, int icon, int color, boolean hasImagePanel, boolean useNumpadPopup, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener)
    {
        this(dbName, label, icon, color, hasImagePanel, false, useNumpadPopup, onColorChangedListener, onShowColorPopupWindowListener);
    }

    public OnShowColorPopupWindowListener onShowColorPopupWindowListener;
    public ColorMenu(String dbName, final String label, int icon, int color, final boolean hasImagePanel, final boolean hasCanvasPicker, final boolean useNumpadPopup, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener)
    {
        // No click listener goes up to the base. The handler is assigned just below, so the base
        // setOnMenuItemClickListener attaches it when the item is added.
        super(label, icon, null, null);

        this.dbName = dbName;
        this.color = color;

        this.onColorChangedListener = onColorChangedListener;

        this.onShowColorPopupWindowListener = onShowColorPopupWindowListener;

        // Each click builds a new popup with the current color and replaces the previous dlg
        // reference.
        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                dlg = new ColorPopupWindow(context, label, ColorMenu.this.color, hasImagePanel, hasCanvasPicker, useNumpadPopup, new ColorPickerView.OnColorChangedListener()
                {
                    @Override
                    public void onColorChanged(int color, boolean autoColorChange)
                    {
                        // The popup's flag is inverted here and inverted again inside setColor, so
                        // the listener gets the popup's own value: autoColorChange=true arrives as
                        // true.
                        setColor(color, !autoColorChange);
                    }

                    // The bitmap goes to whatever popup dlg holds when it arrives, and is dropped
                    // while dlg is null.
                    @Override
                    public void onImgTabCreated()
                    {
                        // give the dlg a bitmap
                        if(ColorMenu.this.onShowColorPopupWindowListener != null)
                            ColorMenu.this.onShowColorPopupWindowListener.getPickerBitmap(new OnBitmapReadyListener()
                            { @Override public void onBitmapReady(Bitmap bitmap)
                            { if(dlg != null) dlg.setPickerBitmap(bitmap); } });
                    }

                    @Override
                    public void onCloseRequested()
                    {
                        dlg.dismiss();
                    }
                });

                // Properly anchor the dialog: pinpoint Toolbar item (parent) after which items are hidden
                View anchorView = null;
                // Anchoring needs the toolbar and top item id from onBeforeAddToSubMenu. If either
                // is missing or no view matches the id, a message is shown and the popup is not
                // displayed.
                if(toolbar == null) { AH.msg(ColorMenu.this.context, "Error: toolbar=" + toolbar); }
                else
                {
                    if(topMenuItemId > 0)
                    {
                        anchorView = toolbar.findViewById(topMenuItemId);
                        if(anchorView == null) { AH.msg(ColorMenu.this.context, "Error: anchorView=" + anchorView); }
                    }
                    else { AH.msg(ColorMenu.this.context, "Error: topMenuItemId=" + topMenuItemId); }
                }

                if(anchorView != null) dlg.showAsDropDown(anchorView);
                return true;
            }
        };
    }

    //region DB
    /** Store it as AARRGGBB */
    @Override
    protected String getDbValue()
    { return COL.getColor8Hex(getColor()); }

    @Override
    protected void setDbValue(String value)
    {
        // The value must be a format Color.parseColor accepts, such as #AARRGGBB, or it throws
        // IllegalArgumentException. The color and icon are applied on the calling thread.
        setColor(context, Color.parseColor(value));
        // Restoring notifies the listener with autoColorChange false.
        onColorChanged(false);
    }
    //endregion

    @Override
    public void addToSubMenu(Context context, MenuBuilder menuBuilder, final Menu menuNull, final MenuToolbar toolbar, int topMenuItemId, Menu subMenu)
    { this.addMenuItem(context, subMenu, iconRes); }

    Drawable lightAboveDrawable, darkAboveDrawable;

    /**
     * Builds both variants once, on the first call, from the application context and caches them.
     * The dark argument only picks which cached variant is returned, and later theme changes do
     * not rebuild them.
     */
    Drawable getAboveDrawable(boolean dark)
    {
        BaseApplication app = TabbedBaseApplication.app;
        boolean darkTheme = AH.isDarkTheme(app);

        if(lightAboveDrawable == null)
        {
            int light, dk;
            // In a dark theme the dark variant uses colorOnSurfaceInverse and the light one
            // colorOnSurfaceVariant; a light theme swaps them. If either lookup throws, black and
            // white are used instead.
            try
            {
                light = dk = ATR.getColor(app, R.attr.colorOnSurfaceVariant);
                int contra = ATR.getColor(app, R.attr.colorOnSurfaceInverse);
                if(darkTheme) { dk = contra; }
                else { light = contra; }
            }
            catch(Throwable e) { e.printStackTrace(); dk = Color.BLACK; light = Color.WHITE; } // fallback

            lightAboveDrawable = DH.tintNonMaterial3DrawableResId(app, iconRes, light);
            darkAboveDrawable = DH.tintNonMaterial3DrawableResId(app, iconRes, dk);
        }
        return dark ? darkAboveDrawable : lightAboveDrawable;
    }

    @Override
    protected void setMenuItemIcon(Context context)
    {
        // With no icon resource, the color is not shown at all.
        if(iconRes > 0)
        {
            // The color bar is tinted with the current color, and the icon is tinted with
            // colorOnSurfaceVariant and drawn over it.
            Drawable drawable0 = DH.tintNonMaterial3Drawable(ContextCompat.getDrawable(context, R.drawable.baseline_format_color_bar_24), color);

            // draw icon on top of the color bar
            int colorAboveOnAttr = ATR.getColor(context, R.attr.colorOnSurfaceVariant);
            Drawable drawable1 = DH.tintNonMaterial3Drawable(ContextCompat.getDrawable(context, iconRes), colorAboveOnAttr);

            Drawable drawable = DH.getCombinedDrawable(context, drawable0, drawable1);

            // Before the item is built, only the color is kept. addMenuItem draws it later through
            // this same method.
            if(menuItem != null) menuItem.setIcon(drawable);
        }
    }

    protected void onColorChanged(boolean autoColorChange)
    { if(onColorChangedListener != null) onColorChangedListener.onChanged(color, autoColorChange); }

    public int getColor()
    { return color; }

    public void setColor(Context context, int color)
    {
        // Updates the color and icon without calling the listener.
        this.color = color;
        setMenuItemIcon(context);
    }

    public void setColor(int color, boolean autoColorChange)
    {
        this.color = color;
        // The listener gets the inverse of the flag passed in.
        onColorChanged(!autoColorChange);

        // refresh the icon on the UI thread
        AH.runOnUI(new Runnable()
        { public void run() { setMenuItemIcon(ColorMenu.this.context); } });
    }

    public static interface OnColorChangedListener { void onChanged(int newColor, boolean autoColorChange); }

    public static interface OnShowColorPopupWindowListener
    { public void getPickerBitmap(final OnBitmapReadyListener listener); }

    public static interface OnBitmapReadyListener
    { public void onBitmapReady(Bitmap bmp); }
}
