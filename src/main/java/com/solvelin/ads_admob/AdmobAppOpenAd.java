/*
 * Wraps one Google app open ad behind the Ad interface. loadAd requests an ad with the shared
 * request; on success it keeps the ad, records the load time and attaches a full-screen callback
 * that forwards show, dismiss, click and show-failure events to the AdListener. A loaded ad counts
 * as ready for four hours, and showing it clears the reference, so each ad is shown once and
 * loadAd must be called again. The listener must be set before loading, because the callbacks call
 * it without a null check.
 */
package com.solvelin.ads_admob;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AdmobAppOpenAd implements Ad {

	/**
	 * Null until a load succeeds, and null again once the ad has been shown.
	 */
	private AppOpenAd ad = null;
	String adCode;
	private AdListener adListener;
	/**
	 * Epoch milliseconds of the last successful load; the initial 0 fails the age check in
	 * isLoaded.
	 */
	private long loadTime = 0;

	// CONSTRUCTORS

	AdmobAppOpenAd(Context ctx, String adCode) {
		this.adCode = adCode;
	}

	// METHODS

	@Override
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	@Override
	public void loadAd(final Context context) {
		// A null unit id is rejected with an Error before any SDK call.
		if(adCode == null)
			throw new Error("Invalid adCode=" + adCode);

		AppOpenAd.load(
				context,
				adCode,
				AdmobAdsPlatform.getNewRequest(context),
				new AppOpenAd.AppOpenAdLoadCallback() {
					/**
					 * Called when an app open ad has loaded.
					 *
					 * @param ad the loaded app open ad.
					 */
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						// Recorded before the ad is stored, so isLoaded measures the ad's age from
						// this moment.
						loadTime = (new Date()).getTime();
						AdmobAppOpenAd.this.ad = ad;
						AdmobAppOpenAd.this.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
							/** Called when fullscreen content failed to show. */
							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Show failures are reported through onAdFailedToLoad and use the
                                // same error mapping as load failures.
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
								// Dropping the reference makes isLoaded false, so the same ad
								// cannot be shown twice.
								AdmobAppOpenAd.this.ad = null;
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
								adListener.onAdLeftApplication();
							}
						});

						adListener.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError err) {
						final int code = AdmobAdsPlatform.getAdsPlatformErrorCode(err.getCode());
						adListener.onAdFailedToLoad(code);
					}
				}
		);
	}

	@Override
	public boolean isLoaded() {
		// Example: for an ad loaded at time T, a check at T+3h sets the limit to T-1h and the ad
		// is ready; at T+5h the limit is T+1h and it is not.
		return ad != null && wasLoadTimeLessThanNHoursAgo(4);
	}

	@Override
	public void show(Activity ctx) {
		// ad is null before a load and after showing, so callers check isLoaded first.
		ad.show(ctx);
	}

    @Override
    public String getAnalyticsAdInfo() {
        // Codes longer than 32 characters are cut to the two characters at indexes 28 and 29, so a
        // 38-character code gives AAO plus those two characters. Shorter codes are kept whole, and
        // a null code becomes the text null.
        String s = adCode;
        if(s != null && s.length() > 32)
            s = s.substring(28, 30);
        return "AAO" + s;
    }

    @Override
    public String getAdUnitId() {
        return ad != null ? ad.getAdUnitId() : adCode;
    }

    @Override
	public boolean isSlow() {
		return false;
	}

	private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
		Date dateNow = new Date();
		// For 4 hours this subtracts 4 × 3,600,000 = 14,400,000 ms from the current time.
		long startTimeLimit = dateNow.getTime() - (numHours * 3600L * 1000);
		return loadTime > startTimeLimit;
	}
}
