/*
 * Builds readable debug strings for spanned text. getSpannedDebug lists every span with its range
 * and inclusive markers. getSpanDebug describes one span by testing it against a chain of span
 * types, so a span matching several types gets several fields. getSpannedDebugWithInlineTags puts
 * numbered open and close tags into the text itself, then lists each numbered span through
 * _spanInfo.
 */
package com.solvelin.texteditor.spans;

import android.text.NoCopySpan;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.texteditor.helpers.SpannedHelper;

import java.util.Arrays;

public class SD
{
	public static String getDebug(CharSequence spanned)
	{
		if (spanned instanceof Spanned)
			return getSpannedDebug((Spanned) spanned);
		// Text without spans is returned as its plain string.
		return spanned.toString();
	}

	public static String getSpannedDebug(Spanned spanned)
	{
		if (spanned == null)
			return null;
		// Asking for Object.class over the whole length returns every span, whatever its type.
		Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
		String s = "";
		for (Object span : spans)
		{
			int flags = spanned.getSpanFlags(span);
			// Bit 0x10 marks an inclusive start and bit 2 an inclusive end, so
			// SPAN_EXCLUSIVE_EXCLUSIVE (0x21) over 3..7 prints "-3→7-" and
			// SPAN_INCLUSIVE_INCLUSIVE (0x12) prints "+3→7+".
			s += ((flags & 0x10) != 0 ? "+" : "-") + spanned.getSpanStart(span) + "\u2192" + spanned.getSpanEnd(span)
				+ ((flags & 2) != 0 ? "+" : "-")
				+ "/" + OH.intHex(flags) + ":"
				+ getSpanDebug(span)
				+ "\n";
		}
		return spanned.getClass().getSimpleName()
			+ "(text=" + AD.getTextDebug(spanned.toString())
			+ "\nspans=" + spans.length + "[\n" + s + "])";
	}

	public static String getSpanDebug(Object span)
	{
		if (span == null)
			return null;
		String ret = "";

		Class cs = span.getClass();
		// Only the exact platform class gets the prefix, because the simple name of a nested class
		// is just "Standard"; subclasses keep their own name.
		if (cs == AlignmentSpan.Standard.class)
			ret += "AlignmentSpan.";

		ret += cs.getSimpleName() + "(";

		if (span instanceof ForegroundColorSpan)
			ret += "foregroundColor=" + COL.getColor6Hex(((ForegroundColorSpan) span).getForegroundColor()) + ", ";
		if (span instanceof BackgroundColorSpan)
			ret += "backgroundColor=" + COL.getColor6Hex(((BackgroundColorSpan) span).getBackgroundColor()) + ", ";

		if (span instanceof TypefaceSpan)
			ret += "family=" + ((TypefaceSpan) span).getFamily() + ",";

		if (span instanceof RelativeSizeSpan)
			ret += "sizeChange=" + ((RelativeSizeSpan) span).getSizeChange() + ", ";

		if (span instanceof StyleSpan)
			ret += "style=" + ((StyleSpan) span).getStyle() + ", ";

		// The extended span also matches the next check, so it shows both values, and justify
		// appears there as ALIGN_NORMAL.
		if (span instanceof ExtStandardAlignmentSpan)
			ret += "extAlignment=" + ((ExtStandardAlignmentSpan) span).getExtAlignment() + ", ";
		if (span instanceof AlignmentSpan)
			ret += "alignment=" + ((AlignmentSpan) span).getAlignment() + ", ";

		if (span instanceof URLSpan)
			ret += "url=" + ((URLSpan) span).getURL() + ", ";

		if (span instanceof ClickableSpan)
			ret += "clickable, ";

		// A TEImageSpan also matches the ImageSpan and DynamicDrawableSpan checks below, so src,
		// source and drawable are all listed.
		if(span instanceof TEImageSpan)
			ret += "src=" + ((TEImageSpan) span).src + ", ";

		if (span instanceof ImageSpan)
			ret += "source=" + ((ImageSpan) span).getSource() + ", ";

		if (span instanceof DynamicDrawableSpan)
			ret += "verticalAlignment=" + ((DynamicDrawableSpan) span).getVerticalAlignment() + ", "
				+ "drawable=" + DH.info(((DynamicDrawableSpan) span).getDrawable()) + ", ";

		if (span instanceof ParcelableSpan)
			ret += "spanTypeId=" + ((ParcelableSpan) span).getSpanTypeId() + ", ";

		if (span instanceof MetricAffectingSpan)
		{
			Object under = ((MetricAffectingSpan) span).getUnderlying();
			// Plain metric spans return themselves as underlying, so the recursion happens only
			// for a wrapped span that differs.
			ret += "underlying=" + (under == span ? "itself" : getSpanDebug(under)) + ", ";
		}

		if (span instanceof NoCopySpan)
			ret += "noCopy, ";

		if (span instanceof SuggestionSpan)
			ret += "url=" + Arrays.toString(((SuggestionSpan) span).getSuggestions()) + ", ";

		ret += ")";
		return ret;
	}

	public static String getSpannedDebugWithInlineTags(Spanned str)
	{
		StringBuilder sb = new StringBuilder();

		// The numbers in the tags are indexes into this array, so the legend printed below uses
		// the same order.
		Object[] spans = SpannedHelper.getSpans(str);

		// loop by symbols
		for (int i = 0; i <= str.length(); i++)
		{
			// check all spans if any starts or ends on this position
			for(int j = 0; j < spans.length; j++)
			{
				int spanStart = str.getSpanStart(spans[j]);
				int spanEnd = str.getSpanEnd(spans[j]);
				int flags = str.getSpanFlags(spans[j]);
				// some span starts or ends here
				if (i == spanStart || i == spanEnd)
				{
					// open tag will go first
					if (i == spanStart)
						sb.append((flags & 0x10) != 0 ? "<+" : "<-");
					// otherwise it is a closing tag
					else
						sb.append("</");

					sb.append(j); // index of the span inside array

					// if it is also closing then add slash to end of the tag
					if (spanStart == spanEnd)
						sb.append('/');

					// closing mark shows whether the span end is inclusive
					if (i == spanEnd)
						sb.append((flags & 2) != 0 ? "+>" : "->");
					else
						sb.append(">");
				}
			}
			// insert next character
			if (i < str.length())
				sb.append(str.charAt(i));
		}
		sb.append('\n');
		for(int j = 0; j < spans.length; j++)
		{
			int flags = str.getSpanFlags(spans[j]);
			// Prints one legend line for each span, indexed as in the tags above.
			sb.append("    [" + j + "]: " + _spanInfo(spans[j], str) + '\n');
		}
		return sb.toString();
	}

	/**
	 * Uses the span's own toString, which for TEImageSpan goes back into getSpanDebug, and shows
	 * the flags in binary.
	 */
	public static String _spanInfo(Object span, Spanned str)
	{
		int flags = str.getSpanFlags(span);
		return
			((flags & 0x10) != 0 ? "+" : "-")
				+ str.getSpanStart(span) + "→" + str.getSpanEnd(span)
				+ ((flags & 2) != 0 ? "+" : "-") + ", "
				+ span
				+ ", f:" + Integer.toBinaryString(flags);
	}

}
