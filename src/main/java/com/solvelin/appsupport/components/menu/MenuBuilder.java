package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

/**
 * Root menu whose items are added to a toolbar menu
 */
public class MenuBuilder extends SubMenu{
	public boolean isApplyingPreset;
	
	public MenuToolbar toolbar;
	
	/**
	 * Number of 48dp slots that fit on the toolbar, set by MenuToolbar.showMenu before expand and
	 * collapse run.
	 */
	public int maxItems;

	
	public MenuBuilder(){
		super(null, 0);
	}
	
// mtd ///////////////////////////////////////////////////////////////
	
	@Override
	public MenuBuilder add(ButtonMenu menuItem){
		super.add(menuItem);
		return this;
	}
	
// mtd ///////////////////////////////////////////////////////////////
	
	public MenuBuilder addToMenu(Context context, Menu topMenu, MenuToolbar toolbar){
		this.toolbar = toolbar;
		
		// An empty builder adds nothing.
		if (subitems != null)
			for (int i = 0, n = subitems.size(); i < n; i++){
				ButtonMenu menuItem = subitems.get(i);
				
				// All three calls use the item's own menuItemId as the top menu item id. ListMenu later
				// looks up its anchor view by that id.
				menuItem.onBeforeAddToSubMenu(context, toolbar, menuItem.menuItemId, topMenu);
				menuItem.addToSubMenu(context, this, topMenu, toolbar, menuItem.menuItemId, topMenu);
				menuItem.onAddedToSubMenu(context, toolbar, menuItem.menuItemId, topMenu);
			}
		
		return this;
	}
	
	
	
	// mtd ////////////////////////////////////////
	/**
	 * Shows a separator only if a visible non-separator item precedes it and a visible item follows it
	 */
	public void updateAfterItemsToggledVisibility(){
		for (int i = 0, n = subitems.size(); i < n; i++){
			ButtonMenu menuItem = subitems.get(i);
			if (menuItem instanceof SeparatorMenu){
				ButtonMenu lastVisibleItemBefore = getLastVisibleItemBefore(i);
				ButtonMenu nextVisibleItemAfter = getNextVisibleItemAfter(i);
				
				// A null previous item also passes, so a leading separator stays visible when
				// something visible follows it.
				boolean lastAcceptsSeparator = lastVisibleItemBefore instanceof SeparatorMenu == false;
				boolean nextAcceptsSeparator = nextVisibleItemAfter != null;
				menuItem.setVisible(lastAcceptsSeparator && nextAcceptsSeparator);
			}
		}
	}
	
	// mtd ////////////////////////////////////////
	
	/**
	 * @param index Index of separator
	 */
	protected ButtonMenu getLastVisibleItemBefore(int index){
		for (int i = index - 1; i >= 0; i--){
			ButtonMenu menuItem = subitems.get(i);
			if (menuItem.isVisible)
				return menuItem;
		}
		
		// No visible item found
		return null;
	}
	
	// mtd ////////////////////////////////////////
	
	/**
	 * @param index Index of separator 
	 */
	protected ButtonMenu getNextVisibleItemAfter(int index){
		for (int i = index + 1; i < subitems.size(); i++){
			ButtonMenu menuItem = subitems.get(i);
			if (menuItem.isVisible)
				return menuItem;
		}
		
		// No visible item found
		return null;
	}
}
