package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Two-button confirmation. The listener gets true for the positive button and false for the
 * negative one; a dismissal (back press, outside touch) reports nothing.
 */
public class DialogConfirm {
	public static void show(Context context, CharSequence title, CharSequence message, final Runnable onYes) {
		show(context, title, message, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean yes) {
				if (yes)
					onYes.run();
			}
		});
	}

	public static void show(Context context, CharSequence title, CharSequence message, LIS.OnFinishedListener listener) {
		show(context, title, message, context.getString(R.string.t_Ok), context.getString(R.string.t_Cancel), listener);
	}

	public static void show(Context context, CharSequence title, CharSequence message, CharSequence yesText, CharSequence noText,
	                        LIS.OnFinishedListener listener) {
		show(context, title, message, yesText, noText, false, listener);
	}

	/**
	 * @param mustChoose true makes the dialog not cancelable, so it closes only through one of
	 *                   the two buttons and the listener is always called
	 */
	public static void show(Context context, CharSequence title, CharSequence message, CharSequence yesText, CharSequence noText,
	                        boolean mustChoose, final LIS.OnFinishedListener listener) {
		new MaterialAlertDialogBuilder(context)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(!mustChoose)
			.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onFinished(true);
				}
			})
			.setNegativeButton(noText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onFinished(false);
				}
			})
			.show();
	}

	/** No title; the action button runs onAction, Cancel does nothing */
	public static void showActionAndCancel(Context context, CharSequence message, CharSequence actionText, final Runnable onAction) {
		show(context, null, message, actionText, context.getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean action) {
				if (action)
					onAction.run();
			}
		});
	}

	public static void showOkCancel(Activity activity, CharSequence title, CharSequence message, Runnable onOk) {
		show(activity, title, message, onOk);
	}
}
