/*
 * Sets up JSON highlighting and toolbar entries for the "json" file type. The constructor adds
 * regex rules to patternDataArrayList for block and line comments, object keys, strings, the
 * literals in keywords and numbers, then calls updatePattern last. The key rule is added before
 * the general string rule and needs a following colon, so "name": is colored as a key while "x" in
 * "name": "x" is colored as a string. getToolbarKeywords offers object and list skeletons plus the
 * literals, and getToolbarSymbols offers punctuation.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class JsonSyntax extends Syntax {

    /**
     * Case-sensitive match; null or "JSON" gives false.
     */
    public static boolean hasExtension(String fileExtension) {
        return "json".equals(fileExtension);
    }

    /**
     * Split for the toolbar and joined into the keyword regex. That regex has no i flag, so "True"
     * is not colored.
     */
    static String keywords = "true|false|null";

    /**
     * The block-comment rule uses the s flag so "." crosses newlines, while "//.*" stops at the
     * end of the line.
     */
    public JsonSyntax(boolean isDarkMode) {
        super("json", isDarkMode);

        documentationUrl = "https://www.w3schools.com/js/js_json_intro.asp";


        // /* */ comments
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "/\\*.*?\\*/", colorComment, 2));

        // key; an unescaped quote ends it, so a value string and the next key are not taken as one key
        patternDataArrayList.add(new PatternData("\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|[^\"\n]","*?") + "\"\\s?:", colorKeyword2, 0));

        // string
        patternDataArrayList.add(new PatternData("\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.","*?") + "\"", colorString, 1));

        // // comments
        patternDataArrayList.add(new PatternData("//.*", colorComment, 2));

        // keywords
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(keywords) + "\\b", colorKeyword, 1));

        // numbers: integers with trailing dot, decimals with optional suffix, hexadecimals (underscores allowed)
        String fractional = nonCapturingGroup("\\B\\.\\d|\\b\\d") + "[_\\d]*\\.?[_\\d]*[fld]?\\b";
        // Unlike the HTML rules, digit runs may contain underscores, so "1_000", "2_5.0f" and
        // "0xFF_FF" are colored as single numbers.
        patternDataArrayList.add(new PatternData(
                nonCapturingGroup("\\b\\d[_\\d]*\\.\\B") + "|" +
                nonCapturingGroup(fractional) + "|" +
                nonCapturingGroup("\\b0x[_\\da-fA-F]+\\b"), colorNumber, 0));


        // syntax Highlight style
        updatePattern();
    }

    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> toolbarElements = new ArrayList<>();

        // Each number equals the length of the text before the gap: "{\n    \"" is 7 characters,
        // landing between the quotes.
        toolbarElements.add(new KeywordData("object..", "{\n    \"\": ,\n}", 7));
        toolbarElements.add(new KeywordData("{..}", "{\"\": ,}", 2));
        // "[\n    " is 6 characters, the point just before the comma.
        toolbarElements.add(new KeywordData("list..", "[\n    ,\n]", 6));
        toolbarElements.add(new KeywordData("[..]", "[,]", 1));
        // Same three literals as the keyword regex.
        for(String keywordTag : keywords.split("\\|"))
            toolbarElements.add(new KeywordData(keywordTag));

        return toolbarElements;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> toolbarElements = new ArrayList<>();

        toolbarElements.add(new KeywordData("→", "    "));
        toolbarElements.add(new KeywordData("_"));
        toolbarElements.add(new KeywordData("{"));
        toolbarElements.add(new KeywordData("}"));
        toolbarElements.add(new KeywordData("["));
        toolbarElements.add(new KeywordData("]"));
        toolbarElements.add(new KeywordData("\""));
        toolbarElements.add(new KeywordData("'"));
        toolbarElements.add(new KeywordData(":"));
        toolbarElements.add(new KeywordData(","));
        toolbarElements.add(new KeywordData("."));
        toolbarElements.add(new KeywordData("-"));
        toolbarElements.add(new KeywordData("*"));
        toolbarElements.add(new KeywordData("/"));
        toolbarElements.add(new KeywordData("\\"));
        toolbarElements.add(new KeywordData("%"));
        toolbarElements.add(new KeywordData("/*..*/", "/*  */", 3));

        return toolbarElements;
    }
}
