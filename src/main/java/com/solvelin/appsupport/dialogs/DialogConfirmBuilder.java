package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A dialog with a title, a custom view and up to three buttons (positive, negative, neutral in the
 * order given to buttons()). It can't be cancelled: it closes only when onButtonClick returns
 * false for the clicked button.
 */
public abstract class DialogConfirmBuilder {
	private static final int[] BUTTON_IDS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
	protected final Activity activity;
	protected final String title;
	protected final View view;
	protected String[] buttons = new String[0];

	public DialogConfirmBuilder(Activity activity, String title, View view) {
		this.activity = activity;
		this.title = title;
		this.view = view;
	}

	public void buttons(String... buttons) {
		if (buttons.length > BUTTON_IDS.length)
			throw new IllegalArgumentException("at most " + BUTTON_IDS.length + " buttons, got " + buttons.length);
		this.buttons = buttons;
	}

	/** Returns true to keep the dialog open, false to close it */
	public abstract boolean onButtonClick(CharSequence buttonText);

	public AlertDialog show() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
			.setTitle(title)
			.setView(view)
			.setCancelable(false);
		if (buttons.length > 0) builder.setPositiveButton(buttons[0], null);
		if (buttons.length > 1) builder.setNegativeButton(buttons[1], null);
		if (buttons.length > 2) builder.setNeutralButton(buttons[2], null);
		final AlertDialog dialog = builder.show();

		// Handlers go on the Button views after show(), so that a click can keep the dialog open.
		for (int i = 0; i < buttons.length; i++) {
			final Button button = dialog.getButton(BUTTON_IDS[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!onButtonClick(button.getText()))
						dialog.dismiss();
				}
			});
		}
		return dialog;
	}
}
