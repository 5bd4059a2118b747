package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

/**
 * Java highlighting rules and toolbar entries, opened for files with the "java" extension.
 */
public class JavaSyntax extends Syntax {

    private static final String startKeywords = "true|false|null|return";
    private static final String endKeywords = "abstract|assert|boolean|break|byte|case|catch|char|class|const|continue|default|do|double|else|enum|extends|final|finally|float|for|goto|if|implements|import|instanceof|int|interface|long|native|new|package|private|protected|public|short|static|strictfp|super|switch|synchronized|this|throw|throws|transient|try|var|void|volatile|while|record|yield|sealed|permits";
    private static final String allKeywords = startKeywords + "|" + endKeywords;

    public JavaSyntax(boolean alternateColors) {
        super("java", alternateColors);
        documentationUrl = "https://www.w3schools.com/java/default.asp";

        // Block and javadoc comments
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "/\\*.*?\\*/", colorComment, 2));

        // Character and string literals; an escaped quote does not end the literal
        String patternChar = "'" + quantifiedGroup("\\\\[^']|\\\\'|.", "*?") + "'";
        String patternString = "\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.", "*?") + "\"";
        patternDataArrayList.add(new PatternData(patternChar + "|" + patternString, colorString, 1));

        // Line comment
        patternDataArrayList.add(new PatternData("//.*", colorComment, 2));

        // Annotations, such as @Override
        patternDataArrayList.add(new PatternData("@\\w+", colorKeyword2, 0));

        // Keywords
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(allKeywords) + "\\b", colorKeyword, 1));

        // Numbers: a trailing dot ("12."), decimals with underscores and an f, l or d suffix, and
        // hexadecimals
        String pF = nonCapturingGroup("\\B\\.\\d|\\b\\d") + "[_\\d]*\\.?[_\\d]*[fldFLD]?\\b";
        patternDataArrayList.add(new PatternData(nonCapturingGroup("\\b\\d[_\\d]*\\.\\B") + "|"
                + nonCapturingGroup(pF) + "|"
                + nonCapturingGroup("\\b0[xX][_\\da-fA-F]+[lL]?\\b"), colorNumber, 0));

        // Runs after every pattern is added, so it sees the full list.
        updatePattern();
    }

    public static boolean hasExtension(String extension) {
        return "java".equals(extension);
    }

    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> keywords = new ArrayList<>();
        add(keywords, startKeywords);
        addCommonToolbarJavaPhpKeywords(keywords);
        // 12 is the offset just past "public void ", where the method name goes.
        keywords.add(new KeywordData("method..", "public void () {\n    \n}", 12));
        // 10 is the offset after the four-space indent inside the try body.
        keywords.add(new KeywordData("try..catch", "try {\n    \n} catch (Exception e) {\n    \n}", 10));
        // 19 is the length of "System.out.println(", which puts the caret between the parentheses.
        keywords.add(new KeywordData("println..", "System.out.println();", 19));
        add(keywords, endKeywords);
        return keywords;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> symbols = new ArrayList<>();
        addCommonToolbarSymbols(symbols);
        // Annotations start with "@".
        symbols.add(new KeywordData("@"));
        return symbols;
    }
}
