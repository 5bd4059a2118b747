/*
 * Fetches a JSON list of apps from a remote service at most once per instance, and opens a chosen
 * app on the device or its store page. The constructors can schedule a delayed background load.
 * loadApps starts a thread that calls initApps, which builds the query URL and hands it to
 * request. request parses the reply into the shared apps list and reports success through the
 * listener. The static helpers find a launchable activity for a package, trying a custom action
 * before the standard launcher entry.
 */
package com.zalvotec.appchooser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.selfadview.SelfAdView;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsService {

    /**
     * Filled by the response handler in request, which appends the parsed entries.
     */
    public List<App> apps = new ArrayList<App>();
    Activity activity;
    /**
     * Set before the request is sent, so a second initApps call skips the network even while the
     * first request is still pending.
     */
    boolean appsInitialised = false;
    String categories;
    private RequestQueue mRequestQueue;
    /**
     * Outcome of the latest request. initApps hands this value to listeners once loading has
     * started, and it stays false until a successful response arrives.
     */
    private boolean lastRequestSuccess = false;

    public AppsService(Activity activity) {
        this(activity, true);
    }

    public AppsService(Activity activity, boolean openssl) {
        this(activity, "", openssl);
    }

    public AppsService(Activity activity, String categories, boolean openssl) {
        this.activity = activity;
        this.categories = categories;
        // When true, loading starts automatically after a 10 second delay (1000 * 10 ms), with no
        // loading message and no listener.
        if (openssl) {
            loadApps(1000 * 10, false, null);
        }
    }

    /**
     * Creates one Volley queue per service on first use and reuses it, including for retries.
     */
    private RequestQueue getRequestQueue() {
        if (this.mRequestQueue == null) {
            this.mRequestQueue = Volley.newRequestQueue(this.activity);
        }

        return this.mRequestQueue;
    }

    private void initApps(final boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
        // Repeat calls answer at once with the stored result instead of fetching again.
        if (appsInitialised) {
            if (onFinishListener != null) {
                onFinishListener.run(lastRequestSuccess);
            }
            return;
        }
        if (showLoadingInfo) {
            AH.msg(activity, "Preparing collections.\nPlease wait...");
        }
        appsInitialised = true;
        // The query carries the calling package name, the screen density (such as 2.0) and the
        // category string, which is empty when the shorter constructors are used.
        final String url = "https://apps.example/android/services/api/company-apps/list.php?ap=" + activity.getPackageName() + "&ds=" + activity.getResources().getDisplayMetrics().density + "&ct=" + this.categories;
        D.w("url=" + url);

        // A retry count of 1 allows exactly one extra attempt after a timeout.
        request(url, 1, onFinishListener);
    }

    private void request(final String url, final int retry, final Runnable1<Boolean> onFinishListener) {
        getRequestQueue().add(new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // A malformed reply jumps to the catch below before addAll runs, so
                            // apps is left unchanged and false is reported.
                            App[] tmp = App.parseAppList(response);
                            apps.addAll(Arrays.asList(tmp));
                            lastRequestSuccess = true;

                        } catch (final JSONException e) {
                            D.e("je=" + e);
                            e.printStackTrace();
                            A.sendNonFatalException(e);
                            lastRequestSuccess = false;
                        }

                        if (onFinishListener != null) {
                            onFinishListener.run(lastRequestSuccess);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError e) {
                        // Only timeouts are retried. With retry 1, a first timeout resends with
                        // retry 0, and a second timeout falls through to the failure path. Any
                        // other error fails at once.
                        if (e instanceof TimeoutError) {
                            if (retry > 0) {
                                request(url, retry - 1, onFinishListener);
                                return;
                            }
                        }

                        D.e("error=" + e);
                        e.printStackTrace();
                        A.sendNonFatalException(e);

                        lastRequestSuccess = false;
                        if (onFinishListener != null) {
                            onFinishListener.run(lastRequestSuccess);
                        }
                    }
                }
            )
        );
    }

    public void loadApps(final Runnable1<Boolean> onFinishListener) {
        loadApps(0L, true, onFinishListener);
    }

    /**
     * Runs on a new thread so the delay does not block the caller. If the thread is interrupted
     * during the sleep, initApps is skipped and the listener is never called.
     */
    public void loadApps(final long delayMilis, final boolean showLoadingInfo, final Runnable1<Boolean> onFinishListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delayMilis > 0) {
                        Thread.sleep(delayMilis);
                    }
                    initApps(showLoadingInfo, onFinishListener);

                } catch (final InterruptedException e) {}
            }
        }).start();
    }

    /**
     * Builds an intent limited to the package and returns the first matching activity, or null
     * when none matches.
     */
    protected static ResolveInfo getResolveInfo(final PackageManager packageManager, final String packageName, final String action, final String category) {
        Intent intent2 = new Intent(action);
        intent2.addCategory(category);
        intent2.setPackage(packageName);
        final List<ResolveInfo> sendIntentActivities2 = packageManager.queryIntentActivities(intent2, 0);
        if (sendIntentActivities2.size() > 0) {
            return sendIntentActivities2.get(0);
        }

        return null;
    }

    public static void openApp(final Activity context, final String packageName, final String appLaunchExtra, final int pageOpen) {
        // Tries the custom open_and_scroll action first. Only if the package has no activity for
        // it does this fall back to the regular launcher entry, whose result is not checked.
        if (openApp(context, packageName, "open_and_scroll", "android.intent.category.DEFAULT", appLaunchExtra, pageOpen)) {
            return;
        }
        openApp(context, packageName, "android.intent.action.MAIN", "android.intent.category.LAUNCHER", appLaunchExtra, pageOpen);
    }

    protected static boolean openApp(final Activity context, final String packageName, final String action, final String category, final String appLaunchExtra, final int pageOpen) {
        ResolveInfo resolveInfo = getResolveInfo(context.getPackageManager(), packageName, action, category);
        if (resolveInfo == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.addCategory(category);
        // Targets the resolved component explicitly, so the launch goes to that activity.
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        // The page number is passed as an int extra only when a key is given.
        if (appLaunchExtra != null) {
            intent.putExtra(appLaunchExtra, pageOpen);
        }
        context.startActivity(intent);
        // Passing 0 for both animations suppresses the transition animation.
        context.overridePendingTransition(0, 0);

        return true;
    }

    public static void openAppOrMarket(final Activity activity, final App app, final String openAppExtraKey, final int openAppExtraVal) {
        // Installed apps are opened directly; otherwise the store listing for the package is
        // launched.
        if (SelfAdView.isAppInstalled(activity, app.packageName)) {
            openApp(activity, app.packageName, openAppExtraKey, openAppExtraVal);
            return;
        }

        AH.launchMarketUrl(activity, app.packageName, null);
    }
}
