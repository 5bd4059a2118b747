/*
 * Builds a sorted list of the Java runtime's available charsets for display, as three parallel
 * arrays of label, subtitle and value. getAvailableCharsets reads Charset.availableCharsets() and
 * labels each charset through getRegionalName, falling back to "Other". It joins each charset's
 * canonical name and aliases into a subtitle, sorts by label and then by subtitle, and copies the
 * rows into an AvailableCharsets holder, which can start with one entry supplied by the caller.
 * getRegionalName is a pure lookup, and the list relies on it for grouping: charsets that share a
 * label end up next to each other.
 */
package com.solvelin.texteditor.helpers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;

/**
 * Helper for charset.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CHR {

    // Holds three parallel arrays of equal length: index i of entries, entrySubtitles and
    // entryValues describes the same item, so consumers must read all three at the same index.
    public static class AvailableCharsets {
        public CharSequence[] entries;
        public CharSequence[] entrySubtitles;
        public CharSequence[] entryValues;
    }

    // Per-charset row used only while building and sorting the list; label is the group name from
    // getRegionalName, subtitle the joined name list, value the canonical charset name.
    private static class CharsetData {

        String label, subtitle, value;

        public CharsetData(String label, String subtitle, String value) {
            this.label = label;
            this.subtitle = subtitle;
            this.value = value;
        }
    }

    /**
     * Read available charsets
     * @return sort of 'assoc array' of charsets
     */
    public static AvailableCharsets getAvailableCharsets() {
        // Same as the two-argument version with no leading entry, so the arrays hold exactly one
        // item per collected charset.
        return getAvailableCharsets(null, null);
    }

    // With a non-null firstLabel, the result starts with one extra item: its entry is firstLabel,
    // its value is firstValue (which may itself be null) and its subtitle slot stays null. With a
    // null firstLabel, firstValue is ignored.
    public static AvailableCharsets getAvailableCharsets(String firstLabel, String firstValue) {
        AvailableCharsets result = new AvailableCharsets();

        // read charsets
        SortedMap<String, Charset> mCharsets = Charset.availableCharsets();
        // Rows are collected in the map's key order here; the label-based sort below replaces that
        // order.
        List<CharsetData> charsets = new ArrayList<CharsetData>();
        for (String key : mCharsets.keySet()) {
            Charset cs = mCharsets.get(key);
            // A key whose lookup yields no charset adds no row, and because the arrays are sized
            // from the row count, nothing is left empty for it.
            if (cs == null)
                continue;

            // cs.name() is the canonical name; the loop key is used only for the map lookup.
            String charsetName = cs.name();
            // The canonical name always comes first, and aliases equal to it ignoring case are
            // dropped; e.g. a charset named "A" with aliases "a" and "B" gives the list A, B.
            List<String> aliases = new ArrayList<String>();
            aliases.add(charsetName);
            for (String item : cs.aliases())
                if (!item.equalsIgnoreCase(charsetName))
                    aliases.add(item);

            // The subtitle starts empty so that the separator check below adds no comma before the
            // first name.
            String subtitle = "";
            String name = getRegionalName(charsetName);
            // getRegionalName returns an empty string for names it does not know, and those
            // charsets are grouped under the label "Other".
            if (name.length() <= 0)
                name = "Other";
            // Joins the names with ", " between them and no trailing separator, so the example
            // above becomes the subtitle "A, B".
            for (String item: aliases) {
                if (subtitle.length() > 0)
                    subtitle += ", ";
                subtitle += item;
            }
            // The stored value is the canonical name, which Charset.forName accepts, and it does
            // not depend on the display label.
            charsets.add(new CharsetData(name, subtitle, cs.name()));
        }

        // sort
        Collections.sort(charsets, new Comparator<CharsetData>() {
            @Override
            public int compare(CharsetData data1, CharsetData data2) {
                // Orders by group label ignoring case. Within one label the subtitle decides, and
                // since every subtitle begins with the canonical name, charsets in one group come
                // out alphabetical by name.
                int diff1 = data1.label.compareToIgnoreCase(data2.label);
                if (diff1 == 0)
                    return data1.subtitle.compareToIgnoreCase(data2.subtitle);
                // A nonzero label difference wins outright; e.g. a "Greek" row sorts before a
                // "Hebrew" row whatever their subtitles.
                return diff1;
            }
        });

        // insert into result
        int len = charsets.size();
        // len counts the optional leading item so that all three arrays are sized once and stay
        // aligned.
        if (firstLabel != null) // reserve one entry for the first label
            len++;
        // For 3 charsets plus a first label, len is 4: index 0 holds the first label and indices 1
        // to 3 hold the sorted charsets.
        result.entries = new CharSequence[len];
        result.entrySubtitles = new CharSequence[len];
        result.entryValues = new CharSequence[len];
        int ind = 0;
        if (firstLabel != null) { // insert first value if not null
            result.entries[ind] = firstLabel;
            // ind advances only on the value write, after the entry at the same index is set,
            // which keeps the arrays in step.
            result.entryValues[ind++] = firstValue;
        }
        // Copying starts at index 1 when a first label was inserted, otherwise at 0, and follows
        // the sorted order.
        for (int i = 0; i < charsets.size(); i++) { // insert charset names
            CharsetData item = charsets.get(i);
            result.entries[ind] = item.label;
            result.entrySubtitles[ind] = item.subtitle;
            result.entryValues[ind++] = item.value;
        }
        return result;
    }

    // Maps an exact, case-sensitive canonical charset name to a display group label, so aliases or
    // differently cased names do not match. Any name not listed yields an empty string; this
    // includes null, because each literal-first equals call returns false for it. Many names share
    // one label, and the caller relies on equal labels to place those charsets together after
    // sorting.
    public static String getRegionalName(String charsetName) {

        // Normal
        if ("Adobe-Standard-Encoding".equals(charsetName))
            return "Latin: US";

        // The chain is tested top to bottom and returns the label of the first name that equals
        // the argument.
        if ("ISO-8859-1".equals(charsetName))   return "Latin: Western European";
        else if ("ISO-8859-10".equals(charsetName))   return "Latin: Western European";
        else if ("ISO-8859-15".equals(charsetName))   return "Latin: Western European";
        else if ("ISO-8859-2".equals(charsetName))    return "Latin: Central European";
        else if ("ISO-8859-3".equals(charsetName))    return "Latin: S-E Europe";
        else if ("ISO-8859-4".equals(charsetName))    return "Latin: Baltic";
        else if ("ISO-8859-5".equals(charsetName))    return "Cyrillic";
        else if ("ISO-8859-6".equals(charsetName))    return "Arabic";
        else if ("ISO-8859-7".equals(charsetName))    return "Greek";
        else if ("ISO-8859-8".equals(charsetName))    return "Hebrew";
        else if ("ISO-8859-9".equals(charsetName))    return "Latin: Turkish";
        else if ("ISO-8859-14".equals(charsetName))   return "Latin: Celtic";
        else if ("ISO-8859-13".equals(charsetName))   return "Latin: Estonian";
        else if ("IBM775".equals(charsetName))        return "Latin: Baltic";
        else if ("IBM850".equals(charsetName))        return "Latin: Western European";
        else if ("IBM852".equals(charsetName))        return "Latin: Central European";
        else if ("IBM855".equals(charsetName))        return "Cyrillic";
        else if ("IBM857".equals(charsetName))        return "Latin: Turkish";
        else if ("IBM00858".equals(charsetName))        return "Latin";
        else if ("IBM860".equals(charsetName))        return "Latin: Portuguese";
        else if ("IBM861".equals(charsetName))        return "Latin: Icelandic";
        else if ("IBM862".equals(charsetName))        return "Hebrew";
        else if ("IBM863".equals(charsetName))        return "Latin: French Canadian";
        else if ("IBM864".equals(charsetName))        return "Arabic";
        else if ("IBM865".equals(charsetName))        return "Latin: Nordic";
        else if ("IBM866".equals(charsetName))        return "Cyrillic";
        else if ("IBM868".equals(charsetName))        return "Arabic: Pakistan";
        else if ("IBM869".equals(charsetName))        return "Greek";
        else if ("IBM870".equals(charsetName))        return "Latin";
        else if ("IBM871".equals(charsetName))        return "Latin: Icelandic";
        else if ("IBM918".equals(charsetName))        return "Arabic: Pakistan";
        else if ("IBM-Thai".equals(charsetName))      return "Indic: Thai";
        else if ("TIS-620".equals(charsetName))       return "Indic: Thai";
        else if ("x-ISCII91".equals(charsetName))     return "Indic";
        else if ("x-iscii-be".equals(charsetName))    return "Indic: Bengali";
        else if ("x-iscii-gu".equals(charsetName))    return "Indic: Gujarati";
        else if ("x-iscii-ka".equals(charsetName))    return "Indic: Kannada";
        else if ("x-iscii-ma".equals(charsetName))    return "Indic: Malayalam";
        else if ("x-iscii-or".equals(charsetName))    return "Indic: Oriya";
        else if ("x-iscii-pa".equals(charsetName))    return "Indic: Punjabi";
        else if ("x-iscii-ta".equals(charsetName))    return "Indic: Tamil";
        else if ("x-iscii-te".equals(charsetName))    return "Indic: Telugu";
        else if ("IBM01140".equals(charsetName))        return "Latin: US-Canada";
        else if ("IBM01141".equals(charsetName))        return "Latin: Germany";
        else if ("IBM01142".equals(charsetName))        return "Latin: Denmark-Norway";
        else if ("IBM01143".equals(charsetName))        return "Latin: Finland-Sweden";
        else if ("IBM01144".equals(charsetName))        return "Latin: Italy";
        else if ("IBM01145".equals(charsetName))        return "Latin: Spain";
        else if ("IBM01146".equals(charsetName))        return "Latin: UK";
        else if ("IBM01147".equals(charsetName))        return "Latin: France";
        else if ("IBM01148".equals(charsetName))        return "Latin: International";
        else if ("IBM01149".equals(charsetName))        return "Latin: Icelandic";
        else if ("IBM037".equals(charsetName))        return "Latin: US-Canada";
        else if ("IBM273".equals(charsetName))        return "Latin: Germany";
        else if ("IBM277".equals(charsetName))        return "Latin: Denmark-Norway";
        else if ("IBM278".equals(charsetName))        return "Latin: Finland-Sweden";
        else if ("IBM280".equals(charsetName))        return "Latin: Italy";
        else if ("IBM284".equals(charsetName))        return "Latin: Spain";
        else if ("IBM285".equals(charsetName))        return "Latin: UK";
        else if ("IBM290".equals(charsetName))        return "Japanese: katakana";
        else if ("IBM297".equals(charsetName))        return "Latin: France";
        else if ("IBM420".equals(charsetName))        return "Arabic";
        else if ("IBM424".equals(charsetName))        return "Hebrew";
        else if ("IBM437".equals(charsetName))        return "Latin: US";
        else if ("IBM500".equals(charsetName))        return "Latin";
        else if ("IBM1047".equals(charsetName))        return "Latin";
        else if ("IBM1026".equals(charsetName))       return "Latin: Turkish";
        else if ("hp-roman8".equals(charsetName))     return "Latin";
        else if ("BOCU-1".equals(charsetName))        return "Latin: US";
        else if ("CESU-8".equals(charsetName))        return "Latin: US";
        else if ("SCSU".equals(charsetName))          return "Latin: US";
        else if ("US-ASCII".equals(charsetName))      return "Latin: US";
        else if ("Shift_JIS".equals(charsetName))     return "Japanese";
        else if ("EUC-JP".equals(charsetName))        return "Japanese";
        else if ("ISO-2022-JP".equals(charsetName))   return "Japanese";
        else if ("ISO-2022-JP-1".equals(charsetName)) return "Japanese";
        else if ("EUC-KR".equals(charsetName))        return "Korean";
        else if ("ISO-2022-KR".equals(charsetName))   return "Korean";
        else if ("GB18030".equals(charsetName))       return "Chinese";
        else if ("HZ-GB-2312".equals(charsetName))    return "Chinese";
        else if ("GBK".equals(charsetName))           return "Chinese: Simplified";
        else if ("Big5".equals(charsetName))          return "Chinese (Traditional)";
        else if ("Big5-HKSCS".equals(charsetName))    return "Chinese (Traditional)";
        else if ("UTF-16".equals(charsetName))        return "Latin";
        else if ("UTF-16BE".equals(charsetName))      return "Latin";
        else if ("UTF-16LE".equals(charsetName))      return "Latin";
        else if ("UTF-32".equals(charsetName))        return "Latin";
        else if ("UTF-32BE".equals(charsetName))      return "Latin";
        else if ("UTF-32LE".equals(charsetName))      return "Latin";
        else if ("UTF-7".equals(charsetName))         return "Latin: US";
        else if ("UTF-8".equals(charsetName))         return "Latin: US";

        // Special
        else if ("cp851".equals(charsetName))          return "Greek";
        else if ("cp1363".equals(charsetName))         return "Korean";
        else if ("macintosh".equals(charsetName))      return "Latin: Western European";
        else if ("x-mac-greek".equals(charsetName))    return "Greek";
        else if ("x-mac-cyrillic".equals(charsetName)) return "Cyrillic";
        else if ("x-mac-centraleurroman".equals(charsetName)) return "Latin: Central European";
        else if ("x-mac-turkish".equals(charsetName))  return "Latin: Turkish";
        else if ("x-IBM737".equals(charsetName))       return "Greek";
        else if ("x-IBM856".equals(charsetName))       return "Hebrew";
        else if ("x-IBM874".equals(charsetName))       return "Indic: Thai";
        else if ("x-iso-8859-11".equals(charsetName))  return "Indic: Thai";
        else if ("x-IBM875".equals(charsetName))       return "Greek";
        else if ("x-IBM922".equals(charsetName))       return "Latin: Estonian";
        else if ("x-IBM930".equals(charsetName))       return "Japanese";
        else if ("x-IBM933".equals(charsetName))       return "Korean";
        else if ("x-IBM935".equals(charsetName))       return "Chinese: Simplified";
        else if ("x-IBM937".equals(charsetName))       return "Chinese (Traditional)";
        else if ("x-IBM939".equals(charsetName))       return "Japanese";
        else if ("x-IBM942".equals(charsetName))       return "Japanese";
        else if ("x-IBM943".equals(charsetName))       return "Japanese";
        else if ("x-IBM949".equals(charsetName))       return "Korean";
        else if ("x-IBM949C".equals(charsetName))      return "Korean";
        else if ("x-IBM950".equals(charsetName))       return "Chinese: Hong Kong, Taiwan";
        else if ("x-IBM964".equals(charsetName))       return "Chinese: Taiwan";
        else if ("x-IBM970".equals(charsetName))       return "Korean";
        else if ("x-IBM1006".equals(charsetName))      return "Arabic: Pakistan";
        else if ("x-IBM1025".equals(charsetName))      return "Cyrillic";
        else if ("x-IBM1097".equals(charsetName))      return "Arabic: Persian";
        else if ("x-IBM1098".equals(charsetName))      return "Arabic: Persian";
        else if ("x-IBM1112".equals(charsetName))      return "Latin: Latvia, Lithuania";
        else if ("x-IBM1122".equals(charsetName))      return "Latin: Estonian";
        else if ("x-IBM1123".equals(charsetName))      return "Cyrillic: Ukraine";
        else if ("x-IBM1124".equals(charsetName))      return "Cyrillic: Ukraine";
        else if ("x-IBM33722".equals(charsetName))     return "Japanese";
        else if ("x-MS950-HKSCS".equals(charsetName))  return "Chinese (Traditional)";
        else if ("x-UTF-16LE-BOM".equals(charsetName)) return "Latin";
        else if ("KOI8-R".equals(charsetName))         return "Cyrillic";
        else if ("KOI8-U".equals(charsetName))         return "Cyrillic";
        else if ("windows-1257".equals(charsetName))   return "Latin: Baltic";
        else if ("windows-1256".equals(charsetName))   return "Arabic";
        else if ("windows-1255".equals(charsetName))   return "Hebrew";
        else if ("windows-1254".equals(charsetName))   return "Latin: Turkish";
        else if ("windows-1253".equals(charsetName))   return "Greek";
        else if ("windows-1252".equals(charsetName))   return "Latin: Western European";
        else if ("windows-1251".equals(charsetName))   return "Cyrillic";
        else if ("windows-1250".equals(charsetName))   return "Latin: Central European";
        else if ("windows-1258".equals(charsetName))   return "Latin: Vietnamese";

        // The empty string is the not-found signal, which getAvailableCharsets turns into "Other".
        return "";
    }
}
