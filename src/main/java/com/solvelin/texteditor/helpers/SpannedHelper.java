/*
 * Static helpers for Android spanned text: fetching spans over a whole text, replacing every
 * occurrence of a substring inside an Editable, and converting between spans and XHTML with the
 * cwac rich-text generators, with TextShare's platform HTML parser as the fallback when XHTML
 * parsing fails.
 */
package com.solvelin.texteditor.helpers;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;

import com.solvelin.appsupport.helper.AH;
import com.commonsware.cwac.richtextutils.SpannableStringGenerator;
import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.Objects;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SpannedHelper{

	/**
	 * Queries the whole range from 0 to length, so spans of the given type anywhere in the text
	 * are returned.
	 */
	public static<T> T[] getSpans(Spanned spanned, Class<T> aClass){
		return spanned.getSpans(0, spanned.length(), aClass);
	}

	public static Object[] getSpans(Spanned spanned){
		return spanned.getSpans(0, spanned.length(), Object.class);
	}


	/**
	 * Matches are found in an immutable String snapshot and applied to the live Editable, each
	 * shifted by pos, the total length change of earlier replacements; for example in "a-b-c"
	 * replacing "-" with "--", the match at 1 is replaced and pos becomes 1, so the snapshot match
	 * at 3 is replaced at 4.
	 */
	public static void replace(Editable string, CharSequence sequence1, CharSequence sequence2){
		Objects.requireNonNull(sequence1);
		Objects.requireNonNull(sequence2);

		String tcs = string.toString();
		String tcs1 = sequence1.toString();
		String tcs2 = sequence2.toString();


		int index = tcs.indexOf(tcs1);
		if(index >= 0){  // indexOf() == -1 is same as not found
			int s1l = tcs1.length();
			int s1l2 = Math.max(s1l, 1);  // if the string to find is empty, incr at least by 1
			int l = tcs.length();
			// The int sum wraps negative when the result would exceed Integer.MAX_VALUE, and that
			// case throws before the Editable is changed.
			if((l - s1l + tcs2.length()) < 0)  // prevent OutOfMemoryError + negative nr
				throw new OutOfMemoryError();
			int pos = 0;

			do{
				string.replace(pos + index, pos + index + s1l, tcs2);
				pos += tcs2.length() - s1l;
				// With an empty search string, indexOf clamps a start past the end back to l and
				// would keep returning l, so the loop has to stop once the end is reached.
				if(index < l){
					index = tcs.indexOf(tcs1, index + s1l2);
				}else{
					break;
				}
			}while(index > 0);
		}
	}

	/**
	 * wraps the xhtml body in a document with a minimum height style for divs
	 * @param context
	 * @param spanned
	 * @return
	 */
	public static String toXhtmlDocument(Context context, Spanned spanned){
		String body = toXhtml(context, spanned);
		String style = "div{min-height:1em;}";
		StringBuilder html = new StringBuilder();
		html.append("<html>");
		html.append("<style>").append(style).append("</style>");
		html.append("<body>");
		html.append(body);
		html.append("</body>");
		html.append("</html>");
		return html.toString();
	}

	public static String toXhtml(Context context, Spanned spanned){
		SpannedXhtmlGenerator xhtmlGenerator = new SpannedXhtmlGenerator(context);
		String xhtml = xhtmlGenerator.toXhtml(spanned);
		return xhtml;
	}


	public static Spanned fromXhtml(Context context, String xhtml){
		return fromXhtml(context, xhtml, true);
	}
	public static Spanned fromXhtml(Context context, String xhtml, boolean disablePerformantOperations){
		try{
			return new SpannableStringGenerator(context, disablePerformantOperations).fromXhtml(xhtml);
		}catch(ParserConfigurationException | SAXException | SpannableStringGenerator.ParseError e){
			// The root cause is reported with the input shortened by AH.shrink, its message is
			// shown to the user, and the platform parser's result is returned in place of the
			// XHTML one.
			Throwable error = AH.getRootError(e);
			String m = "parsing fail xhtml=" + AH.shrink(xhtml, 1000);
			A.sendNonFatalException(new Error(m, error));
			D.e("ERR: " + m);
			e.printStackTrace();
			AH.showMessage(context, error.getMessage());
			D.w("using native parser");
			return TextShare.fromHtmlNative(context, xhtml);
		}catch(IOException e){
			throw new RuntimeException(e);
		}
	}
}
