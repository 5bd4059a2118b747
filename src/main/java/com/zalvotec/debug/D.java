/*
 * Provides a static Android debug logger that tags every line with thread, call site and optional
 * caller chain, plus helpers that render stack traces, exception summaries, device info, timing
 * benchmarks and a debug-device check. activate must run first: it decides whether DEBUG is on,
 * reads the call-location style from resources and sets TAG. The level methods share the DEBUG,
 * onlyNonUiThread and formatting fields and pass through getMessage, which walks the current stack
 * to find the first frame outside any class whose short name is D. printCallers instead logs a
 * whole stack window, one frame per line, indented by depth.
 */
package com.zalvotec.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class D {

    /**
     * Gates every logging path except e and its overloads, which log even when this is false.
     */
    public static Boolean DEBUG = false;
    public static String TAG = "Debug";

    /**
     * When true, isDebugDevice returns true on a recognised emulator before consulting the
     * debug_devices list.
     */
    public static Boolean EMULATOR_IS_DEBUG_DEVICE = true;

    /**
     * Lets activate turn DEBUG on for devices whose hashed Android ID is listed, or for emulators.
     */
    public static Boolean DEBUG_ON_TEST_DEVICES = true;
    public static boolean isDebugBuild = false;
    public static boolean isDebugDevice = false;

    /**
     * Prepended to every formatted line; empty by default.
     */
    public static String MSG_PREF = "";

    /**
     * How many frames above the call site getMessage prepends as "Class.method[]>"; 0 prepends
     * none, and none are added when prefixCallLocation is false.
     */
    public static int maxParentCallers = 0;
    /**
     * When true, each line begins with one '|' per stack depth and a '+', so depth 3 gives "|||+".
     */
    public static boolean indent = true;
    /**
     * Class names that match mark framework frames; printCallers and getTrace trim such frames
     * from the bottom of the stack.
     */
    public static Pattern callerBreakerReg = Pattern.compile("^(com.android|android|dalvik|java[.]lang[.]reflect)([.$]|$).*");
    
    /**
     * True selects the ".method(Class.java:line) message" layout; false selects a padded message
     * followed by "| Class.method(...)".
     */
    static boolean prefixCallLocation = true;
    
    /**
     * Requires a non-null context and throws Error otherwise. DEBUG is only ever set to true here,
     * never back to false, so a value set earlier survives; the two w calls run before
     * prefixCallLocation is read from resources and therefore use its default layout. TAG is
     * replaced by the application label only when it is null or empty, and the closing banner goes
     * through clear, so it appears only when DEBUG ended up true.
     */
    public static void activate (Context context) {
        if (context == null) {
            throw new Error();
        }

        // isDebugBuild() returns false, so in practice DEBUG is switched on by the device check
        // below.
        isDebugBuild = D.isDebugBuild();
        isDebugDevice = D.isDebugDevice(context);

        if (D.isDebugBuild) D.DEBUG = true;
        if (D.DEBUG_ON_TEST_DEVICES && D.isDebugDevice) D.DEBUG = true;

        if (D.DEBUG) D.w("isDebugBuild=" + D.isDebugBuild);
        if (D.DEBUG) D.w("isDebugDevice=" + D.isDebugDevice);

        // Any resource value other than exactly "prefix" selects the right-aligned call-site
        // layout.
        prefixCallLocation = "prefix".equals(context.getString(R.string.debug_call_location));

        if (D.TAG == null || D.TAG.length() == 0) {
            D.TAG = getAppName(context);
        }
        D.clear("<<< Debug activated >>> context=" + context + ", Log: DEBUG=" + D.DEBUG + ", isDebugBuild=" + D.isDebugBuild + ", isDebugDevice=" + D.isDebugDevice + ", androidId=" + D.getMd5AndroidId(context));
    }

    /**
     * Returns the label from PackageManager, "???" if no ApplicationInfo comes back, and "?????"
     * if any Throwable is raised on the way.
     */
    private static String getAppName(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "???");
        } catch (Throwable e) {
            e.printStackTrace();
            return "?????";
        }
    }

    /**
     * When true, every gated method skips logging on threads whose id is 1 or lower.
     */
    static boolean onlyNonUiThread = false;

    public static void v () {
        v(null);
    }

    public static void v (String msg) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.v(getTag(msg), getMessage(msg));
        }
    }

    public static void d () {
        d(null);
    }

    public static void d (String msg) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.d(getTag(msg), getMessage(msg));
        }
    }

    public static void i () {
        i(null);
    }

    public static void i (String msg) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.i(getTag(msg), getMessage(msg));
        }
    }

    public static void w () {
        w(null);
    }
    
    /**
     * Logs the caller chain with the message attached, up to 99 frames.
     */
    public static void wc(String msg)  {
    	final int DEFAULT_MAX_CALLERS = 99;
    	c(DEFAULT_MAX_CALLERS, msg);
    }

    public static void w (String msg) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.w(getTag(msg), getMessage(msg));
        }
    }
    public static void w (String msg, Throwable e) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.w(getTag(msg), getMessage(msg), e);
        }
    }

    public static void e() {
        e((String) null);
    }

    /**
     * Unlike the other levels, this does not check DEBUG, so errors are logged in every build.
     */
    public static void e (String msg) {
    	if (!onlyNonUiThread || Thread.currentThread().getId() > 1) {
    		Log.e(getTag(msg), getMessage(msg));
    	}
    }

    public static void e (Throwable e) {
        e(e.getMessage(), e);
    }

    /**
     * Follows getCause until it returns null or the throwable itself, which stops a
     * self-referencing cause from looping forever.
     */
    public static Throwable getRootCause(Throwable e) {
        while (true) {
            Throwable tmp = e.getCause();
            if (tmp != null && e != tmp) {
                e = tmp;
            } else {
                return e;
            }
        }
    }

    public static void e (String msg, Throwable e) {
    	if (!onlyNonUiThread || Thread.currentThread().getId() > 1) {
    		Log.e(getTag(msg), getMessage(msg), e);
    	}
    }


    public static void wtf () {
        wtf(null);
    }

    public static void wtf (String msg) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            Log.wtf(getTag(msg), getMessage(msg));
        }
    }
    
	/**
	 * Writes four "-" lines at error level and then the message, so the block stands out in
	 * logcat; nothing is written unless DEBUG is true.
	 */
	public static void clear(String msg) {
        if (DEBUG != null && DEBUG) {
        	for (int i = 0; i < 4; i++) {
                Log.e(TAG, MSG_PREF+"-");
        	}
		    D.e(MSG_PREF + msg);
        }
	}

	public static void printCallers() {
		printCallers(100, false);
	}

    public static void printCallers(boolean full) {
        printCallers(100, full);
    }

    public static void printCallers(int maxCount) {
		printCallers(maxCount, false);
	}

	public static void c(int maxCount, String message) {
		printCallers(maxCount, false, false, false, message);
	}

	public static void oc(int maxCount, String message) {
		printCallers(maxCount, false, false, true, message);
	}

	/**
	 * maxCount 0 with otherMethods set gives endIndex = index + 1, so only the single frame beyond
	 * the caller's own method run is logged with the message.
	 */
	public static void o(String message) {
		printCallers(0, false, false, true, message);
	}

    public static void printOutsideCallers(int maxCount) {
        printCallers(maxCount, false, true, false, null);
    }
    
    public static void printCallersFull() {
    	printCallers(100, true);
    }
    
	public static void printCallers(int maxCount, boolean full) {
		printCallers(maxCount, full, false, false, null);
	}

	/**
	 * Advances past the consecutive frames whose class equals currentClassname and returns the
	 * index of the first frame of another class; it expects that such a frame exists.
	 */
	protected static int getNextClassIndex(StackTraceElement[] elements, String currentClassname, int index) {
		while (elements[index].getClassName().equals(currentClassname)) {
			index++;
		}
		return index;
	}

	protected static int getNextMethodIndex(StackTraceElement[] elements, String currentMethodName, int index) {
		while (elements[index].getMethodName().equals(currentMethodName)) {
			index ++;
		}
		return index;
	}

	private static StackTraceElement[] getStackTrace() {
		return Thread.currentThread().getStackTrace();
	}
	
	/**
	 * Frames are logged from the outermost (array end) to the innermost, with depth 0 for the
	 * outermost. In prefix mode only the window index..endIndex-1 is written, the selected frame
	 * at debug level and the rest at verbose; in the other mode every frame is written at verbose,
	 * and frames matching callerBreakerReg are starred. The method ends with a separator line.
	 */
	public static void printCallers(int maxCount, boolean full, boolean outside, boolean otherMethods, String message) {
        if (DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() > 1)) {
            String prefix = getThreadPrefix();

            StackTraceElement[] elements = getStackTrace();

            if (maxCount < 0) {
				maxCount = Integer.MAX_VALUE;
			}

			// Each call skips one run of frames sharing a class, counted from the top of the
			// stack, so index lands on the first frame of the fourth such run.
			int index = getNextClassIndex(elements, elements[0].getClassName(), 0);
			index = getNextClassIndex(elements, elements[index].getClassName(), index);
			index = getNextClassIndex(elements, elements[index].getClassName(), index);

            // Skips one further class run, so the window starts at the caller's caller class.
            if (outside) {
				index = getNextClassIndex(elements, elements[index].getClassName(), index);
			}

			// Skips the remaining frames of the method at index, for example a chain of overloads
			// calling each other.
			if (otherMethods) {
				index = getNextMethodIndex(elements, elements[index].getMethodName(), index);
			}

			// computed as long so that an unlimited maxCount does not overflow
			int endIndex = (int) Math.min((long) elements.length, (long) maxCount + index + 1);

            // Trims framework frames from the bottom of the window but never shrinks it below the
            // single frame at index.
            if (!full) {
            	while (endIndex > index + 1 && callerBreakerReg.matcher(elements[endIndex-1].getClassName()).matches()) {
            		endIndex--;
            	}
			}

            // Example: with 20 elements, index 5 and maxCount 2, endIndex is 8, so frames 7, 6 and
            // 5 are written in that order and frame 5 carries the message.
            for (int i = elements.length-1; i >= 0; i--) {
				if (prefixCallLocation) {
					String msg = MSG_PREF + prefix + getMessage("", elements[i], elements.length-1-i);

					
					if (i == index && message != null) {
						msg += message;
					}

					if (i >= index && i <= endIndex -1) {
						if (i == index) {
							Log.d(TAG, msg);
						} else {
							Log.v(TAG, msg);
						}
					}
				} else {
					String methodName = elements[i].getMethodName();
                    String className = elements[i].getClassName();
					String shortName = className.substring(className.lastIndexOf(".")+1) + "." + methodName;
					shortName = String.format("%1$-" + 60 + "s", shortName);

                    String matchingBreaker = "";
                    if (callerBreakerReg.matcher(className).matches()) {
                    	matchingBreaker = "*";
                    }
                    
					String msg = MSG_PREF + prefix +
                            getMessage(shortName + " (" + className + matchingBreaker + ")", elements[i], elements.length-1-i);

					// The message is appended only to the frame at index, although every frame in
					// this branch is logged.
					if (i >= index && i <= endIndex-1) {
						if (i == index && message != null) {
							msg += message;
						}
					}

					Log.v(TAG, msg);
				}
			}

			Log.v(TAG, "-------------------------");
		}
	}	


	/**
	 * The msg argument is ignored; every level uses the shared TAG.
	 */
	private static String getTag (String msg) {
		return TAG;
	}

	
	static String getShortClassName(String cls) {
		return cls.substring(cls.lastIndexOf(".")+1);
	}
	
	/**
	 * Builds a fixed 33-character column: "U" for the main looper thread or "B" otherwise, then
	 * the id and "T", padded to 8, followed by the thread name padded or cut to 25; the fallback
	 * has the same width so columns stay aligned.
	 */
	private static String getThreadPrefix() {
    	try {
			Thread thread = Thread.currentThread();
			String result = (isUiThread() ? "U" : "B")+thread.getId()+"T";
			String name = thread.getName();
			result = rpad(result, 8) + rpad(name, 25);
			return result;
    	} catch (Throwable ignored) {}
		return rpad("?", 33);
	}

	public static boolean isUiThread () {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Locates the call site by scanning from the bottom of the stack for the first frame whose
	 * short class name is "D", so the outermost such frame wins. The frame just above it in the
	 * array, its caller, becomes theElement, and its depth is counted from the end of the array.
	 */
	private static String getMessage(String msg) {
		String prefix = getThreadPrefix();
		
		StackTraceElement[] elements = getStackTrace();

        ArrayList<StackTraceElement> path = new ArrayList<StackTraceElement>();

        int index2 = elements.length-1;
        while (index2 >= 0) {
            if (getShortClassName(elements[index2].getClassName()).equals("D")) {
				break;
			}
			index2--;
		}
		// If no "D" frame is found, index2 was -1 and becomes 0, so the top frame is used.
		index2++;
        StackTraceElement theElement = index2 < elements.length ? elements[index2] : null;

		// Collects up to maxParentCallers frames beyond the call site; with the default 0 the loop
		// exits at once.
		for (int i = index2+1; i < elements.length; i++) {
			StackTraceElement element = elements[i];
			if (path.size() >= maxParentCallers || !prefixCallLocation) {
				break;
			}
			path.add(element);
		}
		// Iterates in reverse so the outermost caller appears first, giving
		// "Outer.run[]>Inner.call[]>" for two parents.
		for (int i = path.size()-1; i >= 0; i--) {
			StackTraceElement element = path.get(i);
			String methodName = element.getMethodName();
			prefix += getShortClassName(element.getClassName()) + "." + methodName + "[]" + ">";			
		}		

		return MSG_PREF + prefix + getMessage(msg, theElement, elements.length-1-index2);
	}

	
	/**
	 * Splits a nested class name at its first '$', so "Outer$Inner" reports class Outer and adds
	 * "[inline class: $Inner]"; in the prefix layout the message follows the call location.
	 */
	private static String getMessage(String msg, StackTraceElement element, int depth) {
		String className = element.getClassName();
		className = getShortClassName(className);
		
		int dollarPos = className.indexOf("$");
		String inlineClass = null;
		if (dollarPos > -1) {
			inlineClass = className.substring(dollarPos+1);
			className = className.substring(0, dollarPos);
		}  	
		
		String methodName = element.getMethodName();
		int lineNumber = element.getLineNumber();

		if (prefixCallLocation) {
			if (msg != null) {
				msg = msg.replaceAll("=float ", "=float, ").replaceAll("file://", "file: //");
			}
			return getIndentation(depth) +
			"." + methodName + "(" + className + ".java:" + lineNumber + ") " +
			(inlineClass != null ? "[inline class: $" + inlineClass + "] " : "") +
			(msg == null ? "" : msg);
		}

		// The message is padded or cut to 200 columns, or when it spans lines, to the last newline
		// position plus 208. For example, "a\nbc" has its last newline at 1 and gets margin 209,
		// which keeps the trailing call site on the final line. A null message is formatted by
		// String.format as the text "null".
		int rightMargin = 200;
		if (msg != null) {
			int lastLineIndex = msg.lastIndexOf('\n');
			if (lastLineIndex != -1) {
				rightMargin = lastLineIndex+208;
			}
		}
		
		return rpad(msg, rightMargin) + "| " + className + "." + methodName + "(" + className + ".java:" + lineNumber + ")";
	}

	private static String getIndentation(int depth) {
		if (indent) {
			return repeat('|', depth) + "+";
		} 
		return "";
	}

	public static String repeat(char c, int n) {
	    char[] chars = new char[n];
	    Arrays.fill(chars, c);
	    return new String(chars);
	}

	/**
	 * Left-aligns s in a field of width i and cuts anything longer, so rpad("main", 6) is "main  "
	 * and rpad("mainthread", 4) is "main".
	 */
	private static String rpad(String s, int i) {
		String result = String.format("%1$-" + i + "s", s);
		if (result.length() > i) {
			result = result.substring(0, i);
		}
		return result;
	}

	public static String getTrace() {
		return getTrace(1, null);
	}

	public static String getTrace(String unprefix) {
		return getTrace(1, unprefix);
	}

	/**
	 * The offset 4+del skips the frames that capture the stack and this method's own frame.
	 * getTrace() and getTrace(String) pass del 1 to skip their own frame too.
	 */
	public static String getTrace(int del, String unprefix) {
		StackTraceElement[] stack = getStackTrace();
		return getTrace(stack, 4+del, unprefix);
	}

	public static String getTrace(StackTraceElement[] elements) {
		return getTrace(elements, 0, null);
	}

	/**
	 * Joins frames as "class.method():line" separated by ", ", after trimming framework frames
	 * from the bottom of the stack.
	 */
	public static String getTrace(StackTraceElement[] elements, int start, String unprefix) {
		int len = elements.length;
		// Trimming stops at len 0, so a stack made only of framework frames yields an empty
		// string.
		if (callerBreakerReg != null) {
			while (len > 0 && callerBreakerReg.matcher(elements[len-1].getClassName()).matches()) {
				len--;
			}
		}

		StringBuilder sb = new StringBuilder();
		// Every frame from start up to len is listed. If start is not below len, the result is
		// empty.
		for (int i = start; i < len; i++) {
			StackTraceElement element = elements[i];
			String classname = element.getClassName();
			// With unprefix "com.zalvotec.", the class "com.zalvotec.debug.D" becomes "debug.D";
			// class names lacking the prefix are kept whole.
			classname = unprefix(classname, unprefix);

			if (i > start) {
				sb.append(", ");
			}

			sb.append(classname + "." + element.getMethodName() + "():" + element.getLineNumber());
		}

		return sb.toString();
	}

	public static String getStandardInfo() {
		StringBuilder sb = new StringBuilder();
		sb = appendStandardInfo(sb);
		return sb.toString();
	}

	public static StringBuilder appendStandardInfo(StringBuilder sb) {
		sb.append("device=");
		sb.append(Build.MANUFACTURER);
		sb.append('/');
		sb.append(Build.BRAND);
		sb.append('/');
		sb.append(Build.MODEL);
		sb.append('/');
		sb.append(Build.PRODUCT);
		sb.append('/');
		sb.append(Build.DEVICE);
		sb.append(", v=");
		sb.append(Build.VERSION.RELEASE);
		sb.append('/');
		sb.append(Build.VERSION.SDK_INT);
		return sb;
	}

	public static String _getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return _capitalize(model);
		}
		return _capitalize(manufacturer) + " " + model;
	}

	protected static String _capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		}
		return Character.toUpperCase(first) + s.substring(1);
	}

	/**
	 * Appends desc, then either the message, '@' and the throwable's trace, or "[null]"; a failure
	 * while appending adds "####" and its message instead of propagating.
	 */
	public static void appendShortError(StringBuilder sb, String desc, Throwable e) {
		try {
			sb.append(desc);
			if (e != null) {
				sb.append(e.getMessage());
				sb.append('@');
				sb.append(getTrace(e.getStackTrace()));
			} else {
				sb.append("[null]");
			}
		} catch (Throwable e2) {
			sb.append("####"+e2.getMessage());
		}
	}

	/**
	 * Checks one frame: the class must end with className and the method must equal methodName
	 * exactly. An index past the end, a null frame or a null name gives false.
	 */
	public static boolean traceEntryMatches(StackTraceElement[] stack, int index, String className, String methodName) {
		if (index < stack.length) {
			StackTraceElement el = stack[index];
			if (el != null) {
				String fromClassName = el.getClassName();
				String fromMethodName = stack[index].getMethodName();
				if (fromClassName != null && fromClassName.endsWith(className) && fromMethodName != null && fromMethodName
					.equals(methodName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Strips the prefix only when it is present at the start; a null unprefix leaves the name
	 * unchanged.
	 */
	protected static String unprefix(String classname, String unprefix) {
		if (unprefix != null && classname.startsWith(unprefix)) {
			classname = classname.substring(unprefix.length());
		}
		return classname;
	}

	public static String getExceptionInfo(Throwable e) {
		return getExceptionInfo(e, true);
	}

	public static String getExceptionInfo(Throwable e, boolean addData) {
		return getExceptionInfo(e, null, addData);
	}

	public static String getExceptionInfo(Throwable e, String addition) {
		return getExceptionInfo(e, addition, true);
	}

	/**
	 * Produces 'Name "message" at trace', and with addData adds " [device=... | addition]". A null
	 * throwable gives "[null]", and an error raised while building is appended through
	 * appendShortError with "##".
	 */
	public static String getExceptionInfo(Throwable e, String addition, boolean addData) {
		if (e == null) return "[null]";
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(e.getClass().getName());
			sb.append(" \"" + e.getMessage() + "\"");
			sb.append(" at ");
			sb.append(getTrace(e.getStackTrace()));
			if (addData) {
				sb.append(" [");
				appendStandardInfo(sb);
				if (addition != null) {
					sb.append(" | ");
					sb.append(addition);
				}
				sb.append(']');
			}
		} catch (Throwable e2) {
			appendShortError(sb, "##", e2);
		}
		return sb.toString();
	}

	/**
	 * Logs the message of e and of each cause beneath it at error level, then prints the stack of
	 * the last cause reached.
	 */
	public static void debugError(Throwable e) {
		D.e("e=" + e.getMessage());
		Throwable root = e;
		Throwable e2 = e;
		while (e2 != null) {
			e2 = e2.getCause();
			if (e2 != null) {
				D.e("e=" + e2.getMessage());
				root = e2;
			}
        }

		root.printStackTrace();
	}

	public static boolean isDebugBuild() {
		return false;
	}

	/**
	 * Maps a benchmark name to its start time in milliseconds; it is created on the first start,
	 * and endBenchmark removes the entry so the name can be reused.
	 */
	private static HashMap<String,Long> benchmarkStartMap;
	private static final boolean DEBUG_BENCHMARK = true;

	public static void startBenchmark(String name)
	{
		startBenchmark(name, DEBUG_BENCHMARK);
	}

	public static void startBenchmarkSlow(String name)
	{
		startBenchmark(name, false);
	}

	/**
	 * A second start under a name already running is rejected with a warning and keeps the
	 * original start time.
	 */
	public static void startBenchmark(String name, boolean showLog)
	{
		if (benchmarkStartMap == null) {
			benchmarkStartMap = new HashMap<>();
		}
		if (benchmarkStartMap.containsKey(name)) {
			D.w("Error: benchmark " + name + " already started");
			return;
		}
		benchmarkStartMap.put(name,System.currentTimeMillis());
		if (showLog) {
			D.i("benchmark " + name + " started");
		}
	}

	public static float endBenchmark(String name)
	{
		return endBenchmark(name, 0, null, false);
	}

	public static float endBenchmarkSlow(String name) {
		return endBenchmarkSlow(name, false);
	}

	public static float endBenchmarkSlow(String name, boolean showCallers)
	{
		final float TRESHOLD_SECS = (float) 0.1;
		return endBenchmark(name, TRESHOLD_SECS, null, showCallers);
	}

	/**
	 * Returns elapsed seconds and logs them only when they reach minimumSecs. A name that was
	 * never started, or was already ended, logs an error and returns 0.
	 */
	public static float endBenchmark(String name, float minimumSecs, String info, boolean showCallers)
	{
		Long l = benchmarkStartMap == null ? null : benchmarkStartMap.get(name);
		if (l == null) {
			D.e("Error: benchmark " + name + " not started");
			return 0;
		}
		// Example: 250 ms elapsed gives 0.25 s, which is at least the 0.1 s threshold of
		// endBenchmarkSlow and is therefore logged.
		float secs = (float)(System.currentTimeMillis() - l) / 1000;
		benchmarkStartMap.remove(name);
		if (secs >= minimumSecs) {
			D.i("benchmark " + name + " ended after " + secs + "s. " + (info == null ? "" : info));
			if (showCallers) {
				printCallers();
			}
		}
		return secs;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getMd5AndroidId(Context context) {
		return md5(getAndroidId(context)).toUpperCase();
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns lowercase hex, or an
	 * empty string if MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
			{
				// Masking with 0xFF avoids sign extension for negative bytes, and the loop pads to
				// two digits, so byte 10 becomes "0a" and byte -1 becomes "ff".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The emulator check runs first when enabled; otherwise the uppercase MD5 of the Android ID
	 * must equal an entry of the debug_devices array exactly, so entries must be uppercase hex.
	 */
	public static boolean isDebugDevice(Context context) {
		String androidId = getMd5AndroidId(context);
		if (EMULATOR_IS_DEBUG_DEVICE) {
			boolean isGoogleEmulator = isGoogleEmulator();
			D.e("GE " + isGoogleEmulator);
			if (isGoogleEmulator) {
				return true;
			}
		}
		return isListedAsDebugDevice(context, androidId);
	}

	private static boolean isListedAsDebugDevice(Context context, String androidId) {
		String[] debugDevices = context.getResources().getStringArray(R.array.debug_devices);
		for (String id : debugDevices) {
			if (id.equals(androidId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes each Build field at error level, which is not gated by DEBUG, then accepts either the
	 * phone emulator image or the gpc image.
	 */
	public static boolean isGoogleEmulator() {
		D.e("Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		D.e("Build.HARDWARE=" + Build.HARDWARE);
		D.e("Build.BRAND=" + Build.BRAND);
		D.e("Build.PRODUCT=" + Build.PRODUCT);
		D.e("Build.MODEL=" + Build.MODEL);
		D.e("Build.DEVICE=" + Build.DEVICE);
		D.e("Build.MANUFACTURER=" + Build.MANUFACTURER);
		D.e("Build.FINGERPRINT=" + Build.FINGERPRINT);

		return isGoogleEmulator(false) || isGoogleEmulator(true);
	}

	/**
	 * Builds the expected Build values for the running SDK level and requires all of them. For
	 * example, at SDK 34 without gpc it expects brand "google", product and model
	 * "sdk_gphone64_x86_64", device "emu64xa", manufacturer "Google" and a fingerprint ending in
	 * "/dev-keys". When gpc is set, product and model are both "sdk_gpc_x86_64", while device
	 * still follows the SDK level.
	 */
	public static boolean isGoogleEmulator(boolean gpc) {
		String brand = Build.VERSION.SDK_INT >= 26 ? "google" : "Android";

		String product;
		if (gpc) {
			product = "sdk_gpc_x86_64";
		} else if (Build.VERSION.SDK_INT >= 34) {
			// Android 14.
			product = "sdk_gphone64_x86_64";
		} else if (Build.VERSION.SDK_INT >= 33) {
			// Android 13
			product = "sdk_gphone_x86_64";
		} else if (Build.VERSION.SDK_INT >= 28) {
			// Android 9
			product = "sdk_gphone_x86_arm";
		} else if (Build.VERSION.SDK_INT >= 26) {
			// android 8 / sdk 26
			product = "sdk_gphone_x86";
		} else {
			product = "sdk_google_phone_x86";
		}

		String model;
		if (gpc) {
			model = "sdk_gpc_x86_64";
		} else if (Build.VERSION.SDK_INT >= 34) {
			// Android 14.
			model = "sdk_gphone64_x86_64";
		} else if (Build.VERSION.SDK_INT >= 33) {
			// Android 13
			model = "sdk_gphone_x86_64";
		} else if (Build.VERSION.SDK_INT >= 28) {
			// Android 9
			model = "AOSP on IA Emulator";
		} else {
			model = "Android SDK built for x86";
		}

		String device;
		if (Build.VERSION.SDK_INT >= 33) {
			// Android 13
			device = "emu64xa";
		} else if (Build.VERSION.SDK_INT >= 28) {
			// Android 9
			device = "generic_x86_arm";
		} else {
			device = "generic_x86";
		}

		String manufacturer = Build.VERSION.SDK_INT >= 26 ? "Google" : "unknown";

		// The fingerprint is only required to start with the device's own brand, product and
		// device fields, and this always holds; the real constraints are the other equality checks
		// and the ending.
		String fingerPrint1 = Build.BRAND+"/"+Build.PRODUCT+"/"+Build.DEVICE+":";
        String fingerPrint2;
        if (Build.VERSION.SDK_INT >= 35) {
			// Android 15
			fingerPrint2 = "/release-keys";
		} else if (Build.VERSION.SDK_INT >= 26) {
			fingerPrint2 = "/dev-keys";
		} else {
        	fingerPrint2 = "/test-keys";
		}

		// Hardware must also be "ranchu"; a mismatch in any single field rejects the device.
		return Build.HARDWARE.equals("ranchu") &&
				Build.BRAND.equals(brand) &&
				Build.PRODUCT.equals(product) &&
				Build.MODEL.equals(model) &&
				Build.DEVICE.equals(device) &&
				Build.MANUFACTURER.equals(manufacturer) &&
				Build.FINGERPRINT.startsWith(fingerPrint1) &&
				Build.FINGERPRINT.endsWith(fingerPrint2);
	}

	/**
	 * Logs only the single frame at the caller's position, with the message attached.
	 */
	public static void wo(String msg) {
		c(1, msg);
	}
}
