/*
 * Describes Python for the editor. The constructor builds an ordered list of regex rules:
 * triple-quoted blocks, quoted strings, hash comments, keywords and numbers, each with a color and
 * a style. It then has the base class join them into one alternation. At each position the
 * alternatives are tried left to right, so the order of the rules decides which rule claims a
 * span. The toolbar methods build word entries and indented snippets from the pipe-separated
 * constants.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class PythonSyntax extends Syntax {

    /**
     * Word list for keyword coloring; it starts with the four start words, and names such as
     * clear, copy and pop appear more than once.
     */
    private static final String allKeywords = "True|False|None|return|and|as|assert|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|try|while|with|yield|abs|all|any|ascii|bin|bool|bytearray|bytes|callable|chr|classmethod|compile|complex|delattr|dict|dir|divmod|enumerate|eval|exec|filter|float|format|frozenset|getattr|globals|hasattr|hash|help|hex|id|input|int|isinstance|issubclass|iter|len|list|locals|map|max|memoryview|min|next|object|oct|open|ord|pow|print|property|range|repr|reversed|round|set|setattr|slice|sorted|staticmethod|str|sum|super|tuple|type|vars|zip|capitalize|casefold|center|count|encode|endswith|expandtabs|find|format|format_map|index|isalnum|isalpha|isascii|isdecimal|isdigit|isidentifier|islower|isnumeric|isprintable|isspace|istitle|isupper|join|ljust|lower|lstrip|maketrans|partition|replace|rfind|rindex|rjust|rpartition|rsplit|rstrip|split|splitlines|startswith|strip|swapcase|title|translate|upper|zfill|append|clear|copy|count|extend|index|insert|pop|remove|reverse|sort|clear|copy|fromkeys|get|items|keys|pop|popitem|setdefault|update|values|add|clear|copy|difference|difference_update|discard|intersection|intersection_update|isdisjoint|issubset|issuperset|pop|remove|symmetric_difference|symmetric_difference_update|union|update|ArithmeticError|AssertionError|AttributeError|Exception|EOFError|FloatingPointError|GeneratorExit|ImportError|IndentationError|IndexError|KeyError|KeyboardInterrupt|LookupError|MemoryError|NameError|NotImplementedError|OSError|OverflowError|ReferenceError|RuntimeError|StopIteration|SyntaxError|TabError|SystemError|SystemExit|TypeError|UnboundLocalError|UnicodeError|UnicodeEncodeError|UnicodeDecodeError|UnicodeTranslateError|ValueError|ZeroDivisionError";
    private static final String baseMethods = "abs|all|any|ascii|bin|bool|bytearray|bytes|callable|chr|classmethod|compile|complex|delattr|dict|dir|divmod|enumerate|eval|exec|filter|float|format|frozenset|getattr|globals|hasattr|hash|help|hex|id|input|int|isinstance|issubclass|iter|len|list|locals|map|max|memoryview|min|next|object|oct|open|ord|pow|print|property|range|repr|reversed|round|set|setattr|slice|sorted|staticmethod|str|sum|super|tuple|type|vars|zip";
    private static final String dictionaryMethods = "clear|copy|fromkeys|get|items|keys|pop|popitem|setdefault|update|values";
    private static final String endKeywords = "and|as|assert|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|try|while|with|yield|abs|all|any|ascii|bin|bool|bytearray|bytes|callable|chr|classmethod|compile|complex|delattr|dict|dir|divmod|enumerate|eval|exec|filter|float|format|frozenset|getattr|globals|hasattr|hash|help|hex|id|input|int|isinstance|issubclass|iter|len|list|locals|map|max|memoryview|min|next|object|oct|open|ord|pow|print|property|range|repr|reversed|round|set|setattr|slice|sorted|staticmethod|str|sum|super|tuple|type|vars|zip|capitalize|casefold|center|count|encode|endswith|expandtabs|find|format|format_map|index|isalnum|isalpha|isascii|isdecimal|isdigit|isidentifier|islower|isnumeric|isprintable|isspace|istitle|isupper|join|ljust|lower|lstrip|maketrans|partition|replace|rfind|rindex|rjust|rpartition|rsplit|rstrip|split|splitlines|startswith|strip|swapcase|title|translate|upper|zfill|append|clear|copy|count|extend|index|insert|pop|remove|reverse|sort|clear|copy|fromkeys|get|items|keys|pop|popitem|setdefault|update|values|add|clear|copy|difference|difference_update|discard|intersection|intersection_update|isdisjoint|issubset|issuperset|pop|remove|symmetric_difference|symmetric_difference_update|union|update|ArithmeticError|AssertionError|AttributeError|Exception|EOFError|FloatingPointError|GeneratorExit|ImportError|IndentationError|IndexError|KeyError|KeyboardInterrupt|LookupError|MemoryError|NameError|NotImplementedError|OSError|OverflowError|ReferenceError|RuntimeError|StopIteration|SyntaxError|TabError|SystemError|SystemExit|TypeError|UnboundLocalError|UnicodeError|UnicodeEncodeError|UnicodeDecodeError|UnicodeTranslateError|ValueError|ZeroDivisionError";
    private static final String errors = "ArithmeticError|AssertionError|AttributeError|Exception|EOFError|FloatingPointError|GeneratorExit|ImportError|IndentationError|IndexError|KeyError|KeyboardInterrupt|LookupError|MemoryError|NameError|NotImplementedError|OSError|OverflowError|ReferenceError|RuntimeError|StopIteration|SyntaxError|TabError|SystemError|SystemExit|TypeError|UnboundLocalError|UnicodeError|UnicodeEncodeError|UnicodeDecodeError|UnicodeTranslateError|ValueError|ZeroDivisionError";
    private static final String listMethods = "append|clear|copy|count|extend|index|insert|pop|remove|reverse|sort";
    private static final String setMethods = "add|clear|copy|difference|difference_update|discard|intersection|intersection_update|isdisjoint|issubset|issuperset|pop|remove|symmetric_difference|symmetric_difference_update|union|update";
    private static final String startKeywords = "True|False|None|return";
    private static final String stringMethods = "capitalize|casefold|center|count|encode|endswith|expandtabs|find|format|format_map|index|isalnum|isalpha|isascii|isdecimal|isdigit|isidentifier|islower|isnumeric|isprintable|isspace|istitle|isupper|join|ljust|lower|lstrip|maketrans|partition|replace|rfind|rindex|rjust|rpartition|rsplit|rstrip|split|splitlines|startswith|strip|swapcase|title|translate|upper|zfill";
    private static final String syntaxWords = "and|as|assert|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|try|while|with|yield";

    /**
     * Colors such as colorComment are read after super() has run, so each rule stores the palette
     * that alternateColors selected.
     */
    public PythonSyntax(boolean alternateColors) {
        super("python", alternateColors);
        documentationUrl = "https://www.w3schools.com/python/default.asp";
        // Triple-quoted blocks come first so that an opening """ is not taken as an empty ""
        // string. The s flag lets the lazy .*? cross line breaks and stop at the first closing
        // triple quote.
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "\"\"\".*?\"\"\"", colorComment, 2));
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "'''.*?'''", colorComment, 2));
        // At each character the lazy group first tries the closing quote, then an escape, so in
        // "a\"b" the backslash-quote pair is consumed and the match ends only at the final quote.
        // Without the s flag, a string cannot span lines.
        patternDataArrayList.add(new PatternData("\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.", "*?") + "\"", colorString, 1));
        patternDataArrayList.add(new PatternData("'" + quantifiedGroup("\\\\[^']|\\\\'|.", "*?") + "'", colorString, 1));
        // Placed after the string rules, so a # inside a string that starts earlier on the line
        // stays part of the string; the comment ends at the line break.
        patternDataArrayList.add(new PatternData("#.*", colorComment, 2));
        // Word boundaries stop keywords from matching inside identifiers. For int, the alternative
        // in matches first, the trailing \b fails because t follows, and the engine goes on to
        // int.
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(allKeywords) + "\\b", colorKeyword, 1));
        String digit = "\\b\\d";
        // A number starts at a boundary before a digit, or at a dot with no word character before
        // it. It then takes digits and underscores, an optional dot, more digits and an optional
        // f, l or d. So 1_000.5 and .5 match, but the 1 in x1 does not.
        String decimal = nonCapturingGroup("\\B\\.\\d|" + digit) + "[_\\d]*\\.?[_\\d]*[fld]?\\b";
        // The first alternative covers a number ending in a bare dot, such as 3. before a space,
        // where \B after the dot holds only if no word character follows.
        patternDataArrayList.add(new PatternData(nonCapturingGroup("\\b\\d[_\\d]*\\.\\B") + "|" + nonCapturingGroup(decimal), colorNumber, 0));
        // Before this call pattern is still null and patternsCount is zero.
        updatePattern();
    }

    /**
     * Exact, case-sensitive match: PY is rejected, and a null extension gives false.
     */
    public static boolean hasExtension(String extension) {
        return "py".equals(extension);
    }

    /**
     * Builds a new list on each call: start words, then snippets, then the remaining words; a
     * snippet's number is the cursor offset within its text.
     */
    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> keywordDataArrayList = new ArrayList<>();
        add(keywordDataArrayList, startKeywords);
        // Offset 3 puts the cursor between the two spaces after if, ahead of the colon.
        keywordDataArrayList.add(new KeywordData("if..", "if  :\n    \n", 3));
        keywordDataArrayList.add(new KeywordData("if..else", "if  :\n    \nelse :\n    \n", 3));
        keywordDataArrayList.add(new KeywordData("for..in", "for  in  :\n    \n", 4));
        keywordDataArrayList.add(new KeywordData("for..in.range", "for  in range(len()) :\n    \n", 4));
        keywordDataArrayList.add(new KeywordData("while..", "while  :\n    \n", 6));
        // Offset 10 passes try, the space, the colon, the line break and the four-space indent,
        // which lands the cursor at the start of the try body.
        keywordDataArrayList.add(new KeywordData("try..except", "try :\n    \nexcept :\n    \n", 10));
        // Offset 4 puts the cursor just before the parentheses, where the function name goes.
        keywordDataArrayList.add(new KeywordData("def..", "def () :\n    \n", 4));
        // add skips any word whose insert text is already present, so repeated names appear once;
        // snippet inserts are whole templates, so plain if and for are still added.
        add(keywordDataArrayList, endKeywords);
        return keywordDataArrayList;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> keywordDataArrayList = new ArrayList<>();
        addCommonToolbarSymbols(keywordDataArrayList);
        keywordDataArrayList.add(new KeywordData("$"));
        return keywordDataArrayList;
    }
}
