/*
 * Records one text replacement as a start offset plus the before and after strings, and replays it
 * in either direction on an Editable, then removes every UnderlineSpan and puts the caret after
 * the text just inserted.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Editable;
import android.text.Selection;
import android.text.style.UnderlineSpan;

import com.solvelin.texteditor.helpers.SpannedHelper;

import java.io.Serializable;

final class TextEditAtom implements Serializable {
	/** Spannable text edit atom data **/

	private static final long serialVersionUID = 1741772424589528665L;

	int start;
	String before, after;

	public TextEditAtom(int start, CharSequence before, CharSequence after) {
		this.start = start;
		this.before = before.toString();
		this.after = after.toString();
	}

	public void undo(Editable text) {
		// Undo replaces the range the after text occupies; for example, with start 3 and after
		// "ab", offsets 3 to 5 become before, and the caret lands at 3 plus before's length.
		int end = start + (after != null ? after.length() : 0);
		text.replace(start, end, before);
		_removeUnderlineSpans(text);
		Selection.setSelection(text, start + (before != null ? before.length() : 0));
	}

	public void redo(Editable text) {
		int end = start + before.length();
		text.replace(start, end, after);
		_removeUnderlineSpans(text);
		Selection.setSelection(text, start + after.length());
	}

	@Override
	public String toString() {
		return "TextEditAtom(start=" + start + ", before=\"" + _debugStr(before) + "\", after=\"" + _debugStr(after) + "\")";
	}

	private void _removeUnderlineSpans(Editable text) {
		UnderlineSpan[] spans = SpannedHelper.getSpans(text, UnderlineSpan.class);
		for (UnderlineSpan span : spans)
			text.removeSpan(span);
	}

	/**
	 * Escapes newlines and carriage returns so toString stays on one line.
	 */
	private String _debugStr(String s) {
		if (s == null) return null;
		return s.replace("\n", "\\n").replace("\r", "\\r");
	}
}
