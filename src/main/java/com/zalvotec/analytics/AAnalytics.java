package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;

/** An analytics provider that A hands its events, screens and exceptions to */
interface AAnalytics {
    boolean init(Context context);
    void send(String action, String key, String value);
    void sendException(Throwable e, boolean fatal);
    void sendScreen(String name);
    void dispatchLocalHits();
    void reportActivityStart(Activity activity);
    void reportActivityStop(Activity activity);
    void enableAdvertisingIdCollection(boolean on);
    void setUserProperty(String name, String value);
}
