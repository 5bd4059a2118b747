/*
 * Opens menu entries by id through Menu.performIdentifierAction and logs whether anything was
 * shown. The nested variant first triggers the parent item, then the child inside that item's
 * submenu.
 */
package com.solvelin.appsupport.helper;

import android.view.Menu;
import android.view.MenuItem;

import com.zalvotec.debug.D;

public class MN {

	public static boolean runItemAction(Menu menu, int itemId) {
		boolean shown = menu.performIdentifierAction(itemId, 0);
		D.w("shown=" + shown);
		return shown;
	}

	public static boolean showSubmenu(Menu menu, int itemId) {
		boolean shown = menu.performIdentifierAction(itemId, 0);
		D.w("shown=" + shown);
		return shown;
	}

	public static boolean showSubSubmenu(Menu menu, int parentId, int itemId) {
		D.w("menu.size()=" + menu.size());
		MenuItem mi = menu.findItem(parentId);
		D.w("menuItem=" + mi);
		if(mi != null) {
			// open the parent item first, then the item inside its sub menu
			menu.performIdentifierAction(parentId, 0);
			boolean shown = mi.getSubMenu().performIdentifierAction(itemId, 0);
			D.w("shown=" + shown);
			return shown;
		} else {
			return false;
		}
	}

}
