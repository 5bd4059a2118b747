/*
 * Defines how the editor highlights and offers C++ code. The constructor registers regex patterns
 * with colors for block comments, character and string literals, line comments, keywords and
 * numbers, then calls updatePattern once the list is complete. hasExtension maps file extensions
 * to this syntax. The toolbar methods build their button lists from the same word lists used for
 * highlighting.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class CPlusPlusSyntax extends Syntax {

    /**
     * These words lead the toolbar list and are left out of endKeywords, so the toolbar does not
     * offer them twice.
     */
    private static final String startKeywords = "TRUE|FALSE|nullptr|return";
    private static final String keywords = "and|and_eq|bitand|bitor|bool|break|case|catch|char|class|compl|const|continue|default|delete|do|double|else|enum|float|for|friend|goto|if|int|long|namespace|new|not|not_eq|or|or_eq|private|protected|public|short|signed|sizeof|static|struct|switch|template|this|throw|try|typedef|unsigned|using|virtual|void|while|xor|xor_eq";
    private static final String iostream = "cerr|clog|cin|cout|wcerr|wclog|wcin|wcout";
    private static final String fstream = "filebuf|fstream|ifstream|ofstream";
    private static final String cmath = "abs|acos|acosh|asin|asinh|atan|atan2|atanh|cbrt|ceil|copysign|cos|cosh|exp|exp2|expm1|erf|erfc|fabs|fdim|floor|fma|fmax|fmin|fmod|frexp|hypot|ilogb|ldexp|lgamma|llrint|llround|log|log10|log1p|log2|logb|lrint|lround|modf|nan|nearbyint|nextafter|nexttoward|pow|remainder|remquo|rint|round|scalbln|scalbn|sin|sinh|sqrt|tan|tanh|tgamma|trunc";
    /**
     * Several names here also appear in vector (at, size, empty, erase, insert); repeats inside a
     * regex alternation still match the same words.
     */
    private static final String string = "at|length|size|max_size|empty|append|substr|find|rfind|replace|insert|erase|compare";
    private static final String cstring = "memchr|memcmp|memcpy|memmove|memset|strcat|strchr|strcmp|strcoll|strcpy|strcspn|strerror|strlen|strncat|strncmp|strncpy|strpbrk|strrchr|strspn|strstr|strtok|strxfrm";
    private static final String ctime = "asctime|clock|ctime|difftime|gmtime|localtime|mktime|strftime|time";
    private static final String vector = "assign|at|back|begin|capacity|clear|data|empty|end|erase|front|insert|max_size|pop_back|push_back|rbegin|rend|reserve|resize|shrink_to_fit|size|swap";
    private static final String algorithm = "adjacent_find|all_of|any_of|binary_search|copy|count|count_if|fill|find|find_first_of|find_if|find_if_not|for_each|includes|is_permutation|is_sorted|is_sorted_until|lower_bound|max_element|merge|min_element|none_of|random_shuffle|replace|replace_copy|replace_copy_if|replace_if|reverse|reverse_copy|search|sort|swap|swap_ranges|upper_bound";
    private static final String custom = "iostream|cmath|string|cstring|vector|algorithm|std|max|min|getline|list|queue|deque|stack|set|map|push|rand|srand|iterator|time_t|tm";
    /**
     * All lists are joined into one alternation, which the keyword pattern wraps in word
     * boundaries so that, for example, "format" does not light up "for".
     */
    private static final String allKeywords = startKeywords + "|" + keywords + "|" + iostream + "|" + fstream + "|" + cmath + "|" + string + "|" + cstring + "|" + ctime + "|" + vector + "|" + algorithm + "|" + custom;
    /**
     * Equal to allKeywords without startKeywords.
     */
    private static final String endKeywords = keywords + "|" + iostream + "|" + fstream + "|" + cmath + "|" + string + "|" + cstring + "|" + ctime + "|" + vector + "|" + algorithm + "|" + custom;

    public CPlusPlusSyntax(boolean escapeAll) {

        super("c++", escapeAll);
        documentationUrl = "https://www.w3schools.com/cpp/default.asp";

        // Block comment
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "/\\*.*?\\*/", colorComment, 2));

        // Character and string constants
        String patternChar = "'" + quantifiedGroup("\\\\[^']|\\\\'|.", "*?") + "'";
        // An escaped character is consumed as a pair, so "a\"b" matches as one literal instead of
        // stopping at the inner quote; the lazy quantifier ends the match at the first unescaped
        // quote.
        String patternString = "\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.", "*?") + "\"";
        patternDataArrayList.add(new PatternData(patternChar + "|" + patternString, colorString, 1));

        // Line comment
        patternDataArrayList.add(new PatternData("//.*", colorComment, 2));

        // Keywords
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(allKeywords) + "\\b", colorKeyword, 1));

        // Decimal constants and floating points
        String pF = nonCapturingGroup("\\B\\.\\d|\\b\\d") + "[_\\d]*\\.?[_\\d]*[fld]?\\b";
        // The first branch covers a trailing dot such as "3." followed by a space, since \B after
        // the dot needs a non-word character next. pF covers ".5", "1_000" and "2.5f": \b\d takes
        // "2", then ".", "5", and the suffix "f".
        patternDataArrayList.add(new PatternData(nonCapturingGroup("\\b\\d[_\\d]*\\.\\B") + "|" + nonCapturingGroup(pF), colorNumber, 0));

        updatePattern();
    }

    public static boolean hasExtension(String extension) {
        // Comparison is case-sensitive, so "C" and "H" match but "c" does not; a null extension
        // gives false because equals is called on the literals.
        return "cpp".equals(extension) || "cc".equals(extension) || "cxx".equals(extension) || "C".equals(extension) || "c++".equals(extension) ||
            "h".equals(extension) || "hpp".equals(extension) || "hxx".equals(extension) || "hh".equals(extension) || "H".equals(extension) || "h++".equals(extension);
    }

    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> keywords = new ArrayList<>();
        add(keywords, startKeywords);
        addCommonToolbarJavaPhpKeywords(keywords);
        // The number is an offset into the inserted text: 5 is the position of "(", and 10 in the
        // try snippet is just past the indentation of the try body.
        keywords.add(new KeywordData("function..", "void () {\n    \n}", 5));
        keywords.add(new KeywordData("try..catch", "try {\n    \n} catch () {\n    \n}", 10));
        add(keywords, endKeywords);
        return keywords;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> symbols = new ArrayList<>();
        addCommonToolbarSymbols(symbols);
        // "$" is the only symbol added beyond the common set.
        symbols.add(new KeywordData("$"));
        return symbols;
    }
}
