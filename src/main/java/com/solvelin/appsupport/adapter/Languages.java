/*
 * Builds the list of languages offered to the user and sorts it for display. The constructor
 * gathers items in a fixed order: the app's supported languages, optional custom items, the
 * settings language, the startup (device) language, and the user-translated languages. Later steps
 * look items up by case-insensitive code and add one only when the code is missing, so items added
 * earlier keep their own priority and flags. The static STARTUP_LANG_CODE is shared by every
 * instance. After sorting, the array getters return values index-aligned with languageItems.
 */
package com.solvelin.appsupport.adapter;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LG;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Languages {

	/**
	 * Lower values sort earlier; -1 marks items added for the settings language or user
	 * translations, -100 the startup device language and -200 is what the comparator gives
	 * English.
	 */
	private static int SORT_PRIORITY_USER_LANG = -1,
			SORT_PRIORITY_DEVICE_LANG = -100,
			SORT_PRIORITY_ENGLISH_LANG = -200;
	/**
	 * Not stored on any item; the comparator returns it for whichever item's code equals
	 * app.settLanguage, so that item always sorts first.
	 */
	public static int SORT_PRIORITY_CURRENT_LANG = -300;

	public ArrayList<LanguageItem> languageItems = new ArrayList<LanguageItem>();

	/**
	 * Captured from Locale.getDefault() by the first instance built in the process; later
	 * instances reuse this code and build its locale through app.getNewLocale instead of rereading
	 * the default.
	 */
	public static String STARTUP_LANG_CODE = null;

	public Languages() {

	}

	public Languages(final BaseApplication app) {
		this(app, null);
	}

	public Languages(final BaseApplication app, Collection<LanguageItem> customLanguages) {
		super();

		// Order matters: app and custom languages are added with no duplicate check, so the later
		// steps find them through getLanguage and reuse them instead of adding a second item with
		// a boosted priority.
		addAppLanguages(app);

		addCustomLanguages(customLanguages);

		addSettingsLanguage(app);

		addStartupLanguage(app);

		addTranslatedLanguages(app);

		// Languages items by translated languages description.
		sort(app);
	}

	private void addTranslatedLanguages(BaseApplication<?> app) {
		if (app.userTranslatedLanguageCodes != null)
			for (String lang : app.userTranslatedLanguageCodes)
				addLanguageIfNotExists(app, lang, SORT_PRIORITY_USER_LANG).setUserTranslated(true);
	}

	private void addAppLanguages(BaseApplication<?> app) {
		for (String appLangCode : app.getSupportedAppLanguages()) {
			LanguageItem item = new LanguageItem(app, appLangCode);
			languageItems.add(item);
		}
	}

	private void addCustomLanguages(Collection<LanguageItem> customLanguages) {
		if (customLanguages != null)
			languageItems.addAll(customLanguages);
	}

	private void addSettingsLanguage(BaseApplication app) {
		addLanguageIfNotExists(app, app.settLanguage, SORT_PRIORITY_USER_LANG);
	}

	/**
	 *
	 *
	 * @param app
	 * @param languageCode
	 * @param sortPriority
	 * @return shouldn't be null at all
	 */
	private LanguageItem addLanguageIfNotExists(BaseApplication app, String languageCode, int sortPriority) {
		// An existing item is returned as it is, even if its sortPriority differs from the one
		// passed, so the result is never null.
		LanguageItem li = getLanguage(languageCode);
		if (li == null) {
			li = new LanguageItem(app.getLocale(languageCode), false, sortPriority);
			languageItems.add(li);
		}
		return li;
	}

	void addStartupLanguage(BaseApplication app) {
		String lang;
		Locale locale;
		if (STARTUP_LANG_CODE == null) {
			locale = Locale.getDefault();
			lang = BaseApplication.getLanguageCode(locale);
			STARTUP_LANG_CODE = lang;
		} else {
			lang = STARTUP_LANG_CODE;
			locale = app.getNewLocale(lang);
		}

		// The device item is added and flagged only when no item has that code yet, so a device
		// language that is also an app language is not marked as the device language.
		if (getLanguage(lang) == null) {
			LanguageItem li = new LanguageItem(locale, false, SORT_PRIORITY_DEVICE_LANG);
			languageItems.add(li);
			li.setDeviceLanguage(true);
		}
	}

	/**
	 * -300: Current application language
	 * -200: English default language
	 * -100: Language from app startup
	 * 0<: translated languages (including users custom name languages)
	 * @param app
	 */
	public void sort(final BaseApplication app) {
		Collections.sort(languageItems, new Comparator<LanguageItem>() {
			@Override
			public int compare(LanguageItem lhs, LanguageItem rhs) {
				// Example: with settLanguage "fr", fr scores -300, "en" -200, the startup item
				// -100 and settings or translated additions -1, while the other items use their
				// own sortPriority; equal scores are ordered by subtitle. The boost checks use
				// exact, case-sensitive equals.
				int ret = getBoostScore(lhs).compareTo(getBoostScore(rhs));
				if (ret == 0)
					ret = lhs.subtitle.compareTo(rhs.subtitle);
				return ret;
			}

			Integer getBoostScore(LanguageItem li) {
				if (li.code.equals(app.settLanguage))
					return SORT_PRIORITY_CURRENT_LANG;
				else if (li.code.equals("en"))
					return SORT_PRIORITY_ENGLISH_LANG;
				else
					return li.sortPriority; // -100, -1 is boosted priority, 0<X is translated language
			}
		});
	}

	/**
	 *
	 * @param activity
	 * @return user language name (subtitle field)
	 */
	public String getCurrentLanguageSubtitle(BaseActivity activity) {
		// Falls back to the raw code when that language is not in the list.
		String code = LG.getLanguage(activity);

		LanguageItem item = getLanguage(code);
		return item != null ? item.subtitle : code;
	}

	public String[] getLanguagesTitles() {
		String[] languagesText = new String[languageItems.size()];
		// The index matches the index in languageItems, so titles, subtitles and codes stay
		// aligned only while the list is not changed or sorted again.
		for (int i = 0; i < languageItems.size(); i++)
			languagesText[i] = languageItems.get(i).title;
		return languagesText;
	}

	public String[] getLanguagesSubtitles() {
		String[] languagesText = new String[languageItems.size()];
		for (int i = 0; i < languageItems.size(); i++)
			languagesText[i] = languageItems.get(i).fullDescription;
		return languagesText;
	}

	public String[] getLanguagesCodes() {
		String[] codes = new String[languageItems.size()];
		for (int i = 0; i < languageItems.size(); i++)
			codes[i] = languageItems.get(i).code;
		return codes;
	}

	public String getLanguageTitle(String code) {
		LanguageItem item = getLanguage(code);
		return item != null ? item.title : code;
	}

	public LanguageItem getLanguage(String code) {
		// Returns the first item whose code matches ignoring case, or null if there is none.
		for (LanguageItem item : languageItems)
			if (item.code.equalsIgnoreCase(code))
				return item;
		return null;
	}

}
