/*
 * Maps Android text spans to editor styling kinds and back again. Each constant records the span
 * class it stands for. matches tests a span against one constant, get and matchSpecific find the
 * constant for a span, equals compares two spans by their style values, and newInstance builds a
 * fresh span, copying values from a source span when one is given. Several constants share one
 * span class: StyleSpan serves BOLD and ITALIC, and ExtStandardAlignmentSpan serves every
 * alignment. For those constants the code checks span properties, not only the class.
 */
package com.solvelin.texteditor.styling;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.zalvotec.analytics.A;

/**
 * Declaration order matters, because matchSpecific returns the first constant that matches, so a
 * span that fits several constants resolves to the earliest one.
 */
public enum StylingType {
	BOLD(StyleSpan.class),
	ITALIC(StyleSpan.class),
	UNDERLINE(UnderlineSpan.class),
	STRIKETHROUGH(StrikethroughSpan.class),
	RELATIVE_SIZE(RelativeSizeSpan.class),
	URL(URLSpan.class),
	FOREGROUND_COLOR(ForegroundColorSpan.class),
	BACKGROUND_COLOR(BackgroundColorSpan.class),
	TYPEFACE(TypefaceSpan.class),
	IMAGE(TEImageSpan.class),
	ALIGN_RIGHT(ExtStandardAlignmentSpan.class),
	ALIGN_LEFT(ExtStandardAlignmentSpan.class),
	ALIGN_CENTER(ExtStandardAlignmentSpan.class),
	ALIGN_JUSTIFY(ExtStandardAlignmentSpan.class),
	/** Any alignment - left/right/center/justify */
	GENERIC_ALIGN(ExtStandardAlignmentSpan.class),
	;
	
	/** Class type of the span */
	protected Class<?> mSpanType;

	/**
	 * True when some constant other than GENERIC_ALIGN matches. An alignment span whose alignment
	 * fits none of the four specific constants gives false.
	 */
	public static boolean matchesAnySpecific(Object span)
	{
		return matchSpecific(span) != null;
	}

	/** Matches the span with a specific span type ,
	 * i.e. returns null instead of GENERIC_ALIGN*/
	public static StylingType matchSpecific(Object span)
	{
		StylingType r;
		// Walks the constants in declaration order and returns the first match, so a StyleSpan
		// with style BOLD_ITALIC (1|2 = 3) yields BOLD, since BOLD is checked before ITALIC.
		for(StylingType type : values()) {
			r = type;
			// GENERIC_ALIGN would accept every alignment span, so it is skipped to keep the result
			// specific.
			if(r == GENERIC_ALIGN) continue;
			if(r.matches(span)) return r;
		}
		return null;
	}

	/**
	 * Only GENERIC_ALIGN counts as non-specific, so null also returns true.
	 */
	public static boolean isSpecific(StylingType st)
	{
		return st != GENERIC_ALIGN;
	}

	/**
	 * Compares two spans by their style values, and both must be of the same span kind. Pairs of
	 * differing kinds, URLSpan pairs and nulls all give false.
	 */
	public static boolean equals(Object a, Object b)
	{
		if(a instanceof StyleSpan && b instanceof StyleSpan)
		{
			StyleSpan sa = (StyleSpan)a;
			StyleSpan sb = (StyleSpan)b;
			return sa.getStyle() == sb.getStyle();
		}
		else if(a instanceof UnderlineSpan && b instanceof UnderlineSpan)
		{
			return true; // no properties
		}
		else if(a instanceof StrikethroughSpan && b instanceof StrikethroughSpan)
		{
			return true; // no properties
		}
		else if(a instanceof RelativeSizeSpan && b instanceof RelativeSizeSpan)
		{
			RelativeSizeSpan sa = (RelativeSizeSpan)a;
			RelativeSizeSpan sb = (RelativeSizeSpan)b;
			// Sizes are compared with exact float equality, so 1.5f and 1.5000001f count as
			// different.
			return sa.getSizeChange() == sb.getSizeChange();
		}
		else if(a instanceof ForegroundColorSpan && b instanceof ForegroundColorSpan)
		{
			ForegroundColorSpan sa = (ForegroundColorSpan)a;
			ForegroundColorSpan sb = (ForegroundColorSpan)b;
			return sa.getForegroundColor() == sb.getForegroundColor();
		}
		else if(a instanceof BackgroundColorSpan && b instanceof BackgroundColorSpan)
		{
			BackgroundColorSpan sa = (BackgroundColorSpan)a;
			BackgroundColorSpan sb = (BackgroundColorSpan)b;
			return sa.getBackgroundColor() == sb.getBackgroundColor();
		}
		else if(a instanceof TypefaceSpan && b instanceof TypefaceSpan)
		{
			TypefaceSpan sa = (TypefaceSpan)a;
			TypefaceSpan sb = (TypefaceSpan)b;
			return OH.equals(sa.getFamily(), sb.getFamily());
		}
		else if(a instanceof ExtStandardAlignmentSpan && b instanceof ExtStandardAlignmentSpan)
		{
			ExtStandardAlignmentSpan sa = (ExtStandardAlignmentSpan)a;
			ExtStandardAlignmentSpan sb = (ExtStandardAlignmentSpan)b;
			return sa.getExtAlignment() == sb.getExtAlignment();
		}

		return false;
	}

