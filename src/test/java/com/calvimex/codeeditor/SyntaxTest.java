/*
 * Checks, for many extensions, that the two syntax lookups in CEApplication agree on the syntax
 * class, and that each syntax's combined regex has exactly patternsCount capture groups.
 */
package com.calvimex.codeeditor;

import static org.junit.Assert.*;

import com.calvimex.codeeditor.syntax.filetype.Syntax;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SyntaxTest {

	@Test
	public void bothLookupsAgreeAndEveryPatternHasOneGroupPerRule() {
		// The list mixes C++ aliases, upper-case variants, the unmatched "txt" and null, so the
		// lookups' fallback paths are covered as well.
		String[] exts = {"php", "json", "java", "html", "css", "js", "py", "cpp", "cc", "cxx", "C", "c++", "h", "hpp", "hxx", "hh", "H", "h++", "txt", "c", "PY", null};
		for (String ext : exts) {
			Syntax syntax = CEApplication.getNewSyntax(RuntimeEnvironment.getApplication(), ext);
			CEApplication.SyntaxData data = CEApplication.getNewSyntaxData(ext);
			assertTrue(ext, CEApplication.syntaxDataList.contains(data));
			Syntax fromData = CEApplication.getNewSyntax(RuntimeEnvironment.getApplication(), data.extension);
			// Classes are compared null-safely because some extensions give no Syntax at all.
			assertEquals(ext, syntax == null ? null : syntax.getClass(), fromData == null ? null : fromData.getClass());
			// groupCount on a matcher over empty input counts the pattern's capture groups without
			// matching anything.
			if (syntax != null)
				assertEquals(ext, syntax.patternsCount, Pattern.compile(syntax.pattern).matcher("").groupCount());
		}
		assertNull(CEApplication.getNewSyntax(RuntimeEnvironment.getApplication(), "txt"));
		// "h" must resolve to the very same CPlusPlusSyntaxData instance, not an equal copy.
		assertSame(CEApplication.CPlusPlusSyntaxData, CEApplication.getNewSyntaxData("h"));
	}
}
