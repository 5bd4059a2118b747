/*
 * Decides, from IAB TCF values kept in the default SharedPreferences, whether ads may be shown.
 * Each value is read as a string of '0'/'1' characters, where position n (counting from 1) stands
 * for purpose or vendor n. Ads are allowed only when purpose 1 has consent, plus purposes 3 and 4
 * when the flag is set, and vendor 755 has consent. In addition, purposes 2, 7, 9 and 10 each need
 * either purpose consent with vendor consent or purpose legitimate interest with vendor legitimate
 * interest.
 */
package com.solvelin.appsupport.payment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GgUmpConsent {

	/**
	 * Checks the IAB TCF consent strings stored by the consent SDK.
	 *
	 * @param context - app or activity context
	 * @param considerWaitingOnButton - if true, consent for purposes 3 and 4 is also required
	 */
	public static boolean canShowAds(Context context, boolean considerWaitingOnButton) {
		// Get the default SharedPreferences object.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		// Define some default values in case no value is found in the SharedPreferences object.
		String forGoogleAdMobSdk = "";
		String forGooglePersonalizedAds = "";
		String purposeConsents = prefs.getString("IABTCF_PurposeConsents", forGoogleAdMobSdk);
		String vendorConsents = prefs.getString("IABTCF_VendorConsents", forGooglePersonalizedAds);
		String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", forGoogleAdMobSdk);
		String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", forGooglePersonalizedAds);

		// vendor 755 - Google
		boolean vendorConsent = hasAttribute(vendorConsents, 755);
		boolean vendorLegitimateInterest = hasAttribute(vendorLegitimateInterests, 755);

		int purposeConsentInt = 1;
		int personalizationInt = 3;
		int adSelectionInt = 4;

		int contentSelectionInt = 2;
		int measureAdsPerformanceInt = 7;
		int measureContentPerformanceInt = 9;
		int personalizeWithMarketResearchInt = 10;

		List<Integer> consentPurposes = new ArrayList<>();
		consentPurposes.add(purposeConsentInt);
		// Purposes 3 and 4 are required only when the flag is set.
		if (considerWaitingOnButton) {
			consentPurposes.add(personalizationInt);
			consentPurposes.add(adSelectionInt);
		}

		List<Integer> purposeLegitimateInterestInts = Arrays.asList(
				contentSelectionInt,
				measureAdsPerformanceInt,
				measureContentPerformanceInt,
				personalizeWithMarketResearchInt);

		// The second check runs only when the first passes.
		boolean canShowAds = hasConsentFor(consentPurposes, purposeConsents, vendorConsent)
					&& hasConsentOrLegitimateInterestFor(purposeLegitimateInterestInts, purposeConsents, purposeLegitimateInterests,
					                                     vendorConsent, vendorLegitimateInterest);

		return canShowAds;
	}

	/**
	 * Uses 1-based positions: for "1101", index 3 gives '0' (false), index 4 gives true, and index
	 * 5 is past the end (false). A null string gives false.
	 */
	private static boolean hasAttribute(String input, int index) {
		if (input == null) {
			return false;
		}
		return input.length() >= index && input.charAt(index - 1) == '1';
	}

	/**
	 * All listed purposes must be '1', and the result then depends on vendor consent alone.
	 */
	private static boolean hasConsentFor(List<Integer> purposes, String purposeConsent, boolean vendorConsent) {
		for (Integer p : purposes) {
			if (!hasAttribute(purposeConsent, p)) {
				return false;
			}
		}
		return vendorConsent;
	}

	/**
	 * Each purpose may pass by a different route; an empty list returns true.
	 */
	private static boolean hasConsentOrLegitimateInterestFor(List<Integer> purposes
								, String purposeConsent, String purposeLegitInterests
								, boolean vendorConsent, boolean vendorLegitInterest) {
		for (Integer p : purposes) {
			boolean purposeLegitInterest = hasAttribute(purposeLegitInterests, p) && vendorLegitInterest;
			boolean purposeConsentB = hasAttribute(purposeConsent, p) && vendorConsent;
			if (!(purposeLegitInterest || purposeConsentB)) {
				return false;
			}
		}
		return true;
	}
}
