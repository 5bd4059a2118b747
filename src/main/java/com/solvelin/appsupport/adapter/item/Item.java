package com.solvelin.appsupport.adapter.item;

import android.os.Parcel;

import com.solvelin.appsupport.helper.ParcelHelper;

import java.io.Serializable;

/**
 * Base of list items and tabs: a name plus selection and focus flags.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 3461527338826153442L;

	public String name;
	public boolean selected;
	public boolean focus;

	public Item() {
	}

	public Item(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	/**
	 * Reads the name, then the selected flag.
	 */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		selected = ParcelHelper.readBool(in);
	}
}
