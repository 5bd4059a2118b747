package com.solvelin.appsupport.adapter.item;

import com.solvelin.appsupport.activity.BaseApplication;
import com.zalvotec.helpers.Str;

import java.util.Locale;

/**
 * A language to choose: title is its own name ("Deutsch"), subtitle its English name ("German"),
 * fullDescription the subtitle with notes such as "device language".
 */
public class LanguageItem {
	public String code;
	public String title, subtitle, fullDescription;
	/** Lower sorts earlier; 0 for plain languages (see Languages) */
	public int sortPriority;
	public boolean userTranslated, deviceLanguage;

	/** An app language; its code is kept as given */
	public LanguageItem(BaseApplication app, String code) {
		this(app.getLocale(code), false, 0);
		this.code = code;
	}

	public LanguageItem(Locale locale) {
		this(locale, false, 0);
	}

	public LanguageItem(Locale locale, boolean userTranslated, int sortPriority) {
		this(BaseApplication.getLanguageCode(locale), Str.capitalize(locale.getDisplayName(locale)),
			locale.getDisplayName(Locale.ENGLISH), userTranslated, sortPriority);
	}

	public LanguageItem(String code, String title, String subtitle, boolean userTranslated, int sortPriority) {
		this.code = code;
		this.title = title;
		this.subtitle = subtitle;
		this.userTranslated = userTranslated;
		this.sortPriority = sortPriority;
		updateFullDescription();
	}

	public void setUserTranslated(boolean userTranslated) {
		this.userTranslated = userTranslated;
		updateFullDescription();
	}

	public void setDeviceLanguage(boolean deviceLanguage) {
		this.deviceLanguage = deviceLanguage;
		updateFullDescription();
	}

	private void updateFullDescription() {
		String notes = (deviceLanguage ? "device language" : "")
			+ (deviceLanguage && userTranslated ? ", " : "")
			+ (userTranslated ? "your translation" : "");
		fullDescription = notes.isEmpty() ? subtitle : subtitle + " (" + notes + ")";
	}

	@Override
	public String toString() {
		return title + " [" + code + "]";
	}
}
