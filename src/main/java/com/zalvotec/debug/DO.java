package com.zalvotec.debug;

/** Debug names of objects */
public class DO {

    /** Short identity string: class simple name and identity hash; never calls toString */
    public static String d(Object o) {
        if (o == null) return "null";
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
