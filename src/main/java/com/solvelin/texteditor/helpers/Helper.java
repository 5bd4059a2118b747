/*
 * Static utilities for the editor. They take file name parts from a URI through the application's
 * file item pattern, look up an open tab by its URI, toggle a search field's visible-password
 * input variation, and check screen sizes in density-independent pixels.
 */
package com.solvelin.texteditor.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;

import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.List;

/**
 * Util methods
 */
public class Helper {

    /**
     * Returns the base name when the pattern yields one, otherwise the whole URI string unchanged.
     */
    public static String extractFileTitle(String fileUri) {
        FilepathParts fp = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), fileUri);
        if (fp != null && !Str.isEmpty(fp.baseName))
            return fp.baseName;
        else
            return fileUri;
    }

    // Get extension. Null if not found
    public static String extractExtension(String fileUri) {
        // A null URI, no pattern match and an empty extension all give null, so callers must check
        // for null.
        if (fileUri == null)
            return null;
        FilepathParts fp = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), fileUri);
        if (fp != null && !Str.isEmpty(fp.extension)) {
            return fp.extension;
        }
        return null; // no extension
    }

    /**
     * fileUri must not be null, because its toString() is called before any check.
     */
    public static TEApplicationTab getTabByFilePath(Context context, List<TEApplicationTab> tabs, Uri fileUri) {
        return getTabByFilePath(context, tabs, fileUri.toString());
    }

    public static TEApplicationTab getTabByFilePath(Context context, List<TEApplicationTab> tabs, String fileUri) {
        if (tabs != null && fileUri != null) {
            // The loop holds the list's monitor, which only excludes other code that also
            // synchronizes on this same list.
            synchronized (tabs) {
                for (TEApplicationTab tab : tabs) {
                    // Returns the first matching tab in list order; a tab with a null URI never
                    // matches here because fileUri is non-null.
                    if (_uriMatches(context, tab.getUri(), fileUri))
                        return tab;
                }
            }
        }
        return null;
    }

    private static boolean _uriMatches(Context context, Uri uri, String filePathToCompare) {
        if (uri == null || filePathToCompare == null)
            return uri == null && filePathToCompare == null;
        String compareTo = filePathToCompare;

        // A match is either the URI's path component or its full string, so both a plain path and
        // a complete URI string find the tab.
        return compareTo.equals(uri.getPath()) || compareTo.equals(uri.toString());
    }

    // show removes the visible-password variation, otherwise it is added
    public static void setInputType(SearchView searchView, boolean show) {
        // Only the visible-password variation bits are changed; all other class and flag bits are
        // kept.
        int inputType = searchView.getInputType();
        int pwdFlag = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        if (show) // remove password flag
            inputType &= ~pwdFlag;
        else // add password flag
            inputType |= pwdFlag;
        searchView.setInputType(inputType);
    }

    public final static boolean HIDE_KB_IF_SMALL_SCREEN_HEIGHT = false;

    public static void hideKeyboardIfSmallScreenHeight(final Activity activity) {
    }

    // debug build with a 315x360 dp screen
    public static boolean isHalfSplitScreenSimulator(Context context) {
        Size size = AH.getDeviceDPSize(context);
        // AH.getDeviceDPSize runs before D.DEBUG is tested, so the size is read in every build
        // even though only debug builds can return true.
        return D.DEBUG && (size.width == 315 && size.height == 360);
    }

    // is height smaller than the minimum for the current orientation
    public static boolean isSmallScreenHeight(Context context) {
        boolean landscape = AH.isLandscapeOrientation(context);
        int minMinHeight = 530;
        int minMaxHeight = 482;
        // Landscape uses the lower threshold; e.g. a landscape height of 411 dp is below 482 and
        // counts as small, while a portrait height of 600 dp is not below 530.
        int minHeight = landscape ? minMaxHeight : minMinHeight;
        Size size = AH.getDeviceDPSize(context);
        return size.height < minHeight;
    }
}
