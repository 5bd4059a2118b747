package com.solvelin.appsupport.adapter.worker;

import android.app.Activity;

/**
 * Base for tasks that load data for a recycled item.
 *
 * @param <T> item type
 * @param <WRI> item wrapper type
 */
public abstract class WorkerTask<T, WRI extends WorkerRecycledItem<T>> implements Runnable {
	// canceled=true => don't do anything, don't initiate heavyweight tasks anymore
	public boolean canceled;
	
	protected Activity activity;
	protected WRI recycledView; // item (applied after thread execution)
	protected Runnable onLoadFinishedListener;
	
	// run on the UI thread after the task finished successfully
	protected Runnable onLoadFinishedPrivateListener = new Runnable() {
		@Override
		public void run() {
			// A recycled view may have been given a newer task; only the current task applies its
			// result and then releases the view.
			if (recycledView.thread == WorkerTask.this) { // ensure task is actually correct (not replaced)
				onLoadFinishedListener.run();
				recycledView.thread = null;
			}
		}
	};
	
	public WorkerTask(Activity activity, WRI recycledItem, Runnable onLoadFinishedListener) {
		this.activity = activity;
		this.recycledView = recycledItem;
		this.onLoadFinishedListener = onLoadFinishedListener;
	}
	
	/**
	 *
	 * @return TRUE if the task ran to completion (store result in recycledView)
	 */
	public abstract boolean runTask();
	
	@Override
	public void run() {
		if (canceled)
			return;
		
		boolean success = runTask();
		// Checked again after runTask so a cancel during loading skips posting to the UI thread.
		if (canceled)
			return;
		
		if (success) {
			// The finished listener runs only on success, and always on the UI thread.
			activity.runOnUiThread(onLoadFinishedPrivateListener);
		}
	}
	
	/**
	 * Stop the loading process a.s.a.p., to not waste resources. The object is
	 * not destroyed, so the canceled flag can still be checked afterwards.
	 */
	public void cancel() {
		// Only sets the flag; running work stops where canceled is checked.
		canceled = true;
	}
	
}
