package com.solvelin.appsupport.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable whose content can be swapped later, e.g. a placeholder replaced by a loaded image.
 * It draws the wrapped drawable inside its own bounds; the owner redraws after a swap (which may
 * happen off the UI thread).
 */
public class AnyDrawable extends Drawable {
	/** Free data of the owner, e.g. the Uri of the image shown. */
	public Object tag;
	private Drawable drawable;

	public AnyDrawable(Drawable drawable) {
		setDrawable(drawable);
	}

	public Drawable getDrawable() {
		return drawable;
	}

	/**
	 * Takes the new drawable's bounds as its own.
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		if (drawable != null)
			setBounds(drawable.getBounds());
	}

	/**
	 * Fits the new drawable into the current bounds.
	 */
	public void setDrawableButKeepBounds(Drawable drawable) {
		this.drawable = drawable;
		if (drawable != null)
			drawable.setBounds(getBounds());
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (drawable != null)
			drawable.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null)
			drawable.draw(canvas);
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable != null ? drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable != null ? drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		if (drawable != null)
			drawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		if (drawable != null)
			drawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
	}
}
