package com.solvelin.ads;

import android.app.Activity;
import android.content.Context;

/** One full-screen ad of an AdsPlatform: loaded once, shown once */
public interface Ad {
	/** Must be called before loadAd */
	void setAdListener(AdListener listener);

	void loadAd(Context context);

	boolean isLoaded();

	/** Call only when isLoaded is true */
	void show(Activity activity);

	/** Short ad description for analytics */
	String getAnalyticsAdInfo();

	String getAdUnitId();

	/** True for ads that take the user long to get through; later ads then come less often */
	boolean isSlow();
}
