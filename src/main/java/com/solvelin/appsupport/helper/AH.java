/*
 * Static Android helpers shared across the app: snackbar and toast messages, moving work to or off
 * the main looper, theme and resource lookups, SharedPreferences writes, view sizing, storage
 * access and store or URL launching. Most methods keep no state. The static map
 * recoverableSecurityExceptionItemUris and the TMP_DELETE_ID counter link deleteFromMediaProvider
 * to handleOnActivityResultRecoverableSecurityException across a consent round trip, and
 * LayoutInflaterCompatHC caches a reflected field in statics. Theme helpers expect ThemeInfo to be
 * filled first by initializeThemeInfo, which calls ThemeInfo.updateThemesInfo and sets
 * defaultThemeResourceId; otherwise getThemeInfo and getTheme throw Error. Storage access splits
 * by platform level: from R on it uses all-files access, before that persisted document-tree
 * grants that _tryGetDocumentFileFromPermission maps back to filesystem paths.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.RecoverableSecurityException;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.system.Os;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function3;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.helpers.AMH;
import com.solvelin.selfadview.SelfAdView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zalvotec.ads.LoadingDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.Helper;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class AH {

	public static final String CONTENT_URI_PREFIX = "content://";
	public static final String FILE_URI_PREFIX = "file://";
	public static int REQUEST_CODE_IAU = 102;
	/**
	 * Request code given to startIntentSenderForResult when a delete needs user consent;
	 * handleOnActivityResultRecoverableSecurityException acts only on results carrying this code.
	 * It is a mutable static, so changing it while a prompt is open makes that prompt's result be
	 * ignored.
	 */
	public static int REQUEST_CODE_RecoverableSecurityException = 101;
	public static final String SETT_SAVE_PATH_KEY = "sett_save_path";
	/**
	 * Deletes waiting for user consent, keyed by the id taken from TMP_DELETE_ID. An entry is
	 * added only when a consent prompt is launched and removed when its delete succeeds, fails or
	 * is declined; a single consent result retries every entry still in the map.
	 */
	public static HashMap<Integer, RecoverableSecurityExceptionItemData> recoverableSecurityExceptionItemUris = new HashMap<>();
	/**
	 * Source of delete ids: each public deleteFromMediaProvider call takes the current value and
	 * increments it, so each call gets a new key in the pending map.
	 */
	private static int TMP_DELETE_ID = 0;

	/**
	 * Reports the platform's native byte order as text; "n/a" is returned only if nativeOrder
	 * matches neither constant.
	 */
	public static String getByteOrderName() {
		if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
			return "big endian";
		else if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
			return "little endian";
		else
			return "n/a";

	}

	/**
	 * Asks for read/write permissions through the BaseActivity and acts only on denial, showing a
	 * dialog with three exits: try again, which re-enters this method so the dialog can come back
	 * until access is given; open this app's system settings page; or ask to clear app data via
	 * promptUserToClearAppData.
	 */
	public static void requireReadWritePermissionsFromUserToUseApp(final BaseActivity mActivity) {
		mActivity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean isGranted, int[] permissionResults) {
				if (!isGranted) {
					mActivity.showMessage("Permission denied");

					new MaterialAlertDialogBuilder(mActivity).setTitle("Permission required").setMessage("In order for the app to work, you must give it access.")
							.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									requireReadWritePermissionsFromUserToUseApp(mActivity);
								}
							}).setNeutralButton("Open app permissions", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showCurrentAppInfo(mActivity);
								}
							}).setNegativeButton("Reset app", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									promptUserToClearAppData(mActivity);
								}
							}).show();
				}
			}
		});

	}

	public static String getReadableUriPath(Uri uri) {
		String ret = "";
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();

		if (scheme != null && scheme.length() > 0) {
			ret += scheme + ":";
		}
		if (host != null && host.length() > 0) {
			ret += (ret.length() > 0 ? "\n" : "") + host + ":";
		}
		if (path != null && path.length() > 0) {
			ret += (ret.length() > 0 ? "\n" : "") + path;
		}
		return ret;
	}

	/**
	 * Tries Helper.openApp first; only when it returns false does it show a confirm dialog whose
	 * action opens the store listing of appPackage through launchMarketUrl with no referrer.
	 */
	public static void openExtensionApp(final Activity activity, final String appPackage, String className, Uri uri, String missingTitle, String missingMessage) {
		boolean opened = Helper.openApp(activity, appPackage, className, uri);
		D.w("opened=" + opened);
		if (!opened) {
			A.sendBehaviorEvent("missing " + appPackage + " ext", "prompt to install");
			DialogConfirm.showActionAndCancel(activity, missingTitle, missingMessage, new Runnable() {
				@Override
				public void run() {
					A.sendBehaviorEvent("missing " + appPackage + " ext", "pressed install");
					launchMarketUrl(activity, appPackage, null);
				}
			});
		}
	}

	/**
	 * Picks the channel by context type: an Activity gets a short snackbar anchored on its
	 * window's decor view, any other context gets a long toast through AH.toast.
	 */
	public static void showMessage(Context context, String message) {
		if (context instanceof Activity)
			AH.showMessage(((Activity)context).getWindow().getDecorView(), message, false);
		else 
			AH.toast(context, message);
	}

	/**
	 * Shows a quick snackbar message.
	 * 
	 * @param parentView
	 * @param message
	 */
	public static void showMessage(View parentView, String message) {
		showMessage(parentView, message, false);
	}

	public static void showMessage(View parentView, String message, boolean longTime) {
		snackbar(parentView, message, longTime);
	}

	public static void showActionMessage(View parentView, String message, String actionText, View.OnClickListener onClickListener) {
		showActionMessage(parentView, message, actionText, Snackbar.LENGTH_INDEFINITE, onClickListener);
	}
	public static void showTemporaryActionMessage(View parentView, String message, String actionText, View.OnClickListener onClickListener) {
		showActionMessage(parentView, message, actionText, Snackbar.LENGTH_LONG, onClickListener);
	}

	/**
	 * A null listener is swapped for a no-op because Snackbar hides the action button when the
	 * listener is null; the action text gets the theme's colorOnSurfaceInverse through
	 * ATR.getColor.
	 */
	public static void showActionMessage(View parentView, String message, String actionText, int duration, View.OnClickListener onClickListener) {
		Snackbar s = Snackbar.make(parentView, message, duration);
		s.setAction(actionText, onClickListener == null ? new View.OnClickListener() { @Override public void onClick(View v) { } } : onClickListener);
		s.setActionTextColor(ATR.getColor(parentView.getContext(), R.attr.colorOnSurfaceInverse));
		s.show();
	}

	/**
	 * Returns the flags in binary followed by the digit count; e.g. 5 gives "101[3]". Negative
	 * values always yield 32 digits because toBinaryString uses two's complement.
	 */
	public static String getFlagInfo(int flags) {
		String f = Integer.toBinaryString(flags);
		return f + "[" + f.length() + "]";
	}

	@Deprecated
	public static void promptUserToReviewApp(final Activity activity) {
		// Runs the in-app review in two asynchronous stages: requestReviewFlow, then
		// launchReviewFlow with the ReviewInfo it produced. If the first stage fails, the message
		// gets the review error code when the exception is a ReviewException, and is passed
		// wrapped in an Error to A.sendNonFatalException.
		ReviewManager manager = ReviewManagerFactory.create(activity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We got the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();

				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				flow.addOnCompleteListener(task2 -> {
					D.w("task2=" + task2);
					D.w("task2.getResult()=" + task2.getResult());
					D.w("task2.isSuccessful()=" + task2.isSuccessful());
				});
			} else {
				Exception exception = task.getException();
				String err = "requestReviewFlow exception=" + exception;
				if (exception instanceof ReviewException) {
					err += " reviewErrorCode=" + ((ReviewException)exception).getErrorCode();
				}
				D.e(err);
				A.sendNonFatalException(new Error(err, exception));
			}
		});
	}
	
	/**
	 * @return the spinning progressbar drawable 
	 */
	public static Drawable getProgressIndicatorDrawable(Context context) {
		return LoadingDialog.getProgressIndicatorDrawable(context);
	}

	/**
	 * Gives a card inside an adapter row its own click listener that forwards to the owning
	 * AdapterView's OnItemClickListener with the row position and its item id, so clicks the card
	 * consumes still reach the list. The adapter view argument of onItemClick is passed as null,
	 * and nothing happens when parent is not an AdapterView.
	 */
	public static void fixAdapterOnClick(MaterialCardView cardView, final int position, final ViewGroup parent) {
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parent instanceof AdapterView) {
					final AdapterView av = (AdapterView) parent;
					AdapterView.OnItemClickListener ocl = av.getOnItemClickListener();
					ocl.onItemClick(null, v, position, av.getItemIdAtPosition(position));
				}
			}
		});
	}

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window; the flag applies only while that
	 * window is visible.
	 */
	public static void setKeepScreenOn(Activity a, boolean keepOn) {
		if (keepOn) {
			a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			D.w("keep screen on");
		} else {
			a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			D.w("keep screen off");
		}
	}

	/**
	 * Callback for deleteFromMediaProvider: true after a delete removed at least one row, false
	 * when the delete failed or the user declined consent.
	 */
	public interface DeleteFromMediaProviderListener {
		void onFinish(boolean isDeleted);
	}
	/**
	 * Pending delete kept while the user is asked for consent: the Uri to retry and the listener
	 * to notify once the outcome is known.
	 */
	public static class RecoverableSecurityExceptionItemData {
		Uri uri;
		DeleteFromMediaProviderListener onDeletedRunnable;
		public RecoverableSecurityExceptionItemData(Uri uri, DeleteFromMediaProviderListener onDeletedRunnable) {
			this.uri = uri;
			this.onDeletedRunnable = onDeletedRunnable;
		}
	}

	/**
	 * Entry point for deleting a media item: assigns a fresh id from TMP_DELETE_ID so the request
	 * can be stored and retried after a consent prompt. Example: the first call uses id 0 and
	 * leaves the counter at 1.
	 */
	public static void deleteFromMediaProvider(Activity activity, Uri uri, DeleteFromMediaProviderListener onDeletedRunnable) {
		deleteFromMediaProvider(activity, TMP_DELETE_ID++, uri, onDeletedRunnable);
	}

	/**
	 * Tries the ContentResolver delete. When rows were deleted it drops any pending entry for
	 * deleteId and reports true. On Q and later a RecoverableSecurityException stores the request
	 * under deleteId and launches the system consent prompt; its result reaches the activity's
	 * onActivityResult, which must pass it to handleOnActivityResultRecoverableSecurityException
	 * for the retry to happen. Other security errors, or a failure to launch the prompt, remove
	 * the entry, show the error text and report false.
	 */
	private static void deleteFromMediaProvider(Activity activity, int deleteId, Uri uri, DeleteFromMediaProviderListener onDeletedRunnable) {
		try {
			int count = activity.getContentResolver().delete(uri, null, null);
			D.w("deletedCount=" + count + ", uri=" + uri);

			if (count > 0) {
				recoverableSecurityExceptionItemUris.remove(deleteId);
				onDeletedRunnable.onFinish(true);
			}
		} catch (SecurityException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (e instanceof RecoverableSecurityException) {
					// ask the user for access; the delete is retried from handleOnActivityResultRecoverableSecurityException()
					IntentSender intentSender = ((RecoverableSecurityException)e).getUserAction().getActionIntent().getIntentSender();
					try {
						// The entry is stored before the prompt launches so the later retry can
						// find it; the catch below removes it again if the launch throws.
						recoverableSecurityExceptionItemUris.put(deleteId, new RecoverableSecurityExceptionItemData(uri, onDeletedRunnable));
						activity.startIntentSenderForResult(intentSender, REQUEST_CODE_RecoverableSecurityException, null, 0, 0, 0, null);
					} catch (Throwable ex) {
						recoverableSecurityExceptionItemUris.remove(deleteId);
						basicHandleError(activity, ex);
						onDeletedRunnable.onFinish(false);
					}
				} else {
					recoverableSecurityExceptionItemUris.remove(deleteId);
					basicHandleError(activity, e);
					onDeletedRunnable.onFinish(false);
				}
			} else {
				recoverableSecurityExceptionItemUris.remove(deleteId);
				basicHandleError(activity, e);
				onDeletedRunnable.onFinish(false);
			}
		}
	}
	/**
	 * Shows the throwable's toString as a long toast through msg, which moves to the UI thread
	 * when needed.
	 */
	static void basicHandleError(Activity activity, Throwable e) {
		msg(activity, e.toString());
	}

	/**
	 * Finishes the consent round trip started in deleteFromMediaProvider; results with other
	 * request codes are ignored. On RESULT_OK every pending delete is retried under its original
	 * id, and a success removes its own entry; any other result removes each entry and reports
	 * false to its listener.
	 */
	public static void handleOnActivityResultRecoverableSecurityException(Activity activity, int requestCode, int resultCode) {
		if (requestCode == REQUEST_CODE_RecoverableSecurityException) {

			if (resultCode == Activity.RESULT_OK) {
				// Handle All recoverableSecurityExceptionItemUris
				if (recoverableSecurityExceptionItemUris.size() > 0) {
					// Iterates over a clone because the retries remove entries from the live map;
					// iterating the live key set while it shrinks would throw
					// ConcurrentModificationException.
					HashMap<Integer, RecoverableSecurityExceptionItemData> recoverableSecurityExceptionItemUris_COPY = (HashMap<Integer, RecoverableSecurityExceptionItemData>) recoverableSecurityExceptionItemUris.clone(); // items are removed in the loop
					for (int deleteId : recoverableSecurityExceptionItemUris_COPY.keySet()) {
						// Reads from the live map, which still holds this key because each retry
						// removes only its own id.
						RecoverableSecurityExceptionItemData recoverableSecurityExceptionItemUriFile = recoverableSecurityExceptionItemUris.get(deleteId);
						deleteFromMediaProvider(activity, deleteId, recoverableSecurityExceptionItemUriFile.uri, recoverableSecurityExceptionItemUriFile.onDeletedRunnable);
					}
				}
			} else {
				// Same clone-then-iterate pattern; each entry is removed before its listener hears
				// false, so a listener that starts a new delete sees a map without the declined
				// item.
				for (int deleteId : (Set<Integer>) ((HashMap<Integer, RecoverableSecurityExceptionItemData>) recoverableSecurityExceptionItemUris.clone()).keySet()) {
					RecoverableSecurityExceptionItemData recoverableSecurityExceptionItemUri = recoverableSecurityExceptionItemUris.get(deleteId);
					recoverableSecurityExceptionItemUris.remove(deleteId);
					recoverableSecurityExceptionItemUri.onDeletedRunnable.onFinish(false);
				}
			}
		}
	}


	/**
	 * @param c
	 * @param packagename
	 * @return true if there is a third-party app with the given packagename
	 */
	public static boolean isAppInstalled(Context c, String packagename) {
		return SelfAdView.isAppInstalled(c, packagename);
	}

	/**
	 * Opens the system app-details screen for packageName, addressed by a package: Uri built with
	 * Uri.fromParts.
	 */
	public static void showAppInfo(Context c, String packageName) {
		Intent i = new Intent(); 
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); 
		i.setData(Uri.fromParts("package", packageName, null)); 
		c.startActivity(i); 
	}

	public static void showCurrentAppInfo(Context c) {
		showAppInfo(c, c.getPackageName());
	}

	/**
	 * Looks up the framework dimen status_bar_height by name; when the id lookup gives 0 the
	 * method returns 0 instead of a size.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Formats a resource id as decimal, hex and full name; e.g. 0x7f010002 gives "2130771970
	 * [0x7f010002, package:type/entry]", with null in place of the name when lookup fails.
	 */
	public static String getResourceInfo(Context context, int resId) {
		return "" + resId + " [0x" + Integer.toHexString(resId) + ", " + getResourceNameOrNull(context, resId) + "]";
	}

	/**
	 * Catches Throwable so unknown ids, which make getResourceName throw
	 * Resources.NotFoundException, return null.
	 */
	public static String getResourceNameOrNull(Context context, int resId) {
		try
		{
			return context.getResources().getResourceName(resId);
		}
		catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Centers the view according to its LayoutParams class: gravity for LinearLayout and
	 * FrameLayout params, CENTER_IN_PARENT for RelativeLayout params. Any other class, and null
	 * params, throw Error. The params are set again so the parent is asked to lay out with the
	 * change.
	 */
	public static void centerView(View v) {
		ViewGroup.LayoutParams lp2 = v.getLayoutParams();
		if (lp2 instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		} else if (lp2 instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams)v.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else if (lp2 instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams)v.getLayoutParams()).gravity = Gravity.CENTER;
		} else {
			throw new Error("can not center lp=" + lp2);
		}
		v.setLayoutParams(lp2);
	}

	/**
	 * Parses the EditText content as an int; NumberFormatException propagates for empty or
	 * non-numeric text.
	 */
	public static int parseEditInt(EditText et) {
		return Integer.parseInt(et.getText().toString());
	}

	/**
	 * Adds an inclusive range check: e.g. min 1 and max 10 accept 10 but throw
	 * InputMismatchException for 0 and 11.
	 */
	public static int parseEditInt(EditText et, int min, int max) {
		int v = parseEditInt(et);
		if (v < min || v > max)
			throw new InputMismatchException();
		return v;
	}

	public static float parseEditFloat(EditText et) {
		return Float.parseFloat(et.getText().toString());
	}

	/**
	 * Float version of the inclusive range check; NaN passes it because both comparisons with NaN
	 * are false.
	 */
	public static float parseEditFloat(EditText et, float min, float max) {
		float v = parseEditFloat(et);
		if (v < min || v > max)
			throw new InputMismatchException();
		return v;
	}

	/**
	 * Gets the number of cores available in this device, across all processors.
	 * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * 
	 * @return The number of cores, or 1 if failed to get result
	 */
	public static int getDeviceCoresCount() {
		// Counts entries whose whole name is "cpu" followed by digits under
		// /sys/devices/system/cpu, so siblings such as cpufreq or cpuidle are excluded. Any
		// exception, including a NullPointerException when listFiles returns null for an
		// unreadable folder, falls back to 1.
		try {
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			// Default to return 1 core
			return 1;
		}
	}

	/**
	 * posts a runnable on the UI thread
	 * 
	 * @param r
	 */
	public static void runOnUI(Runnable r) {
		// Posts even when already on the UI thread, so r always runs later, after the current
		// message finishes.
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void runOnWT(Runnable r) {
		// Starts a new, unpooled thread for each call.
		new Thread(r).start();
	}

	/** @deprecated */
	@Deprecated
	public static void runOnUI(Context context, Runnable r) {
		new Handler(context.getMainLooper()).post(r);
	}

	public static void runOnUIDelayed(int delay, Runnable r) {
		// Posts r to the main looper after delay milliseconds; the handler is not returned, so the
		// post cannot be cancelled.
		new Handler(Looper.getMainLooper()).postDelayed(r, delay);
	}

	/** @deprecated */
	@Deprecated
	public static Handler runOnUIDelayed(Context context, int delay, Runnable r) {
		// Returns the handler so the caller can cancel r with removeCallbacks.
		Handler uiHandler = new Handler(context.getMainLooper());
		uiHandler.postDelayed(r, delay);
		return uiHandler;
	}

	// generic array
	public static <T> T[] getArray(List<T> list) {
		// The array type comes from the runtime class of the first element; an empty list or a
		// null first element gives an Object[] behind the T[] cast. Every element must be an
		// instance of the first element's class, otherwise toArray throws ArrayStoreException,
		// e.g. a List<Number> holding an Integer then a Double.
		return list.toArray((T[]) Array.newInstance(list.isEmpty() || list.get(0) == null ? Object.class : list.get(0).getClass(), list.size()));
	}

	public static String[] getStringArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * INFLATE AND ADD A NEW LAYOUT TO PARENT VIEW
	 * Inflates the given resource and adds it to the parent
	 * 
	 * @param rid - ex. R.layout.custom
	 * @param parent - ex. listItem
	 * @param start - true adds at index 0, false - at the end
	 * @return the inflated view
	 */
	public static View addLayout(int rid, ViewGroup parent, boolean start, ViewGroup.LayoutParams lp) {
		// Inflates with a null root, so the layout_* attributes on the resource's root view
		// produce no LayoutParams; pass lp to size the view, or the parent's default params apply.
		View v = LayoutInflater.from(parent.getContext()).inflate(rid, null);
		AH.addViewToParent(v, parent, start, lp);
		return v;
	}

	/**
	 * ADD A VIEW TO A PARENT ROOT VIEW<br/>
	 * The only advantage is that it removes the parent first
	 * to avoid IllegalStateException: The specified child already has a parent.
	 * 
	 * @param toAdd - the view to add (it removes it's parent first)
	 * @param parent
	 * @param start - true adds at index 0, false - at the end
	 */
	public static void addViewToParent(View toAdd, ViewGroup parent, boolean start, ViewGroup.LayoutParams lp) {
		// Detaching first avoids IllegalStateException when the view already has a parent; with
		// start true it becomes child 0, otherwise it is appended. A null lp lets addView generate
		// the parent's default params.
		AH.removeFromParent(toAdd);
		if (start)
			if (lp != null)
				parent.addView(toAdd, 0, lp);
			else 
				parent.addView(toAdd, 0);
		else 
			if (lp != null)
				parent.addView(toAdd, lp);
			else 
				parent.addView(toAdd);
	}

	/**
	 * Opens the home screen
	 * 
	 * @param c
	 */
	public static void minimizeToDesktop(Context c) {
		// Launches the home screen through an ACTION_MAIN intent with CATEGORY_HOME.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		c.startActivity(i);
	}

	/**
	 * Removes a view from it's parent view
	 * 
	 * @param tv
	 */
	public static void removeFromParent(View tv) {
		// Casts any parent to ViewGroup; a ViewParent that is not a ViewGroup throws
		// ClassCastException.
		ViewParent p = tv.getParent();
		if (p != null) {
			ViewGroup vg = (ViewGroup) p;
			vg.removeView(tv);
		}
	}

	/**
	 * Returns the entry name of the view's id, e.g. "title" for R.id.title; views with no id
	 * (View.NO_ID is -1) or any non-positive id give null.
	 */
	public static String getIdName(View v) {
		int id = v.getId();
		if (id > 0)
			return v.getContext().getResources().getResourceEntryName(id);
		else 
			return null;
	}

	/**
	 * Only intent may be null; a null action throws NullPointerException.
	 */
	public static boolean isAction(Intent intent, String action) {
		return intent != null && action.equals(intent.getAction()); 
	}


	/**
	 * @return validated (correct and with correct case) theme resource name ex. "Dark" etc.
	 */
	public static String validateTheme(Context context, String skin, SharedPreferences settings) {

		// Returns the matching ThemeInfo's resourceName. An unknown name is replaced by the first
		// entry of ThemeInfo.themes, which is also written under sett_theme with a synchronous
		// commit so the next read finds a valid value; the settings argument is not used for that
		// write.
		ThemeInfo ti = getThemeInfo(skin);
		if (ti != null)
			return ti.resourceName;
		D.e("Invalid theme: " + skin);
		String newThemeResource = ThemeInfo.themes.get(0).resourceName;
		D.e("Saving new theme: " + newThemeResource);

		saveSetting(context, "sett_theme", newThemeResource);
		return newThemeResource;
	}

	/**
	 * Linear, case-sensitive search by resourceName; returns null when nothing matches and throws
	 * Error when the theme list is empty.
	 */
	public static ThemeInfo getThemeInfo(String skin) {
		if (ThemeInfo.themes.size() == 0)
			throw new Error("invalid ThemeInfo.themes.size()=" + ThemeInfo.themes.size() + ", sett_theme=" + skin + "." + " You must call updateThemesInfo() first!");
		for (int i = 0; i < ThemeInfo.themes.size(); i++) {
			ThemeInfo ti = ThemeInfo.themes.get(i);
			if (ti.resourceName.equals(skin))
				return ti;
		}
		return null;
	}


	/**
	 * Returns the theme resource saved in settings +
	 * if invalid, it saves and returns the first available theme
	 * 
	 * @param context
	 * @param settings
	 * @return
	 */
	public static String getTheme(Context context, SharedPreferences settings) {
		// A null settings argument is replaced by getSettings. The stored name is read with
		// defaultThemeResourceId as fallback, so a missing key yields the default, which then goes
		// through the same validation.
		if (settings == null)
			settings = getSettings(context);
		if (ThemeInfo.defaultThemeResourceId == null) 
			throw new Error("invalid ThemeInfo.defaultThemeResourceId=" + ThemeInfo.defaultThemeResourceId + ". You must call updateThemesInfo() first. activity=" + context);
		String skinName = settings.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
		skinName = validateTheme(context, skinName, settings);
		return skinName;
	}


	public static int getThemeResId(Context context, String skinname)
	{
		// Looks the style up by name in the app package through the application context; a name
		// resolving to 0 throws Error.
		int skinResId = AH.getResourceId(context.getApplicationContext(), skinname, "style");
		if (skinResId == 0)
			throw new Error("Theme not found: " + skinname);
		return skinResId;
	}

	public static String getTranslatedString(Context context, String key, boolean translate) {
		// With translate true the key gets the prefix "t_"; e.g. "Save" looks up the string
		// resource t_Save.
		return getTranslatedString(context, (translate ? "t_" : "") + key); 
	}

	/**
	 * A missing resource raises Error rather than returning a fallback string.
	 */
	public static String getTranslatedString(Context context, String key) {
		if (context == null)
			throw new Error("invalid context=" + context);
		int resId = getResourceId(context, key, "string");
		if (resId == 0)
			throw new Error("String resource not found for key=" + key);
		return context.getResources().getString(resId);
	}

	public static int getAndroidResourceId(String resourceType, String name) {
		// Resolves names against the framework package through Resources.getSystem(); unknown
		// names give 0.
		return Resources.getSystem().getIdentifier(name, resourceType, "android");
	}
	public static int getAndroidResourceBoolId(String name) {
		return AH.getAndroidResourceId("bool", name);
	}
	public static int getAndroidResourceStyleableId(String name) {
		return AH.getAndroidResourceId("styleable", name);
	}

	public static boolean getAndroidResourceBoolean(View v, String name) {
		return v.getResources().getBoolean(AH.getAndroidResourceBoolId(name));
	}
	public static String getResourceEntryName(Context context, int id) {
		return context.getResources().getResourceEntryName(id);
	}	

	/**
	 * Scans the fields of R.styleable by reflection for the first whose name starts with prefix
	 * and whose int value equals value. Array fields of R.styleable make getInt throw
	 * IllegalArgumentException, which is swallowed, so only int index constants are compared.
	 * Returns "unknown_resource" when none match.
	 */
	public static String getResourceStyleableEntryName(String prefix, int value) {
		for (Field f : R.styleable.class.getDeclaredFields()) {
			try {
				if (f.getName().startsWith(prefix)) {
					D.w("field=" + f);
					D.w("field.getName()=" + f.getName());
					D.w("field.getType()=" + f.getType());
					int v = f.getInt(null);
					if (v == value)
						return f.getName();
				}
			} catch (IllegalAccessException | IllegalArgumentException e) {
			}
		}
		return "unknown_resource";
	}

	public static int getStringResourceId(Context context, String resourceName) {
		return getResourceId(context, resourceName, "string");
	}

	public static int getDrawableResourceId(Context context, String ident) {
		// A null name short-circuits to 0 before getResourceId's checks run.
		return ident == null ? 0 : getResourceId(context, ident, "drawable");
	}

	/**
	 * Resolves by name in the context's own package; a null name or unknown resource gives 0,
	 * while a null context, type or Resources throws Error.
	 */
	public static int getResourceId(Context context, String identName, String type) {
		if (identName == null)
			return 0;
		if (context == null)
			throw new Error("invalid context=" + context);
		if (type == null)
			throw new Error("invalid type=" + type);

		Resources resources = context.getResources();

		if (resources == null)
			throw new Error("invalid resources=" + resources);

        return resources.getIdentifier(identName, type, context.getPackageName());
	}

	/**
	 * Returns the resource id referred by an attribute of a style
	 * 
	 * @param c - context to read it's theme
	 * @param style - the style resource id
	 * @param attrTheme - ex. R.attr.disabledAlpha
	 * @return the resourceId of the attribute
	 */
	public static int getCurrentThemeStyleAttrRid(Context c, int style, int attrTheme) {
        // Reads one attribute from the given style through the context's theme; 0 means absent or
        // not a reference. The TypedArray is recycled before returning, so only the extracted int
        // leaves this method.
        TypedArray ta = c.getTheme().obtainStyledAttributes(style, new int[] { attrTheme });
        int attrResId = ta.getResourceId(0, 0);
        ta.recycle();
        return attrResId;
	}

	/**
	 * Returns the color referred by an attribute of a style
	 * 
	 * @param c - context to read it's theme
	 * @param style - the style resource id
	 * @param attrTheme
	 * @return
	 */
	public static int getCurrentThemeStyleAttrColor(Context c, int style, int attrTheme) {
        // Same lookup as a resolved color; 0, transparent black, when the attribute is unset.
        TypedArray ta = c.getTheme().obtainStyledAttributes(style, new int[] { attrTheme });
        int attrResId = ta.getColor(0, 0);
        ta.recycle();
        return attrResId;
	}	
	/**
	 * Inspects the raw TypedValue of the first index, then returns the attribute as a
	 * ColorStateList, or null when it is absent.
	 */
	public static ColorStateList getCurrentThemeStyleAttrColorStateList(Context c, int style, int attrTheme) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(style, new int[] { attrTheme });
        int index = ta.getIndex(0);
        D.w("attr=" + index);

        TypedValue tVal = new TypedValue();
        boolean retrieved = ta.getValue(index, tVal);
        D.w("retrieved=" + retrieved);
        D.w("tVal=" + tVal);
        D.w("tVal.type=" + tVal.type);

        ColorStateList csl = ta.getColorStateList(0);
        D.w("csl=" + csl);
        ta.recycle();
        return csl;
	}	
	/**
	 * Reads attrTheme from the context's current theme rather than a given style; 0 when unset or
	 * not a reference.
	 */
	public static int getCurrentThemeAttrRid(Context c, int attrTheme) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(new int[] { attrTheme });
        int attrResId = ta.getResourceId(0, 0);
        ta.recycle();
        return attrResId;
	}
	public static int getColorFromThemeAttr(Context c, int attrTheme) {
		return getCurrentThemeAttrColor(c, attrTheme);
	}
	/**
	 * Resolved color from the current theme, 0 when unset; getColorFromThemeAttr is the same call
	 * under another name.
	 */
	public static int getCurrentThemeAttrColor(Context c, int attrTheme) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(new int[] { attrTheme });
        int attrResId = ta.getColor(0, 0);
        ta.recycle();
        return attrResId;
	}

	/**
	 * Returns the dimension as whole pixels, rounded by getDimensionPixelSize; 0 when unset.
	 */
	public static int getCurrentThemeAttrDimensionPixelSize(Context c, int attrTheme) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(new int[] { attrTheme });
        int attrResId = ta.getDimensionPixelSize(0, 0);
        ta.recycle();
        return attrResId;
	}

	/**
	 * Returns null when the attribute is unset in the current theme.
	 */
	public static ColorStateList getCurrentThemeAttrColorStateList(Context c, int attrTheme) {
        TypedArray ta = c.getTheme().obtainStyledAttributes(new int[] { attrTheme });
        ColorStateList attrResId = ta.getColorStateList(0);
        ta.recycle();
        return attrResId;
	}

	/**
	 * calls context.getResources().newTheme(); & theme.applyStyle(themeId, true);
	 * 
	 * @param context
	 * @param themeId
	 * @return a clean new theme with the given style theme applied
	 */
	public static Resources.Theme getTheme(Context context, int themeId) {
		// Starts from an empty theme of the same Resources, so only themeId and its parent styles
		// apply, not the context's current theme; force=true lets themeId replace values already
		// present.
		Resources.Theme t = context.getResources().newTheme();
		t.applyStyle(themeId, true);
		return t;
	}

	/**
	 * True when the id's resource type name is "attr", e.g. for an R.attr id but not an R.color
	 * id; getResourceTypeName throws Resources.NotFoundException for unknown ids before the null
	 * check is reached.
	 */
	public static boolean isAttr(Context context, int attrOrResId) {
		String attrTypeName = context.getResources().getResourceTypeName(attrOrResId);
		if (attrTypeName == null)
			throw new Error("Invalid attrOrResId=" + attrOrResId + ", attrTypeName=" + attrTypeName);
		boolean isAttr = "attr".equals(attrTypeName);
		return isAttr;
	}

	public static boolean isKnownDestroyed(Activity activity) {
		if (activity.isDestroyed())
			return true;
		else 
			return false;
	}


	public static String getBase64EncodedPublicKey() {
		// Returns the literal with its characters in reverse order through StringBuilder.reverse;
		// the literal is kept reversed in the code.
		return new StringBuilder("BAQADIQ09Y34mf3FRm6bGrLo8F9N4Txco7duw9YAe/hfb1vzpIuFqtNImw0sicpZxygkn4MIJutOCbNeIQ/ckToE2Wb26Z1i+IwEQjyC5Xk6uqEec0KUZNNjiYVwEXvJCn8Owhh4fjxLtCkVI9u+Atm4iyKmDC3Vb0mKKvSLeoxiIgX9b+E6BUep7EgXLCjQlZL2r0R3O9w5+dAw/VLwI3kwH1dCdoawCYCBsVlGtm3Zk+NT5sIYgdfi+4dHO7aCriOMTu+JFIQzEJvyMpBhT0ukCZdiFaHMBjzUadfCc+KQrNEjCSADN8chY2Fgs44kebV95AJRcoTKNSpy1qk1QM/QQpLoAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM").reverse().toString();
	}

	/**
	 * Returns the free space + the total capacity of the root directory.
	 * @return the free space divider + the total capacity
	 */
	public static String getFreeSpaceInfo() {
		// Reports on the system root directory from Environment.getRootDirectory, not on user data
		// or external storage.
		return getFreeSpaceInfo(Environment.getRootDirectory().getAbsolutePath());
	}
	/**
	 * @param path - the filesystem folder path ex. context.getFilesDir().getAbsolutePath()
	 * @return the free space divider + the total capacity
	 */
	public static String getFreeSpaceInfo(String path) {
		StatFs statFs = new StatFs(path);
		// The cast to long happens before the multiply, so large volumes do not overflow int; e.g.
		// 1000 available blocks of 4096 bytes is 4096000 bytes before formatting with
		// Str.octetUnits. Available space comes first, total capacity second.
		long freeSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		long totalFreeSpace = (long) statFs.getBlockCount() * statFs.getBlockSize();
		String ret = "" + Str.octetUnits(freeSpace, 4) + "/" + Str.octetUnits(totalFreeSpace, 4);
		return ret;
	}

	/**
	 * From R on it uses the public getStorageVolumes; before that it calls StorageManager's
	 * getVolumeList by reflection, so the element type depends on the platform level and
	 * getVolumesInfo must branch the same way.
	 */
	public static Object[] getVolumeList(Context context) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		Method getVolumeList;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			List<StorageVolume> r = sm.getStorageVolumes();
			return r.toArray();
		} else {
			getVolumeList = sm.getClass().getMethod("getVolumeList");
			return (Object[]) getVolumeList.invoke(sm);
		}
	}

	/**
	 * A reflection failure leaves an empty array, giving an empty list; a failure during
	 * conversion returns null rather than a partial list, so callers must handle null.
	 */
	public static ArrayList<VolumeInfo> getVolumesInfo(Context context) {
		Object[] volumes = new Object[0];
		try {
			volumes = AH.getVolumeList(context);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		ArrayList<VolumeInfo> volumesInfo = null;
		try {
			volumesInfo = getVolumesInfo(context, volumes);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return volumesInfo;
	}

	/**
	 * On R and later each StorageVolume becomes a VolumeInfo with description, directory path,
	 * primary flag and state. Earlier, getPath, isPrimary and getState are called reflectively on
	 * each volume object; a missing isPrimary or getState leaves that field null, and volumes
	 * whose path cannot be read are skipped.
	 */
	public static ArrayList<VolumeInfo> getVolumesInfo(Context context, Object[] volumes) {
		ArrayList<VolumeInfo> r = new ArrayList<VolumeInfo>();
		for (Object v : volumes) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				StorageVolume vol = (StorageVolume)v;
				String description = vol.getDescription(context);
				String path = vol.getDirectory().getAbsolutePath();
				Boolean isPrimary = vol.isPrimary();
				String state = vol.getState();

				VolumeInfo volumeInfo = new VolumeInfo(description, path, isPrimary, state, true);
				r.add(volumeInfo);
			} else {
				String path = null;
				try {
					Method getPath = v.getClass().getMethod("getPath");
					path = (String) getPath.invoke(v);
				} catch (Throwable e) {
					D.w(e.toString());
				}
				Boolean isPrimary = null;
				try {
					Method isPrimaryM = v.getClass().getMethod("isPrimary");
					isPrimary = (Boolean) isPrimaryM.invoke(v);
				} catch (NoSuchMethodException e) {
					isPrimary = null;
				} catch (Throwable e) {
					D.w(e.toString());
				}
				String state = null;
				try {
					Method getState = v.getClass().getMethod("getState");
					state = (String) getState.invoke(v);
				} catch (NoSuchMethodException e) {
					state = null;
				} catch (Throwable e) {
					D.w(e.toString());
				}
				if (path != null) {
					VolumeInfo volumeInfo = new VolumeInfo(null, path, isPrimary, state, true);
					r.add(volumeInfo);
				}
			}
		}
		return r;
	}

	public static String getFilesystemPath(Context context, DocumentFile documentFile) {
		return getFilesystemPath(context, documentFile.getUri());
	}
	/**
	 * Opens the document read-only and resolves the file behind the descriptor by reading the
	 * /proc/self/fd symlink with Os.readlink. Empty or relative results and those under /proc/ or
	 * /fd/ do not name a real file, so null is returned; any exception also gives null.
	 * try-with-resources closes the descriptor on every exit, including the early returns.
	 */
	public static String getFilesystemPath(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		try {
			String path;
			try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
				path = Os.readlink(new File("/proc/self/fd/" + pfd.getFd()).getAbsolutePath());
				if (TextUtils.isEmpty(path) || path.charAt(0) != '/' || path.startsWith("/proc/")) {
					return null;
				}
				if (path.startsWith("/fd/")) return null;
			}
			return path;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Before R there is no all-files access permission to hold, so the method answers true.
	 */
	public static boolean isExternalStorageManager() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		}
		return true;
	}

	/**
	 * Returns a DocumentFile for the path without prompting. From R on it is a plain file wrapper,
	 * given only when all-files access is granted. Earlier it scans the persisted tree grants
	 * carrying the needed read and write flags and returns the first that
	 * _tryGetDocumentFileFromPermission can map onto the path; null when none fits or the file is
	 * null.
	 */
	public static DocumentFile getPermissionDocument(Context context, File requestedFileOrFolder, boolean read, boolean write) {
		if (requestedFileOrFolder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					return DocumentFile.fromFile(requestedFileOrFolder);
				} else {
					return null;
				}
			} else {
				ContentResolver resolver = context.getContentResolver();
				List<UriPermission> permissions = resolver.getPersistedUriPermissions();
				for (int i = 0; i < permissions.size(); i++) {
					UriPermission p = permissions.get(i);
					if (p != null && (!read || p.isReadPermission()) && (!write || p.isWritePermission())) {
						DocumentFile df2 = _tryGetDocumentFileFromPermission(context, requestedFileOrFolder, p.getUri());
						if (df2 != null) {
							return df2;
						}
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Asynchronous counterpart of getPermissionDocument: on R and later it asks for all-files
	 * access if missing and calls back with a file wrapper or null; before R it defers to
	 * getDocumentFileA29Legacy, which may open the system folder picker. The callback runs
	 * synchronously when access already exists.
	 */
	public static void getDocumentFile(BaseActivity activity, File requestedFileOrFolder, boolean read, boolean write, Runnable1<DocumentFile> callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				callback.run(DocumentFile.fromFile(requestedFileOrFolder));
			} else {
				getExternalStorageManagerPermission(activity, new GetExternalStorageManagerPermissionListener() {
					@Override
					public void onGetExternalStorageManagerPermission(BaseActivity a, boolean isGranted) {
						if (isGranted) {
							callback.run(DocumentFile.fromFile(requestedFileOrFolder));
						} else{
							callback.run(null);
						}
					}
				});
			}
		} else {
			getDocumentFileA29Legacy(activity, requestedFileOrFolder, read, write, callback);
		}
	}

	public static interface GetExternalStorageManagerPermissionListener extends Serializable {
		long serialVersionUID = 722216091062189291L;
		public void onGetExternalStorageManagerPermission(BaseActivity a, boolean isGranted);
	}
	/**
	 * When access is missing it opens the all-files-access settings screen for this package and,
	 * whatever the result code, reports the current Environment.isExternalStorageManager() value
	 * with the activity handed to the result callback. Before R isExternalStorageManager() is
	 * true, so the listener is called at once with true.
	 */
	public static void getExternalStorageManagerPermission(BaseActivity activity, final GetExternalStorageManagerPermissionListener onFinishedListener) {
		if (!isExternalStorageManager()) {
			String packageName = activity.getPackageName();
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.fromParts("package", packageName, null));
			activity.startActivityForResult(intent, new StaticRequestCallback<BaseActivity>() {
				private static final long serialVersionUID = -444096016809065277L;
				@Override
				public void onComplete(BaseActivity a, int resultCode, Intent data) {
					onFinishedListener.onGetExternalStorageManagerPermission(a, Environment.isExternalStorageManager());
				}
			});
		} else {
			onFinishedListener.onGetExternalStorageManagerPermission(activity, true);
		}
	}

	/**
	 * Reuses a persisted tree grant when one maps onto the path. Otherwise it shows a hint and
	 * opens ACTION_OPEN_DOCUMENT_TREE; on success it persists the chosen tree with only the
	 * requested read and write flags and maps it onto the path, calling back with null if that
	 * mapping fails. Without a folder picker it calls back with a plain file wrapper.
	 */
	public static void getDocumentFileA29Legacy(final BaseActivity activity, final File requestedFileOrFolder, final boolean read, final boolean write, final Runnable1<DocumentFile> callback) {
		D.w("requestedFile=" + requestedFileOrFolder);
		DocumentFile existingPermissionDocumentFile = getPermissionDocument(activity, requestedFileOrFolder, read, write);
		if (existingPermissionDocumentFile != null) {
			callback.run(existingPermissionDocumentFile);
			return;
		}
		activity.showMessage("To grant permission for " + requestedFileOrFolder + ", select the SD card then at the bottom click: SELECT \"SD card\"");
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(intent, new StaticRequestCallback() {
				@Override
				public void onSuccess(BaseActivity a, Intent data) {
					Uri uri = data.getData();

					int takeFlags = 0;
					if (read) takeFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
					if (write) takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
					// Persisting the grant makes it show up in getPersistedUriPermissions, so
					// later calls of getPermissionDocument find it without prompting.
					a.getContentResolver().takePersistableUriPermission(uri, takeFlags);

					DocumentFile df = null;
					try {
						df = _tryGetDocumentFileFromPermission(a, requestedFileOrFolder, uri);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if (callback != null)
						callback.run(df);
				}
			});
		} catch (android.content.ActivityNotFoundException e) { // no folder picker available
			D.w("for pre-Lollipop, we return DocumentFile.fromFile(requestedFile), because of " + "anfe=" + e);
			DocumentFile df = DocumentFile.fromFile(requestedFileOrFolder);
			D.w("df=" + df);
			if (callback != null) {
				callback.run(df);
			}
			return;
		}
	}

	@SuppressWarnings("serial")
	public static interface OnBrowseWritableFolderFinishedListener extends Serializable{
		/**
		 * @param activity
		 * @param folderUri - the Uri to the folder - ex. file:// ( may be null, if user did not choose anything). If you need to read a file inside a folder use: new File(path, "filename.ext") 
		 * @param folderPath - the folder Uri as string (may be null)
		 */
		public void onBrowseWritableFolderFinished(BaseActivity activity, Uri folderUri, String folderPath);
	}

	/**
	 * Result handler for browseWritableFolder. writeObject and readObject serialize only the
	 * listener, so the listener implementation must itself be Serializable or writing throws
	 * NotSerializableException.
	 */
	private static class BrowseWritableFolderStaticRequestCallback extends StaticRequestCallback<BaseActivity>{

		private static final long serialVersionUID = 8664680960000476234L;

		OnBrowseWritableFolderFinishedListener onFinishRunnable;

		public BrowseWritableFolderStaticRequestCallback(OnBrowseWritableFolderFinishedListener onFinishRunnable) {
			this.onFinishRunnable = onFinishRunnable;
		}
		@Override
		public void onComplete(BaseActivity activity, int resultCode, Intent data) {
			// On RESULT_OK with a tree Uri, read and write access is persisted before the listener
			// runs; a null Uri or any other result code gives the listener a null Uri and null
			// path.
			if (resultCode == Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					DocumentFile.fromTreeUri(activity, treeUri);
				}
				onFinishRunnable.onBrowseWritableFolderFinished(activity, treeUri, treeUri != null ? treeUri.toString() : null);
			} else {
				onFinishRunnable.onBrowseWritableFolderFinished(activity, null, null);
			}
		}
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeObject(onFinishRunnable);
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			onFinishRunnable = (OnBrowseWritableFolderFinishedListener)in.readObject();
		}
	}

	public static void browseWritableFolder(final BaseActivity activity, String basePath, boolean canBeEmpty, final OnBrowseWritableFolderFinishedListener onFinishRunnable) {
		try {
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			activity.startActivityForResult(i, new BrowseWritableFolderStaticRequestCallback(onFinishRunnable));
		} catch (android.content.ActivityNotFoundException e) {
			activity.showMessage("No folder picker. Please fill the path");
			promptUserForWritableFolder(activity, basePath, canBeEmpty, onFinishRunnable);
		}
	}

	public static void promptUserForWritableFolder(final BaseActivity activity, String basePath, boolean canBeEmpty, final OnBrowseWritableFolderFinishedListener onFinishRunnable) {
		int inputType = InputType.TYPE_NULL;
		DialogPrompt.OnConfirmListener onConfirm = new DialogPrompt.OnConfirmListener() {
			@Override
			public boolean onConfirm(String value) {
				if (value == null || value.length() == 0) {
					if (!canBeEmpty) {
						activity.showMessage("You must fill in a folder path");
						return false;
					}
					else {
						onFinishRunnable.onBrowseWritableFolderFinished(activity, null, null);
						return true;
					}
				} else {
					File f = new File(value);
					if (!f.exists())
					{
						activity.showMessage("Folder does not exist");
						return false;
					}
					else if (!f.isDirectory())
					{
						activity.showMessage("Path is not a folder");
						return false;
					}
					else if (!f.canRead())
					{
						activity.showMessage("Folder can not be accessed");
						return false;
					}
					else if (!f.canWrite())
					{
						activity.showMessage("Can not write into this folder");
						return false;
					}
					Uri u = Uri.fromFile(new File(value));

					onFinishRunnable.onBrowseWritableFolderFinished(activity, u, u.toString());
					return true;
				}
			}
		};
		DialogPrompt.show(activity, "Save location", Environment.getExternalStorageDirectory().getAbsolutePath(), basePath, inputType, onConfirm);		
	}

	public static String getErrorFullMessage(Throwable e) {
		// Example: new IOException("disk full") gives "IOException: disk full"; a null message
		// prints as "null".
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}

	public static ZipInputStream getZipInputStream(Activity a, Uri zipArchiveUri) throws FileNotFoundException {
		// The caller owns the returned stream and must close it; a Uri the resolver cannot open
		// throws FileNotFoundException.
		return new ZipInputStream(a.getContentResolver().openInputStream(zipArchiveUri));
	}
	/**
	 * Counts entries by reading through the whole archive, so the cost grows with its size;
	 * finally closes the stream even when a read fails.
	 */
	public static long getZipEntriesCount(Activity a, Uri zipArchiveUri) throws IOException {
		ZipInputStream z = getZipInputStream(a, zipArchiveUri);
		long r = 0;
		try {
			while (z.getNextEntry() != null) r++;
		} finally {
			z.close();
		}
		return r;
	}

	/**
	 * Maps a filesystem file/folder to a DocumentFile of a tree permission, by creating a temporary folder
	 * through the permission and looking for it on the filesystem.
	 */
	protected static DocumentFile _tryGetDocumentFileFromPermission(Context context, File requestedFileOrFolder, Uri permissionUri) {
		D.w("file=" + requestedFileOrFolder);
		// tmpDir is declared outside the try so the finally block can delete the probe folder on
		// every exit, including early returns and exceptions.
		DocumentFile tmpDir = null;
		try
		{
			//### get file canonical path
			String fileCanonicalPath = requestedFileOrFolder.getCanonicalPath();
			D.w("fileCanonicalPath=" + fileCanonicalPath);

			//### get the permission relative path
			Pattern p = Pattern.compile("^content://com[.]android[.]externalstorage[.]documents/tree/[^/]+(?:%3A|:)(.*)$");
			// Accepts only tree Uris of the external storage documents provider and captures what
			// follows the volume id and its colon, written literally or as %3A; a grant on a
			// volume root captures an empty string.
			Matcher m = p.matcher(permissionUri.toString());
			if (!m.matches()) {
				D.w("returning null: invalid m=" + m);
				return null;
			}
			// Only %2F or %2f is turned back into "/"; e.g. "Music%2FRock" becomes "Music/Rock".
			String permissionRelativePath = m.group(1).replaceAll("%2[Ff]", "/");
			D.w("permissionRelativePath=" + permissionRelativePath);


			//### choose a tmp folder name
			DocumentFile permissionDoc = DocumentFile.fromTreeUri(context, permissionUri);
			// The random suffix from nextDouble keeps the probe folder name apart from existing
			// folders; it is created inside the granted tree through the document provider so it
			// can then be searched for on the real filesystem.
			String tmpDirName = "__tmp__x8f3jy" + new Random().nextDouble();
			tmpDir = permissionDoc.createDirectory(tmpDirName);
			D.w("-----------------------------created temporary folder: " + tmpDir);


			//### find secondaryStorage( example: /storage/3539-0cdd ) & relative path
			String secondaryStorage = "";
			// Grows a path prefix one part at a time with Str.getPath and stops at the first
			// prefix that directly contains the probe folder; e.g. for
			// /storage/1234-ABCD/Music/Rock under a grant on Music, the probe is found when the
			// prefix reaches /storage/1234-ABCD/Music, the granted folder on disk.
			String[] fileCanonicalPathParts = fileCanonicalPath.split("[/\\\\]");
			boolean tmpDirFound = false;
			for (int i = 0; i < fileCanonicalPathParts.length; i++) {
				String fileCanonicalPathPart = fileCanonicalPathParts[i];
				D.w("part=" + fileCanonicalPathPart);
				secondaryStorage = Str.getPath(secondaryStorage, fileCanonicalPathPart);
				D.w("secondaryStorage=" + secondaryStorage);
				String tmpDirPath = Str.getPath(secondaryStorage, tmpDirName);
				D.w("tmpDirPath=" + tmpDirPath);
				File tmpDirFile = new File(tmpDirPath);
				tmpDirFound = tmpDirFile.exists();
				D.w("tmpDirFound=" + tmpDirFound);
				if (tmpDirFound) break;
			}
			if (!tmpDirFound) {
				D.w("returning null: tmpDirFound=" + tmpDirFound);
				return null;
			}

			// The found prefix is the granted folder itself, so cutting the relative path from its
			// end leaves the volume root; e.g. /storage/1234-ABCD/Music minus Music gives
			// /storage/1234-ABCD/. A prefix that does not end with the relative path throws Error,
			// which the outer catch turns into null.
			if (permissionRelativePath.length() > 0) {
				if (!secondaryStorage.endsWith(permissionRelativePath))
					throw new Error("invalid state: secondaryStorage=" + secondaryStorage + " does not end with permissionRelativePath=" + permissionRelativePath);
				secondaryStorage = secondaryStorage.substring(0, secondaryStorage.length() - permissionRelativePath.length());
				D.w("secondaryStorage=" + secondaryStorage);
			}


			D.w("secondaryStorage=" + secondaryStorage);
			// An empty volume root means the mapping failed, so null is returned.
			if (Str.isEmpty(secondaryStorage)) {
				D.w("returning null: invalid secondaryStorage=" + secondaryStorage);
				return null;
			}

			//### compare canonical paths
			if (!fileCanonicalPath.startsWith(secondaryStorage)) {
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with secondaryStorage=" + secondaryStorage);
				return null;
			}
			// Rebuilds the granted folder's path from the root and the relative path; both
			// startsWith checks are plain string prefix tests on canonical paths, so the requested
			// file must lie under the root and under the granted folder.
			File permissionFolder = new File(secondaryStorage, permissionRelativePath);
			String permissionCanonicalPath = permissionFolder.getCanonicalPath();
			if (!fileCanonicalPath.startsWith(permissionCanonicalPath)) {
				D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with permissionCanonicalPath=" + permissionCanonicalPath);
				return null;
			}

			// Confirms the probe folder is visible at the rebuilt location before trusting the
			// mapping; otherwise null.
			File tmpDirFile = new File(permissionFolder, tmpDirName);
			boolean tmpDirExists = tmpDirFile.exists();
			D.w("tmpDirExists=" + tmpDirExists + ", tmpDirFile=" + tmpDirFile.getAbsolutePath());
			if (tmpDirExists) {
				//### walk the relative path parts of fileCanonicalPath down from the permission folder
				String relativeFileCanonicalPath = fileCanonicalPath.substring(permissionCanonicalPath.length());
				String[] relativeFileCanonicalPathParts = relativeFileCanonicalPath.split("[/\\\\]");
				for (int i = 0; i < relativeFileCanonicalPathParts.length; i++) {
					D.w("checking folder exists: filePathParts[" + i + "]=" + relativeFileCanonicalPathParts[i]);
					if (!Str.isEmpty(relativeFileCanonicalPathParts[i])) {
						DocumentFile[] subFiles = permissionDoc.listFiles();
						boolean found = false;
						for (int j = 0; j < subFiles.length; j++) {
							String subFileName = subFiles[j].getName();
							D.w("name=" + subFileName + ", subFiles[" + j + "]=" + subFiles[j]);
							if (subFileName != null && subFileName.equals(relativeFileCanonicalPathParts[i])) {
								D.w("subdir found: " + subFileName);
								found = true;
								permissionDoc = subFiles[j];
								break;
							}
						}
						if (!found) {
							throw new RuntimeException("Could not find file-path-part: " + relativeFileCanonicalPathParts[i]);
						}
					}
				}
				
				return permissionDoc;
			} else {
				return null;
			}
		} catch (Throwable e) {
			// Every failure, including the Error and RuntimeException thrown above, ends here and
			// returns null after being passed to A.sendNonFatalException.
			A.sendNonFatalException(e);
			e.printStackTrace();
			return null;
		} finally {
			//### cleanup - delete the temporary folder
			if (tmpDir != null)
				tmpDir.delete();
		}
	}

	/**
	 * Joins Java heap total+free/max, then native heap allocated+free/size, each formatted by
	 * Str.octetUnits, in the shape "total+free/max;allocated+free/size".
	 */
	public static String getFreeMemoryInfo() {
		String freeMemoryInfo = 
				Str.octetUnits(Runtime.getRuntime().totalMemory(), 4)
				+ "+" + Str.octetUnits(Runtime.getRuntime().freeMemory(), 4) + "/" + Str.octetUnits(Runtime.getRuntime().maxMemory(), 4)
				+ ";" + Str.octetUnits(Debug.getNativeHeapAllocatedSize(), 4)
				+ "+" + Str.octetUnits(Debug.getNativeHeapFreeSize(), 4) + "/" + Str.octetUnits(Debug.getNativeHeapSize(), 4);
		return freeMemoryInfo;
	}


	/**
	 * Installs a Factory2 on the inflater that lets viewCreator build any view by tag name, and
	 * falls back to the Factory2 already installed when viewCreator returns null.
	 */
	public static void mapViewsGlobally(LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		_mapViewsGlobally_FromApi11(inflater, viewCreator);
	}
	private static void _mapViewsGlobally_FromApi11(final LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {

		//### Map all views using setFactory2()
		try {
			final LayoutInflater.Factory2 factory2 = inflater.getFactory2(); // This may be null. If not null, we also wrap it.

			try {
				// LayoutInflater refuses a second factory once mFactorySet is true, so the flag is
				// reset by reflection; a failure here is only reported, since forceSetFactory2
				// writes the factory field directly.
				Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
				mFactorySetField.setAccessible(true);
				mFactorySetField.setBoolean(inflater, false);
			} catch (Throwable e) {
				D.e("Warning: mFactorySet could not be changed (icons are still tinted without it)");
			}

			LayoutInflaterCompatHC.forceSetFactory2(inflater, new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                    // A null result from this factory lets LayoutInflater fall through to its own
                    // view creation.
                    View view = (viewCreator == null ? null : viewCreator.run(name, context, attrs));

                    // If the view was null, then we can carry on as normal
                    if (view == null) {
                        // Let the previous factory inflate it
                        if (factory2 != null) {
                            try {
                                view = factory2.onCreateView(parent, name, context, attrs);
                            } catch (Throwable t) {
                                D.debugError(t);
                                // Rethrown after being passed to D.debugError, so inflation fails
                                // the same way it would without the wrapper.
                                throw t;
                            }
                        }
                    }
                    return view;
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // The parentless overload delegates with a null parent so both entry points
                    // share one implementation.
                    return onCreateView(null, name, context, attrs);
                }
            });

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Caches the reflected handle to LayoutInflater.mFactory2 in static fields: the lookup runs
	 * once, and if the field is missing every later call skips the write.
	 */
	static class LayoutInflaterCompatHC {
		private static boolean sCheckedField;

		private static Field sLayoutInflaterFactory2Field;

		static void forceSetFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory) {
			if (!sCheckedField) {
				try {
					sLayoutInflaterFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
					sLayoutInflaterFactory2Field.setAccessible(true);
				} catch (NoSuchFieldException e) {
					D.e("forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater.class.getName() + "; inflation may have unexpected results.", e);
				}
				sCheckedField = true;
			}

			if (sLayoutInflaterFactory2Field != null) {
				try {
					// Writes the private field directly, bypassing setFactory2's one-time check
					// and without merging with a factory already set.
					sLayoutInflaterFactory2Field.set(inflater, factory);
				} catch (IllegalAccessException e) {
					D.e("forceSetFactory2 could not set the Factory2 on LayoutInflater " + inflater + "; inflation may have unexpected results.", e);
				}
			}
		}
	}

	/**
	 * Same wrapping as the Factory2 path but through the older single-method Factory interface and
	 * setFactory; here a failed mFactorySet reset aborts the whole install inside the outer catch.
	 */
	private static void _mapViewsGlobally_PreApi11(final LayoutInflater inflater, final Function3<View, String, Context, AttributeSet> viewCreator) {
		try {
			final LayoutInflater.Factory otherFactory = inflater.getFactory();
			Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySetField.setAccessible(true);
			mFactorySetField.setBoolean(inflater, false);

			inflater.setFactory(new LayoutInflater.Factory() {
				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					View view = (viewCreator == null ? null : viewCreator.run(name, context, attrs));

					if (view == null) {
						if (otherFactory != null) {
							try {
								// Let the previous factory create it
								view = otherFactory.onCreateView(name, context, attrs);
							} catch (Throwable t) {
								D.debugError(t);
								throw t;
							}
						}
					}
					return view;
				}
			});


		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs the given action on the TextViews of the menu item views created by the activity's inflater
	 * @param activity
	 * @param action
	 */
	public static void mapActionToMenuItems(final Activity activity, final Runnable1<TextView> action) {
		// Wraps the activity's inflater factory so that whenever a menu item view class matching
		// the pattern below is inflated, action is later applied to every TextView inside it. The
		// previous factory runs first; if it returns nothing, the menu view is created here with
		// createView.
		try {
			LayoutInflater i = activity.getLayoutInflater();
			final LayoutInflater.Factory otherFactory = i.getFactory();
			Field mFactorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySetField.setAccessible(true);
			mFactorySetField.setBoolean(i, false);

			activity.getLayoutInflater().setFactory(new LayoutInflater.Factory() {
				// Matched case-insensitively against the fully qualified class name; e.g.
				// com.android.internal.view.menu.ListMenuItemView matches, while names without
				// ".internal.view.menu." do not.
				Pattern p = Pattern.compile(".*[.]internal[.]view[.]menu[.](Icon|Action|List)MenuItemView", Pattern.CASE_INSENSITIVE);
				@Override
				public View onCreateView(final String name, final Context context, AttributeSet attrs) {
					View view = (otherFactory == null ? null : otherFactory.onCreateView(name, context, attrs)); // wrap the previous factory

					Matcher m;
					if ((m = p.matcher(name)).matches()) {
						try {
							if (view == null) view = LayoutInflater.from(context).createView(name, null, attrs);							

							final View v = view;
							// Posting defers the walk until after the item's children have been
							// inflated; the Handler binds to the looper of the thread running
							// inflation.
							Handler h = new Handler();
							h.post(new Runnable() {
								@Override
								public void run() {
									try {
										AH.mapViewsRecursively(v, new Runnable1<View>() {
											@Override
											public void run(View v) {
												if (v instanceof TextView) {
													action.run((TextView) v);
												}
											}
										});
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					return view;
				}
			});


		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first pre-order: the view itself, then each child subtree in index order. The child
	 * count is read on every iteration, so children added or removed by action change what is
	 * visited.
	 */
	public static void mapViewsRecursively(final View v, Runnable1<View> action) {
		action.run(v);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			vg.getChildCount();
			for (int i = 0; i < vg.getChildCount(); i++) {
				View view = vg.getChildAt(i);
				mapViewsRecursively(view, action);
			}
		}
	}

	public static void setAlpha(View v, float v2) {
		v.setAlpha(v2);
	}

	/**
	 * True for the LayoutParams sentinels MATCH_PARENT (equal to FILL_PARENT) and WRAP_CONTENT, so
	 * the setters pass -1 and -2 through unchanged instead of converting them as dp.
	 */
	public static boolean isSpecificDim(float dim) {
		if (dim == ViewGroup.LayoutParams.FILL_PARENT)
			return true;
		else if (dim == ViewGroup.LayoutParams.MATCH_PARENT)
			return true;
		else if (dim == ViewGroup.LayoutParams.WRAP_CONTENT)
			return true;
		else
			return false;
	}


	/**
	 * @return a DisplayMetrics object containing resolution, screenXOy
	 */
	public static DisplayMetrics getDefaultDisplayMetrics(Activity activity) {
		// Fills the metrics from the window manager's default display rather than from Resources,
		// which getDeviceSize uses.
		DisplayMetrics dm = new DisplayMetrics(); 
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Values other than the sentinels are converted with DIM.pxFromDp; e.g. width 48 is converted
	 * while -1 stays MATCH_PARENT. The params must be LinearLayout params or the cast throws
	 * ClassCastException, and they are changed in place without setLayoutParams, so the change
	 * shows on the next layout pass.
	 */
	public static void setWH(View v, int width, int height, double weight) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
		if (lp == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		lp.width = !isSpecificDim(width) ? DIM.pxFromDp(v, width) : width;
		lp.height = !isSpecificDim(height) ? DIM.pxFromDp(v, height) : height;
		lp.weight = (float) weight;
	}
	/**
	 * Float version: converts non-sentinel values, truncates them to int and applies them with
	 * setWHinPx, which also copes with views that have no params yet.
	 */
	public static void setWH(View v, float width, float height) {
		AH.setWHinPx(v, (int) (!isSpecificDim(width) ? DIM.pxFromDp(v, width) : width), (int) (!isSpecificDim(height) ? DIM.pxFromDp(v, height) : height));
	}
	/**
	 * Creates plain ViewGroup.LayoutParams when the view has none, e.g. before it is added to a
	 * parent; setLayoutParams triggers a new layout.
	 */
	public static void setWHinPx(View v, int width, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, height);
		else {
			lp.width = width;
			lp.height = height;
		}
		v.setLayoutParams(lp);
	}

	public static void setWidth(View v, int width) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		// Like setWH, this changes the params in place without setLayoutParams; the height setter
		// below does the same.
		lp.width = !isSpecificDim(width) ? DIM.pxFromDp(v, width) : width;
	}
	public static void setHeight(View v, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		lp.height = !isSpecificDim(height) ? DIM.pxFromDp(v, height) : height;
	}
	/**
	 * Takes pixels as given, with no conversion, and writes them in place without setLayoutParams.
	 */
	public static void setHeightInPx(View v, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null)
			throw new IllegalArgumentException("params is null (view has not been attached to a parent?)");
		lp.height = height;
	}

	@Deprecated public static String getPath(Context context, Uri uri) {
		return DocumentHelper.getDocumentPath(context, uri);
	}

	public static SharedPreferences getSettings(Context context) {
		return A.getSettings(context);
	}

	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, String value) { getSettings(context).edit().putString(key, value).commit(); }
	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, int value) { getSettings(context).edit().putInt(key, value).commit(); }
	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, long value) { getSettings(context).edit().putLong(key, value).commit(); }
	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, float value) { getSettings(context).edit().putFloat(key, value).commit(); }
	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, boolean value) { getSettings(context).edit().putBoolean(key, value).commit(); }
	/** @deprecated */
	@Deprecated
	public static void saveSetting(Context context, String key, Set value) {
		// The saveSetting overloads use commit(), which writes synchronously on the calling
		// thread; its success result is discarded.
		getSettings(context).edit().putStringSet(key, value).commit();
	}

	public static void setSetting(Context context, String key, String value) {
		// The setSetting overloads use apply(), which updates the in-memory values at once and
		// writes to disk in the background.
		getSettings(context).edit().putString(key, value).apply();
	}

	public static void setSetting(Context context, String key, int value) { getSettings(context).edit().putInt(key, value).apply(); }

	public static void setSetting(Context context, String key, long value) { getSettings(context).edit().putLong(key, value).apply(); }

	public static void setSetting(Context context, String key, float value) { getSettings(context).edit().putFloat(key, value).apply(); }

	public static void setSetting(Context context, String key, boolean value) { getSettings(context).edit().putBoolean(key, value).apply(); }

	public static void setSetting(Context context, String key, Set value) {
		getSettings(context).edit().putStringSet(key, value).apply();
	}

	public static void removeSetting(Context context, String key) {
		getSettings(context).edit().remove(key).apply();
	}

	/**
	 * Dispatches on the runtime class of value to the typed overload; e.g. Integer 5 goes to the
	 * int setter and a HashSet to the Set setter. A null value throws NullPointerException at
	 * getClass, and other types such as Double throw Error.
	 */
	public static void setSetting(Context context, String key, Object value) {
		Class cls = value.getClass();
		if (Boolean.class.isAssignableFrom(cls) || Boolean.TYPE.isAssignableFrom(cls))
			setSetting(context, key, (boolean)(Boolean)value);
		else if (String.class.isAssignableFrom(cls))
			setSetting(context, key, (String)value);
		else if (Float.class.isAssignableFrom(cls) || Float.TYPE.isAssignableFrom(cls))
			setSetting(context, key, (float)(Float)value);
		else if (Integer.class.isAssignableFrom(cls) || Integer.TYPE.isAssignableFrom(cls))
			setSetting(context, key, (int)(Integer)value);
		else if (Long.class.isAssignableFrom(cls) || Long.TYPE.isAssignableFrom(cls))
			setSetting(context, key, (long)(Long)value);
		else if (Set.class.isAssignableFrom(cls))
			setSetting(context, key, (Set) value);
		else 
			throw new Error("Invalid value class: " + cls);
	}

	/**
	 * True only on the first call for a key: the flag is read, and if absent or false it is stored
	 * as true. Example: the first call stores true and returns true; every later call returns
	 * false.
	 */
	public static boolean setOneTimeSetting(Context context, String key) {
		boolean r = getSettings(context).getBoolean(key, false);
		if (!r)
			setSetting(context, key, true);
		return !r;
	}

	public static boolean isUiThread() {
		
		return D.isUiThread();
	}

	/**
	 * Runs inline when already on the UI thread, so unlike runOnUI the action may finish before
	 * this method returns.
	 */
	public static void runOnUiThread(final Activity activity, final Runnable action) {
		if (isUiThread())
			action.run();
		else 
			activity.runOnUiThread(action);
	}

	/** @deprecated */
	@Deprecated
	public static void runOnUiThread(final Runnable action) {
		// Off the UI thread it uses an AsyncTask whose empty background step exists only so
		// onPostExecute runs action on the main thread.
		if (isUiThread())
			action.run();
		else 
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					action.run();
				}
			}.execute();
	}

	/** @deprecated */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action) {
		runOnNonUiThread(action, 0);
	}
	/** @deprecated */
	@Deprecated
	public static void runOnNonUiThread(final Runnable action, final int delay) {

		// Runs action on an AsyncTask worker when called from the UI thread or when a delay is
		// given; otherwise it runs inline on the current thread. An interrupted sleep still runs
		// action.
		if (AH.isUiThread() || delay > 0)
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (delay > 0)
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {

						}
					action.run();
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {

				}
			}.execute();
		else action.run();
	}


	/**
	 * Follows getCause until it is null; e.g. a RuntimeException wrapping an IOException returns
	 * the IOException.
	 */
	public static Throwable getRootError(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	/**
	 * Compares with equals on the array elements; when nothing matches it returns 0, the same
	 * value as a match at the first index.
	 */
	public static int getArrayIndex(Object[] a, Object o) {
		for (int i = 0; i < a.length; i++) {
			if (a[i].equals(o))
				return i;
		}
		return 0;
	}

	/**
	 * String concatenation prints null elements as "null"; e.g. [1, 2, 3] with ", " gives "1, 2,
	 * 3", and an empty array gives "".
	 */
	public static String join(Object[] a, String delim) {
		if (a.length == 0) return "";
		String r = String.valueOf(a[0]);
		for (int i = 1; i < a.length; i++) {
			r += delim + a[i];
		}
		return r;
	}




	public static void downloadFile(String url, String filename) throws MalformedURLException, FileNotFoundException, IOException {
		// The URL content must be an InputStream, or the cast throws. Both streams are closed
		// here, even if the pipe fails.
		InputStream in = (InputStream) new URL(url).getContent();
		try {
			FileOutputStream out = new FileOutputStream(filename);
			try {
				AH.downloadFile(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyFile(String src, String dst) throws MalformedURLException, FileNotFoundException, IOException {
		AH.downloadFile("file://" + src, dst);
	}

	public static void downloadFile(InputStream in, FileOutputStream out) throws IOException {
		IS.copyStream(in, out);
		out.close();
	}

	public final static String padLeft(String s, int targetLen) {
		return padLeft(s, targetLen, " ");
	}

	/**
	 * Prepends padStr once per missing character, so a longer padStr overshoots the target; e.g.
	 * padLeft("7", 3, "0") gives "007" while padStr "ab" gives "abab7". Strings already at or
	 * above targetLen are returned unchanged.
	 */
	public final static String padLeft(String s, int targetLen, String padStr) {
		if (s == null)
			throw new IllegalArgumentException("invalid str=" + s);
		StringBuilder sb = new StringBuilder();
		for (int i = targetLen - s.length(); i > 0; i--) sb.append(padStr);
		sb.append(s);
		return sb.toString();
	}

	/**
	 * Appends spaces up to targetLen; longer strings are returned unchanged.
	 */
	public final static String padRight(String s, int targetLen) {
		if (s == null)
			throw new IllegalArgumentException("invalid str=" + s);
		StringBuilder sb = new StringBuilder();
		sb.append(s);
		for (int i = targetLen - s.length(); i > 0; i--) sb.append(" ");
		return sb.toString();
	}

	/**
	 * Pads then cuts to exactly targetLen characters; e.g. "ab" with 4 gives "ab  " and "abcdef"
	 * with 4 gives "ab..".
	 */
	public final static String fixedRight(String s, int targetLen) {
		s = padRight(s, targetLen);
		s = shrink(s, targetLen);
		return s;
	}

	public final static String shrink(CharSequence s, int max) {
		if (s == null)
			return null;
		else
			return shrink(s.toString(), max); 
	}

	/**
	 * Longer text keeps max - 2 characters plus "..", so the result is exactly max long; e.g.
	 * "abcdefgh" with 5 gives "abc..". max must be at least 2 when s is longer than max, or
	 * substring throws.
	 */
	public final static String shrink(String s, int max) {
		if (s == null)
			return null;
		if (s.length() > max)
			return s.substring(0, max - 2) + "..";
		return s;
	}
	/**
	 * Keeps the last max - 2 characters behind ".."; e.g. "abcdefgh" with 5 gives "..fgh". Unlike
	 * shrink, a null s throws NullPointerException.
	 */
	public final static String shrinkLeft(String s, int max) {
		if (s.length() > max)
			s = ".." + s.substring(s.length() - (max - 2));
		return s;
	}

	/**
	 * On a new thread, takes the extension from the last path segment of url after dropping the
	 * query string and keeps it only if it is png, jpg, gif or bmp, otherwise jpg. The check is
	 * case-sensitive: a url ending in /pic.PNG?x=1 gets jpg, and a name without a dot also gets
	 * jpg.
	 */
	public static void downloadFileToDownloadsFolderAsync(final Activity activity, final String url, final Runnable2<String, Throwable> onFinished) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ext = "jpg";
					String noqs = url;
					int i = noqs.indexOf("?");
					if (i > -1)
						noqs = noqs.substring(0, i);
					i = noqs.lastIndexOf("/");
					if (i > -1 && i < noqs.length() - 1) {
						String fname = noqs.substring(i + 1);
						if (i > -1) {
							ext = fname.substring(fname.lastIndexOf(".") + 1);
							if (!ext.equals("png") && !ext.equals("jpg") && !ext.equals("gif") && !ext.equals("bmp"))
								ext = "jpg";
						}
					}

					// Names the file in the public Downloads folder by the current time in
					// milliseconds, so downloads started in different milliseconds do not
					// overwrite each other.
					final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + "/" + (System.currentTimeMillis()) + "." + ext;
					downloadFile(url, path);

					// Both outcomes go through activity.runOnUiThread, so onFinished always runs
					// on the UI thread with either a path or an error, never both.
					activity.runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							onFinished.run(path, null);
						}
					});
				} catch (Throwable e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							onFinished.run(null, e);
						}
					});
				}
			}
		}).start();
	}


	/**
	 * NEW_TASK lets a non-Activity context start it, NEW_DOCUMENT gives the target its own recents
	 * entry, and NO_HISTORY drops the launched activity from the back stack once the user leaves
	 * it.
	 */
	public static Intent getUrlIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		return intent;
	}
	public static boolean launchUrl(Context context, String url) {
		return launchUrl(context, url, true);
	}
	/**
	 * Returns false instead of throwing when no app handles the URL, showing a message only when
	 * msgOnError is true.
	 */
	public static boolean launchUrl(Context context, String url, boolean msgOnError) {
		try {
			context.startActivity(getUrlIntent(url));
			return true;
		} catch (ActivityNotFoundException e) {
			D.e("Err opening url=" + url);
			e.printStackTrace();
			if (msgOnError)
				showMessage(context, "No app available to do this");

			return false;
		}
	}

	/**
	 * Tries the market: scheme silently first and falls back to the https store page, which shows
	 * a message on failure; campaign parameters are appended by AMH.appendCampaignParams on every
	 * call.
	 */
	public static void launchDeveloperMarketUrl(Context context, String developerId, String refferer) {
		StringBuffer url = new StringBuffer();

		url.append("id=" + developerId);
		AMH.appendCampaignParams(url, new AMH.PlayCampaignParameters(context, refferer));

		String urlnew = url.toString();
		if (!launchUrl(context, "market://developer?" + urlnew, false))
			launchUrl(context, "https://play.google.com/store/apps/developer?" + urlnew);
	}

	/**
	 * Same two-step launch for an app listing; campaign parameters are appended only when a
	 * referrer is given.
	 */
	public static void launchMarketUrl(Context context, String packageName, String refferer)
	{
		StringBuffer url = new StringBuffer();

		url.append("id=" + packageName);
		if (refferer != null)
			AMH.appendCampaignParams(url, new AMH.PlayCampaignParameters(context, refferer));

		String urlnew = url.toString();
		if (!launchUrl(context, "market://details?" + urlnew, false))
			launchUrl(context, "https://play.google.com/store/apps/details?" + urlnew);

	}

	public static boolean isStyledTheme(String theme)
	{
		return theme.equals("DarkStyled") || theme.equals("LightStyled") || theme.equals("DarkBarStyled");
	}
	public static boolean isLightActionBar(String theme) {
		return theme.equals("Light") || theme.equals("LightStyled");
	}

	/**
	 * Always goes through runOnUiThread(Runnable), which shows the long toast inline on the UI
	 * thread and through an AsyncTask otherwise.
	 */
	@Deprecated
	public static void msg(Context context, final String message) {
		if (context == null)
			throw new Error("Invalid context=" + context);
		D.c(2, "message=" + message);
		final Context finalContext = context;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(finalContext, message, Toast.LENGTH_LONG);
				if (toast != null)
					toast.show(); 
			}
		});
	}
	@Deprecated
	public static void msg(final Activity activity, final String message) {
		// Shows a long toast inline on the UI thread and hands the same work to
		// activity.runOnUiThread from any other thread.
		D.c(2, "message=" + message);
		if (isUiThread()) {
			if (activity != null) {
				Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
				if (toast != null)
					toast.show();
			}
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
					if (toast != null)
						toast.show();
				}
			});
		}
	}


	/**
	 * Adds 0.5 before truncating to round to the nearest pixel; e.g. 14 sp at scaledDensity 2.625
	 * is 36.75, giving 37.
	 */
	public static int pxFromSp(Context ctx, float sp) {
	   return (int) (sp * ctx.getResources().getDisplayMetrics().scaledDensity + 0.5);
	}


	/**
	 * Like getCurrentThemeStyleAttrRid, but any exception returns 0; the next three helpers follow
	 * the same catch-all rule.
	 */
	public static int getResIdFromStyleAttr(Context context, int styleResId, int attrTheme) {
		try {
	        TypedArray ta = context.getTheme().obtainStyledAttributes(styleResId, new int[] { attrTheme });
	        int attrResId = ta.getResourceId(0, 0);
	        ta.recycle();
	        return attrResId;
		} catch (Throwable ex) {
			return 0; // wrong attr
		}
	}
	public static int getPxFromStyleAttr(Context context, int styleResId, int attrTheme) {
		try {
	        TypedArray ta = context.getTheme().obtainStyledAttributes(styleResId, new int[] { attrTheme });
	        int attrResId = ta.getDimensionPixelSize(0, 0);
	        ta.recycle();
	        return attrResId;
		} catch (Throwable ex) {
			return 0; // wrong attr
		}
	}
	public static int getResIdFromThemeAttr(Context context, int attrTheme) {
		try {
	        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { attrTheme });
	        int attrResId = ta.getResourceId(0, 0);
	        ta.recycle();
	        return attrResId;
		} catch (Throwable ex) {
			return 0; // wrong attr
		}
	}
	public static int getPxFromThemeAttr(Context context, int attrTheme) {
		try {
	        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { attrTheme });
	        int attrResId = ta.getDimensionPixelSize(0, 0);
	        ta.recycle();
	        return attrResId;
		} catch (Throwable ex) {
			return 0; // wrong attr
		}
	}
	/**
	 * Two-step lookup: resolves themeAttr in the current theme to a style id, then reads styleAttr
	 * from that style; a 0 from either step comes back as 0 or is handled by the catch-all of the
	 * second step.
	 */
	public static int getResIdFromThemeStyleAttr(Context context, int themeAttr, int styleAttr) {
		return getResIdFromStyleAttr(context, getResIdFromThemeAttr(context, themeAttr), styleAttr);
	}


	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the maker when the model already starts with it; the check is
	  // case-sensitive.
	  if (model.startsWith(manufacturer)) {
	    return Str.capitalize(model);
	  } else {
	    return Str.capitalize(manufacturer) + " " + model;
	  }
	}
	public static Size getDeviceSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Size(dm.widthPixels, dm.heightPixels);
	}

	public static Size getDeviceDPSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Divides pixels by density and truncates; e.g. 1080 px at density 2.625 gives 411 dp.
		return new Size((int)(dm.widthPixels / dm.density), (int)(dm.heightPixels / dm.density));
	}

	public static boolean isDeviceWidthBig(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// True above 400 dp of width; e.g. 1080 px at density 2.625 is about 411 dp, so true,
		// while at density 3.0 it is 360 dp, so false.
		return dm.widthPixels / dm.density > 400;
	}

	/** @deprecated */
	@Deprecated
	public static void restartActivity(Activity activity) {
		D.printCallers();
		// Relaunches the current intent with animations suppressed and the extra applying_skin set
		// to true; finish is called before startActivity so the old instance does not stay in the
		// task.
		Intent intent = activity.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("applying_skin", true);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.startActivity(intent);
	}
	/**
	 * Same finish-and-relaunch sequence with a caller-supplied intent and no extra.
	 */
	public static void restartActivityQuick(Activity activity, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.startActivity(intent);
	}


	/**
	 * Parses the format written by join(ContentValues): pairs split by separator, each split on
	 * '=', with the surrounding quotes stripped and the literal "null" turned into a null value.
	 * Example: a="1" and b="null" gives a→"1" and b→null. separator is used as a regex by split,
	 * and a value containing '=' is cut at it.
	 */
	public static ContentValues explode(String vals, String separator) {
		ContentValues r = new ContentValues();
		String[] aa = vals.split(separator);
		for (String s : aa) {
			String[] v = s.split("=");
			String k = v[0];
			String val = v[1];
			// Assumes each value is wrapped in exactly one pair of quotes, as join writes them.
			val = val.substring(1, val.length() - 1); // remove quotes
			if (val.equals("null"))
				val = null;
			r.put(k, val);
		}
		return r;
	}

	public static String join(ContentValues values) {
		return join(values, " and ");
	}
	/**
	 * Writes key="value" pairs joined by separator, in the iteration order of the ContentValues,
	 * with each value converted by AR.getString. Any key or value containing the separator throws
	 * Error, so explode can split the text back.
	 */
	public static String join(ContentValues values, String separator) {
		if (values == null)
			return null;
		String r = "";
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			String k = entry.getKey();
			String v = AR.getString(values.get(k));
			if (k.indexOf(separator) > -1)
				throw new Error("separator [" + separator + "] found in key=[" + k + "]");
			if (v != null && v.indexOf(separator) > -1)
				throw new Error("separator [" + separator + "] found in val=[" + v + "]");
			r += k + "=" + "\"" + v + "\"" + separator;
		}
		// Strips the trailing separator; an empty ContentValues yields the empty string.
		if (r.length() > separator.length())
			r = r.substring(0, r.length() - separator.length());
		return r;
	}
	/**
	 * Zero-pads the hex form to eight digits; e.g. 0x10 gives "0x00000010".
	 */
	public static String getResIdHex(int resId) {
		return "0x" + padLeft(Integer.toHexString(resId), 8, "0");
	}

	@Deprecated
	public static void toast(final Context context, final String message) {
		// Off the UI thread it posts itself back through runOnUI so the toast is built on the main
		// thread; the null-context check therefore runs on the UI thread.
		if (!isUiThread()) {
			D.w("not UI; will run on UI");
			runOnUI(new Runnable() {
				
				@Override
				public void run() {
					toast(context, message);
				}
			});
		} else {
			if (context == null)
				throw new Error("Invalid context=" + context + " for message=" + message);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
	@Deprecated
	public static void toast(final Context context, final int messageId) {
		// Resolves the string here, so a null context throws before toast is reached.
		toast(context, context.getString(messageId));
	}

	public static void snackbar(View parentView, final String message) {
		snackbar(parentView, message, false);
	}

	public static void snackbar(View parentView, final String message, boolean longTime) {
		D.c(4, "message=" + message);
		try {
			// KB.hideKeyboard is called first only on Q and earlier.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				KB.hideKeyboard(parentView.getContext(), parentView);
			}

			// longTime true sets a fixed 1000 ms duration, while false uses Snackbar.LENGTH_LONG
			// (2750 ms); the snackbar is then shifted up by DIM.px(48.0F).
			int duration = longTime ? 1000 : Snackbar.LENGTH_LONG;
			Snackbar s = Snackbar.make(parentView, message, duration);
			s.getView().setTranslationY(-DIM.px(48.0F));
			s.show();
		} catch (Throwable e) {
			// Any failure is passed to A.sendNonFatalException and the message falls back to a
			// toast.
			A.sendNonFatalException(new Error("Error showing message=" + message, e));
			AH.toast(parentView.getContext(), message);
		}
	}


	public static String string(Context context, int resId) { return context.getResources().getString(resId); }
	public static String string(Context context, int resId, Object... args) { return context.getResources().getString(resId, args); }



	/**
	 * @return the intent data Uri, or null if it has no path
	 */
	public static Uri getIntentFilePath(Intent intent) {
		// Returns the data Uri only when its path is non-blank; e.g. a Uri with an empty or
		// all-space path gives null.
		if (intent.getData() == null)
			return null;
		if (intent.getData() == null)
			return null;
		if (intent.getData().getPath() == null)
			return null;
		if (intent.getData().getPath().trim().length() == 0)
			return null;
		return intent.getData();
	}	

	public static boolean appStartedStandard(Activity activity) {
		Intent intent = activity.getIntent();
		String action = intent != null ? intent.getAction() : null;
		// A missing intent, a null action or ACTION_MAIN counts as a standard launch; any other
		// action, e.g. VIEW, returns false.
		return action == null || action.equals(Intent.ACTION_MAIN); // manually started
	}

	/**
	 * Initializes the themes info when not initialized yet or when the dark mode changed
	 * @param context
	 * @param defaultThemeResourceIdGetterCallback
	 */
	public static void initializeThemeInfo(Context context, Function1<String, Context> defaultThemeResourceIdGetterCallback) {
		// Rebuilds theme info only on first use, when ThemeInfo.themes is null, or when the
		// night-mode flag changed since the last build.
		boolean darkTheme = AH.isDarkTheme(context);
		if (ThemeInfo.themes == null || ThemeInfo.isDarkTheme != darkTheme) {
			ThemeInfo.isDarkTheme = darkTheme;
			// The callback runs before updateThemesInfo; its result becomes the default, falling
			// back to R.string.default_theme and then to the first themesResourceIds entry when
			// null or empty.
			String theme = defaultThemeResourceIdGetterCallback.run(context);
			ThemeInfo.updateThemesInfo(context);
			ThemeInfo.defaultThemeResourceId = theme;
			if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = context.getString(R.string.default_theme);
			if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
				ThemeInfo.defaultThemeResourceId = ThemeInfo.themesResourceIds[0];
		}
	}

	public static void requestFocusWithoutKeyboard(Context context, View v) {
		D.wc("");
		v.requestFocus();
		KB.hideKeyboard(context, v);
	}

	/**
	 * Returns defaultRid when the attribute is neither set in attrs nor resolved from the theme,
	 * otherwise its resource id, which also falls back to defaultRid when the value is not a
	 * reference. finally recycles the TypedArray on every path, including exceptions.
	 */
	public static int getAttributeSetResourceId(Context context, AttributeSet attrs, int attrResId, int defaultRid) {
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, new int[] { attrResId }, 0 ,0);
			if (!a.hasValue(0))
				return defaultRid;
			else
				return a.getResourceId(0, defaultRid);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	public static boolean isLandscapeOrientation(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}


	/**
	 * Wraps the file in a FileProvider content Uri and grants the receiving app read and write
	 * access to it.
	 */
	public static void setIntentFile(Context context, Intent intent, File file, String type) {
		Uri uri = getIntentFileUri(context, file);
		intent.setDataAndType(uri, type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * to fix Android 'file' is exposed beyond app through Intent.getData() error
	 * @param context
	 * @param uri
	 * @return new Uri to the same file but public
	 */
	@Deprecated
	public static Uri getIntentUri(Context context, Uri uri) {
		return getShareableUri(context, uri);
	}

	/**
	 * @param context
	 * @param uri - ex. file:// 
	 * @return a FileProvider Uri for file:// uris, otherwise the given uri
	 */
	public static Uri getShareableUri(Context context, Uri uri) {
        // Only file: Uris are converted, through this app's FileProvider; other schemes such as
        // content: come back unchanged.
        if ("file".equals(uri.getScheme()))
        	return getIntentFileUri(context, new File(uri.getPath()));
        else 
        	return uri;
	}

	public static Uri getIntentFileUri(Context context, File file) {
		// The authority is the application package plus ".fileprovider", which must match a
		// provider declared in the manifest whose paths cover file, or getUriForFile throws
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
	}
	
	/**
	 * @param context
	 * @return true if the app was not updated since it was installed
	 */
	public static boolean isFirstInstall(Context context) {
		// Equal first-install and last-update times mean no update was installed since; when the
		// lookup fails the method answers true.
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			long firstInstallTime = packageInfo.firstInstallTime;
			long lastUpdateTime = packageInfo.lastUpdateTime;
			return firstInstallTime == lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return true; // we can't know
		}
	}

	/**
	 * @return the first install time of the app, used as an install id
	 */
	public static long getInstallId(Context context) {
		// Returns the first-install timestamp in milliseconds, or 0 when the package cannot be
		// found.
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			long firstInstallTime = packageInfo.firstInstallTime;
			return firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}


	public static String getHashCode(Object obj) {
		// Gives the hex hash in the style of Object's default toString suffix; e.g. hashCode 255
		// gives "@ff".
		return "@" + Integer.toHexString(obj.hashCode());
	}

	public static boolean isSubClassOfSuperClass(Class<?> subClass, Class<?> superClass) {
		if (subClass == null || superClass == null)
			return false;
		else 
			return superClass.isAssignableFrom(subClass);
	}
	

    /**
     * @return true if the app is running in Android TV
     */
    public static boolean isAndroidTV(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return  uiModeManager.getCurrentModeType() ==  Configuration.UI_MODE_TYPE_TELEVISION;
    }


	public static boolean hasPermissions(Context context, String[] permissions) {
		boolean hasPermissions = true;
		// Checks every entry even after one is denied; an empty array gives true.
		for (String p : permissions) {
			int r = ContextCompat.checkSelfPermission(context, p);
			if (BaseApplication.DEBUG_REQUEST_PERMISSIONS) D.i(p + "=" + r);
			if (r != PackageManager.PERMISSION_GRANTED)
				hasPermissions = false;
		}
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS) D.i("hasPermissions=" + hasPermissions);
		return hasPermissions;
	}

	/** Open a new activity in split screen */
	public static void startNewTaskInSplitScreen(Activity packageContext, Class<?> cls) {
		// LAUNCH_ADJACENT asks the system to open the activity beside the current one in
		// split-screen, and MULTIPLE_TASK allows a new task even when one for that activity
		// already exists.
		Intent intent = new Intent(packageContext, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		packageContext.startActivity(intent);
	}

	public static void startActivity(Activity packageContext, Class<?> cls, String action) {
		Intent intent = new Intent(packageContext, cls);
		if (action != null) intent.setAction(action);
		packageContext.startActivity(intent);
	}

	/**
	 * The chosen document comes back to the activity's onActivityResult under requestId; a null
	 * contentType leaves the intent type unset.
	 */
	public static void showNativeOpenFileDialog(Activity activity, String contentType, int requestId) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (contentType != null) intent.setType(contentType);
		activity.startActivityForResult(intent, requestId);
	}
	/**
	 * filename becomes EXTRA_TITLE, the name the save dialog suggests.
	 */
	public static void showNativeSaveAsFileDialog(Activity activity, String contentType, String filename, int requestId) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (contentType != null) intent.setType(contentType);
		if (filename != null) intent.putExtra(Intent.EXTRA_TITLE, filename);
		activity.startActivityForResult(intent, requestId);
	}

	public static void promptUserToClearAppData(final Activity activity) {
		// Clearing runs only from the confirm action of the dialog built from the t_Clear_data
		// strings.
		DialogConfirm.showOkCancel(activity, activity.getString(R.string.t_Clear_data), activity.getString(R.string.t_Clear_data_info), new Runnable() {
			@Override
			public void run() {
				AH.clearAppData(activity);
			}
		});
	}

	private static boolean clearAppData(Activity activity) {
		A.sendBehaviorEvent("settings", "clear_data");
		// clearApplicationUserData wipes this app's data and ends its process; false means the
		// request could not be started.
		return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
	}

	public static void fixTiledBackground(View dst, Shader.TileMode tileX, Shader.TileMode tileY) {
	}

	public static int getSurfaceContainerColor(Context context) {
		return SurfaceColors.SURFACE_2.getColor(context);
	}
	public static int getDialogContainerColor(Context context) {
		return SurfaceColors.SURFACE_3.getColor(context);
	}
	public static void setBackgroundTintList(View v, int colorRes) {
		// colorRes is passed straight to getColorStateList as a color value, not looked up as a
		// resource id.
		v.setBackgroundTintList(getColorStateList(colorRes));
	}

	/**
	 * Both entries hold the same color, and a state that matches neither falls back to the first
	 * color, so the list yields color in every state.
	 */
	public static ColorStateList getColorStateList(int color) {
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // enabled = checked
				new int[]{android.R.attr.state_enabled}, // enabled
		};

		int[] colors = new int[]{
				color,
				color,
		};
		return new ColorStateList(states, colors);
	}

	public static boolean isDarkTheme(Context context) {
		// Masks uiMode with UI_MODE_NIGHT_MASK and compares to NIGHT_YES, so NIGHT_UNDEFINED
		// counts as light.
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			return null;
		}
		return packageInfo;
	}

	public static long getLastAppUpdateElapsedMs(Context context) {
		long elapsedMs;
		try {
			// Current time minus the last update time; any exception gives -1.
			elapsedMs = System.currentTimeMillis() - getLastAppUpdateMs(context);
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			return -1;
		}
		return elapsedMs;
	}
	public static long getLastAppUpdateElapsedDays(Context context) {
		long r = getLastAppUpdateElapsedMs(context);
		if (r > -1) {
			// Integer division by 86400000 ms per day; e.g. 2.5 days elapsed gives 2.
			return r / 86400000L; // ms in a day
		}
		else 
			return -1;
	}

	public static long getLastAppUpdateMs(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = getPackageInfo(context);
		// -1 when getPackageInfo returns null after a failed lookup.
		if (packageInfo == null)
			return -1;
		long lastUpdateTime = packageInfo.lastUpdateTime;
		return lastUpdateTime;
	}


	/**
	 * Shows the keyboard for the given view after 1 second
	 */
	public static void showKeyboardDelayed(final View v) {
		// Goes through runOnUIDelayed, so KB.showKeyboard runs on the main thread 1000 ms later
		// even when called from a worker.
		AH.runOnUIDelayed(1000, new Runnable() {
			@Override
			public void run() {
				KB.showKeyboard(v);
			}
		});
	}

}
