/*
 * Static front end that passes analytics calls to a list of AAnalytics providers built from
 * provider names. contextStart must run first: it stores the context and provider names, computes
 * the on flag from the platform switch and the debug-build and debug-device settings, and builds
 * providers only when tracking is allowed. Each method that reaches a provider first checks
 * canNotTrack and the provider list, so calls made before contextStart, or after no provider
 * initialized, reach no provider. sendEvent adds once-only events kept in default
 * SharedPreferences, random sampling and a percentage tag before the low-level send. The remaining
 * helpers format ranges, powers of two, dates, device and locale strings.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalvotec.debug.D;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class A {

    public static final boolean DEBUG = false;
    /**
     * Together with ENABLE_ON_DEBUG_BUILD, this lets contextStart keep tracking on for debug
     * devices and debug builds; both default to off.
     */
    public static Boolean ENABLE_ON_TEST_DEVICES = false;
    static private boolean ENABLE_ON_DEBUG_BUILD = false;

    public static int ANR_TIMEOUT_MS = 5 * 1000;

    static final boolean SEND_SCREEN_EVENTS = false;

    /**
     * Tri-state switch: null until contextStart runs, which canNotTrack logs as an error and
     * treats as not tracking; initAnalytics sets it to false when no provider initializes.
     */
    private static Boolean on = null;

    private static String lastScreenName = null;
    private static String viewPrefix = "";
    /**
     * Per-key screen-name suffixes, e.g. "state" mapped to " (paused)", wrapped so single reads
     * and writes from different threads are synchronized.
     */
    private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<String, String>());

    /**
     * Initialized providers; stays null until initAnalytics finds at least one, and is set back to
     * null when none initialize.
     */
    private static ArrayList<AAnalytics> analytics;
    private static Context context;

    public static ArrayList<String> providers;

    public static Boolean isOn () {
       return on;
    }

    public static void contextStart(Context context, ArrayList<String> providers, boolean enableOnPlatform) {
        A.context = context;
        A.providers = providers;
        viewPrefix = D.isDebugBuild? "[TESTER] " : "";
        // Tracking needs the platform switch, and also the matching ENABLE_ flag on a debug build
        // or a debug device; e.g. a release build on a debug device stays off unless
        // ENABLE_ON_TEST_DEVICES is true.
        on = enableOnPlatform && (!D.isDebugBuild || ENABLE_ON_DEBUG_BUILD) && (!D.isDebugDevice || ENABLE_ON_TEST_DEVICES);
        // Providers are built only when tracking is on, and initAnalytics may still turn it off.
        if (!canNotTrack()) {
            initAnalytics(context);
        }
        D.e(on? "<<< Analytics is enabled >>>" : "<<< Analytics is disabled >>>");
        // On the first call the map has no "state" entry, so null differs from "" and the value is
        // stored, followed by a call to the no-op sendScreen.
        updateScreenSuffix("state", "");
    }

    public static void activityStart (Activity activity) {
        if (canNotTrack() || analytics == null) return;

        for (AAnalytics a : analytics) {
            a.reportActivityStart(activity);
        }
    }

    public static void activityStop (Activity activity) {
        if (canNotTrack()) return;

        // The suffix is updated before the provider check, so it changes even when no provider
        // initialized.
        updateScreenSuffix("state", " (stopped)");
        if (analytics == null) return;

        for (AAnalytics a : analytics) {
            a.reportActivityStop(activity);
        }
    }

    public static void activityResume () {
        updateScreenSuffix("state", "");
    }

    public static void activityPause () {
        updateScreenSuffix("state", " (paused)");
    }

    public static void updateScreenPrefix(String viewPrefix) {
        A.viewPrefix = viewPrefix;
        sendScreen(lastScreenName);
    }

    public static void updateScreenSuffix(String key, String viewSuffix) {
        // An unchanged suffix, compared null-safely, skips both the map write and the screen
        // resend; a null suffix removes the key.
        if (!equals(viewSuffix, viewSuffixes.get(key))) {
            if (viewSuffix != null) viewSuffixes.put(key, viewSuffix);
            else viewSuffixes.remove(key);
            sendScreen(lastScreenName);
        }
    }

    /**
     * Does nothing, so prefix and suffix changes reach no provider.
     */
    public static void sendScreen(String name) {
        // screen events are not sent
    }

    protected static void debugMap(Map<String, String> map) {
        D.i("---map.size()=" + map.size());
        D.printCallers(2);
        for (String key : map.keySet()) {
            D.i(key + "=" + map.get(key));
        }
        D.i("---");
    }

    @Deprecated
    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * send event (only the first time if counterOccurence is 0), generate percentage, use probabilistic percentage sampling
     *
     * @param category         - must be equal to a-z0-9_
     * @param action           - must be equal to a-z0-9_
     * @param value            - user readable value including human readable dimensions, can be null
     * @param prefixValue      - true: action and percent go to the event name, false: they are prepended to the value
     * @param counterOccurence - [0.0..1.0] counter occurence
     */
    @Deprecated
    public static void sendEvent(String category, String action, String value, boolean prefixValue, float counterOccurence) {
        if (canNotTrack()) return;

        // For category "beh" and action "click" the name is "beh_click", used both for the
        // once-only key and the tagged event name.
        String name = category + "_" + action;
        if (analytics == null) return;

        // check event already sent
        if (counterOccurence == 0) {
            // counterOccurence 0 means send once: the first call stores "analytics_sent_<name>"
            // and later calls return at the contains check for as long as the preference exists;
            // the mark is written before the event is sent.
            SharedPreferences sp = getSettings(context);
            String spName = "analytics_sent_" + name;
            if (sp.contains(spName)) {
                return;
            }

            // mark event as sent
            sp.edit().putBoolean(spName, true).apply();
        }

        // sample by 'counterOccurence'
        if (counterOccurence != 0 && !(counterOccurence >= 1) && !(Math.random() <= counterOccurence)) return;

        // generate percent time
        double occurence2Percentage = Math.round(counterOccurence * 10000.0) / 100.0;
        // Events with a rate strictly between 0 and 1 were kept only when Math.random() <= rate,
        // so about that fraction of calls get here. The rate is turned into a percent rounded to
        // two decimals: 0.25 gives 25.0 and the tag "25p", 0.333 gives 33.3 and "33p", 0 gives
        // "0p", and 1 or more gives 100 or more and no tag.
        String prefix = "";
        String postfix = "";
        if (occurence2Percentage < 100) {
            String percent = (occurence2Percentage >= 1 ? Math.round(occurence2Percentage) : Math.round(occurence2Percentage * 100) / 100L) + "p";
            prefix = percent + "_";
            postfix = "_" + percent;
        }
        // true puts name and tag into the event name, e.g. "beh_click_25p", with the value
        // untouched; false keeps the category, e.g. "beh", and makes the value
        // "25p_click_<value>", where a null value becomes the text "null".
        if (prefixValue) {
            category = name + postfix;
        } else {
            value = prefix + action + "_" + value;
        }

        // Every event is sent with the single parameter key "name".
        send(category, "name", value);
    }

    /**
     * low-level sending
     *
     * @param customName
     * @param key
     * @param value
     */
    public static void send(String customName, String key, String value) {
        if (canNotTrack()) return;

        if (analytics == null) return;
        for (AAnalytics a : analytics) {
            a.send(customName, key, value);
        }
    }

    /**
     * send behavior event
     *
     * @param action     - must be equal to a-z0-9_
     * @param value      - user readable value including human readable dimensions, can be null
     */
    public static void sendBehaviorEvent(String action, String value) {
        // Rate 1 sends every call and adds no percentage tag.
        sendBehaviorEvent(action, value, false, 1);
    }

    public static void sendBehaviorEvent(String action, String value, boolean prefixValue, float counterOccurence) {
        sendEvent("beh", action, value, prefixValue, counterOccurence);
    }

    /**
     * send statistical debug event
     *
     * @param action     - must be equal to a-z0-9_
     * @param value      - user readable value including human readable dimensions, can be null
     */
    public static void sendStatisticalDebugEvent(String action, String value) {
        sendStatisticalDebugEvent(action, value, false, 1);
    }

    public static void sendStatisticalDebugEvent(String action, String value, boolean prefixValue, float counterOccurence) {
        sendEvent("deb", action, value, prefixValue, counterOccurence);
    }

    public static void sendAdWarningEvent(String value) {
        sendAdEvent("warning", value, false, 1);
    }

    public static void sendAdEvent(String action, String value) {
        sendAdEvent(action, value, false, 1);
    }

    public static void sendAdEvent(String action, String value, boolean prefixValue, float counterOccurence) {
        sendEvent("ads", action, value, prefixValue, counterOccurence);
    }

    public static void sendNonFatalException(Throwable e) {
        sendException(e, false);
    }

    public static void sendNonFatalException(String message) {
        sendNonFatalException(new Error(message));
    }

    @Deprecated
    public static void sendException(Throwable e, boolean fatal) {
        if (canNotTrack()) return;

        if (analytics != null) for (AAnalytics a : analytics) {
            a.sendException(e, fatal);
        }

        // On debug builds every provider is also asked to flush queued hits; the Firebase
        // provider's dispatchLocalHits is empty.
        if (D.isDebugBuild) {
            // dispatch immediately on debug builds
            dispatch();
        }
    }

    protected static void initAnalytics(Context context) {
        // Runs once: later calls keep the list built the first time, even if other provider names
        // are passed.
        if (A.analytics != null) return;

        A.analytics = new ArrayList<AAnalytics>();
        for (String provider : providers) {
            AAnalytics a;
            // Only "FIREBASE_ANALYTICS" is recognized; any other name throws an Error outside the
            // try, which propagates out of contextStart.
            if (provider.equals("FIREBASE_ANALYTICS")) {
                a = new AFirebaseAnalytics();
            }
            else {
                throw new Error("Invalid provider=" + provider);
            }
            try {
                // A provider whose init returns false, or whose init or
                // enableAdvertisingIdCollection throws, is left out, and the loop goes on with the
                // next name.
                if (!a.init(context)) {
                    D.e("Analytics from provider=" + provider + " disabled (Play Services not installed on device?)");
                    continue;
                }

                a.enableAdvertisingIdCollection(true);
                A.analytics.add(a);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // With no working provider, tracking is switched off, so canNotTrack returns true from
        // then on without logging.
        if (A.analytics.size() == 0) {
            D.e("No Analytics provider. Disabled.");
            on = false;
            A.analytics = null;
        }
    }

    public static void dispatch() {
        if (canNotTrack()) return;

        if (analytics == null) return;
        for (AAnalytics a : analytics) {
            a.dispatchLocalHits();
        }
    }

    public static boolean canNotTrack() {
        // Null means contextStart has not run; the error and a caller trace are logged on every
        // such call.
        if (on == null) {
            D.e("Analytics ERROR: activate() was not called!");
            D.printCallers();
            return true;
        }

        return !on;
    }

    /**
     * Range around x in 1-2-5 steps of its magnitude, e.g. 153 -> "[140..160)".
     */
    static public String getHumanReadableRange(long x) {
        // j becomes the largest power of ten not above x (at least 10), the leading digit picks a
        // step of 1, 2, 5 or 10 tenths of j, and x is floored to that step. For 153: j=100,
        // 153/100=1 becomes 2, range=100*2/10=20, 153/20=7 gives 140, so "[140..160)". For 5:
        // j=10, 5/10=0 becomes 1, range 1, so "[5..6)". Zero and negative values give "[0..1)".
        int digits = 10;
        long normalized = 0;
        long range = 1;
        if (x > 0) {
            long j = digits;
            while (j * 10 <= x) {
                j *= 10;
            }
            normalized = x / j;
            if (normalized < 1) normalized = 1;
            else if (normalized < 2) normalized = 2;
            else if (normalized < 5) normalized = 5;
            else normalized = 10;
            range = j * normalized / digits;
            normalized = (int) (x / range);
            normalized *= range;
        }
        return "[" + normalized + ".." + (normalized + range) + ")";
    }

    private static boolean equals(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return o1 == o2  ||  (o1 != null && o1.equals(o2));
    }

    /**
     * Report error as statistical debug event.
     */
    public static void sendErrorStatisticalDebugEvent(String object, String fctName, Throwable e) {
        sendErrorStatisticalDebugEvent(object, fctName, e, null);
    }

    public static void sendErrorStatisticalDebugEvent(String object, String fctName, Throwable e, String text) {
        // The action becomes "<object>.<fctName>() error" and the value is the exception message,
        // plus ", <text>" when text is given.
        sendStatisticalDebugEvent(object + "." + fctName + "() error", e.getMessage() + (text != null? (", " + text) : ""));
    }

    /**
     * Exponentially round down value. Base2 used.
     *
     * @param key    - user property key
     * @param value  - value floored to a power of 2
     */
    public static void setUserPropertyFlooredExponentially(String key, double value) {
        // For 100, log2(100)≈6.64 is floored to 6 and 2^6=64 is sent as "64".
        setUserProperty(key, getBase2ExponentialInt(value));
    }

    public static void setUserProperty(String key, Object value) {
        if (canNotTrack()) return;

        if (analytics == null) return;
        for (AAnalytics a : analytics) {
            // Values are sent as their String.valueOf text, so a null value becomes "null".
            a.setUserProperty(key, String.valueOf(value));
        }
    }

    /**
     * Largest power of 2 not above x.
     *
     * @param x
     */
    static int getBase2ExponentialInt(double x) {
        // Any x below 1 gives 0: the power of two is then below 1, or 0 or NaN for zero and
        // negative input, and the int cast turns these into 0.
        return (int) getExponentialFloor(x, 2);
    }

    static double getExponentialFloor(double x, double base) {
        return Math.pow(base, Math.floor(getExponent(x, base)));
    }

    static double getExponent(double x, double base) {
        return Math.log(x) / Math.log(base);
    }

    /**
     * Get current local date in format "yyyy-MM-dd_HH-mm-ss-SSS"
     */
    static public String getLocalDate() {
        Calendar c = GregorianCalendar.getInstance();
        Date d = c.getTime();

        String dateScheme = "yyyy-MM-dd_HH-mm-ss-SSS";
        // Uses a new formatter for each call, with a fixed English locale so the output does not
        // vary with the device locale; the time is in the default time zone.
        DateFormat f = new SimpleDateFormat(dateScheme, Locale.ENGLISH);
        return f.format(d);
    }

    static public String getDevice() {
        return getDevice(",");
    }

    static public String getDevice(String separator) {
        String model = sp(Build.MODEL);                     // Nexus 5X, Nexus 6P
        String productName = sp(Build.PRODUCT);             // bullhead
        String deviceName = sp(Build.DEVICE);               // angler
        String separator2 = "/";                            // product/device
        String manufacturer = sp(Build.MANUFACTURER);       // LGE/Huawei
        String brand = sp(Build.BRAND);                     // google
        // With MODEL "M1", PRODUCT "alpha", DEVICE "alpha_2", MANUFACTURER "maker" and BRAND
        // "brand", sp gives "M1", "Alpha", "Alpha 2", "Maker" and "Brand". The device extends the
        // product, so differentNames is "/~ 2", and the result is "M1,Alpha/~ 2,Maker/Brand".
        String differentNames = (!deviceName.equals(productName) && !productName.startsWith(deviceName)? separator2 + (deviceName.startsWith(productName)? ("~" + deviceName.substring(productName.length())): deviceName) : "");
        // The brand is added only when it differs from the manufacturer after normalization by sp.
        String manufacturerBrand = manufacturer + (!brand.equals(manufacturer)? (separator2 + brand) : "");
        // The product part is skipped when it reads the same as the model.
        return model                                                    // Nexus 6P
                + (!(productName + differentNames).equals(model)? separator + productName + differentNames : "")    // bullhead/angler = product/device
                + separator + manufacturerBrand;                        // Huawei/google
    }

    /**
     * @return e.g. 'enDE' for english language and german country
     */
    static public String getRegion() {
        Locale l = Locale.getDefault();
        return l.getLanguage() + l.getCountry();
    }

    /**
     * @return e.g. "DE" for germany
     */
    static public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * @return e.g. "de" for german
     */
    static public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return e.g. "A19" for android 4.4.2
     */
    static public String getOs() {
        return "A" + Build.VERSION.SDK_INT;
    }

    public static String YN(boolean l) {
        return l? "Y" : "N";
    }

    public static String yn(boolean l) {
        return l? "y" : "n";
    }

    /**
     * 'KEY_01' -> 'Key 01'
     *
     * @param identifier
     * @return
     */
    public static String sp (String identifier) {
        // "KEY_01" becomes "key_01", then "Key_01", then "Key 01".
        return capitalize(identifier).replace("_", " ");
    }

    /**
     * lowercase and trim string, then uppercase its first character
     *
     * @param string any string (may be null)
     * @return "" or capitalized first char + rest
     */
    public static String capitalize(String string) {
        if (string == null || string.length() == 0) return "";
        // Lowercasing runs before trimming, so a blank string passes the first check and is caught
        // by the second.
        string = string.toLowerCase().trim();
        if (string.length() == 0) return "";
        char firstChar = string.charAt(0);
        if (Character.isUpperCase(firstChar)) return string;
        else return Character.toUpperCase(firstChar) + string.substring(1);
    }

    /**
     * @param value string object
     * @param maxLength max length > 0
     * @return substring
     */
    public static String c (Object value, int maxLength) {
        // The value's text must be at least maxLength characters long, or substring throws
        // StringIndexOutOfBoundsException; a null value throws NullPointerException.
        return value.toString().substring(0, maxLength);
    }
}
