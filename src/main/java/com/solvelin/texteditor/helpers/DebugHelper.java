/*
 * Debug-time check that an object graph can be serialized, plus a byte-size formatter.
 * checkSerializable starts a reflective walk: _checkSerializable inspects one object and its
 * instance fields, and _checkValueSerializable guards each value and prepends a line to a trace.
 * The two recurse into each other until every reachable non-null value has been checked. Any
 * problem throws a RuntimeException whose message carries the trace from the failing field back to
 * the root, and a shared list of the objects on the current path stops the walk on reference
 * cycles.
 */
package com.solvelin.texteditor.helpers;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Various debug only methods
 */

public class DebugHelper {

    /**
     * The first problem found throws, so the success log line is reached only when the whole graph
     * passed; the indented trace argument becomes the last line of any error trace.
     */
    public static void checkSerializable(Object obj, String trace) {
        _checkSerializable(obj, new ArrayList<Object>(), "", "    " + trace);
        D.i("SERIALIZATION OBJECT CHECK COMPLETED SUCCESSFULLY");
    }
    /**
     * checkedObjects is a stack of the objects on the current path: each object is pushed at the
     * front and popped in finally. An object already checked on another branch is therefore
     * checked again, and only a return to an ancestor counts as recursion. contains uses equals,
     * so an equal but distinct object also counts as already on the path.
     */
    private static void _checkSerializable(Object obj, List<Object> checkedObjects, String indent, String trace) {
        if (obj == null)
            return;

        // already checked
        if (checkedObjects.contains(obj)) {
            D.v("Serialization check recursion: " + obj + ", trace=" + trace);
            return;
        }

        checkedObjects.add(0, obj);
        try {

            // declares custom serialization methods?
            boolean declaresWriteObject = _hasMethod(obj, "writeObject", ObjectOutputStream.class);

            // can ignore contents?
            if (obj instanceof StaticRequestCallback) {
                // A StaticRequestCallback passes if it declares either readObject or writeObject,
                // and it then falls through to the field scan below instead of returning.
                if (!(_hasMethod(obj, "readObject", ObjectInputStream.class)) &&
                        !declaresWriteObject)
                    throw new RuntimeException("StaticRequestCallback did not implement writeObject() which will lead to error on de-serialization: " + obj + "\n\n" + trace + "\n\n");
                // custom serialization methods
            } else if (declaresWriteObject) {
                // For other classes with their own writeObject, the fields are not scanned: File
                // and TEApplicationTab are accepted as they are, the three container kinds have
                // their elements checked, and any other class is rejected.
                if (obj instanceof File)
                    return;
                if (obj instanceof TEApplicationTab)
                    return;

                if (obj instanceof Iterable) {
                    int ind = 0;
                    for (Object item : ((Iterable<Object>) obj)) {
                        _checkValueSerializable(item, checkedObjects, indent, trace, "[" + (ind++) + "]");
                    }
                    return;

                } else if (obj instanceof Map) {
                    int ind = 0;
                    for (Map.Entry<Object, Object> item : ((Map<Object, Object>) obj).entrySet()) {
                        _checkValueSerializable(item.getKey(), checkedObjects, indent, trace, "[" + (ind++) + "].key");
                        // ind advances for both key and value, so the first entry is labelled
                        // [0].key and [1].value, and the second [2].key and [3].value.
                        _checkValueSerializable(item.getValue(), checkedObjects, indent, trace, "[" + (ind++) + "].value");
                    }
                    return;

                } else if (obj instanceof SerializableSparseArray) {
                    for (int i = 0; i < ((SerializableSparseArray) obj).size(); ++i) {
                        _checkValueSerializable(((SerializableSparseArray) obj).valueAt(i), checkedObjects, indent, trace, "[" + (i) + "]");
                    }
                    return;

                } else {
                    throw new RuntimeException("Object implements custom writeObject() and is not in [Iterable, Map, SerializableSparseArray]: " + obj + "\n\n" + trace + "\n\n");
                }
            }

            try {
                // Walks the runtime class and each superclass up to, but not including, Object, so
                // inherited private fields are checked too.
                for (Class<?> cls = obj.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
                    // Assume that inherited classes need to be checked for instance fields
                    for (Field field : cls.getDeclaredFields()) {
                        Class<?> fCls = field.getType();
                        field.setAccessible(true);
                        // The value is read before the modifier test, and a null value is skipped
                        // before any type check.
                        Object value = field.get(obj);
                        if (value == null)
                            continue;

                        // modifiers
                        int mods = field.getModifiers();
                        boolean isStatic = Modifier.isStatic(mods);
                        boolean isTransient = Modifier.isTransient(mods);

                        // only instance (non-transient) field values checked
                        if (!fCls.isPrimitive() && !isStatic &&
                                !isTransient &&
                                !fCls.getName().equals( "sun.misc.Unsafe" ) // ignore sun.misc.Unsafe (not serializable)
                        ) {

                            // The decision uses the declared field type. An interface type is
                            // allowed and the runtime value is checked next, while a concrete type
                            // that is not Serializable fails even if the value it holds is a
                            // serializable subclass.
                            if (fCls.isInterface() || Serializable.class.isAssignableFrom(fCls)) {
                                _checkValueSerializable(value, checkedObjects, indent, trace, field.getName());
                            } else {
                                throw new RuntimeException("Field type is not serializable: " + field + "\n\n" + trace + "\n\n");
                            }
                        }
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        } finally {
            checkedObjects.remove(0);
        }
    }

    private static void _checkValueSerializable(Object value, List<Object> checkedObjects, String indent, String trace, String fieldNamePart) {
        if (value == null)
            return;
        // Each level prepends one line, so the finished trace reads from the deepest field
        // outward; e.g. an ArrayList in field items adds "    [F] ArrayList items = ArrayList".
        trace = "    [F] " + _clsName(value.getClass()) + " " + fieldNamePart + " = " + _clsName(value.getClass()) + "\n" + trace;

        if (Serializable.class.isAssignableFrom(value.getClass())) {
            _checkSerializable(value, checkedObjects, indent + "    ", trace);
        } else {
            Class<?> pCls = value.getClass().getSuperclass();
            // The message names the value's superclass and the class above it, and shows "?" for
            // the second when the value's class has no superclass.
            throw new RuntimeException("Instance field value is not serializable: " + value + "\n\n" + trace + "\n\nsup1=" + _clsName(pCls) + ", sup2=" + (pCls != null ? _clsName(pCls.getSuperclass()) : "?"));
        }
    }

    private static String _clsName(Class<?> cls) {
        if (cls == null)
            return "null";
        // getSimpleName is empty for anonymous classes, which then fall back to the full binary
        // name plus an interface flag.
        String name = cls.getSimpleName();
        if (!Str.isEmpty(name))
            return name;
        else
            return cls.getName() + " [isInterface=" + cls.isInterface() + "]";
    }

    /**
     * Looks only at methods declared on the runtime class with exactly these parameter types, so a
     * method inherited from a superclass is not found.
     */
    private static boolean _hasMethod(Object obj, String methodName, Class<?>... parametersTypes) {
        try {
            obj.getClass().getDeclaredMethod(methodName, parametersTypes); // descendant methods are not needed
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Formats a byte count with at most two decimals: 1023 gives "1023 B", 1536 rounds to 150/100
     * and gives "1.5 KB", and 3000000 rounds to 286/100 and gives "2.86 MB". Negative counts take
     * the bytes branch.
     */
    public static String KB(int bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return (float) Math.round(bytes / 1024f * 100) / 100 + " KB";
        else
            return (float) Math.round(bytes / 1024f / 1024f * 100) / 100 + " MB";
    }

}
