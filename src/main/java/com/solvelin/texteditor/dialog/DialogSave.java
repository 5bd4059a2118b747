/*
 * Builds a Save dialog from the dialog_save layout that collects a file name, a save format and a
 * text charset, then hands them to a confirm callback whose only option is BROWSE for a location.
 * The caller customises the inflated body through onInflateListener and later reads the chosen
 * format back from that same body through getSaveFormatListener, so both callbacks share one view.
 * Cancelling reports false to the optional cancel listener, and the file name goes through
 * getSafeFilename before confirming.
 */
package com.solvelin.texteditor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.solvelin.appsupport.components.ExtArrayAdapter;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.CHR;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

public class DialogSave {
	/**
	 * Replacement string passed to Str.getSafeFilename for characters it treats as invalid in a
	 * file name.
	 */
	public static final String INVALID_CHARACTER_REPLACEMENT = "_";

	public interface OnInflateListener { void onInflate(View body); }
	public interface GetSaveFormatListener { SaveFormat getSaveFormat(View body); }
	public enum NewSaveLocationOption { BROWSE }
	public interface OnConfirmListener { void onConfirm(NewSaveLocationOption option, String fileName, SaveFormat format, String charset); }

	public static void show( final Context context, String fileName, String encoding,
                             final OnInflateListener onInflateListener,
                             final GetSaveFormatListener getSaveFormatListener,
                             final LIS.OnFinishedListener onCancelListener, final OnConfirmListener onConfirmListener) {
		MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);

		alertBuilder.setTitle("Save");

		final View body = LayoutInflater.from(context).inflate(R.layout.dialog_save, null);

		// show more options
		{
			CheckBox moreOptionsCheckBox = body.findViewById( R.id.moreOptionsCheckBox );
			final LinearLayout moreOptionsLinearLayout = (LinearLayout) body.findViewById( R.id.moreOptionsLinearLayout );
			moreOptionsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					moreOptionsLinearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			});
			// Sets the initial visibility from the checkbox state, since the listener only fires
			// on later changes.
			moreOptionsLinearLayout.setVisibility(moreOptionsCheckBox.isChecked() ? View.VISIBLE : View.GONE);

			// Called before the file name and charset fields are filled, so the values set by
			// those later steps override anything the callback writes to those fields.
			onInflateListener.onInflate(body);
		}

		final EditText et = (EditText) body.findViewById(R.id.fileNameEditText);
		et.setText(fileName);
		et.setSelectAllOnFocus(true);

		// choose text encoding (charset) input
		final AppCompatSpinner charsetSpinner = (AppCompatSpinner) body.findViewById(R.id.charsetSpinner);
		final CHR.AvailableCharsets availableCharsets = CHR.getAvailableCharsets();
		charsetSpinner.setAdapter(new ExtArrayAdapter(context, R.layout.item_extlist_dropdown, availableCharsets.entries,
				availableCharsets.entrySubtitles, new ExtArrayAdapter.GetSelectedIndexListener() {public int getSelectedIndex() { return charsetSpinner.getSelectedItemPosition(); }}));
		// Preselects the spinner entry whose value equals encoding; entryValues is indexed in step
		// with entries and entrySubtitles, and the same position later picks the charset string on
		// confirm.
		charsetSpinner.setSelection(AR.indexOf(availableCharsets.entryValues, encoding));

		alertBuilder.setView(body);
		alertBuilder.setCancelable(true);

		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				LIS.OnFinishedListener ocl = onCancelListener;
				if (ocl != null)
					ocl.onFinished(false);
			}
		});
		alertBuilder.setPositiveButton(context.getString(R.string.t_Choose_location), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SaveFormat format = getSaveFormatListener.getSaveFormat(body);
				// A null format from the listener falls back to the app's new-file format.
				if (format == null) format = TEApplication.NEW_FILE_FORMAT;
				// Looks up the charset by the spinner's selected position in entryValues, the same
				// array used to preselect encoding.
				String charsetToWrite = availableCharsets.entryValues[charsetSpinner.getSelectedItemPosition()].toString();
				D.w("selectedCharset=" + charsetToWrite);
				onConfirmListener.onConfirm(NewSaveLocationOption.BROWSE, getSafeFilename(et.getText()),
						format, charsetToWrite);
			}
		});

		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	public static String getSafeFilename(CharSequence s) {
		return Str.getSafeFilename(s.toString(), INVALID_CHARACTER_REPLACEMENT);
	}
}
