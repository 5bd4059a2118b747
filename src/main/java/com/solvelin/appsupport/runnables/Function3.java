package com.solvelin.appsupport.runnables;

/**
 * @param <R> result type
 */
public interface Function3<R, A, B, C> {
	R run(A a, B b, C c);
}
