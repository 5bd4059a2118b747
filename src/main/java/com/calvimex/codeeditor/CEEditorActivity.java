/*
 * Adds code-editing features to the shared text editor screen: a toggle for the syntax toolbars, a
 * Go To Line prompt, a Syntax submenu with one checkable item per entry of
 * CEApplication.syntaxDataList, and a documentation item. Each action works on the selected tab,
 * cast to CEApplicationTab. That tab holds a highlighting thread and a suggestions thread, and
 * both must be given the same Syntax. After any change, updateMenuState and updateSyntaxSubmenu
 * set the menu's check marks again from the tab's current state.
 */
package com.calvimex.codeeditor;

import android.text.Layout;
import android.view.MenuItem;
import android.view.SubMenu;

import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.calvimex.codeeditor.syntax.filetype.Syntax;
import com.calvimex.codeeditor.toolbar.SuggestionsThread;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class CEEditorActivity extends TEEditorActivity<CEApplication>
{
	@Override
	protected void addExtraMenuItems()
	{
		MenuItem mi;

		// The new value is the opposite of the item's current check mark. Once the toolbars are
		// shown or hidden, updateMenuState sets the check mark again from the suggestions thread's
		// real visibility.
		final MenuItem syntaxToolbarMenuItem = optionsMenu.findItem(R.id.showSyntaxToolbars);
		syntaxToolbarMenuItem.setVisible(true);
		syntaxToolbarMenuItem.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() { public void onClick(MenuItem item)
		{
			// Clicks are ignored while the document is loading.
			if(isLoading()) return;
			A.sendBehaviorEvent("menu item click", "syntaxToolbar");
			CEApplicationTab tab = (CEApplicationTab) getSelectedTab();
			app.setShowSyntaxToolbars(!syntaxToolbarMenuItem.isChecked());
			tab.suggestionsThread.showToolbars(app.showSyntaxToolbars);
			updateMenuState();
			Helper.hideKeyboardIfSmallScreenHeight(CEEditorActivity.this);
		}});

		mi = optionsMenu.findItem(R.id.actionGrammarCheck);
		mi.setVisible(false);

		mi = optionsMenu.findItem(R.id.viewItem);
		mi.getSubMenu();

		// Go To Line
		mi = optionsMenu.findItem(R.id.goToLine);
		mi.setIcon(R.drawable.baseline_format_list_numbered_24);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// The prompt starts at "1". Text that cannot be parsed as an int is caught, a
				// message is shown, and the listener returns false instead of true.
				DialogPrompt.showNumber(CEEditorActivity.this, "Line number", "1", new DialogPrompt.OnConfirmListener()
				{
					public boolean onConfirm(String value)
					{
						try
						{
							int line = Integer.parseInt(value);
							goToLine(line);
							return true;
						}
						catch(Throwable t)
						{
							t.printStackTrace();
							showMessage("Invalid number");
							return false;
						}
					}
				});
				return true;
			}
		});

		// Syntax menu
		mi = optionsMenu.findItem(R.id.syntaxMenuItem);
		// Kept in a field because updateSyntaxSubmenu looks items up by index. Items are added
		// here in the same order as syntaxDataList, so item i always stands for entry i.
		syntaxSubmenu = mi.getSubMenu();

		for(CEApplication.SyntaxData syntaxData : CEApplication.syntaxDataList)
		{
			mi = syntaxSubmenu.add(syntaxData.label);
			mi.setCheckable(true);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(MenuItem item)
				{
					CEApplicationTab tab = (CEApplicationTab) getSelectedTab();
					if(tab != null)
					{
						if(tab.isUnsavedNewFile())
						{
							// An unsaved new file takes the chosen syntax's extension. When the
							// entry has no extension, the default new-file extension is used. For
							// example, baseName "Untitled" with extension "py" gives
							// "Untitled.py".
							String nameExtension = syntaxData.extension != null ? syntaxData.extension : TEApplication.NEW_FILE_FORMAT.getDefaultExtension();
							tab.setNameAndExtension(tab.baseName + "." + nameExtension, tab.baseName, nameExtension);
						}
						// Runs before the suggestions update, because suggestionsThread.setSyntax
						// reads the Syntax this call has just loaded.
						tab.syntaxHighlightingThread.setSyntax(CEEditorActivity.this, syntaxData, true);
						tab.suggestionsThread.setSyntax(tab.syntaxHighlightingThread.syntax);
						updateSyntaxSubmenu(tab);
					}
					return true;
				}
			});
		}

		// Syntax documentation
		mi = optionsMenu.findItem(R.id.docMenuItem);
		mi.setIcon(R.drawable.baseline_help_24);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				CEApplicationTab tab = (CEApplicationTab) getSelectedTab();
				if(tab != null)
				{
					Syntax syntax = tab.syntaxHighlightingThread.syntax;
					if(syntax != null)
					{
						// With a first keyword available, the dialog offers keyword documentation:
						// a true answer opens the docs for that keyword and false opens the docs
						// for the whole syntax. With no keyword, the syntax docs open directly.
						Syntax.KeywordData keywordData = tab.suggestionsThread.getFirstKeyword();
						if(keywordData != null)
						{
							DialogConfirm.show(CEEditorActivity.this, "Documentation",
								"Long-tap on suggested keywords to open documentation.\n\n" +
								"Show documentation for:",
								keywordData.label, syntax.searchName, openKeywordDocumentation -> {
									if(openKeywordDocumentation)
										SuggestionsThread.openDocumentation(CEEditorActivity.this, syntax, keywordData);
									else openSyntaxDocumentation(syntax);
								});
						}
						else openSyntaxDocumentation(syntax);
					}
					else showMessage("Select syntax first");
				}
				return true;
			}
		});
	}

	SubMenu syntaxSubmenu;


	private void openSyntaxDocumentation(Syntax syntax)
	{
		if(syntax.documentationUrl != null)
		{
			AH.launchUrl(this, syntax.documentationUrl);
		}
		else showMessage("No documentation available");
	}

	private void goToLine(int line)
	{
		D.w("line=" + line);
		TEApplicationTab tab = (TEApplicationTab) getSelectedTab();
		if(tab != null)
		{
			final HistoryEditText editor = tab.editor;
			Layout layout = editor.getLayout();
			editor.requestFocus();
			if(line > layout.getLineCount())
			{
				line = layout.getLineCount();
				D.w(">line=" + line);
			}
			int offset = layout.getOffsetForHorizontal(line - 1, 0);
			editor.setSelection(offset);
		}
	}

	@Override
	public void showExtraBottomToolbars(boolean visible)
	{
		// Ignores the visible argument and applies again whatever visibility the suggestions
		// thread already reports.
		CEApplicationTab tab = (CEApplicationTab) getSelectedTab();
		tab.suggestionsThread.showToolbars(tab.suggestionsThread.areToolbarsVisible());
	}

	@Override
	public void updateMenuState()
	{
		super.updateMenuState();

		// The menu may not be built yet and there may be no tab; the check marks are only synced
		// when both exist.
		if(optionsMenu != null && tab != null)
		{
			CEApplicationTab ctab = (CEApplicationTab) this.tab;

			MenuItem mi = optionsMenu.findItem(R.id.showSyntaxToolbars);
			if(mi != null && ctab.suggestionsThread != null)
			{
				mi.setChecked(ctab.suggestionsThread.areToolbarsVisible());
			}

			if(ctab.syntaxHighlightingThread != null)
			{
				updateSyntaxSubmenu(ctab);
			}
		}
	}

	private void updateSyntaxSubmenu(CEApplicationTab tab)
	{
		CEApplication.SyntaxData syntaxData = tab.syntaxHighlightingThread.syntaxData;

		for(int i = 0; i < CEApplication.syntaxDataList.size(); i++)
		{
			CEApplication.SyntaxData sd = CEApplication.syntaxDataList.get(i);
			MenuItem subItem = syntaxSubmenu.getItem(i);
			// Compares by reference, so only the entry that is the same object as the thread's
			// syntaxData is checked.
			subItem.setChecked(sd == syntaxData);
		}
	}


	@Override
	public String getSaveFilename(TEApplicationTab tab, String filename, SaveFormat format)
	{
		// Adds the tab's current extension to the bare name. For example, "notes" with extension
		// "js" becomes "notes.js".
		return filename + "." + tab.getNameExtension();
	}


}
