package com.solvelin.appsupport.runnables;

/**
 * @param <R> result type
 */
public interface Function2<R, A, B> {
	R run(A a, B b);
}
