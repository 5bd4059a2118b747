package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;
import java.util.List;

/**
 * A selectable app theme: its style name (res/values/themes.xml) and the colors read from it.
 */
public class ThemeInfo {
	/** Style names and their display names. "Default" is the entry ThemesListPreference draws with fixed colors. */
	private static final String[][] THEMES = {
		{"App.Default", "Default"},
		{"App.Blue", "Blue"},
		{"App.Green", "Green"},
	};

	/** Null until updateThemesInfo() runs; AH.initializeThemeInfo tests for that. */
	public static List<ThemeInfo> themes;
	public static String[] themesNames;
	public static String[] themesResourceIds;
	public static ThemeInfo[] themesInfos;
	public static boolean isDarkTheme;
	public static String defaultThemeResourceId;

	public String name;
	public String resourceName;
	public int colorSurface;
	public int colorOnSurfaceVariant;
	public int colorPrimary;
	public int colorPrimaryContainer;

	/**
	 * Rebuilds the lists, reading each theme's colors from the style itself, so they follow the
	 * context's current night mode.
	 */
	public static void updateThemesInfo(Context context) {
		List<ThemeInfo> list = new ArrayList<>();
		String[] names = new String[THEMES.length];
		String[] resourceIds = new String[THEMES.length];
		for (int i = 0; i < THEMES.length; i++) {
			ThemeInfo ti = new ThemeInfo();
			ti.resourceName = resourceIds[i] = THEMES[i][0];
			ti.name = names[i] = THEMES[i][1];
			Context themed = new ContextThemeWrapper(context, AH.getThemeResId(context, ti.resourceName));
			ti.colorSurface = AH.getCurrentThemeAttrColor(themed, R.attr.colorSurface);
			ti.colorOnSurfaceVariant = AH.getCurrentThemeAttrColor(themed, R.attr.colorOnSurfaceVariant);
			ti.colorPrimary = AH.getCurrentThemeAttrColor(themed, R.attr.colorPrimary);
			ti.colorPrimaryContainer = AH.getCurrentThemeAttrColor(themed, R.attr.colorPrimaryContainer);
			list.add(ti);
		}
		themesNames = names;
		themesResourceIds = resourceIds;
		themesInfos = list.toArray(new ThemeInfo[0]);
		themes = list;
	}
}
