/*
 * Shows a titled dialog that holds either text rendered from a raw HTML resource or a WebView
 * loading a URL, and tells an optional LIS.OnFinishedListener when the dialog is closed. The
 * privacy-policy and terms methods build their page URL from the package name, the theme colours,
 * the language setting and the localized app and developer titles, then pass it to show. The main
 * show checks rawHtmlResId first, so a positive resource id wins over any URL. If neither is
 * given, the dialog has only a title and a Close button. Close cancels the dialog, so Close and a
 * back press both end in the cancel listener.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.LIS;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogWebview {
	// ------------------------------ Dialogs --------------------------------
	
	public static void showPrivacyPolicy(final BaseActivity activity, final LIS.OnFinishedListener onFinishedListener) {
		String url = "http://legal.example/android/legal/privacy_policy.php" +
			"?app_package=" + activity.getPackageName() +
			"&browser=dialog" +
			"&text_color=" + getEncodedColor(activity, R.attr.colorOnSurface) +
			"&header_color=" + getEncodedColor(activity, R.attr.colorOnSecondaryContainer) +
			"&link_color=" + getEncodedColor(activity, R.attr.colorOnTertiaryContainer) +
			"&lang=" + activity.app.settLanguage +
			"&app_name=" + Uri.encode(activity.getText(R.string.t_app_title).toString());
		show(activity, R.string.t_Privacy_policy, url, onFinishedListener);
	}

	/**
	 * Resolves a theme colour attribute for the activity, formats it through COL.getColor6Hex, and
	 * percent-encodes the result with Uri.encode so it can sit in a query parameter.
	 */
	private static String getEncodedColor(BaseActivity activity, int themeAttrResId) {
		return Uri.encode(COL.getColor6Hex(ATR.getColor(activity, themeAttrResId)));
	}

	/**
	 * Sends the same text and header colours as the privacy page but no link colour, and adds the
	 * developer title as an extra parameter.
	 */
	public static void showTermsOfService(final BaseActivity activity, final LIS.OnFinishedListener onFinishedListener) {
		String url = "http://legal.example/android/legal/terms_and_conditions.php" +
			"?app_package=" + activity.getPackageName() +
			"&browser=dialog" +
			"&text_color=" + getEncodedColor(activity, R.attr.colorOnSurface) +
			"&header_color=" + getEncodedColor(activity, R.attr.colorOnSecondaryContainer) +
			"&lang=" + activity.app.settLanguage +
			"&app_name=" + Uri.encode(activity.getText(R.string.t_app_title).toString()) +
			"&company_name=" + Uri.encode(activity.getText(R.string.developer_title).toString());
		show(activity, R.string.t_Terms_of_Service, url, onFinishedListener);
	}

	/**
	 * Passing resource id 0 makes the main show take the URL branch.
	 */
	public static void show(final BaseActivity activity, final int titleResId, String url, final LIS.OnFinishedListener onFinishedListener) {
		show(activity, titleResId, 0, url, onFinishedListener);
	}
	
	public static void show(final BaseActivity activity, final int titleResId, int rawHtmlResId, final LIS.OnFinishedListener onFinishedListener) {
		show(activity, titleResId, rawHtmlResId, null, onFinishedListener);
	}
	
	public static void show(final BaseActivity activity, final int titleResId, int rawHtmlResId, String url, final LIS.OnFinishedListener onFinishedListener) {
		D.w("privacyPolicyUrl=" + url);

		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(titleResId);
		
		// The ScrollView wrapping the nested LinearLayouts lets long resource text scroll inside
		// the dialog.
		if (rawHtmlResId > 0) {
			ScrollView scr = new ScrollView(activity);
			builder.setView(scr);
			LinearLayout container = new LinearLayout(activity);
			scr.addView(container);
			container.setOrientation(LinearLayout.VERTICAL);
			LinearLayout containerInner = new LinearLayout(activity);
			container.addView(containerInner);
			containerInner.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(activity);
			String msg = readRawTextFile(activity, rawHtmlResId);
			// The flag-taking fromHtml exists from API 24. There, compact mode with the div
			// line-break separator is used; older versions fall back to the single-argument form.
			if (Build.VERSION.SDK_INT >= 24) {
				tv.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV));
			} else {
				tv.setText(Html.fromHtml(msg));
			}
			containerInner.addView(tv);
		} else if (url != null) {
			WebView v = new WebView(activity);
			v.loadUrl(url);
			v.setBackgroundColor(AH.getDialogContainerColor(activity));
			builder.setView(v);
		}

		builder.setNegativeButton(activity.getString(R.string.t_Close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// cancel is used rather than dismiss so that the cancel listener below runs
					// and reports to onFinishedListener.
					dialog.cancel();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reports true whether the dialog was closed with Close or cancelled by a back
				// press or an outside touch.
				if (onFinishedListener != null)
					onFinishedListener.onFinished(true);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads the resource line by line and rejoins the lines with '\n', so two lines "a" and "b"
	 * come back as "a\nb\n", with a trailing newline. Returns null if a read fails. The reader is
	 * closed in finally in both cases.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text.toString();
	}
}
