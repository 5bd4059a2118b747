/*
 * Formats ARGB ints as hex and HSV text and shifts a color's tone in the HCT color space. It also
 * copies and pastes colors through CB's clipboard helpers, showing a message on the anchor's root
 * view.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.color.utilities.Hct;
import com.zalvotec.debug.D;
import com.zalvotec.debug.Helper;

public class COL {

    /**
     * @return 6/8-digit uppercase opaque/transparent, e.g. #0000FF or #800000FF
     */
    public static String getShortHex(int color) {
        // Opaque colors drop the alpha byte, so 0xFF0000FF gives #0000FF. 0x800000FF keeps all
        // eight digits and gives #800000FF.
        if (Color.alpha(color) == 255)
            return getColor6Hex(color);
        else
            return getColor8Hex(color);
    }

    /**
     * @return 6/8-digit uppercase opaque/transparent, e.g. 0000FF or 800000FF
     */
    public static String getShortHexNoHash(int color) {
        if (Color.alpha(color) == 255)
            return getColor6HexNoHash(color);
        else
            return getColor8HexNoHash(color);
    }

    /**
     * @param color        int color
     * @param anchorButton button to show "copied to clipboard"
     */
    public static void copy(View anchorButton, int color) {
        copy(anchorButton, getShortHex(color));
    }

    /**
     * @param anchorButton button to show "copied to clipboard"
     * @param color        color string, "#" is prepended if missing
     */
    public static void copy(View anchorButton, String color) {
        // An empty string only reports Nothing to copy. Otherwise 00FF00 is stored and shown as
        // #00FF00.
        if (color.length() > 0) {
            if (!color.startsWith("#"))
                color = "#" + color;
            CB.setClipboardPlainText(anchorButton.getContext(), color);
            Helper.showMessage(anchorButton.getRootView(), color + " copied to clipboard");
        } else
            Helper.showMessage(anchorButton.getRootView(), "Nothing to copy");
    }

    public static Integer paste(View anchorButton) {
        CharSequence stringColor = CB.getClipboardContent(anchorButton.getContext());
        D.w("charSequence=" + stringColor);
        if (stringColor != null) {
            String colorString = stringColor.toString();
            try {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few color names, and throws
                // for anything else, including text with surrounding spaces. Every failure, like
                // an empty clipboard, ends in the message and a null result.
                int color = Color.parseColor(colorString);
                return color;
            } catch (Throwable e) {
                // fallthru
            }
        }
        Helper.showMessage(anchorButton.getRootView(), "No color in clipboard");
        return null;
    }

    /**
     * @return lowercase hex + hsv string
     */
    public static String getColorInfo(int argbColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(argbColor, hsv);
        // Integer.toHexString drops leading zeros, so 0x000000FF prints as #ff rather than
        // #000000ff.
        return "#" + Integer.toHexString(argbColor) + "(h = " + hsv[0] + " ,s = " + hsv[1] + " ,v = " + hsv[2] + ")";
    }

    @Deprecated
    public static String getColorDebug(int color) {
        String hex8 = getColor8Hex(color);
        return hex8 + "(r=" + Color.red(color) + ",g=" + Color.green(color) + ",b=" + Color.blue(color) + ")";
    }

    public static String getColor6Hex(int color) {
        // The mask removes alpha, so 0x800000FF becomes #0000FF.
        String hex6Rrggbb = String.format("#%06X", 0xFFFFFF & color);
        return hex6Rrggbb;
    }

    public static String getColor6HexNoHash(int color) {
        String hex6 = String.format("%06X", 0xFFFFFF & color);
        return hex6;
    }

    @Deprecated
    public static String getColor8Hex(int color) {
        // For an int, %08X prints the two's-complement bits, so an opaque color such as 0xFF0000FF
        // becomes #FF0000FF rather than a negative number.
        String hex8Aarrggbb = String.format("#%08X", color);
        return hex8Aarrggbb;
    }

    public static String getColor8HexNoHash(int color) {
        String hex8 = String.format("%08X", color);
        return hex8;
    }

    public static String getARGBColorHex(int color) {
        String hex8Aarrggbb = String.format("#%08X", color);
        return hex8Aarrggbb;
    }


    public static int getAdjustedToneColor(int color, double toneDiff) {
        D.w("color=" + COL.getColorDebug(color));
        D.w("toneDiff=" + toneDiff);
        Hct hctColor = Hct.fromInt(color);
        D.w("hctColor.getTone()=" + hctColor.getTone());
        // Tone runs from 0 (black) to 100 (white). A positive toneDiff lightens the color and a
        // negative one darkens it, and toInt maps the result back to an ARGB int.
        hctColor.setTone(hctColor.getTone() + toneDiff);
        D.w(">hctColor.getTone()=" + hctColor.getTone());

        int newColor = hctColor.toInt();
        D.w("newColor=" + COL.getColorDebug(newColor));
        return newColor;
    }
}
