/*
 * Tests the code editor tab through its editor activity. Each test writes a file into a temporary
 * folder and opens it from the main activity, or starts a new document. The test then types, taps
 * strip items or runs menu items, and checks the text, the cursor and the SyntaxHighlightingSpan
 * colours. Colours appear only after highlighting work finishes, so highlighted polls with waitFor
 * instead of reading them at once. The field ed always holds the most recently opened editor, and
 * the strip and menu helpers read from it.
 */
package com.calvimex.codeeditor;

import static com.solvelin.texteditor.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import com.calvimex.codeeditor.syntax.SyntaxHighlightingSpan;
import com.calvimex.codeeditor.syntax.filetype.JavaSyntax;
import com.calvimex.codeeditor.syntax.filetype.PythonSyntax;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.zalvotec.debug.DIM;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Syntax highlighting, syntax menu, suggestion strips, go to line, documentation, line numbers. */
@RunWith(RobolectricTestRunner.class)
public class CodeEditorTest {
	/**
	 * A fresh folder per test holds the files that open() writes.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CEMainActivity main;
	/**
	 * Replaced by every open and newDocument call, so the helpers always act on the latest editor.
	 */
	CEEditorActivity ed;

	/**
	 * Each test starts from a freshly launched app rooted at the temporary folder.
	 */
	@Before public void start() { main = startApp(tmp.getRoot()); }

