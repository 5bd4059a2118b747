/*
 * Holds app-wide editor state on top of the tabbed base application: settings loaded from shared
 * preferences, the font list, zoom, and the tabs that hold documents. onCreate installs the
 * default typeface factory and builds the font lists once; loadSettings copies stored values into
 * fields and static defaults. Zoom changes are applied only while the current activity is the
 * editor, are saved, then pushed to every tab that already has its view. Files open either by
 * focusing a tab already showing the same Uri or by creating a tab whose load starts once its UI
 * is ready.
 */
package com.solvelin.texteditor.activities.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.activities.editor.TEMainActivity;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.helpers.TypefaceFactory;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class TEApplication extends TabbedBaseApplication<TEApplicationState, TEApplicationTab>
{
	public boolean openLargeFiles = false;
	public boolean kbNumbers = false;

	/**
	 * Current zoom multiplier, 1 meaning 100%; loadSettings replaces it with the stored value.
	 */
	public float zoom = 1f;
	public static final float ZOOM_FACTOR = 1.1f;

	public ArrayList<FontInfo> fontInfoList;
	public List<String> fontNamesList;

	public static final boolean DEBUG_LOCKS = false;

	public TEApplication()
	{
		// Label the tabbed base uses for the things its tabs hold.
		TAB_SUBJECTS = "documents";
	}

	@Override
	public ArrayList<String> getAppLanguages()
	{
		// A new list is built on each call; "in" and "iw" are the legacy Java codes for Indonesian
		// and Hebrew, and "zh-rtw" is listed separately from "zh".
		ArrayList<String> languages = new ArrayList<>();
		languages.add("en");
		languages.add("de");
		languages.add("pt");
		languages.add("es");
		languages.add("fr");
		languages.add("in");
		languages.add("ru");
		languages.add("it");
		languages.add("ar");
		languages.add("ko");
		languages.add("pl");
		languages.add("th");
		languages.add("ja");
		languages.add("tr");
		languages.add("nl");
		languages.add("zh");
		languages.add("ro");
		languages.add("fa");
		languages.add("cs");
		languages.add("vi");
		languages.add("zh-rtw");
		languages.add("hu");
		languages.add("iw");
		languages.add("sv");
		languages.add("el");
		languages.add("bg");
		languages.add("sk");
		languages.add("uk");
		languages.add("fi");
		languages.add("ms");
		languages.add("hr");
		languages.add("sr");
		languages.add("my");
		return languages;
	}

	public static TEApplication getApp() { return (TEApplication)app; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		TypefaceFactory.Default = new TypefaceFactory();
		initFontsIfNecessary();
	}

	/**
	 * Builds fontNamesList in the same order as fontInfoList, so an index in one matches the
	 * other; later calls do nothing once the list exists.
	 */
	public void initFontsIfNecessary()
	{
		if (fontInfoList == null)
		{
			initFontInfoList();
			fontNamesList = new ArrayList<>(this.fontInfoList.size());
			for (FontInfo fontInfo : this.fontInfoList)
				fontNamesList.add(fontInfo.name);
		}
	}

	private void initFontInfoList()
	{
		if (fontInfoList != null)
			return;

		fontInfoList = FontFamilyListMenu.getNewFontInfoList(this);
	}

	@Override
	public void loadSettings()
	{
		super.loadSettings();
		SharedPreferences settings = AH.getSettings(this);
		// Large files are not opened unless this setting is true.
		this.openLargeFiles = settings.getBoolean("openLargeFiles", false);

		this.zoom = settings.getFloat(SETT_KEY_ZOOM, defaultValue_zoom);

		// DEFAULT_CHARSET is static, so a new value becomes visible to all code reading it after
		// the next loadSettings.
		DEFAULT_CHARSET = settings.getString(TEPreferenceActivity.KEY_default_charset, TEPreferenceActivity.defaultValue_default_charset);
	}

	public void increaseZoom(float factor)
	{
		// Zoom applies only in the editor; elsewhere a non-fatal error is reported, a toast is
		// shown and nothing changes.
		if (!(this.currentActivity instanceof TEEditorActivity))
		{
			A.sendNonFatalException(new Error("Invalid currentActivity="+this.currentActivity));
			AH.toast(this, "Not in editor");
			return;
		}
		TEEditorActivity ea = (TEEditorActivity)this.currentActivity;
		// A zero or negative zoom is reset to 1 first, because multiplying it by a factor could
		// never make it positive.
		if (this.zoom <= 0f)
			this.zoom = 1f;

		this.zoom *= factor;

		// snap back to 100% when close to it
		if (Math.abs(this.zoom - 1) < 0.09)
			this.zoom = 1;

		D.w("zoom="+this.zoom);

		// The new zoom is saved before views update, and shown as a percentage message.
		AH.setSetting(ea, SETT_KEY_ZOOM, this.zoom);
		ea.showMessage(MH.numberFormat(this.zoom * 100, 0)+"%");

		for (TEApplicationTab t : getState().getTabs())
			if (!t.pendingAddContentView)
				t.updateZoom();
	}

	@Override
	public boolean removeTab(TEApplicationTab tab)
	{
		// The tab is marked closed and the keyboard hidden before the base class removes it.
		tab.isClosed = true;
		KB.hideKeyboard(tab.getActivity());
		return super.removeTab(tab);
	}

	@Override
	public Pattern getFileItemPattern()
	{
		return SaveFormat.PATH_FILENAME_EXTENSION_PATTERN;
	}

	public void updateLastOpenedList()
	{
		((TEMainActivity)mainActivity).updateLastOpenedList();
	}

	@Override
	protected void recoverTabs(BaseActivity a, SharedPreferences prefs)
	{
		// Repairs each restored tab before the base class recovers them: a tab id of 0 gets a
		// fresh id, a null onUIReadyRunnables list gets an empty one.
		for (TEApplicationTab t : getTabs())
		{
			if (t.tabId == 0)
				t.tabId = getNewTabId();
			if (t.onUIReadyRunnables == null)
				t.onUIReadyRunnables = new ArrayList<>();

			// A tab saved with the deprecated serialized Uri has that Uri moved over through
			// setUri; tabs with no old Uri, or an empty one, are left as they are.
			ObjectSerializable<Uri> oldUriSer = t.__getDeprecatedUri();
			D.w("oldUriSer="+oldUriSer);
			if (oldUriSer == null)
				continue;
			Uri oldUri = oldUriSer.get();
			D.w("oldUri="+oldUri);
			if (oldUri == null)
				continue;
			t.setUri(a, oldUri);
		}
		super.recoverTabs(a, prefs);
	}

	@Override
	protected boolean useDrawer()
	{
		return false;
	}

	/**
	 * If a tab already shows this Uri it is focused instead of opening the file twice; otherwise
	 * the file opens in a new tab in its own window.
	 */
	public void loadFileInNewOrExistingTab(Context cc, TextShare textShare)
	{
		Uri uri = textShare.getUri();
		D.w("uri="+uri);
		TEApplicationTab existingTab = (TEApplicationTab)getTabByUri(uri);
		D.w("existingTab="+existingTab);
		if (existingTab != null)
		{
			focusOrStartTabTaskActivity(cc, existingTab);
			return;
		}

		openFileInNewTabInOwnWindow(uri);
	}

	public void loadFile(final TextShare textShare)
	{
		D.w();
		// The tab is filled from the share and added before the load is queued, so the load runs
		// against a tab already in the state.
		final TEApplicationTab tab = (TEApplicationTab)createTab(null);
		tab.set(TEApplication.this, textShare);
		addTab(-1, tab);

		// Loading waits for the tab's UI to be ready, because the asynchronous load fills the
		// tab's views.
		tab.runOnUIReady(new Runnable()
		{
			@Override
			public void run()
			{
				D.w("called by loadFile()");
				tab._startLoadFileAsync(textShare);
			}
		});
		focusOrStartTabTaskActivity(this, tab);
	}

	public static final boolean DEBUG_FILE_READ = false;
	public static String DEFAULT_CHARSET;
	public static Typeface DEFAULT_TYPEFACE;
	public static String DEFAULT_FONT_FAMILY;
	public static int DEFAULT_FONT_SIZE;
	/**
	 * Format used when a file's format is not recognised.
	 */
	public static SaveFormat UNKNOWN_FORMAT = SaveFormat.TXT;
	public static SaveFormat NEW_FILE_FORMAT;
	public boolean textWrapped;
	/**
	 * Preference key for the saved zoom, written by increaseZoom and read by loadSettings.
	 */
	public static String SETT_KEY_ZOOM = "zoom";
	public static float defaultValue_zoom = 1f;
}
