/*
 * Turns Android views, layout params, SAX attributes, Intents, Uris, arrays and stacks into
 * readable debug text. Most methods build and return a string. The Intent and Uri variants instead
 * pass one labelled line per property to D.w. The methods are static and keep no state, and
 * debugSize reuses debugLayoutParams for its last part.
 */
package com.solvelin.appsupport.helper;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.Stack;

import org.xml.sax.Attributes;

@SuppressWarnings("WeakerAccess")
public class AD {


    /**
     * Joins size readings as key=value pairs, with each pair written a-b. A TextView also gets its
     * min and max bounds. The layout params come last and show as lp=null when the view has none,
     * because string concatenation renders the null from debugLayoutParams as text.
     */
    public static String debugSize(View view) {

        String txt = "";
        txt += "WH=" + view.getWidth() + "-" + view.getHeight();
        txt += ", MWH=" + view.getMeasuredWidth() + "-" + view.getMeasuredHeight();
        txt += ", MS=" + view.getMeasuredState() + "";
        txt += ", MWHS=" + view.getMeasuredWidthAndState() + "-" + view.getMeasuredHeightAndState();
        txt += ", MinimumWH=" + view.getMinimumWidth() + "-" + view.getMinimumHeight();
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            txt += ", MinWH=" + textView.getMinWidth() + "-" + textView.getMinHeight();
            txt += ", MaxWH=" + textView.getMaxWidth() + "-" + textView.getMaxHeight();
        }
        txt += ", lp=" + debugLayoutParams(view.getLayoutParams());
        return txt;
    }

    public static String debugLayoutParams(ViewGroup.LayoutParams lp) {

        if (lp == null)
            return null;
        String txt = "";
        txt += "WH=" + lp.width + "x" + lp.height;
        // Margins appear only for margin-aware params. Start and end are read separately from left
        // and right.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            txt += ", ltrbMargin=" + mlp.leftMargin + "x" + mlp.topMargin + "|" + mlp.rightMargin + "x" + mlp.bottomMargin;
            txt += ", seMargin=" + mlp.getMarginStart() + "x" + mlp.getMarginEnd();
        }
        return txt;
    }


    public static String deb(Attributes attrs) {
        // Starts with the attribute count, and each entry keeps a trailing comma and space. No
        // attributes gives 0[], and one attribute gives 1[{...}, ].
        String txt = attrs.getLength() + "[";
        for (int i = 0; i < attrs.getLength(); i++) {
            txt += "{nm=" + attrs.getQName(i) + ", ty=" + attrs.getType(i) + ", v=" + attrs.getValue(i) + ", uri=" + attrs.getURI(i) + "}, ";
        }
        txt += "]";
        return txt;
    }


    /**
     * The intent is dereferenced from the second line on, so a null intent prints its label line
     * and then throws NullPointerException.
     */
    public static void deb(String leftString, Intent intent) {
        D.w(leftString + "=" + intent);

        D.w(".getAction()=" + intent.getAction());

        D.w(".getDataString()=" + intent.getDataString());
        D.w(".getData()=" + intent.getData());

        // Intent.getIdentifier exists only from API 29, so older devices skip this line instead of
        // failing on a missing method.
        if (Build.VERSION.SDK_INT >= 29)
            D.w(".getIdentifier()=" + intent.getIdentifier());

        D.w(".getPackage()=" + intent.getPackage());
        D.w(".getScheme()=" + intent.getScheme());
        D.w(".getType()=" + intent.getType());

        D.w(".describeContents()=" + intent.describeContents());
        D.w(".filterHashCode()=" + intent.filterHashCode());

        D.w(".getClipData()=" + intent.getClipData());
        D.w(".getComponent()=" + intent.getComponent());
        D.w(".getFlags()=" + intent.getFlags());

        D.w(".getSelector()=" + intent.getSelector());

        D.w(".getCategories()=" + intent.getCategories());

        D.w(".getExtras()=" + intent.getExtras());
    }


    public static void deb(String leftString, Uri uri) {
        D.w(leftString + "=" + uri);
        // A null uri prints only the label line.
        if (uri != null) {
            D.w("getScheme=" + uri.getScheme());
            // Android's Uri reports -1 here when the uri has no port.
            D.w("getPort=" + uri.getPort());
            D.w("getAuthority=" + uri.getAuthority());
            D.w("getHost=" + uri.getHost());
            D.w("getPath=" + uri.getPath());
            D.w("getFragment=" + uri.getFragment());
            D.w("getQuery=" + uri.getQuery());
            D.w("getLastPathSegment=" + uri.getLastPathSegment());

            D.w("getSchemeSpecificPart=" + uri.getSchemeSpecificPart());
            D.w("getUserInfo=" + uri.getUserInfo());
        }
    }


    public static String getTextDebug(String text) {
        // The length is counted on the raw text, before each newline becomes a backslash and n,
        // which keeps the result on one line. Only the escaped text and its closing quote go
        // through AH.shrink. For text a, newline, b, the prefix is [3]" and AH.shrink receives
        // five characters: a, backslash, n, b, quote.
        return "[" + text.length() + "]\"" + AH.shrink(text.replace("\n", "\\n") + "\"", 1000);
    }


    /**
     * Null yields null. Otherwise the length is glued to Arrays.toString, so {1, 2} gives 2[1, 2]
     * and an empty array gives 0[]. The array helpers below use the same format.
     */
    public static String getByteArrayDebug(byte[] byteArray) {
        if (byteArray == null)
            return null;
        return byteArray.length + java.util.Arrays.toString(byteArray);
    }

    public static String getCharArrayDebug(char[] charArray) {
        if (charArray == null)
            return null;
        return charArray.length + java.util.Arrays.toString(charArray);
    }

    public static String getIntArrayDebug(int[] charArray) {
        if (charArray == null)
            return null;
        return charArray.length + java.util.Arrays.toString(charArray);
    }


    public static String getFloatArrayDebug(float[] array) {
        if (array == null)
            return null;
        return array.length + java.util.Arrays.toString(array);
    }

    public static String getObjectArrayDebug(Object[] array) {
        if (array == null)
            return null;
        return array.length + java.util.Arrays.toString(array);
    }


    public static String deb(Stack<?> stack) {
        // Stack extends Vector, so index 0 is the first element pushed. Pushing a then b gives
        // 2[0:a; 1:b; ].
        String all = stack.size() + "[";
        for (int i = 0; i < stack.size(); i++) {
            Object stackElem = stack.get(i);
            all += i + ":" + stackElem + "; ";
        }
        all += "]";
        return all;
    }

}