	/**
	 * Stores the span class read by getSpanType and by the default branch of matches.
	 */
	StylingType(Class<?> spanType)
	{
		this.mSpanType = spanType;
	}
	
	/** Returns the exact styling type of the span, or null if none fits */
	public static StylingType get(Object span)
	{
		// TETypefaceSpan is tested by its own class, so a plain TypefaceSpan falls through every
		// branch and gets null, even though TYPEFACE.matches accepts it. A StyleSpan maps only
		// when its style is exactly BOLD or exactly ITALIC, so BOLD_ITALIC (3) gives null here
		// while matchSpecific gives BOLD.
		if(span instanceof TETypefaceSpan) return TYPEFACE;
		else if(span instanceof TEImageSpan) return IMAGE;
		else if(span instanceof StyleSpan) return ((StyleSpan)span).getStyle() == Typeface.BOLD ? BOLD : ((StyleSpan)span).getStyle() == Typeface.ITALIC ? ITALIC : null;
		else if(span instanceof UnderlineSpan) return UNDERLINE;
		else if(span instanceof StrikethroughSpan) return STRIKETHROUGH;
		else if(span instanceof RelativeSizeSpan) return RELATIVE_SIZE;
		else if(span instanceof URLSpan) return URL;
		else if(span instanceof ForegroundColorSpan) return FOREGROUND_COLOR;
		else if(span instanceof BackgroundColorSpan) return BACKGROUND_COLOR;
		else if(span instanceof ExtStandardAlignmentSpan)
		{
			ExtStandardAlignmentSpan a = (ExtStandardAlignmentSpan)span;
			// NORMAL maps to ALIGN_LEFT, OPPOSITE to ALIGN_RIGHT, and CENTER and JUSTIFY to their
			// namesakes. Any other value gives null, and GENERIC_ALIGN is never returned.
			return a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL ? ALIGN_LEFT : a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE ? ALIGN_RIGHT : a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER ? ALIGN_CENTER : a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY ? ALIGN_JUSTIFY : null;
		}

		return null;
	}
	
	/** Returns class type of the span */
	public Class<?> getSpanType()
	{
		return mSpanType;
	}
	
	/**
	 * Tests whether a span is of this constant's kind. Null never matches, because instanceof and
	 * isInstance both reject it.
	 */
	public boolean matches(Object span)
	{
		switch(this) {
		case BOLD:
		case ITALIC:
		{
			if(span instanceof StyleSpan)
			{
				StyleSpan s = (StyleSpan)span;
				int st = this == BOLD ? Typeface.BOLD : Typeface.ITALIC;
				// This is a bit test, not an equality test: BOLD_ITALIC (3) & BOLD (1) is 1, so
				// BOLD and ITALIC both match a BOLD_ITALIC span.
				return (s.getStyle() & st) != 0;
			}
			else return false;
		}
		case ALIGN_LEFT:
		case ALIGN_CENTER:
		case ALIGN_JUSTIFY:
		case ALIGN_RIGHT:
		case GENERIC_ALIGN: {
			if(span instanceof ExtStandardAlignmentSpan) {
				// GENERIC_ALIGN accepts any alignment value, so it needs no property check.
				if(this == GENERIC_ALIGN) return true;

				ExtStandardAlignmentSpan a = (ExtStandardAlignmentSpan) span;
				if(this == ALIGN_LEFT) return a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL;
				else if(this == ALIGN_CENTER) return a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER;
				else if(this == ALIGN_RIGHT) return a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE;
				else if(this == ALIGN_JUSTIFY) return a.getExtAlignment() == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY;
			}
			return false;
		}
		default:
		{
			// A plain class test, so subclasses of mSpanType match too.
			return mSpanType.isInstance(span);
		}
		}
	}
	
	/**
	 * Builds a span with no source, so every value comes from the defaults. IMAGE throws, and
	 * GENERIC_ALIGN fails because both need a source.
	 */
	public Object newInstance()
	{
		return newInstance(null);
	}

