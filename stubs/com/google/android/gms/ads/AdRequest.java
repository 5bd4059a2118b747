package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for AdMob (no ad service here): an ad request. */
public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {}

	/** Always true: every ad of this stand-in is a test ad. */
	public boolean isTestDevice(Context context) {
		return true;
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
