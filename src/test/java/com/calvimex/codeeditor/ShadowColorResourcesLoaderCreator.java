package com.calvimex.codeeditor;

import android.content.Context;
import android.content.res.loader.ResourcesLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * With java.io opened to Robolectric (pom.xml argLine: streams read through a ContentResolver then
 * close), Robolectric's asset manager fails on Material's harmonized colour loader at every
 * activity start: this makes Material skip harmonizing, as on a device where the loader can't be
 * built. Registered in robolectric.properties.
 */
@Implements(className = "com.google.android.material.color.ColorResourcesLoaderCreator")
public class ShadowColorResourcesLoaderCreator {

	@Implementation
	protected static ResourcesLoader create(Context context, Map<Integer, Integer> colorMapping) {
		return null;
	}
}
