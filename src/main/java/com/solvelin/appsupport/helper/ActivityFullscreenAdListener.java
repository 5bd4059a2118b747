package com.solvelin.appsupport.helper;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.ads.FullscreenAd;

/**
 * Forwards fullscreen ad events to the activity's onInterstitialAd* methods. A one-time listener
 * can be set to run when the ad finishes, right before the activity is told.
 */
public class ActivityFullscreenAdListener implements FullscreenAd.FullscreenAdListener {

	public interface OnBeforeInterstitialAdFinishedListener {
		void onBeforeInterstitialAdFinished();
	}

	private final BaseActivity activity;
	private OnBeforeInterstitialAdFinishedListener onBeforeFinishedListener;

	public ActivityFullscreenAdListener(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the next finish, whether the ad closed normally or failed, then is dropped.
	 */
	public void runOnceOnBeforeInterstitialAdFinishedListener(OnBeforeInterstitialAdFinishedListener listener) {
		onBeforeFinishedListener = listener;
	}

	@Override
	public boolean onInterstitialAdBeforeOpened() {
		return activity.onInterstitialAdBeforeOpened();
	}

	@Override
	public void onInterstitialAdOpened() {
		activity.onInterstitialAdOpened();
	}

	@Override
	public void onInterstitialAdFinished(int code) {
		OnBeforeInterstitialAdFinishedListener listener = onBeforeFinishedListener;
		onBeforeFinishedListener = null;
		if (listener != null)
			listener.onBeforeInterstitialAdFinished();
		activity.onInterstitialAdFinished(code);
	}

	@Override
	public void onInterstitialAdLeftApplication(String info, int count) {
		activity.onInterstitialAdLeftApplication(info, count);
	}

	@Override
	public void onInterstitialAdRewarded() {
		activity.onInterstitialAdRewarded();
	}
}
