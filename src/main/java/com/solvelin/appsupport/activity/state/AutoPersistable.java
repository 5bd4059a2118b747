/*
 * Keeps one Serializable value mirrored in its own file inside the application's persist
 * directory, named with a prefix and a unique id from the application. The value field is
 * transient, so after Java deserialization only the file path survives, and get() reloads the
 * value from that file on first access. With autoPersist on, each set() that changes the value
 * writes the file, and setting null deletes it. Without autoPersist, the file is written only when
 * persist() is called. The static helpers move Parcel bytes to and from files and can delete every
 * persist file at once.
 */
package com.solvelin.appsupport.activity.state;

import android.os.Parcel;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;

/** Maintains a persistent copy of one property on disk and reloads the value as need when
 * value is read for the first time. */
public class AutoPersistable<V extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1916853402553578645L;
	private static final String FILENAME_PREFIX = "autoParcel_";

	/**
	 * Removes only files whose names carry the prefix, so other files in the directory survive. A
	 * missing directory gives a null listing and nothing happens. A failed delete is logged and
	 * reported as a non-fatal exception, and the loop carries on.
	 */
	public static void deleteAllPersistFiles(BaseApplication app) {
		// Delete previous files from state-dir
		File[] fileList = app.getPersistDir().listFiles();
		if (fileList != null)
			for (File f : fileList)
				if (f.getName().startsWith(FILENAME_PREFIX))
					if (!f.delete()) {
						D.e("Could not delete persist file: " + f.getAbsolutePath());
						A.sendNonFatalException(new Error("AutoPersistable.deleteAllPersistFiles() failed delete, file="
								+ f));
					}
	}

	/**
	 * Serialized with the object, unlike value, so a deserialized instance can find its data
	 * again.
	 */
	private File persistFile;
	private transient V value;
	private final boolean autoPersist;

	public AutoPersistable(final BaseApplication app) {
		this(app, true);
	}

	public AutoPersistable(final BaseApplication app, final boolean autoPersist) {
		this(app, autoPersist, null);
	}

	public AutoPersistable(final BaseApplication app, final boolean autoPersist, V defaultValue) {
		// The file path must exist before set(), since set may write or delete the file.
		updatePersistFilePath(app);
		this.autoPersist = autoPersist;
		set(defaultValue);
	}

	/** Deletes the current persist file, if any, and assigns a new uniquely named one. */
	public void updatePersistFilePath(final BaseApplication app) {
		if (persistFile != null && persistFile.exists())
			persistFile.delete();
		int pUid = app.getNextPersistUniqueId();
		persistFile = new File(app.getPersistDir(), FILENAME_PREFIX + pUid + ".obj");
	}

	public V get() {
		// A null value with an existing file means the value hasn't been loaded yet, as after
		// deserialization. If the file reads back as null, an exception is thrown instead of
		// returning null.
		if (value == null && persistFile.exists()) {
			readPersistFile();
			if (value == null)
				throw new IllegalStateException("Could not read persisted value");
		}
		return value;
	}
	public void set(V v) {
		// A null argument always goes through, so clearing deletes the file even when the value is
		// already null.
		if (!OH.equals(v, value) || v == null) {
			value = v;
			if (autoPersist)
				writePersistFile();
		}
	}

	/** This is normally called automatically. If autoPersist=false is passed to the constructor then
	 * you must manually call persist() one or more times. */
	public void persist() {
		writePersistFile();
	}

	public void clear() {
		set(null);
	}

	/**
	 * With autoPersist on, clearing at collection time deletes the file. Errors are swallowed so
	 * that super.finalize still runs.
	 */
	@Override protected void finalize() throws Throwable {
		try {
			clear();
		}
		catch (Throwable t) {
		}
		super.finalize();
	}

	private void readPersistFile() {
		Parcel parcel = null;
		try {
			parcel = readParcelFromFile(persistFile);
			Serializable s = parcel.readSerializable();
			// When the first serialized object is a Class, the value is read as the following
			// parcel value using that class's loader. Otherwise the serialized object is the value
			// itself.
			if (s instanceof Class) {
				Class<?> clazz = (Class<?>) s;
				value = (V) parcel.readValue(clazz.getClassLoader());
			}
			else
				value = (V) s;
		}
		catch (Throwable t) {
			// Read errors are rethrown unchecked, while finally still recycles the parcel.
			throw new RuntimeException(t);
		}
		finally {
			if (parcel != null)
				parcel.recycle();
		}
	}

	private void writePersistFile() {
		// A null value has no file: the file is deleted rather than written.
		if (value != null) {
			Parcel parcel = Parcel.obtain();

			parcel.writeSerializable(value);
			try {
				writeParcelToFile(persistFile, parcel);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			finally {
				parcel.recycle();
			}
		}
		else {
			//noinspection ResultOfMethodCallIgnored
			persistFile.delete();
		}
	}

	public static Parcel readParcelFromFile(final File f) throws IOException {
		Parcel parcel = Parcel.obtain();
		byte[] bytes = readBytesFromFile(f);
		parcel.unmarshall(bytes, 0, bytes.length);
		// Rewinds after unmarshalling so reads start at the first byte.
		parcel.setDataPosition(0);
		return parcel;
	}

	public static byte[] readBytesFromFile(final File f) throws IOException {
		FileInputStream inStream = null;
		try {
			inStream = new FileInputStream(f);
			FileChannel fc = inStream.getChannel();
			// The whole file is read in one call and must return exactly its size; anything less
			// throws. An empty file gives an empty array.
			int len = (int) fc.size();
			byte[] bytes = new byte[len];
			int read = inStream.read(bytes, 0, len);
			if (read != len)
				throw new IllegalStateException("Unexpected state file length");
			return bytes;

		}
		finally {
			if (inStream != null)
				inStream.close();
		}
	}

	public static void writeParcelToFile(final File f, final Parcel parcel) throws IOException {
		byte[] bytes = parcel.marshall();
		writeBytesToFile(f, bytes);
	}

	public static void writeBytesToFile(final File f, final byte[] bytes) throws IOException {
		// Creates missing parent directories. Any existing file is overwritten.
		f.getParentFile().mkdirs();
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(f);
			outStream.write(bytes);
			outStream.flush();
		}
		finally {
			if (outStream != null)
				outStream.close();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
	}

	public String getPropertiesDebug() {
		return "autoPersist=" + autoPersist + ", value=" + value;
	}

	public String getPersistFileName() {
		return persistFile.getName();
	}

}
