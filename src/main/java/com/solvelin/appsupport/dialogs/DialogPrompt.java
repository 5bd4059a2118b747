/*
 * Shows a single-field text prompt and hands the trimmed text to an OnConfirmListener, closing the
 * dialog only when that listener returns true. The convenience overloads choose input-type flags
 * and the default Ok and Cancel labels, then call the full show. The full show inflates
 * dialog_input, fills the EditText, optionally places messages above and below it, and builds the
 * dialog. The confirm handler is attached only after show, because AlertDialog's own button
 * handling would otherwise dismiss the dialog on every click.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.MH;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

public class DialogPrompt {
	public static void show(Context c, String title, String value, final OnConfirmListener onConfirmListener) {
		show(c, title, value, 0, onConfirmListener);
	}

	@Deprecated
	public static void show(Context c, String title, String value, boolean onlyNumber, final OnConfirmListener onConfirmListener) {
		// true maps to the same signed decimal flags that showNumber uses. false maps to 0, which
		// keeps the layout's own input type.
		show(c, title, value, onlyNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : 0, onConfirmListener);
	}

	public static void showNumber(Context c, String title, String value, final OnConfirmListener onConfirmListener) {
		show(c, title, value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, onConfirmListener);
	}

	public static void showCapitalised(Context c, String title, String value, final OnConfirmListener onConfirmListener) {
		show(c, title, value, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, onConfirmListener);
	}

	public static void show(Context c, String title, String value, int inputType,
							final OnConfirmListener onConfirmListener) {
		show(c, title, null, value, inputType, null, null, c.getString(R.string.t_Ok), c.getString(R.string.t_Cancel), onConfirmListener, null);
	}

	public static void show(Context c, String title, String hint, String value, int inputType,
	                        final OnConfirmListener onConfirmListener) {
		show(c, title, hint, value, inputType, null, null, c.getString(R.string.t_Ok), c.getString(R.string.t_Cancel), onConfirmListener, null);
	}
	
	public static void show(Context c, String title, String hint, String value, int inputType,
	                        String topMessage, String bottomMessage, String confirmStr, String cancelStr, final OnConfirmListener onConfirmListener, final Runnable onCancelListener) {
		// A prompt with no confirm handler is rejected with an Error before any view is built.
		if (onConfirmListener == null)
			throw new Error("onConfirmListener=" + onConfirmListener);
		
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(c);
		LayoutInflater inflater = LayoutInflater.from(c);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_input, null);
		final EditText et = layout.findViewById(R.id.input_value);

		builder.setTitle(title);
		if (value != null)
			et.setText(value);
		if (hint != null)
			et.setHint(hint);
		// A value of 0, which the plain overloads pass, leaves the EditText as the layout defines
		// it. A type that includes TYPE_TEXT_FLAG_MULTI_LINE also turns off single-line mode, so
		// the field can wrap.
		if (inputType > 0) {
			et.setInputType(inputType);
			if (MH.containsBit(inputType, InputType.TYPE_TEXT_FLAG_MULTI_LINE))
				et.setSingleLine(false);
		}
		int pad8 = DIM.px(8f), pad4 = DIM.px(4f);
		if (topMessage != null) {
			TextView view = new TextView(c);
			view.setText(topMessage);
			view.setPadding(pad8, pad4, pad8, pad4);
			// Index 0 puts the top message before the input field, while the bottom message is
			// appended after it.
			layout.addView(view, 0);
		}
		if (bottomMessage != null) {
			TextView view = new TextView(c);
			view.setText(bottomMessage);
			view.setPadding(pad8, pad4, pad8, pad4);
			layout.addView(view);
		}
		builder.setView(layout);
		// The listener is null here only so that the button gets created; its real handler is set
		// once the dialog is shown.
		builder.setPositiveButton(confirmStr, null);
		builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onCancelListener != null)
					onCancelListener.run();
			}
		});
		if (onCancelListener != null)
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (onCancelListener != null)
						onCancelListener.run();
				}
			});
		final AlertDialog dialog = builder.create();
		dialog.show();

		// getButton returns the button only after show. Replacing the button's View listener
		// bypasses AlertDialog's automatic dismiss, so a listener that returns false for an
		// invalid entry leaves the dialog open with the typed text kept.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean confirmed = onConfirmListener.onConfirm(et.getText().toString().trim());
				if (confirmed)
					dialog.dismiss();
			}
		});
	}
	
	public interface OnConfirmListener {
		// returning false keeps the dialog open
		boolean onConfirm(String value);
	}
}
