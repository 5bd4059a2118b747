package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * A button whose click shows one seekbar in a popup under the toolbar item. The SeekEdit widget is
 * built lazily, so currentValue holds the value until then.
 */
public class SeekbarMenu extends ButtonMenu
{
	// default: true
	public boolean big;
	/**
	 * Once seekEdit exists, the widget is the source of the value and getValue copies it back into
	 * currentValue.
	 */
	double currentValue, minValue, maxValue;
	boolean showAsPercent;
	int inputType;
	String unitLabel;
	boolean useNumpadPopup;
	boolean hideKb;
	SeekEdit.OnChangedListener onChangedListener;
	private SeekEdit seekEdit;
	// applied to seekEdit when it is built; null keeps the widget default
	private Boolean geometricSeekbar;

	private PopupWindow.OnDismissListener onPopupDismissListener;

	public SeekbarMenu(String dbName, String label, int iconResId, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener)
	{
		// Defaults iconTint to 0.
		this(dbName, label, iconResId, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
	}

	public SeekbarMenu(String dbName, boolean big, String label, int iconResId, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener)
	{
		this(dbName, big, label, iconResId, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
	}

	public SeekbarMenu(String dbName, String label, int iconResId, int iconTint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener)
	{
		// Defaults big to true.
		this(dbName, true, label, iconResId, iconTint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
	}

	public SeekbarMenu(String dbName, boolean big, String label, int iconResId, int iconTint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener)
	{
		// Defaults useNumpadPopup to true.
		this(dbName, big, label, iconResId, iconTint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, true, onChangedListener);
	}

	public SeekbarMenu(String dbName, String label, int iconResId, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener)
	{
		this(dbName, label, iconResId, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, onChangedListener);
	}

	public SeekbarMenu(String dbName, String label, int iconResId, int iconTint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener)
	{
		this(dbName, true, label, iconResId, iconTint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, onChangedListener);
	}

	public SeekbarMenu(String preferenceName, boolean big, String label, int iconResId, int iconTint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener)
	{
		// By default hideKb follows useNumpadPopup.
		this(preferenceName, big, label, iconResId, iconTint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, useNumpadPopup, onChangedListener);
	}

	public SeekbarMenu(String preferenceName, boolean big, String label, int iconResId, int iconTint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, boolean hideKb, SeekEdit.OnChangedListener onChangedListener)
	{
		// No click listener is passed up, because this class sets its own below.
		super(label, iconResId, null, null);

		D.w("dbName=" + preferenceName);
		this.dbName = preferenceName;
		this.tint = iconTint;
		this.big = big;
		this.currentValue = currentValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.showAsPercent = showAsPercent;
		this.inputType = inputType;
		this.unitLabel = unitLabel;
		this.useNumpadPopup = useNumpadPopup;
		this.hideKb = hideKb;
		this.onChangedListener = onChangedListener;

		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The widget is built on the first click or getView, because it needs
				// getContext().
				if (seekEdit == null) // initialize on first access
					initSeekEdit();
				D.w("seekEdit=" + seekEdit);

				// clear from last time
				seekEdit.resetValueChangedCount();

				// build array
				ArrayList<ButtonMenu> buttonMenus = new ArrayList<>();
				buttonMenus.add(SeekbarMenu.this);
				SeekbarsPopupWindow popupWindow = new SeekbarsPopupWindow(getContext(), buttonMenus);
				// show under associated item
				PopupWindowCompat.showAsDropDown(popupWindow, toolbar.findViewById(topMenuItemId), 0, 0, 0);
				// Only a dismiss listener set before the click reaches this popup, since every
				// click builds a new one.
				if (onPopupDismissListener != null)
					popupWindow.setOnDismissListener(onPopupDismissListener);
				return true;
			}
		};
	}

	private void initSeekEdit()
	{
		D.w();
		if (getContext() == null) // context is statically passed on the toolbar and always available
			throw new Error("Invalid getActivity()=" + getContext());

		// build view on first use
		seekEdit = new SeekEdit(getContext(), big);
		seekEdit.setShowAsPercent(showAsPercent);
		seekEdit.setMinValue(minValue);
		seekEdit.setMaxValue(maxValue);
		seekEdit.setOnChangedListener(onChangedListener);
		// Falls back to labelRes when no label string was given.
		seekEdit.setData((label != null ? label : getContext().getString(labelRes)), iconRes, currentValue, inputType, unitLabel, useNumpadPopup, hideKb);
		if (geometricSeekbar != null)
			seekEdit.setGeometricSeekbar(geometricSeekbar);
	}

	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu fullMenu, MenuToolbar toolbar, int idx, Menu subMenu)
	{
		D.w("dbName=" + dbName);
		addMenuItem(context, subMenu, iconRes);
	}

	/**
	 * Before the widget exists, this returns the constructor or setValue value.
	 */
	public double getValue()
	{
		if (seekEdit != null)
			currentValue = seekEdit.getValue();
		return currentValue;
	}

	public void setValue(double value)
	{
		currentValue = value;
		if (seekEdit != null) seekEdit.setValue(value, true);
	}

	public double getMinValue()
	{
		return minValue;
	}

	public double getMaxValue()
	{
		return maxValue;
	}

	public void setOnChangedListener(SeekEdit.OnChangedListener onChangedListener)
	{
		this.onChangedListener = onChangedListener;
		if (seekEdit != null)
			seekEdit.setOnChangedListener(onChangedListener);
	}

	// sets the listener called when the popup window opened by this menu is dismissed
	public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener)
	{
		this.onPopupDismissListener = onPopupDismissListener;
	}

	public SeekbarMenu setGeometricSeekbar(boolean geometricSeekbar)
	{
		// Before seekEdit exists (before a click or getView), the flag is kept and applied when it
		// is built.
		this.geometricSeekbar = geometricSeekbar;
		if (seekEdit != null)
			seekEdit.setGeometricSeekbar(geometricSeekbar);
		return this;
	}

	@Override
	public View getView()
	{
		if (seekEdit == null) // initialize on first access
			initSeekEdit();
		D.w("seekEdit=" + seekEdit);
		return seekEdit;
	}

	// flag set when any of the values come in or are set manually
	// (useful to check when handling a listener even to know whether it was initiated or not)
	public boolean isFirstChange()
	{
		// Needs seekEdit to exist already. Before that, this throws NullPointerException.
		return seekEdit.isFirstChange();
	}

	// used for preset menu db operations
	@Override
	protected String getDbValue()
	{
		// Stored as Double text, for example 0.5 becomes "0.5", which setDbValue parses back.
		return String.valueOf(getValue());
	}

	// used for preset menu db operations
	@Override
	protected void setDbValue(String dbValueString)
	{
		// Text that is not a number throws NumberFormatException. If the widget is not built yet,
		// it is built here, once a context is known, so the listener can run.
		if (seekEdit == null && getContext() != null) // initialize on first access
			initSeekEdit();
		setValue(Double.parseDouble(dbValueString));
		// notify the change explicitly, presets need the onChangedListener to run
		if (seekEdit != null)
			seekEdit.onValueChanged();
	}
}
