package com.solvelin.appsupport.activity.exceptions;

import com.solvelin.appsupport.activity.BaseActivity;

/**
 * Default handler for uncaught exceptions: the activity reports and shows the exception, then the
 * handler that was the default before (the platform's, which ends the process) gets it.
 */
public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final BaseActivity activity;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public BaseActivityUncaughtExceptionHandler(BaseActivity activity) {
		this.activity = activity;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Each activity creation installs a new handler; the one it replaces is skipped, so the
		// handlers do not chain and the exception is reported once.
		if (previous instanceof BaseActivityUncaughtExceptionHandler)
			previous = ((BaseActivityUncaughtExceptionHandler) previous).previousHandler;
		previousHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			activity.handleException(throwable, true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, throwable);
	}
}
