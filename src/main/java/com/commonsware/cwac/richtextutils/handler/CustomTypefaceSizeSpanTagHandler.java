/*
 * Converts between HTML span tags that carry a font-family style and TETypefaceSpan objects, in
 * both directions. The family string found while reading a tag is passed back as the context to
 * buildSpanForTag, which wraps it in a new span; writing reverses this from the span's family.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.text.style.TypefaceSpan;

import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.commonsware.cwac.richtextutils.SpanTagHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class CustomTypefaceSizeSpanTagHandler extends SpanTagHandler<TypefaceSpan> {

  static final Pattern CUSTOMFONTFAMILY_PATTERN=Pattern
      .compile("font-family:(.+);");

  @Override
  public Class getSupportedCharacterStyle() {
    return (TETypefaceSpan.class);
  }

  @Override
  public String findContextForTag(String tag, Attributes attributes) {
    // Only span tags are considered; any other tag, a missing style, or a style without a
    // font-family yields null.
    if ("span".equals(tag)) {
      String rawValue=attributes.getValue("style");

      if (rawValue == null) {
        return (null);
      }

      Matcher m=CUSTOMFONTFAMILY_PATTERN.matcher(rawValue);

      // The greedy group runs from after "font-family:" up to the last semicolon found in the
      // style value.
      if (m.find()) {
        return (m.group(1));
      }
    }

    return (null);
  }

  @Override
  public TypefaceSpan buildSpanForTag(String tag, Attributes attributes,
                                      String context) {
    return (new TETypefaceSpan(context));
  }



  @Override
  public String getStartTagForSpan(TypefaceSpan span) {
    // The family is inserted into the style attribute exactly as the span reports it.
    return String.format("<span style=\"font-family:%s;\">",span.getFamily());
  }

  @Override
  public String getEndTagForSpan(TypefaceSpan span) {
    return "</span>";
  }
}
