/*
 * Launches other installed apps by package name and shows short messages to the user. The openApp
 * overloads all forward to the four-argument form, which gets the package's launch intent from
 * PackageManager, optionally replaces its action and data, and starts it, returning false on
 * failure. Only the two-argument form tells the user about a failure, through showMessage.
 * getLaunchIntent builds an intent without starting it, falling back to a scan of launcher
 * activities through getIntent and getRunableList. showMessage uses a Snackbar on the window when
 * the context is an Activity and a Toast otherwise.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class Helper {
    /**
     * Returns whether the launch started; on false it also shows a message, which the other
     * overloads do not.
     */
    public static boolean openApp(Context context, String pkg) {
        boolean ok = Helper.openApp(context, pkg, null);

        if (!ok) {
            showMessage(context, "App not found");
        }

        return ok;
    }

    public static boolean openApp(Context context, String pkg, Uri openTarget) {
        return openApp(context, pkg, null, openTarget);
    }

    public static boolean openApp(Context context, String pkg, String intent, Uri openTarget) {
        // A null context is rejected with an Error instead of returning false, so callers cannot
        // treat it as an ordinary "not found".
        if (context == null)
            throw new Error("Invalid context=" + context);

        try {
            PackageManager manager = context.getPackageManager();
            // This is null when the package is not installed or has no launcher entry, and then
            // the method falls through to false.
            Intent i = manager.getLaunchIntentForPackage(pkg);
            if (i != null) {
                // The string parameter is an action that replaces the launch intent's ACTION_MAIN.
                if (intent != null)
                    i.setAction(intent);
                if (openTarget != null)
                    i.setData(openTarget);
                // If no activity matches, the ActivityNotFoundException is swallowed; any other
                // Throwable is printed. Both paths return false.
                context.startActivity(i);
                return true;
            }
        } catch (ActivityNotFoundException anfe) {
            //ignore
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when neither lookup finds a launchable activity, or when any exception occurs,
     * including a null context or package.
     */
    public static android.content.Intent getLaunchIntent(Context context, String pkg) {
        try {
            PackageManager manager = context.getPackageManager();
            Intent actionMainIntent = manager.getLaunchIntentForPackage(pkg);

            if (actionMainIntent != null) {
                // cloneFilter keeps only the action, data, type, component and categories, so
                // extras and flags from the original are dropped before BROUGHT_TO_FRONT is added.
                Intent intent = actionMainIntent.cloneFilter();
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return intent;
            }

            // Fallback for packages without a launch intent.
            android.content.Intent mainIntent = Helper.getIntent(pkg, manager);
            if (mainIntent != null) {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return mainIntent;
            }

        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Linear scan over every launcher activity. It returns an explicit MAIN/LAUNCHER intent for
     * the first activity whose package equals pkg, or null if there is none.
     */
    public static android.content.Intent getIntent(String pkg, android.content.pm.PackageManager manager) {

        List<ResolveInfo> resph = getRunableList(manager, false);

        for (ResolveInfo ph : resph) {
            String nm = ph.activityInfo.packageName;
            if (pkg.equals(nm)) {
                android.content.Intent mainActivity = new android.content.Intent(Intent.ACTION_MAIN);
                mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                mainActivity.setClassName(nm, ph.activityInfo.name);
                return mainActivity;
            }
        }
        return null;
    }

    /**
     * Queries with no match flags and returns every activity that answers MAIN with the LAUNCHER
     * category.
     */
    public static List<ResolveInfo> getRunableList(android.content.pm.PackageManager manager, boolean showOnlyApp) {
        Intent mainDummy = new android.content.Intent(Intent.ACTION_MAIN);
        mainDummy.addCategory(Intent.CATEGORY_LAUNCHER);
        return manager.queryIntentActivities(mainDummy, 0);
    }

    public static void showMessage(Context context, String message) {
        D.i("message=" + message);
        D.printCallers(2);
        // A non-Activity context such as an application or service has no window to host a
        // Snackbar, so it gets a long Toast instead.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getWindow().getDecorView();
            showMessage(view, message);
        } else {
            android.widget.Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showMessage(View view, String message) {
        showMessage(view, message, false);
    }

    public static void showMessage(View view, String message, boolean persistant) {
        snackbar(view, message, persistant);
    }

    public static void snackbar(View view, String message, boolean persistant) {
        D.w("message=" + message);
        // Persistent stays until dismissed.
        Snackbar.make(view, message, persistant ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG).show();
    }
}
