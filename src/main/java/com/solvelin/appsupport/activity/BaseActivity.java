/*
 * Base activity that every screen of the app extends, where APP is the application type and AS is
 * the per-screen state kept across restarts. onCreate loads settings, theme and language before
 * super.onCreate, rebuilds the state, builds the toolbar, drawer and speed-dial buttons, then runs
 * the first-start step once, which begins the consent flow and, after consent, ad setup. Screen
 * results, permission requests and restarts all go through the shared state object. Consent
 * dialogs, session timing, error dialogs, snackbar messages and a debug dialog also live here.
 */
package com.solvelin.appsupport.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.solvelin.appsupport.helper.ATR.getColorHex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.solvelin.ads.AdType;
import com.solvelin.ads.AdsPlatform;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.components.SpeedDialFAB;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.dialogs.DialogConsent;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ActivityFullscreenAdListener;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.payment.AdManager;
import com.solvelin.appsupport.payment.GgUmpConsent;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.payment.util.IabHelper;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.DynamicColorsOptions;
import com.google.android.material.color.HarmonizedColors;
import com.google.android.material.color.HarmonizedColorsOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import net.jodah.typetools.TypeResolver;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.DO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BaseActivity<APP extends BaseApplication, AS extends BaseActivityState>
	extends AppCompatActivity {

	/**
	 * Key under which the state object is written to the saved-instance Bundle and to the reload
	 * Intent, and read back from both in initState.
	 */
	public static final String STATE_KEY = "ACTIVITY_STATE";
	/**
	 * Static, so it applies to every instance; canShowInterstitialOnResume returns it unless a
	 * subclass overrides that method.
	 */
	public static boolean CAN_SHOW_INTERSTITIAL_ON_RESUME = true;
	/**
	 * When true, showConsentDialogV2 goes on to the consent request even if consent was already
	 * stored.
	 */
	private static boolean DEBUG_ALWAYS_SHOW_CONSENT_DIALOG = false;

	/**
	 * Static, so permission request ids keep growing across every instance in the process and an
	 * id is never reused by a later request.
	 */
	static int _onAcceptedPermissionNewId = 1;

	/**
	 * Snapshots taken by loadSettings; loadAndApplySettings compares them with fresh values to
	 * decide whether the activity must be reloaded.
	 */
	public String currentLanguage, currentTheme;
	public int currentUserTranslationVersion;
	public APP app;
	/**
	 * Filled by initState in onCreate before anything reads it; it also holds the callbacks for
	 * screen results.
	 */
	public AS state = null;
	/**
	 * False until the first onStart, so only the loadSettings call made from onCreate applies the
	 * theme and language to this activity.
	 */
	public boolean initialised = false;

	public ViewGroup rootLayout;

	public NavigationView navigationView;	// drawer navigation
	public Menu optionsMenu, navigationMenu;
	public Toolbar menuToolbar;

	public Resources resources;

	public SpeedDialFAB speedDialFAB;

	// request codes generated for startActivityForResult / startIntentSenderForResult with a callback
	protected int nextAutoRequestId = 20480;

	/**
	 * True when the saved state holds a known orientation that differs from the current one, as
	 * after a rotation.
	 */
	protected boolean recreatedByScreenOrientationChange = false;

	/**
	 * True only when the "fresh_start" setting was unset, so only the first activity created after
	 * install sees it.
	 */
	protected boolean isFreshStart = false;

	protected long appStartMs; // time the activity was created

	/**
	 * Permission requests waiting for a system prompt, keyed by request id; SparseArray keeps keys
	 * in ascending order, so the oldest request is served first.
	 */
	protected SparseArray<BaseActivity<APP, AS>.PermissionsRequest> _pendingPermissionRequests = new SparseArray<>();
	/**
	 * True while a system permission prompt is open, so new requests only queue up instead of
	 * opening a second prompt.
	 */
	protected boolean _waitingForUserPermission = false;

	/**
	 * Listener passed when the install interstitial is shown; onConsentGiven hooks its finish
	 * event to continue the consent flow.
	 */
	public ActivityFullscreenAdListener interstitialAdEventsListener = new ActivityFullscreenAdListener(this);

	DrawerLayout mDrawerLayout;
	protected SharedPreferences _prefs;

	private ConsentInformation consentInformation;

	private boolean firstStartRunned; // true after onFirstStart() was called

	/**
	 * Volatile because it is set and cleared both on the UI thread and on the timer thread itself.
	 */
	protected volatile Thread sessionEndTimer;

	/**
	 * When true at the end of onCreate, the first-start step is deferred to the interstitial
	 * callbacks.
	 */
	private boolean adIsShowing;

	/**
	 * Cached value of R.bool.languages; null means not read yet.
	 */
	private Boolean _languages = null;

	/**
	 * Guards showExceptionDialog so that only one error dialog is open at a time.
	 */
	private boolean isErrorDialogShown;

	/**
	 * Non-null only between registerOnBackPressed and unregisterOnBackPressed, which keeps a
	 * second registration from happening.
	 */
	OnBackInvokedCallback onBackInvokedCallback;

	//::::::::::::::::::::: METHODS

	public BaseActivity() {
		// D.clear is called with a label naming this new instance.
		D.clear("activity created: " + this);
	}

	//**************************** ACTIVITY EVENTS ****************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Creation time of this instance, taken before any setup work.
		appStartMs = System.currentTimeMillis();

		// The application reference is needed by initSettings and by everything after it, so it
		// must be set first.
		app = (APP) getApplication(); // MUST BE HERE BEFORE SETUP CONTENT VIEW
		// Runs before super.onCreate because loadSettings sets the theme, which only takes effect
		// before the window is created.
		initSettings();
		app.restoreOrCreateStateIfNeeded();

		Thread.currentThread().setName("BaseActivityThread");
		// Replaces the process-wide default handler, so uncaught exceptions on any thread go to
		// this activity's handler.
		Thread.setDefaultUncaughtExceptionHandler(new BaseActivityUncaughtExceptionHandler(this));

		// The state must exist before the orientation check below reads it.
		initState(savedInstanceState, getIntent());

		// Example: saved state says portrait and the device is now landscape, giving true; a
		// stored ORIENTATION_UNDEFINED always gives false.
		recreatedByScreenOrientationChange =
			(state.screenOrientation != Configuration.ORIENTATION_UNDEFINED &&
			 getResources().getConfiguration().orientation != state.screenOrientation);
		// Stored in the state so that the next recreation can compare against it.
		state.screenOrientation = getResources().getConfiguration().orientation;

		super.onCreate(savedInstanceState);
		try {
			// Lets content draw behind the system bars; a failure here is reported as non-fatal
			// and creation goes on.
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		} catch (Throwable e) {
			handleNonFatalException(e);
		}
		initContentLayout();

		if (IabHelper.DEBUG_PURCHASES)
			D.w("app.settInAppPurchases=" + app.settInAppPurchases);
		// Billing setup runs only when in-app purchases are enabled; onActivityResult and
		// onDestroy check the same flag.
		if (app.settInAppPurchases)
			InAppBillingHelper.startSetup(this);

		onCreateFinished();

		// If an interstitial is already showing, the first-start step is run later by
		// onInterstitialAdOpened or onInterstitialAdFinished.
		if (!adIsShowing) {
			runFirstStart();
		}
	}

	protected void initSettings() {
		D.w("");
		// The flag defaults to true and is written back as false at once, so it is true only on
		// the very first run after install.
		isFreshStart = getSettings().getBoolean("fresh_start", true);
		getSettings().edit().putBoolean("fresh_start", false).apply();
		if(isFreshStart) {
			A.sendBehaviorEvent("fresh starts", "", false, 0.01f);
		}

		loadSettings();
	}

	/**
	 * Runs onFirstStart at most once per instance, even though it is called from onCreate and from
	 * two ad callbacks.
	 */
	private void runFirstStart() {
		if (!firstStartRunned) {
			firstStartRunned = true;
			onFirstStart();
		}
	}

	/** After app theme, language applied */
	public void onFirstStart() {
		// Begins the consent flow, which leads on to ad setup once consent is settled.
		showConsentDialog();
	}

	/** Read state from bundle or intent or state class */
	protected void initState(Bundle savedInstanceState, Intent intent) {
		// Order of sources: saved instance state after recreation, then an Intent carrying state
		// as written by reload, otherwise a new instance of the AS class.
		if (savedInstanceState != null)
			state = BaseActivityState.readStateFromBundle(savedInstanceState, STATE_KEY);
		else if (intent != null && intent.hasExtra(STATE_KEY))
			state = BaseActivityState.readStateFromIntent(intent, STATE_KEY);
		else
			try {
				// Index 1 is the AS type argument resolved from the concrete subclass; it needs a
				// public no-argument constructor, and a failure aborts creation.
				state = (AS) _getBaseActivityGenericType(1).newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
	}


	/**
	 * Expects the layout to hold R.id.container, because updateBackgroundColor paints it without a
	 * null check.
	 */
	protected void initContentLayout() {
		setContentView(getLayoutId());
		mDrawerLayout = findViewById(R.id.drawer_layout);
		rootLayout = findViewById(R.id.container);
		updateBackgroundColor();

		if (hasToolbar()) {
			initToolbar();
		} else {
			// Without a toolbar the top area is hidden, if the layout has one.
			View topContainer = findViewById(R.id.top_container);
			if(topContainer != null) topContainer.setVisibility(View.GONE);
		}

		initTabLayout();

		// The FAB overlay is added into the drawer layout, so a layout without R.id.drawer_layout
		// gets no FABs.
		if (hasFABs() && mDrawerLayout != null)
			initFABs();

		if (hasDrawer())
			initDrawer();
	}

	/**
	 * The overlay fills the whole drawer layout, and its buttons are added by addSpeedDialFABs,
	 * which subclasses may override.
	 */
	protected void initFABs() {
		speedDialFAB = new SpeedDialFAB(this);
		mDrawerLayout.addView(speedDialFAB, new DrawerLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		if (speedDialFAB != null) {
			addSpeedDialFABs();
		}
	}

	/**
	 * Default buttons: one opens settings, the other opens the drawer.
	 */
	protected void addSpeedDialFABs() {
		speedDialFAB.addExtendedFAB("Settings", R.drawable.baseline_settings_24, v -> openSettings());
		speedDialFAB.addExtendedFAB("Open menu", R.drawable.baseline_menu_24, v -> openDrawer());
	}

	void updateBackgroundColor() {
		// Uses the surface container color of the current theme, so it follows the theme that
		// loadSettings applied.
		rootLayout.setBackgroundColor(AH.getSurfaceContainerColor(this));
	}

	public int getToolbarHeightPx() {
		// Converted from dp: 40 in landscape and 48 in portrait. It is only used when
		// useCustomToolbarHeight is true.
		if (AH.isLandscapeOrientation(this)) {
			return DIM.px(40); // landscape
		} else {
			return DIM.px(48); // portrait
		}
	}

	/** Root layout, or else the first child of the content view, or else the content view itself */
	protected ViewGroup getContainerView() {
		// Example: no rootLayout and the content view's first child is a LinearLayout, so that
		// child is returned; if the child is a ScrollView or not a ViewGroup, the content view
		// itself is returned.
		ViewGroup res = rootLayout;
		if (res == null) {
			ViewGroup wid = findViewById(android.R.id.content);
			if (wid != null) {
				View child = wid.getChildAt(0);
				boolean isScrollView = child instanceof ScrollView;
				if (!isScrollView && child instanceof ViewGroup)
					res = (ViewGroup) child;
			}
			if (res == null)
				res = wid;
		}
		return res;
	}

	/**
	 * Picks the toolbar's navigation icon and action. With a drawer: menu icon toggles it. Drawer
	 * mode without a drawer: back arrow. Main activity: launcher icon opens settings. Otherwise:
	 * menu icon starts a new main activity, or the back arrow goes back.
	 */
	public void updateNavigationIcon() {
		if (app.useDrawer()) {
			// Captured once, so the click listener keeps the choice made when the icon was set.
			final boolean hasDrawer = hasDrawer();
			if (hasDrawer) {
				menuToolbar.setNavigationIcon(R.drawable.baseline_menu_24);
			} else {
				menuToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
			}
			menuToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (hasDrawer) {
						if (!isDrawerOpen())
							BaseActivity.this.openDrawer();
						else
							BaseActivity.this.closeDrawer();
					} else {
						onBackPressed();
					}
				}
			});
		} else if (navigationIconOpensSettingsInMainActivity() && (app.getMainActivityClass() == getClass())) {
			menuToolbar.setNavigationIcon(R.drawable.ic_launcher_foreground_48);
			menuToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openSettings();
				}
			});
		} else if (navigationIconOpensMainActivity()) {
			menuToolbar.setNavigationIcon(R.drawable.baseline_menu_24);
			menuToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					app.startNewMainActivity(BaseActivity.this);
				}
			});
		} else { // secondary activity: back arrow
			// Reached only when both main-activity options are turned off by overrides.
			menuToolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
			menuToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		D.w();
		// Set before super.onStart; from now on loadSettings no longer touches theme or language.
		initialised = true;
		A.activityStart(this);
		super.onStart();
		// Coming back within the 30 seconds started in onStop cancels the pending onSessionEnd.
		_interruptSessionEndTimer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Callbacks are looked up with the full request code, while billing and
		// processActivityResult get only its low 16 bits; for example 20480 & 0xffff is still
		// 20480.
		int maskedRequestCode = 0xffff & requestCode;
		// Locked because startActivityForResult and startIntentSenderForResult add entries under
		// the same lock.
		synchronized (state.requestCallbacks) {
			StaticRequestCallback cb = state.requestCallbacks.get(requestCode);
			if (cb != null) {
				// The callback is removed after it runs, so each one fires at most once; the state
				// keeps it across recreation.
				cb.onComplete(this, resultCode, intent);
				state.requestCallbacks.delete(requestCode);
				return;
			}
		}

		if (app.settInAppPurchases && InAppBillingHelper.handleActivityResult(maskedRequestCode, resultCode, intent))
			return;

		// Subclasses override processActivityResult to take their own codes; whatever is left goes
		// to the framework.
		if (processActivityResult(maskedRequestCode, resultCode, intent))
			return;

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume() {
		D.w("");
		updateTitle();
		A.activityResume();
		super.onResume();
		// Re-reads settings each time the screen comes back, so changes made in the settings
		// screen reload or update this activity.
		loadAndApplySettings();
	}

	protected boolean canShowInterstitialOnResume() {
		return CAN_SHOW_INTERSTITIAL_ON_RESUME;
	}

	// ::::::::::::::::::::: TOOLBAR

	/** Called from initContentLayout */
	protected void initToolbar() { // SHOW / SETUP ACTION BAR
		// Throws if the layout lacks a toolbar, because every later step uses menuToolbar.
		D.w();
		menuToolbar = getMenuToolbar();
		if (menuToolbar == null)
			throw new Error("invalid menuToolbar=" + menuToolbar);

		if(useMenuToolbarAsActionBar())
			setSupportActionBar(menuToolbar);

		// Debug builds stop here while the app title string still has its placeholder value.
		if ("App Title".equals(getString(R.string.t_app_title)) && D.isDebugBuild)
			throw new RuntimeException("App title has not been set");

		updateTitle();

		updateNavigationIcon();
		showActionbarIcon();

		// Called by hand so that optionsMenu refers to the toolbar's own menu, even when the
		// toolbar is not used as the action bar.
		onCreateOptionsMenu(menuToolbar.getMenu());

		if (isDebugDialogEnabled(this)) {
			// The toolbar's first child is treated as the title view; a long press on it opens the
			// debug dialog.
			View title = menuToolbar.getChildAt(0);
			if (title == null)
				showMessage("ERROR: could not find toolbar title");
			else {
				title.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						BaseActivity.this.showDebugDialog();
						return false;
					}
				});
			}
		}
	}

	public static boolean isDebugDialogEnabled(Context context) {
		// Enabled either in debug builds or on devices D recognises as debug devices.
		return D.isDebugBuild || D.isDebugDevice(context);
	}

	public void updateTitle() {
		if (hasToolbar()) {
			// Subclasses supply the text; the default is empty.
			String title = getActionbarTitle();

			menuToolbar.setTitle(title);
		}
	}

	public String getActionbarTitle() {
		return "";
	}

	/**
	 * @return true if the activity shows a toolbar
	 */
	public boolean hasToolbar() {
		return true;
	}

	public boolean useMenuToolbarAsActionBar() {
		return true;
	}

	/**
	 * Called only when hasToolbar is true; a layout without R.id.toolbar throws an Error naming
	 * the layout resource.
	 */
	protected Toolbar getMenuToolbar() { // only if hasToolbar()
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar == null)
			throw new Error("Invalid toolbar=" + toolbar + ", getLayoutId=" + AH.getResourceEntryName(this, getLayoutId()));
		if (useCustomToolbarHeight())
			AH.setHeightInPx(toolbar, getToolbarHeightPx());
		return toolbar;
	}

	protected void showActionbarIcon() {
	}

	// ::::::::::::::::::::: MAIN MENU / DRAWER

	protected void initDrawer() {
		D.w();
		// The drawer view is built in code with a fixed header and menu, then placed on the start
		// edge.
		navigationView = new NavigationView(this);
		navigationView.inflateHeaderView(R.layout.nav_header_main);
		navigationView.inflateMenu(R.menu.menu_drawer);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		params.gravity = Gravity.START;
		mDrawerLayout.addView(navigationView, params);
		navigationMenu = navigationView.getMenu();

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// The drawer is closed first, then the item is handed to onDrawerItemSelected,
				// which subclasses extend.
				closeDrawer();
				onDrawerItemSelected(menuItem.getItemId());
				return false; // do not show as selected
			}
		});
	}

	public boolean isDrawerOpen() {
		// False when the layout has no drawer layout, so back presses and toggles then do nothing
		// drawer-related.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
	}

	public void openDrawer() {
		D.wc("mDrawerLayout=" + mDrawerLayout);
		// Both checks are needed: the app may disable drawers, and the layout may lack one.
		if (hasDrawer() && mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	public void closeDrawer() {
		if (hasDrawer() && mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
	}

	protected boolean hasDrawer() {
		return app.useDrawer();
	}

	protected int getLayoutId() {
		return R.layout.activity_base;
	}

	/** Initialize TabLayout content */
	protected void initTabLayout() {
	}

	public boolean hasFABs() {
		return true;
	}

	/**
	 * Returns the app's install-interstitial flag unchanged.
	 */
	@Deprecated
	public boolean canShowInstallTimeInterstitialOnPrivacyPolicyAccepted() {
		return app.hasInstallInterstitialAds;
	}

	public boolean onInterstitialAdBeforeOpened() {
		return true;
	}

	// :::::::::::::::::: APP SETTINGS (customizable)

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps a reference so that subclasses can change menu items later; onDestroy clears it.
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings in the options menu is handled here; every other item goes to the superclass.
		if (item.getItemId() == R.id.actionSettings) {
			openSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() { // drawer handled here to apply to Fragments too
		// Checked here so that fragments relying on the activity's back handling also close the
		// drawer first.
		if (isDrawerOpen()) {
			closeDrawer();
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Calls the framework back handling on the UI thread, reporting anything it throws instead of
	 * crashing.
	 */
	private void propagateOnBackPressed() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					BaseActivity.super.onBackPressed();
				} catch (Throwable e) {
					A.sendNonFatalException(e);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		A.activityPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// State is persisted on each stop, before the superclass runs.
		onPersistState();
		super.onStop();

		A.activityStop(this);
		// Only one timer runs at a time; if one is already pending, it is left running.
		if (sessionEndTimer == null) {
			sessionEndTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// After 30 seconds in the background, the session counts as ended, unless
						// onStart or onDestroy interrupted the sleep.
						Thread.sleep(30000);
						onSessionEnd();
					} catch (InterruptedException ignored) {
					}
					// Clears the field only if no newer timer has replaced this thread.
					if (sessionEndTimer == Thread.currentThread())
						sessionEndTimer = null;
				}
			}, "SessionEndTimerThread");
			sessionEndTimer.start();
		}
	}

	@Override
	protected void onDestroy() {
		D.w();
		A.dispatch();
		if (app.settInAppPurchases) {
			InAppBillingHelper.dispose();
		}
		optionsMenu = null;
		// The timer is cancelled and onSessionEnd is called directly, because destruction ends the
		// session at once.
		_interruptSessionEndTimer();
		onSessionEnd();
		super.onDestroy();
	}

	protected void onSessionEnd() {
		// Reports how many interstitials were shown, as a readable range, only for the first
		// activity after install.
		if (isFreshStart)
			A.sendAdEvent("fresh start activity destroy ads shown count", A.getHumanReadableRange(AdHelper.getAdsShown(this, AdType.Interstitial)), false, 0.01f);
	}

	protected void _interruptSessionEndTimer() {
		if (sessionEndTimer != null) {
			sessionEndTimer.interrupt();
			sessionEndTimer = null;
		}
	}


	private <T> Class<T> _getBaseActivityGenericType(int index) {
		// TypeResolver reads the actual type arguments that the concrete subclass gives
		// BaseActivity; index 0 is APP and index 1 is AS.
		return (Class<T>) TypeResolver.resolveRawArguments(BaseActivity.class, getClass())[index];
	}

	/**
	 * Gives each launch a new code starting at 20480 (then 20481 and so on) and stores the
	 * callback in the state, so onActivityResult can route the result even after recreation.
	 */
	public void startActivityForResult(Intent intent, StaticRequestCallback cb) {
		int requestCode;
		synchronized (state.requestCallbacks) {
			requestCode = nextAutoRequestId++;
			if (cb != null) {
				state.requestCallbacks.append(requestCode, cb);
			}
		}
		// If launching fails, for example when no app can handle the Intent, the callback is
		// dropped and told RESULT_CANCELED with no data.
		try {
			startActivityForResult(intent, requestCode);
		} catch (Throwable e) {
			e.printStackTrace();
			// NO SELECTABLE APPS EXCEPTION
			A.sendNonFatalException(e);
			state.requestCallbacks.remove(requestCode);
			if (cb != null)
				cb.onComplete(this, Activity.RESULT_CANCELED, null);
		}
	}

	/**
	 * Same code allocation as startActivityForResult, but a failure to send is thrown to the
	 * caller and the stored callback is kept.
	 */
	public void startIntentSenderForResult(IntentSender intentSender, StaticRequestCallback cb) throws IntentSender.SendIntentException {
		int requestCode;
		synchronized (state.requestCallbacks) {
			requestCode = nextAutoRequestId++;
			if (cb != null) {
				state.requestCallbacks.append(requestCode, cb);
			}
		}
		startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0, null);
	}

	/** Fetch settings & apply flags to state. Overwrite & call to update listeners */
	public void loadSettings() {
		D.w("");
		// The application reads stored settings first; this activity then copies the values it
		// compares later.
		app.loadSettings();
		currentTheme = app.settTheme;
		currentLanguage = app.settLanguage;
		currentUserTranslationVersion = AH.getSettings(this).getInt("user_translation_version", 0);


		// Only the call made from onCreate reaches here; later calls just refresh the snapshots.
		if (!initialised) { // theme can only be set before super onCreate
			setTheme(app.settThemeResid);
			applyDynamicColors();

			app.setContextLanguage();
			// Sets the language on the application and on this activity's context, so both resolve
			// strings alike.
			LG.setContextLanguage(this, app.settLanguage);
		}
		// Sent on every loadSettings call in the first activity after install, which includes each
		// resume.
		if (isFreshStart)
			A.sendBehaviorEvent("install", "firstRun");
	}

	/** Applies Material You dynamic colors when the default theme is selected */
	public void applyDynamicColors() {
		// Only the "App.Default" theme gets dynamic colors; other themes keep their fixed
		// palettes.
		if ("App.Default".equals(app.settTheme)) {
			DynamicColorsOptions options = new DynamicColorsOptions.Builder()
				.setOnAppliedCallback(new DynamicColors.OnAppliedCallback() {
					@Override
					public void onApplied(Activity activity) {
						try {
							// Harmonizes the app's colors with the dynamic palette; a failure is
							// logged and the activity keeps its colors.
							HarmonizedColors.applyToContextIfAvailable(activity, HarmonizedColorsOptions.createMaterialDefaults());
						} catch (Throwable e) {
							D.e("ERROR: Could not apply Material You to activity=" + activity);
							e.printStackTrace();
						}
					}
				})
				.build();
			DynamicColors.applyToActivityIfAvailable(this, options);
		}
	}

	/**
	 * Snapshots the old values, reloads settings, and compares. Example: theme "App.Default"
	 * changed to another theme in settings, so the activity asks to restart; if only the ads flag
	 * changed, applySettings(true) runs instead.
	 */
	public void loadAndApplySettings() {
		D.w("");
		String _theme = currentTheme;
		boolean isDarkTheme = app.settDarkTheme;
		String _language = currentLanguage;
		int _userTranslationVersion = currentUserTranslationVersion;
		boolean hasAds = app.hasAds;
		loadSettings();
		final boolean adSettingsChanged = hasAds != app.hasAds;
		// Any difference in theme, dark mode, language or user translation version needs a
		// restart, since these are only applied during creation.
		if (!_theme.equals(currentTheme) || (isDarkTheme != app.settDarkTheme) ||
			!_language.equals(currentLanguage) || _userTranslationVersion != currentUserTranslationVersion) {
			requestRestartActivityPermission(new Runnable1<Boolean>() {
				@Override
				public void run(Boolean accepted) {
					if (accepted)
						reload();
					else
						applySettings(adSettingsChanged);
				}
			});
		} else {
			applySettings(adSettingsChanged);
		}
	}

	/**
	 * Hook for subclasses to apply settings that need no restart; the flag tells whether the app's
	 * ads setting changed.
	 */
	public void applySettings(boolean adSettingsChanged) {
	}

	/**
	 * Default saves state and always accepts; subclasses may ask the user and pass false to keep
	 * the current screen.
	 */
	public void requestRestartActivityPermission(Runnable1<Boolean> cb) {
		onPersistState();
		cb.run(true);
	}

	public void openSettings() {
		// Result code RequestCode.SETTINGS is consumed by processActivityResult; the settings
		// themselves are re-read in onResume.
		startActivityForResult(new Intent(this, app.getPreferenceClass()), RequestCode.SETTINGS);
	}

	public SharedPreferences getSettings() {
		// Cached after the first call; initSettings is the first caller, during onCreate.
		if (_prefs == null)
			_prefs = AH.getSettings(this);
		return _prefs;
	}


	//**************************** BASIC DIALOGS ****************************

	public void dialogInfo(int title, int message) {
		dialogInfo(getString(title), getString(message));
	}

	public void dialogInfo(CharSequence title, CharSequence message) {
		DialogInfo.show(this, title, message, getString(R.string.t_Ok), null);
	}


	public Context getActionbarContext() {
		// Needs an initialised toolbar; the toolbar's context carries its own theme.
		return menuToolbar.getContext();
	}

	//**************************** STATE ****************************

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the state as recreated before writing it, so the restored copy carries the flag.
		state.recreated = true;
		BaseActivityState.writeStateToBundle(state, outState, STATE_KEY);
	}

	/** Called from onStop */
	public void onPersistState() {
		// Only the main app activity persists the application state; the default returns false, so
		// nothing is saved.
		if (isMainAppActivity())
			app.persistState(true);
	}

	public boolean isMainAppActivity() {
		return false;
	}

	// ::::::::::::::::::::: UTILS

	@Override
	protected void attachBaseContext(Context newBase) {
		// Runs before onCreate, when app is still null, so the language falls back to "en" the
		// first time; the context is changed only when the language differs from the system one.
		String systemLang = LG.getLanguage(newBase);
		String appLang = app != null ? app.settLanguage : "en";
		if (!appLang.equals(systemLang))
			LG.setContextLanguage(newBase, appLang);
		super.attachBaseContext(newBase);
	}

	protected void showConsentDialogV1() {
		if (BaseApplication.DEBUG_CONSENT) D.w("V1");

		// Shown only while no privacy-policy consent is stored; closing it continues with
		// onConsentDialogClosed.
		if (!app.settHasPPConsent) {
			A.setUserProperty("country", A.getCountry());
			DialogConsent.show(this, getWhatsNewInfo(), new Runnable() {
				@Override
				public void run() {
					D.w();
					onConsentDialogClosed();
				}
			});
		}
	}

	protected void showConsentDialog() {
		if (BaseApplication.DEBUG_CONSENT) D.w("app.consentVersion=" + app.consentVersion);
		// Version 1 uses the app's own dialog; any other value uses the user messaging platform
		// form.
		if (app.consentVersion == 1)
			showConsentDialogV1();
		else
			showConsentDialogV2();
	}


	protected void showConsentDialogV2() {
		if (BaseApplication.DEBUG_CONSENT) D.w("V2");
		if (BaseApplication.DEBUG_CONSENT) D.w("app.settHasPPConsent=" + app.settHasPPConsent);
		// Stored consent skips the whole flow, unless the debug flag forces it.
		if (app.settHasPPConsent && !DEBUG_ALWAYS_SHOW_CONSENT_DIALOG)
			return;

		A.setUserProperty("country", A.getCountry());

		ConsentRequestParameters params =
			new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		// Kept in a field because onConsentDialogFinished reads its status afterwards.
		consentInformation = UserMessagingPlatform.getConsentInformation(this);

		if (BaseApplication.DEBUG_CONSENT) {
			D.w("consentInformation.canRequestAds()=" + consentInformation.canRequestAds());
			D.w("consentInformation.isConsentFormAvailable()=" + consentInformation.isConsentFormAvailable());
			D.w("consentInformation.getConsentStatus()=" + consentInformation.getConsentStatus());
		}
		consentInformation.requestConsentInfoUpdate(this, params,
			() -> {
				if (BaseApplication.DEBUG_CONSENT) D.w();
				A.sendBehaviorEvent("consent dialog", "shown");
				// The form appears only if the platform still needs consent; either way, the
				// result is judged in onConsentDialogFinished.
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, loadAndShowError -> {
					if (loadAndShowError != null) {
						D.w(loadAndShowError.getErrorCode() + ": " + loadAndShowError.getMessage());
					}
					onConsentDialogFinished();
				});
			},
			requestConsentError -> {
				D.w(requestConsentError.getErrorCode() + ": " + requestConsentError.getMessage());
				// For error code 2, the app switches to the version 1 dialog and also shows a
				// notice about ad-funded use; other errors go straight to onConsentDialogFinished.
				if (requestConsentError.getErrorCode() == 2) {
					useConsentV1ForNoConsentV2();

					DialogInfo.show(this, "Warning", "This app is paid by Google ads, so you can use it for free. App needs internet access to show you occasional ads that are not annoying and can be easily ignored and closed.");
				} else {
					onConsentDialogFinished();
				}
			}
		);
	}

	private void useConsentV1ForNoConsentV2() {
		// Changes the app's consent version and key in memory before showing the version 1 dialog.
		app.consentVersion = 1;
		app.consentKey = "pp_consent";
		showConsentDialogV1();
	}

	protected void onConsentDialogFinished() {
		// Read before the branches, so it is only used to label which kind of consent was given.
		boolean canShowPersonalizedAds = GgUmpConsent.canShowAds(this, true);

		if (BaseApplication.DEBUG_CONSENT) {
			D.w("consentInformation.canRequestAds()=" + consentInformation.canRequestAds());
			D.w("consentInformation.isConsentFormAvailable()=" + consentInformation.isConsentFormAvailable());
			D.w("consentInformation.getConsentStatus()=" + consentInformation.getConsentStatus());
			D.w("canShowPersonalizedAds=" + canShowPersonalizedAds);
		}

		// Checked in order: consent not required, ads allowed, otherwise rejected. Both of the
		// first two store consent and continue to onConsentGiven.
		if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
			// not required
			app.updatePPConsentNotRequired(true);
			A.sendBehaviorEvent("consent dialog", "not required");
			onConsentGiven();

		} else if (consentInformation.canRequestAds()) {
			// accepted
			app.updatePPConsent(true);
			A.sendBehaviorEvent("consent dialog", "accepted");
			A.sendBehaviorEvent("privacy_policy", "accepted");
			if (canShowPersonalizedAds)
				A.sendBehaviorEvent("consent dialog", "accepted personalized");
			else
				A.sendBehaviorEvent("consent dialog", "accepted non-personalized");
			onConsentGiven();

		} else {
			// not accepted
			A.sendBehaviorEvent("consent rejected", "v2");
			DialogConfirm.show(this,
				"Warning",
				"This app is paid by Google ads, so you can use it for free.",
				"Give consent",
				"Do not consent",
				new LIS.OnFinishedListener() {
					@Override
					public void onFinished(boolean consent) {
						// Give consent opens the privacy options form, which returns here through
						// editConsentDialog; declining falls back to the version 1 dialog.
						if (consent) {
							A.sendBehaviorEvent("consent rejected warning", "Give consent pressed");

							editConsentDialog();
						} else { // fall back to the v1 consent dialog
							useConsentV1ForNoConsentV2();
						}
					}
				}
			);
		}
	}

	/**
	 * Whatever the form returns, the status is judged again, so the user can loop until consent is
	 * given or declined.
	 */
	private void editConsentDialog() {
		UserMessagingPlatform.showPrivacyOptionsForm(
			this,
			formError -> {
				if (formError != null) {
					D.w(formError.getErrorCode() + ": " + formError.getMessage());
				}
				onConsentDialogFinished();
			}
		);
	}

	protected void onConsentGiven() {
		D.w();
		// Ad setup runs on the UI thread, since consent callbacks may arrive elsewhere.
		AH.runOnUI(new Runnable() {
			@Override
			public void run() {

				app.initAdManager();

				// With install interstitials, preloading waits until the ad is about to finish;
				// otherwise it happens at once through onConsentDialogClosed.
				if (app.hasInstallInterstitialAds) {
					interstitialAdEventsListener
						.runOnceOnBeforeInterstitialAdFinishedListener(new ActivityFullscreenAdListener.OnBeforeInterstitialAdFinishedListener() {
							@Override
							public void onBeforeInterstitialAdFinished() {
								// If the activity is already finishing or destroyed, preloading is
								// skipped and the case is reported as non-fatal.
								if (!isFinishingOrDestroyed()) {
									onConsentDialogClosed();
								} else {
									Error error = new Error("Possible invalid state: isFinishingOrDestroyed=" + isFinishingOrDestroyed());
									A.sendNonFatalException(error);
								}
							}
						});
					app.adManager.showInterstitialAdWithProgressSafe(BaseActivity.this, app.getNewAdInfo(AdType.Interstitial, true, false), interstitialAdEventsListener);
				} else {
					onConsentDialogClosed();
				}
			}
		});
	}

	/**
	 * Last step of the consent flow: starts preloading only the ad kinds the app has enabled.
	 */
	protected void onConsentDialogClosed() {
		if (app.hasAppOpenAds) {
			app.preloadAppOpenAd(this);
		}
		if (app.hasLaterInterstitialAds) {
			app.preloadLaterInterstitialAd(this);
		}
	}

	/**
	 * Builds the extra content for the version 1 consent dialog: each string from
	 * setWhatsNewBasicInfo becomes a 13sp text line.
	 */
	protected Runnable1<LinearLayout> getWhatsNewInfo() {
		return new Runnable1<LinearLayout>() {
			@Override
			public void run(LinearLayout whatsNew) {
				ArrayList<String> texts = new ArrayList<String>();
				setWhatsNewBasicInfo(texts);

				for (int i = 0; i < texts.size(); i++) {
					String text = texts.get(i);
					TextView tv = new TextView(BaseActivity.this);
					tv.setText(text);
					tv.setTextSize(13);
					whatsNew.addView(tv);
				}
			}
		};
	}

	/** Initial content added to the consent dialog */
	protected void setWhatsNewBasicInfo(ArrayList<String> whatsNew) {
		try {
			// Looks up this app's own package; if the lookup fails, only the app title is listed.
			getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			whatsNew.add("Thank you for installing " + getString(R.string.t_app_title));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			whatsNew.add(getString(R.string.t_app_title));
		}
	}


	public void onInterstitialAdOpened() {
		// The one-time setting makes the first-ad event fire at most once per install.
		if (AH.setOneTimeSetting(this, "first_ad_opened"))
			A.sendAdEvent("first ad opened", "opened, fresh=" + isFreshStart, false, 1.0f);
		// Run after 500 ms because the first-start step was held back while the ad was showing.
		AH.runOnUIDelayed(this, 500, new Runnable() {
			@Override
			public void run() {
				BaseActivity.this.runFirstStart();
			}
		});
	}

	public void onInterstitialAdLeftApplication(String error, int credits) {
		// Reported only when the ad left the app without granting credits.
		if (credits == 0)
			A.sendAdEvent("interstitial left app", "f=" + isFreshStart + ",s=" + AdHelper.getInterstitialAdStats(this), false, 1.0f);
	}

	public void onInterstitialAdFinished(int error) {
		// Clears the flag, then runs any deferred first-start step on the UI thread.
		adIsShowing = false;
		runOnUiThreadHandled(new Runnable() {
			@Override
			public void run() {
				BaseActivity.this.runFirstStart();
			}
		});
	}

	public void onInterstitialAdRewarded() {
		D.i();
	}

	/**
	 * Restarts this screen without animation: the state travels in the Intent, so initState reads
	 * it back from there in the new instance.
	 */
	public void reload() {
		Intent intent = new Intent(this, this.getClass());
		intent.setAction(ACTION_RELOAD);
		BaseActivityState.writeStateToIntent(this.state, intent, STATE_KEY);

		// Called before finish, so the closing animation is also disabled.
		overridePendingTransition(0, 0); // no activity switch animation

		finish();

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
	}


	public static final String ACTION_RELOAD = "com.solvelin.general.action.RELOAD";

	/**
	 * Wraps runWithReadWritePermissions: runs the task with exceptions reported if granted,
	 * otherwise shows "Permission denied".
	 */
	public void runHandledWithReadWritePermissions(Runnable onAcceptedRunnable) {

		runWithReadWritePermissions(new OnPermissionsGrantedListener() {
					@Override
					public void onPermissionsGranted(boolean accepted, int[] grantResults) {
						if (accepted)
							runHandled(new Runnable() {
								@Override
								public void run() {
									onAcceptedRunnable.run();
								}
							});
						else
							showMessage("Permission denied");
					}
				}
		);
	}

	public void runWithPermission(String permission, OnPermissionsGrantedListener onAcceptedListener) {
		runWithPermissions(new String[]{permission}, onAcceptedListener);
	}

	public void runWithReadWritePermissions(OnPermissionsGrantedListener onAcceptedListener) {
		// From Android 13 on, only READ_MEDIA_IMAGES is requested; earlier versions ask for legacy
		// storage read and write.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
			runWithPermissions(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, onAcceptedListener);
		} else {
			runWithPermissions(Permission.READ_WRITE_EXTERNAL_STORAGE, onAcceptedListener);
		}
	}


	/** Requests storage permissions only before Android 13 */
	public void runWithLegacyOnlyReadWritePermissions(OnPermissionsGrantedListener onAcceptedListener) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
			// On Android 13 and later, reports success at once, synchronously and with null
			// results, without asking.
			onAcceptedListener.onPermissionsGranted(true, null);
		} else {
			runWithPermissions(Permission.READ_WRITE_EXTERNAL_STORAGE, onAcceptedListener);
		}
	}

	/**
	 * If already granted, the listener runs later on the UI thread with null results; otherwise
	 * the request is queued and the system prompt opens only if none is open.
	 */
	public void runWithPermissions(String[] permissions, OnPermissionsGrantedListener onAcceptedListener) {
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.c(2, "permissions=" + Arrays.toString(permissions));
		boolean hasPermissions = AH.hasPermissions(this, permissions);
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.w("hasPermissions=" + hasPermissions);
		if (!hasPermissions) {
			// Example: first request gets id 1; a second request made while the first prompt is
			// open gets id 2 and waits in the queue.
			int id = _onAcceptedPermissionNewId++;
			_pendingPermissionRequests.put(id, new PermissionsRequest(permissions, onAcceptedListener));
			if (!_waitingForUserPermission)
				_requestNextUserPermissions();
			else if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
				D.i("waiting for another user permission, request will wait");
		} else {
			callOnPermissionsGrantedListenerOnUIThreadAsync(onAcceptedListener, true, null);
		}
	}

	private void callOnPermissionsGrantedListenerOnUIThreadAsync(OnPermissionsGrantedListener l, boolean grantedAll, int[] grantResults) {
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.i("grantedAll=" + grantedAll);
		// Posted through runOnUiThreadHandled, so an exception in the listener is reported rather
		// than crashing.
		runOnUiThreadHandled(new Runnable() {
			@Override
			public void run() {
				if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
					D.i("grantedAll=" + grantedAll);
				l.onPermissionsGranted(grantedAll, grantResults);
			}
		});
	}

	/**
	 * Serves the lowest queued id. If its permissions were granted meanwhile, it is answered at
	 * once and removed, but no further request is started from here.
	 */
	private void _requestNextUserPermissions() {
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.w("_pendingPermissionRequests.size()="+_pendingPermissionRequests.size());
		if (_pendingPermissionRequests.size() > 0) {
			int id = _pendingPermissionRequests.keyAt(0);
			PermissionsRequest request = _pendingPermissionRequests.get(id);
				if (!AH.hasPermissions(this, request.permissions)) {
					_waitingForUserPermission = true;
					if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
						D.i("calling activity.requestPermissions() with id="+id);
					// The queue id doubles as the system request code, which lets
					// onRequestPermissionsResult find the request again.
					ActivityCompat.requestPermissions(this, request.permissions, id);
				} else { // already granted
					_pendingPermissionRequests.remove(id);
					callOnPermissionsGrantedListenerOnUIThreadAsync(request.onPermissionsGrantedListener, true, null);
				}
		}
	}

	@Override
	public void finish() {
		D.wc("");
		// Finishing while a prompt is open is reported and shown, but the activity still finishes.
		if (_waitingForUserPermission) {
			showMessage("Invalid state: Finish called while waiting for user permission");
			A.sendNonFatalException(new Error("BaseActivity.finish() called while waiting for user permission, trace=" + D.getTrace()));
			D.printCallers();
		}

		super.finish();
	}

	/**
	 * Notifies the pending request with this request code and requests the next pending permissions, if any
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
			D.i("requestCode=" + requestCode + ", grantResults=" + AD.getIntArrayDebug(grantResults));
		boolean found = false;
		// Loops over a copy, because matched entries are removed from the live array, and
		// _requestNextUserPermissions may remove more.
		SparseArray<PermissionsRequest> pendingPermissionRequests = _pendingPermissionRequests.clone();
		for (int i = 0, pendingPermissionRequestsSize = pendingPermissionRequests.size(); i < pendingPermissionRequestsSize; i++) {
			int id = pendingPermissionRequests.keyAt(i);
			if (requestCode == id) {
				found = true;
				_waitingForUserPermission = false;

				boolean granted = false;
				// Granted only if results exist and all are granted. Example: [GRANTED, DENIED]
				// gives false, and an empty array, such as for a cancelled prompt, also gives
				// false.
				if (grantResults.length > 0) {
					granted = true;
					for (int res : grantResults)
						if (res != PackageManager.PERMISSION_GRANTED)
							granted = false;
				}
				PermissionsRequest request = _pendingPermissionRequests.get(id);

				_pendingPermissionRequests.remove(id);
				callOnPermissionsGrantedListenerOnUIThreadAsync(request.onPermissionsGrantedListener, granted, grantResults);

				// Starts the next queued prompt now that this one is answered.
				_requestNextUserPermissions();
			}
		}
		if (!found)
			D.e("ERROR: User permission was requested w  requestCode=" + requestCode + " but not found in _pendingPermissionRequests=" + _pendingPermissionRequests + " (size=" + _pendingPermissionRequests.size() + ")");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** Called when a drawer item is selected (drawer closed) */
	public void onDrawerItemSelected(int menuItemId) {
		// Settings is handled here; subclasses handle other drawer items and may call this first.
		if (menuItemId == R.id.actionSettings) {
			openSettings();
			return;
		}
	}

	public boolean isInitialised() {
		return initialised;
	}

	public boolean canShowSingleTabTitleInActionbar() {
		return true;
	}

	public void openMoreApps() {
		try {
			// Opens the developer's store page; on failure, the exception message is shown to the
			// user.
			AH.launchDeveloperMarketUrl(this,
				getString(R.string.market_developers_name_escaped), "Drawer MoreApps");
		} catch (Throwable e) {
			showMessage(e.getMessage());
		}
	}


	public static class Permission {
		/** Deprecated in Android 13, use runWithReadWritePermissions() */
		@Deprecated
		public static final String[] READ_WRITE_EXTERNAL_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
		};
	}

	public static class RequestCode {
		/**
		 * Request code for the settings screen; processActivityResult consumes it.
		 */
		public static final int SETTINGS = 1000;
	}

	/**
	 * Receives whether all requested permissions were granted; grantResults is null when no system
	 * prompt was involved.
	 */
	public interface OnPermissionsGrantedListener {
		public void onPermissionsGranted(boolean accepted, int[] grantResults);
	}

	@Deprecated
	public static abstract class RequestCallback extends StaticRequestCallback {
		/**
		 * Kept only so older subclasses still compile; it adds nothing to StaticRequestCallback.
		 */
		private static final long serialVersionUID = -4905214328192665726L;
	}


	protected boolean navigationIconOpensMainActivity() {
		return true;
	}

	protected boolean navigationIconOpensSettingsInMainActivity() {
		return true;
	}

	protected void onCreateFinished() {
	}

	/**
	 * Returns true to mark a code as consumed; here only RequestCode.SETTINGS is, and it has no
	 * further action.
	 */
	public boolean processActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case RequestCode.SETTINGS:
				break;
			default:
				return false;
		}
		return true; // processed
	}

	public boolean useCustomToolbarHeight() {
		return false;
	}

	/**
	 * Pairs queued permissions with the listener to call once the prompt is answered.
	 */
	public class PermissionsRequest {
		public PermissionsRequest(String[] permissions, OnPermissionsGrantedListener onPermissionsGrantedListener) {
			this.permissions = permissions;
			this.onPermissionsGrantedListener = onPermissionsGrantedListener;
		}

		String[] permissions;
		OnPermissionsGrantedListener onPermissionsGrantedListener;
	}

	public boolean isFinishingOrDestroyed() {
		// Combines the framework's finishing flag with AH's check for a destroyed activity.
		return isFinishing() || AH.isKnownDestroyed(this);
	}

	@Override
	public Resources getResources() {
		// Read from the plain resources once, then cached.
		if (_languages == null) // lazy
			_languages = super.getResources().getBoolean(R.bool.languages);
		if (_languages) {
			if (resources == null) {
				D.w("setting custom resources");
				// Built once and reused, so every getResources call returns the same wrapper while
				// R.bool.languages is true.
				resources = new BaseResources(super.getAssets(), super.getResources(), getApplicationContext());
			}
			return resources;
		} else {
			return super.getResources();
		}
	}

	/** Runs the task on the current thread, reporting any exception */
	public void runHandled(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			handleException(t, false);
		}
	}

	public void runOnNewThreadHandled(String threadname, Runnable runnable) {
		// Created on the calling thread, so its stack trace records who started the task; it is
		// reported together with the failure.
		Error callerError = new Error("dummy for caller, threadName=" + threadname);
		new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					D.e("e=" + t);
					D.e("callerError=" + callerError);
					callerError.printStackTrace();
					A.sendNonFatalException(callerError);
					handleException(t, false);
				}
			}
		}, threadname).start();
	}

	public void runOnUiThreadHandled(Runnable runnable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					handleException(t, false);
				}
			}
		});
	}

	public void runOnUIDelayedAndHandled(int delayMs, Runnable runnable) {
		// AH runs the task after the delay on the UI thread, with failures passed to
		// handleException.
		AH.runOnUIDelayed(delayMs, new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					handleException(t, false);
				}
			}
		});
	}


	public static void logNonFatalException(Throwable throwable) {
		// Static, so code without an activity can report an error without showing anything to the
		// user.
		throwable.printStackTrace();
		A.sendNonFatalException(throwable);
	}

	public void handleNonFatalException(Throwable throwable) {
		handleException(throwable, false);
	}

	/**
	 * Reports the exception and shows its class and message to the user
	 */
	public void handleException(Throwable throwable, boolean isFatal) {
		D.wc("fatal="+isFatal);

		throwable.printStackTrace();
		A.sendException(throwable, isFatal);

		final String whole;

		String m = throwable.getMessage();
		String cn = throwable.getClass().getSimpleName();
		// Example: a NullPointerException with a null message gives "Error: NullPointerException",
		// and IllegalStateException("x") gives "Error: IllegalStateException: x"; the literal text
		// "null" counts as no message.
		if (m == null || m.length() == 0 || m.equals("null"))
			whole = "Error: " + cn;
		else
			whole = "Error: " + cn + ": " + m;
		// If showing the message fails, the failure is reported and a toast shows the text
		// instead.
		try {
			showMessage(whole);
		} catch (Throwable t) {
			BaseActivity.logNonFatalException(t);
			AH.toast(this, whole);
		}

		D.printCallers();
	}

	public void showExceptionDialog(final Throwable t) {
		// Checked again on the UI thread, since another dialog may have opened or the activity may
		// have started finishing in between.
		if (!isFinishing() && !isErrorDialogShown) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && !isErrorDialogShown) {
						try {
							View view = getLayoutInflater().inflate(R.layout.dialog_exception, null);

							TextView error = view.findViewById(R.id.error);
							// Shows the root cause's class and message; the bug-report button
							// receives the original throwable.
							Throwable rootCause = D.getRootCause(t);
							error.setText((rootCause != null ? rootCause.getClass().getSimpleName() : "[null]") + ": " + (rootCause != null ? rootCause.getMessage() : ""));

							Button button = view.findViewById(R.id.report_bug);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									DialogBugReportFragment.show(BaseActivity.this, t);
								}
							});
							new DialogConfirmBuilder(BaseActivity.this, "An error has occurred", view) {
								private final String RESTART_TEXT = "Restart (lose\u00A0work)";
								private final String RELOAD_TEXT = "Reload work";
								private final String IGNORE_TEXT = "Ignore";

								{
									buttons(RESTART_TEXT, RELOAD_TEXT, IGNORE_TEXT);
								}

								@Override
								public boolean onButtonClick(final CharSequence buttonText) {
									if (RESTART_TEXT.equals(buttonText) || RELOAD_TEXT.equals(buttonText)) {
										requestRestartActivityPermission(new Runnable1<Boolean>() {
											@Override
											public void run(Boolean accepted) {
												if (accepted) {
													// Restart also resets the app state when this is the
													// main activity; Reload keeps it. Both then reload
													// the screen.
													if (BaseActivity.this.isMainAppActivity() && !RELOAD_TEXT.equals(buttonText))
														app.resetState();
													reload();
												}
											}
										});
										return true;
									} else {
										// Ignore clears the guard so that a later error can open a
										// new dialog.
										isErrorDialogShown = false;
									}
									return false;
								}
							}.show();
							// Set after show; if building or showing the dialog throws, the catch
							// below shows a plain message and leaves the guard clear.
							isErrorDialogShown = true;
						} catch (Throwable e) {
							A.sendNonFatalException(e);
							showMessage("Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
							isErrorDialogShown = false;
						}
					}
				}
			});
		}
	}


	/**
	 * Both tab events lead into onTabsReady, so subclasses can override either the specific event
	 * or the shared one.
	 */
	public void onTabsJustRecovered() {
		D.w();
		onTabsReady();
	}

	public void onTabsReset() {
		D.w();
		onTabsReady();
	}

	/** onTabsJustRecovered + onTabsReset */
	public void onTabsReady() {
		D.w();
	}

	/**
	 * Debug-only tools reachable by a long press on the toolbar title: ad info and resets, theme
	 * info, colors and a listing of shared preferences.
	 */
	public void showDebugDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Debug");

		LinearLayout llayout = new LinearLayout(this);
		llayout.setOrientation(LinearLayout.VERTICAL);

		TextView adsLabel = new TextView(this);
		adsLabel.setText("Ads");
		llayout.addView(adsLabel);

		Button debugAdsButton = new Button(this);
		debugAdsButton.setText("show info");
		debugAdsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				debugShowAdsInfo();
			}
		});
		llayout.addView(debugAdsButton);

		Button resetIttButton = new Button(this);
		resetIttButton.setText("reset itt");
		resetIttButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				debugResetInterstitial();
			}
		});
		llayout.addView(resetIttButton);

		if (app.hasRewardedAds) {
			Button resetRewButton = new Button(this);
			resetRewButton.setText("reset rew");
			resetRewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					debugResetReward();
				}
			});
			llayout.addView(resetRewButton);
		}

		Button resetShownLogsButton = new Button(this);
		resetShownLogsButton.setText("reset shown logs");
		resetShownLogsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				debugDelShownAds();
			}
		});
		llayout.addView(resetShownLogsButton);

		Button showSelfAdButton = new Button(this);
		showSelfAdButton.setText("show selfAd");
		showSelfAdButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Takes the last configured ads platform and builds an interstitial directly, then
				// preloads it and tries to show it for up to 10000 ms.
				AdsPlatform adsPlatform = app.adManager.adsPlatforms.get(app.adManager.adsPlatforms.size() - 1);
				ActivityFullscreenAdListener fullscreenAdEventsListener = new ActivityFullscreenAdListener(BaseActivity.this);
				FullscreenAd fullscreenAd = AdHelper.generateFullscreenAd(BaseActivity.this, adsPlatform, app.getNewAdInfo(AdType.Interstitial), true, fullscreenAdEventsListener);
				if (fullscreenAd != null) {
					fullscreenAd.preload(false);
					fullscreenAd.tryToShow(10000);
				} else {
					showMessage("fullscreenAd=" + fullscreenAd);
				}
			}
		});
		llayout.addView(showSelfAdButton);

		TextView themeLabel = new TextView(this);
		themeLabel.setText("Theme (toggle dark mode on/off before)");
		llayout.addView(themeLabel);

		Button infoButton = new Button(this);
		infoButton.setText("Info");
		final BaseActivity activity = this;
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showThemeInfo(activity);
			}
		});
		llayout.addView(infoButton);

		Button colorsButton = new Button(this);
		colorsButton.setText("Colors");
		colorsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showThemeColorsInfo(activity);
			}
		});
		llayout.addView(colorsButton);

		TextView otherLabel = new TextView(this);
		otherLabel.setText("Other");
		llayout.addView(otherLabel);

		Button prefsButton = new Button(this);
		prefsButton.setText("SharedPrefs");
		prefsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showSharedPrefs(activity);
			}
		});
		llayout.addView(prefsButton);

		builder.setView(llayout);

		AlertDialog dialog = builder.create();
		// A failure to show the dialog is reported and otherwise ignored.
		try {
			dialog.show();
		} catch (Throwable t) {
			t.printStackTrace();
			A.sendNonFatalException(t);
		}
	}

	/**
	 * Lists the language seen by the app, its contexts, the stored setting, the activity and the
	 * default locale, plus the night-mode setting.
	 */
	private static void showThemeInfo(BaseActivity activity) {
		DialogInfo.show(activity, "Activity Info", "app=" + activity.app +
			"\napp lang=" + LG.getLanguage(activity.app) +
			"\napp.getBaseContext()=" + LG.getLanguage(activity.app.getBaseContext()) +
			"\napp.getApplicationContext()=" + LG.getLanguage(activity.app.getApplicationContext()) +

			"\napp.settLanguage=" + activity.app.settLanguage +
			"\n\nactivity=" + activity +
			"\nactivity lang=" + LG.getLanguage(activity) +
			"\nactivity isDarkTheme=" + AH.isDarkTheme(activity) +

			"\n\nLocale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage() +

			"\ndefaultNightMode=" + AppCompatDelegate.getDefaultNightMode() + " (NO = 1, YES = 2, AUTO_BATTERY = 3, UNSPECIFIED = -100) " +
			"\n"
		, null);
	}

	private static void showSharedPrefs(BaseActivity activity) {
		// Lists every stored setting as key=value, one per line.
		Map<String,?> prefs = AH.getSettings(activity).getAll();
		String info = "";
		Set<String> keys = prefs.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			info += key + "=" + prefs.get(key)+"\n";
		}
		DialogInfo.show(activity, "Shared Prefs", info, null);
	}

	private static void showThemeColorsInfo(BaseActivity activity) {
		// Writes the current theme's colors as color resource lines, named with the current mode;
		// Copy puts the text on the clipboard.
		String themeMode = AH.isDarkTheme(activity) ? "dark" : "light";
		final String s =
			"<color name=\"purple_md_theme_"+themeMode+"_primary\"                >" + getColorHex(activity, R.attr.colorPrimary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onPrimary\"              >" + getColorHex(activity, R.attr.colorOnPrimary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_primaryContainer\"       >" + getColorHex(activity, R.attr.colorPrimaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onPrimaryContainer\"     >" + getColorHex(activity, R.attr.colorOnPrimaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_secondary\"              >" + getColorHex(activity, R.attr.colorSecondary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onSecondary\"            >" + getColorHex(activity, R.attr.colorOnSecondary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_secondaryContainer\"     >" + getColorHex(activity, R.attr.colorSecondaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onSecondaryContainer\"   >" + getColorHex(activity, R.attr.colorOnSecondaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_tertiary\"               >" + getColorHex(activity, R.attr.colorTertiary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onTertiary\"             >" + getColorHex(activity, R.attr.colorOnTertiary) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_tertiaryContainer\"      >" + getColorHex(activity, R.attr.colorTertiaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onTertiaryContainer\"    >" + getColorHex(activity, R.attr.colorOnTertiaryContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_error\"                  >" + getColorHex(activity, R.attr.colorError) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onError\"                >" + getColorHex(activity, R.attr.colorOnError) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_errorContainer\"         >" + getColorHex(activity, R.attr.colorErrorContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onErrorContainer\"       >" + getColorHex(activity, R.attr.colorOnErrorContainer) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_outline\"                >" + getColorHex(activity, R.attr.colorOutline) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_background\"             >" + getColorHex(activity, android.R.attr.colorBackground) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onBackground\"           >" + getColorHex(activity, R.attr.colorOnBackground) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_surface\"                >" + getColorHex(activity, R.attr.colorSurface) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onSurface\"              >" + getColorHex(activity, R.attr.colorOnSurface) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_surfaceVariant\"         >" + getColorHex(activity, R.attr.colorSurfaceVariant) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_onSurfaceVariant\"       >" + getColorHex(activity, R.attr.colorOnSurfaceVariant) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_inverseSurface\"         >" + getColorHex(activity, R.attr.colorSurfaceInverse) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_inverseOnSurface\"       >" + getColorHex(activity, R.attr.colorOnSurfaceInverse) + "</color>\n" +
			"<color name=\"purple_md_theme_"+themeMode+"_inversePrimary\"         >" + getColorHex(activity, R.attr.colorPrimaryInverse) + "</color>\n"
			;
		D.w("themeInfo=\n"+ s);
		DialogConfirm.show(activity,
			"Theme colors",
			s,
			"Copy",
			"Close",
			new LIS.OnFinishedListener() {
				@Override
				public void onFinished(boolean copy) {
					if (copy) {
						CB.setClipboardPlainText(activity, s);
						activity.showMessage("Copied to clipboard");
					}
				}
			}
		);
	}

	private void debugShowAdsInfo() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Ads info");

		String info = AdManager.getDebugInfo(app);
		builder.setMessage(info);
		builder.create().show();
	}

	void debugResetInterstitial() {
		// Clears the last-shown times, which lets the next interstitial or app-open ad show again
		// at once.
		getSettings().edit().remove("ad_last_show_time").apply();
		getSettings().edit().remove("interstitial_ad_last_show_time").apply();
		getSettings().edit().remove("appopen_ad_last_show_time").apply();
		showMessage("done");
	}

	void debugResetReward() {
		getSettings().edit().remove("rewarded_ad_last_show_time").apply();
		getSettings().edit().remove("rewarded_ad_no_ads_end_time").apply();

		// If the preferences fragment is shown under the tag "frag", its remaining no-ads time is
		// refreshed to match the cleared values.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag");
		if (fragment instanceof BasePreferenceFragment) {
			BasePreferenceFragment preferenceFragment = (BasePreferenceFragment) fragment;
			D.i("frag=" + preferenceFragment);
			Preference preference = preferenceFragment.findPreference("reward_no_ads");
			D.i("preference=" + preference);
			preferenceFragment.updateRemainingRewardedNoAdsTime(preference);
		}

		showMessage("done");
	}

	public void debugDelShownAds() {
		SharedPreferences settings = AH.getSettings(this);
		Map<String, ?> all = settings.getAll();
		for (Iterator<String> iterator = all.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			// Removes every key with the "__ad_show_" prefix, one edit per key.
			if (key.startsWith("__ad_show_")) {
				settings.edit().remove(key).apply();
			}
		}
		showMessage("done");
	}

	// region MESSAGES ::::::::::::::::

	private void snackbar(String msg, boolean shortDuration) {
		View messagesAnchorView = getMessagesAnchorView();
		// Shows a snackbar on the anchor view, or a toast when there is none.
		if (messagesAnchorView != null) {
			AH.snackbar(messagesAnchorView, msg, shortDuration);
		} else {
			AH.toast(this, msg);
		}
	}

	View getMessagesAnchorView() {
		// The default anchor is the window's root view; subclasses may return another one.
		return BaseActivity.this.getWindow().getDecorView().getRootView();
	}

	public void showMessage(int resId) {
		showMessage(getString(resId));
	}

	public void showShortMessage(int resId) {
		showMessage(getString(resId), true);
	}

	public void showShortMessage(String msg) {
		showMessage(msg, true);
	}

	public void showMessage(String msg) {
		showMessage(msg, false);
	}

	public void showActionMessage(String msg, String actionText, View.OnClickListener listener) {
		AH.showActionMessage(getMessagesAnchorView(), msg, actionText, listener);
	}

	public void showTemporaryActionMessage(String msg, String actionText, View.OnClickListener listener) {
		AH.showTemporaryActionMessage(getMessagesAnchorView(), msg, actionText, listener);
	}


	/**
	 * All message variants end here, so overriding snackbar behaviour in one place covers them
	 * all.
	 */
	public void showMessage(String msg, boolean shortDuration) {
		snackbar(msg, shortDuration);
	}

	@Override
	public String toString() {
		return DO.d(this);
	}

	public void registerOnBackPressed() {
		// On Android 13 and later, registers a callback at priority 0 that routes the system back
		// gesture to onBackPressed; it is registered only once.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback == null) { // Android 13
			onBackInvokedCallback = new OnBackInvokedCallback() {
				@Override public void onBackInvoked() {
					D.w("");
					BaseActivity.this.onBackPressed();
				}
			};
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, onBackInvokedCallback);
		}
	}

	public void unregisterOnBackPressed() {
		// Does nothing unless a callback was registered; clearing the field allows a later
		// register call.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && onBackInvokedCallback != null) { // Android 13
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
			onBackInvokedCallback = null;
		}
	}

}
