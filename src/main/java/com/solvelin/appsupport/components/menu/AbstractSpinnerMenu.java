package com.solvelin.appsupport.components.menu;

/**
 * A submenu of CheckMenu choices, like a spinner. When MenuToolbar expands it onto the toolbar,
 * choices without an icon get counter icons by position.
 */
public abstract class AbstractSpinnerMenu extends SubMenu{
	public AbstractSpinnerMenu(String label, int iconRes){
		super(label, iconRes);
	}
}
