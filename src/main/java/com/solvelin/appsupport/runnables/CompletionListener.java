package com.solvelin.appsupport.runnables;

/**
 * A Runnable that accepts consequences:
 * - Success: this listener
 * - Error: this listener with exception param
 */
public class CompletionListener implements Runnable {

	/**
	 * Calls onComplete(false, e) if CompletionListener is available
	 *
	 * If CompletionListener is not available, just throw exception - programmer is
	 * advised to use exceptions to avoid silent fails on async taskDone
	 */
	public static void propagateError(Throwable e, CompletionListener listener) {
		if (listener == null) {
			throw new RuntimeException(e);
		}
		else {
			listener.onComplete(false, e);
		}
	}

	/**
	 * Must be manually called
	 */
	public final void onComplete(boolean success) {
		onComplete(success, null);
	}

	/**
	 * Must be manually called, but might be catched by the CompletionListener implementation
	 */
	public void onComplete(boolean success, Throwable e) {
		if (success) {
			onSuccess();
		}
		else {
			onFailure(e);
		}
	}

	@Override
	public void run() {
		onComplete(true, null);
	}

	// -- for completion listener automated use

	protected void onSuccess() {}

	protected void onFailure(Throwable e) {}
}
