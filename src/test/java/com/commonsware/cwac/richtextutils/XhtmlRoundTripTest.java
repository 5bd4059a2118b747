/*
 * Round-trips styled text through SpannedHelper's XHTML writer and reader. The test builds text
 * with bold, typeface, image and color spans, asserts the exact XHTML written, parses it back and
 * checks each span's kind, range and attributes. The helper only asserts that exactly one span of
 * a type exists and where it lies.
 */
package com.commonsware.cwac.richtextutils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XhtmlRoundTripTest {

	/**
	 * Looks over the whole text, so a stray second span of the same type anywhere fails the count.
	 * It returns the span so callers can check its attributes.
	 */
	static <T> T only(Spanned s, Class<T> type, int start, int end) {
		T[] spans = s.getSpans(0, s.length(), type);
		assertEquals(type.getSimpleName(), 1, spans.length);
		assertEquals(start, s.getSpanStart(spans[0]));
		assertEquals(end, s.getSpanEnd(spans[0]));
		return spans[0];
	}

	@Test
	public void spansWrittenToXhtmlAreReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		// Offsets: "bold" 0-4, "<" at 6, "\n" at 8, "mono" 9-13, the image placeholder at 14,
		// "red" 16-19, length 19.
		SpannableStringBuilder text = new SpannableStringBuilder("bold a<b\nmono \uFFFC red");
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new TETypefaceSpan("serif"), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(TEImageSpan.getNewTEImageSpan("file:///p.png"), 14, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(Color.RED), 16, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		String xhtml = SpannedHelper.toXhtml(context, text);
		// The expected output shows "<" escaped as &lt;, the newline written as <br/>, and the
		// placeholder character kept inside the img element.
		assertEquals("<b>bold</b> a&lt;b<br/><span style=\"font-family:serif;\">mono</span> "
				+ "<img src=\"file:///p.png\" width=\"12\" height=\"12\">\uFFFC</img> <span style=\"color:#FF0000\">red</span>", xhtml);
		Spanned back = SpannedHelper.fromXhtml(context, xhtml, false);

		// Equal plain text means &lt; and <br/> decode back to "<" and "\n" and the placeholder
		// survives.
		assertEquals(text.toString(), back.toString());
		assertEquals(Typeface.BOLD, only(back, StyleSpan.class, 0, 4).getStyle());
		assertEquals("serif", only(back, TETypefaceSpan.class, 9, 13).getFamily());
		TEImageSpan image = only(back, TEImageSpan.class, 14, 15);
		assertEquals("file:///p.png", image.src);
		// The image's drawable bounds carry the width attribute of 12 back from the XHTML.
		assertEquals(12, image.getDrawable().getBounds().width());
		assertEquals(Color.RED, only(back, ForegroundColorSpan.class, 16, 19).getForegroundColor());
	}
}
