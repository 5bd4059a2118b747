package com.calvimex.codeeditor;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Robolectric's device has no ANDROID_ID, which every real device has (D.activate hashes it at the
 * app's start): this gives the test device one. Registered in robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {

	@Implementation
	protected static String getString(ContentResolver resolver, String name) {
		String value = ShadowSettings.ShadowSecure.getString(resolver, name);
		return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "9774d56d682e549c" : value;
	}
}
