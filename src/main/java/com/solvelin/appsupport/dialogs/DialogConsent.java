/*
 * Shows a full-screen, non-cancelable install screen with links to the privacy policy and terms of
 * service and an accept button. Accepting hides the content at once, records privacy consent, and
 * then works on the UI thread. There it either shows an install interstitial and closes the screen
 * when that ad is about to finish, or closes the screen immediately. Closing dismisses the dialog,
 * runs the caller's finish runnable and may preload an app-open ad. If the activity is already
 * finishing or destroyed, nothing is shown and the finish runnable never runs.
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
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

public class DialogConsent
{
    
    public static void show(final BaseActivity activity, Runnable1<LinearLayout> addCustomPrefsCallback, Runnable onFinishRunnable)
    {

        final ExtDialog dlg = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgLayout = inflater.inflate(R.layout.start_screen, null);
        
        dlg.setContentView(dlgLayout);
        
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
                    // Returning false leaves the long press unconsumed, so releasing the finger
                    // can also fire the normal click and open the terms of service.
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
                    
                    // Hiding the layout gives immediate feedback, and a GONE view takes no further
                    // taps while the ad or close step is pending.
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
                                            closeInstallDialog(activity, dlg, onFinishRunnable);
                                        }
                                    });
                            // The ad manager starts only after consent is recorded. The one-shot
                            // close listener registered above is already in place before the ad is
                            // requested.
                            activity.app.initAdManager();
                            
                            activity.app.adManager.showInterstitialAdWithProgressSafe(activity,
                                    activity.app.getNewAdInfo(AdType.Interstitial, true, false),
                                    activity.interstitialAdEventsListener);
                            
                        } else {
                            activity.app.initAdManager();
                            // Without install interstitials, the screen closes right after the ad
                            // manager starts.
                            closeInstallDialog(activity, dlg, onFinishRunnable);
                        }
                    } });
                    
                } catch(Throwable e1) {
                    D.e("e="+e1);
                    e1.printStackTrace();
                }
            }
        });
        
        // Because the dialog is not cancelable, back cannot skip consent; only the accept path
        // dismisses it.
        dlg.setCancelable(false);
        
        // The check sits before show() because a dialog cannot be shown on a finished activity. A
        // non-fatal error is reported instead, and onFinishRunnable is not run.
        if(activity.isFinishingOrDestroyed()) {
            A.sendNonFatalException(new Error("consent skipped due to closed activity"));
            return;
        }
        
        dlg.show();
        acceptButton.requestFocus();
        A.sendBehaviorEvent("install_page", "show");
        
        
    }
    
    /**
     * The dialog is dismissed before onFinishRunnable runs, and that runnable is called without a
     * null check. The app-open preload follows only when the app has app-open ads.
     */
    private static void closeInstallDialog(BaseActivity activity, ExtDialog dlg, Runnable onFinishRunnable)
    {
        dlg.dismiss();
        onFinishRunnable.run();
        
        // preload appOpen ad, after interstitial ad if any
        if(activity.app.hasAppOpenAds)
            activity.app.preloadAppOpenAd(activity);
    }
    
}
