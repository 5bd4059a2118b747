package com.solvelin.appsupport.components.menu;

import com.solvelin.appsupport.R;

/**
 * The last toolbar item, holding the items that don't fit (MenuToolbar.collapseMenu). It is never
 * expanded back onto the toolbar.
 */
public class MoreSubMenu extends SubMenu{
	public MoreSubMenu(){
		super("More", R.drawable.baseline_menu_24);
		expandable = false;
	}
}
