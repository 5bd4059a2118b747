package com.solvelin.texteditor.components.historyEditText;

import android.text.Spannable;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("unused")
final class SpanEditAtom implements Serializable {
	/** Spannable span add/remove atom data **/

	private static final long serialVersionUID = -5485558722374819746L;

    private KnownSpan knownSpan;
    Action action;
	private int start, end, flags, oldStart, oldEnd;

	enum Action { ADD, REMOVE, CHANGE }

	/**
	 * Constructor for ADD and REMOVE entries. The old range stays 0-0 because only CHANGE entries
	 * read it.
	 */
	SpanEditAtom(Action action, Object span, int start, int end, int flags) {
		knownSpan = KnownSpan.get(span);
		this.action = action;
		this.start = start;
		this.end = end;
		this.flags = flags;
	}

	/**
	 * Constructor for CHANGE entries: start/end is the range after the edit and oldStart/oldEnd
	 * the range before it. One flags value serves both directions.
	 */
	SpanEditAtom(Object span, int start, int end, int oldStart, int oldEnd, int flags) {
        knownSpan = KnownSpan.get(span);
        action = Action.CHANGE;
		this.start = start;
		this.end = end;
		this.flags = flags;
		this.oldStart = oldStart;
		this.oldEnd = oldEnd;
	}

	/**
	 * Do inverse of current log item
	 * @param text the text holding the span
	 * @param spanProps saved span properties, by span
	 */
	public void undo(Spannable text, Map<Object,SpanProp> spanProps) {
        // ADD is undone by detaching the span. REMOVE is undone by re-attaching it at the recorded
        // range. CHANGE moves it back to the old range only if the span is still attached or has
        // saved props.
        if (action == Action.ADD)
            text.removeSpan(getSpan());
        else if (action == Action.REMOVE)
            HistoryEditText.setSpanSafe(text, getSpan(), start, end, flags);
        else if (action == Action.CHANGE) {
			//the invalid situation is when oldStart/oldEnd are used but no markers or past props
			if (spanProps.containsKey(getSpan()) || text.getSpanFlags(getSpan()) != 0 /*has markers*/)
				HistoryEditText.setSpanSafe(text, getSpan(), oldStart, oldEnd, flags);
        }
    }

	/**
	 * Redo current log item
	 * @param text the text holding the span
	 * @param spanProps saved span properties, by span
	 */
	public void redo(Spannable text, Map<Object, SpanProp> spanProps) {
        if (action == Action.ADD)
            HistoryEditText.setSpanSafe(text, getSpan(), start, end, flags);
        else if (action == Action.REMOVE)
            text.removeSpan(getSpan());
        else if (action == Action.CHANGE) {
			//the invalid situation is when start/end are used but no markers or past props
            if (spanProps.containsKey(getSpan()) || text.getSpanFlags(getSpan()) != 0 /*has markers*/)
				HistoryEditText.setSpanSafe(text, getSpan(), start, end, flags);
        }
    }

	public Object getSpan() {
		return knownSpan.getSpan();
	}

	/**
	 * Replaces only the new range. The old range used by undo of a CHANGE is left as is.
	 */
	public void setRange(int _start, int _end) { start = _start; end = _end; }
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public int getOldStart() { return oldStart; }
	public int getOldEnd() { return oldEnd; }

	@Override
	public String toString() {
		return "SpanEditAtom(action=" + action + ", span=" + getSpan() +
				(action == Action.CHANGE ? ", old-range=" + oldStart + "-" + oldEnd : "") +
				", range=" + start + "-" + end + ", flags=0x" + Integer.toHexString(flags) + ")";
	}
}
