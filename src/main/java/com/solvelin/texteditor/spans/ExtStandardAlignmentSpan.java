/*
 * Extends the platform's standard alignment span with a justify value that the platform alignment
 * enum lacks. Drawing uses the mapped platform alignment, and the extended value is kept for
 * reading back. Parcel data holds the base alignment first and then the enum name, and reading
 * follows the same order.
 */
package com.solvelin.texteditor.spans;

import android.os.Parcel;
import android.text.Layout;
import android.text.style.AlignmentSpan;

public class ExtStandardAlignmentSpan extends AlignmentSpan.Standard
{
	ExtAlignment extAlignment;

	public enum ExtAlignment
	{
		ALIGN_NORMAL,
		ALIGN_OPPOSITE,
		ALIGN_CENTER,
		ALIGN_JUSTIFY,
	}

	public ExtStandardAlignmentSpan(ExtAlignment extAlignment)
	{
		super(getAlignment(extAlignment));
		this.extAlignment = extAlignment;
	}

	public ExtAlignment getExtAlignment()
	{
		return extAlignment;
	}

	public static Layout.Alignment getAlignment(ExtAlignment alignment)
	{
		if(alignment == ExtAlignment.ALIGN_NORMAL)
			return Layout.Alignment.ALIGN_NORMAL;
		else if(alignment == ExtAlignment.ALIGN_OPPOSITE)
			return Layout.Alignment.ALIGN_OPPOSITE;
		else if(alignment == ExtAlignment.ALIGN_CENTER)
			return Layout.Alignment.ALIGN_CENTER;
		if(alignment == ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY)
		{
			// just workaround, will draw left, but at least will not crash or lose data
			return Layout.Alignment.ALIGN_NORMAL;
		}
		// This is reached only when the argument is null, because each of the four enum values
		// returns earlier.
		return null;
	}

	public ExtStandardAlignmentSpan(Parcel p)
	{
		super(p);
		// valueOf throws if the string read here is not one of the enum names.
		extAlignment = ExtAlignment.valueOf(p.readString());
	}

	@Override public void writeToParcel(Parcel p, int i)
	{
		super.writeToParcel(p, i);
		p.writeString(extAlignment.name());
	}
}
