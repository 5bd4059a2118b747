package com.solvelin.selfadview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.helpers.AMH;

/**
 * Stand-in for the maker's self-promotion ad view (an ad service, not here): a plain text view
 * that shows a simple text in place of the promoted apps.
 */
public class SelfAdView extends TextView {
	public SelfAdView(Context context) {
		super(context);
		setText("More apps from the developer are shown here.");
	}

	/** @return true if an app with the given package name is installed */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Adds a plain "More apps" line to the layout (used when the view cannot be shown). */
	public static void addAllAppsLinkButton(LinearLayout layout) {
		TextView text = new TextView(layout.getContext());
		text.setText("More apps");
		layout.addView(text);
	}

	/** No page here calls back. */
	public void addJavascriptInterface(Object jsInterface) {
	}

	public void appendThemeFontColor(int color) {
		setTextColor(color);
	}

	/** Nothing to pass on: the text does not change. */
	public void appendPurchasedAdRemoval(boolean purchased) {
	}

	/** Nothing is loaded, so there is no error. */
	public void showExtraContentIfError(boolean show) {
	}

	/** Adds this view to the layout, first if atStart, with a top margin of marginPx. */
	public void appendTo(LinearLayout layout, boolean atStart, int marginPx) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = marginPx;
		layout.addView(this, atStart ? 0 : layout.getChildCount(), lp);
	}

	/** What the promoted apps' page would call back; no page here. */
	public class JsInterface {
		public JsInterface(Activity activity, LinearLayout contentLayout, AMH.PlayCampaignParameters parameters) {
		}
	}
}
