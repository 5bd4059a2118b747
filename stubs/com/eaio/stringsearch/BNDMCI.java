package com.eaio.stringsearch;

/** Stand-in (see StringSearch): search that ignores case, comparing char by char. */
public class BNDMCI extends StringSearch {

	@Override
	public Object processString(String pattern) {
		// The library builds a bit-mask table here; this stub returns the case-folded pattern
		// chars.
		char[] p = pattern.toCharArray();
		for (int i = 0; i < p.length; i++)
			p[i] = fold(p[i]);
		return p;
	}

	@Override
	public int searchString(String text, int start, int end, String pattern, Object processed) {
		char[] p = (char[]) processed;
		for (int i = Math.max(start, 0), last = Math.min(end, text.length()) - p.length; i <= last; i++) {
			int j = 0;
			while (j < p.length && fold(text.charAt(i + j)) == p[j])
				j++;
			if (j == p.length)
				return i;
		}
		return -1;
	}

	private static char fold(char c) {
		return Character.toLowerCase(Character.toUpperCase(c));
	}
}
