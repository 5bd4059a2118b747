package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hands each file entry of a zip stream to a listener. The stream is not closed here.
 */
public class ZipReader {

	public interface ZipReaderListener {
		/**
		 * @param is the entry's content; ends at the end of the entry
		 */
		void readFile(String filename, InputStream is) throws IOException;
	}

	public static void read(InputStream in, ZipReaderListener listener) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (!entry.isDirectory())
				listener.readFile(entry.getName(), zis);
			zis.closeEntry();
		}
	}
}
