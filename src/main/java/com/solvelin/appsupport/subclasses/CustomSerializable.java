package com.solvelin.appsupport.subclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializes through two methods that must write and read the same values in the same order.
 * The subclass's version is written first and handed to the reader, so older data can still be
 * read after the layout changes.
 */
public abstract class CustomSerializable implements Serializable {
	private static final long serialVersionUID = 5301880592741064311L;

	protected abstract int getSerialVersion();

	abstract void writeObjectsInSameOrder(ObjectOutputStream stream) throws Exception;

	abstract void readObjectsInSameOrder(ObjectInputStream stream, int deserializedSerialVersion) throws Exception;

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(getSerialVersion());
		try {
			writeObjectsInSameOrder(stream);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException {
		int version = stream.readInt();
		try {
			readObjectsInSameOrder(stream, version);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
