package com.solvelin.texteditor.data;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.helpers.Helper;

import java.util.regex.Pattern;

/**
 * Options available in the Save as dialog / save menu.
 */
@SuppressWarnings("unused")
public class SaveFormat extends SaveLocationHelper.FileFormat {

	public static SaveFormat TXT        = new SaveFormat(  "TXT (plain text)",       "text/plain", 0, "txt");
	public static SaveFormat HTML_NATIVE   = new SaveFormat(    "HTML (rich text) native"   , "text/html" , 0, "html", "xhtml");
	public static SaveFormat HTML       = new SaveFormat(  "HTML (rich text)",         "text/html" , 0, "txt.html");
	public static SaveFormat RTD        = new SaveFormat(  "RTD (rich text, images)" , "application/rtd",0, "rtd");

	/**
	 * Groups are the directory up to the last slash or backslash, the base name, and the
	 * extension. ".txt.html" or ".txt.htm" counts as one extension, so "a.TXT.html" gives base
	 * "a".
	 */
	public static final Pattern PATH_FILENAME_EXTENSION_PATTERN = Pattern.compile("^(.*[/\\\\])?+(.*?)([.][^./\\\\]+|[.]txt[.]html?)?$", Pattern.CASE_INSENSITIVE);

	/**
	 * Order matters: every lookup returns the first match. HTML ("txt.html") comes before
	 * HTML_NATIVE ("html"), so getByPath("x.txt.html") returns HTML.
	 */
	public static SaveFormat[] values() { return new SaveFormat[] {RTD, HTML, HTML_NATIVE, TXT}; }

	public static String getFileNameIfNextAvailableWrongExtension(Context context, Uri uri) {
		String filename = DocumentHelper.getUriDisplayName(context, uri);
		return filename != null && isNextAvailableWrongExtension(Helper.extractExtension(filename)) ? filename : null;
	}

	/**
	 * True for extensions with a " (" suffix after one of ours. Example: "txt (1)" matches TXT.
	 * "txt" alone does not.
	 */
	public static boolean isNextAvailableWrongExtension(String ext) {
		if (ext != null)
			for (SaveFormat sf : values()) {
				String[] exts = sf.getExtensions();
				for (String ourExt : exts)
					if (ext.startsWith(ourExt + " ("))
						return true;
			}
		return false;
	}

	public static SaveFormat getByExtensionOrDefault(String ext) {
		SaveFormat saveFormat = getByExtension(ext);
		return saveFormat != null ? saveFormat : TEApplication.UNKNOWN_FORMAT;
	}

	/**
	 * Exact, case-insensitive comparison against whole extensions: "txt.html" matches HTML, "html"
	 * matches HTML_NATIVE.
	 */
	public static SaveFormat getByExtension(String ext) {
		if (ext != null)
			for (SaveFormat sf : values()) {
				String[] exts = sf.getExtensions();
				for (String ourExt : exts)
					if (ext.equalsIgnoreCase(ourExt))
						return sf;
			}
		return null;
	}

	/**
	 * Get SaveFormat option which probably owns path
	 * @param path potential save path
	 * @return the first SaveFormat having an extension that ends the lowercased path, or null
	 */
	public static SaveFormat getByPath(String path) {
		if (path != null)
			for (SaveFormat sf : values())
				for (String ourExt : sf.getExtensions())
					if (path.toLowerCase().endsWith(ourExt))
						return sf;
		return null;
	}

	/** true if saving data needs to be formatted rather than plain text */
	public boolean isRich() {
		// Compared by identity. Any other SaveFormat instance counts as plain, even with the same
		// extensions.
		return this == RTD || this == HTML || this == HTML_NATIVE;
	}

	// CONSTRUCTOR etc.
	/** minimal Android API level which has support for this save option */
	private int minApiLevelSupport;
	private String[] extensions;

	/**
	 * Create a new save option
	 * @param caption option caption
	 * @param mime prefered mime
	 * @param minApiLevelSupport minimal Android API level which has support for this save option
	 * @param extensions extension variants (file extension suffixes)
	 */
	SaveFormat(String caption, String mime, int minApiLevelSupport, String...extensions) {
		this.name = caption;
		this.mimeType = mime;
		this.minApiLevelSupport = minApiLevelSupport;
		this.extensions = extensions;
	}

	/** Return list of associated extensions. The first one is the default one. */
	public String[] getExtensions() { return extensions; }
	@Override
	public String getDefaultExtension() { return extensions[0]; }
	@Override
	public String getSecondaryExtension() { return extensions.length >= 2 ? extensions[1] : null; }
	@Override
	public String getExtensionPrefix() {
		String[] parts = extensions[0].split("\\.");
		return parts.length > 1 ? "." + parts[0] : "";
	}

	@Override
	public String toString() { return name; }
}
