/*
 * Stateless numeric helpers for rounding, ulp-based float comparison, lenient parsing, display
 * formatting, clamping, interpolation and angle conversion. Some forward to others: crop calls
 * clamp, and getBase2ExponentialInt goes through getExponentialFloor and getExponent.
 */
package com.solvelin.appsupport.helper;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class MH {

	public static double round(double d, int precision) {
		if(precision < 0)
			throw new IllegalArgumentException();

		// Example: round(3.14159, 2) uses factor 100, and Math.round(314.159) = 314, which gives
		// 3.14 after dividing.
		long factor = (long) Math.pow(10, precision);
		return (double) Math.round(d * factor) / (double) factor;
	}

	/** Returns <tt>true<tt> if both arguments are almost equal e.g.
	 * differ by less than 5 ulps. */
	public static boolean almostEqual(float a, float b) {
		return almostEqual(a, b, 5);
	}

	public static boolean almostEqual(float a, float b, int ulps) {
		// The equality test comes first because infinity minus infinity is NaN, which would fail
		// the tolerance check.
		if(a == b) { // handle infinity
			return true;
		} else {
		// The allowed gap is ulps times the larger unit in the last place of the two values.
		return Math.abs(a - b) < ulps * Math.max(Math.ulp(a), Math.ulp(b));
		}
	}

	public static int getInt(Object o) {
		try {
			// Null becomes the text "null", so null, decimals and overflowing values all give 0.
			return Integer.parseInt(String.valueOf(o));
		} catch(Throwable throwable) {
			return 0;
		}
	}

	/**
	 * Counts the digits after the dot in Double.toString. 1.25 gives 2, and 3.0 gives 0 because a
	 * lone "0" counts as none. An exponent form counts its real decimals: 1.0E-5 gives 5.
	 */
	public static int getDecimalsCount(double d) {
		String str = Double.toString(Math.abs(d));
		if(str.indexOf('E') >= 0) {
			// "1.0E-5" parses to unscaled 10 with scale 6; stripping zeros leaves scale 5. Large
			// values such as 1.0E10 have a negative scale, which is raised to 0.
			return Math.max(0, new BigDecimal(str).stripTrailingZeros().scale());
		}
		String[] arr = str.split("\\.");
		if(arr.length != 1 && !arr[1].equals("0")) {
			int lg = arr[1].length();
			return lg;
		}
		return 0;
	}

	/**
	 * Formats a number for user display (depending on locale)
	 */
	public static String numberFormat(double value, int maxDecimals) {
		NumberFormat format = NumberFormat.getInstance();
		// Uses the default locale's separators and grouping; fraction digits beyond maxDecimals
		// are rounded away.
		format.setMaximumFractionDigits(maxDecimals);
		return format.format(value);
	}

	public static String toString(float f) {
		// The cast drops the fraction, so 3.0f prints as "3" and 3.5f as "3.5". Values outside the
		// int range saturate, differ from f, and print in float form.
		float val = (float)(int)f;
		if(val - f == 0f) {
			return String.valueOf((int) f);
		} else {
			return String.valueOf(f);
		}
	}

	public static String toString(double d) {
		double val = (double) (int) d;
		if(val - d == 0d) {
			return String.valueOf((int) d);
		} else {
			return String.valueOf(d);
		}
	}

	@Deprecated
	public static double crop(double val, double min, double max) {
		return clamp(val, min, max);
	}

	public static int getBase2ExponentialInt(double val) {
		// Example: 10 gives log2 of about 3.32, floored to 3, so the result is 2^3 = 8.
		return (int)getExponentialFloor(val, 2d);
	}

	public static double getExponentialFloor(double val, double base) {
		return Math.pow(base, Math.floor(getExponent(val, base)));
	}

	public static double getExponent(double val, double base) {
		// Change of base; Math.log gives NaN for negative val and negative infinity for zero.
		return Math.log(val) / Math.log(base);
	}

	public static Double parseDouble(CharSequence str, Double def) {
		try {
			// A null CharSequence becomes "null", fails to parse, and returns def.
			return Double.parseDouble(String.valueOf(str));
		} catch(Throwable e) {
			return def;
		}
	}

	public static String getPercentString(double percent) {
		double lVal = percent;
		lVal *= 100;
		// The value is floored, not rounded: 0.256 gives "25.0%", and -0.011 gives "-2.0%".
		lVal = Math.floor(lVal);
		return lVal + "%";
	}

	public static float cap(float min, float value, float max) {
		if(value < min) {
			return min;
		} else if(value > max) {
			return max;
		} else {
			return value;
		}
	}

	public static int cap(int min, int value, int max) {
		if(value < min) {
			return min;
		} else if(value > max) {
			return max;
		} else {
			return value;
		}
	}

	public static double clamp(double val, double min, double max) {
		if(val < min) {
			return min;
		} else if(val > max) {
			return max;
		} else {
			return val;
		}
	}

	public static float clamp(float val, float min, float max) {
		if(val < min) {
			return min;
		} else if(val > max) {
			return max;
		} else {
			return val;
		}
	}

	public static int clamp(int val, int min, int max) {
		if(val < min) {
			return min;
		} else if(val > max) {
			return max;
		} else {
			return val;
		}
	}

	public static boolean containsBit(int value, int mask) {
		// True only when every bit of mask is set in value; a mask of 0 is always contained.
		return (value & mask) == mask;
	}

	public static double degFromRad(double rad) {
		return rad * 180 / Math.PI;
	}

	public static float degFromRad(float rad) { return (float)(rad * 180f / Math.PI); }

	@Deprecated
	public static double getPercentValue(double percent, double min, double max) {
		return min + percent * (max - min);
	}


	@Deprecated
	public static double getValuePercent(double value, double min, double max) {
		return (value - min) / (max - min);
	}

	/**
	 * Linear interpolation: t = 0 gives a, t = 1 gives b, and t = 0.25 between 10 and 20 gives
	 * 12.5.
	 */
	public static double mix(double t, double a, double b) { return a + (b - a) * t; }

	public static float mix(float t, float a, float b) { return a + (b - a) * t; }

	@Deprecated
	public static double nanoSec(double sec) {
		return sec * 1000000000d; // 1e9
	}

	public static double radFromDeg(double deg) {
		return deg * Math.PI / 180;
	}
	public static float radFromDeg(float deg) { return (float)(deg * Math.PI / 180); }
}
