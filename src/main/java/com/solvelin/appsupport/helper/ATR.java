package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Reads values given either as a theme attribute or as a plain resource id.
 */
public class ATR {

	public static int getColor(Context context, int attr) {
		return AH.getCurrentThemeAttrColor(context, attr);
	}

	/**
	 * @return "#RRGGBB", or "#AARRGGBB" when not opaque
	 */
	public static String getColorHex(Context context, int attr) {
		return COL.getShortHex(getColor(context, attr));
	}

	/**
	 * A theme attribute is resolved to the resource it points to; any other id is returned as is.
	 */
	public static int getResource(Context context, int resId) {
		if (resId != 0 && "attr".equals(context.getResources().getResourceTypeName(resId)))
			return AH.getResIdFromThemeAttr(context, resId);
		return resId;
	}

	public static Drawable getDrawable(Context context, int resId) {
		return ContextCompat.getDrawable(context, getResource(context, resId));
	}
}
