/*
 * Menu button that, when clicked, opens a ListPopupWindow filled by a ListMenuListener and
 * anchored under the toolbar view for its top menu item. The selected value is stored as a string
 * and persisted through getDbValue and setDbValue, with null stored as an empty string. Every
 * setValue call, including one from a restore, notifies the listener.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.zalvotec.debug.D;

/**
 * Menu with a list opening from a button, settable behavior
 */
public class ListMenu extends ButtonMenu{
	/**
	 * Current selection; null means nothing is selected.
	 */
	public String selectedFontName;
	protected ListMenuListener listMenuListener;
	
	public interface ListMenuListener{
		ArrayAdapter<?> getAdapter(ListPopupWindow window);
		void onItemSelected(String item);
	}
	
	public ListMenu(String dbName, String name, int iconRes, String selectedFontName, ListMenuListener listMenuListener, OnMenuItemCreatedListener onMenuItemCreatedListener){
		super(name, iconRes, null, onMenuItemCreatedListener);
		this.dbName = dbName;
		
		this.selectedFontName = selectedFontName;
		this.listMenuListener = listMenuListener;
	}
	
	@Override
	public void onAddedToSubMenu(final Context context, final MenuToolbar toolbar, final int topMenuItemId_, Menu topMenu){
		super.onAddedToSubMenu(context, toolbar, topMenuItemId_, topMenu);
		
		// display the ListPopupWindow
		if (listMenuListener != null)
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem menuItem){
					final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
					listPopupWindow.getListView().setDividerHeight(0);
					
					// The listener receives the window before the popup is shown, so it can size
					// the window while building the adapter.
					listPopupWindow.getListView().setAdapter(listMenuListener.getAdapter(listPopupWindow));
					
					// Get the button view
					if (topMenuItemId_ == 0)
						throw new IllegalArgumentException("topMenuItemId_=" + topMenuItemId_);
					View topView = toolbar.findViewById(topMenuItemId_);
					if (topView == null)
						throw new IllegalArgumentException("topView=" + topView);
					listPopupWindow.showAsDropDown(topView);
				
					// Returning false leaves the click unconsumed, so normal menu-item handling
					// still runs.
					return false;
				}
			});
	}
	
	@Override
	protected String getDbValue(){
		return selectedFontName != null ? selectedFontName : "";
	}
	
	@Override
	protected void setDbValue(String value){
		// Restores an empty stored value as null, matching getDbValue, and goes through setValue
		// so the listener hears about it.
		setValue(value.length() > 0 ? value : null);
	}

	
	public void setValue(String item){
		selectedFontName = item;
		D.w(">selectedFontName=" + selectedFontName);
		// listMenuListener must be set by this point; subclasses that pass null to the constructor
		// assign it afterward.
		listMenuListener.onItemSelected(selectedFontName);
	}
}
