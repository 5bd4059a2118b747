/*
 * Hash helpers that combine ints with the multiplier 31, and debug text that builds "{ClassName
 * identity details}". identity picks the identity hash, the object's own hash, or nothing,
 * depending on what hashCode returns.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.helpers.Str;

public class OH {
	public static final int HIDDEN_IDENTITY = -511491503;

	public static int hash(int... hashes) {
		int result = 1;
		for(int i : hashes) {
			// Example: hash(2, 3) as varargs is (1*31 + 2)*31 + 3 = 1026, matching the
			// two-argument overload.
			result = result * 31 + i;
		}
		return result;
	}

	@Deprecated
	public static int hash(Object[] objects) {
		if(objects != null) {
			int hash = 1;
	
			for(Object element : objects) {
				hash = hash * 31 + (element == null ? 0 : element.hashCode());
			}
	
	
			return hash;
	
		} else {
			return 0;
		}
	}

	/**
	 * Returns i itself, which differs from the varargs form with one element (31 + i).
	 */
	public static int hash(int i) { return i;	}

	public static int hash(int a, int b) {
		return (a + 31) * 31 + b;
	}

	public static int hash(int a, int b, int c) {
		return ((a + 31) * 31 + b) * 31 + c;
	}

	public static int hash(boolean value) { return Boolean.valueOf(value).hashCode();	}

	public static int hash(float f) { return Float.floatToIntBits(f);	}

	public static int hash(Rect r) {
		if (r == null) {
			return 0;
		}
		int result = 1;
		result = 31 * result + r.left;
		result = 31 * result + r.top;
		result = 31 * result + r.right;
		result = 31 * result + r.bottom;
		return result;
	}

	public static int hash(RectF r) {
		if (r == null) {
			return 0;
		}
		int result = 1;
		result = 31 * result + Float.floatToIntBits(r.left);
		result = 31 * result + Float.floatToIntBits(r.top);
		result = 31 * result + Float.floatToIntBits(r.right);
		result = 31 * result + Float.floatToIntBits(r.bottom);
		return result;
	}

	public static int hash(String s) {
		return s != null ? s.hashCode() : 0;
	}

	public static String format(Object object, String format, Object... args) {
		return format(object, false, format, args);
	}

	public static String format(Object object, boolean useAddress, String format, Object... args) {
		String represent = _getClassRepresentativeName(object);
		// The detail part appears only for a non-empty format and is prefixed with a space.
		String formated = (!Str.isEmpty(format) ? (" " + Str.format(format, args)) : "");
		return  "{" + represent + identity(object, useAddress) + formated + "}";
	}


	public static String identity(Object object) {
		return identity(object, false);
	}

	public static String identity(Object object, boolean useAddress) {
		int hash = object != null ? object.hashCode() : 0;
		int objector = System.identityHashCode(object);
		// An object whose hashCode returns HIDDEN_IDENTITY prints nothing. If hashCode equals the
		// identity hash, it prints "@" plus hex. Otherwise hashes 0..65535 print as "#42", others
		// as "#0x" plus hex, with the address first when useAddress is set. Null has hash 0 and
		// identity 0, so it takes the "@" branch.
		if(hash == HIDDEN_IDENTITY) {
			return "";
		} else if(hash == objector) {
			return "@" + intHex(objector);
		} else {
			return  ((useAddress ? "@" + intHex(objector) : "")
					+ (hash >= 0 && hash <= 65535 ? "#" + hash : "#0x" + intHex(hash)));
		}

	}

	public static boolean equals(Object object1, Object object2) {
		if(object1 == null) {
			return object2 == null;
		} else {
			return object1.equals(object2);
		}
	}

	public static String export(String value) {
		if(value != null) {
			// Wraps the value in quotes and escapes only CR and LF; null yields the bare word
			// null.
			return "\"" + value.replace("\r", "\\r").replace("\n", "\\n") + "\"";
		} else {
			return "null";
		}
	}

	public static String intHex(int val) {
		return Str.format("%08x", val).toUpperCase();
	}

	protected static String _getClassRepresentativeName(Object o) {
		String className;
		if(o != null) {
			Class<?> clazz = o.getClass();
			// For nested or anonymous classes, the name runs from the last package dot before the
			// first '$', e.g. "pkg.Outer$1" becomes "Outer$1", since getSimpleName is empty for
			// anonymous classes.
			int firstDollar = clazz.getName().indexOf('$');
			if(firstDollar != -1) {
				int lastDot = clazz.getName().lastIndexOf('.', firstDollar);
				className = clazz.getName().substring(lastDot + 1);
			} else {
				className = clazz.getSimpleName();
			}
		} else {
			className = "??";
		}
		return className;
	}

}
