/*
 * Splits a filepath with a caller-supplied regex into path, base name and extension, passing each
 * captured group through Str.decode. The pattern must capture the path in group 1, the base name
 * in group 2 and the extension with its dot in group 3. Null input or a failed match yields null,
 * and any exception is rethrown as an Error that names the filepath.
 */
package com.solvelin.appsupport.data;

import com.zalvotec.helpers.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilepathParts {
	
	public String path;
	public String baseName;
	public String extension;
	/** dot included */
	public String extensionSuffix;
	public String filename;
	
	public static FilepathParts getFilepathParts(Pattern filepathPattern, String filepath) {
		if (filepath == null) return null;
		
		Throwable throwable = null;
		try {
			
			Matcher matcher = filepathPattern.matcher(filepath);
			if (matcher.matches()) {
				FilepathParts ret = new FilepathParts();
				String path = Str.decode(matcher.group(1));
				String baseName = Str.decode(matcher.group(2));
				String extensionWithDot = Str.decode(matcher.group(3));
				ret.path = path;
				ret.baseName = baseName;
				// Drops the leading dot, so ".txt" gives "txt". A null or empty group is kept as
				// it is.
				ret.extension = Str.isEmpty(extensionWithDot) ? extensionWithDot : extensionWithDot.substring(1);
				ret.extensionSuffix = extensionWithDot;
				// With no extension group, the filename is the base name alone.
				ret.filename = baseName + (extensionWithDot == null ? "" : extensionWithDot);
				return ret;
			}
			
		}
		catch (Throwable e) {
			throwable = e;
		}
		if (throwable != null) {
			throw new Error("Error parsing filepath=" + filepath + ": " + throwable.getMessage(), throwable);
		}
		return null;
	}
}
