/*
 * Runs the same consent flow as DialogConsent: a full-screen, non-cancelable screen with policy
 * and terms links, and an accept button that hides the content, records consent and closes either
 * after an install interstitial or at once. It differs in painting the content background with the
 * surface container color, taking no custom preferences callback, and inlining the close steps.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

// consent dialog inflating another layout
public class DialogConsent2
{
    
    /**
     * Same flow as DialogConsent but on its own layout. It does not show when the
     * activity is finishing or destroyed. onFinishRunnable is required.
     */
    public static void show(final BaseActivity activity, Runnable onFinishRunnable)
    {

        final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgLayout = inflater.inflate(R.layout.start_screen2, null);

        dlg.setContentView(dlgLayout);

        ((LinearLayout)dlgLayout.findViewById(R.id.contentLinearLayout)).setBackgroundColor(AH.getSurfaceContainerColor(activity));

        ((TextView)dlgLayout.findViewById(R.id.dlgInfoView)).setText(activity.getString(R.string.t_Thank_you_for_installing_X, activity.getString(R.string.t_app_title)));

        Button ppButton = dlgLayout.findViewById(R.id.privacyPolicyButton);
        ppButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                A.sendBehaviorEvent("privacy_policy", "opened_from_button");
                DialogWebview.showPrivacyPolicy(activity, null);
            }
        });
        Button toButton = dlgLayout.findViewById(R.id.termsOfServiceButton);
        toButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                A.sendBehaviorEvent("terms_of_service", "opened_from_button");
                DialogWebview.showTermsOfService(activity, null);
            }
        });

        if(BaseActivity.isDebugDialogEnabled(activity))
            toButton.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override public boolean onLongClick(View v)
                {
                    activity.showDebugDialog();
                    // Returning false leaves the long press unconsumed, so the normal click can
                    // follow and open the terms of service as well.
                    return false;
                }
            });

        final Button acceptButton = dlgLayout.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                try {

                    // A GONE layout takes no further taps, so accept cannot be pressed twice while
                    // the ad is pending.
                    dlgLayout.setVisibility(View.GONE);

                    activity.app.updatePPConsent(true);
                    A.sendBehaviorEvent("privacy_policy", "accepted");

                    AH.runOnUI(new Runnable() { public void run() {
                        // show install interstitial: on install accept close -> delay until ad close
                        if(activity.app.hasInstallInterstitialAds) {
                            // close the install dialog after the interstitial ad closes
                            activity.interstitialAdEventsListener.runOnceOnBeforeInterstitialAdFinishedListener(
                                    new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
                                        @Override public void onBeforeInterstitialAdFinished() {
                                            // The dismiss comes before the finish runnable so the
                                            // caller sees the screen closed. The app-open preload
                                            // after it runs without checking hasAppOpenAds.
                                            dlg.dismiss();
                                            onFinishRunnable.run();

                                            // preload appOpen ad, after interstitial ad
                                            activity.app.preloadAppOpenAd(activity);
                                        }
                                    });
                            // The close listener above is registered before the ad manager starts
                            // and the ad is requested, so it is in place for the ad's finish
                            // event.
                            activity.app.initAdManager();

                            activity.app.adManager.showInterstitialAdWithProgressSafe(activity,
                                    activity.app.getNewAdInfo(AdType.Interstitial, true, false),
                                    activity.interstitialAdEventsListener);

                        } else {
                            // On this path the dialog closes without starting the ad manager and
                            // without preloading an app-open ad, unlike DialogConsent, which does
                            // both steps conditionally on both paths.
                            dlg.dismiss();
                            onFinishRunnable.run();
                        }

                    } });

                } catch(Throwable e1) {
                    D.e("e="+e1);
                    e1.printStackTrace();
                }
            }
        });

        // Because the dialog is not cancelable, back cannot dismiss it; only the accept path
        // closes it.
        dlg.setCancelable(false);

        // The check runs before show() because a dialog cannot be shown on a finishing or
        // destroyed activity. Returning here sends no analytics event, and onFinishRunnable never
        // runs.
        if(activity.isFinishing() || activity.isDestroyed())
            return;

        dlg.show();
        acceptButton.requestFocus();
        A.sendBehaviorEvent("install_page", "show");


    }

}
