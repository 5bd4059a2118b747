/*
 * Runs the text editor's screen, which shows one tab at a time, and wires its options menu to
 * sharing, copying, printing, saving, undo and redo, zoom, search and replace, full screen and
 * keyboard actions. Intents are turned into a TextShare, which becomes a new tab that loads its
 * file asynchronously. Save-as goes through a save dialog that stores the user's format and
 * charset in fields; when the chosen location comes back as an activity result with request code
 * 2, the tab is written there. The full-screen flag lives in the shared app state, so the Back
 * key, the top container and the tab all read the same value. Errors from menu handlers and other
 * handled paths end in handleProcessError, which reports them and shows either a known-error
 * dialog, a short message or an exception dialog.
 */
package com.solvelin.texteditor.activities.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.text.HtmlCompat;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityState;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseTaskActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.dialog.DialogConfirmLoseStyling;
import com.solvelin.texteditor.dialog.DialogSave;
import com.solvelin.texteditor.helpers.CHR;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.SD;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Abstract base for editor activities: subclasses must supply addExtraMenuItems and may override
 * the save-dialog hooks such as onInflateSaveDialog, getSaveDialogFormat and getSaveFilename.
 */
public abstract class TEEditorActivity<APP extends TEApplication> extends TabbedBaseTaskActivity<APP, TEApplicationTab, TabbedBaseActivityState>
{
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_NEW = "new";
	public static final String ACTION_OPEN_DRAWER = "ACTION_OPEN_DRAWER";
	/**
	 * Filled once by initIntegratedApps during onCreate with two companion-app descriptions, each
	 * having two intent filters that accept any type.
	 */
	private List<App> apps;
	/**
	 * Created in initToolbar; updateTitle writes to it and showTabsDropdown anchors its popup on
	 * it, so both need initToolbar to have run first.
	 */
	TextView titleTextView;

	/**
	 * Passes index -1 on to app.addTab unchanged.
	 */
	public TEApplicationTab createTabAndLoadFile(TextShare textShare) {
		return createTabAndLoadFile(-1, textShare);
	}
	/**
	 * Order matters: the tab is bound to this activity and the share before it is added, and it is
	 * selected with setTab before its async load starts. The loading flag it then carries is what
	 * isLoading checks.
	 */
	public TEApplicationTab createTabAndLoadFile(int index, TextShare textShare) {
		D.w();
		TEApplicationTab tab = app.createTab(null);

		tab.set(this, textShare);
		app.addTab(index, tab);

		setTab(tab);
		tab._startLoadFileAsync(textShare);

		return tab;
	}

	/**
	 * Both the static default tab name and menuPresetsDB are set before super.onCreate, so they
	 * are already in place for anything the base class does while it creates itself;
	 * getMenuPresetsDB throws if menuPresetsDB is still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Update soft keyboard mode based on device height
		if (Helper.isSmallScreenHeight(this))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A static field, so the value applies to every tab created after this line, not only to
		// tabs of this activity.
		TabbedBaseActivityTab.DEFAULT_TAB_NAME = "New";

		menuPresetsDB = new MenuPresetsDB(this);

		super.onCreate(savedInstanceState);

		Thread.currentThread().setName("TEEditorActivityThread");

		initIntegratedApps();
	}

	/**
	 * Runs after the base class has set up its tabs; a full-screen flag kept in the app state is
	 * applied again to the current tab here.
	 */
	@Override
	public void onTabsReady() {
		D.w();

		super.onTabsReady();

		if (app.getState().isFullscreen)
			setFullscreen(tab, true);
	}

	/**
	 * Starts the file manager at the Documents library location when no folder is known.
	 */
	public static void openFileManagerApp(Activity activity) {
		openFileManagerApp(activity, Uri.parse("library://Documents"));
	}
	/**
	 * Hands the start location to the companion Files Manager app; the two strings are the prompt
	 * and button label used when that app must first be installed.
	 */
	public static void openFileManagerApp(Activity activity, Uri startingUri) {
		AH.openExtensionApp(activity,
				"com.zalvotec.Manager", null, startingUri,
				"To rename and delete files, the Files Manager extension must be installed.", "Install Files Manager");
	}

	/**
	 * With no current tab, no menu action is handled and false is returned, so items that use the
	 * tab never run against null.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (tab == null)
			return false;

		return super.onOptionsItemSelected(item);
	}


	/** ********************************** OPEN DIALOG ************************************** **/

	public String userChosenCharset;
	/**
	 * These two fields are written by the save dialog's confirm callback and read later by
	 * onSaveAsRequestResponse when the picked location comes back, so they carry the user's choice
	 * across the activity round trip.
	 */
	public SaveFormat userChosenSaveFormat;

	/**
	 * Opens the system document picker for any openable file, with read, write and persistable
	 * permission flags, wrapped in a chooser and started with request code 1.
	 */
	public void startFilePickerToOpenFile() {
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Choose text file"), 1);
	}

	/**
	 * In full screen the activity registers its own Back handling so that onBackPressed can leave
	 * full screen; otherwise the base class decides.
	 */
	@Override
	public void updateOnBackPressed() {
		if (app.getState().isFullscreen)
			registerOnBackPressed();
		else
			super.updateOnBackPressed();
	}

