package com.zalvotec.debug;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/** Dimension conversions: px = dp * density, rounded. An int dp widens to the float overloads. */
public class DIM {

    /** dp to px with the system density */
    public static int px(float dp) {
        return toPx(Resources.getSystem(), dp);
    }

    public static int px(Context context, float dp) {
        return pxFromDp(context, dp);
    }

    public static int pxFromDp(Context context, float dp) {
        return toPx(context.getResources(), dp);
    }

    public static int pxFromDp(View view, float dp) {
        return pxFromDp(view.getContext(), dp);
    }

    public static float dpFromPx(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    private static int toPx(Resources resources, float dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
