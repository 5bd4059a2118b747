package com.solvelin.appsupport.helper;

import java.lang.reflect.Field;

/**
 * Reflection helpers.
 */
public class RH {

	/**
	 * Reads a field declared by cls, even a private one, from obj.
	 */
	public static Object getField(Class<?> cls, Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
}
