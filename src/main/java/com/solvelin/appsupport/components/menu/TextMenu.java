/*
 * Wraps a LabelEdit text field as a toolbar menu item. Clicking it shows the field alone in a
 * SeekbarsPopupWindow under the toolbar entry, after an optional OnOpenListener has supplied a
 * fresh value. The field is built in the constructor, so getValue, setValue and the listener
 * setter delegate to it straight away. getDbValue and setDbValue let the preset save and load
 * walks store its text under dbName.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.LabelEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class TextMenu extends ButtonMenu
{
	public LabelEdit labelEdit;
	protected PopupWindow.OnDismissListener onPopupDismissListener;

	public interface OnOpenListener
	{
		public String onOpen();
	}

	public interface OnChangedListener extends LabelEdit.OnChangedListener
	{
	}

	public TextMenu(String preferenceName, String label, String initialValue, int iconResId, final Activity activity, String hint, int inputType, OnOpenListener oOpenListener, OnChangedListener onChangedListener)
	{
		this(preferenceName, label, initialValue, iconResId, 0, activity, hint, inputType, oOpenListener, onChangedListener);
	}

	public TextMenu(String preferenceName, String label, String initialValue, int iconResId, int iconTint, final Activity activity, String hint, int inputType, final OnOpenListener onOpenListener, OnChangedListener onChangedListener)
	{
		super(label, iconResId, null, null);

		this.dbName = preferenceName;
		this.tint = iconTint;
		// The LabelEdit must exist before the listener and data are set, since both calls delegate
		// to it.
		labelEdit = getNewSeekEdit(activity);
		setOnChangedListener(onChangedListener);
		labelEdit.setData(initialValue, iconResId, hint, inputType);

		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The value returned by onOpen replaces the field text on each click, before the
				// popup is built.
				if (onOpenListener != null) setValue(onOpenListener.onOpen());

				// build array
				ArrayList<ButtonMenu> buttonMenus = new ArrayList<>();
				buttonMenus.add(TextMenu.this);
				SeekbarsPopupWindow popupWindow = new SeekbarsPopupWindow(context, buttonMenus);
				// show under associated item
				popupWindow.showAsDropDown(toolbar.findViewById(topMenuItemId));
				// optional listener for the close event
				if (onPopupDismissListener != null)
					popupWindow.setOnDismissListener(onPopupDismissListener);
				return true;
			}
		};
	}

	// used for preset menu DB operations
	@Override
	protected String getDbValue()
	{
		// A null value is stored as an empty string, since the preset save walk throws an Error on
		// a null value.
		String value = getValue();
		if (value != null) return value;
		return "";
	}

	// used for preset menu db operations
	@Override
	protected void setDbValue(String dbValueString)
	{
		// After the text is set, the listener is called explicitly with true, so a loaded preset
		// runs the same handler as an edit.
		setValue(dbValueString);
		// call onChange listener
		if (labelEdit.onChangedListener != null)
			labelEdit.onChangedListener.onChanged(dbValueString, true);
	}

	/**
	 * Called once from the constructor to create the field.
	 */
	public LabelEdit getNewSeekEdit(final Activity activity)
	{
		return new LabelEdit(activity);
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu fullMenu, MenuToolbar toolbar, int idx,  Menu subMenu)
	{
		addMenuItem(context, subMenu, iconRes);
	}

	public String getValue()
	{
		return labelEdit.getValue();
	}

	public void setValue(String value)
	{
		labelEdit.setValue(value);
	}

	public void setOnChangedListener(LabelEdit.OnChangedListener onChangedListener)
	{
		labelEdit.setOnChangedListener(onChangedListener);
	}

	// sets the listener called when the popup window opened by this menu is dismissed
	public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener)
	{
		this.onPopupDismissListener = onPopupDismissListener;
	}

	@Override
	public View getView()
	{
		return labelEdit;
	}
}
