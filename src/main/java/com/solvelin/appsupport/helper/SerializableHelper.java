/*
 * Turns objects to and from bytes with Java serialization, adds paired write/read helpers for
 * Rect, Uri and Parcelable, and checks object graphs for serializability. validateSerializable
 * walks an object graph by reflection: _validateSerializable tracks the current path and
 * _validateClassSerializable inspects fields or custom-written collections.
 * _checkValueSerializable decides whether to recurse into each value or throw. Every check failure
 * throws a RuntimeException whose trace lists the field path from innermost to outermost.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SerializableHelper {
	/**
	 * Writes left, top, right, bottom; readRect must read them in the same order.
	 */
	public static void writeRect(ObjectOutputStream out, Rect rect) throws IOException {
		out.writeInt(rect.left);
		out.writeInt(rect.top);
		out.writeInt(rect.right);
		out.writeInt(rect.bottom);
	}

	public static Rect readRect(ObjectInputStream in) throws IOException {
		return new Rect(
			in.readInt(),
			in.readInt(),
			in.readInt(),
			in.readInt()
		);
	}

	@Deprecated
	public static void writeUri(ObjectOutputStream out, Uri uri) throws IOException {
		// Stored as a String object. Null is written as a null object and read back as a null Uri.
		out.writeObject(uri != null ? uri.toString() : null);
	}

	@Deprecated
	public static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String uriStr = (String) in.readObject();
		return uriStr != null ? Uri.parse(uriStr) : null;
	}

	public static void writeParcelable(ObjectOutputStream out, Parcelable parcelable) throws IOException {
		// The Parcelable's bytes from ParcelHelper are written as one byte[] object;
		// readParcelable casts it back and rebuilds.
		out.writeObject(ParcelHelper.getBytes(parcelable));
	}

	public static Parcelable readParcelable(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		return ParcelHelper.getParcelable((byte[]) in.readObject());
	}

	/**
	 * Flushes before taking the bytes so buffered serialized data is included. An IOException,
	 * such as NotSerializableException, becomes a RuntimeException.
	 */
	public static byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutput oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			bytes = baos.toByteArray();
		} catch (IOException e) {
			// Convert to runtime exception instead of throwing
			throw new RuntimeException(e);
		} finally {
			try {
				baos.close();
			} catch (IOException ex) {
				// Ignore this
			}
		}
		return bytes;
	}

	public static Object toObject(byte[] bytes) {
		Object obj = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ObjectInput ois = null;
		try {
			ois = new ObjectInputStream(bais);
			obj = ois.readObject();
		} catch (ClassNotFoundException | IOException e) {
			// Convert to runtime exception instead of throwing
			throw new RuntimeException(e);
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException ex) {
					// Ignore this
				}
		}
		return obj;
	}

	/**
	 * Entry point. The success line is logged only if the walk finished without throwing.
	 */
	public static void validateSerializable(Object obj, String depth) {
		_validateSerializable(obj, new ArrayList<>(), "", "    " + depth);
		D.i("SERIALIZATION OBJECT CHECK COMPLETED SUCCESSFULLY");
	}

	/**
	 * Validates that all supplied object and children fields are serializable.
	 * Special cases:
	 *
	 * <ul>
	 *     <li>Stops on recursion, logging it;</li>
	 *     <li>When using writeObject() perform handled checks on values inside iterables, maps or sparse arrays;</li>
	 *     <li>Requires StaticRequestCallback to implement readObject or writeObject;</li>
	 * </ul>
	 */
	private static void _validateSerializable(Object obj, List<Object> stack, String depth, String trace) {
		if (obj == null)
			return;

		// The stack holds the current path from the root. contains() uses equals(), so a cycle, or
		// an equal object already on the path, is logged at verbose level and not descended into.
		if (stack.contains(obj)) {
			D.v("Serialization check recursion: " + obj + ", trace=" + trace);
			return;
		}

		try {
			// Pushed at the front and popped in finally, so the stack holds only ancestors of the
			// current object, even when a nested check throws.
			stack.add(0, obj);

			Class<?> cls = obj.getClass();
			_validateClassSerializable(obj, stack, depth, trace, cls);

		} finally {
			stack.remove(0);
		}
	}

	private static void _validateClassSerializable(Object obj, List<Object> stack, String depth, String trace, Class<?> cls) {
		// Looks only at methods declared by the runtime class, not inherited ones.
		boolean custom = _hasMethod(obj, "writeObject", ObjectOutputStream.class);
		// A StaticRequestCallback must declare readObject or writeObject. When it does, the check
		// falls through to the field walk below.
		if (obj instanceof StaticRequestCallback) {
			if (!_hasMethod(obj, "readObject", ObjectInputStream.class) && !custom)
				throw new RuntimeException("StaticRequestCallback did not implement writeObject() which will lead to error on de-serialization: " + obj + "\n\n" + trace + "\n\n");
		} else if (custom) {
			// A File with custom writeObject is accepted without looking inside it.
			if (obj instanceof File)
				return;
			else {
				if (obj instanceof Iterable) {
					Iterator iter = ((Iterable<?>) obj).iterator();
					int i = 0;
					while (iter.hasNext()) {
						Object item = iter.next();
						_checkValueSerializable(item, stack, depth, trace, "[" + i + "]");
						i++;
					}
				} else if (obj instanceof Map) {
					Iterator iter = ((Map<?, ?>) obj).entrySet().iterator();
					int i = 0;
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						Object key = entry.getKey();
						// The counter advances twice per entry, so the first entry is labelled
						// [0].key and [1].value, and the second [2].key and [3].value.
						_checkValueSerializable(key, stack, depth, trace, "[" + i++ + "].key");
						Object value = entry.getValue();
						_checkValueSerializable(value, stack, depth, trace, "[" + i++ + "].value");
					}
				} else {
					if (obj instanceof SerializableSparseArray) {
						SerializableSparseArray arr = (SerializableSparseArray) obj;
						for (int i = 0; i < arr.size(); i++) {
							Object item = arr.valueAt(i);
							_checkValueSerializable(item, stack, depth, trace, "[" + i + "]");
						}
					} else
						throw new RuntimeException("Object implements custom writeObject() and is not in [Iterable, Map, SerializableSparseArray]: " + obj + "\n\n" + trace + "\n\n");
					return;
				}
				return;
			}
		}

		try {
			// Walks the runtime class and each superclass up to Object, checking the fields each
			// one declares.
			while (cls != Object.class) {
				Field[] declaredFields = cls.getDeclaredFields();
				for (Field fld : declaredFields) {
					Class<?> fldCls = fld.getType();
					// Needed to read private fields.
					fld.setAccessible(true);
					Object value = fld.get(obj);
					if (value == null)
						continue;

					int flags = fld.getModifiers();
					boolean isStatic = Modifier.isStatic(flags);
					boolean isTransient = Modifier.isTransient(flags);
					// Skips primitive, static and transient fields, sun.misc.Unsafe-typed fields,
					// and null values.
					if (!fldCls.isPrimitive() && !isStatic && !isTransient && !fldCls.getName().equals("sun.misc.Unsafe")) {
						// The declared type decides. An interface type passes and its runtime
						// value is checked. A concrete type that is not Serializable, such as a
						// field declared as Object, fails whatever its value.
						if (fldCls.isInterface() || Serializable.class.isAssignableFrom(fldCls))
							_checkValueSerializable(value, stack, depth, trace, fld.getName());
						else
							throw new RuntimeException("Field type is not serializable: " + fld + "\n\n" + trace + "\n\n");
					}
				}
				cls = cls.getSuperclass();
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void _checkValueSerializable(Object value, List<Object> stack, String depth, String trace, String name) {
		if (value == null)
			return;
		Class<?> valueCls = value.getClass();
		// Prepending makes the final trace list the innermost field first, with one "[F] type name
		// = type" line per level.
		trace = "    [F] " + _clsName(valueCls) + " " + name + " = " + _clsName(value.getClass()) + "\n" + trace;
		if (Serializable.class.isAssignableFrom(valueCls)) {
			_validateSerializable(value, stack, depth + "    ", trace);
		} else {
			Class<?> sup1 = value.getClass().getSuperclass();
			Class<?> sup2 = sup1 != null ? sup1.getSuperclass() : null;
			// The message adds the names of the value's first two superclasses.
			throw new RuntimeException("Instance field value is not serializable: " + value + "\n\n" + trace + "\n\nsup1=" + _clsName(sup1) + ", sup2=" + (sup1 != null ? _clsName(sup2) : "?"));
		}
	}

	private static String _clsName(Class<?> tp) {
		if (tp == null)
			return "null";
		// Anonymous classes have an empty simple name, so the full name and the interface flag are
		// used instead.
		String nm = tp.getSimpleName();
		if (!Str.isEmpty(nm))
			return nm;
		return tp.getName() + " [isInterface=" + tp.isInterface() + "]";
	}

	/**
	 * Checks whether the object's class declares the given method
	 */
	private static boolean _hasMethod(Object obj, String methName, Class<?>... paramTypes) {
		try {
			// Requires an exact parameter-type match and also finds private methods such as
			// writeObject.
			obj.getClass().getDeclaredMethod(methName, paramTypes);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

}
