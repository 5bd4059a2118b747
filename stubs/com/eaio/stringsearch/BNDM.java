package com.eaio.stringsearch;

/** Stand-in (see StringSearch): exact, case-sensitive search. */
public class BNDM extends StringSearch {

	@Override
	public Object processString(String pattern) {
		// The library builds a bit-mask table here; this stub returns the pattern unchanged.
		return pattern;
	}

	@Override
	public int searchString(String text, int start, int end, String pattern, Object processed) {
		int i = text.indexOf(pattern, Math.max(start, 0));
		return i != -1 && i + pattern.length() <= Math.min(end, text.length()) ? i : -1;
	}
}
