/*
 * Serializes the sparse array itself, since SparseArray is not Serializable and none of its
 * entries would otherwise be written.
 */
package com.solvelin.appsupport.subclasses;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseArray that is written as its size followed by key/value pairs. Values must be
 * Serializable.
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
	private static final long serialVersionUID = -2871853563469870372L;

	private void writeObject(ObjectOutputStream out) throws IOException {
		int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeInt(keyAt(i));
			out.writeObject(valueAt(i));
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reading starts from the empty array built by SparseArray's no-arg constructor; duplicate
		// keys in the stream keep the last value.
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			int key = in.readInt();
			put(key, (E) in.readObject());
		}
	}
}
