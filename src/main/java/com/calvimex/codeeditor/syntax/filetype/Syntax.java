/*
 * Base for per-language syntax. Subclasses add regex rules to patternDataArrayList in the order
 * they should win, then call updatePattern to fold them into one alternation string and a count.
 * The constructor picks a color palette before any subclass code runs. Toolbar content is built
 * from KeywordData entries, and static helpers wrap regex fragments in groups or flag prefixes.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class Syntax {
    /**
     * Null when there are no rules. Group k+1 matches rule k as long as no rule has a capturing
     * group of its own.
     */
    public String pattern;
    public int patternsCount;
    public ArrayList<PatternData> patternDataArrayList = new ArrayList<>();

    /** @noinspection unused*/
    int colorComment = 0xff808080, colorString = 0xff008000, colorNumber = 0xff0000ff;
    int colorKeyword = 0xff000080, colorKeyword2 = 0xff808000, colorKeyword3 = 0xff800080;
    int colorKeyword4 = 0xff0080bb;

    public String documentationUrl;
    public String searchName;

    /**
     * With alternateColors true, every color field is replaced; otherwise the initializer values
     * stay.
     */
    public Syntax(String searchName, boolean alternateColors) {
        super();
        this.searchName = searchName;
        if (alternateColors) {
            colorComment = 0xff6f737a;
            colorString = 0xff7ec482;
            colorNumber = 0xffd981de;
            colorKeyword = 0xff516ea6;
            colorKeyword2 = 0xffdebc7e;
            colorKeyword3 = 0xff804080;
            colorKeyword4 = 0xff0094d9;
        }
    }

    /**
     * Rebuilds from the current list, so it must run again after the rules change. Rules a and b
     * give (a)|(b) with patternsCount 2, and an empty list leaves pattern null.
     */
    protected void updatePattern() {
        pattern = null;
        patternsCount = patternDataArrayList.size();
        if (patternsCount > 0) {
            pattern = capturingGroup(patternDataArrayList.get(0).pattern);
            for (int i = 1; i < patternDataArrayList.size(); i++) {
                pattern += ("|" + capturingGroup(patternDataArrayList.get(i).pattern));
            }
        }
    }

    /**
     * Returns a new empty list, so a syntax that does not override this has no entries.
     */
    public ArrayList<KeywordData> getToolbarKeywords() {
        return new ArrayList<>();
    }

    public ArrayList<KeywordData> getToolbarSymbols() {
        return new ArrayList<>();
    }

    /* inlineFlags:
    new sequences
        (?idmsux-idmsux)
        (?idmsux-idmsux:X)   //X, as a non-capturing group with the given flags i, d, m, s, u, x on, - turns them off
    i	Enables case-insensitive matching.
    d	Enables Unix lines mode. In this mode, only the '\n' line terminator is recognized in behavior of ., ^, and $.
    u	Enables Unicode-aware case folding.
    x	Permits whitespace and comments in pattern.
    m	Enables multiline mode.
    s	Enables "." to match any character, including a line terminator. By default this expression does not match line terminators.
    */

    /**
     * @noinspection SameParameterValue
     */
    static String quantifiedGroup(String content, String quantity) {
        // Content x with quantity *? gives (?:x)*?, so the quantifier covers the whole group.
        return "(?:" + content + ")" + quantity;
    }

    static String nonCapturingGroup(String regex) {
        return "(?:" + regex + ")";
    }

    static String capturingGroup(String regex) {
        return "(" + regex + ")";
    }

    static String inlineFlags(String regex) {
        // Letters s give (?s); inside the capturing group from updatePattern, the flag lasts only
        // until that group closes.
        return "(?" + regex + ")";
    }

    /**
     * The offsets put the cursor just inside the parentheses: "if (" is four characters and "while
     * (" is seven. For do, offset 9 passes "do {", the line break and the indent.
     */
    public static void addCommonToolbarJavaPhpKeywords(ArrayList<KeywordData> keywordDataArrayList) {
        keywordDataArrayList.add(new KeywordData("if..", "if () {\n    \n}", 4));
        keywordDataArrayList.add(new KeywordData("if..else", "if () {\n    \n} else {\n    \n}", 4));
        keywordDataArrayList.add(new KeywordData("for..", "for () {\n    \n}", 5));
        keywordDataArrayList.add(new KeywordData("while..", "while () {\n    \n}", 7));
        keywordDataArrayList.add(new KeywordData("do..", "do {\n    \n} while ()", 9));
    }

    /**
     * Appends to the list it is given and returns that same list.
     */
    public static ArrayList<KeywordData> addCommonToolbarSymbols(ArrayList<KeywordData> keywordDataArrayList) {
        // The arrow entry inserts four spaces with the cursor after them; single-character entries
        // insert themselves.
        keywordDataArrayList.add(new KeywordData("\u2192", "    "));
        keywordDataArrayList.add(new KeywordData("_"));
        keywordDataArrayList.add(new KeywordData(";"));

        keywordDataArrayList.add(new KeywordData("!"));
        keywordDataArrayList.add(new KeywordData("="));
        keywordDataArrayList.add(new KeywordData("<"));
        keywordDataArrayList.add(new KeywordData(">"));
        keywordDataArrayList.add(new KeywordData("{"));
        keywordDataArrayList.add(new KeywordData("}"));
        keywordDataArrayList.add(new KeywordData("("));
        keywordDataArrayList.add(new KeywordData(")"));
        keywordDataArrayList.add(new KeywordData("["));
        keywordDataArrayList.add(new KeywordData("]"));
        keywordDataArrayList.add(new KeywordData("\""));
        keywordDataArrayList.add(new KeywordData("'"));
        keywordDataArrayList.add(new KeywordData("`"));
        keywordDataArrayList.add(new KeywordData("&"));
        keywordDataArrayList.add(new KeywordData("|"));
        keywordDataArrayList.add(new KeywordData("?"));
        keywordDataArrayList.add(new KeywordData(":"));
        keywordDataArrayList.add(new KeywordData(","));
        keywordDataArrayList.add(new KeywordData("."));
        keywordDataArrayList.add(new KeywordData("+"));
        keywordDataArrayList.add(new KeywordData("-"));
        keywordDataArrayList.add(new KeywordData("*"));
        keywordDataArrayList.add(new KeywordData("/"));
        keywordDataArrayList.add(new KeywordData("\\"));
        keywordDataArrayList.add(new KeywordData("#"));
        keywordDataArrayList.add(new KeywordData("%"));
        // Offset 3 leaves the cursor between the two spaces.
        keywordDataArrayList.add(new KeywordData("/*..*/", "/*  */", 3));

        return keywordDataArrayList;
    }

    /**
     * The pipe is escaped because split takes a regex. Each word becomes an entry unless one with
     * that exact insert text exists.
     */
    protected void add(ArrayList<KeywordData> keywordDataArrayList, String keywords) {
        for (String name : keywords.split("\\|")) {
            if (!contains(keywordDataArrayList, name)) {
                keywordDataArrayList.add(new KeywordData(name));
            }
        }
    }

    /**
     * Linear, case-sensitive scan of insert texts, so the cost of add grows with the square of the
     * list size.
     */
    private boolean contains(ArrayList<KeywordData> keywordDataArrayList, String insert) {
        for (KeywordData keywordData 
        	: keywordDataArrayList
        	) 
        {
            if (keywordData.insert.equals(insert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One highlighting rule; updatePattern reads pattern directly.
     */
    public static class PatternData {
        String pattern;
        public int color, style;

        public PatternData(String pattern, int color, int style) {
            this.pattern = pattern;
            this.color = color;
            this.style = style;
        }

        @Override
        public String toString() {
            return "p:'" + pattern + "'";
        }
    }

    /**
     * Every constructor leads to the five-argument one. The shorter forms reuse the label as the
     * search and insert text, and set the cursor offset to the end of the insert, so
     * KeywordData("def") gets offset 3.
     */
    public static class KeywordData {
        public String label;
        public String insert;
        public String search;
        public int cursorPosition;
        /**
         * Zero means unset.
         */
        public char insertBeforeBefore = 0, insertBefore = 0;
        public boolean added;

        public KeywordData(String text) {
            this(text, text.length());
        }

        public KeywordData(String all, int cursorPosition) {
            this(all, all, cursorPosition);
        }

        public KeywordData(String label, String value) {
            this(label, value, value.length());
        }

        public KeywordData(String label, String value, int cursorPosition) {
            this(label, label, value, cursorPosition);
        }

        public KeywordData(String label, String search, String value, int cursorPosition) {
            this(label, search, null, value, cursorPosition);
        }

        public KeywordData(String label, String search, String requireBefore, String value, int cursorPosition) {
            super();
            this.label = label;
            // Lower-cased with the default locale; label keeps its case.
            this.search = search.toLowerCase();
            this.insert = value;
            this.cursorPosition = cursorPosition;
            // Null leaves both characters 0. "<?" sets insertBeforeBefore to '<' and insertBefore
            // to '?', and a one-character string sets only insertBefore.
            if (requireBefore != null) {
                int len = requireBefore.length();
                if (len >= 2) {
                    insertBeforeBefore = requireBefore.charAt(len - 2);
                }
                if (len >= 1) {
                    insertBefore = requireBefore.charAt(len - 1);
                }
            }
        }
    }
}
