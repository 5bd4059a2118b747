/*
 * Models a selectable named list item whose icon is a resource id, plus a deprecated Drawable
 * fallback.
 */
package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

public class ThumbItem extends Item {
	private static final long serialVersionUID = 917592839547211339L;
	public int iconResId = android.R.drawable.ic_menu_edit;
	@Deprecated
	public transient Drawable icon = null;
	
	public ThumbItem() {
		super();
	}
	
	protected ThumbItem(Parcel in) {
		super();
		readFromParcel(in);
	}
	
	public ThumbItem(String name, boolean selected, int iconResId) {
		super(name, selected);
		this.iconResId = iconResId;
	}
	
	/**
	 * Returns a boxed Integer when iconResId is positive, otherwise the Drawable, so callers must
	 * test the type.
	 */
	public Object getIcon(Context c) {
		if (iconResId > 0)
			return iconResId;
		else
			return icon;
	}
}
