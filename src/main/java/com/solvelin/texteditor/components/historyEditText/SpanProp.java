/*
 * Snapshots one span's start, end and flags from a Spanned at construction time, as a Serializable
 * value whose text form shows only the range.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.text.Spanned;

import java.io.Serializable;

class SpanProp implements Serializable {
	private static final long serialVersionUID = 3009839743570801206L;

	public int start, end, flags;

	public SpanProp(Spanned spanned, Object span) {
		start = spanned.getSpanStart(span);
		end = spanned.getSpanEnd(span);
		flags = spanned.getSpanFlags(span);
	}

	@Override
	public String toString() {
		return "{SpanProp "+start+"-"+end+"}";
	}
}
