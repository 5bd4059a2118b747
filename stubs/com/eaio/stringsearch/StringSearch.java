package com.eaio.stringsearch;

/**
 * Stand-in for the com.eaio.stringsearch library (not served here): a plain searcher base.
 * processString prepares a pattern once; searchString finds it in text[start, end).
 */
public abstract class StringSearch {

	public abstract Object processString(String pattern);

	/** @return the index of the first occurrence that lies wholly inside [start, end), or -1 */
	public abstract int searchString(String text, int start, int end, String pattern, Object processed);
}
