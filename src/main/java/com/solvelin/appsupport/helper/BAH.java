/*
 * Creates a hidden, scrollable, centred TabLayout and attaches it to the app bar of a
 * TabbedBaseTaskActivity. In landscape it goes inside the toolbar, and in portrait below it.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseTaskActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class BAH {

    public static TabLayout insertTabLayout(TabbedBaseTaskActivity activity) {
        ViewGroup topToolbarContainer = activity.findViewById(R.id.top_container);
        // The layout must provide an AppBarLayout as top_container. Anything else, including a
        // missing view, stops with an Error rather than an exception.
        if (!(topToolbarContainer instanceof AppBarLayout))
            throw new Error("Not AppBarLayout: topToolbarContainer=" + topToolbarContainer);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TabLayout tabLayout = new TabLayout(activity);
        tabLayout.setId(R.id.tabsLayout);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Height follows the content unless the activity asks for its own toolbar height in
        // pixels.
        if (activity.useCustomToolbarHeight())
            height = activity.getToolbarHeightPx();
        if (AH.isLandscapeOrientation(activity))
            toolbar.addView(tabLayout, ViewGroup.LayoutParams.MATCH_PARENT, height);
        else {
            // Index getChildCount appends the tabs as the last child of the app bar.
            topToolbarContainer.addView(tabLayout, topToolbarContainer.getChildCount(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        // The tabs stay invisible until a caller changes their visibility.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setInlineLabel(true);
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        return tabLayout;
    }

}
