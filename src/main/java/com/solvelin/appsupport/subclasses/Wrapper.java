package com.solvelin.appsupport.subclasses;

/**
 * Holds one value, e.g. to return it from an anonymous class.
 */
public class Wrapper<T> {
	private T value;

	public void set(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}
}
