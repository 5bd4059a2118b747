package com.commonsware.cwac.richtextutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for cwac-richtextutils (not served here): reads XHTML (a fragment or a document, as
 * SpannedXhtmlGenerator writes it) into spans, with a SAX parser. The handlers get each tag first
 * (fonts, images); then the tag names and the style attribute give bold/italic/underline/strike,
 * sub/superscript, links, colours, sizes and alignment. &lt;br/&gt; and block elements (p, div,
 * li, headings) give new lines; head, style and script are skipped. Input that is not well-formed
 * XML throws a SAXException.
 */
public class SpannableStringGenerator {
	private static final List<String> BLOCKS = Arrays.asList("p", "div", "li", "ul", "ol", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "tr", "table");
	private static final List<String> SKIPPED = Arrays.asList("head", "style", "script", "title");
	private final SpanTagHandler<?>[] handlers;

	/** @param disablePerformantOperations true: images are loaded while parsing; false: they get placeholders */
	public SpannableStringGenerator(Context context, boolean disablePerformantOperations) {
		handlers = SpannedUtils.handlers(context, disablePerformantOperations);
	}

	/** A failure while building the spans (not a syntax error of the XHTML). */
	public static class ParseError extends Exception {
		ParseError(Throwable cause) {
			super(cause);
		}
	}

