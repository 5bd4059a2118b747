/*
 * Mutable color kept as hue, saturation and value floats plus an integer alpha, converted to and
 * from packed ARGB ints through Android's Color class.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.graphics.Color;

import com.zalvotec.debug.DO;

import java.util.Objects;

import java.util.Arrays;

public class HSVA {

	private final float[] hsv = new float[3];
	private int alpha;

	public HSVA(float h, float s, float v, int a) {
		alpha = a;
		hsv[0] = h;
		hsv[1] = s;
		hsv[2] = v;
	}

	/**
	 * colorToHSV fills hue in [0, 360) and saturation and value in [0, 1].
	 */
	public HSVA(int color) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
	}

	/**
	 * Alpha is passed separately because the hsv array holds none; the setters do not clamp, so
	 * values outside these ranges reach HSVToColor unchanged.
	 */
	public int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	// GETTERS
	public float getHue() {
		return hsv[0];
	}

	public float getSaturation() {
		return hsv[1];
	}

	public float getValue() {
		return hsv[2];
	}

	public int getAlpha() {
		return alpha;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		HSVA hsva = (HSVA) o;
		// Floats are compared bit by bit, so hues of 0.0 and -0.0 differ, and any rounding
		// difference makes two colors unequal.
		return alpha == hsva.alpha &&
				Arrays.equals(hsv, hsva.hsv);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hash(alpha) + Arrays.hashCode(hsv);
	}

	@Override
	public String toString() {
		return DO.d(this) + "{" +
				"hsv=" + Arrays.toString(hsv) +
				", alpha=" + alpha +
				'}';
	}

	// SETTERS
	public void setHue(float h) {
		hsv[0] = h;
	}

	public void setSaturation(float s) {
		hsv[1] = s;
	}

	public void setValue(float v) {
		hsv[2] = v;
	}

	public void setAlpha(int a) {
		alpha = a;
	}

}
