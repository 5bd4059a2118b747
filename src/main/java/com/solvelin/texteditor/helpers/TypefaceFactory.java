/*
 * Maps a font path to a Typeface through the application's font list: a found entry supplies its
 * typeface via tryGetTypeface, while an unknown path is reported as an exception and yields
 * Typeface.DEFAULT.
 */
package com.solvelin.texteditor.helpers;

import android.graphics.Typeface;

import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.zalvotec.analytics.A;

public class TypefaceFactory{
	public static TypefaceFactory Default;

	public Typeface createFromAssetOrDefault(String path){
		FontInfo fontInfo = FontFamilyListMenu.getFontInfo(TEApplication.getApp().fontInfoList, path);
		if(fontInfo != null)
			return fontInfo.tryGetTypeface(TEApplication.getApp());
		else{
			A.sendException(new Error("Font not found: name=" + path), false);
			return Typeface.DEFAULT;
		}
	}
}
