/*
 * Implements AAnalytics on top of Firebase Analytics and Crashlytics: init fetches both instances,
 * and the activity start and stop hooks keep the current activity that sendScreen needs. send
 * turns each call into one Firebase event with a single string parameter, after cut has cleaned
 * the names and the value. sendException records non-fatal throwables with Crashlytics and routes
 * fatal ones back through A as a debug event.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseCrashlytics crashlytics;
    private Activity currentActivity;

    public AFirebaseAnalytics() {
        D.w();
    }

    @Override
    public void sendScreen(String name) {
        // Without a started activity, the screen name is dropped.
        if (currentActivity != null) mFirebaseAnalytics.setCurrentScreen(currentActivity, name, null);
    }

    /**
     * event, key and value cannot be null
     */
    @Override
    public void send(String action, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(cut(key, true), cut(value, false));
        mFirebaseAnalytics.logEvent(cut(action, true), bundle);
    }

    /**
     * Names keep only letters, digits and underscores and are cut to 40 characters; values may
     * also keep = , ; . / and are cut to 100. For example, "beh_click 25%" becomes
     * "beh_click_25_".
     */
    private static String cut(String text, boolean isName) {
        int len = isName?  40 : 100;
        if  (isName) text = text.replaceAll("[^a-zA-Z0-9_]", "_");
        else {
            text = text.replaceAll("[^a-zA-Z0-9_=,;./]", "_");
        }
        return  text.length() > len? text.substring(0, len) : text;
    }

    @Override
    public void sendException(Throwable e, boolean fatal) {
        if (!fatal) {
            crashlytics.recordException(e);
            // Asks Crashlytics to upload any unsent reports now.
            crashlytics.sendUnsentReports();
        }
        else {
            D.e("ERROR: fatal errors are automatically sent to FA (logged as fatal)");
            // The event goes back through A.sendEvent and reaches send here with category "deb"
            // and value "fatal_error_e=<exception>", after cleaning.
            A.sendStatisticalDebugEvent("fatal_error", "e=" + e);
        }
    }

    @Override
    public boolean init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
        // A leaves this provider out when this returns false.
        return mFirebaseAnalytics != null;
    }

    @Override
    public void dispatchLocalHits()                        { }

    @Override
    public void reportActivityStart(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void reportActivityStop(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void enableAdvertisingIdCollection(boolean on)  { }

    @Override
    public void setUserProperty(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }
}
