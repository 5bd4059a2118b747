package com.zalvotec.helpers;

import com.solvelin.appsupport.helper.MH;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Str {

    public static boolean eq(String s1, String s2) {
        return s1 != null ? s1.equals(s2) : s2 == null;
    }

    public static String getPath(String path, String name) {
        return (path.endsWith("/") ? path : path + "/") + name;
    }

    public static String getFileNameNoExt(String filenameWithExt) {
        int dotIndex = filenameWithExt.lastIndexOf(".");
        return (dotIndex > -1 ? filenameWithExt.substring(0, dotIndex) : filenameWithExt);
    }

    public static <T> String join(String delim, T[] arr) {
        return join(delim, arr != null ? Arrays.asList(arr) : null, "[", "]");
    }

    public static <T> String join(String delim, T[] arr, String arrBegin, String arrEnd) {
        return join(delim, arr != null ? Arrays.asList(arr) : null, arrBegin, arrEnd);
    }

    public static String join(Iterable<?> c) {
        return join(", ", c, "[", "]");
    }

    public static String join(String delim, Iterable<?> c) {
        return join(delim, c, "[", "]");
    }

    public static String join(String delim, Iterable<?> c, String colBegin, String colEnd) {
        if (c == null)
            return "null";

        StringBuilder sb = new StringBuilder();
        if (colBegin != null)
            sb.append(colBegin);

        int i = 0;
        for (Object pair : c) {
            if (i++ > 0)
                sb.append(delim);
            sb.append(pair);
        }

        if (colEnd != null)
            sb.append(colEnd);

        return sb.toString();
    }

    public static String join(String delimPair, String delimPairEqual, Map<?, ?> map, String mapBegin, String mapEnd) {
        if (map == null)
            return "null";

        StringBuilder sb = new StringBuilder();
        sb.append(mapBegin);

        int i = 0;
        for (Map.Entry<?, ?> pair : map.entrySet()) {
            if (i++ > 0)
                sb.append(delimPair);
            sb.append(pair.getKey());
            sb.append(delimPairEqual);
            sb.append(pair.getValue());
        }

        sb.append(mapEnd);

        return sb.toString();
    }

    public static String progress(float part, float total) {
        return Math.round(part * 100f / total) + "%";
    }

    public static String capitalize(String src) {
        if (src == null || src.length() == 0)
            return "";

        char c = src.charAt(0);

        if (Character.isUpperCase(c))
            return src;

        c = Character.toUpperCase(c);
        return c + src.substring(1);
    }

    public static String octetUnits(long value, int unitedAccuracy) {
        String unit = "";
        float res = (float) value;
        if (res > 1024.f) {
            unit = "K";
            res /= 1024.f;
        }
        if (res > 1024.f) {
            unit = "M";
            res /= 1024.f;
        }
        if (res > 1024.f) {
            unit = "G";
            res /= 1024.f;
        }

        return MH.round(res, Math.max(unitedAccuracy - (int) Math.log10(res) - 1, 0)) + " " + unit;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isWhitespace(CharSequence cs) {
        if (isEmpty(cs))
            return true;

        int sz = cs.length();

        for (int i = 0; i < sz; i++) {
            if (Character.isWhitespace(cs.charAt(i)) == false)
                return false;
        }
        return true;
    }

    public static String getSafeFilename(String filename) {
        return filename.replaceAll("[\\?\\\\/:|<>\\*]", " ");
    }
    //replace wrong characters with spaces

    public static String format(String format, Object...args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    public static String getSafeFilename(String title, String replacer) {
        return removeUnsafeFilenameChars(title, replacer).trim();
    }

    public static String removeUnsafeFilenameChars(String name, String replacer) {
        // Replace bad FAT32/16/VFAT filesystem characters first
        String sanitizedName = name.replaceAll("[\\x00-\\x1F\"*/:<>?\\\\|\\x7F]", replacer);
        // Remove invalid UTF8 BMP characters
        return removeInvalidUTF8BMPCharacters(sanitizedName, replacer);
    }

    public static String removeInvalidUTF8BMPCharacters(String name, String replacer) {
        if (name == null)
            return null;

        // first, silently replace anything outside the BMP plane (> 0xFFFF) right away. Those are
        // not invalid, just not reliable across encodings, decodings and system fonts.
        name = name.replaceAll("[^\u0000-\uFFFF]", replacer != null ? replacer : "");

        Charset utf8Charset = Charset.forName("UTF-8");
        CharsetDecoder decoder = utf8Charset.newDecoder();

        if (replacer != null && replacer.length() == 1)
            decoder.replaceWith(replacer);

        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        ByteBuffer buf = ByteBuffer.wrap(name.getBytes(utf8Charset));
        CharBuffer out;
        try {
            // convert to UTF8 bytes and back, replacing unmappable or malformed byte sequences with specified replacer
            out = decoder.decode(buf);
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    public static String add(String src, String delim, String add) {
        boolean has = src != null && src.isEmpty() == false;
        StringBuilder sb = new StringBuilder();
        sb.append(has ? (src + delim) : "");
        sb.append(add);
        return sb.toString();
    }

    public static String cutPrefix(String prefix, String src) {
        if (src == null)
            return null;

        return src.startsWith(prefix) ? src.substring(prefix.length()) : src;
    }

    public static String cutSuffix(String src, String suffix) {
        if (src == null)
            return null;

        return src.endsWith(suffix) ? src.substring(0, src.length() - suffix.length()) : src;
    }

    public static String decode(String text) {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Throwable ex) {
            ex.printStackTrace();
            return text;
        }
    }

    public static String findFirstMatch(String regex, String src) {
        if (regex == null || src == null)
            return null;
        try {
            Matcher matcher = Pattern.compile(regex).matcher(src);
            if (matcher.find())
                return matcher.group();
        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String substring(String src, int startIndex, int endIndex) {
        startIndex = (startIndex < 0 ? 0 : startIndex);

        int len = src.length();
        endIndex = (endIndex > len ? len : endIndex);

        return src.substring(startIndex, endIndex);
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }
}
