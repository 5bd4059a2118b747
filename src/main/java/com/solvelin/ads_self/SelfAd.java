package com.solvelin.ads_self;

import android.app.Activity;
import android.content.Context;

import com.solvelin.ads.Ad;
import com.solvelin.ads.AdListener;

/** A self ad: loads at once, shows DialogSelfAd and is closed when that dialog is cancelled */
class SelfAd implements Ad {

	private final String adCode;
	private AdListener adListener;
	private boolean loaded;

	SelfAd(String adCode) {
		this.adCode = adCode;
	}

	@Override
	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	@Override
	public void loadAd(Context context) {
		loaded = true;
		adListener.onAdLoaded();
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public void show(Activity activity) {
		loaded = false; // one show per load
		DialogSelfAd.show(activity, new Runnable() {
			@Override
			public void run() {
				adListener.onAdClosed();
			}
		});
		adListener.onAdOpened();
	}

	@Override
	public String getAnalyticsAdInfo() {
		return "SELF";
	}

	@Override
	public String getAdUnitId() {
		return adCode;
	}

	@Override
	public boolean isSlow() {
		return false;
	}
}
