package com.solvelin.appsupport.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Where the app saves files. The user may choose a folder (preference "sett_save_path", a tree
 * or file uri, see SaveLocationHelper); otherwise the shared Documents folder is used. The
 * storage and cache folders are kept until resetStorageAndCacheDirs() is called.
 */
public class StorageHelper {

	private static Uri storageUri;
	private static DocumentFile storageDocumentFile, cacheDocumentFile;

	public static boolean isContentUri(Uri uri) {
		return uri != null && DocumentHelper.isContentUri(uri.toString());
	}

	/**
	 * The user's chosen folder, or else the shared Documents folder.
	 */
	public static Uri getSharedStorageUri(Context context) {
		String path = SaveLocationHelper.getCustomSaveDirPath(context);
		if (path != null)
			return IS.getPathUri(path);
		return Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
	}

	public static synchronized Uri getStorageUri(Context context) {
		if (storageUri == null)
			storageUri = getSharedStorageUri(context);
		return storageUri;
	}

	/**
	 * A file folder is created when missing.
	 */
	public static synchronized DocumentFile getStorageDocumentFile(Context context) {
		if (storageDocumentFile == null) {
			Uri uri = getStorageUri(context);
			if ("file".equals(uri.getScheme()))
				new File(uri.getPath()).mkdirs();
			storageDocumentFile = getDocumentFile(context, uri);
		}
		return storageDocumentFile;
	}

	public static synchronized DocumentFile getCacheDocumentFile(Context context) {
		if (cacheDocumentFile == null)
			cacheDocumentFile = DocumentFile.fromFile(context.getCacheDir());
		return cacheDocumentFile;
	}

	/**
	 * To be called when the save location changes.
	 */
	public static synchronized void resetStorageAndCacheDirs() {
		storageUri = null;
		storageDocumentFile = null;
		cacheDocumentFile = null;
	}

	/**
	 * For a file uri, a tree uri (a folder the user picked) or a single document uri.
	 */
	public static DocumentFile getDocumentFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return DocumentFile.fromFile(new File(uri.getPath()));
		if (DocumentsContract.isTreeUri(uri))
			return DocumentFile.fromTreeUri(context, uri);
		return DocumentFile.fromSingleUri(context, uri);
	}

	/**
	 * Follows a relative path such as "img/a.png" or "../a.png" from dir.
	 *
	 * @return null when a part of the path does not exist
	 */
	public static DocumentFile getRelativeDocumentFile(DocumentFile dir, String relativePath) {
		DocumentFile df = dir;
		for (String part : relativePath.split("/")) {
			if (df == null)
				return null;
			if (part.isEmpty() || part.equals("."))
				continue;
			df = part.equals("..") ? df.getParentFile() : df.findFile(Uri.decode(part));
		}
		return df;
	}

	/**
	 * @return the text after the last dot of the file name, or null when it has none
	 */
	public static String getExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : null;
	}
}
