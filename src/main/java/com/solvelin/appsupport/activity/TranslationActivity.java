/*
 * Lets the user edit the app's translations for one language, showing each English translatable
 * string beside its translation and filtering the rows by a search query. initListView loads the
 * items and marks as translated each one that has a saved preference. Saving runs saveChanges,
 * validateExportLanguage, exportChanges, exportToFile and exportToServer in that order, then
 * closes or restarts the activity. Imports from the server task or from the local JSON file both
 * end in importTranslations, which matches entries by name. Static helpers also move translations
 * saved under "en" to a language the user picks.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.TranslationActivityState;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.adapter.worker.TranslationImportFromServerTask;
import com.solvelin.appsupport.adapter.worker.TranslationSaveChangesToServerTask;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmWithCheckbox;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class TranslationActivity extends BaseActivity<BaseApplication, TranslationActivityState> {

	public static final String TRANSLATION_FILE_EXT = "json";
	/**
	 * Derived from the extension above; it is used both when looking up the file to import and
	 * when creating the file to export.
	 */
	public static final String TRANSLATION_FILE_MIMETYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension(TRANSLATION_FILE_EXT);

	/**
	 * Copied from app.settLanguage on each initListView call; imports, exports and preference keys
	 * default to this language.
	 */
	String configLangCode;
	/**
	 * Full list from LG; edits and imports change these item objects in place, and saving reads
	 * their flags.
	 */
	ArrayList<TranslationItem> allTranslationItems;
	/**
	 * The adapter holds this same list object, so filtering clears and refills it instead of
	 * replacing it.
	 */
	ArrayList<TranslationItem> displayedTranslationItems;
	TranslationAdapter translationAdapter;
	/**
	 * Lowercased search text; null or empty means every item is shown.
	 */
	String query;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_edit_translation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the list, the adapter and the saved flags, and shows the storage-location
		// dialog again.
		initListView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuItem search = menu.add("Search");
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		search.setIcon(DH.getDrawableTintedMenuAction(this,R.drawable.baseline_check_24));
		// Runs for typed and submitted text alike; the query is lowercased once here before
		// filtering.
		WH.initSearchView(this, state, search, (String text, Boolean submitted) -> {
			query = text != null ? text.toLowerCase() : null;
			updateTranslationsList();
		});

		menu.add("Save").setOnMenuItemClickListener(item -> {
			// Passing false takes the restart path after a successful save instead of closing.
			saveChangesAndApplyToActivity(false);
			return false;
		});

		menu.add("Undo").setOnMenuItemClickListener(item -> {
			if(isAtLeastOneChange()) {
				DialogConfirm.show(TranslationActivity.this, "Undo unsaved changes", "Lose all unsaved changes?",
						new Runnable() {
							@Override
							public void run() {
								// Unsaved edits are discarded by the restart path of
								// applyChangesToActivity, not by resetting items here.
								applyChangesToActivity(false);
							}
						});
			} else {
				showMessage("You have made no changes to your translations");
			}
			return false;
		});

		SubMenu submenu = menu.addSubMenu("Import your translations...");
		submenu.add("...sent to developers").setOnMenuItemClickListener(item -> {
			// Imports from the server for the language currently being edited.
			importFromServer(configLangCode);
			return false;
		});
		submenu.add("...saved to local file").setOnMenuItemClickListener(item -> {
			importFromFile();
			return false;
		});

		menu.add("View sent device information").setOnMenuItemClickListener(item -> {
			DialogInfo.show(TranslationActivity.this, "View sent device information",
					"language: " + configLangCode + "\n" +
							"device: " + D._getDeviceName() + "\n" +
							"android: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n" +
							"id: " + D.getAndroidId(TranslationActivity.this) +
							"\n\n" +
							"Note: your public IP is always known by the servers or websites you access and can be used to filter spam.",
					"Close", null
			);
			return false;
		});

   		return super.onCreateOptionsMenu(menu);
	}

	private void updateTranslationsList() {
		// Guards against callbacks such as the search listener firing before initListView has
		// built the list and adapter.
		if (allTranslationItems != null && translationAdapter != null) {
			// Example: with query "save", only items whose contains("save") is true stay visible;
			// an empty query keeps all of them.
			displayedTranslationItems.clear();
			for (TranslationItem item : allTranslationItems)
				if (query == null || query.length()==0 || item.contains(query))
					displayedTranslationItems.add(item);
			translationAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		FloatingActionButton dfFab = (FloatingActionButton) findViewById(R.id.doneFloatingActionButton);
		dfFab.setImageResource(R.drawable.baseline_check_24);
		dfFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves and then closes when something changed; with no changes it closes at once.
				if(isAtLeastOneChange()) {
					saveChangesAndApplyToActivity(true);
				} else {
					finish();
				}
			}
		});

		initListView();
	}
	
	/**
	 * Rereads every translatable string for the current language, sets each row's saved value and
	 * translated flag, binds the adapter to the filtered list, then shows the storage notice.
	 */
	void initListView() {
		ViewGroup vg = getContainerView();
		configLangCode = app.settLanguage;
		allTranslationItems = LG.getEnglishTranslatableStrings(this);
		displayedTranslationItems = new ArrayList<TranslationItem>();

		int numTranslations = 0;
		for(int i=0; i<allTranslationItems.size(); i++) {
			TranslationItem item = allTranslationItems.get(i);
			int resourceId = item.resourceId;
			// Takes the saved value from the activity's resources, as resolved for the current
			// locale.
			item.setSavedString(getString(resourceId));
			item.appForeignString = BaseResources.getAppTranslatedString(this,resourceId);
			// check saved
			String savedTranslatedString = AH.getSettings(this).getString(LG.getTranslationPreferenceKeyFromResourceName(configLangCode,getResources().getResourceEntryName(resourceId)),null);
			if (savedTranslatedString == null) {
				item.setTranslated(false);
			} else {
				item.setTranslated(true);
				numTranslations++;
			}
		}
		final ListView languageList = (ListView)vg.findViewById(R.id.language_strings);
		// The adapter is bound to the filtered list, so updateTranslationsList decides which rows
		// appear.
		languageList.setAdapter(translationAdapter=new TranslationAdapter(this, R.layout.translation_schema, displayedTranslationItems));
		languageList.setItemsCanFocus(true);
		
		TextView tv1 = (TextView)vg.findViewById(R.id.from_language_column_name);
		tv1.setText("ENGLISH");
		TextView tv2 = (TextView)vg.findViewById(R.id.to_language_column_name);
		tv2.setText(new Languages(app).getLanguageTitle(configLangCode).toUpperCase());

		updateTranslationsList();

		// Copied into a final local so the anonymous listener below can capture it.
		final int finalTranslatedCount = numTranslations;
		runHandledWithReadWritePermissions(new Runnable() {
			@Override
			public void run() {
				showApi30TranslationLocationChangedWarning(new CompletionListener() {
					@Override
					public void onComplete(boolean success, Throwable t) {
						// Only offers an import when no saved translation exists for this
						// language, after the notice is dismissed.
						if(finalTranslatedCount==0) {
							importPreviousTranslations();
						}
					}
				});
			}
		});

	}

	/**
	 * Offers the local back-up file when it exists; otherwise offers a server import.
	 */
	private void importPreviousTranslations() {
		DocumentFile localImportFile = getLocalImportFileOrNull();
		if(localImportFile!=null && localImportFile.exists()) {
			DialogConfirm.show(TranslationActivity.this, "Import from local file", "It seems you have a local back-up. Do you want to import your previous translations?", "Yes", "No", new LIS.OnFinishedListener() {
				@Override
				public void onFinished(boolean confirm) {
					if(confirm)
						importFromFile();
				}
			});
		} else {
			DialogConfirmWithCheckbox.show(TranslationActivity.this, "Import from developers", "Have you translated this language before?\n\nClick Yes to import your previous translations sent to developers.", null, "Yes", "No", new Runnable2<Boolean,Boolean>() {
				@Override
				public void run(Boolean confirm, Boolean checkbox) {
					if(confirm) {
						// A checked box imports translations saved under "en" instead of the
						// current language.
						importFromServer(checkbox?"en":configLangCode);
					}
				}
			});
		}
	}

	/**
	 * Builds a notice naming the old external-storage folder and the new storage folder, each
	 * ending in "Translations"; the listener is handed to the dialog and runs when it completes.
	 */
	void showApi30TranslationLocationChangedWarning(CompletionListener onLockAcceptedListener) {
		StringBuilder sb = new StringBuilder();
		sb.append("Due to Android 11 restrictions, save and import location for translation files has changed:");

		sb.append("\n\nOld location:\n");
		sb.append(Environment.getExternalStorageDirectory()).append(File.separator).append("Translations");

		sb.append("\n\nNew location:\n");
		sb.append(StorageHelper.getStorageUri(this).getPath()).append("/Translations");

		sb.append("\n\n").append("If you want to import old local translation file, use a file manager app to move the translations file from the old location to the new location");
		DialogInfo.show(this, "Recover saved translation files", sb.toString(), onLockAcceptedListener);
	}

	@Override
	public void onBackPressed() {
		if(isAtLeastOneChange()) {
			// Yes saves and then closes; No leaves the activity without saving.
			DialogConfirm.show(TranslationActivity.this, "Changes unsaved", "Want to save changes?", "Yes", "No", new LIS.OnFinishedListener() {
				@Override
				public void onFinished(boolean accept) {
					if(accept) {
						saveChangesAndApplyToActivity(true);
					} else {
						TranslationActivity.super.onBackPressed();
					}
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The restart or close happens only when saving reports success; after a failure or a cancel
	 * the activity stays open with its edits.
	 */
	private void saveChangesAndApplyToActivity(boolean closeInsteadOfRestart) {
		saveChanges(new Runnable1<Boolean>() {
			@Override
			public void run(Boolean success) {
				if(success)
					applyChangesToActivity(closeInsteadOfRestart);
			}
		});
	}

	private void importFromServer(final String langCode) {
		new TranslationImportFromServerTask(this) {
			@Override
			protected void onPostExecute(TranslationImportFromServerTask.ImportData importData) {
				// The task result may be null, which importTranslations reports as an error
				// opening the back-up.
				importTranslations(importData);
			}
		}.execute(langCode);
	}

	/**
	 * Turns any Throwable, including an Error thrown by getTranslationsDir, into null so callers
	 * only need a null check.
	 */
	DocumentFile getLocalImportFileOrNull() {
		try {
			return getLocalImportFile(false);
		} catch (Throwable t) {
			A.sendNonFatalException(t);
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Throws only when creation was requested and failed; with createIfNonExistent false the
	 * result may be null.
	 */
	DocumentFile getLocalImportFile(boolean createIfNonExistent) {
		DocumentFile langDir = getTranslationsDir(this);
		final String langFilename = getTranslationsFilename(this, configLangCode);
		DocumentFile langFile = IS.generateFile(langDir, langFilename, createIfNonExistent, TRANSLATION_FILE_MIMETYPE);
		if(createIfNonExistent && langFile==null) {
			throw new Error("Could not create langFilename="+langFilename+" inside "+langDir);
		}
		return langFile;
	}

	private void importFromFile() {
		// Runs only once storage permission is handled; a missing file is reported and nothing is
		// imported.
		IS.requestStoragePermissionAndRun(this,new Runnable() {
			@Override
			public void run() {
				DocumentFile langFile = null;
				try {
					langFile = getLocalImportFile(false);
					if(langFile==null || !langFile.exists()) {
						showMessage("No translation file for language '" + configLangCode + "' found: "+langFile);
						return;
					}
					InputStream is = IS.getInputStream(TranslationActivity.this, langFile.getUri());
					// Parses the same JSON ImportData format that exportToFile writes.
					TranslationImportFromServerTask.ImportData importData = TranslationImportFromServerTask.getImportData(is);
					importTranslations(importData);
				} catch (Throwable t) {
					A.sendNonFatalException(t);
					t.printStackTrace();
					if(langFile!=null) {
						showMessage("Error " + t.getMessage() + " while importing from file " + langFile);
					} else {
						showMessage("Error " + t.getMessage() + " while importing from file " + getTranslationsDir(TranslationActivity.this)+"/"+getTranslationsFilename(TranslationActivity.this,configLangCode));
					}
				}
			}
		});
	}

	/**
	 * Writes every translated or modified item that is not deleted as ImportData JSON; failures
	 * before the write reach the catch block, and failures while writing reach the error callback,
	 * so onFinishedRunnable always gets exactly one result.
	 */
	private void exportToFile(final String exportLangCode, final Runnable1<Boolean> onFinishedRunnable) {
		if(exportLangCode.equals("en")) {
			throw new Error("Invalid exportLangCode="+exportLangCode);
		}
		try {
			TranslationImportFromServerTask.ImportData changes = new TranslationImportFromServerTask.ImportData();
			int nb = 0;
			for(TranslationItem item : allTranslationItems) {
				if((item.translated || item.modified) && !item.isDeleted()) {
					TranslationImportFromServerTask.ImportTranslation importTranslation = new TranslationImportFromServerTask.ImportTranslation();
					importTranslation.name = item.name;
					importTranslation.translation = item.foreignString;
					changes.translations.add(importTranslation);
					nb++;
				}
			}
			// Serialized before the permission request, so the file holds the item state at this
			// moment.
			final String fileContent = new Gson().toJson(changes);
			final int finalNb = nb;
			IS.requestStoragePermissionAndRun(this, new Runnable() {
				@Override
				public void run() {
					IS.exportToFileHavingPermission(TranslationActivity.this,
							IS.generateFile(getTranslationsDir(TranslationActivity.this), getTranslationsFilename(TranslationActivity.this, exportLangCode), TRANSLATION_FILE_MIMETYPE).getUri(),
							fileContent,
							new Runnable1<String>() {
								@Override
								public void run(String exportFilepath) {
									// Example: 12 qualifying items give the message "12
									// translations exported to " followed by the path.
									showMessage("" + finalNb + " translations exported to " + exportFilepath);
									onFinishedRunnable.run(true);
								}
							},
							new Runnable1<Throwable>() {
								@Override
								public void run(Throwable t) {
									showMessage("Error exporting translations to file: " + t.getMessage());
									onFinishedRunnable.run(false);
								}
							});
				}
			});
		} catch (Throwable t) {
			showMessage("Error exporting translations to file. "+t.getMessage());
			onFinishedRunnable.run(false);
		}
	}

	private static String getTranslationsFilename(BaseActivity activity, String configLangCode) {
		// For example, language "fr" gives "translation_<package name>_fr.json", the name the file
		// gets when it is created with the JSON MIME type.
		return "translation_"+activity.getPackageName()+"_"+configLangCode+"."+TRANSLATION_FILE_EXT;
	}

	/**
	 * Finds or creates the "Translations" folder in the app's storage root and throws an Error
	 * when it cannot be created or written, so callers catch Throwable.
	 */
	public static DocumentFile getTranslationsDir(BaseActivity activity) {
		DocumentFile storageDocumentFile = StorageHelper.getStorageDocumentFile(activity);
		final String translationsDirName = "Translations";
		DocumentFile translationsDocumentFile = storageDocumentFile.findFile(translationsDirName);
		if(translationsDocumentFile==null) {
			translationsDocumentFile = storageDocumentFile.createDirectory(translationsDirName);
		}
		if(translationsDocumentFile==null) {
			throw new Error("Could not create translationsDirName="+translationsDirName);
		}
		if(!translationsDocumentFile.canWrite()) {
			throw new Error("Can not write to translationsDocumentFile="+translationsDocumentFile);
		}
		return translationsDocumentFile;
	}

	/**
	 * Merges imported entries by resource name; entries equal to the current translation and names
	 * not found are skipped.
	 */
	void importTranslations(TranslationImportFromServerTask.ImportData importData) {
		if (importData != null) {
			D.w("database RETRIEVE succeeded");
			showMessage("Translations found: " + importData.translations.size());
			int nbChanges = 0;
			// Example: 3 entries, one unchanged, one different and one unknown, give "Translations
			// found: 3" and then "1 translations changed".
			for (TranslationImportFromServerTask.ImportTranslation retrieved : importData.translations) {
				int idx = getTranslationNameIndex(retrieved.name);
				if (idx > -1) {
					TranslationItem item = allTranslationItems.get(idx);
					// foreignString must be non-null here, since equals is called on it.
					if (!item.foreignString.equals(retrieved.translation)) {
						item.setForeignString(retrieved.translation);
						nbChanges++;
					} else
						D.w("same translation: ignored, for : " + retrieved.name);
				} else
					D.w("WARNING: translation entry not found: " + retrieved.name);
			}
			// The filtered list shares item objects with the full list, so one refresh shows every
			// updated row.
			if (nbChanges > 0)
				translationAdapter.notifyDataSetChanged();
			showMessage("" + nbChanges + " translations changed");
		} else {
			D.w("error on database RETRIEVE");
			showMessage("Error opening translation back-up");
		}
	}

	/**
	 * Linear scan returning the first matching index, or -1 when no item has that name.
	 */
	int getTranslationNameIndex(String name){
		int idx = -1;
		for (int i=0; i<allTranslationItems.size(); i++)
			if (allTranslationItems.get(i).name.equals(name)) {
				idx = i;
				break;
			}
		return idx;
	}

	/**
	 * An item counts as changed when its modified flag is set or its current text differs from the
	 * saved text; returns at the first one found.
	 */
	public boolean isAtLeastOneChange() {
		if(allTranslationItems!=null) {
			for (int i = 0; i < allTranslationItems.size(); i++) {
				TranslationItem item = allTranslationItems.get(i);
				if (item.modified || !item.savedForeignString.equals(item.foreignString)) {
					D.w("CHANGE FOUND: item.savedForeignString=" + item.savedForeignString + ", item.foreignString=" + item.foreignString);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Closing just finishes; otherwise the user is asked before reload, and declining leaves the
	 * activity as it is.
	 */
	protected void applyChangesToActivity(boolean closeInsteadOfRestart) {
		if(closeInsteadOfRestart) {
			finish();
		} else {
			requestRestartActivityPermission(new Runnable1<Boolean>() {
				@Override
				public void run(Boolean accept) {
					if(accept) {
						reload();
					}
				}
			});
		}
	}

	/**
	 *	Export translations:<br>
	 *		1. to prefs<br>
	 *		2. to file<br>
	 *		3. to server<br>
	 */
	public void saveChanges(final Runnable1<Boolean> onFinishedRunnable) {
		// Switching away from "en" also switches the app language and passes translatedToo as
		// true, so every translated item is rewritten under the new language's keys, not only the
		// modified ones; a null language ends with false.
		validateExportLanguage(configLangCode, new Runnable1<String>() {
			@Override
			public void run(String exportLangCode) {
				if(exportLangCode!=null) {
					if(!exportLangCode.equals(configLangCode)) {
						app.setLanguageAndUpdateContext(exportLangCode);
						exportChanges(exportLangCode, true, onFinishedRunnable);
					} else {
						exportChanges(exportLangCode, false, onFinishedRunnable);
					}
				} else {
					onFinishedRunnable.run(false);
				}
			}
		});
	}

	public void validateExportLanguage(String currentTranslation, final Runnable1<String> onFinishedRunnable) {
		// English to English translations are not allowed, so ask for the target language
		final String configLangCode = this.configLangCode;
		// Only English needs a chosen target; a null choice reports null as a cancel, and picking
		// "en" shows a message and returns false without calling onFinishedRunnable.
		if(configLangCode.equals("en")) {
			DialogChooseLocale.show(this, "Choose translations language", "Note for existing users: English to English translations are no longer allowed", new Function1<Boolean,LanguageItem>() {
				@Override
				public Boolean run(LanguageItem languageItem) {
					if(languageItem==null) {
						onFinishedRunnable.run(null);
						return true;
					} else {
						if(languageItem.code.equals("en")) {
							showMessage("English to English translations are not valid and are no longer allowed");
							return false;
						}
						onFinishedRunnable.run(languageItem.code);
						return true;
					}
				}
			});
		} else {
			// Any other language passes the given code through unchanged.
			onFinishedRunnable.run(currentTranslation);
		}
	}

	/**
	 *	Does following:<br>
	 *		1. saves to preferences if items modified or also translated=true (depending on translatedToo variable)<br>
	 *		2. saves to file, then to server
	 * @param exportLangCode new language into which to export translation changes
	 */
	public void exportChanges(String exportLangCode, boolean translatedToo, Runnable1<Boolean> onFinishedRunnable) {
		if(exportLangCode.equals("en")) {
			throw new Error("Invalid exportLangCode="+exportLangCode);
		}
		SharedPreferences.Editor editor = AH.getSettings(this).edit();
		Changes changes = new Changes(exportLangCode);					// required for server
		for(int i=0; i<allTranslationItems.size(); i++) {
			TranslationItem item = allTranslationItems.get(i);
			// Each item is validated before its modified flag and text are read below.
			item.validateForeignString();
			if(item.modified) {
				D.w("added to changes: item.name=" + item.name);
				// Only modified items go to the server, even when translatedToo causes more items
				// to be written to preferences.
				changes.items.add(item);							// required for server
			}
			String keyName = LG.getTranslationPreferenceKey(exportLangCode, item.name);
			// && binds tighter than ||, so this reads modified || (translatedToo && translated).
			if(item.modified || translatedToo && item.translated) {
				// An empty translation removes the key instead of storing an empty value.
				if(item.foreignString.equals(""))
					editor.remove(keyName);
				else {
					D.w("saving to pref: key=" + keyName + ", item.foreignString=" + item.foreignString);
					editor.putString(keyName, item.foreignString);
				}
				// Committed per item, synchronously, inside the loop.
				editor.commit();
			}
		}
		// The version is bumped before the file and server exports start.
		updateTranslationVersion(this);
		exportToFile(exportLangCode, new Runnable1<Boolean>() {
			@Override
			public void run(Boolean success) {
				// The server upload and the true result run after the file export whatever its
				// success value.
				exportToServer(changes);
				onFinishedRunnable.run(true);
			}
		});
	}

	/**
	 * Sends the modified items collected in Changes for their language through the save task.
	 */
	void exportToServer(Changes changes) {
		if(changes.langCode.equals("en")) {
			throw new Error("Invalid changes.langCode="+changes.langCode);
		}
		new TranslationSaveChangesToServerTask(this).execute(changes);
	}

	static void updateTranslationVersion(BaseActivity activity) {
		// Increments the activity's counter and stores the new value under
		// "user_translation_version".
		activity.currentUserTranslationVersion++;
		AH.setSetting(activity, "user_translation_version", activity.currentUserTranslationVersion);
	}

	/**
	 * old translations were incorrectly saved in "en" language and must be moved to actual selected language
	 */
	public static void fixTranslations(BaseActivity activity, Runnable1<Boolean> onFinishedRunnable) {
		// Runs only when the app reports user translations saved under "en"; otherwise the
		// callback gets false.
		if(activity.app.isUserTranslatedLanguageCode("en")) {
			DialogChooseLocale.show(activity, "Your translations language", "Please choose your translations language.\nYour translations will be moved from English to the actual language.", new Function1<Boolean,LanguageItem>() {
				@Override
				public Boolean run(LanguageItem languageItem) {
					if(languageItem==null) {
						// A null choice shows a message and returns false without calling
						// onFinishedRunnable.
						activity.showMessage("You must choose a language");
						return false;
					} else {
						final String langCode = languageItem.code;
						final boolean changes = changeSavedTranslationsLanguage(activity, "en", langCode);
						if(changes) {
							updateTranslationVersion(activity);
							activity.app.updateTranslatedLanguageCodes();
							activity.app.setLanguageAndUpdateContext(langCode);
							// The new language is applied to the activity, the application and
							// both of its contexts.
							LG.setContextLanguage(activity, langCode);
							LG.setContextLanguage(activity.app, langCode);
							LG.setContextLanguage(activity.app.getBaseContext(), langCode);
							LG.setContextLanguage(activity.app.getApplicationContext(), langCode);
						}
						onFinishedRunnable.run(changes);
						return true;
					}
				}
			});
		} else {
			onFinishedRunnable.run(false);
		}
	}

	/**
	 * Moves each preference whose key starts with "ut_" and has oldLang as its second part to the
	 * key LG builds for newLang, and commits only when at least one key moved.
	 */
	private static boolean changeSavedTranslationsLanguage(BaseActivity activity, String oldLang, String newLang) {
		if(oldLang==null ||
				newLang==null ||
				oldLang.equals(newLang))
			throw new Error("invalid parameters: fromLangCode="+oldLang);

		SharedPreferences prefs = AH.getSettings(activity);
		SharedPreferences.Editor edit = prefs.edit();
		Map<String, ?> preferences = prefs.getAll();
		boolean changes = false;
		for (String key : preferences.keySet()) {
			if(!key.startsWith("ut_")) {
				continue;
			}
			// The limit of 3 keeps underscores inside the name, e.g. "ut_en_app_name" splits into
			// "ut", "en" and "app_name".
			String[] ss = key.split("_",3);
			String lang = ss[1];
			if(lang.equals(oldLang)) {
				String name = ss[2];
				String value = prefs.getString(key, null);
				edit.putString(LG.getTranslationPreferenceKey(newLang, name), value);
				edit.remove(key);
				changes = true;
			}
		}
		if(changes) {
			edit.commit();
		}
		return changes;
	}

	/**
	 * Carries the target language and the modified items to the server save task.
	 */
	public static class Changes {
		public String langCode;
		public ArrayList<TranslationItem> items = new ArrayList<>();
		public Changes(String langCode) {
			this.langCode = langCode;
		}
	}

	@Override
	public String getActionbarTitle() {
		return "Edit Translation";
	}

	public Class<?> getPreferenceClass() {
		return null;
	}

	@Override
	protected boolean hasDrawer() {
		return false;
	}
}
