/*
 * Names the screen-size class of a context's current configuration.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Android resources helpers.
 */
public class ARH {

	public static String getConfigurationScreenSizeName(Context context) {
		// Masking keeps only the size bits of screenLayout; any value outside the four named
		// sizes, such as an undefined size, gives "undefined".
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}
}
