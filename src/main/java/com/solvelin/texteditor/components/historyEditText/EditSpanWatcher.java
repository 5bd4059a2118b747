package com.solvelin.texteditor.components.historyEditText;

import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

import java.util.WeakHashMap;

/**
 * Turns span additions, removals and range changes into SpanEditAtoms while the history is not
 * ignoring changes.
 */
final class EditSpanWatcher implements SpanWatcher {

    // TextWatcher gets fired first, so we have all the spans in 'currentEditSpanOldRanges'

    private HistoryEditText historyEditText;

    /**
     * List of SPAN_COMPOSINGs. We don't record them in the undo history.
     */
    private WeakHashMap<Object, Void> composingSpans = new WeakHashMap<Object, Void>();

    EditSpanWatcher(HistoryEditText historyEditText) {
        this.historyEditText = historyEditText;
    }

    @Override
    public void onSpanAdded(Spannable text, Object what, int start, int end) {
        final int flags = text.getSpanFlags(what);

        // Checked before ignoreChanges, so composing spans are remembered even while ignoring. The
        // weak keys let discarded spans be collected.
        if ((flags & Spanned.SPAN_COMPOSING) != 0) { // On Spanned.SPAN_COMPOSING spans
            composingSpans.put(what, null);
            return;
        }

        if (this.historyEditText.ignoreChanges)
            return;

        if (HistoryEditText.isKnownSpan(what, flags)) {
            final SpanEditAtom spanAtom = new SpanEditAtom(SpanEditAtom.Action.ADD, what, start, end, flags);
            this.historyEditText._addSpanEditAtom(spanAtom);
        }
    }

    @Override
    public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        final int flags = text.getSpanFlags(what);

        // Relies on the map rather than the flags, so removing a remembered composing span is
        // never recorded.
        if (composingSpans.containsKey(what))
            return;

        if (this.historyEditText.ignoreChanges)
            return;

        if (HistoryEditText.isKnownSpan(what, flags)) {
            // the span might be changed in current edit by text (like removed from area completly) but is added before onTextChanged
            // but we want the old span ranges, not by text
            if (this.historyEditText.currentEditSpanOldRanges.containsKey(what)) {
                // Uses the range captured in beforeTextChanged, so undo restores the span where it
                // was before the text edit moved it.
                final SpanProp sp = this.historyEditText.currentEditSpanOldRanges.get(what);
                start = sp.start;
                end = sp.end;
            }

            final SpanEditAtom spanAtom = new SpanEditAtom(SpanEditAtom.Action.REMOVE, what, start, end, flags);
            this.historyEditText._addSpanEditAtom(spanAtom);
        }
    }

    @Override
    public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        final int flags = text.getSpanFlags(what);
        if (this.historyEditText.ignoreChanges)
            return;
        if (HistoryEditText.isKnownSpan(what, flags)) {
            // the span might be changed in current edit by text (like removed from area completly) but is added before onTextChanged
            // but we want the old span ranges, not by text
            if (this.historyEditText.currentEditSpanOldRanges.containsKey(what)) {
                final SpanProp sp = this.historyEditText.currentEditSpanOldRanges.get(what);
                ostart = sp.start;
                oend = sp.end;
            }

            // Records only real range changes.
            if (ostart != nstart || oend != nend) {
                if (this.historyEditText.currentEditSequence != null && this.historyEditText.currentEditSequence.texts.size() >= 1) {
                    // skip spans that start after the text replaced by the last TextEditAtom
                    final TextEditAtom lastTextAtom = this.historyEditText.currentEditSequence.texts.get(this.historyEditText.currentEditSequence.texts
                            .size() - 1);
                    // A span starting past the replaced text was only shifted by it, and undoing
                    // the text atom shifts it back. With an atom at 3 replacing "ab", the cutoff
                    // is 5, so a span at 6 is skipped.
                    if (ostart > lastTextAtom.start + lastTextAtom.before.length())
                        return; // skip this span
                }

                // The new range comes before the old range in this constructor.
                final SpanEditAtom spanAtom = new SpanEditAtom(what, nstart, nend, ostart, oend, flags);
                this.historyEditText._addSpanEditAtom(spanAtom);
            }
        }
    }
}
