package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import androidx.appcompat.app.AppCompatDelegate;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.activity.state.BaseState;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.runnables.Function1;
import net.jodah.typetools.TypeResolver;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's Application: settings read from preferences and resources (theme, language, consent,
 * ads), the persisted application state S, and the ad manager.
 */
public abstract class BaseApplication<S extends BaseApplicationState> extends Application {

	public static final boolean DEBUG_CONSENT = false;
	public static final boolean DEBUG_REQUEST_PERMISSIONS = false;

	private static final String PREFS_NEXT_PERSIST_UNIQUE_ID_KEY = "persist_next_unique_id";

	/** Set in onCreate */
	public static BaseApplication app;

	public String settTheme;
	public int settThemeResid;
	public boolean settDarkTheme;
	public String settLanguage;
	public boolean settHasPPConsent;
	/** 1 = the app's own consent dialog, otherwise the User Messaging Platform flow */
	public int consentVersion = 2;
	/** Preference key under which the consent is stored */
	public String consentKey = "pp_consent_v2";
	public boolean settInAppPurchases;

	public boolean hasAds, hasInstallInterstitialAds, hasLaterInterstitialAds, hasAppOpenAds, hasRewardedAds;
	public AdManager adManager;

	public boolean hasLanguages;
	/** Device locales by language code, each with its regional locales */
	public final HashMap<String, LocaleLanguage> availableLocaleLanguages = new HashMap<>();
	/** Codes of the languages the user has translations for (preferences "ut_<lang>_<name>") */
	public ArrayList<String> userTranslatedLanguageCodes;

	/**
	 * True when the next move to the foreground is one the app caused itself (its start, or a
	 * return from a picker it opened): that one shows no app-open ad.
	 */
	public boolean wasJustMovedToForeground = true;
	public Activity currentActivity;

	protected S state;

	private int startedActivities = 0;
	private boolean changingConfigurations;

	public static String getLanguageCode(Locale locale) {
		// A regional locale gives the resource qualifier form, e.g. zh_TW gives "zh-rtw".
		String country = locale.getCountry();
		return locale.getLanguage() + (country.length() > 0 ? "-r" + country.toLowerCase(Locale.ROOT) : "");
	}

	public static class LocaleLanguage {
		public Locale generalLocale;
		public ArrayList<Locale> countriesLocales = new ArrayList<>();

		public LocaleLanguage(Locale generalLocale) {
			this.generalLocale = generalLocale;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		D.activate(this);
		A.contextStart(this, new ArrayList<>(Arrays.asList("FIREBASE_ANALYTICS")), true);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override public void onActivityStarted(Activity activity) {
				// A recreation (e.g. rotation) stops the last activity before its new one starts:
				// no move to the foreground.
				if (startedActivities++ == 0 && !changingConfigurations)
					onMovedToForeground(activity);
			}

			@Override public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override public void onActivityPaused(Activity activity) {}

			@Override public void onActivityStopped(Activity activity) {
				startedActivities--;
				changingConfigurations = activity.isChangingConfigurations();
			}

			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override public void onActivityDestroyed(Activity activity) {
				if (currentActivity == activity)
					currentActivity = null;
			}
		});

		for (Locale locale : Locale.getAvailableLocales()) {
			String lang = locale.getLanguage();
			if (lang.length() == 0)
				continue;
			LocaleLanguage localeLanguage = availableLocaleLanguages.get(lang);
			if (localeLanguage == null)
				availableLocaleLanguages.put(lang, localeLanguage = new LocaleLanguage(new Locale(lang)));
			Locale countryLocale = new Locale(lang, locale.getCountry());
			if (locale.getCountry().length() > 0 && !localeLanguage.countriesLocales.contains(countryLocale))
				localeLanguage.countriesLocales.add(countryLocale);
		}

