/*
 * Supplies JavaScript support for the editor: a set of regular-expression rules that colour
 * comments, double-quoted strings, keywords and numbers, plus the keyword and symbol lists for the
 * editing toolbar. The constructor fills the inherited patternDataArrayList in a fixed order and
 * then calls updatePattern(). The toolbar keyword list is built on the first call to
 * getToolbarKeywords and kept in a static field, so every instance shares it. The symbol list is
 * rebuilt on each call to getToolbarSymbols.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

/**
 * Handles files that hasExtension accepts and relies on Syntax for the colour fields, the pattern
 * list, the toolbar helpers and updatePattern().
 */
public class JavaScriptSyntax extends Syntax {

    /**
     * Holds the words of startKeywords followed by those of endKeywords in one alternation, used
     * only for highlighting. A word added to either toolbar list must also be added here to be
     * coloured. Because the pattern puts a word boundary on both sides, the order of alternatives
     * does not matter: for "forEach", the "for" branch fails at the trailing boundary and the
     * regex backtracks to the "forEach" branch.
     */
    private static final String allKeywords   = "true|false|null|return|px|em|try|catch|let|const|var|abs|accessKey|acos|acosh|activeElement|addEventListener|adoptNode|alert|altKey|anchors|animationName|appCodeName|appendChild|applets|appName|appVersion|asin|asinh|assert|assign|atan|atan2|atanh|atob|attributes|availHeight|availWidth|back|baseURI|blur|body|break|btoa|bubbles|button|buttons|cancelable|cbrt|ceil|changeTouches|characterSet|charAt|charCode|charCodeAt|charset|childElementCount|childNodes|children|classList|class|className|clear|clearInterval|clearTimeout|clearWatch|click|clientHeight|clientLeft|clientTop|clientWidth|clientX|clientY|clipboardData|closed|close|closest|clz32|code|colorDepth|compareDocumentPosition|compile|composed|concat|confirm|const|constructor|constructor|contains|contentEditable|continue|console|cookie|cookieEnabled|coordinates|copyWithin|cos|cosh|count|createAttribute|createComment|createDocumentFragment|createElement|createEvent|createTextNode|ctrlKey|currentTarget|data|dataTransfer|debugger|decodeURI|decodeURIComponent|defaultPrevented|defaultStatus|defaultView|delete|deltaX|deltaY|deltaZ|deltaMode|designMode|detail|do|while|doctype|document|documentElement|documentMode|documentURI|domain|domConfig|elapsedTime|elapsedTime|embeds|encodeURI|encodeURIComponent|E|endsWith|entries|error|escape|eval|eventPhase|every|exec|execCommand|exitFullscreen|exp|expm1|export|extends|dir|fill|filter|find|findIndex|floor|focus|for|for|in|forEach|forms|forward|frameElement|frames|from|fromCharCode|fround|fullscreenElement|fullscreenEnabled|function|geolocation|getDate|getDay|getAttribute|getAttributeNode|getBoundingClientRect|getComputedStyle|getCurrentPosition|getElementById|getElementsByClassName|getElementsByName|getElementsByTagName|getFullYear|getHours|getItem|getMilliseconds|getMinutes|getModifierState|getMonth|getNamedItem|getSeconds|getSelection|getTargetRanges|getTime|getTimezoneOffset|getUTCDate|getUTCDay|getUTCFullYear|getUTCHours|getUTCMilliseconds|getUTCMinutes|getUTCMonth|getUTCSeconds|getYear|global|go|group|groupCollapsed|groupEnd|hasAttribute|hasAttributes|hasChildNodes|hasFocus|hash|head|height|history|host|hostname|href|id|if|else|ignoreCase|images|implementation|import|importNode|in|includes|indexOf|Infinity|info|innerHeight|innerHTML|innerText|innerWidth|inputEncoding|inputType|insertAdjacentElement|insertAdjacentHTML|insertAdjacentText|insertBefore|instanceof|isArray|isComposing|isContentEditable|isDefaultNamespace|isEqualNode|isFinite|isId|isInteger|isNaN|isSafeInteger|isSameNode|isSupported|isTrusted|item|join|key|key|keyCode|keys|lang|language|lastChild|lastElementChild|lastIndex|lastIndexOf|lastModified|length|lengthComputable|links|LN2|LN10|loaded|localeCompare|localStorage|location|location|log|log10|log1p|log2|LOG2E|LOG10E|map|match|matches|matchMedia|max|MAX_VALUE|message|metaKey|min|multiline|MIN_VALUE|moveBy|moveTo|MovementX|MovementY|name|namedItem|namespaceURI|NaN|navigator|NEGATIVE_INFINITY|new|newURL|newValue|nextSibling|nextElementSibling|nodeName|nodeType|nodeValue|normalize|normalizeDocument|now|Number|offsetHeight|offsetWidth|offsetLeft|offsetParent|offsetTop|offsetX|offsetY|oldURL|oldValue|onabort|onafterprint|onanimationend|onanimationiteration|onanimationstart|onbeforeprint|onbeforeunload|onblur|oncanplay|oncanplaythrough|onchange|onclick|oncontextmenu|oncopy|oncut|ondblclick|ondrag|ondragend|ondragenter|ondragleave|ondragover|ondragstart|ondrop|ondurationchange|onemptied|onended|onerror|onfocus|onfocusin|onfocusout|onfullscreenchange|onfullscreenerror|onhashchange|oninput|oninvalid|onkeydown|onkeypress|onkeyup|onLine|onload|onloadeddata|onloadedmetadata|onloadstart|onmessage|onmousedown|onmouseenter|onmouseleave|onmousemove|onmouseover|onmouseout|onmouseup|onmousewheel|onoffline|ononline|onopen|onpagehide|onpageshow|onpaste|onpause|onplay|onplaying|onpopstate|onprogress|onratechange|onresize|onreset|onscroll|onsearch|onseeked|onseeking|onselect|onshow|onstalled|onstorage|onsubmit|onsuspend|ontimeupdate|ontoggle|ontouchcancel|ontouchend|ontouchmove|ontouchstart|ontransitionend|onunload|onvolumechange|onwaiting|onwheel|open|opener|origin|outerHeight|outerHTML|outerText|outerWidth|ownerDocument|pageX|pageXOffset|pageY|pageYOffset|parent|parentNode|parentElement|parse|parseFloat|parseInt|pathname|persisted|PI|pixelDepth|platform|pop|port|position|positionError|positionOptions|POSITIVE_INFINITY|preventDefault|print|product|propertyName|protocol|prototype|pseudoElement|push|querySelector|querySelectorAll|random|readyState|reduce|reduceRight|referrer|region|reload|remove|removeAttribute|removeAttributeNode|removeChild|removeEventListener|removeItem|repeat|repeat|replace|replaceChild|requestAnimationFrame|requestFullscreen|resizeBy|resizeTo|reverse|round|pow|previousSibling|previousElementSibling|prompt|prototype|relatedTarget|removeEventListener|removeNamedItem|renameNode|screen|screenLeft|screenTop|screenX|screenY|scripts|scroll|scrollBy|scrollHeight|scrollIntoView|scrollLeft|scrollTo|scrollTop|scrollWidth|scrollX|scrollY|search|search|self|sessionStorage|setAttribute|setAttributeNode|setDate|setFullYear|setHours|setInterval|setItem|setMilliseconds|setMinutes|setMonth|setNamedItem|setSeconds|setTime|setTimeout|setUTCDate|setUTCFullYear|setUTCHours|setUTCMilliseconds|setUTCMinutes|setUTCMonth|setUTCSeconds|setYear|shift|shiftKey|sign|sin|sinh|slice|some|sort|source|specified|splice|split|static|startsWith|state|String|stop|stopImmediatePropagation|stopPropagation|stringify|sqrt|SQRT1_2|SQRT2|status|strictErrorChecking|storageArea|style|substr|substring|super|switch|table|tabIndex|tagName|tan|tanh|target|targetTouches|test|textContent|this|throw|time|timeEnd|timeStamp|title|toDateString|toGMTString|toExponential|toFixed|toJSON|toISOString|toLocaleDateString|toLocaleLowerCase|toLocaleString|toLocaleTimeString|toLocaleUpperCase|toLowerCase|top|toPrecision|toString|total|toTimeString|touches|toUpperCase|toUTCString|trace|transitionend|trim|trunc|try|catch|finally|type|typeof|undefined|unescape|unshift|url|URL|userAgent|UTC|value|valueOf|var|warn|watchPosition|which|width|view|void|while|write|writeln|yield";
    /**
     * Placed at the head of the toolbar, ahead of the shared Java/PHP keywords and the snippets.
     */
    private static final String startKeywords = "true|false|null|return|px|em";
    /**
     * Placed at the tail of the toolbar, after the snippets.
     */
    private static final String endKeywords    = "try|catch|let|const|var|abs|accessKey|acos|acosh|activeElement|addEventListener|adoptNode|alert|altKey|anchors|animationName|appCodeName|appendChild|applets|appName|appVersion|asin|asinh|assert|assign|atan|atan2|atanh|atob|attributes|availHeight|availWidth|back|baseURI|blur|body|break|btoa|bubbles|button|buttons|cancelable|cbrt|ceil|changeTouches|characterSet|charAt|charCode|charCodeAt|charset|childElementCount|childNodes|children|classList|class|className|clear|clearInterval|clearTimeout|clearWatch|click|clientHeight|clientLeft|clientTop|clientWidth|clientX|clientY|clipboardData|closed|close|closest|clz32|code|colorDepth|compareDocumentPosition|compile|composed|concat|confirm|const|constructor|constructor|contains|contentEditable|continue|console|cookie|cookieEnabled|coordinates|copyWithin|cos|cosh|count|createAttribute|createComment|createDocumentFragment|createElement|createEvent|createTextNode|ctrlKey|currentTarget|data|dataTransfer|debugger|decodeURI|decodeURIComponent|defaultPrevented|defaultStatus|defaultView|delete|deltaX|deltaY|deltaZ|deltaMode|designMode|detail|do|while|doctype|document|documentElement|documentMode|documentURI|domain|domConfig|elapsedTime|elapsedTime|embeds|encodeURI|encodeURIComponent|E|endsWith|entries|error|escape|eval|eventPhase|every|exec|execCommand|exitFullscreen|exp|expm1|export|extends|dir|fill|filter|find|findIndex|floor|focus|for|for|in|forEach|forms|forward|frameElement|frames|from|fromCharCode|fround|fullscreenElement|fullscreenEnabled|function|geolocation|getDate|getDay|getAttribute|getAttributeNode|getBoundingClientRect|getComputedStyle|getCurrentPosition|getElementById|getElementsByClassName|getElementsByName|getElementsByTagName|getFullYear|getHours|getItem|getMilliseconds|getMinutes|getModifierState|getMonth|getNamedItem|getSeconds|getSelection|getTargetRanges|getTime|getTimezoneOffset|getUTCDate|getUTCDay|getUTCFullYear|getUTCHours|getUTCMilliseconds|getUTCMinutes|getUTCMonth|getUTCSeconds|getYear|global|go|group|groupCollapsed|groupEnd|hasAttribute|hasAttributes|hasChildNodes|hasFocus|hash|head|height|history|host|hostname|href|id|if|else|ignoreCase|images|implementation|import|importNode|in|includes|indexOf|Infinity|info|innerHeight|innerHTML|innerText|innerWidth|inputEncoding|inputType|insertAdjacentElement|insertAdjacentHTML|insertAdjacentText|insertBefore|instanceof|isArray|isComposing|isContentEditable|isDefaultNamespace|isEqualNode|isFinite|isId|isInteger|isNaN|isSafeInteger|isSameNode|isSupported|isTrusted|item|join|key|key|keyCode|keys|lang|language|lastChild|lastElementChild|lastIndex|lastIndexOf|lastModified|length|lengthComputable|links|LN2|LN10|loaded|localeCompare|localStorage|location|location|log|log10|log1p|log2|LOG2E|LOG10E|map|match|matches|matchMedia|max|MAX_VALUE|message|metaKey|min|multiline|MIN_VALUE|moveBy|moveTo|MovementX|MovementY|name|namedItem|namespaceURI|NaN|navigator|NEGATIVE_INFINITY|new|newURL|newValue|nextSibling|nextElementSibling|nodeName|nodeType|nodeValue|normalize|normalizeDocument|now|Number|offsetHeight|offsetWidth|offsetLeft|offsetParent|offsetTop|offsetX|offsetY|oldURL|oldValue|onabort|onafterprint|onanimationend|onanimationiteration|onanimationstart|onbeforeprint|onbeforeunload|onblur|oncanplay|oncanplaythrough|onchange|onclick|oncontextmenu|oncopy|oncut|ondblclick|ondrag|ondragend|ondragenter|ondragleave|ondragover|ondragstart|ondrop|ondurationchange|onemptied|onended|onerror|onfocus|onfocusin|onfocusout|onfullscreenchange|onfullscreenerror|onhashchange|oninput|oninvalid|onkeydown|onkeypress|onkeyup|onLine|onload|onloadeddata|onloadedmetadata|onloadstart|onmessage|onmousedown|onmouseenter|onmouseleave|onmousemove|onmouseover|onmouseout|onmouseup|onmousewheel|onoffline|ononline|onopen|onpagehide|onpageshow|onpaste|onpause|onplay|onplaying|onpopstate|onprogress|onratechange|onresize|onreset|onscroll|onsearch|onseeked|onseeking|onselect|onshow|onstalled|onstorage|onsubmit|onsuspend|ontimeupdate|ontoggle|ontouchcancel|ontouchend|ontouchmove|ontouchstart|ontransitionend|onunload|onvolumechange|onwaiting|onwheel|open|opener|origin|outerHeight|outerHTML|outerText|outerWidth|ownerDocument|pageX|pageXOffset|pageY|pageYOffset|parent|parentNode|parentElement|parse|parseFloat|parseInt|pathname|persisted|PI|pixelDepth|platform|pop|port|position|positionError|positionOptions|POSITIVE_INFINITY|preventDefault|print|product|propertyName|protocol|prototype|pseudoElement|push|querySelector|querySelectorAll|random|readyState|reduce|reduceRight|referrer|region|reload|remove|removeAttribute|removeAttributeNode|removeChild|removeEventListener|removeItem|repeat|repeat|replace|replaceChild|requestAnimationFrame|requestFullscreen|resizeBy|resizeTo|reverse|round|pow|previousSibling|previousElementSibling|prompt|prototype|relatedTarget|removeEventListener|removeNamedItem|renameNode|screen|screenLeft|screenTop|screenX|screenY|scripts|scroll|scrollBy|scrollHeight|scrollIntoView|scrollLeft|scrollTo|scrollTop|scrollWidth|scrollX|scrollY|search|search|self|sessionStorage|setAttribute|setAttributeNode|setDate|setFullYear|setHours|setInterval|setItem|setMilliseconds|setMinutes|setMonth|setNamedItem|setSeconds|setTime|setTimeout|setUTCDate|setUTCFullYear|setUTCHours|setUTCMilliseconds|setUTCMinutes|setUTCMonth|setUTCSeconds|setYear|shift|shiftKey|sign|sin|sinh|slice|some|sort|source|specified|splice|split|static|startsWith|state|String|stop|stopImmediatePropagation|stopPropagation|stringify|sqrt|SQRT1_2|SQRT2|status|strictErrorChecking|storageArea|style|substr|substring|super|switch|table|tabIndex|tagName|tan|tanh|target|targetTouches|test|textContent|this|throw|time|timeEnd|timeStamp|title|toDateString|toGMTString|toExponential|toFixed|toJSON|toISOString|toLocaleDateString|toLocaleLowerCase|toLocaleString|toLocaleTimeString|toLocaleUpperCase|toLowerCase|top|toPrecision|toString|total|toTimeString|touches|toUpperCase|toUTCString|trace|transitionend|trim|trunc|try|catch|finally|type|typeof|undefined|unescape|unshift|url|URL|userAgent|UTC|value|valueOf|var|warn|watchPosition|which|width|view|void|while|write|writeln|yield";

