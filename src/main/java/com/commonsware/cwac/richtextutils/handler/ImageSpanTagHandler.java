/*
 * Converts between img tags and TEImageSpan objects, in both directions. When reading, the src,
 * the loadImages flag and the stored context go to the span factory. Width and height are read as
 * dp and applied to the drawable in pixels. When writing, the drawable's pixel bounds are
 * converted back to dp for the attributes.
 */
package com.commonsware.cwac.richtextutils.handler;

import android.content.Context;
import android.graphics.Rect;

import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.commonsware.cwac.richtextutils.SpanTagHandler;
import com.zalvotec.debug.DIM;

import org.xml.sax.Attributes;

public class ImageSpanTagHandler extends SpanTagHandler<TEImageSpan> {

	private static final String src = "src";
	private static final String width = "width";
	private static final String height = "height";
	public static final String img = "img";
	boolean loadImages;
	Context _context;
	
	public ImageSpanTagHandler(Context context,boolean loadImages){
		_context = context;
		this.loadImages = loadImages;
	}

	@Override
	public Class getSupportedCharacterStyle() {
		return TEImageSpan.class;
	}

	@Override
	public String findContextForTag(String tag, Attributes attributes) {
		return (img.equals(tag)) ? tag : null;
	}

	@Override
	public TEImageSpan buildSpanForTag(String tag, Attributes attributes, String context) {
		String srcAttr = attributes.getValue(src);
		// The span is obtained from the factory rather than constructed here.
		TEImageSpan span = TEImageSpan.getNewTEImageSpan(srcAttr, loadImages,_context);
		// Keeping the raw attribute on the span lets getStartTagForSpan write the same src back
		// out.
		span.src = srcAttr;
		try {
			String w = attributes.getValue(width);
			String h = attributes.getValue(height);
			// Bounds change only when both sizes are present; otherwise the drawable keeps
			// whatever bounds the factory gave it.
			if(w != null && h != null){
				int wi = Integer.parseInt(w);
				int hi = Integer.parseInt(h);
				int wp = DIM.pxFromDp(TEApplication.getApp(), wi);
				int hp = DIM.pxFromDp(TEApplication.getApp(), hi);
				span.getDrawable().setBounds(0, 0, wp, hp);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return span;
	}

	@Override
	public String getStartTagForSpan(TEImageSpan span) {
		String srcAttr = span.src;
		// When the src field is null, the span's own source is used instead.
		if(srcAttr == null){
			srcAttr = span.getSource();
		}
		Rect bounds = span.getDrawable().getBounds();
		int wp = bounds.width();
		int hp = bounds.height();
		// Rounding keeps the attributes whole numbers, so Integer.parseInt in buildSpanForTag can
		// read them back.
		long wi = Math.round(DIM.dpFromPx(TEApplication.getApp(), wp));
		long hi = Math.round(DIM.dpFromPx(TEApplication.getApp(), hp));
		return "<" + img + " " + src + "=\"" + srcAttr + "\" " + width + "=\"" + wi + "\" " + height + "=\"" + hi + "\">";
	}

	@Override
	public String getEndTagForSpan(TEImageSpan span) {
		return "</" + img + ">";
	}
}
