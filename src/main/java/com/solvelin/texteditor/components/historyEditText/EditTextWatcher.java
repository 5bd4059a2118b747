package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;

import com.solvelin.texteditor.spans.TEImageSpan;

final class EditTextWatcher implements TextWatcher {

    // TextWatcher gets fired first, so we have all the spans in 'currentEditSpanOldRanges'
    private HistoryEditText historyEditText;
    private CharSequence beforeChange;

    public EditTextWatcher(
            final HistoryEditText historyEditText) {
        this.historyEditText = historyEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, final int start, final int count, final int after) {
        if (this.historyEditText.ignoreChanges)
            return;

        // count is the number of characters about to be replaced.
        final int end = start + count;

        final Editable toEdit = this.historyEditText.getText();
        // TRICKY: to record the old span ranges we have to track the SpanWatchers changes and 'catch' them here in beforeTxChanged
        for (final Object span : HistoryEditText.getKnownSpans(toEdit, start, end, Object.class))
            this.historyEditText.currentEditSpanOldRanges.put(span, new SpanProp(toEdit, span));
        // Kept until onTextChanged pairs it with the new text into one TextEditAtom.
        beforeChange = s.subSequence(start, end);

        // image spans lying completely inside the replaced text are dropped
        final Editable current = this.historyEditText.getText();
        for (final TEImageSpan ispan : HistoryEditText.getKnownSpans(current, start, end, TEImageSpan.class)) {
            final int os = current.getSpanStart(ispan);
            // Only images wholly inside start..end are removed. Replacing 2..6 drops an image at
            // 3..5 but keeps one at 5..8. The removal is recorded using the range snapshotted
            // above.
            if (current.getSpanEnd(ispan) > end || os < start)
                continue; // reaches outside the replaced text
            current.removeSpan(ispan);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
        if (this.historyEditText.ignoreChanges)
            return;

        // The new text that replaced beforeChange.
        CharSequence afterChange = s.subSequence(start, start + count);
        final TextEditAtom added = new TextEditAtom(start, beforeChange, afterChange);
        this.historyEditText._addTextEditAtom(added);
    }

    @Override
    public void afterTextChanged(final Editable text) {
        // do autocorrect everything
        for (final CharacterStyle span : HistoryEditText.getKnownSpans(text, CharacterStyle.class)) {
            if (!HistoryEditText.canAutoCorrect(span))
                continue;
            HistoryEditText.setSpanSafe(text, span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }
}
