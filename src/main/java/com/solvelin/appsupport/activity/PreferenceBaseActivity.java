/*
 * Base activity for a settings screen. It uses the settings layout with a theme-colored
 * background, takes the "More" title, has no drawer, and closes when the home button is pressed.
 * Subclasses supply the preferences through onCreatePreferences. It also builds the views for an
 * about dialog, filled with a text report of app, runtime and device details, and for a credits
 * dialog. Its static helpers bind ListPreferences to SharedPreferences, so each change is stored,
 * shown as the summary and optionally reported to an OnChangedListener.
 */
package com.solvelin.appsupport.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.TH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.lang.reflect.Field;
import java.util.Locale;

public abstract class PreferenceBaseActivity extends BaseActivity
		<BaseApplication, BaseActivityState> implements OnSharedPreferenceChangeListener {

	public PreferenceBaseActivity() {
		D.w();
	}

	@Override
	public void loadAndApplySettings() {
		super.loadAndApplySettings();

		// The title is set after the base settings have been loaded and applied.
		setTitle(R.string.t_More);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_settings;
	}

	@Override
	void updateBackgroundColor() {
		// The color comes from the current theme's android colorBackground attribute, so the
		// screen follows light or dark themes instead of a fixed color.
		rootLayout.setBackgroundColor(ATR.getColor(this, android.R.attr.colorBackground));
	}

	@Override
	protected boolean hasDrawer() {
		return false;
	}

	@Override
	protected boolean navigationIconOpensMainActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home (up) button just closes this screen, matching
			// navigationIconOpensMainActivity returning false; other items go to the base class.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Subclasses add their preferences here, given the fragment hosting them and the
	 * SharedPreferences they should read.
	 */
	public abstract void onCreatePreferences(BasePreferenceFragment frag, SharedPreferences prefs);

	/**
	 * Callback passed to initListPreference, run after a list value has been stored and the
	 * preference refreshed.
	 */
	public interface OnChangedListener {
		void onChanged();
	}

	/**
	 * Does nothing here; subclasses may override it to react to changed keys.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	public String t(int resId) {
		return getResources().getString(resId);
	}

	/**
	 * Inflates the about-dialog layout and puts the report from getAboutAppMessage into its
	 * appMessage text view.
	 */
	protected View getAboutAppDialogView() {
		ScrollView dialogView = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		TextView tvAppMessage = (TextView) dialogView.findViewById(R.id.appMessage);

		// Show app info
		String appInfo = getAboutAppMessage();
		tvAppMessage.setText(appInfo);
		return dialogView;
	}

	/** Builds a plain-text report about the app, runtime and device; returns null on failure. */
	protected String getAboutAppMessage() {
		try {
			// Any failure while building the report, including a missing package, reaches the
			// catch at the end and yields null.
			PackageInfo pi = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			D.w("pi=" + pi);

			String txt = t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pi.versionName;
			{
				int vc = pi.versionCode;
				// The version code is appended only when the version name doesn't already end in
				// "b" plus that code. For example, name "2.1b57" with code 57 stays as is, while
				// name "2.1" with code 57 gives "2.1 / 57".
				if (pi.versionName == null || !pi.versionName.endsWith("b" + vc))
					txt += " / " + vc;
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();
			Locale locale = Locale.getDefault();
			Size dpSize = AH.getDeviceDPSize(this);
			PackageManager pm = getPackageManager();
			ApplicationInfo applicationInfo = null;

			// A lookup failure here only drops the SDK range line, not the whole report.
			try {
				applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			txt += "\nPackage: " + getPackageName();
			txt += "\nBuild type: " + (D.isDebugBuild ? "debug" : "release");
			if (applicationInfo != null) {
				// ApplicationInfo.minSdkVersion exists only from API 24 (N), so older systems show
				// just the target level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					txt += "\nAndroid versions: API " + applicationInfo.minSdkVersion + " - API " + applicationInfo.targetSdkVersion;
				else
					txt += "\nMax supported Android version: API " + applicationInfo.targetSdkVersion;
			}
			txt += "\nLanguage: " + locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")";
			txt += "\nCountry: " + locale.getDisplayCountry() + " (" + locale.getCountry() + ")";
			txt += "\nLast updated: " + TH.getReadableTimeDuration(this, AH.getLastAppUpdateElapsedMs(this)) + " ago";
			txt += "\nAvailable processors: " + Runtime.getRuntime().availableProcessors();
			// Each figure is bytes × 10 / 1 MiB, rounded up and divided by 10, giving MB to one
			// decimal. For example, 5,000,000 bytes → 47.68 → 48 → 4.8 MB.
			txt += "\nRuntime memory: " + (Math.ceil((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) * 10L / 1048576.0f) / 10.0) + " MB used,"
					+ "\n      " + (Math.ceil(Runtime.getRuntime().freeMemory() * 10L / 1048576.0f) / 10.0) + " MB free, " +
					(Math.ceil(Runtime.getRuntime().maxMemory() * 10L / 1048576.0f) / 10.0) + " MB max";
			if (D.DEBUG)
				txt += "\nDebug output: enabled";
			if (!A.isOn())
				txt += "\nAnalytics: disabled";
			txt += "\n";
			txt += "\n";
			txt += "\n" + "Device";
			txt += "\n";
			txt += "\n" + A.getDevice(", ");
			txt += "\nBoard: " + Build.BOARD;
			txt += "\nSupported ABIs: " + Str.join(", ", Build.SUPPORTED_ABIS, "", "");
			txt += "\nByte order: " + AH.getByteOrderName();
			txt += "\nAndroid v.: " + getOsName() + " / " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
			txt += "\nSecurity patch: " + Build.VERSION.SECURITY_PATCH;
			txt += "\nScreen size: " + ARH.getConfigurationScreenSizeName(this);
			txt += "\nScr. res.: " + dm.widthPixels + "x" + dm.heightPixels + " px / " + dpSize.width + "x" + dpSize.height + " dp";
			txt += "\nDensity: " + dm.density;
			txt += "\nOrientation: " + (AH.isLandscapeOrientation(this) ? "Landscape" : "Portrait");

			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final int memoryClass = activityManager.getMemoryClass();
			final int largeMemoryClass = activityManager.getLargeMemoryClass();
			txt += "\napp memory limit: " + memoryClass + " MB";
			txt += "\napp large memory limit: " + largeMemoryClass + " MB";
			if (D.isDebugDevice)
				txt += "\nDebug device: true";
			// The Android ID and its MD5 appear only on debug devices or with debug output on.
			if (D.isDebugDevice || D.DEBUG) {
				String md5 = D.getMd5AndroidId(this);
				D.w("md5AndroidId=" + md5);
				txt += "\nAndroidId: " + D.getAndroidId(this) + " (md5: " + md5 + ")";
			}

			return txt;
		}
		catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Finds the Build.VERSION_CODES constant name matching the running SDK level. */
	private String getOsName() {
		// Scans the public constants of Build.VERSION_CODES and returns the first one, in
		// reflection order, whose value equals the running SDK level. For example,
		// ICE_CREAM_SANDWICH at API 14 gives "ICE CREAM SANDWICH".
		for (Field f : Build.VERSION_CODES.class.getFields()) {
			String name = f.getName();
			int value = -1;
			try {
				// The fields are static, so the object argument is ignored. If reading fails,
				// value stays -1 and the field can't match.
				value = f.getInt(new Object());
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (value == Build.VERSION.SDK_INT)
				return (name.replace("_", " "));
		}
		// No constant matched the running level.
		return "N/A";
	}

	protected View getCreditsDialogView() {
		ScrollView dialogView = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_credits, null);

		// Set developer message
		{
			TextView tvDevMessage = (TextView) dialogView.findViewById(R.id.devMessage);
			String devTitle = t(R.string.developer_title);
			// The developer title is substituted for "$1" in the message string by the varargs t()
			// below.
			String devMessage = t(R.string.t_dialog_about_developer_message, devTitle);
			tvDevMessage.setText(devMessage);
		}
		// Add credits
		{

			final CharSequence[] credits = getResources().getTextArray(R.array.credits);
			// An empty credits array hides the licenses container entirely.
			if (credits.length > 0) {
				final LinearLayout credLayout = (LinearLayout) dialogView.findViewById(R.id.licenses);
				final int pad = DIM.pxFromDp(this, 8f);

				// Each credit entry becomes its own text view with 8 dp of top spacing.
				// LinkMovementMethod makes links inside the text clickable.
				for (int i = 0; i < credits.length; i++) {
					TextView tv = new TextView(this);
					tv.setPadding(0, pad, 0, 0);
					tv.setText(credits[i]);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					credLayout.addView(tv);
				}
			}
			else
				dialogView.findViewById(R.id.licenses).setVisibility(View.GONE);
		}
		return dialogView;
	}

	/** Returns the resource string with "$1", "$2", ... replaced by the given values. */
	protected String t(final int resId, final String... strs) {
		String v = getResources().getString(resId);
		if (strs.length > 0) {
			// Placeholder n is replaced by strs[n-1], at every occurrence, in order. For example,
			// "Hi $1, $2" with ("there", "again") gives "Hi there, again". With no values the
			// string is returned unchanged.
			for (int s = 0; s < strs.length; s++)
				v = v.replace("$" + (s + 1), strs[s]);
		}
		return v;
	}

	/**
	 * Same as the five-argument form, with no change callback.
	 */
	protected static void initListPreference(final PreferenceFragmentCompat pref, final SharedPreferences prefs, final String key, final String defVal) {
		PreferenceBaseActivity.initListPreference(pref, prefs, key, defVal, null);
	}

	protected static void initListPreference(final PreferenceFragmentCompat pref, final SharedPreferences prefs, final String key, final String defVal, final OnChangedListener onChangedListener) {
		// If the fragment has no preference under this key, nothing is bound.
		final ListPreference lp = (ListPreference) pref.findPreference(key);
		if (lp != null) {
			// Shows the stored value, or defVal, before any change happens.
			updateListPreference(prefs, lp, key, defVal);
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Stores the new value as a string, then refreshes the summary and selection
					// from prefs so the screen matches what was saved.
					prefs.edit().putString(key, newValue.toString()).apply();
					updateListPreference(prefs, lp, key, defVal);
					if (onChangedListener != null)
						onChangedListener.onChanged();
					// Returning false stops the preference from saving the value itself; it was
					// already written and shown above.
					return false;
				}
			});
		}
	}

	/**
	 * Reads the key, falling back to defVal, and uses it both as the visible summary and as the
	 * selected entry.
	 */
	protected static void updateListPreference(final SharedPreferences prefs, final ListPreference lp, final String key, final String defVal) {
		String v = prefs.getString(key, defVal);
		lp.setSummary(v);
		lp.setValue(v);
	}
}
