/*
 * Sets up the editor's settings screen: onCreatePreferences wires the recover-document dialog, the
 * save-folder entry, the charset list and the selection-fix switch, each only when the fragment
 * holds that preference. Subclasses supply the editor activity class that the recover dialog
 * opens, and may add extra recovery text through getLostFileInstructionsExtra. The static keys and
 * default are also read elsewhere, for example when application settings load the default charset.
 */
package com.solvelin.texteditor.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.helpers.CHR;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class TEPreferenceActivity extends PreferenceBaseActivity
{
	/**
	 * Key of the list preference whose value becomes the default charset; its default, AUTO, is
	 * the value the list shows under the label "Auto".
	 */
	public static String KEY_default_charset = "default_charset";
	public static String defaultValue_default_charset = "AUTO";
	public static String KEY_selection_lost_A4_5_fix = "selection_lost_A4_5_fix";

	@Override
	public void onCreatePreferences(final BasePreferenceFragment fragment, SharedPreferences prefs)
	{
		// Each lookup is null-checked so a preference layout without that entry is simply skipped.
		Preference recoverFilePref = fragment.findPreference("recover_file");
		if (recoverFilePref != null)
			recoverFilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					(new MaterialAlertDialogBuilder(TEPreferenceActivity.this))
						.setTitle("Recover document")
						.setMessage("You can recover your document only if you have saved it (as a file in your device). All unsaved changes can be permanently lost.\n\n"
							+TEApplicationTab.getLostFileInstructions(TEPreferenceActivity.this)+"\n"+getLostFileInstructionsExtra())
						.setPositiveButton("2. Open Files app", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								TEEditorActivity.openFileManagerApp(TEPreferenceActivity.this);
							}
						})
						.setNegativeButton("1. Go to Open", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closes the settings screen before starting the editor class from
								// getEditorActivityClass with the ACTION_OPEN_DRAWER action.
								finish();
								AH.startActivity(TEPreferenceActivity.this, getEditorActivityClass(), "ACTION_OPEN_DRAWER");
							}
						})
						.show();
					// Returning true marks the click as handled.
					return true;
				}
			});
		Preference chooseSaveFolderPref = fragment.findPreference("sett_choose_save_path");
		if (chooseSaveFolderPref != null)
			SaveLocationHelper.updateSaveLocationHavingPermission(this, chooseSaveFolderPref);

		ExtListPreference p = (ExtListPreference)fragment.findPreference(KEY_default_charset);
		if (p != null)
		{
			// The charset list is filled with entries, subtitles and values before
			// initListPreference runs on the same key.
			CHR.AvailableCharsets ac = CHR.getAvailableCharsets("Auto", defaultValue_default_charset);
			p.setEntries(ac.entries);
			p.setEntrySubtitles(ac.entrySubtitles);
			p.setEntryValues(ac.entryValues);
		}
		initListPreference(fragment, prefs, KEY_default_charset, defaultValue_default_charset);

		// canUseCompatSelectionActionMode returns false, so this switch is hidden on this screen.
		if (!canUseCompatSelectionActionMode())
			fragment.findPreference(KEY_selection_lost_A4_5_fix).setVisible(false);
	}

	/**
	 * Hook whose text is appended after the lost-file instructions; the default adds nothing.
	 */
	protected String getLostFileInstructionsExtra()
	{
		return "";
	}

	/* Setting which decides if custom selection should be used instead default.
	 */
	@SuppressWarnings("ConstantConditions")
	public static boolean useCompatSelectionActionMode(Context c)
	{
		// Checked first, so while the capability check returns false the stored switch value is
		// never read and the result is false.
		if (!canUseCompatSelectionActionMode())
			return false;
		SharedPreferences prefs = AH.getSettings(c);
		return prefs.getBoolean(KEY_selection_lost_A4_5_fix, false);
	}

	public static boolean canUseCompatSelectionActionMode()
	{
		return false;
	}

	/**
	 * Activity that "Go to Open" starts; each concrete subclass must name it.
	 */
	public abstract Class<?> getEditorActivityClass();
}
