/*
 * Shows a full-screen dialog that hosts a self-promotion view inside the layout's content area, or
 * a plain link button if building that view throws. The accept button cancels the dialog, and the
 * cancel listener then runs the caller's runnable. When the debug dialog is enabled, a long press
 * on the same button also opens the debug dialog.
 */
package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.helpers.AMH;
import com.solvelin.selfadview.SelfAdView;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class DialogSelfAd {

	public static final boolean SHOW_SELF_AD = true;

	/** The onFinishRunnable will be run when the dialog is cancelled */
	public static void show(final Activity activity, final Runnable onFinishRunnable) {
		// A finishing activity can't host a dialog, so the method returns here and
		// onFinishRunnable is never run in this case.
		if (activity.isFinishing())
			return;
		final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ads_self_interstitial, null);
		dlg.setContentView(view);
		final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.dlgView);

		try {
			int px = DIM.px(activity, 0.0f);
			SelfAdView selfAdView = new SelfAdView(activity);
			selfAdView.setPadding(px, 0, px, 0);
			AMH.PlayCampaignParameters parameters = new AMH.PlayCampaignParameters(activity, "WhatsNew SelfAd");
			selfAdView.addJavascriptInterface(selfAdView.new JsInterface(activity, contentLayout, parameters));
			selfAdView.appendThemeFontColor(new TextView(activity).getCurrentTextColor());        // pass current theme text color
			selfAdView.appendPurchasedAdRemoval(InAppBillingHelper.knownPurchasedNoAds());    // pass whether ad removal is known to be purchased
			selfAdView.showExtraContentIfError(true); // show extra content if error
			selfAdView.appendTo(contentLayout, false, px);
		} catch (Throwable e) {
			SelfAdView.addAllAppsLinkButton(contentLayout);
		}

		final Button button = (Button) view.findViewById(R.id.acceptButton);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This uses cancel rather than dismiss so the cancel listener fires and runs
				// onFinishRunnable.
				dlg.cancel();
			}
		});

		if (BaseActivity.isDebugDialogEnabled(activity))
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((BaseActivity) activity).showDebugDialog();
					// Returning false leaves the long press unconsumed, so releasing the button
					// can also count as a click and cancel the dialog.
					return false;
				}
			});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// onFinishRunnable must be non-null, or cancelling throws here.
				onFinishRunnable.run(); // notify finished
			}
		});

		try {
			dlg.show();
			button.requestFocus();
		} catch (Throwable t) {
			D.e("e=" + t);
			// The failure is logged and then rethrown, so the caller still sees it.
			throw t;
		}
	}
}
