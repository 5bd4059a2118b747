package com.commonsware.cwac.richtextutils;

import android.content.Context;
import android.text.Spannable;

import com.commonsware.cwac.richtextutils.handler.CustomTypefaceSizeSpanTagHandler;
import com.commonsware.cwac.richtextutils.handler.ImageSpanTagHandler;

/** Stand-in for cwac-richtextutils (not served here): span helpers. */
public class SpannedUtils {

	/** Puts newSpan, with the given flags, where oldSpan was, and removes oldSpan. */
	public static void replaceSpan(Spannable text, Object oldSpan, Object newSpan, int flags) {
		int start = text.getSpanStart(oldSpan), end = text.getSpanEnd(oldSpan);
		text.removeSpan(oldSpan);
		text.setSpan(newSpan, start, end, flags);
	}

	/** The project's tag handlers (fonts, images), asked before the built-in styles. */
	static SpanTagHandler<?>[] handlers(Context context, boolean loadImages) {
		return new SpanTagHandler<?>[]{new CustomTypefaceSizeSpanTagHandler(), new ImageSpanTagHandler(context, loadImages)};
	}
}
