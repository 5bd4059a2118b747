/*
 * A callback taking two arguments and returning nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable2<A, B> {
	void run(A a, B b);
}
