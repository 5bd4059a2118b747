/*
 * Groups the text edits and span edits recorded for one change so they can be undone in reverse
 * order or redone in forward order on an Editable. Before replaying, getSpanProps snapshots every
 * known span around the affected range, widened by one character on each side. Recorded span atoms
 * receive that snapshot. When no span atom was recorded, the snapshot is written back directly, so
 * the text replay does not leave spans moved.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;
import android.text.Spannable;

import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EditSequence implements Serializable {
    private static final long serialVersionUID = -8507133640038648857L;

    List<TextEditAtom> texts = new ArrayList<TextEditAtom>();
    List<SpanEditAtom> spans = new ArrayList<SpanEditAtom>(); // sorted by time of adding

    public EditSequence() {
    }

    public void undo(Editable toEdit) {
        final Map<Object, SpanProp> spanProps = getSpanProps(toEdit); // must be called *before*
        // undoing the text changes

        for (int i = texts.size() - 1; i >= 0; i--)
            texts.get(i).undo(toEdit);

        // With span atoms present they decide span placement from the snapshot; otherwise every
        // snapshot span is put back where it was.
        if (spans.size() > 0) {
            for (int i = spans.size() - 1; i >= 0; i--)
                spans.get(i).undo(toEdit, spanProps);
        } else
            restoreSpanPropsSafe(toEdit, spanProps);
    }

    public void redo(Editable toEdit) {
        final Map<Object, SpanProp> spanProps = getSpanProps(toEdit); // must be called *before*
        // redoing the text changes

        for (int i = 0; i < texts.size(); i++)
            texts.get(i).redo(toEdit);

        if (spans.size() > 0) {
            for (int i = 0; i < spans.size(); i++)
                spans.get(i).redo(toEdit, spanProps);
        } else
            restoreSpanPropsSafe(toEdit, spanProps);
    }

    public void clear() {
        texts.clear();
        spans.clear();
    }

    /**
     * Matches by identity, so it returns the earliest recorded atom for this exact span object, or
     * null if there is none.
     */
    public SpanEditAtom getSpanFirstEditAtom(Object span) {
        for (SpanEditAtom a : spans)
            if (a.getSpan() == span)
                return a;
        return null;
    }

    private Map<Object, SpanProp> getSpanProps(Spannable toEdit) {
        final Map<Object, SpanProp> tmp = new HashMap<Object, SpanProp>();
        // Starting from the full length and zero lets the min and max below shrink or grow the
        // range to cover every atom.
        int start = toEdit.length();
        int end = 0;
        for (TextEditAtom e : texts) {
            start = Math.min(start, e.start);
            // Using the longer of the old and new text covers both the undo and the redo case:
            // start 5, before "ab", after "xyz" gives end 8.
            end = Math.max(end, e.start + Math.max(e.before.length(), e.after.length()));
        }
        for (SpanEditAtom e : spans) {
            start = Math.min(start, Math.min(e.getStart(), e.getOldStart()));
            end = Math.max(end, Math.max(e.getEnd(), e.getOldEnd()));
        }

        // For a range of 5 to 8 this widens it to 4 to 9, so spans touching the edited text are
        // captured as well.
        start--;
        end++; // also alter spans around
        for (Object span : HistoryEditText.getKnownSpans(toEdit, start, end, Object.class))
            tmp.put(span, new SpanProp(toEdit, span));
        return tmp;
    }

    private void restoreSpanPropsSafe(Spannable toEdit, Map<Object, SpanProp> spanProps) {
        for (Map.Entry<Object, SpanProp> e : spanProps.entrySet()) {
            final SpanProp sp = e.getValue();
            HistoryEditText.setSpanSafe(toEdit, e.getKey(), sp.start, sp.end, sp.flags);
        }
    }

    @Override
    public String toString() {
        return "{EditSequence texts=" + Str.join(", ", texts, "[", "]") + " spans=" + Str.join(", ", spans,
                "[", "]") + "}";
    }
}