    /**
     * Null until the first getToolbarKeywords call. It is static, so it is built once and the same
     * list object is then returned to every instance and every caller.
     */
    private static ArrayList<KeywordData> keywordDataList;

    /**
     * Exact, case-sensitive comparison against the extension without a dot. "JS" and ".js" give
     * false, and a null extension gives false because equals is called on the literal.
     */
    public static boolean hasExtension(final String extension){
        return "js".equals(extension);
    }

    /**
     * The updatePattern flag is passed only to the superclass. The updatePattern() call at the end
     * runs whatever the flag's value.
     */
    public JavaScriptSyntax(final boolean updatePattern){
        super("javascript", updatePattern);
        documentationUrl = "https://www.w3schools.com/js/default.asp";

        patternDataArrayList.add(new PatternData(inlineFlags("s") + "/\\*.*?\\*/", colorComment, 2));
        // Each step of the lazy repetition takes either a backslash plus one non-quote character,
        // an escaped quote as a unit, or any single character. Because an escaped quote is
        // consumed whole, "a\"b" is matched entirely instead of ending after a. Without the s
        // flag, the bare dot does not match a line break.
        patternDataArrayList.add(new PatternData("\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.", "*?") + "\"", colorString, 1));
        // Without the s flag the dot stops at a line terminator, so the comment runs only to the
        // end of its line.
        patternDataArrayList.add(new PatternData("//.*", colorComment, 2));
        // The surrounding \b anchors keep partial words uncoloured. In "format", the "for" branch
        // fails at the boundary between r and m, and no other alternative fits the whole word.
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(allKeywords)+ "\\b", colorKeyword, 1));
        // Shared tail of a decimal literal: more digits, an optional dot, more digits, an optional
        // px or em unit, then a word boundary. For "12.5px" after a leading 1, this takes 2, the
        // dot, 5 and px.
        final String number = "\\d*\\.?\\d*" + nonCapturingGroup("px|em") + "?\\b";
        // Three alternatives are tried left to right. The first takes a number ending in a bare
        // dot: in "3.;" the \B between the dot and ";" holds, but in "3.5" it fails and the second
        // branch takes over. The second branch's \B before a leading dot admits ".5" after a space
        // but not after a letter. The hexadecimal branch is reached for "0x1F" because the second
        // branch fails: after "0" there is no word boundary before x.
        patternDataArrayList.add(new PatternData(nonCapturingGroup("\\b\\d\\d*\\.\\B") + "|" + nonCapturingGroup(
                nonCapturingGroup("\\B\\.\\d|\\b\\d") + number) + "|" + nonCapturingGroup("\\b0x[\\da-fA-F]+\\b"), colorNumber, 0));
        updatePattern();
    }

    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        if(keywordDataList == null) {
            // The list is created and assigned inside the argument, so the null check above skips
            // the whole build on every later call.
            add(keywordDataList = new ArrayList<>(), startKeywords);
            addCommonToolbarJavaPhpKeywords(keywordDataList);
            // The third argument of each snippet equals a character offset into its text. Here,
            // "function () {\n" is 14 characters plus a 4-space indent, giving 18, the start of
            // the empty body line. The try snippet likewise gives 5 + 1 + 4 = 10.
            keywordDataList.add(new KeywordData("function..", "function () {\n    \n}", 18));
            keywordDataList.add(new KeywordData("try..catch", "try {\n    \n} catch (e) {\n    \n}", 10));
            // "console.log(" is 12 characters, so 12 is the position between the parentheses.
            // Likewise, "alert(" gives 6.
            keywordDataList.add(new KeywordData("log..", "console.log();", 12));
            keywordDataList.add(new KeywordData("alert..", "alert();", 6));
            add(keywordDataList, endKeywords);
        }
        return keywordDataList;
    }

    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        final ArrayList<KeywordData> toolbarSymbols = new ArrayList<>();
        toolbarSymbols.add(new KeywordData("$"));
        addCommonToolbarSymbols(toolbarSymbols);
        toolbarSymbols.add(new KeywordData("=>"));
        return toolbarSymbols;
    }

}
