/*
 * Builds and wires the app's settings screen inside a PreferenceBaseActivity host. On creation it
 * inflates the settings XML. When the app has languages it does this twice, to recover English
 * string ids and re-apply them in the user's language. It then removes or hides the payment,
 * rewarded no-ads, consent, theme and language entries according to the app's flags. It also
 * attaches handlers that open dialogs, start purchase or ad flows, or write a setting and ask the
 * activity to reload. The activity set in onAttach and the SharedPreferences read in onCreate are
 * shared by all handlers, so onAttach must run before onCreate.
 */
package com.solvelin.appsupport.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.components.ThemesListPreference;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogWebview;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.GgUmpConsent;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

public class BasePreferenceFragment extends PreferenceFragmentCompat {



    /**
     * Two string constants, each equal to its own name.
     */
    public class RequestExtra {
        public static final String THEME_CHANGED = "THEME_CHANGED";
        public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    }

    /**
     * Host activity, cast in onAttach; every handler reaches app-wide state through its app field.
     */
    public PreferenceBaseActivity activity;
    /**
     * Filled from the English inflation: each entry holds a preference and the string resource ids
     * matched from its English title and summary, -1 where none matched; after onCreate its pref
     * fields point at the re-inflated preferences.
     */
    ArrayList<PreferenceParameters> prefArrEN = new ArrayList<>();
    /**
     * Filled from the second inflation in the same pre-order, so index i names the same XML node
     * as index i in prefArrEN; its ids are all -1 because no lookup runs for it.
     */
    ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<>();
    /**
     * English text to resource id table, loaded only when the app has languages; findStringId
     * scans it.
     */
    ArrayList<TranslationItem> translationItems;
    SharedPreferences sPrefs;
    private Preference paymentCategPreference;
    /**
     * Kept as fields so updatePaymentOptionsWhenPurchased and the consent callbacks can reach them
     * later; null when the XML has no such key.
     */
    private Preference rewardNoAdsPreference, consentPreference;
    private ListPreference darkThemeListPreference;
    private Preference adRemovalPreference;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PreferenceBaseActivity, otherwise this cast throws
        // ClassCastException; onCreate reads activity.app right away, so this must be set first.
        this.activity = (PreferenceBaseActivity) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // detect strings loaded from xml
        if (activity.app.hasLanguages) {
            // Two-pass translation: the settings XML is first inflated with the context forced to
            // English, so each title and summary can be matched against English strings to recover
            // its resource id; then it is inflated again in the saved language and those ids are
            // applied to the new preferences.
            translationItems = LG.getEnglishTranslatableStrings(activity, false);

            // english
            String defLang = LG.getLanguage(activity);
            // The current language is saved just above so it can be restored after the English
            // pass.
            LG.setContextLanguage(activity, "en");

            addPreferencesFromResource(R.xml.settings);
            PreferenceScreen rootNode = getPreferenceScreen();
            // The pre-order walk starts at the root, so the root screen itself is entry 0 of
            // prefArrEN.
            populatePreferencesPointers(rootNode, prefArrEN, false);

            // current xml
            LG.setContextLanguage(activity, defLang);

            // Clears the English tree but keeps the same root screen object, so the second
            // inflation lands under rootNode again.
            rootNode.removeAll();
            addPreferencesFromResource(R.xml.settings);

            // Both trees come from the same XML, so the two lists have equal size and order; the
            // copy loop below relies on that to pair entries by index.
            populatePreferencesPointers(rootNode, prefArrNewLang, true);

            // point the english entries at the preferences inflated in the current language
            for (int i = 0; i < prefArrEN.size(); ++i)
                prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;

            // Runs after the context language was restored, so each recovered id resolves to text
            // in the user's language on the visible preferences.
            setUserTranslatedPreferances();
        } else {
            // if we don't support languages then just create the settings preference view at once
            addPreferencesFromResource(R.xml.settings);
        }

        // Must be set before updateRemainingRewardedNoAdsTime runs below, which reads this field.
        sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Lets the activity adjust preferences before the shared rules below remove or wire them.
        activity.onCreatePreferences(this, sPrefs);


