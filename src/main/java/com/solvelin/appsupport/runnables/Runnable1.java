/*
 * A callback taking one argument and returning nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable1<A> {
	void run(A a);
}
