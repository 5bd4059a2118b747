/*
 * Runs a Runnable on a new thread, on the UI path or inline, routing any throwable to
 * handleException. handleException reports the error, then tries AH.showMessage and falls back to
 * AH.toast if that throws.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class ThreadHelper {
	public static void runOnNewThreadHandled(final Context context, String threadNm, final Runnable runnable) {
		final Error callerError = new Error("dummy for caller, threadName=" + threadNm); // captures the caller's stack for reporting
		// On failure, both e and callerError are logged, callerError is reported, and then
		// handleException runs on this worker thread with e.
		Thread thr = new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					D.e("e=" + e);
					D.e("callerError=" + callerError);
					callerError.printStackTrace();
					A.sendNonFatalException(callerError);
					handleException(context, e, false);
				}
			}
		}, threadNm);
		thr.start();
	}

	public static void runOnUiThreadHandled(final Context context, final Runnable runnable) {
		// Throwables from the runnable go to handleException inside the posted task instead of
		// propagating.
		AH.runOnUI(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					handleException(context, e, false);
				}
			}
		});
	}

	/**
	 * Runs synchronously on the calling thread.
	 */
	public static void runHandled(Context context, Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable e) {
			handleException(context, e, false);
		}
	}

	/**
	 * Show pop-ups with relative info about exception and submit the error for app developer
	 * @param fatalHint whether it will crash for sure
	 */
	public static void handleException(Context context, Throwable e, boolean fatalHint) {
		D.wc("fatal=" + fatalHint);
		e.printStackTrace();
		// report the error before anything below can fail
		A.sendException(e, fatalHint);
		String msg = e.getMessage();
		String nm = e.getClass().getSimpleName();
		// For example, IllegalStateException("x") gives "Error: IllegalStateException: x", while a
		// null, empty or "null" message gives just "Error: IllegalStateException".
		if (msg == null || msg.length() == 0 || msg.equals("null"))
			msg = "Error: " + nm;
		else
			msg = "Error: " + nm + ": " + msg;
		try {
			AH.showMessage(context, msg);
		} catch (Throwable ex) {
			ex.printStackTrace();
			BaseActivity.logNonFatalException(ex);
			AH.toast(context, msg);
		}
		D.printCallers();
	}
}