		loadSettings();
		// Consent given in an earlier run: the ads are ready without the consent flow.
		if (settHasPPConsent)
			initAdManager();
	}

	/** Shows a preloaded app-open ad, unless the app caused this move to the foreground itself */
	protected void onMovedToForeground(Activity activity) {
		if (wasJustMovedToForeground) {
			wasJustMovedToForeground = false;
			return;
		}
		if (hasAppOpenAds && adManager != null && activity instanceof BaseActivity)
			adManager.showInterstitialAdIfPreloaded(activity, getNewAdInfo(AdType.AppOpen, false, true),
				new ActivityFullscreenAdListener((BaseActivity) activity));
	}

	// ::::::::::::::::::::: SETTINGS

	public void loadSettings() {
		SharedPreferences settings = AH.getSettings(this);

		AH.initializeThemeInfo(this, new Function1<String, Context>() {
			@Override
			public String run(Context context) {
				return context.getString(R.string.default_theme);
			}
		});
		settTheme = AH.getTheme(this, settings);
		settThemeResid = AH.getThemeResId(this, settTheme);
		// The dark theme setting is stored as "true"/"false"; without a custom dark theme the
		// system night mode decides.
		settDarkTheme = useCustomDarkTheme()
			? Boolean.parseBoolean(settings.getString("sett_dark_theme", String.valueOf(AH.isDarkTheme(this))))
			: AH.isDarkTheme(this);
		if (useCustomDarkTheme())
			AppCompatDelegate.setDefaultNightMode(settDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

		hasLanguages = getResources().getBoolean(R.bool.languages);
		settLanguage = settings.getString("sett_language", Locale.getDefault().getLanguage());
		updateTranslatedLanguageCodes();

		settHasPPConsent = settings.getBoolean(consentKey, false);
		settInAppPurchases = "true".equals(getString(R.string.in_app_purchases));

		hasAds = getResources().getStringArray(R.array.ads_platforms).length > 0;
		hasInstallInterstitialAds = hasLaterInterstitialAds = hasAppOpenAds = hasRewardedAds = hasAds;
	}

	protected boolean useDrawer() {
		return true;
	}

	/** True to let the user choose dark mode in settings ("sett_dark_theme") instead of the system */
	public boolean useCustomDarkTheme() {
		return false;
	}

	public abstract Class<?> getMainActivityClass();

	public abstract Class<?> getPreferenceClass();

	public void startNewMainActivity(Activity activity) {
		activity.startActivity(new Intent(activity, getMainActivityClass()));
	}

	// ::::::::::::::::::::: LANGUAGES

	/** Applies settLanguage to the application's resources */
	public void setContextLanguage() {
		LG.setContextLanguage(this, settLanguage);
	}

	public void setLanguageAndUpdateContext(String code) {
		settLanguage = code;
		AH.setSetting(this, "sett_language", code);
		setContextLanguage();
	}

	/** Language codes the app has resources for; override getAppLanguages() */
	public ArrayList<String> getSupportedAppLanguages() {
		return getAppLanguages();
	}

	public ArrayList<String> getAppLanguages() {
		return new ArrayList<>(Arrays.asList(LG.DEFAULT_LANGUAGE));
	}

	public Locale getLocale(String code) {
		return getNewLocale(code);
	}

	/** Parses "en", "pt-BR", "pt_BR" or the resource qualifier form "zh-rTW" / "zh-rtw" */
	public Locale getNewLocale(String code) {
		int i = code.indexOf('-');
		if (i < 0)
			i = code.indexOf('_');
		if (i < 0)
			return new Locale(code);
		String country = code.substring(i + 1);
		if (country.length() == 3 && (country.charAt(0) == 'r' || country.charAt(0) == 'R'))
			country = country.substring(1);
		return new Locale(code.substring(0, i), country.toUpperCase(Locale.ROOT));
	}

	/** String resources named "t_*" are translatable; "t_test*" ones only with addTestStrings */
	public boolean isTranslatableResourceString(String name, boolean addTestStrings) {
		return name.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX)
			&& (addTestStrings || !name.startsWith(LG.TRANSLATION_RESOURCE_NAME_PREFIX + "test"));
	}

	public boolean isUserTranslatedLanguageCode(String code) {
		return userTranslatedLanguageCodes != null && userTranslatedLanguageCodes.contains(code);
	}

	public void updateTranslatedLanguageCodes() {
		ArrayList<String> codes = new ArrayList<>();
		for (String key : AH.getSettings(this).getAll().keySet()) {
			if (!key.startsWith(LG.TRANSLATION_PREFERENCE_NAME_PREFIX))
				continue;
			// "ut_fr_menu_title" gives "fr"
			String lang = key.split("_", 3)[1];
			if (!codes.contains(lang))
				codes.add(lang);
		}
		userTranslatedLanguageCodes = codes;
	}

	// ::::::::::::::::::::: CONSENT, ADS, REVIEW

	public void updatePPConsent(boolean consent) {
		settHasPPConsent = consent;
		AH.setSetting(this, consentKey, consent);
	}

	/** Consent is not required here: the consent step counts as done */
	public void updatePPConsentNotRequired(boolean notRequired) {
		AH.setSetting(this, consentKey + "_not_required", notRequired);
		updatePPConsent(notRequired);
	}

	public void initAdManager() {
		if (adManager == null && hasAds)
			adManager = new AdManager(this);
	}

	public AdHelper.AdInfo getNewAdInfo(AdType adType) {
		return getNewAdInfo(adType, false, false);
	}

	/**
	 * The ad code is the string resource named by the platform's key for the ad type.
	 *
	 * @param installAd - the interstitial shown once consent is first given
	 */
	public AdHelper.AdInfo getNewAdInfo(final AdType adType, final boolean installAd, boolean preloadNextAfterClosingAd) {
		return new AdHelper.AdInfo(adType, new AdHelper.GetAdCodeListener() {
			@Override
			public String getAdCode(AdsPlatform adsPlatform) {
				String key = adsPlatform.getAdCodePlatformKey(adType);
				int resId = getResources().getIdentifier(key, "string", getPackageName());
				D.w("installAd=" + installAd + ", key=" + key + ", resId=" + resId);
				return resId != 0 ? getString(resId) : null;
			}
		}, preloadNextAfterClosingAd);
	}

	public void preloadAppOpenAd(BaseActivity activity) {
		if (adManager != null)
			adManager.preloadInterstitialAdIfAppropriateSafe(activity, getNewAdInfo(AdType.AppOpen, false, true), new ActivityFullscreenAdListener(activity));
	}

	public void preloadLaterInterstitialAd(BaseActivity activity) {
		if (adManager != null)
			adManager.preloadInterstitialAdIfAppropriateSafe(activity, getNewAdInfo(AdType.Interstitial, false, true), new ActivityFullscreenAdListener(activity));
	}

	/** The in-app review is offered until the user has been taken to it once */
	public boolean canPromptUserToReviewApp() {
		return !AH.getSettings(this).getBoolean("review_prompted", false);
	}

	public void promptUserToReviewApp(Activity activity) {
		AH.setSetting(this, "review_prompted", true);
		AH.promptUserToReviewApp(activity);
	}

	// ::::::::::::::::::::: STATE

	/**
	 * Reads the persisted state, or creates one. A state that cannot be read is reported and
	 * replaced by a new one (its file deleted): activities read the state in onCreate.
	 */
	public void restoreOrCreateStateIfNeeded() {
		try {
			getState();
		} catch (Throwable e) {
			D.e("Could not restore state: " + e);
			A.sendNonFatalException(e);
			resetState();
		}
	}

	/** The state, read from its file or created on first use; throws if the file can't be read */
	public S getState() {
		if (state == null) {
			try {
				state = getStateFile().exists() ? readState() : newState();
			} catch (IOException | ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		return state;
	}

	public S getStateIfAny() {
		return state;
	}

	@SuppressWarnings("unchecked")
	private S readState() throws IOException {
		Parcel parcel = AutoPersistable.readParcelFromFile(getStateFile());
		try {
			BaseState s = BaseState.readStateFromParcel(parcel);
			if (!getStateClass().isInstance(s))
				throw new ClassCastException("Persisted state " + s.getClass().getName() + " is not a " + getStateClass().getName());
			return (S) s;
		} finally {
			parcel.recycle();
		}
	}

	@SuppressWarnings("unchecked")
	private S newState() throws ReflectiveOperationException {
		return (S) getStateClass().getConstructor().newInstance();
	}

	private Class<?> getStateClass() {
		return TypeResolver.resolveRawArguments(BaseApplication.class, getClass())[0];
	}

	public File getStateFile() {
		return new File(getPersistDir(), "state.obj");
	}

	/** Replaces the state by a new one and deletes its file */
	public void resetState() {
		try {
			state = newState();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		getStateFile().delete();
	}

	/**
	 * Writes the state to its file; errors are reported, not thrown.
	 *
	 * @param sync - true to write on the calling thread, false on a new thread
	 */
	public void persistState(boolean sync) {
		final S s = state;
		if (s == null)
			return;
		Runnable write = new Runnable() {
			@Override
			public void run() {
				synchronized (BaseApplication.this) {
					Parcel parcel = Parcel.obtain();
					try {
						BaseState.writeStateToParcel(s, parcel);
						AutoPersistable.writeParcelToFile(getStateFile(), parcel);
					} catch (Throwable e) {
						D.e("Could not persist state: " + e);
						A.sendNonFatalException(e);
					} finally {
						parcel.recycle();
					}
				}
			}
		};
		if (sync)
			write.run();
		else
			new Thread(write, "PersistStateThread").start();
	}

	public File getPersistDir() {
		return new File(getFilesDir(), "persist");
	}

	/** Unique across runs: persisted files named by earlier ids may still exist */
	public synchronized int getNextPersistUniqueId() {
		SharedPreferences settings = AH.getSettings(this);
		int id = settings.getInt(PREFS_NEXT_PERSIST_UNIQUE_ID_KEY, 1);
		settings.edit().putInt(PREFS_NEXT_PERSIST_UNIQUE_ID_KEY, id + 1).commit();
		return id;
	}
}