	public SpannableStringBuilder fromXhtml(String xhtml) throws ParserConfigurationException, SAXException, IOException, ParseError {
		String body = xhtml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").replaceFirst("(?i)<!DOCTYPE[^>]*>", "");
		Reader reader = new Reader();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<x>" + body + "</x>")), reader);
		} catch (RuntimeException e) {
			throw new ParseError(e);
		}
		return reader.text;
	}

	private static class Element {
		final int start;
		final boolean block;
		final String tag;
		final List<Object> spans = new ArrayList<>();

		Element(int start, boolean block, String tag) {
			this.start = start;
			this.block = block;
			this.tag = tag;
		}
	}

	private class Reader extends DefaultHandler {
		final SpannableStringBuilder text = new SpannableStringBuilder();
		final Deque<Element> elements = new ArrayDeque<>();
		int skipped;
		int blockNewLineEnd = -1;
		/** the last span set for each start tag (and span index): a tag written again right after it continues the span */
		final Map<String, Object> lastSpans = new HashMap<>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String tag = qName.toLowerCase(Locale.ROOT);
			if (skipped > 0 || SKIPPED.contains(tag)) {
				skipped++;
				return;
			}
			boolean block = BLOCKS.contains(tag);
			if (block)
				newLineIfNeeded();
			else if (tag.equals("br"))
				text.append('\n');
			StringBuilder startTag = new StringBuilder(tag);
			for (int i = 0; i < attributes.getLength(); i++)
				startTag.append(' ').append(attributes.getQName(i)).append('=').append(attributes.getValue(i));
			Element e = new Element(text.length(), block, startTag.toString());
			elements.push(e);
			for (SpanTagHandler<?> h : handlers) {
				String context = h.findContextForTag(tag, attributes);
				if (context != null)
					e.spans.add(h.buildSpanForTag(tag, attributes, context));
			}
			switch (tag) {
				case "b": case "strong": e.spans.add(new StyleSpan(Typeface.BOLD)); break;
				case "i": case "em": case "cite": case "dfn": e.spans.add(new StyleSpan(Typeface.ITALIC)); break;
				case "u": case "ins": e.spans.add(new UnderlineSpan()); break;
				case "s": case "strike": case "del": e.spans.add(new StrikethroughSpan()); break;
				case "sub": e.spans.add(new SubscriptSpan()); break;
				case "sup": e.spans.add(new SuperscriptSpan()); break;
				case "big": e.spans.add(new RelativeSizeSpan(1.25f)); break;
				case "small": e.spans.add(new RelativeSizeSpan(0.8f)); break;
				case "a":
					if (attributes.getValue("href") != null)
						e.spans.add(new URLSpan(attributes.getValue("href")));
					break;
				case "font":
					if (attributes.getValue("color") != null)
						addStyle(e.spans, "color", attributes.getValue("color"));
					break;
			}
			String style = attributes.getValue("style");
			if (style != null)
				for (String property : style.split(";")) {
					int colon = property.indexOf(':');
					if (colon > 0)
						addStyle(e.spans, property.substring(0, colon).trim().toLowerCase(Locale.ROOT), property.substring(colon + 1).trim().toLowerCase(Locale.ROOT));
				}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (skipped > 0)
				return;
			String s = new String(ch, start, length);
			// raw line breaks are layout of the source (this format writes <br/>)
			if (s.indexOf('\n') != -1 && s.trim().isEmpty())
				return;
			text.append(s.replace('\r', ' ').replace('\n', ' '));
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (skipped > 0) {
				skipped--;
				return;
			}
			Element e = elements.pop();
			for (Object span : e.spans)
				if (span instanceof ReplacementSpan && text.length() == e.start)
					text.append('\uFFFC');
			if (e.block && newLineIfNeeded())
				blockNewLineEnd = text.length();
			for (int i = 0; i < e.spans.size() && text.length() > e.start; i++) {
				Object span = e.spans.get(i), last = lastSpans.get(e.tag + '#' + i);
				if (last != null && text.getSpanEnd(last) == e.start && !(span instanceof ReplacementSpan))
					span = last;
				text.setSpan(span, span == last ? text.getSpanStart(last) : e.start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				lastSpans.put(e.tag + '#' + i, span);
			}
		}

		@Override
		public void endDocument() {
			// a block that ends the document gets no new line after it
			if (blockNewLineEnd == text.length())
				text.delete(text.length() - 1, text.length());
		}

		private boolean newLineIfNeeded() {
			if (text.length() == 0 || text.charAt(text.length() - 1) == '\n')
				return false;
			text.append('\n');
			return true;
		}

		/** Adds the span for a CSS property; values it cannot read are left out. */
		private void addStyle(List<Object> spans, String name, String value) {
			try {
				switch (name) {
					case "color": spans.add(new ForegroundColorSpan(parseColor(value))); break;
					case "background": case "background-color": spans.add(new BackgroundColorSpan(parseColor(value))); break;
					case "font-weight":
						if (value.equals("bold") || value.equals("bolder") || value.matches("[6-9]00"))
							spans.add(new StyleSpan(Typeface.BOLD));
						break;
					case "font-style":
						if (value.equals("italic") || value.equals("oblique"))
							spans.add(new StyleSpan(Typeface.ITALIC));
						break;
					case "text-decoration":
						if (value.contains("underline"))
							spans.add(new UnderlineSpan());
						if (value.contains("line-through"))
							spans.add(new StrikethroughSpan());
						break;
					case "font-size":
						if (value.endsWith("em"))
							spans.add(new RelativeSizeSpan(Float.parseFloat(value.substring(0, value.length() - 2))));
						else if (value.endsWith("%"))
							spans.add(new RelativeSizeSpan(Float.parseFloat(value.substring(0, value.length() - 1)) / 100));
						else if (value.endsWith("px"))
							spans.add(new AbsoluteSizeSpan(Math.round(Float.parseFloat(value.substring(0, value.length() - 2))), true));
						break;
					case "text-align":
						Layout.Alignment a = value.equals("center") ? Layout.Alignment.ALIGN_CENTER
								: value.equals("end") || value.equals("right") ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
						spans.add(new AlignmentSpan.Standard(a));
						break;
				}
			} catch (IllegalArgumentException ignored) {
				// not a value this reader knows
			}
		}
	}

	/** #RRGGBBAA (as SpannedXhtmlGenerator writes it), or what Color.parseColor takes */
	private static int parseColor(String value) {
		if (value.length() == 9 && value.charAt(0) == '#') {
			long rgba = Long.parseLong(value.substring(1), 16);
			return (int) ((rgba & 0xFF) << 24 | rgba >>> 8);
		}
		return Color.parseColor(value);
	}
}
