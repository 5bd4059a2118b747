/*
 * Wraps one Google interstitial ad behind the Ad interface in the same way as the app open
 * wrapper, but with no age limit: a loaded ad stays ready until it is shown or a later load fails.
 * On success the ad gets a full-screen callback that forwards events to the AdListener. On failure
 * the error is logged through D.w, the held ad is cleared and the mapped code is reported.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalvotec.debug.D;

public class AdmobInterstitialAd implements Ad {

	/**
	 * Set by a successful load; cleared when the ad is shown or when a load fails.
	 */
	private InterstitialAd ad;
	String adCode;
	private AdListener adListener;

	// CONSTRUCTORS

	AdmobInterstitialAd(Context ctx, String adCode) {
		this.adCode = adCode;
	}

	// METHODS

	@Override
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	@Override
	public void loadAd(final Context context) {
		// The listener must already be set, because every callback below calls it directly.
		InterstitialAd.load(
				context,
				adCode,
				AdmobAdsPlatform.getNewRequest(context),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						AdmobInterstitialAd.this.ad = ad;
						AdmobInterstitialAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							/** Called when fullscreen content failed to show. */
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Show failures reach the listener as load failures, using the
								// shared error mapping.
								adListener.onAdFailedToLoad(AdmobAdsPlatform.getAdsPlatformErrorCode(adError.getCode()));
							}

							/** Called when fullscreen content is dismissed. */
							@Override
							public void onAdDismissedFullScreenContent() {
								adListener.onAdClosed();
							}

							/** Called when fullscreen content is shown. */
							@Override
							public void onAdShowedFullScreenContent() {
								// Clearing the reference makes the ad single-use; another loadAd
								// is needed before the next show.
								AdmobInterstitialAd.this.ad = null;
								adListener.onAdOpened();
							}

                            @Override
                            public void onAdImpression() {

                            }

                            /**
							 * Called when a click is recorded for an ad.
							 */
							@Override
							public void onAdClicked() {
								// A recorded click is reported to the listener as leaving the
								// application.
								adListener.onAdLeftApplication();
							}
						});

						adListener.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError err) {
                        D.w("Err: #" + err.getCode() + ", " + err.getMessage());
						// This ad is the outer field, so a failed reload also discards a
						// previously loaded ad and isLoaded turns false.
						ad = null;
						final int code = AdmobAdsPlatform.getAdsPlatformErrorCode(err.getCode());
						adListener.onAdFailedToLoad(code);
					}
				}
		);
	}

	@Override
	public boolean isLoaded() {
		// No age check, unlike the app open ad.
		return ad != null;
	}

	@Override
	public void show(Activity ctx) {
		// ad is null before a load, after showing and after a failed load, so callers check
		// isLoaded first.
		ad.show(ctx);
	}

    @Override
    public String getAnalyticsAdInfo() {
        // Same shortening as the app open ad but with the prefix AIN; for example, a 40-character
        // code gives AIN plus its characters at indexes 28 and 29.
        String s = adCode;
        if(s != null && s.length() > 32)
            s = s.substring(28, 30);
        return "AIN" + s;
    }

    @Override
    public String getAdUnitId() {
        // Prefers the unit id reported by the loaded ad and falls back to the configured code when
        // no ad is held.
        return ad != null ? ad.getAdUnitId() : adCode;
    }

    @Override
	public boolean isSlow() {
		return false;
	}
}
