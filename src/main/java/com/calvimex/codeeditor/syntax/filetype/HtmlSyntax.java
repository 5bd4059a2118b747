/*
 * Sets up HTML highlighting and toolbar entries for the editor's "html" file type. The constructor
 * adds regex rules to the inherited patternDataArrayList for comments, quoted strings, tag names,
 * attribute names and numbers, each with a color and a number. It calls updatePattern only after
 * every rule is added. The same pipe-separated lists that build the tag and attribute regexes are
 * split again in getToolbarKeywords, so a name added to tags or attributes changes both the
 * highlighting and the toolbar.
 */
package com.calvimex.codeeditor.syntax.filetype;

import com.solvelin.appsupport.helper.AR;

import java.util.ArrayList;

public class HtmlSyntax extends Syntax {

    /**
     * equals is case-sensitive, so "HTML" or "htm" gives false, and a null argument gives false
     * instead of throwing.
     */
    public static boolean hasExtension(String fileExtension) {
        return "html".equals(fileExtension);
    }

    /**
     * Each name serves both as a regex alternative, joined by "|", and as a toolbar entry after
     * split, so names must stay free of regex metacharacters.
     */
    public static final String tags =
            "a|abbr|acronym|address|applet|area|article|aside|audio|b|base|basefont|bdi|bdo|big|blockquote|" +
            "body|br|button|canvas|caption|center|cite|code|col|colgroup|data|datalist|dd|del|details|dfn|dialog|" +
            "dir|div|dl|dt|em|embed|fieldset|figcaption|figure|font|footer|form|frame|frameset|h1|h2|h3|h4|h5|h6|" +
            "head|header|hr|html|i|iframe|img|input|ins|kbd|label|legend|li|link|main|map|mark|meta|meter|nav|noframes|" +
            "noscript|object|ol|optgroup|option|output|p|param|picture|pre|progress|q|rp|rt|ruby|s|samp|script|section|select|" +
            "small|source|span|strike|strong|style|sub|summary|sup|svg|table|tbody|td|template|textarea|tfoot|th|thead|time|title|tr|track|tt|u|ul|var|video|wbr";
    /**
     * Tags listed here get a self-closing toolbar entry in getToolbarKeywords instead of an
     * open/close pair.
     */
    private final String[] compactTags = new String[]{"br","img","input"};
    private final String tagDOCTYPE = "DOCTYPE";
    /**
     * "http-" and "equiv" join across the line break into the single name "http-equiv".
     */
    private final String attributes =
            "accept|accept-charset|accesskey|action|align|alt|async|" +
            "autocomplete|autofocus|autoplay|bgcolor|border|charset|checked|cite|class|" +
            "color|cols|colspan|content|contenteditable|controls|coords|data|data-*|" +
            "datetime|default|defer|dir|dirname|disabled|download|draggable|enctype|" +
            "for|form|formaction|headers|height|hidden|high|href|hreflang|http-" +
            "equiv|id|ismap|kind|label|lang|list|loop|low|max|maxlength|media|method|" +
            "min|multiple|muted|name|novalidate|onabort|onafterprint|onbeforeprint|" +
            "onbeforeunload|onblur|oncanplay|oncanplaythrough|onchange|onclick|" +
            "oncontextmenu|oncopy|oncuechange|oncut|ondblclick|ondrag|ondragend|" +
            "ondragenter|ondragleave|ondragover|ondragstart|ondrop|ondurationchange|" +
            "onemptied|onended|onerror|onfocus|onhashchange|oninput|oninvalid|onkeydown|" +
            "onkeypress|onkeyup|onload|onloadeddata|onloadedmetadata|onloadstart|" +
            "onmousedown|onmousemove|onmouseout|onmouseover|onmouseup|onmousewheel|" +
            "onoffline|ononline|onpagehide|onpageshow|onpaste|onpause|onplay|onplaying|" +
            "onpopstate|onprogress|onratechange|onreset|onresize|onscroll|onsearch|" +
            "onseeked|onseeking|onselect|onstalled|onstorage|onsubmit|onsuspend|" +
            "ontimeupdate|ontoggle|onunload|onvolumechange|onwaiting|onwheel|open|" +
            "optimum|pattern|placeholder|poster|preload|readonly|rel|required|reversed|" +
            "rows|rowspan|sandbox|scope|selected|shape|size|sizes|span|spellcheck|src|" +
            "srcdoc|srclang|srcset|start|step|style|tabindex|target|title|translate|" +
            "type|usemap|value|width|wrap";
    /**
     * In this file only the toolbar uses these values; no highlighting rule is built from them.
     */
    private final String inputTypeValues = "button|checkbox|color|date|datetime-local|email|file|hidden|image|month|number|password|" +
                                           "radio|range|reset|search|submit|tel|text|time|url|week";


