package com.solvelin.appsupport.runnables;

/**
 * @param <R> result type
 */
public interface Function1<R, A> {
	R run(A a);
}
