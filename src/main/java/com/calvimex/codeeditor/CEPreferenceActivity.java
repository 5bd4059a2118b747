package com.calvimex.codeeditor;

import com.solvelin.texteditor.activities.TEPreferenceActivity;

public class CEPreferenceActivity extends TEPreferenceActivity
{
	/**
	 * Points the preference screen at the code editor's activity.
	 */
	@Override
	public Class<?> getEditorActivityClass() { return CEEditorActivity.class; }

}
