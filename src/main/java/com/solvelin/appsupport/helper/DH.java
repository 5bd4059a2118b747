/*
 * Loads drawable resources, tints them with SRC_IN color filters, draws one drawable centered over
 * another into a bitmap, and converts colors between RGB, HSV, HSL and CIE Lab. getTintedDrawable
 * tints a drawable only when its resource entry name matches REG_ALPHA_RES_NAME. The selector and
 * submenu builders tint icons from theme attributes and pass them to getCombinedDrawable. The
 * color helpers measure brightness as Lab lightness scaled to [0, 1], and can step HSL lightness
 * toward a target. All members are static and hold no state beyond the compiled name pattern.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.graphics.AnyDrawable;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DO;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class DH {

	/**
	 * Matches names ending in _white or _black (optionally followed by _<digits>dp) or in _alpha,
	 * or names containing baseline_, each with an optional .png, .jpg, .jpeg or .gif suffix; the
	 * leading .* accepts any prefix. For example ic_close_white_24dp and baseline_selected_28
	 * match, ic_logo does not.
	 */
	protected static final Pattern REG_ALPHA_RES_NAME = Pattern.compile("^((.*((_white|_black)(_\\d+dp)?|_alpha))|.*baseline_.*)(\\.(png|jpe?g|gif))?$");

	public static Drawable getDrawable(Context context, int icon) { return getDrawable(context.getResources(), icon); }

	public static Drawable getDrawable(Resources resources, int icon) {
		// Ids of zero or below, such as an unset resource reference, yield null instead of
		// reaching Resources, which would throw NotFoundException; the drawable is loaded without
		// a theme.
		if(icon > 0)
			return resources.getDrawable(icon, null);
		else
			return null;
	}

	public static boolean isDrawableTintable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int idx) {
		// Reads the single attribute idx with the given default style fallbacks; the array holds
		// only that entry, so its value sits at index 0.
		TypedArray array = context.obtainStyledAttributes(attrs, new int[] { idx }, defStyleAttr, defStyleRes);
		String drawableName = array.getString(0);
		// The string is copied out before recycling, because a TypedArray must not be read after
		// recycle().
		array.recycle();
		return isDrawableNameTintable(drawableName);
	}

	public static boolean isDrawableNameTintable(String drawableName) {
		// matches() requires the whole name to fit the pattern, not just a part of it.
		return !Str.isEmpty(drawableName) && REG_ALPHA_RES_NAME.matcher(drawableName).matches();
	}


	public static Drawable getDrawable(Context context, int resId, int tintColor) {
		return getTintedDrawable(context, resId, tintColor);
	}

	public static Drawable getDrawableTinted(Context context, int resId) {
		return getAttrTintedDrawable(context, resId, R.attr.drawableTint);
	}

	public static Drawable getDrawableTintedMenuAction(Context context, int resId) {
		return getAttrTintedDrawable(context, resId, R.attr.drawableTintMenuAction);
	}

	public static Drawable getDrawableTintedMenuDropdown(Context context, int resId) {
		// Unlike the action variant, this resolves the id through ATR.getResource before loading.
		return getAttrTintedDrawable(context, ATR.getResource(context, resId), R.attr.drawableTintMenuDropdown);
	}

	public static Drawable getAttrTintedDrawable(Context context, int resId, int colorAttrId) {
		D.wc("DEPRECATED CYAN");
		return getTintedDrawable(context, resId, Color.CYAN);
	}

	public static Drawable getTintedDrawable(Context context, int resId, int color) {
		D.wc("DEPRECATED");

		// A zero id returns null before any lookup, and getCombinedDrawable rejects that null when
		// it arrives through getSubmenuDrawable.
		if(resId == 0)
			return null;

		Drawable drawable = getDrawable(context, resId);

		// The decision uses the bare entry name, without package or type; a name that fails the
		// pattern returns the drawable exactly as loaded.
		return (!isDrawableNameTintable(context.getResources().getResourceEntryName(resId)))
		       ? drawable :
		       tintDrawable(drawable, Color.MAGENTA);
	}

	public static Drawable tintDrawableFromAttr(Context context, Drawable target, int attr) {
		return tintDrawable(target, ATR.getColor(context, attr));
	}

	public static Drawable tintDrawable(Drawable target, int color) {
		D.wc("DEPRECATED");
		// A null target is returned as null.
		if(target == null)
			return null;
		// mutate() detaches this drawable's state from other drawables loaded from the same
		// resource, so the color filter does not recolor them.
		Drawable d = target.mutate();
		d.mutate().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
		return d;
	}

	public static Drawable attrTintNonMaterial3DrawableResId(Context context, int resId, int colorAttr) {
		return tintNonMaterial3Drawable(getDrawable(context, resId), ATR.getColor(context, colorAttr));
	}

	public static Drawable tintNonMaterial3DrawableResId(Context context, int resId, int color) {
		return tintNonMaterial3Drawable(getDrawable(context, resId), color);
	}

	public static Drawable attrTintNonMaterial3Drawable(Context context, Drawable target, int colorAttr) {
		return tintNonMaterial3Drawable(target, ATR.getColor(context, colorAttr));
	}

	public static Drawable tintNonMaterial3Drawable(Drawable target, int color) {
		// Passing null through lets the resource-id wrappers forward the null that getDrawable
		// returns for ids of zero or below.
		if(target == null)
			return null;
		Drawable d = target.mutate();
		// SRC_IN keeps the drawable's alpha shape and replaces its color. A color of 0
		// (Color.TRANSPARENT) instead sets the tint mode to SRC and leaves any existing color
		// filter in place.
		if(color != Color.TRANSPARENT)
			d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		else
			DrawableCompat.setTintMode(d, PorterDuff.Mode.SRC);
		return d;
	}

	public static int getColorForHue(int hue, float saturation, final float targetIntensity) {
		final float resultIntensity = targetIntensity;

		// The first pass uses the target as the HSV value and measures the Lab lightness of the
		// resulting color.
		int resultColor = Color.HSVToColor(new float[]{hue, saturation, resultIntensity});
		// The value is rescaled by target/measured and multiplied by the target again: with a
		// target of 0.5 and a measured 0.8, the second value is 0.5 * (0.5 / 0.8) = 0.3125.
		return Color.HSVToColor(new float[]{hue, saturation, targetIntensity * (targetIntensity / getColorIntensity(resultColor))});
	}

	/**
	 * Generates an hsl color and keeps adjusting its lightness while its intensity differs too much from the target intensity
	 * @param hue [0, 360]
	 * @param saturation [0, 1]
	 * @param targetIntensity (data from rgb_to_lab()) [0, 1]
	 * @return rgb color
	 */
	public static int getColorForHSI(int hue, float saturation, final float targetIntensity) {
		// validate
		if(hue < 0 || hue > 360)
			throw new IllegalArgumentException("invalid hue=" + hue);
		if(saturation < 0f || saturation > 1f)
			throw new IllegalArgumentException("invalid sat=" + saturation);
		if(targetIntensity < 0f || targetIntensity > 1f)
			throw new IllegalArgumentException("invalid intensity=" + targetIntensity);

		// Lightness starts at the target, and each pass adds half of the remaining error. The loop
		// stops once the measured intensity is within 0.1 of the target, which makes the
		// half-error at most 0.05.
		float intensity = targetIntensity;
		float error = 0f;
		int resultColor;
		// Example: a target of 0.5 starts at lightness 0.5 with error 0; if that color measures
		// 0.7, the error becomes -0.1 and the next pass uses lightness 0.4.
		do {
			// Create color from the corrected intensity
			resultColor = HSLToColor(new float[]{hue, saturation, intensity += error});

			// Calc intensity error
			error = (targetIntensity - getColorIntensity(resultColor)) / 2f;
		} while(Math.abs(error) > .05);
		return resultColor;
	}

	public static float getColorIntensity(int color) {
		// Returns L* divided by 100, so black gives 0 and white gives 1. The Color accessors
		// return 8-bit channels, which is the 0-255 range rgb_to_lab expects.
		return rgb_to_lab(Color.red(color), Color.green(color), Color.blue(color))[0] / 100f;
	}


	/**
	 * @param hsl [h:0-360, s:0-1, l:0-1]
	 */
	public static int HSLToColor(float[] hsl) {
		return HSLToColor(hsl[0], hsl[1], hsl[2]);
	}

	/**
	 * @param h [0- 360]
	 * @param s [0-1]
	 * @param l [0-1]
	 */
	public static int HSLToColor(float h, float s, float l) {
		float[] hsv = hsl_to_hsv(h, s, l);
		// The hue is truncated to whole degrees, and Color.HSVToColor builds an opaque ARGB int
		// from the HSV triple.
		return Color.HSVToColor(new float[]{(int) hsv[0], hsv[1], hsv[2]});
	}

	public static float[] ColorToHSL(int color) {
		float[] hsv = new float[3];
		// Color.colorToHSV reads only the RGB channels, so alpha is lost in the result.
		Color.colorToHSV(color, hsv);
		return hsv_to_hsl(hsv[0], hsv[1], hsv[2]);
	}

	public static float[] hsv_to_hsl(float h, float s, float v) {
		// Example: s = 1 and v = 1 give ll = 1, den = 1, ss = 1 and lightness 0.5, so a full-value
		// pure hue becomes HSL (h, 1, 0.5).
		float ll = ((2f - s) * v);
		float den = (ll <= 1f) ? ll : (2f - ll);
		// den is zero for black (v = 0) and for white (s = 0, v = 1); in those cases HSL
		// saturation is set to 0 rather than divided.
		float ss = (den == 0f) ? 0f : s * v / den;
		ll /= 2f;
		return new float[] { h, ss, ll };
	}

	public static float[] hsl_to_hsv(float h, float s, float l) {
		// This is the inverse of hsv_to_hsl: l = 0.5 and s = 1 give vv = 1, ss = 1, v = 1 and s_v
		// = 2 / 2 = 1, so HSL (h, 1, 0.5) maps back to HSV (h, 1, 1).
		float vv = l * 2f;
		float ss = s * ((vv <= 1f) ? vv : (2f - vv));
		float v = (vv + ss) / 2f;
		float s_v = (2f * ss) / (vv + ss);
		return new float[] { h, s_v, v };
	}

	///////////////////////////////
	// RgbToLab
	///////////////////////////////

	public static float[] rgb_to_lab(float r, float g, float b) {
		// Inputs are 8-bit channel values in 0-255, normalized here to 0-1.
		final double bR = r / 255f;
		final double bG = g / 255f;
		final double bB = b / 255f;

		// This undoes the sRGB transfer curve: values above 0.04045 use the power curve, and
		// smaller ones use the linear segment.
		final double var_R = (bR > 0.04045) ? Math.pow((bR + 0.055d) / 1.055d, 2.4) : bR / 12.92d;
		final double var_G = (bG > 0.04045) ? Math.pow((bG + 0.055d) / 1.055d, 2.4) : bG / 12.92d;
		final double var_B = (bB > 0.04045) ? Math.pow((bB + 0.055d) / 1.055d, 2.4) : bB / 12.92d;

		// Converts linear sRGB to CIE XYZ with the sRGB D65 matrix, scaled so that white has Y =
		// 100 * (0.2126 + 0.7152 + 0.0722) = 100.
		final double X = (float) (var_R * 100d) * 0.4124 + var_G * 100d * 0.3576 + var_B * 100d * 0.1805;
		final double Y = (float) (var_R * 100d) * 0.2126 + var_G * 100d * 0.7152 + var_B * 100d * 0.0722;
		final double Z = (float) (var_R * 100d) * 0.0193 + var_G * 100d * 0.1192 + var_B * 100d * 0.9505;

		// ref value for D65 2°
		final double ref_X = 95.047d;
		final double ref_Y = 100.000d;
		final double ref_Z = 108.883d;

		// Dividing by the D65 white point maps white to 1 on each axis.
		double var_X = (X / ref_X);
		double var_Y = (Y / ref_Y);
		double var_Z = (Z / ref_Z);

		// Values above 0.008856 take a cube root and smaller ones a linear segment, following the
		// CIE Lab definition.
		if(var_X > 0.008856)
			var_X = Math.pow(var_X, 1d / 3d);
		else
			var_X = (7.787 * var_X) + (16d / 116d);
		if(var_Y > 0.008856)
			var_Y = Math.pow(var_Y, 1d / 3d);
		else
			var_Y = (7.787 * var_Y) + (16d / 116d);
		if(var_Z > 0.008856)
			var_Z = Math.pow(var_Z, 1d / 3d);
		else
			var_Z = (7.787 * var_Z) + (16d / 116d);

		// L* spans 0 to 100. White gives var_Y = 1 and L* = 116 - 16 = 100; black gives var_Y =
		// 16/116 and L* = 0.
		final float L = (float) ((116d * var_Y) - 16d);
		final float a = (float) (500d * (var_X - var_Y));
		final float b2 = (float) (200d * (var_Y - var_Z));

		return new float[] { L, a, b2 };
	}

	///////////////////////////////
	// LabToRgb - Lab<->RGB
	///////////////////////////////

	public static float[] lab_to_rgb(final float ll, final float aa, final float bb) {
		// This is the inverse of rgb_to_lab: it first recovers the Lab f-values from L*, a* and
		// b*.
		final double var_Y = (ll + 16d) / 116d;
		final double var_X = (double) aa / 500d + var_Y;
		final double var_Z = var_Y - (double) bb / 200d;

		// Each f-value is cubed back, unless its cube is at or below 0.008856, in which case the
		// linear segment is inverted instead.
		final double var_Y0 = (Math.pow(var_Y, 3) > 0.008856) ? Math.pow(var_Y, 3d) : (var_Y - 16d / 116d) / 7.787d;
		final double var_X0 = (Math.pow(var_X, 3d) > 0.008856) ? Math.pow(var_X, 3d) : (var_X - 16d / 116d) / 7.787d;
		final double var_Z0 = (Math.pow(var_Z, 3d) > 0.008856) ? Math.pow(var_Z, 3d) : (var_Z - 16d / 116d) / 7.787d;

		// ref value for D65 2°
		final double ref_X = 95.047d;
		final double ref_Y = 100.000d;
		final double ref_Z = 108.883d;

		// Scales by the D65 white point and divides by 100, so XYZ lands in the 0-1 range for the
		// matrix below.
		final double X = ref_X * var_X0 / 100d;
		final double Y = ref_Y * var_Y0 / 100d;
		final double Z = ref_Z * var_Z0 / 100d;

		// Converts XYZ to linear sRGB with the inverse sRGB matrix.
		final double var_R = X * 3.2406 + Y * -1.5372 + Z * -0.4986;
		final double var_G = X * -0.9689 + Y * 1.8758 + Z * 0.0415;
		final double var_B = X * 0.0557 + Y * -0.2040 + Z * 1.0570;

		// Reapplies the sRGB transfer curve and scales to 0-255. Results are not clamped, so
		// out-of-gamut Lab input can give channels below 0 or above 255.
		final float r = (float) (((var_R > 0.0031308) ? 255 * (1.055 * Math.pow(var_R, 1 / 2.4) - 0.055) : 255 * (12.92 * var_R)));
		final float g = (float) (((var_G > 0.0031308) ? 255 * (1.055 * Math.pow(var_G, 1 / 2.4) - 0.055) : 255 * (12.92 * var_G)));
		final float b = (float) (((var_B > 0.0031308) ? 255 * (1.055 * Math.pow(var_B, 1 / 2.4) - 0.055) : 255 * ((12.92 * var_B))));

		return new float[] { r, g, b };
	}

	//////////////////////
	// Selectors
	//////////////////////

	public static Drawable getSelectedDrawable(Context c, int drawableResId) {
		// Tints the icon with the theme's colorPrimary before placing it over the selection
		// background.
		return getSelectedDrawable(c, attrTintNonMaterial3DrawableResId(c, drawableResId, R.attr.colorPrimary));
	}

	public static Drawable getSelectedDrawable(Context c, Drawable d) {
		// The baseline_selected_28 background, tinted with colorSecondaryContainer, is drawn
		// below, and the icon is centered over it; the output takes the background's size.
		return getCombinedDrawable(c,
				DH.attrTintNonMaterial3Drawable(c, ContextCompat.getDrawable(c, R.drawable.baseline_selected_28), R.attr.colorSecondaryContainer),
				d);
	}

	public static Drawable getSubmenuDrawableTintedMenuAction(Context context, int iconResId) {
		return getSubmenuDrawable(context, iconResId, R.attr.drawableTintMenuAction);
	}

	public static Drawable getSubmenuDrawableTintedMenuDropdown(Context context, int iconResId) {
		return getSubmenuDrawable(context, ATR.getResource(context, iconResId), R.attr.drawableTintMenuDropdown);
	}

	public static Drawable getSubmenuDrawable(Context context, int iconResId, int tintAttr) {
		// The same resolved color tints both the icon and the expandable indicator. A zero
		// iconResId makes getTintedDrawable return null, which getCombinedDrawable rejects with
		// IllegalArgumentException.
		int color = ATR.getColor(context, tintAttr);
		return getSubmenuDrawable(context, DH.getTintedDrawable(context, iconResId, color), color, tintAttr);
	}

	public static Drawable getSubmenuDrawable(Context context, Drawable icon, int tintAttr) {
		return getSubmenuDrawable(context, icon, ATR.getColor(context, tintAttr), tintAttr);
	}

	public static Drawable getSubmenuDrawable(Context context, Drawable icon, int itemTextTintColor, int tintAttr) {
		// ButtonMenu.getMenuItemIcon supplies the ic_expandable_black_30dp indicator, which is
		// drawn below, with the icon centered on top of it.
		return getCombinedDrawable(context,
				ButtonMenu.getMenuItemIcon(context, R.drawable.ic_expandable_black_30dp, itemTextTintColor, tintAttr),
				icon
		);
	}

	//////////////////////
	// generic
	//////////////////////

	public static Drawable getCombinedDrawable(Context c, int d1, int d2) {
		// ContextCompat.getDrawable resolves both ids against the context's theme; a null from
		// either lookup is rejected below.
		return getCombinedDrawable(c, ContextCompat.getDrawable(c, d1), ContextCompat.getDrawable(c, d2));
	}

	public static Drawable getCombinedDrawable(Context c, Drawable bellowIcon, Drawable aboveIcon) {
		if(bellowIcon == null)
			throw new IllegalArgumentException("invalid bellowIcon=" + bellowIcon);
		if(aboveIcon == null)
			throw new IllegalArgumentException("invalid aboveIcon=" + aboveIcon);

		// The lower icon's intrinsic width z and height w set the bitmap size, so both must be
		// positive; Bitmap.createBitmap rejects zero or negative sizes. Example: a 30x30 lower
		// icon with a 24x24 upper icon gives x = y = 3.
		int z = bellowIcon.getIntrinsicWidth(), w = bellowIcon.getIntrinsicHeight();
		int av = aboveIcon.getIntrinsicWidth(), ah = aboveIcon.getIntrinsicHeight();
		// center the above icon over the bellow icon
		int x = (z - av) / 2, y = (w - ah) / 2;
		Bitmap bmp = Bitmap.createBitmap(z, w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// setBounds changes the drawables passed in, so callers see the new bounds on their own
		// objects afterwards.
		bellowIcon.setBounds(0, 0, z, w);
		// An upper icon larger than the lower one gets negative offsets and is clipped at the
		// bitmap edges.
		aboveIcon.setBounds(x, y, av + x, ah + y);
		// Drawing order sets the stacking: the lower icon is drawn first, then the upper icon over
		// it.
		bellowIcon.draw(canvas);
		aboveIcon.draw(canvas);
		// The result wraps a fixed bitmap, so later tint or state changes on the source drawables
		// do not reach it.
		return new BitmapDrawable(c.getResources(), bmp);
	}

	//////////////////////
	// debug
	//////////////////////

	public static String info(Bitmap bitmap) {
		if(bitmap == null)
			return null;
		// A null bitmap gives null; otherwise the DO.d text is followed by the pixel size, e.g.
		// {48x48}.
		return DO.d(bitmap) + "{" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
	}

	public static String info(Drawable drawable) {
		if(drawable == null)
			return null;
		// Adds the intrinsic size and current bounds, then the bitmap size for a BitmapDrawable
		// and the tag for an AnyDrawable.
		return DO.d(drawable) + "{" + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + ", b=" + drawable.getBounds() +
		       (drawable instanceof BitmapDrawable ? ", bitmap=" + info(((BitmapDrawable) drawable).getBitmap()) : "") +
		       (drawable instanceof AnyDrawable ? ", tag=" + ((AnyDrawable) drawable).tag : "") +
		       "}";
	}
}
