/*
 * Two callback interfaces, with static run helpers that call a listener only when it is non-null,
 * so callers may pass null.
 */
package com.solvelin.appsupport.helper;

/**
 * Listener interfaces, and null-safe ways to call them.
 */
public class LIS {

	public interface OnFinishedListener {
		void onFinished(boolean success);
	}

	public interface OnDoneListener {
		void onDone();
	}

	public static void run(OnFinishedListener listener, boolean success) {
		if (listener != null)
			listener.onFinished(success);
	}

	public static void run(OnDoneListener listener) {
		if (listener != null)
			listener.onDone();
	}
}
