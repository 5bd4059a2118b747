package com.solvelin.appsupport.helper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Array and value helpers.
 */
public class AR {

	/**
	 * @return the first index whose element equals value, or -1
	 */
	public static int indexOf(Object[] array, Object value) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (value == null ? array[i] == null : value.equals(array[i]))
					return i;
		return -1;
	}

	/**
	 * @param charset null for UTF-8
	 */
	public static String getString(byte[] bytes, String charset) {
		return new String(bytes, charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8);
	}

	public static String getString(Object value) {
		return value != null ? value.toString() : null;
	}
}
