/*
 * Builds popup menus anchored to a view, either inflated from a menu resource or filled by an
 * OnCreateMenuListener. In both cases it makes item icons visible and adds side padding through
 * IconInsetDrawable before showing the menu. It also switches inter-word justification on a
 * TextView.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

public class CH {

    /**
     * @param menuRes menu resource ID containing {@code <menu>}
     */
    private void showMenu(View anchorView, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        Context context = anchorView.getContext();
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        // Items must exist before the icon fix runs, because it only rewrites items already in the
        // menu.
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        fixPopupMenuIconsNotShown(context, popupMenu);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }


    public static void showPopupMenu(View anchorView, OnCreateMenuListener listener) {
        Context context = anchorView.getContext();
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        // No click listener is set here, so any click handling comes from what the listener
        // attaches to the items it adds.
        listener.onCreateMenu(popupMenu.getMenu());
        fixPopupMenuIconsNotShown(context, popupMenu);
        popupMenu.show();
    }


    public interface OnCreateMenuListener {

        void onCreateMenu(Menu menu);

    }


    /**
     * Makes the optional icons of a popup menu visible and pads them horizontally.
     */
    public static void fixPopupMenuIconsNotShown(Context context, PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        // Optional icons are a feature of appcompat's MenuBuilder; any other Menu implementation
        // is left unchanged.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
            for (MenuItem item : menuBuilder.getVisibleItems()) {
                // 8 dp converted to pixels, for example 16 px at density 2.0. The same value
                // serves as left inset, right inset and width margin.
                int itemIconMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                Drawable b = item.getIcon();
                if (b != null) {
                    // Only icons of currently visible items are wrapped, and calling this twice on
                    // one menu wraps them again.
                    Drawable chkDraw = new IconInsetDrawable(b, itemIconMarginPx, 0, itemIconMarginPx, 0, itemIconMarginPx);
                    item.setIcon(chkDraw);
                }
            }
        }
    }


    public static void setTextViewJustify(TextView textView, boolean justify) {
        // Below API 26 the call does nothing, since TextView.setJustificationMode starts at that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textView.setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
                return;
            }
            textView.setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
    }

}
