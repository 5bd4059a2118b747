/*
 * Groups several SeekbarMenu items behind one toolbar entry whose click shows them together in a
 * single SeekbarsPopupWindow below that entry. An optional OnBeforeShownListener can cancel
 * showing by returning false. Because hasDbSubItems is true and getDbSubItems returns the same
 * list, preset save and load walks descend into every added seekbar.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

public class SeekbarsSubMenu extends ButtonMenu
{
	public ArrayList<SeekbarMenu> subitems = new ArrayList<>();

	OnBeforeShownListener onBeforeShownListener;


	public SeekbarsSubMenu(String label, int iconId, OnBeforeShownListener onBeforeShownListener)
	{
		super(label, iconId, null, null);
		this.onBeforeShownListener = onBeforeShownListener;
		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				show();
				return true;
			}
		};
	}

	public SeekbarsSubMenu(String label, int iconId)
	{
		this(label, iconId, null);
	}

	public interface OnBeforeShownListener
	{
		public boolean onBeforeShown();
	}

	public void show()
	{
		if (context == null) // context is statically passed on the toolbar and always available
			throw new Error("Invalid context=" + context);
		// A null listener always lets the popup show; a listener returning false cancels it.
		if (onBeforeShownListener != null && !onBeforeShownListener.onBeforeShown())
			return;
		new SeekbarsPopupWindow(context, subitems).showAsDropDown(toolbar.findViewById(topMenuItemId));
	}

	/**
	 * Returns this so adds can be chained; the popup receives the items in list order.
	 */
	public SeekbarsSubMenu add(SeekbarMenu button)
	{
		subitems.add(button);
		return this;
	}

	public SeekbarsSubMenu add(int idx, SeekbarMenu button)
	{
		subitems.add(idx, button);
		return this;
	}

	@Override
	protected Drawable getMenuItemIcon(Context context)
	{
		// Builds the tinted base icon first and hands it to DH.getSubmenuDrawable with the same
		// tint.
		Drawable icon = DH.getSubmenuDrawable(context, ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr()), tint, getTintAttr());
		return icon;
	}

	@Override
	ArrayList<SeekbarMenu> getDbSubItems()
	{
		return subitems;
	}

	@Override
	protected boolean hasDbSubItems()
	{
		return true;
	}
}
