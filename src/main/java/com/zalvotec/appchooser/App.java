/*
 * Builds App records from JSON: parseAppList hands each array element to parse, which reads
 * optional keys into the five-argument constructor, then decodes an embedded base64 icon into a
 * bitmap. Absent keys become null, and a missing intent_filters key leaves intents null rather
 * than empty. The shorter constructors chain into the five-argument one, so rating is set only by
 * the three-argument form and otherwise stays 0.0.
 */
package com.zalvotec.appchooser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object stores app properties parsed from JSON.
 */
public class App {


	/**
	 * Convert a JSONArray object with App objects in it to an App array.
	 */
	public static App[] parseAppList(JSONArray jsonapps) throws JSONException {
		// A JSONException from any element aborts the whole call, so no partially filled array is
		// returned.
		App[] apps = new App[jsonapps.length()];
		for(int i = 0; i < jsonapps.length(); i++) {
			apps[i] = App.parse(jsonapps.getJSONObject(i));
		}
		return apps;
	}

	/**
	 * Parse a single JSONObject representing one App instance.
	 */
	public static App parse(JSONObject json) throws JSONException {
		App app;

		IFilter[] filters = null;
		if (json.has("intent_filters")) {
			JSONArray jsonFilters = json.getJSONArray("intent_filters");
			filters = new IFilter[jsonFilters.length()];
			for(int i = 0; i < jsonFilters.length(); i++) {
				JSONObject json2 = jsonFilters.getJSONObject(i);
				// Filters keep the JSON array order; a missing action, category or mime_type key
				// is passed as null.
				filters[i] = new IFilter(
						json2.has("action") ? json2.getString("action") : null,
						json2.has("category") ? json2.getString("category") : null,
						json2.has("mime_type") ? json2.getString("mime_type") : null
				);
			}
		}
		app = new App(
			json.has("label") ? json.getString("label") : null,
			json.has("icon") ? json.getString("icon") : null,
			json.has("package") ? json.getString("package") : null,
			json.has("class") ? json.getString("class") : null,
			filters
		);

		// parse the base64 icon
		if (json.has("icon_base64")) {
			// Only malformed base64 is caught, and the app is still returned without a bitmap;
			// bytes that are not an image make decodeByteArray return null, leaving iconBitmap
			// null too.
			try {
				final byte[] decodedString = Base64.decode(json.getString("icon_base64"), Base64.DEFAULT);
				app.iconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				Error e = new Error("App.parse() icon base64 decode error " + "iae=" + D.getExceptionInfo(iae));
				A.sendNonFatalException(e);
			}
		}

		return app;
	}

	public String label;
	/**
	 * Icon resource name.
	 */
	public String iconResource;
	/**
	 * Icon decoded from a base64-encoded image.
	 */
	public android.graphics.Bitmap iconBitmap;
	public String packageName;
	public String className;
	public double rating;
	public IFilter[] intents;

	public App(double rating, String label, String packageName) {
		// Goes through the two-argument constructor, which passes nulls for icon, class and
		// filters.
		this(label, packageName);
		this.rating = rating;
	}

	public App(String label, String packageName) {
		this(label, null, packageName, null, null);
	}

	public App(String label, String iconResource, String packageName, String className, IFilter[] intents) {
		this.label = label;
		this.iconResource = iconResource;
		this.packageName = packageName;
		this.className = className;
		this.intents = intents;
	}
}
