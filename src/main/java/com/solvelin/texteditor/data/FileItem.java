/*
 * Represents a file or document by its Uri plus name parts derived from a path or from the Uri's
 * display name. Each constructor rejects null or empty input, sets the uri and calls
 * updateFromFilePath. That method splits the text with the application's file item pattern into
 * name, baseName and extension. Equality rests on the uri alone.
 */
package com.solvelin.texteditor.data;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.zalvotec.helpers.Str;

public class FileItem extends Item {
	private static final long serialVersionUID = -6181753930185411048L;

	public String baseName;
	public String extension;

	@Deprecated
	public String filepath;
	public Uri uri;


	// ######################### UTIL METHODS ##############################

	public static boolean isValidUri(Uri uri) {
		return uri != null && uri.toString().length() > 0;
	}

	public static boolean isValidFilepathOrUriString(String filepath) {
		return filepath != null && filepath.length() > 0;
	}

	// ######################### CONSTRUCTORS ##############################

	public FileItem(String filepath) {
		// Empty strings are rejected as well, and the uri is derived from the path only after the
		// name parts are set.
		if(!isValidFilepathOrUriString(filepath))
			throw new IllegalArgumentException("Invalid filepath=" + filepath);
		updateFromFilePath(filepath);
		uri = IS.getPathUri(filepath);
	}

	public FileItem(Uri uri, Context con) {
		if(!isValidUri(uri))
			throw new IllegalArgumentException("uri");
		this.uri = uri;
		String uriDisplayName = DocumentHelper.getUriDisplayName(con, uri);
		updateFromFilePath(uriDisplayName);
	}

	// ######################### METHODS ##############################

	public void updateFromFilePath(String filepath) {
		// The defaults hold the whole input, so a parts field that is empty or absent keeps the
		// default. For example, "notes" with pp null gives name and baseName "notes" and a null
		// extension.
		String name = filepath;
		String baseName = filepath;
		String extension = null;

		FilepathParts pp = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), filepath);
		if (pp != null) {
			if (!Str.isEmpty(pp.filename))
				name = pp.filename;
			if (!Str.isEmpty(pp.baseName))
				baseName = pp.baseName;
			if (!Str.isEmpty(pp.extension))
				extension = pp.extension;
		}

		this.name = name;
		this.baseName = baseName;
		this.extension = extension;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileItem) {
			FileItem obj2 = (FileItem) obj;

			// Name parts are ignored, and an item whose uri is null never equals anything, not
			// even itself.
			if (uri != null && uri.equals(obj2.uri))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

}
