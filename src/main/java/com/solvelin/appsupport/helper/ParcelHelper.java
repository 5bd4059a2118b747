/*
 * Helpers for writing values into an Android Parcel and reading them back. The generic writers put
 * the value's Class first as a Serializable, or null for a null value, so the reader can pick that
 * class's loader. Each read must follow the same order as its matching write. getBytes and
 * getParcelable round-trip a Parcelable through marshalled bytes.
 */
package com.solvelin.appsupport.helper;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ParcelHelper {

    public static void writeBool(Parcel dest, boolean value) {
        // Stored as one byte; readBool treats any non-zero byte as true.
        dest.writeByte((byte)(value ? 1 : 0));
    }

    public static boolean readBool(Parcel source) {
        return source.readByte() != 0;
    }


    public static void writeGenericParcelable(Parcel dest, Parcelable parcelable) {
        // The class is written even for null, so the reader sees null and reads nothing further.
        dest.writeSerializable(parcelable != null ? parcelable.getClass() : null);
        if(parcelable != null) {
            dest.writeParcelable(parcelable, 0);
        }
    }

    public static <S extends Parcelable> S readGenericParcelable(Parcel source) {
        Class<S> clazz = (Class<S>)source.readSerializable();
        return clazz != null ? source.<S> readParcelable(clazz.getClassLoader()) : null;
    }

    public static void writeGenericValue(Parcel dest, Object value) {
        Class<?> clazz = value != null ? value.getClass() : null;
        dest.writeSerializable(clazz);
        if(value != null) {
            dest.writeValue(value);
        }
    }

    public static <S> S readGenericValue(Parcel source) {
        Class<?> clazz = (Class<?>)source.readSerializable();
        return clazz != null ? (S)source.readValue(clazz.getClassLoader()) : null;
    }

    public static void writeGenericObject(Parcel dest, Object value) {
        dest.writeSerializable(value != null ? value.getClass() : null);
        if(value != null) {
            dest.writeValue(value);
        }
    }

    public static Object readGenericObject(Parcel source) {
        Class<?> clazz = (Class<?>)source.readSerializable();
        return clazz != null ? source.readValue(clazz.getClassLoader()) : null;
    }

    public static void writeGenericList(Parcel dest, List<?> list) {
        if(list == null) {
            // A size of -1 marks a null list, so readers can tell it from an empty one. For a
            // non-empty list, the first element's class is written so its loader can be used.
            dest.writeInt(-1);
        } else {
            dest.writeInt(list.size());
            if(list.size() > 0) {
                Class<?> clazz = list.get(0).getClass();
                dest.writeSerializable(clazz);
                dest.writeList(list);
            }
        }
    }

    public static void readGenericList(Parcel source, List<?> list) {
        int size = source.readInt();
        // For null or empty lists nothing follows the size, and the given list is left unchanged.
        if(size != -1 && size > 0) {
            Class<?> clazz = (Class<?>)source.readSerializable();
            source.readList(list, clazz.getClassLoader());
        }
    }

    public static byte[] getBytes(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parcelable, 0);
        byte[] data = parcel.marshall();
        // The Parcel comes from a shared pool, so it is recycled once its bytes have been copied
        // out.
        parcel.recycle();
        return data;
    }

    public static <T extends Parcelable> T getParcelable(byte[] bytes) throws NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InstantiationException, ClassNotFoundException {
        Parcel parcel = Parcel.obtain();
        parcel.setDataPosition(0);
        parcel.unmarshall(bytes, 0, bytes.length);
        // The position is reset after unmarshall so reading starts at the beginning of the data.
        parcel.setDataPosition(0);
        try {
            return readParcelableCompat(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static <T extends Parcelable> T readParcelableCompat(Parcel parcel) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InstantiationException {
        // The leading string is taken as the class name to load. The position is then reset to 0
        // so readParcelable reads the whole record again.
        String className = parcel.readString();
        Class<?> objClass = Class.forName(className);
        T obj;
        try {
            parcel.setDataPosition(0);
            obj = parcel.readParcelable(objClass.getClassLoader());
        } catch(android.os.BadParcelableException e) {
            // fall back to the class's Parcel constructor
            Constructor<?> constr = objClass.getConstructor(Parcel.class);
            obj = (T)constr.newInstance(parcel);
        }
        return obj;
    }

}
