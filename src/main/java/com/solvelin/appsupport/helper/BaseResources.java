package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * Resources that give the user's own translation of an app string when one is saved in the
 * preferences under "ut_<language>_<name>" (see LG), for the language these resources are set to.
 * Other strings come as usual.
 */
public class BaseResources extends Resources {
	/** The wrapped resources; they give the app's strings without the user's translations. */
	public final Resources mSuperResources;
	private final Context context;

	public BaseResources(AssetManager assets, Resources superResources, Context context) {
		super(assets, superResources.getDisplayMetrics(), superResources.getConfiguration());
		this.mSuperResources = superResources;
		this.context = context;
	}

	/**
	 * getString() reads through here as well.
	 */
	@Override
	public CharSequence getText(int id) throws NotFoundException {
		// Only the app's own resources (package id 0x7f) can have user translations.
		if ((id >>> 24) == 0x7f) {
			String key = LG.getTranslationPreferenceKeyFromResourceName(LG.getLanguage(this), getResourceEntryName(id));
			String userTranslation = AH.getSettings(context).getString(key, null);
			if (userTranslation != null)
				return userTranslation;
		}
		return super.getText(id);
	}

	/**
	 * The string as the app ships it in the context's current language, ignoring user
	 * translations.
	 */
	public static String getAppTranslatedString(Context context, int resId) {
		Resources resources = context.getResources();
		if (resources instanceof BaseResources)
			resources = ((BaseResources) resources).mSuperResources;
		return resources.getString(resId);
	}
}
