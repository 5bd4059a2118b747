package com.solvelin.appsupport.adapter.worker;

/**
 * A recycled view's item and the task currently loading for it (null when none).
 */
public class WorkerRecycledItem<T> {
	public WorkerTask<T, ?> thread;
	public T item;
}
