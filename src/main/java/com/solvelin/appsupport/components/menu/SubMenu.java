package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

/**
 * A button that opens a dropdown of its subitems. When expandable, MenuToolbar may instead show
 * the subitems inline on the toolbar while they fit. Its subitems take part in preset saving.
 */
public class SubMenu extends ButtonMenu{
	public ArrayList<ButtonMenu> subitems = new ArrayList<>();
	public boolean expandable = true;
	
	// kept from addToSubMenu, so updateSubMenuItem can add the subitems again
	protected MenuBuilder builder;
	
	public SubMenu(String label, int iconRes){
		super(label, iconRes, null);
	}
	
// mtd ///////////////////////////////////////////////////////////////
	
	public SubMenu add(ButtonMenu menuItem){
		subitems.add(menuItem);
		return this;
	}
	
	public SubMenu add(int index, ButtonMenu menuItem){
		subitems.add(index, menuItem);
		return this;
	}
	
	public ButtonMenu get(int index){
		return subitems.get(index);
	}
	
	public ButtonMenu remove(int index){
		return subitems.remove(index);
	}
	
	public int size(){
		return subitems.size();
	}
	
	/** False for an index outside the list */
	public boolean isSeparator(int index){
		return index >= 0 && index < subitems.size() && subitems.get(index) instanceof SeparatorMenu;
	}
	
// mtd ///////////////////////////////////////////////////////////////
	
	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu menuNull, MenuToolbar toolbar, int topMenuItemId, Menu subMenu){
		this.builder = menuBuilder;
		android.view.SubMenu menu = label != null
				? subMenu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, label)
				: subMenu.addSubMenu(Menu.NONE, menuItemId, Menu.NONE, labelRes);
		menuItem = menu.getItem();
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		setMenuItemIcon(getMenuItemIcon(context));
		addSubItems(menu);
	}
	
	/** Children open popups under the top toolbar item, so they get its id as topMenuItemId */
	protected void addSubItems(android.view.SubMenu menu){
		for (ButtonMenu item : subitems){
			item.onBeforeAddToSubMenu(context, toolbar, topMenuItemId, menu);
			item.addToSubMenu(context, builder, null, toolbar, topMenuItemId, menu);
			item.onAddedToSubMenu(context, toolbar, topMenuItemId, menu);
		}
	}
	
	/**
	 * Rebuilds the shown dropdown from subitems after they changed. Does nothing before the item
	 * is added to a menu.
	 */
	public void updateSubMenuItem(){
		if (menuItem == null || !menuItem.hasSubMenu())
			return;
		android.view.SubMenu menu = menuItem.getSubMenu();
		menu.clear();
		addSubItems(menu);
	}
	
	@Override
	protected Drawable getMenuItemIcon(Context context){
		// The plain icon is drawn over the expand arrow.
		Drawable icon = super.getMenuItemIcon(context);
		return icon != null ? DH.getSubmenuDrawable(context, icon, tint, getTintAttr()) : null;
	}
	
	@Override
	ArrayList<ButtonMenu> getDbSubItems(){
		return subitems;
	}
	
	@Override
	protected boolean hasDbSubItems(){
		return true;
	}
}
