/*
 * Hides and shows the soft keyboard through InputMethodManager. The Activity and View overloads
 * derive the missing context or view and forward to the Context+View methods.
 * showKeyboardIfNotShown gives the view focus, asks for the keyboard, and toggles it only if that
 * request was refused.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KB {
    public static void hideKeyboard(Activity activity) {
        // Any view in the window carries the same window token, so using the decor root hides the
        // keyboard whichever view has focus.
        View view = activity.getWindow().getDecorView().getRootView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(View view) {
        Context context = view.getContext();
        hideKeyboard(context, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        // A missing service or a null view makes this a silent no-op.
        if (imm == null || view == null)
            return;

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboardIfNotShown(View view) {
        Context context = view.getContext();
        showKeyboardIfNotShown(context, view);
    }

    public static void showKeyboardIfNotShown(Context context, View view) {
        // Focus is taken first so that the following showSoftInput targets this view.
        view.requestFocusFromTouch();
        boolean shown = showKeyboard(context, view);
        D.w("shown=" + shown);
        // Toggling is only a fallback for when showSoftInput returned false.
        if (!shown)
            toggleKeyboard(context);
    }

    @Deprecated
    public static boolean showKeyboard(Context context, View view) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns true when the input method accepted the request.
        return mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static boolean showKeyboard(View view) {
        final Context context = view.getContext();
        return showKeyboard(context, view);
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


}
