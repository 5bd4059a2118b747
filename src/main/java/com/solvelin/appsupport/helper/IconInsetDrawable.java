/*
 * Wraps an icon in insets and reports its width as its height plus a margin on each side.
 */
package com.solvelin.appsupport.helper;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

class IconInsetDrawable extends InsetDrawable {
    final int iconMarginPx;

    IconInsetDrawable(Drawable drawable, int insetLeft, int insetTop, int insetRight, int insetBottom, int iconMarginPx) {
        super(drawable, insetLeft, insetTop, insetRight, insetBottom);
        this.iconMarginPx = iconMarginPx;
    }

    @Override
    public int getIntrinsicWidth() {
        // An icon 24 px high with a 16 px margin reports a width of 56 px.
        return getIntrinsicHeight() + iconMarginPx + iconMarginPx;
    }
}
