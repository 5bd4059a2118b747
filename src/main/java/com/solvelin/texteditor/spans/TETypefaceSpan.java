package com.solvelin.texteditor.spans;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.solvelin.texteditor.helpers.TypefaceFactory;

/**
 * The editor's font span. The family is a name from the app font list (device, asset or user
 * font), so it is drawn with the typeface TypefaceFactory gives for it.
 */
public class TETypefaceSpan extends TypefaceSpan
{
	private Typeface typeface;

	public TETypefaceSpan(String family)
	{
		super(family);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		apply(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		apply(paint);
	}

	private void apply(Paint paint)
	{
		// Looked up once: an unknown font is reported on every lookup.
		if(typeface == null)
			typeface = TypefaceFactory.Default.createFromAssetOrDefault(getFamily());

		// Keeps bold and italic of the text, faked where the font has no such face.
		Typeface old = paint.getTypeface();
		int style = old == null ? Typeface.NORMAL : old.getStyle();
		Typeface styled = Typeface.create(typeface, style);
		int fake = style & ~styled.getStyle();
		if((fake & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if((fake & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(styled);
	}
}
