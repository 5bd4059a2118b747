/*
 * Marks text with a style and a foreground color. As a NoCopySpan, it is left out when the Spanned
 * text is copied.
 */
package com.calvimex.codeeditor.syntax;

import android.os.Parcel;
import android.text.NoCopySpan;
import android.text.TextPaint;
import android.text.style.StyleSpan;

public class SyntaxHighlightingSpan extends StyleSpan implements NoCopySpan
{
	private final int mColor;

	public SyntaxHighlightingSpan(int style, int color)
	{
		super(style);
		mColor = color;
	}

	public SyntaxHighlightingSpan(Parcel src)
	{
		super(src.readInt());
		mColor = src.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order, style first and then color, must match the read order in the Parcel
		// constructor.
		dest.writeInt(getStyle());
		dest.writeInt(mColor);
	}

	public int getForegroundColor()
	{
		return mColor;
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		// Applies the base style first, then overrides the paint color.
		ds.setColor(mColor);
	}
}
