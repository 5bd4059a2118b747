package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for AdMob (no ad service here): the request configuration (every ad here is a test ad). */
public class RequestConfiguration {

	public static class Builder {
		public Builder setTestDeviceIds(List<String> ids) {
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration();
		}
	}
}
