/*
 * Collects the app's translatable string resources and switches the language of Android Resources,
 * building preference keys for user translations from resource names.
 * getEnglishTranslatableStrings finds resource names by reflection on the app's R$string class,
 * reads each text while the locale is forced to "en", sorts the items, and restores the previous
 * language on both return paths. setLanguageAndSafelyRestartApp applies a new language through the
 * app object and sends analytics events. It then asks the activity for restart permission and
 * reloads only when the user accepts.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LG {
	public static final String TRANSLATION_RESOURCE_NAME_PREFIX = "t_";
	public static final String TRANSLATION_PREFERENCE_NAME_PREFIX = "ut_";

	public static final String DEFAULT_LANGUAGE = "en";

	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity) {
		return getEnglishTranslatableStrings(activity, true);
	}

	/**
	 * addTestStrings is handed to isTranslatableResourceString, which decides for each field name
	 * whether it is listed.
	 */
	public static ArrayList<TranslationItem> getEnglishTranslatableStrings(BaseActivity activity, boolean addTestStrings) {
		ArrayList<TranslationItem> items = new ArrayList<TranslationItem>();
		// The current language is captured before forcing English so that it can be put back
		// afterwards.
		String oldLang = LG.getLanguage(activity);
		LG.setContextLanguage(activity, DEFAULT_LANGUAGE);
		Class rsc;
		try {
			rsc = Class.forName(activity.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			D.e("ERROR: R$string class could not be found. Maybe manifest > package differs from build.gradle > applicationId ?");
			e.printStackTrace();
			LG.setContextLanguage(activity, oldLang);
			return items;
		}
		// Each public static field of R$string is one string resource, and its field name is the
		// resource name.
		Field[] rscs = rsc.getFields();
		for(Field f : rscs) {
			String name = f.getName();
			if(activity.app.isTranslatableResourceString(name, addTestStrings)) {
				String displayName = getTranslationName(name);
				// The id is looked up by name at runtime rather than read from the field value.
				int resourceId = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
				TranslationItem ti = new TranslationItem(displayName);
				ti.resourceId = resourceId;
				// Read while the locale is still "en", so this holds the English text.
				ti.englishString = BaseResources.getAppTranslatedString(activity, resourceId);
				items.add(ti);
			}
		}
		// strings starting with a letter sort before the others
		Collections.sort(items, new Comparator<TranslationItem>() {
			public int compare(TranslationItem ti1, TranslationItem ti2)
			{
				String s1 = ti1.englishString;
				String s2 = ti2.englishString;

				// empty strings have no first character to inspect
				if(s1.length() == 0 || s2.length() == 0) {
					// An empty string compares below any non-empty one, so empty texts sort first,
					// e.g. "" vs "x" gives a negative result.
					return s1.compareTo(s2);
				}

				// True when the first character is outside ASCII A-Z and a-z; false orders before
				// true, so "apple" vs "3D" gives cmp < 0.
				Boolean b1 = (s1.charAt(0) < 'A' || (s1.charAt(0) < 'a' && s1.charAt(0) > 'Z') || s1.charAt(0) > 'z');
				Boolean b2 = (s2.charAt(0) < 'A' || (s2.charAt(0) < 'a' && s2.charAt(0) > 'Z') || s2.charAt(0) > 'z');
				int cmp = b1.compareTo(b2);
				if(cmp < 0) {
					// s1 starts with a letter and s2 does not, so the result is < 0.
					return cmp;
				} else if(cmp > 0) {
					return cmp;
				} else {
					// Both start with a letter, or neither does, so plain case-insensitive order
					// decides.
					return s1.compareToIgnoreCase(s2);
				}
			}
		});

		// Puts the captured language back before returning the list.
		LG.setContextLanguage(activity, oldLang);

		return items;
	}

	/**
	 * Strips the "t_" prefix, e.g. "t_hello" becomes "hello"; names without it are returned
	 * unchanged.
	 */
	public static String getTranslationName(String resName) {
		if(resName.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX)) {
			return resName.substring(LG.TRANSLATION_RESOURCE_NAME_PREFIX.length());
		} else {
			return resName;
		}
	}

	/**
	 * Example: lang "de" and display name "hello" give "ut_de_hello".
	 */
	public static String getTranslationPreferenceKey(String lang, String displayName) { return TRANSLATION_PREFERENCE_NAME_PREFIX + lang + "_" + displayName; }

	/**
	 * Example: lang "fr" with resource "t_hello" gives "ut_fr_hello", the same key as the
	 * display-name form.
	 */
	public static String getTranslationPreferenceKeyFromResourceName(String lang, String resName) { return getTranslationPreferenceKey(lang, getTranslationName(resName)); }

	public static void setLanguageAndSafelyRestartApp(final BaseActivity activity, String code) {
		D.w("newLang.code=" + code);
		// Passing false selects the "without confirmation" analytics label.
		setLanguage(activity, code, false);
		activity.requestRestartActivityPermission(new Runnable1<Boolean>() {
			public void run(Boolean accept) {
				if(accept) {
					activity.reload();
				}
			}
		});
	}

	private static void setLanguage(BaseActivity activity, String code, boolean safe) {
		// Read before the change so the second event can record the transition, e.g. "en to de".
		String prevCode = LG.getLanguage(activity);
		activity.app.setLanguageAndUpdateContext(code);

		A.sendBehaviorEvent("language change", safe ? "with confirmation" : "without confirmation");
		A.sendBehaviorEvent("language code changes", prevCode + " to " + code);
	}

	public static void setContextLanguage(Context context, String lang) {
		setContextLanguage(context.getResources(), lang);
	}

	public static void setContextLanguage(Resources resources, String lang) {
		Configuration config = resources.getConfiguration();
		// The locale is replaced in the live configuration. For BaseResources the wrapped
		// mSuperResources configuration is set too, so both report the same language.
		// updateConfiguration then applies it with the current display metrics.
		config.locale = new Locale(lang);
		if(resources instanceof BaseResources) {
			((BaseResources)resources).mSuperResources.getConfiguration().locale = new Locale(lang);
		}
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static String getLanguage(Context context) { return getLanguage(context.getResources()); }

	public static String getLanguage(Resources resources) {
		Configuration config = resources.getConfiguration();
		// Returns only the language part of the locale, e.g. "en" for an en_US locale.
		return config.locale.getLanguage();
	}

}
