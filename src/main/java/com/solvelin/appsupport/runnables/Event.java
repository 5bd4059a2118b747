package com.solvelin.appsupport.runnables;

import java.util.ArrayList;

/**
 * Listeners waiting for one occurrence: callAndClear() runs each once, in the order added.
 */
public class Event {
	private final ArrayList<Runnable> listeners = new ArrayList<>();

	public synchronized void addListener(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * The list is emptied before running, so a listener added meanwhile waits for the next call.
	 */
	public void callAndClear() {
		ArrayList<Runnable> toRun;
		synchronized (this) {
			toRun = new ArrayList<>(listeners);
			listeners.clear();
		}
		for (Runnable r : toRun)
			r.run();
	}
}
