/*
 * Shows a cancelable warning dialog with the given message and maps its buttons to callbacks: the
 * positive button reports SAVE and the neutral button reports SAVE_AS to the confirm listener,
 * while back or an outside touch reports false to the optional cancel listener.
 */
package com.solvelin.texteditor.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.helper.LIS;
import com.solvelin.fileeditor.R;

public class DialogConfirmLoseStyling {
	public enum SaveFormatOption {SAVE, SAVE_AS}

	public interface OnConfirmListener { void onConfirm(SaveFormatOption option); }

	public static void show ( Context context, String message,
	                          final LIS.OnFinishedListener onCancelListener,
	                          final OnConfirmListener onConfirmListener ) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder ( context );

		alertBuilder.setTitle ( context.getString ( R.string.t_Warning ) );
		alertBuilder.setMessage( message );
		alertBuilder.setCancelable(true);
		// The Cancel button has no handler, so it only dismisses the dialog, and a plain dismissal
		// does not reach the cancel listener, which fires only on a cancel.
		alertBuilder.setNegativeButton(context.getString(R.string.t_Cancel), null);
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				LIS.OnFinishedListener ocl = onCancelListener;
				if (ocl != null)
					ocl.onFinished(false);
			}
		});
		alertBuilder.setPositiveButton(context.getString(R.string.t_SaveChanges), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// onConfirmListener is called without a null check, so callers must supply one.
				onConfirmListener.onConfirm(SaveFormatOption.SAVE);
			}
		});
		alertBuilder.setNeutralButton("Change format", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onConfirmListener.onConfirm(SaveFormatOption.SAVE_AS);
			}
		});

		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
}
