package com.commonsware.cwac.richtextutils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for cwac-richtextutils (not served here): writes a Spanned as an XHTML fragment. Text
 * is escaped and new lines become &lt;br/&gt;; the handlers' spans (fonts, images) are written by
 * them, and bold/italic/underline/strike, sub/superscript, links, colours, sizes and paragraph
 * alignment by this class. Tags nest properly: a span that ends inside another is closed and
 * opened again. SpannableStringGenerator reads this back.
 */
public class SpannedXhtmlGenerator {
	private final SpanTagHandler<?>[] handlers;
	private final float density;

	public SpannedXhtmlGenerator(Context context) {
		handlers = SpannedUtils.handlers(context, false);
		density = context.getResources().getDisplayMetrics().density;
	}

	private static class Tag {
		final int start, end;
		final String open, close;

		Tag(int start, int end, String open, String close) {
			this.start = start;
			this.end = end;
			this.open = open;
			this.close = close;
		}
	}

	public String toXhtml(Spanned text) {
		List<Tag> tags = new ArrayList<>();
		for (Object span : text.getSpans(0, text.length(), Object.class)) {
			int start = text.getSpanStart(span), end = text.getSpanEnd(span);
			String[] t = start < end && (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == 0 ? tagsFor(span) : null;
			if (t != null)
				tags.add(new Tag(start, end, t[0], t[1]));
		}
		// outer (longer) spans first, so that they enclose the shorter ones
		Comparator<Tag> longerFirst = (a, b) -> b.end - a.end;
		Collections.sort(tags, (a, b) -> a.start != b.start ? a.start - b.start : longerFirst.compare(a, b));

		StringBuilder out = new StringBuilder();
		List<Tag> open = new ArrayList<>();
		int next = 0;
		for (int i = 0; i <= text.length(); i++) {
			// close from the innermost tag down to the outermost one that ends here
			int k = 0;
			while (k < open.size() && open.get(k).end > i)
				k++;
			List<Tag> starting = new ArrayList<>();
			while (open.size() > k) {
				Tag t = open.remove(open.size() - 1);
				out.append(t.close);
				if (t.end > i)
					starting.add(t);
			}
			if (i == text.length())
				break;
			while (next < tags.size() && tags.get(next).start == i)
				starting.add(tags.get(next++));
			Collections.sort(starting, longerFirst);
			for (Tag t : starting) {
				out.append(t.open);
				open.add(t);
			}
			char c = text.charAt(i);
			if (c == '\n')
				out.append("<br/>");
			else if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c >= ' ' || c == '\t')
				out.append(c);
		}
		return out.toString();
	}

	/** @return the start and end tags for the span, or null if it is not written */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private String[] tagsFor(Object span) {
		for (SpanTagHandler h : handlers)
			if (h.getSupportedCharacterStyle().isInstance(span))
				return new String[]{h.getStartTagForSpan(span), h.getEndTagForSpan(span)};
		if (span instanceof StyleSpan) {
			int style = ((StyleSpan) span).getStyle();
			return style == Typeface.BOLD ? element("b") : style == Typeface.ITALIC ? element("i")
					: style == Typeface.BOLD_ITALIC ? new String[]{"<b><i>", "</i></b>"} : null;
		}
		if (span instanceof UnderlineSpan)
			return element("u");
		if (span instanceof StrikethroughSpan)
			return element("s");
		if (span instanceof SubscriptSpan)
			return element("sub");
		if (span instanceof SuperscriptSpan)
			return element("sup");
		if (span instanceof URLSpan)
			return new String[]{"<a href=\"" + escapeAttribute(((URLSpan) span).getURL()) + "\">", "</a>"};
		if (span instanceof ForegroundColorSpan)
			return styled("span", "color:" + cssColor(((ForegroundColorSpan) span).getForegroundColor()));
		if (span instanceof BackgroundColorSpan)
			return styled("span", "background-color:" + cssColor(((BackgroundColorSpan) span).getBackgroundColor()));
		if (span instanceof RelativeSizeSpan)
			return styled("span", "font-size:" + ((RelativeSizeSpan) span).getSizeChange() + "em");
		if (span instanceof AbsoluteSizeSpan) {
			AbsoluteSizeSpan s = (AbsoluteSizeSpan) span;
			return styled("span", "font-size:" + (s.getDip() ? s.getSize() : Math.round(s.getSize() / density)) + "px");
		}
		if (span instanceof AlignmentSpan) {
			Layout.Alignment a = ((AlignmentSpan) span).getAlignment();
			return styled("div", "text-align:" + (a == Layout.Alignment.ALIGN_CENTER ? "center" : a == Layout.Alignment.ALIGN_OPPOSITE ? "end" : "start"));
		}
		return null;
	}

	private static String[] element(String name) {
		return new String[]{"<" + name + ">", "</" + name + ">"};
	}

	private static String[] styled(String name, String style) {
		return new String[]{"<" + name + " style=\"" + style + "\">", "</" + name + ">"};
	}

	/** #RRGGBB, or #RRGGBBAA when not opaque */
	private static String cssColor(int argb) {
		String rgb = String.format("#%06X", argb & 0xFFFFFF);
		return argb >>> 24 == 0xFF ? rgb : rgb + String.format("%02X", argb >>> 24);
	}

	private static String escapeAttribute(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
