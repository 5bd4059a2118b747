/*
 * Marks search matches with a translucent yellow background (alpha 0x44), as a NoCopySpan.
 */
package com.solvelin.texteditor.spans;

import android.text.NoCopySpan;
import android.text.style.BackgroundColorSpan;

public class TESearchSpan extends BackgroundColorSpan implements NoCopySpan
{
	public TESearchSpan()
	{
		super(0x44FFFF00);
	}
}