        // hide in-app-billing stuff if ads can never be shown
        Preference paymentCategPreference = findPreference("payment");
        // This check uses a local copy of the lookup; the field that
        // updatePaymentOptionsWhenPurchased removes is filled further down.
        if (paymentCategPreference != null && !AdManager.canShowAdsEver(activity.app)) {
            removePreference(paymentCategPreference);
        }

        // reward no ads and consent update
        if ((rewardNoAdsPreference = findPreference("reward_no_ads")) != null) {
            // Rewarded no-ads is offered only when ads can ever show and the app has rewarded ads;
            // otherwise the entry is removed.
            if (!AdManager.canShowAdsEver(activity.app) || !activity.app.hasRewardedAds) {
                removePreference(rewardNoAdsPreference);
            } else {
                updateRemainingRewardedNoAdsTime(rewardNoAdsPreference);
                rewardNoAdsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // adManager can be null at click time; the click is then reported as a
                        // non-fatal error and consumed without showing an ad.
                        if (activity.app.adManager == null) {
                            A.sendNonFatalException(new Error("invalid activity.app.adManager=" + activity.app.adManager));
                            activity.showMessage("Error. Re-open Settings.");
                            return true;
                        }
                        // Requests a rewarded ad; only the reward callback below refreshes the
                        // summary.
                        activity.app.adManager.showInterstitialAdWithProgressSafe(activity, activity.app.getNewAdInfo(AdType.Rewarded, false, false), new FullscreenAd.FullscreenAdListener() {

                            @Override
                            public boolean onInterstitialAdBeforeOpened() {
                                return true;
                            }

                            @Override
                            public void onInterstitialAdOpened() {
                            }

                            @Override
                            public void onInterstitialAdFinished(int errorCode) {
                                D.i("statusCode=" + errorCode);
                                // Only -1 counts as a finish without error; any other code shows a
                                // retry message.
                                if (errorCode != -1) {
                                    activity.showMessage("Error loading ad. Try again later.");
                                }
                            }

                            @Override
                            public void onInterstitialAdLeftApplication(String packageName, int packageNamesManuallyId) {

                            }

                            @Override
                            public void onInterstitialAdRewarded() {
                                D.i();
                                // preference is the clicked entry, the same object as
                                // rewardNoAdsPreference, so its summary and enabled state refresh
                                // to the new remaining time.
                                updateRemainingRewardedNoAdsTime(preference);
                                activity.showMessage(getString(R.string.t_You_have_been_rewarded));
                            }
                        });
                        return true;
                    }
                });
            }
        }
        if ((consentPreference = findPreference("ads_consent")) != null) {
            // The consent entry follows the payment rule: removed when ads can never show. At
            // setup the state is refreshed with clicked false, so no edit-consent events are sent.
            if (!AdManager.canShowAdsEver(activity.app)) {
                removePreference(consentPreference);
            } else {
                // update consent state
                updateConsentPreference(false);

                // On click the privacy options form opens; whatever its outcome, the consent state
                // is re-read with clicked true so the result is logged as an edit.
                consentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                            if (formError != null) {
                                D.w(formError.getErrorCode() + ": " + formError.getMessage());
                                // This exact message text is mapped to an internet-access hint;
                                // any other form error shows its code and message.
                                if (formError.getMessage().equals("No valid response received yet.")) {
                                    activity.showMessage("Enable internet access to personalize and show ads");
                                } else {
                                    activity.showMessage("Error " + formError.getErrorCode() + ": " + formError.getMessage());
                                }
                            }
                            // update consent state
                            updateConsentPreference(true);
                        });


                        return true;
                    }
                });


            }
        }


        // hide entire payment options section if no ads
        paymentCategPreference = findPreference("payment");
        // The field assigned just above is the one updatePaymentOptionsWhenPurchased removes; here
        // the section also goes when the app has no ads at all.
        if (!activity.app.hasAds) {
            removePreference(paymentCategPreference);
        }

        // what sections are iap enabled
        boolean paymentEnabled = getString(R.string.in_app_purchases).equals("true") && getString(R.string.iap_no_ads).equals("true");


        // ad removal
        if ((adRemovalPreference = findPreference("ad_removal")) != null) {
            // paymentEnabled needs both the in_app_purchases and iap_no_ads string resources to
            // read exactly "true".
            if (paymentEnabled) {
                // do we have preompted data
                Boolean canShowAds = InAppBillingHelper.canShowAds(activity);
                // show payment 'no-ads' only if we don't know yet or we know ads can still be shown
                if (canShowAds != null && !canShowAds) {
                    // perform update anyway
                    updatePaymentOptionsWhenPurchased();
                } else {
                    // canShowAds is tri-state: null means the purchase state is not known yet and
                    // true means ads still show, and both offer the purchase with its price; false
                    // means no-ads was bought and the branch above removes every payment-related
                    // entry.
                    adRemovalPreference.setSummary(activity.getString(R.string.t_settings_no_ads_summary) + " - " + InAppBillingHelper.getNoAdsPrice());
                    adRemovalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The passed Runnable removes the ad-removal, reward, consent and
                            // payment entries from the open screen when the helper invokes it.
                            InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
                                @Override
                                public void run() {
                                    updatePaymentOptionsWhenPurchased();
                                }
                            });
                            A.sendBehaviorEvent("settings", "click No Ads Extension");
                            return true;
                        }
                    });

                }
            }
            // hide ad removal entirely
            if (!activity.app.hasAds || !paymentEnabled) {
                // This runs after the branch above, so even a wired purchase entry is removed when
                // ads are off or purchases are disabled; removePreference ignores an entry already
                // detached.
                removePreference(adRemovalPreference);
            }

        }


        ThemesListPreference themeListPreference = (ThemesListPreference) findPreference("sett_theme");
        if (themeListPreference != null) {
            // When the boolean resource forbids theme changes the list is only hidden, and the
            // dark-theme entry is never created.
            if (!getResources().getBoolean(R.bool.canChangeDefaultTheme)) {
                themeListPreference.setVisible(false);
            } else {
                // create themes list

                themeListPreference.setEntries(ThemeInfo.themesNames);
                // Entry values are theme resource ids as strings, compared with
                // activity.app.settTheme; setValue checks the current one.
                themeListPreference.setEntryValues(ThemeInfo.themesResourceIds);
                themeListPreference.setValue(activity.app.settTheme);

                themeListPreference.setEntriesThemesInfos(ThemeInfo.themesInfos);

                try {
                    // The summary is the name at the index of the current theme id in the value
                    // array; any failure of that lookup is reported as non-fatal and the summary
                    // is left as inflated.
                    themeListPreference.setSummary(ThemeInfo.themesNames[AR.indexOf(ThemeInfo.themesResourceIds, activity.app.settTheme)]);
                } catch (Throwable e) {
                    A.sendNonFatalException(e);
                }

                themeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValueobj) {
                        String newSettValue = (String) newValueobj;
                        D.i("THEME SELECTED: newSettValue=" + newSettValue);
                        // Returning true lets the list keep the choice; the setting is written and
                        // the activity reloads only when the value differs from the current theme.
                        if (!newSettValue.equals(activity.app.settTheme)) {
                            D.i("THEME CHANGED: newSettValue=" + newSettValue);
                            // change setting
                            AH.setSetting(activity, "sett_theme", newSettValue);
                            // Reload the settings
                            activity.loadAndApplySettings();
                        }
                        return true;
                    }
                });

                // if a custom dark theme is used
                if (activity.app.useCustomDarkTheme()) {
                    // The dark-theme list is built in code and added to the theme list's own
                    // category; if the theme list has no parent it is not added.
                    PreferenceCategory preferenceCategory = (PreferenceCategory) themeListPreference.getParent();
                    D.w("preferenceCategory=" + preferenceCategory);


                    D.w("activity.app.settDarkTheme=" + activity.app.settDarkTheme);
                    if (preferenceCategory != null) {
                        darkThemeListPreference = new ListPreference(activity);
                        darkThemeListPreference.setKey("sett_dark_theme");
                        darkThemeListPreference.setTitle("Dark theme");
                        // The summary comes from the app's current setting, not from the list
                        // value, and is computed once here.
                        updateDarkThemeListPreferenceSummary();
                        darkThemeListPreference.setEntries(new CharSequence[]{"On", "Off"});
                        // Values are the strings true and false so that
                        // String.valueOf(settDarkTheme) below selects the matching entry.
                        darkThemeListPreference.setEntryValues(new CharSequence[]{"true", "false"});
                        darkThemeListPreference.setValue(String.valueOf(activity.app.settDarkTheme));
                        darkThemeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValueobj) {
                                // No comparison with the current value is made; each change writes
                                // the setting and reloads.
                                String newSettValue = (String) newValueobj;
                                D.w("newSettValue=" + newSettValue);
                                // change setting
                                AH.setSetting(activity, "sett_dark_theme", newSettValue);
                                // Reload the settings
                                activity.loadAndApplySettings();
                                return true;
                            }
                        });
                        preferenceCategory.addPreference(darkThemeListPreference);
                    }

                }
            }
        }

        D.w("activity.app.hasLanguages=" + activity.app.hasLanguages);
        if (activity.app.hasLanguages) {
            // Each language entry shows a title and a subtitle; values are language codes, and the
            // code from LG selects the checked entry.
            ExtListPreference languageListPreference = (ExtListPreference) findPreference("sett_language");
            if (languageListPreference != null) {
                Languages langs = new Languages(activity.app);
                String curLang = LG.getLanguage(activity);
                languageListPreference.setSummary(langs.getCurrentLanguageSubtitle(activity));

                languageListPreference.setEntries(langs.getLanguagesTitles());
                languageListPreference.setEntrySubtitles(langs.getLanguagesSubtitles());

                languageListPreference.setEntryValues(langs.getLanguagesCodes());
                languageListPreference.setValue(curLang);

                languageListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValueobj) {
                        String newSettValue = (String) newValueobj;
                        D.i("LANGUAGE SELECTED: newSettValue=" + newSettValue);
                        // Compared with app.settLanguage; on a change the app updates its language
                        // and context before the activity is asked to reload.
                        if (!newSettValue.equals(activity.app.settLanguage)) {
                            D.i("LANGUAGE CHANGED: newSettValue=" + newSettValue);
                            // change setting
                            activity.app.setLanguageAndUpdateContext(newSettValue);

                            // Reload the settings
                            activity.loadAndApplySettings();

                        }
                        return true;
                    }
                });
            }
        } else {
            // Without language support the language category is hidden rather than removed.
            Preference languagePreferenceCategory = findPreference("language_category");
            D.w("languagePreferenceCategory=" + languagePreferenceCategory);
            if (languagePreferenceCategory != null)
                languagePreferenceCategory.setVisible(false);
        }

        // open market page
        findPreference("app_store_page").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // app_store_page, more_apps, report and version are used without null checks,
                    // so the settings XML must define them; market launch errors become a long
                    // toast with the exception message.
                    AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, "Preferences AppStorePage");
                } catch (Throwable e) {
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // open other apps market page
        findPreference("more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    AH.launchDeveloperMarketUrl(activity,
                            activity.t(R.string.market_developers_name_escaped),
                            "Preferences MoreApps");
                } catch (Throwable e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        findPreference("report").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogBugReportFragment.show(activity);
                return true;
            }
        });
        Preference privacyPolicyPref = findPreference("privacy_policy");
        if (privacyPolicyPref != null) {
            privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The privacy policy and terms entries are optional and wired only if present;
                    // both web dialogs get null as the second argument.
                    DialogWebview.showPrivacyPolicy(activity, null);
                    return true;
                }
            });
        }
        Preference termsOfServicePref = findPreference("terms_of_service");
        if (termsOfServicePref != null) {
            termsOfServicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogWebview.showTermsOfService(activity, null);
                    return true;
                }
            });
        }


        // credits
        Preference creditsPref = findPreference("credits");
        if (creditsPref != null) {
            creditsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The credits and about dialogs share one shape: a title, a view supplied by
                    // the activity, and a Close button that cancels the dialog.
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(R.string.t_Credits);
                    builder.setView(activity.getCreditsDialogView());
                    builder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }
            });
        }


        // show about dialog on version click
        Preference versionPref = findPreference("version");
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // build and show dialog
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle(R.string.t_settings_about_app_title);
                builder.setView(activity.getAboutAppDialogView());
                builder.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            }
        });
        // get version app
        try {
            PackageInfo pInfo = AH.getPackageInfo(activity);
            // The summary is the capitalized t_version string, a space, then versionName; a failed
            // package lookup is only printed and leaves the inflated summary.
            versionPref.setSummary(Str.capitalize(getResources().getString(R.string.t_version)) + " " + pInfo.versionName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Preference sett_clear_data = findPreference("sett_clear_data");
        if (sett_clear_data != null) {
            sett_clear_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AH.promptUserToClearAppData(activity);
                    return true;
                }
            });
        }
    }

    /**
     * Removes the ad removal, rewarded no-ads, consent and payment entries. Each removal ignores
     * null fields and entries already detached, so repeat calls leave the screen as is.
     */
    private void updatePaymentOptionsWhenPurchased() {
        removePreference(adRemovalPreference);

        removePreference(rewardNoAdsPreference);
        removePreference(consentPreference);

        removePreference(paymentCategPreference);
    }

    /**
     * Refreshes the consent entry's summary from the UMP consent state. The update request runs
     * first. On success the consent form is shown only if required, then the summary is chosen
     * from canRequestAds and GgUmpConsent.canShowAds. clicked only decides whether edit-consent
     * analytics events are sent.
     */
    private void updateConsentPreference(boolean clicked) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
        // Each request is tagged as not under the age of consent.
        paramsBuilder.setTagForUnderAgeOfConsent(false);
        ConsentRequestParameters params = paramsBuilder.build();


        consentInformation.requestConsentInfoUpdate(activity, params, () -> {
            // update consent state
            if (BaseApplication.DEBUG_CONSENT) D.w();

            // Sent on each successful info update, whether or not a form then appears.
            A.sendBehaviorEvent("consent dialog", "shown");
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, e -> {
                if (e != null) {
                    D.w(e.getErrorCode() + ": " + e.getMessage());
                }
                // Read inside the form callback, so it reflects any choice just made; a form error
                // is logged and, if ads cannot be requested, appended to the summary.
                boolean canRequestAds = consentInformation.canRequestAds();
                D.w("canRequestAds=" + canRequestAds);
                if (canRequestAds) {
                    // A true result gives the personalized summary, false the not-personalized
                    // one.
                    boolean canShowNonPersonalizedAds = GgUmpConsent.canShowAds(activity, true);
                    if (canShowNonPersonalizedAds) {
                        consentPreference.setSummary("Ads are personalized");
                        if (clicked) A.sendAdEvent("edit consent", "personalized");
                    } else {
                        consentPreference.setSummary("Ads are not personalized");
                        if (clicked) A.sendAdEvent("edit consent", "non-personalized");
                    }
                } else {
                    consentPreference.setSummary("Cannot show ads" + (e != null ? ": error " + e.getErrorCode() + ": " + e.getMessage() : ""));
                    if (clicked) A.sendAdEvent("edit consent", "no ads");
                }
            });
        }, e -> {
            // The update request itself failed, so no form is shown and the summary reports the
            // error.
            D.w(e.getErrorCode() + ": " + e.getMessage());
            // error code 2: no internet access
            if (e.getErrorCode() == 2)
                consentPreference.setSummary("No internet access to check consent");
            else
                consentPreference.setSummary("Error " + e.getErrorCode() + ": " + e.getMessage());
        });

    }

    /**
     * Needs darkThemeListPreference to exist; it is called only right after that list is
     * constructed.
     */
    private void updateDarkThemeListPreferenceSummary() {
        darkThemeListPreference.setSummary(activity.app.settDarkTheme ? "On" : "Off");
    }

    /**
     * Removes a preference from its direct parent group. Null input or an entry without a parent
     * is ignored, which lets callers pass fields that were never found.
     */
    void removePreference(Preference preference) {
        if (preference != null) {
            PreferenceGroup category = preference.getParent();
            if (category != null)
                category.removePreference(preference);
        }
    }

    /**
     * One node of a settings tree with the string resource ids recovered for its title and
     * summary; -1 marks no match or the second pass.
     */
    class PreferenceParameters {
        Preference pref;
        int title_resource_id;
        int summary_resource_id;

        PreferenceParameters(Preference pref, int title_resource_id, int summary_resource_id) {
            this.pref = pref;
            this.title_resource_id = title_resource_id;
            this.summary_resource_id = summary_resource_id;
        }

    }

    /**
     * Inflation happens in onCreate through addPreferencesFromResource, so this override only logs
     * rootKey.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        D.i("rootKey=" + rootKey);
    }

    /**
     * Depth-first pre-order: a node is appended before its children, so both passes give the same
     * index to the same XML node. Only children of PreferenceCategory and PreferenceScreen are
     * visited. With newLang true no lookup runs and both ids stay -1.
     */
    private void populatePreferencesPointers(Preference pref, ArrayList<PreferenceParameters> prefArr, boolean newLang) {
        int title_id = -1;
        int summary_id = -1;

        if (!newLang) {
            // A null title passes null to findStringId, which returns -1.
            title_id = findStringId((String) pref.getTitle());
        }
        if (!newLang) {
            String summary = (String) pref.getSummary();
            if (summary != null)
                summary_id = findStringId(summary);
        }

        prefArr.add(new PreferenceParameters(pref, title_id, summary_id));


        if (pref instanceof PreferenceCategory || (pref instanceof PreferenceScreen)) {
            PreferenceGroup pCat = (PreferenceGroup) pref;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                Preference prefChild = pCat.getPreference(i);
                populatePreferencesPointers(prefChild, prefArr, newLang);
            }
        }
    }

    /**
     * Applies the recovered ids through the activity's current resources; a missing resource is
     * logged for that entry and the loop goes on with the next.
     */
    public void setUserTranslatedPreferances() {
        for (PreferenceParameters elem : prefArrEN) {
            try {
                // A title is set only if the preference has one and its id was matched.
                if (elem.pref.getTitle() != null && elem.title_resource_id > 0) {
                    String str = activity.getResources().getString(elem.title_resource_id);
                    elem.pref.setTitle(str);
                }
                // Only a summary with a resolved id is replaced. A title whose English text had no
                // match keeps -1 and is skipped; the preference then keeps the text inflated in the
                // current language.
                if (elem.summary_resource_id > 0) {
                    String str = activity.getResources().getString(elem.summary_resource_id);
                    elem.pref.setSummary(str);
                }
            } catch (Resources.NotFoundException e) {
                D.e("Not found exception: e=" + e + ", elem.pref.getTitle()=" + elem.pref.getTitle() + ", elem.title_resource_id=" + elem.title_resource_id + ", elem.summary_resource_id=" + elem.summary_resource_id + ", elem.pref.getKey()=" + elem.pref.getKey());
            }
        }
    }

    /**
     * Linear case-insensitive scan of translationItems; the first item whose englishString matches
     * wins, so duplicate English texts all map to the first id, and null or unmatched text gives
     * -1. Example: a title GENERAL matches an item General and returns that item's resourceId.
     */
    public int findStringId(String name) {
        for (int i = 0; i < translationItems.size(); i++) {
            if (name != null && name.equalsIgnoreCase(translationItems.get(i).englishString)) {
                return translationItems.get(i).resourceId;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        // Registration here and removal in onPause are paired, so the activity gets change
        // callbacks only while this screen is resumed.
        super.onResume();
        // Setup a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tear down the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
    }

    /**
     * Shows how long a rewarded no-ads period lasts or, while one runs, the time left, and enables
     * the entry only when less than 90% of a week remains. Example: just after a reward about
     * 604800000 ms remain, above the 544320000 ms limit, so the entry is disabled; after about
     * 16.8 hours it drops below and can be used again.
     */
    void updateRemainingRewardedNoAdsTime(Preference pref) {
        // reward duration: one week in milliseconds
        String summaryText = activity.getString(R.string.t_View_ad_to_use_the_app_for_X_without_ads, TH.getReadableTimeDuration(activity, 604800000L));
        // Read from sPrefs; zero or less keeps the default summary text.
        long rewardLeftTime = AdHelper.getRemainingRewardedNoAdsTime(this.sPrefs);
        boolean buttonEnabled = rewardLeftTime < 604800000L * 0.9;
        if (rewardLeftTime > 0) {
            summaryText = getString(R.string.t_Reward) + ": " + getString(R.string.t_X_left, TH.getReadableTimeDuration(activity, rewardLeftTime));
        }
        pref.setSummary(summaryText);
        pref.setEnabled(buttonEnabled);
    }

}
