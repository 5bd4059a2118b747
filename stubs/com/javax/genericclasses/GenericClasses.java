package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

/**
 * Stand-in for the GenericClasses helper (not served here): hands on to typetools' TypeResolver.
 */
public class GenericClasses {

	/** Raw classes of type's type arguments, as resolved for the class of instance (a subtype of type). */
	@SuppressWarnings("unchecked")
	public static <T> Class<?>[] resolveRawArguments(Class<T> type, Object instance) {
		return TypeResolver.resolveRawArguments(type, (Class<? extends T>) instance.getClass());
	}
}