    /**
     * The tag rule is case-insensitive and needs "<" or "</" right before the name, so "div" in
     * plain text stays uncolored while "<DIV" is colored. The \b after the group forces the
     * alternation to backtrack, so "<abbr" matches abbr instead of stopping at a. In the string
     * rule the lazy group tries the escape alternatives before ".", so in "a\"b" the
     * backslash-quote is consumed and the match ends at the last quote. Because "." has no s flag,
     * a string cannot span lines. The attribute rule has no "<" requirement, so a word such as
     * title is colored anywhere.
     */
    public HtmlSyntax(boolean isDarkMode) {
        super("html", isDarkMode);

        documentationUrl = "https://www.w3schools.com/html/default.asp";

        // <!-- --> comments
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "<!--.*?-->", colorComment, 2));

        // string
        patternDataArrayList.add(new PatternData("\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.","*?") + "\"", colorString, 1));

        // element keywords < >
        patternDataArrayList.add(new PatternData(inlineFlags("i") + "(?<=\\</?)" + nonCapturingGroup("!" + tagDOCTYPE + "|" + tags) + "\\b", colorKeyword, 1));

        // attributes
        patternDataArrayList.add(new PatternData(inlineFlags("i") + "\\b" + nonCapturingGroup(attributes) + "\\b", colorKeyword2, 0));

        // numbers: integers with trailing dot, decimals with optional suffix, hexadecimals
        String fractional = nonCapturingGroup("\\B\\.\\d|\\b\\d") + "\\d*\\.?\\d*[fld]?\\b";
        // The first alternative takes an integer ending in a dot with no word character after it,
        // such as "5." in "5. item". The fractional one takes "3.14", ".5" or "2f". The third
        // takes hex such as "0x1F".
        patternDataArrayList.add(new PatternData(
                nonCapturingGroup("\\b\\d\\d*\\.\\B") + "|" +
                        nonCapturingGroup(fractional) + "|" +
                         nonCapturingGroup("\\b0x[\\da-fA-F]+\\b"), colorNumber, 0));

        // syntax Highlight style
        updatePattern();
    }


    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> toolbarElements = new ArrayList<>();

        // Splitting on the escaped "|" gives single names. Tags for which AR.indexOf returns above
        // -1 in compactTags get "br />" style text; others get "div></div>". The number 2 + length
        // matches the prefix plus insertion: for div, 2 + 3 = 5 is the length of "<div>", and for
        // br, 2 + 2 = 4 is the length of "<br ".
        for(String keywordTag : tags.split("\\|"))
            if(AR.indexOf(compactTags, keywordTag) > -1)
                toolbarElements.add(new KeywordData("<" + keywordTag + "/>", keywordTag, "<", keywordTag + " />", 2 + keywordTag.length()));
            else
                toolbarElements.add(new KeywordData("<" + keywordTag + ">", keywordTag, "<", keywordTag + "></" + keywordTag + ">", 2 + keywordTag.length()));

        // The 10 is the length of "<!DOCTYPE ", the prefix and insertion up to the final ">".
        toolbarElements.add(new KeywordData("<!" + tagDOCTYPE + ">", tagDOCTYPE, "<!", tagDOCTYPE + " >", 10));

        for(String keywordTag : attributes.split("\\|"))
            toolbarElements.add(new KeywordData(keywordTag));

        for(String keywordTag : inputTypeValues.split("\\|"))
            toolbarElements.add(new KeywordData(keywordTag));

        return toolbarElements;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> toolbarElements = new ArrayList<>();

        toolbarElements.add(new KeywordData("→", "    "));
        // The 2 is the length of "=\"", the point between the two quotes.
        toolbarElements.add(new KeywordData("=\"\"", 2));
        toolbarElements.add(new KeywordData("<"));
        toolbarElements.add(new KeywordData("</"));
        toolbarElements.add(new KeywordData(">"));
        // The 5 is the length of "<!-- ", the point between the two middle spaces.
        toolbarElements.add(new KeywordData("<!--  -->", 5));
        toolbarElements.add(new KeywordData("#"));
        toolbarElements.add(new KeywordData("."));
        toolbarElements.add(new KeywordData("-"));
        toolbarElements.add(new KeywordData("("));
        toolbarElements.add(new KeywordData(")"));
        toolbarElements.add(new KeywordData("&"));
        toolbarElements.add(new KeywordData("_"));
        toolbarElements.add(new KeywordData("/"));
        toolbarElements.add(new KeywordData("!"));

        return toolbarElements;
    }
}
