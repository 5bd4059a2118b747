package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob (no ad service here): what the stand-in full-screen ads share. Loads answer
 * on the main thread with a loaded ad; a shown ad reports shown, then dismissed, on the main thread.
 */
public abstract class StandInFullScreenAd {
	private final String adUnitId;
	private FullScreenContentCallback callback;

	protected StandInFullScreenAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	/** Shows nothing: reports shown (then runs whileShown), and dismissed in a later post. */
	protected void present(final Runnable whileShown) {
		post(() -> {
			if (callback != null) {
				callback.onAdShowedFullScreenContent();
				callback.onAdImpression();
			}
			if (whileShown != null)
				whileShown.run();
			post(() -> {
				if (callback != null)
					callback.onAdDismissedFullScreenContent();
			});
		});
	}
}
