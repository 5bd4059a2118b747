/*
 * Image span for editor text that keeps a source string and usually wraps its drawable in
 * AnyDrawable, whose tag can carry the image Uri. The factories either load a bitmap through
 * HtmlImageLoader and fit it into size limits, or make a gray placeholder to be filled in later.
 * Parceling keeps only the source and the bounds size. Reading recreates the span from a new
 * AnyDrawable of that size, so the picture itself has to be loaded again.
 */
package com.solvelin.texteditor.spans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.texteditor.activities.editor.HtmlImageLoader;
import com.zalvotec.debug.DIM;

public class TEImageSpan extends ImageSpan implements Parcelable
{
	/**
	 * U+FFFC is the object replacement character, the usual text placed under an image span.
	 */
	public static String SPANNED_OBJ_CHAR = "\ufffc";
	/**
	 * Exclusive at both ends, so text typed right next to the image does not join the span.
	 */
	public static int SPAN_FLAGS = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

	public String src;

	public TEImageSpan(Bitmap b) { super(b); }
	public TEImageSpan(Bitmap b, int verticalAlignment) { super(b, verticalAlignment); }

	public TEImageSpan(Context context, Bitmap bitmap) { super(context, bitmap); }
	public TEImageSpan(Context context, Bitmap bitmap, int verticalAlignment) { super(context, bitmap, verticalAlignment); }

	public TEImageSpan(Drawable b) { super(b); }
	public TEImageSpan(Drawable b, int verticalAlignment) { super(b, verticalAlignment); }
	public TEImageSpan(Drawable b, String source) { super(b, source); }
	public TEImageSpan(Drawable b, String source, int verticalAlignment) { super(b, source, verticalAlignment); }

	public TEImageSpan(Context context, Uri uri)
	{
		super(context, uri);
		// This overload always throws after the superclass has built the span; the overload that
		// takes a vertical alignment does not throw.
		throw new Error("this will create BitmapDrawable which cannot be resized");
	}
	public TEImageSpan(Context context, Uri uri, int verticalAlignment) { super(context, uri, verticalAlignment); }

	public TEImageSpan(Context context, int resourceId) { super(context, resourceId); }
	public TEImageSpan(Context context, int resourceId, int verticalAlignment) { super(context, resourceId, verticalAlignment); }

	public Uri getDrawableUri()
	{
		Drawable d = getDrawable();
		// The Uri stored in the wrapper's tag comes first; otherwise the source string is parsed.
		if(d instanceof AnyDrawable && ((AnyDrawable) d).tag instanceof Uri)
			return (Uri) ((AnyDrawable) d).tag;

		String s = getSource();
		if (s != null)
			return Uri.parse(s);

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getSource());
		// The bounds size is written after the source, in the same order that createFromParcel
		// reads it.
		Rect r = getDrawable().getBounds();
		dest.writeInt(r.width());
		dest.writeInt(r.height());
	}

	public static final Creator<TEImageSpan> CREATOR = new Creator<TEImageSpan>()
	{
		@Override
		public TEImageSpan createFromParcel(Parcel source)
		{
			String s = source.readString();
			int w = source.readInt();
			int h = source.readInt();

			return new TEImageSpan(HtmlImageLoader.getNewAnyDrawable(w, h), s);
		}
		@Override
		public TEImageSpan[] newArray(int size) { return new TEImageSpan[size]; }
	};

	public Uri getImageSpanUri()
	{
		Drawable d = getDrawable();
		if(d instanceof AnyDrawable)
		{
			// Prefers a non-null tag on the wrapper and falls back to parsing the source.
			Uri ret = (Uri)((AnyDrawable) d).tag;
			if(ret != null)
				return ret;
		}

		String s = getSource();
		if(s != null)
			return Uri.parse(s);

		return null;
	}

	/**
	 * Returns the wrapper when there is one; getActualDrawable gives the image inside it.
	 */
	@Override @Deprecated
	public Drawable getDrawable() { return super.getDrawable(); }

	public Drawable getActualDrawable()
	{
		Drawable d = super.getDrawable();
		if(d instanceof AnyDrawable)
			return ((AnyDrawable) d).getDrawable();
		return d;
	}

	@Override public String toString() { return SD.getSpanDebug(this); }

	public static TEImageSpan getNewTEImageSpan(String imageUri)
	{
		return getNewTEImageSpan(imageUri, false, null);
	}

	public static TEImageSpan getNewTEImageSpan(String imageUri, boolean loadImage, Context context)
	{
		Drawable d = null;
		// Loading needs a context; the placeholder path does not, which is why the one-argument
		// overload passes null.
		if(loadImage)
			d = HtmlImageLoader.getBitmapDrawable(context, Uri.parse(imageUri));
		else
		{
			// gray placeholder until the image is loaded
			ColorDrawable cd = new ColorDrawable(Color.GRAY);
			// The placeholder is a square of DIM.px(12) on each side.
			int size = DIM.px(12);
			cd.setBounds(0, 0, size, size);
			d = new AnyDrawable(cd);
		}

		TEImageSpan span = new TEImageSpan(d, imageUri);

		return span;
	}

	public static TEImageSpan getNewTEImageSpan(Context ctx,
		Uri uri, Rect size, int maxImageWidth, int maxImageHeight)
	{
		Drawable d = HtmlImageLoader.getBitmapDrawable(ctx, uri);

		AnyDrawable ad = new AnyDrawable(d);
		ad.setDrawable(d);
		// without explicit bounds, fit the intrinsic size into the maximum dimensions
		if(size == null)
		{
			int intrinsicWidth = d.getIntrinsicWidth();
			int intrinsicHeight = d.getIntrinsicHeight();
			int imageWidth = intrinsicWidth;
			int imageHeight = intrinsicHeight;
			// A zero or negative limit means no limit. For example, 800x600 with limits 400x200
			// becomes 400x300 here, then 266x200 in the next step, using integer division.
			if(maxImageWidth > 0 && intrinsicWidth > maxImageWidth)
			{
				imageHeight = maxImageWidth * intrinsicHeight / intrinsicWidth;
				imageWidth = maxImageWidth;
			}
			if(maxImageHeight > 0 && imageHeight > maxImageHeight)
			{
				// Width is recomputed from the intrinsic size, not the already reduced one, so the
				// aspect ratio is kept.
				imageWidth = intrinsicWidth * maxImageHeight / intrinsicHeight;
				imageHeight = maxImageHeight;
			}
			size = new Rect(0, 0, imageWidth, imageHeight);
		}

		ad.setBounds(size);
		// The tag lets getDrawableUri and getImageSpanUri return the Uri without parsing the
		// source.
		ad.tag = uri;
		// The source string is what survives a parcel round trip.
		return new TEImageSpan(ad, uri.toString());
	}
}