	/**
	 * Writes the text as UTF-8 under the given name, then opens it by the URI that Docs.uri gives
	 * for that name. Returns the new tab as a CEApplicationTab.
	 */
	CEApplicationTab open(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes("UTF-8"));
		ed = openDocument(main, Docs.uri(name));
		return (CEApplicationTab) ed.tab;
	}

	/**
	 * Checks first, then sleeps 5 ms of real time and idles the main looper before the next check.
	 * Work off the main thread can progress, and what it posts then runs. The wait fails after 10
	 * seconds.
	 */
	static void waitFor(BooleanSupplier c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(5); } catch (InterruptedException e) { }
			idle();
		}
	}

	/** Colour of the highlight span exactly over (the first) s; 0 = none. */
	static int colour(CEApplicationTab tab, String s) { return colour(tab, s, tab.editor.getText().toString().indexOf(s)); }

	/**
	 * Counts only a span that starts and ends exactly on the given range; a span that covers more
	 * or less does not match. In "<div>a div</div>" the call at 12 looks at the closing tag's
	 * "div".
	 */
	static int colour(CEApplicationTab tab, String s, int at) {
		for (SyntaxHighlightingSpan sp : tab.editor.getText().getSpans(at, at + s.length(), SyntaxHighlightingSpan.class))
			if (tab.editor.getText().getSpanStart(sp) == at && tab.editor.getText().getSpanEnd(sp) == at + s.length())
				return sp.getForegroundColor();
		return 0;
	}

	/**
	 * Waits only until some colour is present, then returns it. A wrong colour therefore fails the
	 * assertion at once, while a missing one times out.
	 */
	static int highlighted(CEApplicationTab tab, String s) {
		waitFor(() -> colour(tab, s) != 0);
		return colour(tab, s);
	}

	/**
	 * Counts every highlight span in the whole text; zero means nothing is coloured.
	 */
	static int spanCount(CEApplicationTab tab) {
		return tab.editor.getText().getSpans(0, tab.editor.length(), SyntaxHighlightingSpan.class).length;
	}

	/**
	 * Looks the strip up in the current tab's content view by id.
	 */
	ListView<TextView> strip(int id) { return ed.tab.contentView.findViewById(id); }

	String first(int id) { return strip(id).getItemAt(0).getText().toString(); }

	/**
	 * Compares labels exactly, in strip order. A missing label fails with its name in the message.
	 */
	TextView item(int id, String label) {
		ListView<TextView> l = strip(id);
		for (int i = 0; i < l.getItemsCount(); i++)
			if (l.getItemAt(i).getText().toString().equals(label)) return l.getItemAt(i);
		throw new AssertionError("no " + label);
	}

	SubMenu syntaxMenu() { return ed.optionsMenu.findItem(R.id.syntaxMenuItem).getSubMenu(); }

	/**
	 * Performs every submenu item whose title equals the label exactly, such as "PYTHON". An
	 * unknown label does nothing, and idling then lets the re-highlight start.
	 */
	void pickSyntax(String label) {
		SubMenu m = syntaxMenu();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals(label)) ((MenuBuilder) m).performItemAction(m.getItem(i), 0);
		idle();
	}

	/**
	 * Joins the titles of all checked items. An empty result means none is checked, and "None"
	 * means only that item is.
	 */
	String checkedSyntax() {
		String r = "";
		for (int i = 0; i < syntaxMenu().size(); i++)
			if (syntaxMenu().getItem(i).isChecked()) r += syntaxMenu().getItem(i).getTitle();
		return r;
	}

	/**
	 * Takes the next activity the editor started, which must be an ACTION_VIEW. A test that
	 * started nothing fails here.
	 */
	String nextUrl() {
		Intent i = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	/**
	 * Keywords, strings and comments get their colours, but the type name String does not. A word
	 * typed later is coloured too, so highlighting follows edits. Plain text gets no syntax and no
	 * spans.
	 */
	@Test
	public void highlightsJavaAndPythonFilesAndKeepsColouringEdits() throws Exception {
		CEApplicationTab tab = open("A.java", "class A {\n    String s = \"x\"; // note\n}");
		assertTrue(tab.syntaxHighlightingThread.syntax instanceof JavaSyntax);
		assertEquals(0xff000080, highlighted(tab, "class"));
		assertEquals(0xff008000, colour(tab, "\"x\""));
		assertEquals(0xff808080, colour(tab, "// note"));
		assertEquals(0, colour(tab, "String"));
		// Puts the cursor at the end, so the typed line follows the closing brace.
		tab.editor.setSelection(tab.editor.length());
		type(tab, "\nreturn");
		assertEquals(0xff000080, highlighted(tab, "return"));

		tab = open("b.py", "def f():\n    return None # c");
		assertTrue(tab.syntaxHighlightingThread.syntax instanceof PythonSyntax);
		assertEquals(0xff000080, highlighted(tab, "def"));
		assertEquals(0xff808080, colour(tab, "# c"));

		tab = open("c.txt", "class A // note");
		assertSame(CEApplication.NoneSyntaxData, tab.syntaxHighlightingThread.syntaxData);
		assertNull(tab.syntaxHighlightingThread.syntax);
		assertEquals(0, spanCount(tab));
	}

	/**
	 * The night qualifier selects the dark theme, whose keyword and string colours differ from the
	 * light ones asserted above.
	 */
	@Test @Config(qualifiers = "night")
	public void darkThemeHighlightsWithTheDarkPalette() throws Exception {
		CEApplicationTab tab = open("A.java", "class A { String s = \"x\"; }");
		assertEquals(0xff516ea6, highlighted(tab, "class"));
		assertEquals(0xff7ec482, colour(tab, "\"x\""));
	}

	/**
	 * The menu lists CEApplication.syntaxDataList in order, with the same labels. Picking a syntax
	 * checks it, swaps the file extension of the unsaved name and changes the last symbol in the
	 * strip: "$" for Python, "@" for Java.
	 */
	@Test
	public void syntaxMenuListsEverySyntaxAndPickingOneReHighlightsAndRenamesTheNewFile() {
		ed = newDocument(main);
		CEApplicationTab tab = (CEApplicationTab) ed.tab;
		assertEquals("New.txt", tab.getName());
		assertEquals(CEApplication.syntaxDataList.size(), syntaxMenu().size());
		for (int i = 0; i < syntaxMenu().size(); i++)
			assertEquals(CEApplication.syntaxDataList.get(i).label, syntaxMenu().getItem(i).getTitle().toString());
		assertEquals("None", checkedSyntax());
		// The text is typed before any syntax is picked, so colouring it proves that picking one
		// re-highlights existing text.
		type(tab, "def f(): # c\n");

		pickSyntax("PYTHON");
		assertEquals("New.py", tab.getName());
		assertEquals("PYTHON", checkedSyntax());
		assertEquals(0xff000080, highlighted(tab, "def"));
		assertEquals("$", strip(R.id.symbolsListView).getItemAt(strip(R.id.symbolsListView).getItemsCount() - 1).getText().toString());

		pickSyntax("JAVA");
		assertEquals("New.java", tab.getName());
		assertTrue(tab.syntaxHighlightingThread.syntax instanceof JavaSyntax);
		assertEquals("@", strip(R.id.symbolsListView).getItemAt(strip(R.id.symbolsListView).getItemsCount() - 1).getText().toString());

		pickSyntax("None");
		assertEquals("New.txt", tab.getName());
		assertEquals("None", checkedSyntax());
		assertEquals(0, spanCount(tab));
	}

	@Test
	public void suggestionsFollowTheWordAndATapInsertsIt() throws Exception {
		CEApplicationTab tab = open("A.java", "");
		type(tab, "ret");
		assertEquals("return", first(R.id.keywordsListView));
		item(R.id.keywordsListView, "return").performClick();
		assertEquals("return", tab.editor.getText().toString());
		assertEquals(6, tab.editor.getSelectionStart());
		item(R.id.symbolsListView, "/*..*/").performClick();
		assertEquals("return/*  */", tab.editor.getText().toString());
		assertEquals(9, tab.editor.getSelectionStart());
		type(tab, "println");
		item(R.id.keywordsListView, "println..").performClick();
		assertEquals("return/* System.out.println(); */", tab.editor.getText().toString());
		assertEquals(28, tab.editor.getSelectionStart());

		tab = open("b.html", "");
		type(tab, "<div");
		assertEquals("<div>", first(R.id.keywordsListView));
		item(R.id.keywordsListView, "<div>").performClick();
		assertEquals("<div></div>", tab.editor.getText().toString());
		assertEquals(5, tab.editor.getSelectionStart());
		type(tab, "sp");
		item(R.id.keywordsListView, "<span>").performClick();
		assertEquals("<div><span></span></div>", tab.editor.getText().toString());

		// performLongClick returns true only when the listener consumed the press. The resulting
		// search query is "html <b>", URL-encoded.
		assertTrue("a long press is consumed, so no tap follows", item(R.id.keywordsListView, "<b>").performLongClick());
		assertEquals("https://www.google.com/search?q=html+%3Cb%3E", nextUrl());
	}

	/**
	 * Hiding the toolbars hides both strips, unchecks the item and stores false under
	 * showSyntaxToolbars. The next opened file starts hidden. Each getBoolean default is the
	 * opposite of the expected value, so the assertion proves that a value was stored.
	 */
	@Test
	public void syntaxToolbarsToggleAndTheChoiceIsKept() throws Exception {
		CEApplicationTab tab = open("A.java", "");
		assertEquals(View.VISIBLE, strip(R.id.keywordsListView).getVisibility());
		assertTrue(ed.optionsMenu.findItem(R.id.showSyntaxToolbars).isChecked());
		click(ed, R.id.showSyntaxToolbars);
		assertEquals(View.GONE, strip(R.id.keywordsListView).getVisibility());
		assertEquals(View.GONE, strip(R.id.symbolsListView).getVisibility());
		assertFalse(ed.optionsMenu.findItem(R.id.showSyntaxToolbars).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ed).getBoolean("showSyntaxToolbars", true));

		open("b.py", "");
		assertEquals(View.GONE, strip(R.id.keywordsListView).getVisibility());
		click(ed, R.id.showSyntaxToolbars);
		assertEquals(View.VISIBLE, strip(R.id.symbolsListView).getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ed).getBoolean("showSyntaxToolbars", false));
	}

	/**
	 * Opens the dialog from the menu, enters the value and confirms with the positive button.
	 */
	void goToLine(String value) {
		click(ed, R.id.goToLine);
		((EditText) dialog().findViewById(com.solvelin.appsupport.R.id.input_value)).setText(value);
		press(YES);
	}

	@Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics gives no offsets inside a line
	public void goToLineMovesTheCursorToTheLineStart() throws Exception {
		CEApplicationTab tab = open("a.py", "a = 1\nbb = 2\nccc = 3");
		goToLine("2");
		assertEquals(6, tab.editor.getSelectionStart());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		goToLine("99");
		assertEquals(13, tab.editor.getSelectionStart());
		goToLine("");
		assertTrue(shown(ed).contains("Invalid number"));
		assertTrue(dialog().isShowing());
		dialog().dismiss();
		goToLine("x");
		assertEquals(13, tab.editor.getSelectionStart());
	}

	/**
	 * With a keyword under the cursor, the dialog names it and the syntax. The positive button
	 * searches for both, and the negative one opens the syntax's reference page. With no keyword
	 * ("zzz") the page opens without a dialog. Plain text asks for a syntax first.
	 */
	@Test
	public void documentationOffersTheKeywordOrTheSyntax() throws Exception {
		CEApplicationTab tab = open("A.java", "");
		type(tab, "ret");
		click(ed, R.id.docMenuItem);
		assertTrue(dialogText(), dialogText().contains("return") && dialogText().contains("java"));
		press(YES);
		assertEquals("https://www.google.com/search?q=java+return", nextUrl());
		click(ed, R.id.docMenuItem);
		press(NO);
		assertEquals("https://www.w3schools.com/java/default.asp", nextUrl());

		tab = open("b.py", "");
		type(tab, "zzz");
		click(ed, R.id.docMenuItem);
		assertEquals("https://www.w3schools.com/python/default.asp", nextUrl());

		open("c.txt", "");
		click(ed, R.id.docMenuItem);
		assertTrue(shown(ed).contains("Select syntax first"));
	}

	/**
	 * The long middle line is wider than the window yet stays one layout line, so there is no
	 * wrapping. The canvas subclass records only text drawn left of the padding, which is the
	 * gutter. That gives one number per logical line, and both the padding (50 dp times zoom) and
	 * the text size grow after zooming in.
	 */
	@Test
	public void lineNumbersAreDrawnBesideUnwrappedTextAndScaleWithZoom() throws Exception {
		StringBuilder longLine = new StringBuilder();
		for (int i = 0; i < 100; i++) longLine.append("word ");
		CEApplicationTab tab = open("a.java", "a\n" + longLine + "\nc");
		assertEquals(3, tab.editor.getLayout().getLineCount());
		assertTrue(tab.editor.getLayout().getLineWidth(1) > ed.getWindow().getDecorView().getWidth());
		assertEquals(DIM.px(50f * TEApplication.getApp().zoom), tab.editor.getPaddingLeft());
		List<String> numbers = new ArrayList<>();
		float[] size = new float[1];
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) {
				if (x < tab.editor.getPaddingLeft()) { numbers.add(text); size[0] = paint.getTextSize(); }
			}
		};
		tab.editor.draw(canvas);
		assertEquals(List.of("1", "2", "3"), numbers);
		float before = size[0];
		int padding = tab.editor.getPaddingLeft();
		click(ed, R.id.actionZoomIn);
		assertEquals(DIM.px(50f * TEApplication.getApp().zoom), tab.editor.getPaddingLeft());
		assertTrue(tab.editor.getPaddingLeft() > padding);
		tab.editor.draw(canvas);
		assertTrue(size[0] > before);
	}

	/**
	 * Both a loaded file and a code sample have each tab replaced by four spaces. The sample opens
	 * as its own editor activity, built from the intent that main started.
	 */
	@Test
	public void tabsBecomeFourSpacesWhenAFileOrSampleLoads() throws Exception {
		assertEquals("if (a) {\n    b();\n}", open("t.java", "if (a) {\n\tb();\n}").editor.getText().toString());
		main.openCodeSampleSelected("samples/sample.java");
		idle();
		CEEditorActivity sample = Robolectric.buildActivity(CEEditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String text = sample.tab.editor.getText().toString();
		assertFalse(text.contains("\t"));
		assertTrue(text.contains("    "));
	}

	/**
	 * An escaped quote and "//" stay inside a single Java string span, and "returnValue" gets no
	 * colour because a keyword must be a whole word. In Python a triple-quoted string takes the
	 * comment colour and "print" inside "printer" stays plain. JSON keys with their colon get
	 * their own colour. In HTML only the tag names are coloured: the text "div" at 7 stays plain
	 * and the closing tag's "div" at 12 is coloured.
	 */
	@Test
	public void highlightRulesKeepStringsCommentsKeysAndTagsApart() {
		ed = newDocument(main);
		CEApplicationTab tab = (CEApplicationTab) ed.tab;
		tab.editor.setText("s = \"a\\\" // b\"; returnValue");
		pickSyntax("JAVA");
		assertEquals(0xff008000, highlighted(tab, "\"a\\\" // b\""));
		assertEquals(0, colour(tab, "returnValue"));
		tab.editor.setText("x = \"\"\"doc # no\"\"\" # c\nprinter\ny = 'a # b'");
		pickSyntax("PYTHON");
		assertEquals(0xff808080, highlighted(tab, "\"\"\"doc # no\"\"\""));
		assertEquals(0xff808080, colour(tab, "# c"));
		assertEquals(0, colour(tab, "print"));
		assertEquals(0xff008000, highlighted(tab, "'a # b'"));
		tab.editor.setText("{\"k\": \"v\", \"n\": 1}");
		pickSyntax("JSON");
		assertEquals(0xff808000, highlighted(tab, "\"k\":"));
		assertEquals(0xff008000, colour(tab, "\"v\""));
		assertEquals(0xff808000, colour(tab, "\"n\":"));
		tab.editor.setText("<div>a div</div>");
		pickSyntax("HTML");
		assertEquals(0xff000080, highlighted(tab, "div"));
		assertEquals(0, colour(tab, "div", 7));
		assertEquals(0xff000080, colour(tab, "div", 12));
	}

	/**
	 * The typed ":" of "a:af" is reused rather than doubled, giving "a::after" with the cursor at
	 * its end, 8. "<doc" becomes "<!DOCTYPE >" with the cursor at 10, before ">". In an empty Java
	 * document the documentation dialog offers the keyword "true".
	 */
	@Test
	public void requiredPrefixesAreNotDoubledAndDocumentationOffersAKeywordNotASymbol() throws Exception {
		CEApplicationTab tab = open("a.css", "");
		type(tab, "a:af");
		item(R.id.keywordsListView, "::after").performClick();
		assertEquals("a::after", tab.editor.getText().toString());
		assertEquals(8, tab.editor.getSelectionStart());
		tab = open("b.html", "");
		type(tab, "<doc");
		item(R.id.keywordsListView, "<!DOCTYPE>").performClick();
		assertEquals("<!DOCTYPE >", tab.editor.getText().toString());
		assertEquals(10, tab.editor.getSelectionStart());
		ed = newDocument(main);
		pickSyntax("JAVA");
		click(ed, R.id.docMenuItem);
		assertEquals("true", dialog().getButton(YES).getText().toString());
	}
}
