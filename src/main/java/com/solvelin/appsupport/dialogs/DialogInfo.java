/*
 * Shows a one-button information dialog for a BaseActivity and reports how it ended through an
 * optional CompletionListener. The shorter show overloads fill in defaults and all end in the last
 * one: a null confirm label becomes the t_Ok string, and cancelable defaults to true. The builder
 * is configured on the calling thread, and only create and show are posted through
 * runOnUiThreadHandled. The confirm button and a cancel both report success, while an exception
 * thrown during configuration reports failure together with that exception.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;

public class DialogInfo {
	public static void show(final BaseActivity activity, CharSequence title, CharSequence message) {
		show(activity, title, message, null);
	}
	
	public static void show(final BaseActivity activity, CharSequence title, CharSequence message, final CompletionListener onComplete) {
		show(activity, title, message, null, onComplete);
	}
	
	public static void show(final BaseActivity activity, CharSequence title, CharSequence message, CharSequence confirmStr,
	                        final CompletionListener onComplete) {
		show(activity, title, message, confirmStr, true, onComplete);
	}
	
	public static void show(final BaseActivity activity, CharSequence title, CharSequence message, CharSequence confirmStr, boolean cancelable, 
	                        final CompletionListener onComplete) {
		try {
			final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(confirmStr == null ? activity.getString(R.string.t_Ok) : confirmStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onComplete != null)
							onComplete.onComplete(true);
					}
				}).setCancelable(cancelable);
			// The cancel listener is registered only when there is someone to tell. A back press
			// or an outside touch then reports true, the same result as pressing confirm.
			if (onComplete != null)
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onComplete.onComplete(true);
					}
				});
			
			activity.runOnUiThreadHandled(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
				
		} catch (Exception e) {
			// Only exceptions thrown while configuring the builder reach this catch, because
			// create and show run later inside the posted Runnable, outside this try.
			if (onComplete != null)
				onComplete.onComplete(false, e);
			
			e.printStackTrace();
			A.sendNonFatalException(e);
		}
	}
}
