/*
 * Application state holding the ordered tab list, written to and read from a Parcel as a generic
 * list. The list field is final and getTabs returns it directly, so the application mutates it in
 * place and locks on it.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.ParcelHelper;

import java.util.ArrayList;

public class TabbedBaseApplicationState<T extends TabbedBaseActivityTab> extends BaseApplicationState {

	private static final long serialVersionUID = -6327177535788702799L;

	private final ArrayList<T> tabs;

	public TabbedBaseApplicationState() {
		super();
		tabs = new ArrayList<T>();
	}

	protected TabbedBaseApplicationState(Parcel source) {
		// The list must exist before readFromParcel, which fills it from the parcel.
		tabs = new ArrayList<T>();
		readFromParcel(source);
	}

	public ArrayList<T> getTabs() {
		return tabs;
	}

	public void readFromParcel(Parcel source) {
		ParcelHelper.readGenericList(source, tabs);
	}

	public void writeToParcel(Parcel dest, int flags) {
		ParcelHelper.writeGenericList(dest, tabs);
	}

	@Override
	public String getPropertiesDebug() {
		return super.getPropertiesDebug() + ", tabs=" + tabs;
	}

	@Override
	public String toString() {
		return "TabbedBaseApplicationState{, tabs=" + tabs + "}";
	}
}
