/*
 * Keeps at most one live serializable wrapper per span object, pairing the span with the
 * StylingType that StylingType.matchSpecific finds for it. The static WeakHashMap holds both keys
 * and wrappers weakly, so the cache alone keeps neither alive.
 */
package com.solvelin.texteditor.components.historyEditText;

import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.styling.StylingType;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

class KnownSpan implements Serializable {

    private static final long serialVersionUID = -7386867745954066826L;

    private static final WeakHashMap<Object, WeakReference<KnownSpan>> knownSpans = new WeakHashMap<>();

    /**
     * A wrapper whose weak reference was cleared is replaced, so a span maps to the same KnownSpan
     * only while something else holds that wrapper.
     */
    public static KnownSpan get(Object o) {
        WeakReference<KnownSpan> ref = knownSpans.get(o);
        KnownSpan r = ref == null ? null : ref.get();
        if (r == null) {
            r = new KnownSpan(o);
            knownSpans.put(o, new WeakReference<>(r));
        }
        return r;
    }


    private ObjectSerializable<Object> span;
    private StylingType spanType;

    /**
     * Spans with no matching StylingType are rejected with IllegalArgumentException, so spanType
     * is never null.
     */
    private KnownSpan(Object span) {
        StylingType spanType = StylingType.matchSpecific(span);
        if (spanType == null) throw new IllegalArgumentException("Unexpected span type: " + span);
        this.span = new ObjectSerializable<Object>(span);
        this.spanType = spanType;
    }

    public Object getSpan() {
        if (span == null) {
            span = new ObjectSerializable<>(spanType.newInstance());
        }
        return span.get();
    }

    public StylingType getSpanType() {
        return spanType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(span=" + SD.getSpanDebug(span.get()) + ", spanType=" + spanType + ")";
    }
}
