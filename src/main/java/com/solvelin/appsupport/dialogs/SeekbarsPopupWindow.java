/*
 * A focusable popup that stacks the views of the given ButtonMenu items in a vertical
 * LinearLayout. Its height is computed up front as 84 for each big SeekbarMenu and 55 for every
 * other item, passed through DIM.px. For example, two plain items and one big one give 194 before
 * conversion.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class SeekbarsPopupWindow extends PopupWindow {
	LinearLayout content;
	
	public SeekbarsPopupWindow(Context context, ArrayList<? extends ButtonMenu> list) {
		super(context, null, R.attr.listPopupWindowStyle);
		int height = 0;
		for (ButtonMenu b : list)
			height += (b instanceof SeekbarMenu && ((SeekbarMenu) b).big) ? 84 : 55;
		this.setWidth(DIM.px(context, 284 + 8));
		this.setHeight(DIM.px(context, height));
		this.setFocusable(true);

		// fill the container
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		
		content.setPadding(0, 0, 0, 0);
		for (ButtonMenu bm : list) {
			bm.setActivity(context);
			View v = bm.getView();
			ViewParent p = v.getParent();
			// A view can have only one parent, so a view already attached elsewhere is detached
			// before being added here.
			if (p != null)
				((ViewGroup) p).removeView(v);
			v.setPadding(DIM.px(context, 8), 0, 0, 0);
			content.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		setContentView(content);
	}
}
