/*
 * Lets the user pick the app's save folder from a preference screen, and creates uniquely named
 * new files in that folder or in MediaStore. updateSaveLocation asks for read/write permission,
 * then wires the preference so a click opens a folder browser. The chosen value is stored under
 * the settings key sett_save_path, and the storage dirs and preference summary are then refreshed.
 * File creation branches on the target URI's authority: "media" URIs go through a ContentResolver
 * insert with one timestamped retry, and other URIs go through a DocumentFile loop that tries
 * numbered names. That loop keeps its last counter in settings between calls.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class SaveLocationHelper {
	
	/**
	 * Settings key for the last numeric suffix reached by createNextNonExistentDocumentFile; the
	 * next call starts counting from the stored value.
	 */
	private static String KEY_newFileId = "new_file_id";

	/**
	 * Extends Error, so it is unchecked and slips past catch (Exception) blocks;
	 * createNextNonExistentUri catches it explicitly to retry once.
	 */
	public static class FileCreateFailedError extends Error {
		public FileCreateFailedError(String message) { super(message); }
	}

	// region UI
	public static void updateSaveLocation(final PreferenceBaseActivity activity, final Preference pref_save_path) {
		// On grant, the real setup runs through activity.runHandled. On denial, the preference is
		// rewired so that a click asks again, and a dialog offers to open the app info screen.
		activity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean granted, int[] permissionIndex2grantResult) {
				if (granted)
					activity.runHandled(new Runnable() {
						@Override
						public void run() {
							updateSaveLocationHavingPermission(activity, pref_save_path);
						}
					});
				else {
					// This listener calls updateSaveLocation itself, so every click repeats the
					// permission request until it is granted.
					pref_save_path.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener() {
						private static final long serialVersionUID = 7298983956553024515L;

						@Override
						public boolean onPreferenceClick(Preference preference) {
							updateSaveLocation(activity, pref_save_path);
							return true;
						}
					});
					DialogConfirm.showActionAndCancel(activity, "Permission denied to save location. To save to Documents, you must give permissions to your files.", "Give permission", new Runnable() {
						@Override
						public void run() {
							AH.showCurrentAppInfo(activity);
						}
					});
				}
			}
		});
	}

	public static void updateSaveLocationHavingPermission(final PreferenceBaseActivity activity, final Preference pref_save_path) {
		// The summary is set before the listener. A click opens the folder browser at the stored
		// custom path, or with null when none is set.
		pref_save_path.setSummary(getDefaultSaveDirSummary(activity));
		pref_save_path.setOnPreferenceClickListener(new SerializableOnPreferenceClickListener() {
			private static final long serialVersionUID = -3906870276636307895L;

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String path = SaveLocationHelper.getCustomSaveDirPath(activity);
				if (path != null)
					path = Str.cutPrefix("file://", path);
				AH.browseWritableFolder(activity, path, true, getNewOnBrowseWritableFolderFinishedListener());
				return true;
			}
		});
	}

	/**
	 * @return null if path not set
	 */
	public static String getCustomSaveDirPath(Context context) {
		return AH.getSettings(context).getString("sett_save_path", null);
	}

	public static String getDefaultSaveDirSummary(Context context) {
		try {
			// Any throwable from the lookup or from the URI calls falls through to "Not set". With
			// a custom path set, only the last path segment is shown; otherwise it is the URI's
			// full path.
			Uri uri = StorageHelper.getSharedStorageUri(context);
			D.w("uri=" + uri);
			if (getCustomSaveDirPath(context) != null) {
				return uri.getLastPathSegment();
			} else {
				String path = uri.getPath();
				D.w("path=" + path);
				return path;
            }
		} catch (Throwable ignored) {}
		return "Not set";
	}

	private static AH.OnBrowseWritableFolderFinishedListener getNewOnBrowseWritableFolderFinishedListener() {
		return new AH.OnBrowseWritableFolderFinishedListener() {
			private static final long serialVersionUID = 6872830971002063828L;
			@Override
			public void onBrowseWritableFolderFinished(BaseActivity activity, Uri uri, String newValue) {
				D.i("newValue=" + newValue);
				// an empty or null value resets the save location
				if (newValue != null && newValue.length() > 0) {
					AH.getSettings(activity).edit().putString("sett_save_path", newValue).apply();
				} else {
					AH.getSettings(activity).edit().remove("sett_save_path").apply();
					activity.showMessage(activity.getString(R.string.t_Save_location_was_reset));
				}
				// Storage dirs are reset after the setting is written and before
				// getDefaultSaveDirSummary recomputes the summary, since that summary reads
				// StorageHelper.getSharedStorageUri.
				StorageHelper.resetStorageAndCacheDirs();
				String fragTag = "frag";
				// The preference fragment must be registered under the tag "frag". The summary
				// lives on key sett_choose_save_path, not on the stored key sett_save_path. A
				// missing fragment throws only after the setting has already been saved or
				// removed.
				PreferenceFragmentCompat frag = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(fragTag);
				if (frag != null)
					frag.findPreference("sett_choose_save_path").setSummary(getDefaultSaveDirSummary(activity));
				else
					throw new Error("Invalid frag=" + frag);
			}
		};
	}
	// endregion
	//---------------------------------------------------

	// region New file methods

	private static boolean documentExists(DocumentFile df, String nm) {
		return df.findFile(nm) != null;
	}

	public static Uri createNextNonExistentFile(Context context, String nmPrefix, FileFormat saveFileFormat, FileFormat[] allFileFormats) {
		// Uses StorageHelper.getStorageUri as the directory and passes no tabs, so names are
		// checked only against existing files.
		return createNextNonExistentFile(context, StorageHelper.getStorageUri(context), nmPrefix, saveFileFormat, allFileFormats);
	}

	public static Uri createNextNonExistentImageFile(Context context, String nmPrefix, FileFormat saveFileFormat, FileFormat[] allFileFormats) {
		Uri storageUri;
		// On API 29 and later the primary external volume's image URI is used; earlier versions
		// use the legacy constant. createUri is called directly, with no timestamp retry, so any
		// insert failure surfaces as FileCreateFailedError.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			storageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		else
			storageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		return createUri(context, storageUri, nmPrefix, saveFileFormat);
	}

	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String nmPrefix, FileFormat saveFileFormat, FileFormat[] allFileFormats) {
		return createNextNonExistentFile(context, dirUri, nmPrefix, null, saveFileFormat, allFileFormats);
	}

	/**
	 * @param tabs null if don't want to check by tabs
	 */
	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String nmPrefix, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat saveFileFormat, FileFormat[] allFileFormats) {
		// Preconditions: both the format and its mimeType must be non-null, otherwise an Error is
		// thrown before any I/O.
		if (saveFileFormat == null)
			throw new Error("Invalid saveFormat=" + saveFileFormat);
		if (saveFileFormat.mimeType == null)
			throw new Error("Invalid mimeType=" + saveFileFormat.mimeType + " for ext=" + saveFileFormat.getDefaultExtension());
		String authority = dirUri.getAuthority();
		D.w("authority=" + authority);
		if ("media".equals(authority)) {
			return createNextNonExistentUri(context, dirUri, nmPrefix, saveFileFormat);
		} else {
			A.sendNonFatalException(new Error("Invalid new file creation method: non-media authority for dirUri=" + dirUri));
			return createNextNonExistentDocumentFile(context, dirUri, nmPrefix, tabs, saveFileFormat, allFileFormats);
		}
	}

	/**
	 * At most one retry. If "Scan" fails, "Scan_" plus the current epoch milliseconds is tried,
	 * and a second failure propagates as FileCreateFailedError.
	 */
	private static Uri createNextNonExistentUri(Context context, Uri dirUri, String nmPrefix, FileFormat saveFileFormat) {
		try {
			return createUri(context, dirUri, nmPrefix, saveFileFormat);
		} catch (FileCreateFailedError e) {
			return createUri(context, dirUri, nmPrefix + "_" + System.currentTimeMillis(), saveFileFormat);
		}
	}

	private static Uri createUri(Context context, Uri dirUri, String nmPrefix, FileFormat saveFileFormat) {
		D.w("saving w ContentResolver, nameBase=" + nmPrefix);
		ContentValues vs = new ContentValues();
		// Only the display name, without an extension, and the MIME type from the format are given
		// to the insert.
		vs.put(MediaStore.Images.Media.DISPLAY_NAME, nmPrefix);
		vs.put(MediaStore.Images.Media.MIME_TYPE, saveFileFormat.mimeType);
		try {
			// Uses the application context's resolver. A null result counts as failure.
			Uri newUri = context.getApplicationContext().getContentResolver().insert(dirUri, vs);
			D.w("new newUri=" + newUri);
			if (newUri != null)
				return newUri;
			else
				throw new FileCreateFailedError("Could not create file " + nmPrefix + " in " + dirUri);
		} catch (Throwable e) {
			// This catch also receives the FileCreateFailedError thrown for a null URI, so every
			// failure is logged and reported once, then rethrown as a new FileCreateFailedError
			// with the same message.
			D.w("Error e=" + e);
			e.printStackTrace();
			A.sendNonFatalException(e);
			throw new FileCreateFailedError("Could not create file " + nmPrefix + " in " + dirUri);
		}
	}

	private static Uri createNextNonExistentDocumentFile(Context context, Uri dirUri, String nmPrefix, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat saveFileFormat, FileFormat[] allFileFormats) {
		D.w("saving w DocumentFile");
		String ext = saveFileFormat.getExtensionPrefix();
		// Caps base plus ext at 121 characters. With the default empty getExtensionPrefix the cap
		// is 121; with a four-character prefix it is 117.
		int maxNameLengthExt = 121 - ext.length();
		String displayNmBase;
		if (nmPrefix.length() > maxNameLengthExt)
			displayNmBase = nmPrefix.substring(0, maxNameLengthExt);
		else
			displayNmBase = nmPrefix;
		int suffixId;
		DocumentFile dirDF = StorageHelper.getDocumentFile(context, dirUri);
		SharedPreferences prefs = AH.getSettings(context);
		// Counting resumes from the stored suffix, which defaults to 2 on first use.
		suffixId = prefs.getInt(KEY_newFileId, 2);
		String docNm = displayNmBase;
		// Up to 1000 candidates. The first candidate is always the plain base name; later ones are
		// "base (n)".
		for (int name_i = suffixId; name_i < suffixId + 1000; name_i++) {
			// If a single file already exists in one of supported formats, then try the next name
			boolean validNm = true;
			for (FileFormat saveFormat : allFileFormats) {
				String validExt;
				validExt = saveFormat.getDefaultExtension();
				// Existence is tested with "." plus each format's default and secondary extension.
				// For example, an existing "Scan.png" rules out the name "Scan" even when saving
				// in another format.
				if (validExt != null && documentExists(dirDF, docNm + "." + validExt))
					validNm = false;
				validExt = saveFormat.getSecondaryExtension();
				if (validExt != null && documentExists(dirDF, docNm + "." + validExt))
					validNm = false;
			}
			if (tabs != null)
				if (tabNameExists(tabs, docNm))
					validNm = false;
			if (validNm) {
				String nm = docNm + ext;
				// The created name is docNm plus getExtensionPrefix, not plus "." and the default
				// extension, so the name carries only what the format's prefix supplies.
				DocumentFile newDF = dirDF.createFile(saveFileFormat.mimeType, nm);
			    // A null createFile result throws at once instead of trying the next number.
			    if (newDF != null) {
					Uri uri = newDF.getUri();
					try {
						// Opening and closing an output stream proves the new document is
						// writable. An IOException moves on to the next numbered name.
						IS.getOutputStream(context, uri).close();
						return uri;
					} catch (IOException e) {
						D.w("cannot write to fileName=" + nm + " (usually because it already exists). Trying next number..");
					}
				} else
					throw new FileCreateFailedError("Invalid newDocumentFile=" + newDF + ", canWrite()=" + dirDF.canWrite() + ", dirUri=" + dirUri + ", mimeType=" + saveFileFormat.mimeType + ", nm=" + nm);
			}
			// Trace with the stored value 2: "Scan" is taken, so docNm becomes "Scan (2)" and 2 is
			// saved. The next iteration checks "Scan (2)"; if that is taken, it becomes "Scan (3)"
			// and 3 is saved.
			docNm = displayNmBase + " (" + name_i + ")";
			prefs.edit().putInt(KEY_newFileId, name_i).apply();
		}
		// Reached after 1000 rejected or unwritable names.
		throw new Error("Could not create next non-existent file");
	}

	/**
	 * Creates the next non-existent file.
	 *
	 * @param file directory
	 */
	public static File createNextNonExistentFile(File file, String namePrefix, String ext) throws IOException {
		// Only the prefix is capped at 121 characters; ext is appended as given, including its
		// dot.
		if (namePrefix.length() > 121)
			namePrefix = namePrefix.substring(0, 121);
		int suffixId = 2;
		String docNm = namePrefix;
		// Tries "a.txt", then "a (2).txt", "a (3).txt", and so on. Unlike the DocumentFile
		// variant, this counter always starts at 2 and is not persisted.
		for (int name_i = suffixId; name_i < suffixId + 1000; name_i++) {
			File newFile = new File(file + "/" + docNm + ext);
			if (!newFile.exists()) {
				// If createNewFile returns false (the file appeared after the exists check), this
				// throws instead of trying the next name.
				if (newFile.createNewFile())
					return newFile;
				throw new FileCreateFailedError("Invalid newFile=" + newFile + ", canWrite()=" + file.canWrite() + ", dirFile=" + file + ", name=" + docNm + ", dotExtension=" + ext);
			}
			docNm = namePrefix + " (" + name_i + ")";
		}
		throw new Error("Could not create next non-existent file");
	}
	// endregion

	//---------------------------------------------------
	// region Common
	public static boolean tabNameExists(ArrayList<? extends TabbedBaseActivityTab> tabs, String nm) {
		return getTabByName(tabs, nm) != null;
	}

	/**
	 * Returns the first tab whose name equals nm by equals(). Null tabs give null.
	 */
	public static <T extends TabbedBaseActivityTab> T getTabByName(ArrayList<T> tabs, String nm) {
		if (tabs == null)
			return null;
		for (T tab : tabs)
			if (tab.name.equals(nm))
				return tab;
		return null;
	}

	/**
	 * Joins the click listener with Serializable so the anonymous listeners above can declare
	 * serialVersionUID and be serialized.
	 */
	interface SerializableOnPreferenceClickListener extends Preference.OnPreferenceClickListener, Serializable {}
	// endregion

	public static abstract class FileFormat implements Serializable {
		private static final long serialVersionUID = -4121054551402502924L;

		/**
		 * Suffix appended to the base name when a DocumentFile is created. It defaults to empty;
		 * subclasses override it.
		 */
		public String getExtensionPrefix() {
			return "";
		}

		public String name;
		public String mimeType; // must exist
		public abstract String getDefaultExtension();
		/**
		 * An optional second extension counted during the existence check. Null skips that check.
		 */
		public String getSecondaryExtension() { return null; }
		@Override
		public String toString() {
			return "FileFormat{" +
					"mimeType='" + mimeType + '\'' +
					'}';
		}
	}
}
