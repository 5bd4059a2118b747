package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;

/**
 * A popup holding a ListView. The caller sets the adapter through getListView(); the size wraps
 * the content unless setWidth/setHeight are called.
 */
public class ListPopupWindow extends PopupWindow {
	protected ListView listView;

	public ListPopupWindow(Context context) {
		super(context, null, R.attr.listPopupWindowStyle);
		listView = new ListView(context);
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so an outside touch or back press closes it.
		setFocusable(true);
	}

	public ListView getListView() {
		return listView;
	}
}
