/*
 * Customizes the start screen. A new file tab opens the View > Syntax submenu straight away so a
 * syntax can be picked. Sample files are passed through CEApplicationTab.fixTabs before they are
 * shown. The recent-documents item opens the editor app with ACTION_OPEN_DRAWER.
 */
package com.calvimex.codeeditor;

import android.view.MenuItem;

import com.solvelin.appsupport.helper.MN;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEMainActivity;
import com.zalvotec.analytics.A;

public class CEMainActivity extends TEMainActivity
{
	@Override
	public TEApplicationTab createNewFileTab()
	{
		final TEApplicationTab tab = super.createNewFileTab();
		// Waits until the tab's UI is ready. Any failure while opening the submenu is printed and
		// reported as a non-fatal exception, so it never crashes the app.
		tab.runOnUIReady(new Runnable() { public void run()
		{
			// show new file settings, posted to the toolbar so it runs once the window is laid out
			tab.getActivity().menuToolbar.post(new Runnable() { public void run()
			{
				try
				{
					// Opens the Syntax submenu nested inside the View item of the options menu.
					MN.showSubSubmenu(tab.getActivity().optionsMenu, R.id.viewItem, R.id.syntaxMenuItem);
				}
				catch(Throwable t)
				{
					t.printStackTrace();
					A.sendNonFatalException(t);
				}
			}
			});
		}
		});
		return tab;
	}

	@Override
	protected String getSamplesTitle()
	{
		return "Syntax samples";
	}

	@Override
	protected String getSampleContent(String samplesFilename)
	{
		String content = super.getSampleContent(samplesFilename);
		// Samples go through the same tab conversion that the editor applies.
		return CEApplicationTab.fixTabs(content);
	}

	//// Menu

	@Override
	protected void initMenu()
	{
		super.initMenu();

		MenuItem mi;

		mi = optionsMenu.findItem(R.id.openRecentDocumentFile);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				openDocumentEditorApp(CEMainActivity.this, "ACTION_OPEN_DRAWER");
				return true;
			}
		});
	}


}
