/*
 * Checks resources against an activity context built directly for CEMainActivity. Every layout
 * file found under src/main/res/layout is inflated by the id that its file name gives, and every
 * menu file is inflated into a menu. The tab layout must hold the views the editor code looks up,
 * and the settings fragment every key in SETTINGS_KEYS. Files are found through relative paths, so
 * the tests must run from the module directory.
 */
package com.calvimex.codeeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.components.ListView;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every layout and menu of the app inflates; the editor tab and the settings screen hold what the code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/**
	 * These are the preference keys that the settings screen must define. A newly read key belongs
	 * in this list.
	 */
	private static final String[] SETTINGS_KEYS = { "payment", "reward_no_ads", "ads_consent", "ad_removal", "sett_theme",
			"sett_language", "language_category", "app_store_page", "more_apps", "report", "privacy_policy", "terms_of_service",
			"credits", "version", "sett_clear_data", "recover_file", "sett_choose_save_path", "default_charset",
			"selection_lost_A4_5_fix", "openLargeFiles" };

	private Activity startApp() {
		// setClass targets CEMainActivity directly instead of resolving the launcher from the
		// manifest.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(CEApplication.app, CEMainActivity.class);
		return Robolectric.buildActivity(CEMainActivity.class, launch).setup().get();
	}

	@Test
	public void everyLayoutAndMenuInflates() {
		Activity activity = startApp();
		LayoutInflater inflater = activity.getLayoutInflater();
		int layouts = 0;
		// list() gives null when the directory is missing from the working directory, and the loop
		// then fails.
		for (String file : new File("src/main/res/layout").list()) {
			if (file.equals("activity_settings.xml"))
				continue; // its fragment needs the settings activity: settingsScreenHasEveryKeyTheCodeReads
			// getIdentifier returns 0 for an unknown name, and inflating id 0 throws.
			int id = activity.getResources().getIdentifier(file.replace(".xml", ""), "layout", activity.getPackageName());
			assertNotNull(file, inflater.inflate(id, null));
			layouts++;
		}
		// Counts the inflated files, without the skipped settings layout. Adding or removing a
		// layout file changes this number.
		assertEquals(26, layouts);
		for (String file : new File("src/main/res/menu").list()) {
			// A new PopupMenu per file provides an empty menu to inflate into, so one file's items
			// never count for another.
			Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
			new MenuInflater(activity).inflate(activity.getResources().getIdentifier(file.replace(".xml", ""), "menu", activity.getPackageName()), menu);
			// A menu file that inflates to no items fails with its file name.
			assertTrue(file, menu.size() > 0);
		}
	}

	@Test
	public void editorTabHoldsTheViewsTheCodeLooksUp() {
		View tab = startApp().getLayoutInflater().inflate(R.layout.tab, null);
		assertTrue(tab.findViewById(R.id.editor) instanceof HistoryEditText);
		assertTrue(tab.findViewById(R.id.search_text) instanceof SearchView);
		assertTrue(tab.findViewById(R.id.search_replace_text) instanceof SearchView);
		assertTrue(tab.findViewById(R.id.keywordsListView) instanceof ListView);
		assertTrue(tab.findViewById(R.id.symbolsListView) instanceof ListView);
		for (int id : new int[] { R.id.loading, R.id.loadingMaterialButton, R.id.editorFrameLayout, R.id.options_search_replace,
				R.id.options_replace, R.id.search_prev, R.id.search_next, R.id.searchMoreButton, R.id.search_replace_next,
				R.id.search_replace_all })
			assertNotNull(tab.findViewById(id));
	}

	@Test
	public void settingsScreenHasEveryKeyTheCodeReads() {
		FragmentActivity settings = Robolectric.buildActivity(CEPreferenceActivity.class).setup().get();
		// The settings activity must have added its fragment under the tag "frag".
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("frag");
		for (String key : SETTINGS_KEYS)
			assertNotNull(key, fragment.findPreference(key));
	}
}
