package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

/**
 * A disabled item showing a thin vertical line between toolbar item groups. MenuBuilder hides it
 * when nothing visible is on one of its sides.
 */
public class SeparatorMenu extends ButtonMenu{
	public SeparatorMenu(){
		super("", 0, null);
	}
	
	@Override
	public void addToSubMenu(Context context, MenuBuilder menuBuilder, Menu menuNull, MenuToolbar toolbar, int topMenuItemId, Menu subMenu){
		addMenuItem(context, subMenu, 0);
		menuItem.setEnabled(false);
		
		// a 1dp line, 24dp tall, centred in a 17dp wide view
		int inset8 = DIM.px(context, 8), inset12 = DIM.px(context, 12);
		View line = new View(context);
		line.setLayoutParams(new ViewGroup.LayoutParams(DIM.px(context, 17), ViewGroup.LayoutParams.MATCH_PARENT));
		line.setBackground(new InsetDrawable(new ColorDrawable(AH.getCurrentThemeAttrColor(context, R.attr.colorOutlineVariant)), inset8, inset12, inset8, inset12));
		menuItem.setActionView(line);
	}
}
