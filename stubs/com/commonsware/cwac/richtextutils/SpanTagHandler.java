package com.commonsware.cwac.richtextutils;

import org.xml.sax.Attributes;

/**
 * Stand-in for cwac-richtextutils (not served here): turns one kind of XHTML tag into one kind of
 * span and back. SpannedXhtmlGenerator and SpannableStringGenerator ask their handlers first.
 */
public abstract class SpanTagHandler<T> {

	/** The span class whose spans getStartTagForSpan/getEndTagForSpan write. */
	public abstract Class getSupportedCharacterStyle();

	/** @return non-null if this handler takes the tag; it is passed on to buildSpanForTag */
	public abstract String findContextForTag(String tag, Attributes attributes);

	public abstract T buildSpanForTag(String tag, Attributes attributes, String context);

	public abstract String getStartTagForSpan(T span);

	public abstract String getEndTagForSpan(T span);
}
