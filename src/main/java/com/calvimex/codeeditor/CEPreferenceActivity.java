package com.calvimex.codeeditor;

import com.solvelin.texteditor.activities.TEPreferenceActivity;

public class CEPreferenceActivity extends TEPreferenceActivity
{
	/**
	 * Points "Go to Open" at the start screen, which shows Open and takes ACTION_OPEN_DRAWER
	 * (TEMainActivity.processIntent); the editor window takes no such action and would open empty.
	 */
	@Override
	public Class<?> getEditorActivityClass() { return CEMainActivity.class; }

}
