/*
 * Checks that BNDMCI matches regardless of case, and only where the match lies wholly inside the
 * range; case-sensitive BNDM finds nothing.
 */
package com.eaio.stringsearch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringSearchTest {

	@Test
	public void bndmciFindsIgnoringCaseOnlyWhollyInsideTheRange() {
		String text = "say hELLO hello";
		StringSearch ci = new BNDMCI();
		Object p = ci.processString("Hello");
		assertEquals(4, ci.searchString(text, 0, text.length(), "Hello", p));
		assertEquals(10, ci.searchString(text, 5, text.length(), "Hello", p));
		// Ending one short cuts the last "hello" (10-15), so there is no match.
		assertEquals(-1, ci.searchString(text, 5, text.length() - 1, "Hello", p));
		StringSearch cs = new BNDM();
		assertEquals(-1, cs.searchString(text, 0, text.length(), "Hello", cs.processString("Hello")));
	}
}