	public Object newInstance(Object sourceSpan)
	{
		switch(this) {
		case BOLD:
		{
			return new StyleSpan(Typeface.BOLD);
		}
		case ITALIC:
		{
			return new StyleSpan(Typeface.ITALIC);
		}
		case UNDERLINE:
		{
			return new UnderlineSpan();
		}
		case STRIKETHROUGH:
		{
			return new StrikethroughSpan();
		}
		case RELATIVE_SIZE:
		{
			float s = 1;
			if(sourceSpan instanceof RelativeSizeSpan)
			{
				RelativeSizeSpan source = (RelativeSizeSpan)sourceSpan;
				s = source.getSizeChange();
			}
			return new RelativeSizeSpan(s);
		}
		case URL:
		{
			String s = "http://";
			if(sourceSpan instanceof URLSpan)
			{
				URLSpan source = (URLSpan)sourceSpan;
				s = source.getURL();
			}
			return new URLSpan(s);
		}
		case FOREGROUND_COLOR:
		{
			int c = Color.BLACK;
			if(sourceSpan instanceof ForegroundColorSpan)
			{
				ForegroundColorSpan source = (ForegroundColorSpan)sourceSpan;
				c = source.getForegroundColor();
			}
			return new ForegroundColorSpan(c);
		}
		case BACKGROUND_COLOR:
		{
			int c = Color.BLACK;
			if(sourceSpan instanceof BackgroundColorSpan)
			{
				BackgroundColorSpan source = (BackgroundColorSpan)sourceSpan;
				c = source.getBackgroundColor();
			}
			return new BackgroundColorSpan(c);
		}
		case TYPEFACE:
		{
			String fontFamily = TEApplication.DEFAULT_FONT_FAMILY;
			if(sourceSpan instanceof TypefaceSpan)
			{
				TypefaceSpan source = (TypefaceSpan)sourceSpan;
				fontFamily = source.getFamily();
				// A null or empty family from the source is replaced by the default. The error is
				// passed to A.sendNonFatalException instead of being thrown, so creation still
				// succeeds.
				if(fontFamily == null || fontFamily.length() == 0) {
					Error e = new Error("Invalid fontFamily=" + fontFamily + " for sourceSpan=" + sourceSpan + ", used default");
					A.sendNonFatalException(e);
					fontFamily = TEApplication.DEFAULT_FONT_FAMILY;
				}
			}

			// Reached only when DEFAULT_FONT_FAMILY itself is null or empty, in which case an
			// Error is thrown.
			if(fontFamily == null || fontFamily.length() == 0) {
				throw new Error("Invalid fontFamily=" + fontFamily + "; sourceSpan=" + sourceSpan + ", could not use DEFAULT_FONT_FAMILY='" + TEApplication.DEFAULT_FONT_FAMILY + "'");
			}

			return new TETypefaceSpan(fontFamily);
		}
		case IMAGE:
		{
			// Image spans have no default. A TEImageSpan source with a non-empty source string is
			// required, otherwise an Error is thrown.
			String src = sourceSpan instanceof TEImageSpan ? ((TEImageSpan) sourceSpan).getSource() : null;
			if(src == null || src.length() == 0) {
				throw new Error("Invalid source=" + src + "; sourceSpan=" + sourceSpan);
			}
			return TEImageSpan.getNewTEImageSpan(src);
		}
		case ALIGN_RIGHT:
		{
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE);
		}
		case ALIGN_LEFT:
		{
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL);
		}
		case ALIGN_CENTER:
		{
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER);
		}
		case ALIGN_JUSTIFY:
		{
			return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY);
		}
		case GENERIC_ALIGN: {
			// Requires an AlignmentSpan.Standard source. Any other object throws
			// ClassCastException, and null throws NullPointerException. CENTER and OPPOSITE map
			// directly, and everything else, including NORMAL, becomes ALIGN_NORMAL, so
			// ALIGN_JUSTIFY is never produced here.
			Layout.Alignment a = ((AlignmentSpan.Standard) sourceSpan).getAlignment();
			if (a == Layout.Alignment.ALIGN_CENTER)
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER);
			else if (a == Layout.Alignment.ALIGN_OPPOSITE)
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE);
			else
				return new ExtStandardAlignmentSpan(ExtStandardAlignmentSpan.ExtAlignment.ALIGN_NORMAL);
		}
		default:
			// Every current constant has its own case, so this is reached only if a constant is
			// added without one.
			throw new RuntimeException("Cannot create new instance of span type '" + this + "'");
		}
	}
}