	/**
	 * Back first leaves full screen; only when not in full screen does it close the current tab
	 * through the confirming close path.
	 */
	@Override
	public void onBackPressed() {
		D.w("app.getState().isFullscreen=" + app.getState().isFullscreen);

		if (app.getState().isFullscreen)
			setFullscreen(tab, false);
		else
			closeCurrentTabConfirmed();
	}

	/**
	 * The base class gets the intent first; if it does not consume it, the intent is loaded as a
	 * document and true is returned either way.
	 */
	@Override
	public boolean handleIntent(Intent intent) {
		D.w();
		if (super.handleIntent(intent))
			return true;

		loadIntent(intent);

		return true;
	}

	/**
	 * Also tells the user to wait when a load is running, so menu handlers can call it as a guard
	 * and simply return on true.
	 */
	public boolean isLoading() {
		TEApplicationTab currentTab = getSelectedTab();
		boolean loading = currentTab != null && currentTab.isLoading;
		if (loading)
			showMessage("File is still loading. Please wait");

		return loading;
	}

	/**
	 * Inflates and wires the options menu only once: it returns early when there is no menu, when
	 * the menu already has items, or when there is no tab. Each listener is a
	 * HandledOnMenuItemClickListener, so an exception in any action ends in handleException.
	 */
	@Override
	protected void updateTabMenu() {
		D.w("tab=" + tab);

		if (optionsMenu == null || optionsMenu.size() > 0 || tab == null)
			return;

		getMenuInflater().inflate(R.menu.menu_document, optionsMenu);
		D.w("menu.size()=" + optionsMenu.size());

		// Runs when the save submenu opens: Save-over is enabled only when the tab already has a
		// Uri. For a new unsaved tab the Uri is null and the item is greyed out.
		optionsMenu.findItem(R.id.saveSubmenu).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (tab == null) {
					A.sendNonFatalException(new Error("Invalid tab=" + tab + ", getIntent()=" + getIntent()));
					return;
				}

				boolean emptyTab = tab.getUri() == null;
				optionsMenu.findItem(R.id.actionSaveOver).setEnabled(!emptyTab);
			}
		});

		optionsMenu.findItem(R.id.actionSharePlainText).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "share plain text");
				sharePlainText(tab.editor.getPlainText());
			}
		});

		// This item and the HTML copy item below are null-checked because the inflated menu may
		// not contain them.
		final MenuItem actionShareFormattedText = optionsMenu.findItem(R.id.actionShareFormattedText);
		if (actionShareFormattedText != null) {
			actionShareFormattedText.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
				public void onClick(MenuItem menuItem) {
					if (isLoading())
						return;
					A.sendBehaviorEvent("menu item click", "share formatted text");
					shareFormattedText(tab.editor.getText());
				}
			});
		}

		optionsMenu.findItem(R.id.actionClipboardCopyPlainText).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "copy plain text");
				//noinspection deprecation
				CB.setClipboardPlainText(TEEditorActivity.this, tab.editor.getPlainText());
				showTextCopiedToClipboardInstructions();
			}
		});

		// The clipboard gets the editor text together with its HTML source, so apps that paste
		// HTML receive formatting.
		MenuItem actionClipboardCopyHtmlText = optionsMenu.findItem(R.id.actionClipboardCopyHtmlText);
		if (actionClipboardCopyHtmlText != null) {
			actionClipboardCopyHtmlText.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
				public void onClick(MenuItem menuItem) {
					if (isLoading())
						return;
					A.sendBehaviorEvent("menu item click", "copy formatted text");
					CB.setClipboardHtmlText(TEEditorActivity.this, tab.editor.getText(), tab.editor.getHtmlSource());
					showTextCopiedToClipboardInstructions();
				}
			});
		}

		optionsMenu.findItem(R.id.actionShareFile).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "share file");
				shareFile();
			}
		});

		optionsMenu.findItem(R.id.actionPrint).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "print");
				print();
			}
		});

		optionsMenu.findItem(R.id.actionSaveAsNew).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "save as new");
				showSaveAsNew(null);
			}
		});

		optionsMenu.findItem(R.id.actionSaveOver).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "save over");
				saveOver(null);
			}
		});

		// When undo returns false there is nothing left to undo, and the message offers a Reopen
		// action that asks to revert the tab to its saved file.
		optionsMenu.findItem(R.id.actionUndo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "undo");
				if (!tab.editor.undo())
					showTemporaryActionMessage(
							getString(R.string.t_Nothing_to_undo),
							"Reopen",
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									A.sendBehaviorEvent("msg action click", "revert");
									tab.promptToRevertToSaved();
								}
							}
					);
			}
		});
		optionsMenu.findItem(R.id.actionRedo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "redo");
				if (!tab.editor.redo()) {
					showMessage(getString(R.string.t_Nothing_to_redo));
				}
			}
		});
		optionsMenu.findItem(R.id.actionRevert).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "revert");
				tab.promptToRevertToSaved();
			}
		});

		// Zoom in and zoom out use reciprocal factors, 1.1 and 1/1.1 (about 0.909).
		optionsMenu.findItem(R.id.actionZoomIn).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "zoom in");
				app.increaseZoom(1.1f);
			}
		});

		optionsMenu.findItem(R.id.actionZoomOut).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "zoom out");
				app.increaseZoom(1 / 1.1f);
			}
		});

		optionsMenu.findItem(R.id.actionToggleSearch).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				// updateMenuState runs after each toggle so the checked marks of Search and
				// Replace follow the tab's new mode.
				A.sendBehaviorEvent("menu item click", "search");
				((TEApplicationTab) tab).toggleSearch();
				updateMenuState();
			}
		});
		optionsMenu.findItem(R.id.actionToggleReplace).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "replace");
				((TEApplicationTab) tab).toggleReplace();
				updateMenuState();
			}
		});

		optionsMenu.findItem(R.id.fullscreen).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;

				A.sendBehaviorEvent("menu item click", "fullscreen");
				setFullscreen(tab, true);
			}
		});

		optionsMenu.findItem(R.id.actionShowKb).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "showKb");
				KB.showKeyboardIfNotShown(TEEditorActivity.this, tab.editor);
			}
		});

		// Turns off keyboard auto-show for the editor before hiding the keyboard.
		optionsMenu.findItem(R.id.actionHideShowKb).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "hideKb");
				setKbAutoShow(tab, false);
				KB.hideKeyboard(TEEditorActivity.this);
			}
		});

		// isChecked still holds the old state here, so its inverse is the new setting;
		// setKbAutoShow then reads the editor's flag back into the checkmark.
		optionsMenu.findItem(R.id.actionToggleKbAutoShow).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "kbAutoShow");
				setKbAutoShow(tab, !menuItem.isChecked());
			}
		});
		optionsMenu.findItem(R.id.actionGrammarCheck).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "grammarCheck");
				tab.showGrammarCheckDialog();
			}
		});

		// Subclass items are added after the common items are wired and before the info and debug
		// items and the final updateMenuState.
		addExtraMenuItems();

		optionsMenu.findItem(R.id.actionInfo).setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
			public void onClick(MenuItem menuItem) {
				if (isLoading())
					return;
				A.sendBehaviorEvent("menu item click", "info");

				// Everything in the info dialog derives from the tab's Uri; with no Uri the size,
				// path and origin all read "n/a".
				Uri documentFileRealUri = tab.getUri();
				String sizeString = documentFileRealUri != null ? DocumentHelper.getContentResolverUriSizeBytes(TEEditorActivity.this, documentFileRealUri) : null;
				// The size arrives as a string; when it is null the dialog shows "n/a" and the 0
				// here is never displayed.
				long size = sizeString != null ? Long.parseLong(sizeString) : 0;

				final String filePath = documentFileRealUri != null ? DocumentHelper.getDocumentPath(TEEditorActivity.this, documentFileRealUri) : null;

				String msg = getString(R.string.t_File_name) + ":\n" + tab.baseName;
				msg += "\n\n" + getString(R.string.t_Format) + ":\n" + tab.getNameExtension();
				// With no charset set on the tab, the platform default charset is shown as
				// "default (...)".
				msg += "\n\nCharset/Encoding:\n" + (tab.charset != null ? tab.charset + " (" + CHR.getRegionalName(tab.charset) : "default (" + Charset.defaultCharset()) + ")";
				msg += "\n\nFile Size:\n" + (sizeString != null ? size + " bytes (" + IS.fileSize(size) + ")" : "n/a");
				msg += "\n\nPath:\n" + (filePath != null ? filePath : "n/a");
				msg += "\n\n" + getString(R.string.t_Opened_from) + ":\n" + (documentFileRealUri != null ? AH.getReadableUriPath(documentFileRealUri) : "n/a");

				// A file path allows an extra button that opens the file manager at the file's
				// folder; without one, a plain info dialog with a Close button is shown.
				if (filePath != null)
					DialogConfirm.show(TEEditorActivity.this, getString(R.string.t_File_Info), msg, "Open file location", getString(R.string.t_Close), new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean finished) {
							if (finished) {
								TEEditorActivity.selectFileLocation(TEEditorActivity.this, filePath);
							}
						}
					});
				else
					DialogInfo.show(TEEditorActivity.this, getString(R.string.t_File_Info), msg, getString(R.string.t_Close), null);
			}
		});

		// Development region
		if (D.DEBUG) {
			// Reached only in debug builds; the item is made visible and logs a span dump of the
			// editor text.
			MenuItem actionDebug = optionsMenu.findItem(R.id.actionDebug);
			if (actionDebug != null) {
				actionDebug.setVisible(D.DEBUG);
				actionDebug.setOnMenuItemClickListener(new HandledOnMenuItemClickListener() {
					public void onClick(MenuItem menuItem) {
						if (isLoading())
							return;
						D.w("SD.getSpannedDebug(editor.getText()))=\n" + SD.getSpannedDebug(tab.editor.getText()));
					}
				});
			}
		}

		// Sets the initial checked marks once every item has its listener.
		updateMenuState();
	}

	private void showTextCopiedToClipboardInstructions() {
		DialogInfo.show(TEEditorActivity.this, "Text copied to clipboard",
				"Open desired app, long-press where you want to place the text, and select 'Paste' from the popup menu.");
	}

	/**
	 * Cuts the path at its last slash to get the folder, for example
	 * "/storage/emulated/0/Docs/a.txt" gives "/storage/emulated/0/Docs". A null path opens the
	 * Documents default instead.
	 */
	public static void selectFileLocation(Activity activity, String filePath) {
		if (filePath != null) {
			String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
			D.w("dirPath=" + dirPath);
			openFileManagerApp(activity, Uri.parse(dirPath));
			return;
		}

		openFileManagerApp(activity);
	}

	/**
	 * Controls whether focusing the editor opens the soft keyboard, then refreshes the menu so the
	 * auto-show checkmark matches.
	 */
	public void setKbAutoShow(TEApplicationTab tab, boolean kbAutoShow) {
		tab.editor.setShowSoftInputOnFocus(kbAutoShow);

		updateMenuState();
	}

	/**
	 * Writes the flag into the shared app state first, which updateOnBackPressed and onBackPressed
	 * read; the top container is hidden in full screen and shown otherwise, and a null tab is
	 * allowed.
	 */
	private void setFullscreen(TEApplicationTab tab, boolean isFullscreen) {
		app.getState().isFullscreen = isFullscreen;

		getTopContainer().setVisibility((isFullscreen ? View.GONE : View.VISIBLE));

		if (tab != null)
			tab.setFullscreen(isFullscreen);

		// A failure while showing the hint is logged and reported, so it does not undo the switch
		// that has already happened.
		if (isFullscreen) {
			try {
				showMessage("Press Back to exit full screen");
			} catch (Throwable e) {
				e.printStackTrace();
				A.sendNonFatalException(e);
			}
		}
	}

	private View getTopContainer() {
		return findViewById(R.id.top_container);
	}

	/**
	 * Called from updateTabMenu while the options menu is being built, before updateMenuState
	 * runs.
	 */
	protected abstract void addExtraMenuItems();
	/**
	 * Called with the save dialog's view when it inflates; empty by default.
	 */
	public void onInflateSaveDialog(View dialog) {}

	/**
	 * Uses the selected tab and does nothing when there is none.
	 */
	@Override
	public void showSaveAsNew(LIS.OnFinishedListener onSaveAsFinishedListener) {
		TEApplicationTab tab = getSelectedTab();
		if (tab != null)
			showSaveAsNew(tab, onSaveAsFinishedListener);
	}
	public void showSaveAsNew(final TEApplicationTab tab, LIS.OnFinishedListener onSaveAsFinishedListener) {
		showSaveAsNewDialogOrSave(tab, onSaveAsFinishedListener);
	}


	private WebView printWebView;

	/**
	 * Converts the editor text to an XHTML document, loads it into an off-screen WebView, and only
	 * when the page has finished loading builds a print adapter from that WebView and sends the
	 * job to the system print service.
	 */
	private void print() {
		final TEApplicationTab tab = getSelectedTab();

		if (tab == null)
			return;

		WebView webview = new WebView(this);
		// Kept in a field so the WebView stays alive until the page has loaded and printing starts.
		printWebView = webview;
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

				String jobName = tab.getUsableName();
				// A tab with no usable name prints under the job name "newPrintJob".
				if (jobName == null || jobName.length() == 0)
					jobName = "newPrintJob";

				PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(jobName);
				printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
			}
		});

		String htmlDocument = SpannedHelper.toXhtmlDocument(this, tab.editor.getText());
		D.w("htmlDocument=" + htmlDocument);
		webview.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);
	}

	MenuPresetsDB menuPresetsDB;
	/**
	 * True for newline, carriage return or any Unicode space character.
	 */
	public boolean isEnSp(char ch) {
		return ch == '\n' || ch == '\r' || Character.isSpaceChar(ch);
	}
	/**
	 * A tab that already has a Uri is saved in place and the listener gets the result; a tab
	 * without one goes to the save-as dialog, which passes the same listener on.
	 */
	@Override
	public void saveOver(final LIS.OnFinishedListener onSaveOverFinishedListener) {
		if (tab.getUri() != null) {
			boolean saved = tab.save();
			LIS.run(onSaveOverFinishedListener,
					saved);
		} else
			showSaveAsNewDialogOrSave(tab, onSaveOverFinishedListener);
	}


	/**
	 * Request code 2 is taken as the answer to a save-as location request; all other codes go to
	 * the base class.
	 */
	@Override
	public boolean processActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case 2:
				try {
					// A cancelled picker or a result with no data becomes a null Uri, which
					// onSaveAsRequestResponse treats as cancel. Any exception is handled and the
					// code then falls through to the base class.
					Uri uri = resultCode == Activity.RESULT_OK && resultData != null ? resultData.getData() : null;
					onSaveAsRequestResponse(uri);
					return true;
				} catch (Throwable t) {
					handleException(t);
				}
				break;
		}
		return super.processActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * isClosed is set before the base removal so finish can tell that this tab was already removed
	 * and does not remove it again.
	 */
	@Override
	public boolean removeTab(TEApplicationTab tab) {
		tab.isClosed = true;

		KB.hideKeyboard(this);


		return super.removeTab(tab);
	}

	/**
	 * Runs on the UI thread under the list's lock; an out-of-range position is reported as a
	 * non-fatal error instead of throwing, and a valid one is removed, saved and the list
	 * refreshed.
	 */
	@Deprecated
	public void removeDrawerItem(final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (app.lastOpenedItems) {
					if (position < app.lastOpenedItems.size()) {
						app.lastOpenedItems.remove(position);
						app.saveLastOpenedList();
						app.updateLastOpenedList();
					} else {
						A.sendNonFatalException(new Error("TEEditorActivity.removeDrawerItem()" +
								" out-of-range position, position=" + position +
								", app.settLastOpened.size()=" + app.lastOpenedItems.size()));
					}
				}
			}
		});
	}


	/**
	 * Posts the work to the UI thread through the handled runner, since loading creates tabs and
	 * changes views.
	 */
	public void loadIntent(final Intent intent) {
		D.w();

		runOnUiThreadHandled(new Runnable() {
			@Override
			public void run() {
				loadIntentUI(intent);
			}
		});
	}
	/**
	 * A null intent or one that does not yield a valid TextShare is ignored; otherwise the title
	 * is set, a tab is created and loaded, and the drawer is closed.
	 */
	public void loadIntentUI(Intent intent) {
		D.w();

		if (intent == null)
			return;

		TextShare textShare = new TextShare(intent, this);
		if (textShare.isValid()) {
			setTitle(textShare.getTitle());

			createTabAndLoadFile(textShare);

			closeDrawer();
		}
	}

	public void handleException(Throwable t) {
		handleProcessError(t, null);
	}

	/**
	 * Always logs and reports the error: with an extra string it is wrapped with detail from
	 * getExceptionInfo, otherwise it is sent as is.
	 */
	public void handleProcessError(Throwable t, String extra) {
		D.e(t);
		if (extra != null) {
			String exceptionInfo = getExceptionInfo(t, extra);
			// Analytics is started for this activity first when A.isOn returns null.
			if (A.isOn() == null)
				A.activityStart(this);
			A.sendNonFatalException(new Exception(exceptionInfo, t));
		} else
			A.sendNonFatalException(t);

		// Nothing is shown when the activity is finishing or destroyed, or when informIfKnownError
		// has already shown a dialog. An error whose root is an IOException gets a short message;
		// any other gets the full exception dialog.
		if (!isFinishingOrDestroyed() && !informIfKnownError(t)) {
			D.e("--- USER ERROR: " + t + "[st=" + t.getStackTrace().length + "] ---, trace=" + D.getTrace());
			t.printStackTrace();
			if (AH.getRootError(t) instanceof IOException)
				showMessage("Error: " + t.getMessage());
			else
				showExceptionDialog(t);
		}
	}

	/**
	 * Builds a context string for reports and is written not to throw: a failure while reading
	 * free-space details is appended after "##space:", and any other failure returns what was
	 * built so far after "##".
	 */
	protected String getExceptionInfo(Throwable t, String extra) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("[TEEditorActivity]");
			if (extra != null)
				sb.append(", extra=").append(extra);

			String message = t.getMessage();
			if (message != null) {
				// For errors about low free space or EACCES, the free space of the storage folder
				// and of the cache folder is appended.
				try {
					// add free space details for storage related errors
					if (message.contains("Insufficient free space left on device") || message.contains("open failed: EACCES")) {
						DocumentFile storageDir = StorageHelper.getStorageDocumentFile(this);
						DocumentFile cacheDir = StorageHelper.getCacheDocumentFile(this);
						sb.append(", space[").append(storageDir).append("]=").append(AH.getFreeSpaceInfo(storageDir.getUri().toString()));
						sb.append(", space[").append(cacheDir).append("]=").append(AH.getFreeSpaceInfo(cacheDir.getUri().toString()));
					}
				} catch (Throwable t2) {
					appendShortError(sb, "##space:", t2);
				}
			}
			return D.getExceptionInfo(t, sb.toString());
		} catch (Throwable t2) {
			appendShortError(sb, "##", t2);
			return sb.toString();
		}
	}


	/**
	 * Appends the prefix, then the error's message, "@" and its trace, or "[null]" for a null
	 * error; a failure while doing so is appended after "####" instead of thrown.
	 */
	public static void appendShortError(StringBuilder sb, String prefix, Throwable t) {
		try {
			sb.append(prefix);
			if (t != null) {
				sb.append(t.getMessage());
				sb.append('@');
				sb.append(D.getTrace(t.getStackTrace()));
			} else
				sb.append("[null]");
		} catch (Throwable t2) {
			sb.append("####").append(t2.getMessage());
		}
	}

	/**
	 * Checks the root cause: an OutOfMemoryError, or an IOException whose message contains "no
	 * space" or "not enough space" in any letter case, such as "No space left on device", gets a
	 * dialog and true. Any other error returns false.
	 */
	public boolean informIfKnownError(Throwable t) {
		t = AH.getRootError(t);
		if (t instanceof OutOfMemoryError)
			dialogInfo("Out of RAM memory", "There is not enough RAM memory to complete this operation.\n\nPlease try again, and if the issue persists try restarting the app.");
		else if (t instanceof IOException && t.getMessage() != null && t.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*"))
			dialogInfo("Out of device memory", "There is not enough space left on the sd-card to complete this operation.\n\nPlease free up some device memory and try again.");
		else
			return false;

		return true;
	}

	/**
	 * Registers the two companion apps with filters for GET_CONTENT and POST_CONTENT actions on
	 * any type.
	 */
	private void initIntegratedApps() {
		apps = new ArrayList<>();
		apps.add(new App("Computer File Explorer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Computer.ComputerActivity", new IFilter[]{
				new IFilter(Intent.ACTION_GET_CONTENT, Intent.CATEGORY_DEFAULT, "*/*"),
				new IFilter("android.intent.action.POST_CONTENT", Intent.CATEGORY_DEFAULT, "*/*"),
		}));
		apps.add(new App("Media File Manager", "app_manager", "com.zalvotec.Manager", "com.zalvotec.Manager.ManagerActivity", new IFilter[]{
				new IFilter(Intent.ACTION_GET_CONTENT, Intent.CATEGORY_DEFAULT, "*/*"),
				new IFilter("android.intent.action.POST_CONTENT", Intent.CATEGORY_DEFAULT, "*/*"),
		}));
	}


	/**
	 * Handles the location picked for save-as. If the picker left an empty file under a different
	 * name because the chosen name already exists, the user is told and can pick again or cancel.
	 * Otherwise the tab takes the Uri and is saved there. A null Uri means cancel.
	 */
	private void onSaveAsRequestResponse(Uri docUri) {
		if (docUri != null) {
			// A non-null result is the name of the empty file Android created with the wrong
			// extension; null means the picked Uri can be used.
			String fileName = SaveFormat.getFileNameIfNextAvailableWrongExtension(this, docUri);
			if (fileName != null) {
				DialogConfirm.show(this, "Not saved", "Another file exists with the same name. To save over it, you must select it first.\n\nEmpty file '" +
						fileName + "' was created by Android with wrong extension. You can delete it from your files manager app.",
						"Save with other name", "Cancel",
						new LIS.OnFinishedListener() {
							@Override
							public void onFinished(boolean save) {
								if (save)
									showSaveAsNew(onSaveAsFinishedListener);
								else if (onSaveAsFinishedListener != null)
									onSaveAsFinishedListener.onFinished(false);
							}
						});
			} else {
				// The Uri and charset must be set before save, since the save writes to the tab's
				// Uri with the charset chosen in the dialog.
				tab.setUri(docUri);
				tab.charset = userChosenCharset;
				D.w(">tab.charset=" + tab.charset);
				// A format chosen in the dialog wins; without one the tab's recommended format is
				// used.
				SaveFormat saveFormat = userChosenSaveFormat != null ? userChosenSaveFormat : tab.getRecommendedSaveFormat();
				boolean saved = tab.save(saveFormat);
				if (onSaveAsFinishedListener != null)
					onSaveAsFinishedListener.onFinished(saved);
			}
		} else {
			// Every branch ends by reporting to the listener, false here, so callers waiting on
			// save-as always get an answer.
			showMessage("Save as file canceled");
			if (onSaveAsFinishedListener != null) // canceled
				onSaveAsFinishedListener.onFinished(false);
		}
	}


	// ============== HANDLED METHODS ===============

	private void sharePlainText() {
		runHandled(new Runnable() {
			@Override
			public void run() {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/html");

				PackageManager pm = getPackageManager();
				List<ResolveInfo> compatibleAppsResolveInfoList = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
				D.w("compatibleAppsResolveInfoList.size()=" + compatibleAppsResolveInfoList.size());
				D.w("compatibleAppsResolveInfoList=" + compatibleAppsResolveInfoList);


				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				if (compatibleAppsResolveInfoList.isEmpty()) {
				} else {
					for (ResolveInfo ri : compatibleAppsResolveInfoList) {
						String packageName = ri.activityInfo.packageName;

						//-----Share plain text
						Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						targetedShareIntent.setPackage(packageName);

						targetedShareIntent.setType("text/html");
						targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tab.editor.getPlainText());
						targetedShareIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, tab.editor.getHtmlNativeSource());
						targetedShareIntents.add(targetedShareIntent);
					}
				}
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), TEEditorActivity.this.getString(R.string.t_Share));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				startActivity(chooserIntent);
			}
		});
	}

	/**
	 * Shares the text as text/plain through a chooser; when no app can take it, a message is shown
	 * instead.
	 */
	public void sharePlainText(String text) {
		Intent txtIntent = new Intent();
		txtIntent.setAction(android.content.Intent.ACTION_SEND);
		txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		txtIntent.setType("text/plain");

		if (txtIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(txtIntent, null));
		} else
			showMessage("No app to share text to.");
	}
	/**
	 * Sends the text both as plain text and as HTML under text/html, so receivers that take HTML
	 * keep formatting and others fall back to plain text; null text does nothing.
	 */
	private void shareFormattedText(Editable text) {
		if (text == null)
			return;
		// With this option consecutive lines share one HTML paragraph, split by <br>.
		String htmlText = HtmlCompat.toHtml(text, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);

		Intent randomIntent = new Intent();
		randomIntent.setAction(Intent.ACTION_SEND);
		randomIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		randomIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
		randomIntent.setType("text/html");
		if (randomIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(randomIntent, "Sharing formatted Text"));
		} else
			showMessage("No app to share HTML to.");
	}

	/**
	 * Writes the tab to a file in the cache folder and shares it as a stream with read and write
	 * permission. Checked exceptions from the write are rethrown as an Error so they leave the
	 * Runnable and reach runHandled.
	 */
	private void shareFile() {
		runHandled(new Runnable() {
			@Override
			public void run() {
				Uri contentUri;
				try {
					contentUri = saveToTempFile(TEEditorActivity.this, (TEApplicationTab) getSelectedTab());
				} catch (IOException | JSONException e) {
					throw new Error(e);
				}
				if (contentUri != null) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

					// The cache file Uri is turned into a shareable Uri before it is handed to
					// other apps.
					Uri shareableUri = AH.getShareableUri(TEEditorActivity.this, contentUri);
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareableUri);

					emailIntent.setType("text/plain");
					emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					startActivity(Intent.createChooser(emailIntent, null));
				}
			}
		});
	}

	/**
	 * Creates the temporary file in the app's cache folder under the tab name with the format's
	 * extension, writes the tab into it, and throws if the file does not exist afterwards.
	 */
	private Uri saveToTempFile(Context context, TEApplicationTab tab) throws IOException, JSONException {

		SaveFormat saveFormat = tab.getSaveFormatOrDefault();

		File directory = context.getCacheDir();
		DocumentFile dir = StorageHelper.getDocumentFile(this, Uri.fromFile(directory));
		// Most formats use getExtensionPrefix, but RTD builds the name from "." plus its default
		// extension.
		String tempFileName = tab.name + saveFormat.getExtensionPrefix();
		if (saveFormat == SaveFormat.RTD)
			tempFileName = tab.name + "." + saveFormat.getDefaultExtension();
		DocumentFile tempFile = dir.createFile(saveFormat.mimeType, tempFileName);
		Uri tempUri = tempFile.getUri();

		tab.writeToUri(TEEditorActivity.this, tempUri, saveFormat);

		if (!tempFile.exists())
			throw new RuntimeException("Error saving temp file " + tempFile.getUri());

		return tempUri;
	}

	/**
	 * Tells the base class that this activity sets its own toolbar height.
	 */
	@Override
	public boolean useCustomToolbarHeight() {
		return true;
	}


	/**
	 * Hides the keyboard and opens the save dialog with the tab's base name and charset name. The
	 * confirm callback stores the chosen format and charset in the shared fields; only the BROWSE
	 * option starts the save-as picker, whose result later arrives with request code 2.
	 */
	protected void showSaveAsNewDialogOrSave(final TEApplicationTab tab, final LIS.OnFinishedListener onSaveAsFinishedListener) {
		KB.hideKeyboard(TEEditorActivity.this);
		DialogSave.show(this, tab.getSaveBaseFilename(), tab.getCharsetOrDefault(tab.charset).name(), new DialogSave.OnInflateListener() {
			@Override public void onInflate(View vi) {
				onInflateSaveDialog(vi);
			}
		}, new DialogSave.GetSaveFormatListener() {
			@Override public SaveFormat getSaveFormat(final View vi) {
				SaveFormat saveFormat = getSaveDialogFormat(vi);
				D.w("saveFormat=" + saveFormat);
				return saveFormat;
			}
		},  onSaveAsFinishedListener, new DialogSave.OnConfirmListener() {
			@Override public void onConfirm(DialogSave.NewSaveLocationOption option, String baseName, SaveFormat saveFormat, String charset) {
				userChosenSaveFormat = saveFormat;
				userChosenCharset = charset;

				if (option == DialogSave.NewSaveLocationOption.BROWSE)
					startSaveAsActivity(getSaveFilename(tab, baseName, saveFormat), onSaveAsFinishedListener);
			}});
	}

	/**
	 * For example base name "notes" with default extension "txt" gives "notes.txt"; subclasses may
	 * override.
	 */
	public String getSaveFilename(TEApplicationTab tab, String baseName, SaveFormat saveFormat) {
		return baseName + "." + saveFormat.getDefaultExtension();
	}

	/**
	 * The format offered in the save dialog; by default always the app's new-file format, whatever
	 * the view holds.
	 */
	public SaveFormat getSaveDialogFormat(View vi) {
		return TEApplication.NEW_FILE_FORMAT;
	}

	/**
	 * SAVE writes over the tab's current file, but only when the tab has a Uri; SAVE_AS opens the
	 * save-as dialog with no listener, so the original listener is not called on that path.
	 */
	protected void showConfirmLoseStylingDialogAndSave(final TEApplicationTab tab, final String fileName, final LIS.OnFinishedListener onSaveOverFinishedListener) {
		DialogConfirmLoseStyling.show(this, fileName, onSaveOverFinishedListener,
				new DialogConfirmLoseStyling.OnConfirmListener() {
					@Override public void onConfirm(DialogConfirmLoseStyling.SaveFormatOption saveFormatOption) {
						if (saveFormatOption == DialogConfirmLoseStyling.SaveFormatOption.SAVE && tab.getUri() != null) {
							boolean saved = tab.save();
							if (onSaveOverFinishedListener != null)
								onSaveOverFinishedListener.onFinished(saved);
						} else if (saveFormatOption == DialogConfirmLoseStyling.SaveFormatOption.SAVE_AS)
							showSaveAsNewDialogOrSave(tab, null);
					}
				});
	}

	/**
	 * Empty by default.
	 */
	public void showExtraBottomToolbars(boolean show) {

	}

	/**
	 * Builds a title row of a centred text and a dropdown arrow, both opening the tabs menu, and
	 * inserts it at index 0 of the top container before the base toolbar setup runs.
	 */
	@Override
	protected void initToolbar() {
		ViewGroup topContainer = (ViewGroup) findViewById(R.id.top_container);

		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		titleTextView = new TextView(this);
		titleTextView.setText(getActionbarTitle());
		titleTextView.setGravity(Gravity.CENTER);
		titleTextView.setOnClickListener(view -> showTabsDropdown());
		titleLayout.addView(titleTextView);

		ImageView dropdownIcon = new ImageView(this);
		dropdownIcon.setImageResource(R.drawable.baseline_arrow_drop_down_24);
		dropdownIcon.setOnClickListener(view -> showTabsDropdown());
		titleLayout.addView(dropdownIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		topContainer.addView(titleLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		super.initToolbar();
	}

	/**
	 * The first entry always leads to the start page; then every tab except the current one is
	 * listed with its icon. Returning false from each click leaves default menu handling in place.
	 */
	private void showTabsDropdown() {
		D.w();

		PopupMenu popupMenu = new PopupMenu(this, titleTextView);
		popupMenu.setForceShowIcon(true);
		Menu popupItems = popupMenu.getMenu();
		ArrayList<TEApplicationTab> tabs = app.getTabs();

		MenuItem startPageItem = popupItems.add("Start page");
		startPageItem.setIcon(R.drawable.baseline_add_24);
		startPageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				app.switchToMainActivity(TEEditorActivity.this);
				return false;
			}
		});

		for (final TEApplicationTab otherTab : tabs) {
			if (otherTab != tab) {
				// tabs sharing the same name also show their extension
				MenuItem tabItem = popupItems.add(countBaseName(tabs, otherTab.name) >= 2
						? otherTab.name + " (" + otherTab.getNameExtension() + ")" : otherTab.name);
				tabItem.setIcon(otherTab.iconResId);
				tabItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						app.focusOrStartTabTaskActivity(TEEditorActivity.this, otherTab);
						return false;
					}
				});
			}
		}

		popupMenu.show();
	}

	private int countBaseName(ArrayList<TEApplicationTab> tabs, String name) {
		int count = 0;
		if (name == null)
			return 0;

		for (TEApplicationTab tabI : tabs) {
			if (name.equals(tabI.name))
				count++;
		}
		return count;
	}

	/**
	 * The toolbar's own title is cleared because the custom title view set up in initToolbar shows
	 * it instead.
	 */
	@Override
	public void updateTitle() {
		menuToolbar.setTitle("");
		titleTextView.setText(getActionbarTitle());
	}


	/**
	 * Sets the checked marks from the current tab: Search is checked in any mode other than
	 * HIDDEN, Replace only in SEARCH_REPLACE, and keyboard auto-show follows the editor's flag,
	 * defaulting to checked when there is no editor.
	 */
	public void updateMenuState() {
		if (optionsMenu == null || tab == null)
			return;

		TEApplicationTab.SearchReplaceMode searchReplaceMode = tab != null ? tab.getSearchReplaceMode() : TEApplicationTab.SearchReplaceMode.HIDDEN;

		MenuItem actionToggleSearch = optionsMenu.findItem(R.id.actionToggleSearch);
		if (actionToggleSearch != null)
			actionToggleSearch.setChecked(searchReplaceMode != TEApplicationTab.SearchReplaceMode.HIDDEN);

		MenuItem actionToggleReplace = optionsMenu.findItem(R.id.actionToggleReplace);
		if (actionToggleReplace != null)
			actionToggleReplace.setChecked(searchReplaceMode == TEApplicationTab.SearchReplaceMode.SEARCH_REPLACE);

		MenuItem actionToggleKbAutoShow = optionsMenu.findItem(R.id.actionToggleKbAutoShow);
		if (actionToggleKbAutoShow != null)
			actionToggleKbAutoShow.setChecked(tab != null && tab.editor != null ? tab.editor.getShowSoftInputOnFocus() : true);
	}

	/**
	 * Throws when called before onCreate has created the presets database.
	 */
	public MenuPresetsDB getMenuPresetsDB() {
		if (menuPresetsDB == null)
			throw new Error("Invalid menuPresetsDB=" + menuPresetsDB);

		return menuPresetsDB;
	}

	/**
	 * Forwards to the main activity only when one is registered with the app.
	 */
	public void updateTabs() {
		if (TEApplication.getApp().mainActivity != null)
			TEApplication.getApp().mainActivity.updateTabs();
	}

	/**
	 * A saved tab that was not already removed is removed before the activity finishes; an unsaved
	 * tab is kept.
	 */
	@Override
	public void finish() {
		D.wc(tab != null ?
				"tab.isSaved=" + tab.isSaved() + ", tab.isClosed=" + tab.isClosed : "WARNING tab=" + tab);

		if (tab != null && tab.isSaved() && !tab.isClosed)
			removeTab(tab);

		super.finish();
	}

	@Override
	public void finishActivity(int requestCode) {
		D.w("tab.isSaved=" + tab.isSaved() + ", tab.isClosed=" + tab.isClosed);
		super.finishActivity(requestCode);
	}

	@Override
	protected void onDestroy() {
		if (tab != null)
			D.w("tab.isSaved=" + tab.isSaved() + ", tab.isClosed=" + tab.isClosed);
		super.onDestroy();
	}

	/**
	 * Wraps menu actions so that any Throwable goes to handleException; onMenuItemClick always
	 * returns true, so the click counts as handled even after a failure.
	 */
	public abstract class HandledOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				onClick(item);
			} catch (Throwable t) {
				handleException(t);
			}
			return true;
		}

		public abstract void onClick(MenuItem menuItem);
	}
}
