/*
 * Supplies CSS syntax highlighting and toolbar completions for the editor. The keyword lists are
 * kept as pipe-separated strings, and the same strings serve two purposes: the constructor uses
 * them as regex alternations, and getToolbarKeywords splits them into single words. The
 * constructor adds PatternData entries to the inherited patternDataArrayList for comments,
 * strings, IDs, classes, pseudo-selectors, properties, values, tags and numbers. It calls
 * updatePattern once all of them are in place. hasExtension matches the css extension, and
 * getToolbarSymbols offers only the shared symbol set.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class CssSyntax extends Syntax {
    /**
     * Color keywords, highlighted with the values and offered as toolbar words. Entries are
     * separated by |, so an entry containing | would be split into two toolbar words and become
     * two alternatives in the regex.
     */
    private static final String colorNames = "AliceBlue|AntiqueWhite|Aqua|Aquamarine|Azure|Beige|Bisque|Black|BlanchedAlmond|Blue|BlueViolet|Brown|BurlyWood|CadetBlue|Chartreuse|Chocolate|Coral|CornflowerBlue|Cornsilk|Crimson|Cyan|DarkBlue|DarkCyan|DarkGoldenRod|DarkGray|DarkGrey|DarkGreen|DarkKhaki|DarkMagenta|DarkOliveGreen|DarkOrange|DarkOrchid|DarkRed|DarkSalmon|DarkSeaGreen|DarkSlateBlue|DarkSlateGray|DarkSlateGrey|DarkTurquoise|DarkViolet|DeepPink|DeepSkyBlue|DimGray|DimGrey|DodgerBlue|FireBrick|FloralWhite|ForestGreen|Fuchsia|Gainsboro|GhostWhite|Gold|GoldenRod|Gray|Grey|Green|GreenYellow|HoneyDew|HotPink|IndianRed|Indigo|Ivory|Khaki|Lavender|LavenderBlush|LawnGreen|LemonChiffon|LightBlue|LightCoral|LightCyan|LightGoldenRodYellow|LightGray|LightGrey|LightGreen|LightPink|LightSalmon|LightSeaGreen|LightSkyBlue|LightSlateGray|LightSlateGrey|LightSteelBlue|LightYellow|Lime|LimeGreen|Linen|Magenta|Maroon|MediumAquaMarine|MediumBlue|MediumOrchid|MediumPurple|MediumSeaGreen|MediumSlateBlue|MediumSpringGreen|MediumTurquoise|MediumVioletRed|MidnightBlue|MintCream|MistyRose|Moccasin|NavajoWhite|Navy|OldLace|Olive|OliveDrab|Orange|OrangeRed|Orchid|PaleGoldenRod|PaleGreen|PaleTurquoise|PaleVioletRed|PapayaWhip|PeachPuff|Peru|Pink|Plum|PowderBlue|Purple|RebeccaPurple|Red|RosyBrown|RoyalBlue|SaddleBrown|Salmon|SandyBrown|SeaGreen|SeaShell|Sienna|Silver|SkyBlue|SlateBlue|SlateGray|SlateGrey|Snow|SpringGreen|SteelBlue|Tan|Teal|Thistle|Tomato|Turquoise|Violet|Wheat|White|WhiteSmoke|Yellow|YellowGreen";
    
    /**
     * Function names. The highlighting pattern matches only the bare name, but in the toolbar each
     * name gets "()" appended.
     */
    private static final String functions = "attr|calc|conic-gradient|counter|cubic-bezier|hsl|hsla|linear-gradient|max|min|radial-gradient|repeating-conic-gradient|repeating-linear-gradient|repeating-radial-gradient|rgb|rgba|var";
    /**
     * Longer names come before their own prefixes, as in "animation-delay" before "animation". The
     * alternation is tried left to right and \b holds between "n" and "-", so listing "animation"
     * first would stop the match at "animation" and colour only that part of "animation-delay".
     */
    private static final String props = "accent-color|align-content|align-items|align-self|all|animation-delay|animation-direction|animation-duration|animation-fill-mode|animation-iteration-count|animation-name|animation-play-state|animation-timing-function|animation|aspect-ratio|backdrop-filter|backface-visibility|background-attachment|background-blend-mode|background-clip|background-color|background-image|background-origin|background-position-x|background-position-y|background-position|background-repeat|background-size|background|block-size|border-block-color|border-block-end-color|border-block-end-style|border-block-end-width|border-block-start-color|border-block-start-style|border-block-start-width|border-block-style|border-block-width|border-block|border-bottom-color|border-bottom-left-radius|border-bottom-right-radius|border-bottom-style|border-bottom-width|border-bottom|border-collapse|border-color|border-image-outset|border-image-repeat|border-image-slice|border-image-source|border-image-width|border-image|border-inline-color|border-inline-end-color|border-inline-end-style|border-inline-end-width|border-inline-start-color|border-inline-start-style|border-inline-start-width|border-inline-style|border-inline-width|border-inline|border-left-color|border-left-style|border-left-width|border-left|border-radius|border-right-color|border-right-style|border-right-width|border-right|border-spacing|border-style|border-top-color|border-top-left-radius|border-top-right-radius|border-top-style|border-top-width|border-top|border-width|border|bottom|box-decoration-break|box-reflect|box-shadow|box-sizing|break-after|break-before|break-inside|caption-side|caret-color|@charset|clear|clip|color|column-count|column-fill|column-gap|column-rule-color|column-rule-style|column-rule-width|column-rule|column-span|column-width|columns|content|counter-increment|counter-reset|cursor|direction|display|empty-cells|filter|flex-basis|flex-direction|flex-flow|flex-grow|flex-shrink|flex-wrap|flex|float|@font-face|font-family|font-feature-settings|@font-feature-values|font-kerning|font-language-override|font-size-adjust|font-size|font-stretch|font-style|font-synthesis|font-variant-alternates|font-variant-caps|font-variant-east-asian|font-variant-ligatures|font-variant-numeric|font-variant-position|font-variant|font-weight|font|gap|grid-area|grid-auto-columns|grid-auto-flow|grid-auto-rows|grid-column-end|grid-column-gap|grid-column-start|grid-column|grid-gap|grid-row-end|grid-row-gap|grid-row-start|grid-row|grid-template-areas|grid-template-columns|grid-template-rows|grid-template|grid|hanging-punctuation|height|hyphens|image-rendering|@import|inline-size|inset-block-end|inset-block-start|inset-block|inset-inline-end|inset-inline-start|inset-inline|inset|isolation|justify-content|justify-items|justify-self|@keyframes|left|letter-spacing|line-break|line-height|list-style-image|list-style-position|list-style-type|list-style|margin-block-end|margin-block-start|margin-block|margin-bottom|margin-inline-end|margin-inline-start|margin-inline|margin-left|margin-right|margin-top|margin|mask-clip|mask-composite|mask-image|mask-mode|mask-origin|mask-position|mask-repeat|mask-size|mask-type|mask|max-height|max-width|@media|max-block-size|max-inline-size|min-block-size|min-inline-size|min-height|min-width|mix-blend-mode|object-fit|object-position|offset-anchor|offset-distance|offset-path|offset-rotate|offset|opacity|order|orphans|outline-color|outline-offset|outline-style|outline-width|outline|overflow-anchor|overflow-wrap|overflow-x|overflow-y|overflow|overscroll-behavior-block|overscroll-behavior-inline|overscroll-behavior-x|overscroll-behavior-y|overscroll-behavior|padding-block-end|padding-block-start|padding-block|padding-bottom|padding-inline-end|padding-inline-start|padding-inline|padding-left|padding-right|padding-top|padding|page-break-after|page-break-before|page-break-inside|paint-order|perspective-origin|perspective|place-content|place-items|place-self|pointer-events|position|quotes|resize|right|rotate|row-gap|scale|scroll-behavior|scroll-margin-block-end|scroll-margin-block-start|scroll-margin-block|scroll-margin-bottom|scroll-margin-inline-end|scroll-margin-inline-start|scroll-margin-inline|scroll-margin-left|scroll-margin-right|scroll-margin-top|scroll-margin|scroll-padding-block-end|scroll-padding-block-start|scroll-padding-block|scroll-padding-bottom|scroll-padding-inline-end|scroll-padding-inline-start|scroll-padding-inline|scroll-padding-left|scroll-padding-right|scroll-padding-top|scroll-padding|scroll-snap-align|scroll-snap-stop|scroll-snap-type|scrollbar-color|tab-size|table-layout|text-align-last|text-align|text-combine-upright|text-decoration-color|text-decoration-line|text-decoration-style|text-decoration-thickness|text-decoration|text-emphasis|text-indent|text-justify|text-orientation|text-overflow|text-shadow|text-transform|text-underline-position|top|transform-origin|transform-style|transform|transition-delay|transition-duration|transition-property|transition-timing-function|transition|translate|unicode-bidi|user-select|vertical-align|visibility|white-space|widows|width|word-break|word-spacing|word-wrap|writing-mode|z-index";
    /**
     * Entries with a leading colon are pseudo-elements: after the colon added by the pattern,
     * ":before" becomes "::before". Entries without one are pseudo-classes such as ":hover".
     */
    private static final String selectors = "active|:after|:before|checked|default|disabled|empty|enabled|first-child|:first-letter|:first-line|first-of-type|focus|fullscreen|hover|in-range|indeterminate|invalid|lang|last-child|last-of-type|link|:marker|not|nth-child|nth-last-child|nth-last-of-type|nth-of-type|only-of-type|only-child|optional|out-of-range|:placeholder|read-only|read-write|required|root|:selection|target|valid|visited";
    /**
     * HTML tag names, including single letters such as "a", "b" and "i". Because the pattern wraps
     * them in \b, they highlight only as whole words, not inside longer words.
     */
    private static final String tags = "a|abbr|acronym|address|applet|area|article|aside|audio|b|base|basefont|bdi|bdo|big|blockquote|body|br|button|canvas|caption|center|cite|code|col|colgroup|data|datalist|dd|del|details|dfn|dialog|dir|div|dl|dt|em|embed|fieldset|figcaption|figure|font|footer|form|frame|frameset|h1|h2|h3|h4|h5|h6|head|header|hr|html|i|iframe|img|input|ins|kbd|label|legend|li|link|main|map|mark|meta|meter|nav|noframes|noscript|object|ol|optgroup|option|output|p|param|picture|pre|progress|q|rp|rt|ruby|s|samp|script|section|select|small|source|span|strike|strong|style|sub|summary|sup|svg|table|tbody|td|template|textarea|tfoot|th|thead|time|title|tr|track|tt|u|ul|var|video|wbr";
    /**
     * Length units, used only as the optional suffix in the number pattern and as toolbar words.
     */
    private static final String units = "cm|mm|in|px|pt|pc|em|ex|ch|rem|vw|vh|vmin|vmax";
    /**
     * Some entries hold spaces, such as "column dense" and "span 1". The regex matches these as
     * whole phrases, and the split on | keeps them as single toolbar words. "important" has no
     * "!", so in "!important" the match starts at the \b before "i".
     */
    private static final String values = "important|above|absolute|all|all-petite-caps|all-small-caps|allow-end|alpha|alternate|alternate-reverse|always|anywhere|armenian|attr|auto|avoid|avoid-column|avoid-page|avoid-region|backwards|balance|baseline|below|bidi-override|block|blur|bold|bolder|border-box|both|bottom|break-all|break-word|brightness|capitalize|center|circle|cjk-ideographic|clip|clone|close-quote|collapse|color|color-burn|color-dodge|column|column dense|column-reverse|condensed|contain|content-box|contents|contrast|counter|cover|crisp-edges|cubic-bezier|darken|dashed|decimal|decimal-leading-zero|dense|difference|disc|dotted|double|drop-shadow|ease|ease-in|ease-in-out|ease-out|ellipsis|embed|end|exclusion|expanded|extra-condensed|extra-expanded|fill|fill-box|first|fixed|flat|flex|flex-end|flex-start|force-end|forwards|from-font|georgian|grayscale|grid|groove|hebrew|hidden|hide|high-quality|hiragana|hiragana-iroha|horizontal|horizontal-tb|hue|hue-rotate|infinite|inherit|initial|inline|inline-block|inline-flex|inline-grid|inline-table|inset|inside|inter-character|inter-word|invert|isolate|italic|justify|katakana|katakana-iroha|keep-all|keyframename|large|larger|last|left|legacy|lighten|lighter|line-through|linear|list-item|local|lower-alpha|lower-greek|lower-latin|lower-roman|lowercase|ltr|luminance|luminosity|mandatory|manual|margin-box|match-source|matrix|matrix3d|max-content|medium|middle|min-content|mixed|multiply|no-close-quote|no-open-quote|no-repeat|none|normal|normal legacy|nowrap|oblique|offset-anchor|offset-distance|offset-path|offset-rotate|opacity|open-quote|outset|outside|overlay|overline|padding-box|page|path|paused|perspective|petite-caps|pixelated|position offset gradient|pre|pre-line|pre-wrap|preserve-3d|proximity|ray|recto|region|relative|repeat|repeat-x|repeat-y|reverse|ridge|right|rotate|rotate3d|rotateX|rotateY|rotateZ|round|row|row dense|row-reverse|rtl|run-in|running|saturate|saturation|scale|scale-down|scale3d|scaleX|scaleY|scaleZ|screen|scroll|semi-condensed|semi-expanded|separate|sepia|show|sideways|sideways-right|skew|skewX|skewY|slice|small|small-caps|smaller|smooth|solid|space|space-around|space-between|space-evenly|span 1|square|start|static|step-end|step-start|steps|sticky|stretch|stroke-box|sub|super|table|table-caption|table-cell|table-column|table-column-group|table-footer-group|table-header-group|table-row|table-row-group|text|text-bottom|text-top|thick|thin|titling-caps|top|translate|translate3d|translateX|translateY|translateZ|transparent|ultra-condensed|ultra-expanded|underline|unicase|unset|upper-alpha|upper-greek|upper-latin|upper-roman|uppercase|upright|url|use-glyph-orientation|verso|vertical|vertical-lr|vertical-rl|view-box|visible|wavy|wrap|wrap-reverse|x|x-large|x-small|xx-large|xx-small|y";
    
    public CssSyntax( final boolean asPlainText ) {
        super( "css", asPlainText );
        documentationUrl = "https://www.w3schools.com/css/default.asp";

        patternDataArrayList.add( new PatternData( inlineFlags("s") +
                "/\\*.*?\\*/"
                , colorComment, 2) );
        // The escape alternatives consume a backslash together with the next character, so in
        // "a\"b" the inner \" does not close the string. Only an unescaped quote ends the lazy
        // repetition.
        patternDataArrayList.add( new PatternData( "\"" +
                quantifiedGroup( "\\\\[^\"]|\\\\\"|.", "*?" ) + "\"", colorString, 1) );
        
        // [\w-] includes hyphens and digits, so "#main-nav" is taken as one ID token.
        patternDataArrayList.add( new PatternData( "\\#[\\w-]+\\b", colorKeyword3, 1) ); // IDs
        patternDataArrayList.add( new PatternData( "\\.[\\w-]+\\b", colorKeyword4, 1) ); // Classes
        
        // A literal colon followed by a selector name, as in ":hover". For "::after", the
        // pattern's colon takes the first ":" and the entry ":after" matches the rest.
        patternDataArrayList.add( new PatternData( "\\:" +
                nonCapturingGroup( selectors ) +
                "\\b", colorKeyword2, 1) ); // Selectors
        
        patternDataArrayList.add( new PatternData( "\\b" +
                nonCapturingGroup( props ) +
                "\\b", colorKeyword2, 0) ); // Complete Props
        // Values, functions and color names share one group and one colour. The i flag is placed
        // just before colorNames, so it sits between the earlier alternatives and the color names.
        // As an example, "transparent" and "rgb" highlight as values.
        patternDataArrayList.add( new PatternData( "\\b" +
                nonCapturingGroup( values + "|" + // Non-Color Values
                        functions + "|" +
                        inlineFlags("i") + colorNames ) +  //  Colors
                "\\b", colorKeyword4, 0) ); // Standalone Complete Keywords
        
        // With the i flag in front, "DIV" and "div" both match the "div" entry.
        patternDataArrayList.add( new PatternData( inlineFlags("i") +
                "\\b" +
                nonCapturingGroup( tags ) +
                "\\b", colorKeyword, 1) ); // HTML Tags
        
        // Numbers
        final String floatPart = "\\d*\\.?\\d*";
        // numberOnly starts either at a word-boundary digit or at a dot that follows a non-word
        // character, so ".5" after a space qualifies. floatPart then takes the remaining digits
        // and dot, and a unit may follow. For "1.5em", "1" is matched, then ".5", then "em", then
        // \b.
        final String numberOnly = nonCapturingGroup( "\\B\\.\\d|\\b\\d" ) + floatPart + nonCapturingGroup( units ) + "?\\b"; // optional unit
            // The first alternative catches a trailing-dot number like "3." where no word
            // character follows the dot. For "3.5", the \B after the dot fails because "5" is a
            // word character, so matching falls through to numberOnly. The third alternative
            // matches hexadecimal literals such as "0x1F".
            patternDataArrayList.add( new PatternData( nonCapturingGroup( "\\b\\d\\d*\\.\\B" ) + "|" + nonCapturingGroup( numberOnly ) + "|" + nonCapturingGroup( "\\b0x[\\da-fA-F]+\\b" ),
                colorNumber, 0) );
        
        // This call comes last, after every PatternData above has been added to
        // patternDataArrayList.
        updatePattern(); // Update Regex Pattern
    }
    
    /**
     * The comparison is exact and case-sensitive, so "CSS" returns false. A null extension also
     * returns false, because "css".equals(null) is false.
     */
    public static boolean hasExtension( final String extension ) {
        return "css".equals( extension );
    }
    
    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        // Words are added in a fixed group order: tags, properties, values, functions, units,
        // colors, then selectors. Nothing is deduplicated, so "all", which appears in both props
        // and values, is added twice.
        final ArrayList<KeywordData> arrayList = new ArrayList<>();
        
        for ( final String str : tags.split( "\\|" ) ) {
            arrayList.add( new KeywordData( str ) );
        }
        
        for ( final String str : props.split( "\\|" ) ) {
            arrayList.add( new KeywordData( str ) );
        }
        
        for ( final String str : values.split( "\\|" ) ) {
            arrayList.add( new KeywordData( str ) );
        }
        
        for ( final String str : functions.split( "\\|" ) ) {
            // The second argument is the name length plus one. For "rgb()" it is 4, the offset
            // between the two parentheses.
            arrayList.add( new KeywordData( str + "()" , str.length()+1) );
        }
        
        for ( final String str : units.split( "\\|" ) ) {
            arrayList.add( new KeywordData( str ) );
        }
        
        for ( final String str : colorNames.split( "\\|" ) ) {
            arrayList.add( new KeywordData( str ) );
        }
        
        // Each selector becomes text with one leading colon. A leading-colon entry therefore
        // becomes a double-colon pseudo-element.
        for ( final String str : selectors.split( "\\|" ) ) {
            final String str2 = (":"+str);
            if ( str.startsWith(":") ) {
                final String pseudoElement = str.substring( 1 );
                // ":after" gives str2 "::after", the name "after", the prefix "::" and 5+2=7,
                // which is the full length of "::after".
                arrayList.add( new KeywordData( str2, pseudoElement, "::", pseudoElement, pseudoElement.length()+2) );
            } else {
                // "hover" gives ":hover", the name "hover", the prefix ":" and 5+1=6, which is the
                // full length of ":hover".
                arrayList.add( new KeywordData( str2, str, ":", str, str.length()+1) );
            }
        }
        
        return arrayList;
    }
    
    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        // A new list is built on every call and filled only by addCommonToolbarSymbols. CSS adds
        // no symbols of its own.
        final ArrayList<KeywordData> arrayList = new ArrayList<>();
        
        addCommonToolbarSymbols( arrayList );
        
        return arrayList;
    }
}
