package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.debug.DIM;

/**
 * DialogConfirm with a checkbox under the message. onResult gets (true for the positive button or
 * false for the negative one, checkbox state); a dismissal reports nothing. A null checkboxText
 * shows no checkbox, and the state is then false.
 */
public class DialogConfirmWithCheckbox {
	public static void show(Context context, CharSequence title, CharSequence message, CharSequence checkboxText,
	                        CharSequence yesText, CharSequence noText, final Runnable2<Boolean, Boolean> onResult) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
			.setTitle(title)
			.setMessage(message);
		final MaterialCheckBox checkBox = checkboxText != null ? new MaterialCheckBox(context) : null;
		if (checkBox != null) {
			checkBox.setText(checkboxText);
			// The frame's padding lines the checkbox up with the message.
			FrameLayout frame = new FrameLayout(context);
			int pad = DIM.px(context, 20);
			frame.setPadding(pad, 0, pad, 0);
			frame.addView(checkBox);
			builder.setView(frame);
		}
		builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onResult.run(true, checkBox != null && checkBox.isChecked());
			}
		});
		builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onResult.run(false, checkBox != null && checkBox.isChecked());
			}
		});
		builder.show();
	}
}
