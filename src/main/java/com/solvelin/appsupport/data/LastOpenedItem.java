/*
 * Holds a recently opened file as an Item keyed by its Uri, with a display name, base name and
 * extension parsed by FilepathParts using the given pattern. One constructor takes a filepath
 * string and gets the uri from IS.getPathUri. The other takes a Uri and parses the name from
 * DocumentHelper.getUriDisplayName. set later swaps in a new Uri the same way. Equality depends
 * only on the uri.
 */
package com.solvelin.appsupport.data;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

public class LastOpenedItem extends Item {
	
	private static final long serialVersionUID = -6181753930185411048L;
	
	public Uri uri;
	public String baseName;
	public String extension;
	@Deprecated public String filepath;
	
	
	public static boolean isValidUri(Uri uri) {
		return uri != null && uri.toString().length() > 0;
	}
	public static boolean isValidFilepathOrUriString(String filepath) {
		return filepath != null && filepath.length() > 0;
	}
	
	Pattern pattern;
	
	public LastOpenedItem(Pattern pattern, String theFilepath) {
		if (!LastOpenedItem.isValidFilepathOrUriString(theFilepath))
			throw new IllegalArgumentException("Invalid filepath=" + theFilepath);
		
		// The pattern must be assigned before updateFromFilePath runs, because that method reads
		// it.
		this.pattern = pattern;
		updateFromFilePath(theFilepath);
		uri = IS.getPathUri(theFilepath);
	}
	
	public LastOpenedItem(Pattern pattern, Uri theUri, Context context) {
		if (!LastOpenedItem.isValidUri(theUri))
			throw new IllegalArgumentException("uri");
		
		this.pattern = pattern;
		this.uri = theUri;
		updateFromFilePath(DocumentHelper.getUriDisplayName(context, theUri));
	}
	
	/**
	 * When the pattern does not match, or a part comes back empty, name and baseName fall back to
	 * the whole string and extension becomes null. For example, "notes" with no match gives name
	 * "notes", baseName "notes" and no extension.
	 */
	public void updateFromFilePath(String filepath) {
		FilepathParts fileBaseExtensionSplitter = FilepathParts.getFilepathParts(this.pattern, filepath);
		String realName = null, realBaseName = null, realExtension = null;
		if (fileBaseExtensionSplitter != null) {
			realName = !Str.isEmpty(fileBaseExtensionSplitter.filename) ? fileBaseExtensionSplitter.filename : filepath;
			realBaseName = !Str.isEmpty(fileBaseExtensionSplitter.baseName) ? fileBaseExtensionSplitter.baseName : filepath;
			realExtension = !Str.isEmpty(fileBaseExtensionSplitter.extension) ? fileBaseExtensionSplitter.extension : null;
		} else {
			realName = filepath;
			realBaseName = filepath;
			realExtension = null;
		}
		
		this.name = realName;
		this.baseName = realBaseName;
		this.extension = realExtension;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof LastOpenedItem) {
			LastOpenedItem oth = (LastOpenedItem)o;
			// An item whose uri is null equals nothing, not even itself.
			return uri != null && uri.equals(oth.uri);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "LastOpenedItem{" +
				"filepath='" + filepath + '\'' +
				", uri=" + uri +
				", baseName='" + baseName + '\'' +
				", extension='" + extension + '\'' +
				", pattern=" + pattern +
				'}';
	}
	
	/**
	 * Unlike the Uri constructor, this does not check the Uri with isValidUri before parsing its
	 * name.
	 */
	public void set(Context context, Uri theUri) {
		this.uri = theUri;
		updateFromFilePath(DocumentHelper.getUriDisplayName(context, theUri));
	}
}
