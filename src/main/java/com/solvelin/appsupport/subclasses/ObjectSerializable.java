/*
 * Wraps any object so it can be serialized through the ordered write and read hooks. The object's
 * runtime class is written first, and then the object itself: as a Parcelable through the helper
 * when the class is one, otherwise with plain Java serialization. Reading follows the same order.
 */
package com.solvelin.appsupport.subclasses;

import android.os.Parcelable;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.SerializableHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializable<T> extends CustomSerializable implements Serializable {
	/**
	 * Transient, so default serialization skips both fields; the two hooks below write and restore
	 * them by hand.
	 */
	private transient T object;
	private transient Class<?> cls;

	public ObjectSerializable(T object) {
		this.object = object;
		this.cls = object != null ? object.getClass() : null; // null object has no class
	}

	public T get () { return object; }

	@Override
	protected int getSerialVersion() { return 0; }

	// overrides

	@Override
	void writeObjectsInSameOrder(ObjectOutputStream stream) throws Exception {
		// The class goes first so that the reader can pick the Parcelable or plain path before it
		// reads the object.
		stream.writeObject(cls);
		if (AH.isSubClassOfSuperClass(cls, Parcelable.class))
			SerializableHelper.writeParcelable(stream, (Parcelable) object);
		else
			stream.writeObject(object);
	}

	@Override
	void readObjectsInSameOrder(ObjectInputStream stream, int deserializedSerialVersion) throws Exception {
		// Reads must mirror the write order exactly: the class, then the object.
		cls = (Class<?>) stream.readObject();
		if (AH.isSubClassOfSuperClass(cls, Parcelable.class)) {
			object = (T) SerializableHelper.readParcelable(stream);
		}
		else {
			object = (T) stream.readObject();
		}
	}

	@Override
	public String toString() {
		return "OS: "+object;
	}

	private static final long serialVersionUID = -1607058019469721003L;
}
