package com.google.android.ump;

/** Stand-in for UMP (no consent service here): request parameters (nothing to tell). */
public class ConsentRequestParameters {

	public static class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean tag) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
