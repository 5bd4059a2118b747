package com.solvelin.appsupport.activity.tabbed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.TH;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Tab inside TabbedBaseActivity
 * Subclass to have your own logic and UI inside tabs
 * Some useful functionality automatically gets called
 */
abstract public class TabbedBaseActivityTab<ACT extends TabbedBaseTaskActivity> extends ThumbItem {
	private static final long serialVersionUID = -627885607600374309L;
	public static String DEFAULT_TAB_NAME = "Untitled";

	public boolean pendingAddContentView = true;

	/**
	 * Weak, so a tab kept across activity recreation does not hold a destroyed activity alive.
	 */
	private transient WeakReference<ACT> activityRef;

	/**
	 * Unique ID
	 */
	public int tabId = 0;
	/**
	 * Transient fields come back null after deserialization, not an empty list, which is why
	 * addContentView checks for null.
	 */
	public transient ArrayList<Runnable> onUIReadyRunnables = new ArrayList<>();
	public transient View contentView;
	/**
	 * Wrapped because Uri itself is not Serializable.
	 */
	public ObjectSerializable<Uri> uri;
	public boolean isLoading = true;
	private boolean isSaved = false;
	private boolean isUnsavedNewFile = false;
	private long firstUnsavedChangeMs; // when did changes start to be made, 0 if did not happen yet
	private long lastSaveRemindedMs;

	/**
	 * Casts the global app, so it only works when BaseApplication.app is a TabbedBaseApplication.
	 */
	public static int getNewTabId() {
		return ((TabbedBaseApplication)BaseApplication.app).getNewTabId();
	}

	public TabbedBaseActivityTab(int tabId, String name, int imageId) {
		super(name, false, imageId);
		init(tabId);
	}
	public TabbedBaseActivityTab(String name, int imageId) {
		super(name, false, imageId);
		init(getNewTabId());
	}
	public TabbedBaseActivityTab(int tabId, String name) {
		super(name, false, 0);
		init(tabId);
	}
	public TabbedBaseActivityTab(String name) {
		super(name, false, 0);
		init(getNewTabId());
	}
	public TabbedBaseActivityTab(int tabId) {
		init(tabId);
	}
	private void init(int tabId) {
		this.tabId = tabId;
		D.w("tabId=" + tabId);
	}

	protected TabbedBaseActivityTab(Parcel in) {
		readFromParcel(in);
	}

	public void setActivity(ACT activity) {
		ACT cur = getActivityIfAny();
		// A tab may move to a new activity only once its old one is no longer active.
		if(cur != null && cur.isActive())
			throw new Error("Tab " + this + " already opened in active " + getActivity());
		activityRef = new WeakReference<ACT>(activity);
	}

	public ACT getActivity() {
		ACT ret = getActivityIfAny();
		if(ret == null)
			throw new IllegalStateException("No editor activity found");
		return ret;
	}
	public ACT getActivityIfAny() {
		return activityRef == null ? null : activityRef.get();
	}

	public void runOnUIReady(Runnable r) {
		if(onUIReadyRunnables == null)
			onUIReadyRunnables = new ArrayList<>();
		onUIReadyRunnables.add(r);
		D.w("onUIReadyRunnables.size()=" + onUIReadyRunnables.size());
	}

	public void addContentView(ACT activity, ViewGroup tabsHostLayout) {
		D.w();
		setActivity(activity);
		contentView = createContentView(tabsHostLayout);
		// A View can have only one parent, so it must leave its old layout before being added
		// here.
		ViewParent oldParent = contentView.getParent();
		if(tabsHostLayout != oldParent) {
			if(oldParent != null)
				((ViewGroup)oldParent).removeView(contentView);
			// -1 is MATCH_PARENT for both width and height.
			tabsHostLayout.addView(contentView, -1, -1);
		}
		try {
			// If restoring fails, the tab is removed, but the extra views and queued runnables
			// below still run.
			restoreState();
		} catch(Throwable e2) {
			D.e(e2);
			activity.showMessage(R.string.t_read_persisted_state_error_toast_v2);
			A.sendNonFatalException(e2);
			activity.removeTab(this);
		}
		addExtraContentView();
		if(onUIReadyRunnables != null) {
			D.w("onUIReadyRunnables.size()=" + onUIReadyRunnables.size());
			// run any pending runnables
			for(Runnable r : onUIReadyRunnables)
				r.run();
			onUIReadyRunnables.clear();
			D.w(">onUIReadyRunnables=" + onUIReadyRunnables.size());
		} else {
			D.w("Invalid state: onUIReadyRunnables=" + onUIReadyRunnables);
		}
	}

	public String getName() {
		return name;
	}
	public String getUsableName() {
		return name != null ? name : DEFAULT_TAB_NAME;
	}

	/**
	 * Hide or show this tab
	 */
	public void setVisible(boolean b) {
		if(contentView != null)
			contentView.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	abstract public View createContentView(ViewGroup tabsHostLayout);

	/**
	 * Activity was destroyed, the tab must remove itself from contentView to allow it to be added to new activity
	 */
	public void destroy() {
		if(contentView != null) {
			ViewGroup parent = (ViewGroup)contentView.getParent();
			if(parent != null)
				parent.removeView(contentView);
		}
	}

	@Override
	public String toString() {
		return DO.d(this) + "(" + getPropertiesDebug() + ")";
	}
	public String getPropertiesDebug() {
		return "id=" + tabId
				+ ", name=\"" + AH.shrink(name, 20) + "\""
				;
	}

	/**
	 * True for new files that were never saved or that have no Uri
	 */
	public boolean isUnsavedNewFile() {
		return isUnsavedNewFile || getUri() == null;
	}
	public void isUnsavedNewFile(boolean b) {
		isUnsavedNewFile = b;
	}

	/**
	 * Has state been saved?
	 */
	public boolean isSaved() {
		return this.isSaved;
	}
	public void setIsSaved(boolean b) {
		D.w("old this.isSaved=" + this.isSaved + ", new isSaved=" + b);
		boolean oldIsSaved = this.isSaved;
		// Only a saved-to-unsaved transition stamps the time, so repeated false calls keep the
		// first change time.
		if(!b && oldIsSaved) {
			firstUnsavedChangeMs = System.currentTimeMillis();
			D.w(">firstUnsavedChangeMs=" + firstUnsavedChangeMs);
		}
		this.isSaved = b;
		D.w(">this.isSaved=" + this.isSaved);
		final int icon = b ? R.drawable.baseline_save_24 : R.drawable.baseline_edit_24;
		if(this.iconResId != icon) {
			this.iconResId = icon;
			// Read once into a local, because the weak reference may be cleared before the posted
			// runnable runs.
			final ACT activity = getActivityIfAny(); // avoid losing activity
			if(activity != null)
				activity.runOnUiThread(new Runnable() { public void run() { activity.updateNavigationIcon(); ((TabbedBaseApplication)BaseApplication.app).updateTabs(); }});
		}
		if(b) {
			isUnsavedNewFile = false;
			D.w(">isUnsavedNewFile=" + isUnsavedNewFile);
			firstUnsavedChangeMs = 0;
			D.w(">firstUnsavedChangeMs=" + firstUnsavedChangeMs);
		}
		D.w("this=" + this);
		D.w("isUnsavedNewFile=" + isUnsavedNewFile);
	}

	/**
	 * Warn if never alerted before and unsaved for over warn time
	 */
	public void promptIfSaveIsNeeded(final LIS.OnFinishedListener onFinishedListener) {
		D.wc("isSaved=" + isSaved);
		final ACT activity = getActivityIfAny();
		if(activity == null)
			return;
		// Never-saved new files are not nagged, since they have nowhere to save over.
		boolean shouldWarn = !isSaved && !isUnsavedNewFile;
		if(shouldWarn) {
			// set to 0 by setIsSaved(true)
			long saveElapsedTime = firstUnsavedChangeMs > 0 ? getLastSaveElapsedTime() : 0;
			D.w("saveElapsedTime=" + saveElapsedTime);
			long saveRemindedElapsedTime = System.currentTimeMillis() - lastSaveRemindedMs;
			D.w("saveRemindedElapsedTime=" + saveRemindedElapsedTime);
			D.w("savePromptMs=" + TabbedBaseApplication.savePromptMs);
			// Warns only when changes are older than savePromptMs, or have no start time, and the
			// last reminder is also older than that. For example, with savePromptMs = 300000,
			// changes made 6 minutes ago and a reminder 10 minutes ago show the dialog.
			// lastSaveRemindedMs starts at 0, so the first reminder is never throttled.
			if((firstUnsavedChangeMs == 0 || saveElapsedTime > TabbedBaseApplication.savePromptMs)
					&& saveRemindedElapsedTime > TabbedBaseApplication.savePromptMs) {
				lastSaveRemindedMs = System.currentTimeMillis();
				D.w("lastSaveRemindedMs=" + lastSaveRemindedMs);
				DialogConfirm.show(
						activity,
						"Warning",
						"You might lose unsaved changes" + getChangesDescription()
						, activity.getString(R.string.t_Save), activity.getString(R.string.t_Cancel)
						, new LIS.OnFinishedListener() {
							@Override
							public void onFinished(boolean ok) {
								// Only Save hands the listener to saveOver. Every other path
								// reports false itself.
								if(ok)
									activity.saveOver(onFinishedListener);
								else
									LIS.run(onFinishedListener, false);
							}
						});
				return;
			}
		}
		LIS.run(onFinishedListener, false);
	}
	public long getLastSaveElapsedTime() {
		if(firstUnsavedChangeMs == 0)
			D.e("Invalid state: firstUnsavedChangeMs=" + firstUnsavedChangeMs + ", but isSaved=" + isSaved);
		// When firstUnsavedChangeMs is 0, this is the whole epoch time, not a real duration.
		return System.currentTimeMillis() - firstUnsavedChangeMs;
	}

	/**
	 * Revert to the last saved state
	 * The tab itself is closed and reopened
	 */
	public void promptToRevertToSaved() {
		if(getUri() == null) {
			DialogConfirm.show(
					getActivity()
					, "Unsaved file", "This new document was never saved. Clear changes instead?"
					, "Revert changes", "Cancel"
					, new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean ok) {
							if(ok)
								clearContent();
						}
					});
		} else {
			Activity activity = getActivity();
			DialogConfirm.show(
					activity
					, "Reopen last save", "This will close and reopen this file. You will lose unsaved changes" + getChangesDescription()
					, "Reopen", activity.getString(R.string.t_Cancel)
					, new LIS.OnFinishedListener() {
						@Override
						public void onFinished(boolean ok) {
							if(ok) {
								revert();
							}
						}
					});
		}
	}

	public String getChangesDescription() {
		// Needs an attached activity, because getActivity throws otherwise.
		return firstUnsavedChangeMs > 0 ? " made in '" + name + "' in the last " + TH.getReadableTimeDuration(getActivity(), getLastSaveElapsedTime()) : "";
	}

	/** Closes this tab and reopens its file in a new tab */
	public void revert() {
		// Captured before removeTab, which may tear this tab down.
		final Uri uri = getUri();
		final ACT activity = getActivity();
		activity.removeTab(this);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted so the reopen happens after the removal has been queued on the UI thread.
				TabbedBaseApplication.getApp().openFileInNewTabInOwnWindow(uri);
			}
		});
	}

	/**
	 * Plain state restore, synchronous; does nothing by default
	 */
	public void restoreState() {}

	/**
	 * Persist changes; does nothing by default
	 */
	public void onPersistState() {}

	/**
	 * Called once the tab has been made visible and selected, to load its content
	 * Override and don't call super if you need more complex restore code
	 */
	public void loadContentAsync() {
		D.w();
		// The default load has nothing to modify, so the freshly loaded content counts as saved.
		setIsSaved(true);
		onFinishedLoading();
	}

	public void onFinishedLoading() {
		D.w("isSaved=" + isSaved);
		D.w(">isLoading=" + isLoading);
		onReady();
		TabbedBaseApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());
		promptIfSaveIsNeeded(null);
	}

	/**
	 * Tab is done loading and is ready to receive modifications / save / reset
	 * Also the place to create fields that depend on adding UI content
	 */
	public void onReady() {
		D.w();
		isLoading = false;
		D.w(">isLoading=" + isLoading);
	}

	/**
	 * Actual file save
	 * @return true if should continue
	 */
	public boolean save() {
		D.w();
		// Saving requires a target Uri. New files must get one through setUri first.
		if(getUri() == null)
			throw new Error("Invalid state: getUri()=" + getUri());
		onSaved();
		return true;
	}

	protected void onSaved() {
		// mark as saved
		setIsSaved(true);
		TabbedBaseApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());
		final ACT activity = getActivity();
		// The review offer appears only when at least 3 tabs are open.
		if(TabbedBaseApplication.getApp().canPromptUserToReviewApp() && TabbedBaseApplication.getApp().getTabs().size() >= 3)
			AH.showActionMessage(activity.getWindow().getDecorView(), "Saved", "OK",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TabbedBaseApplication.getApp().promptUserToReviewApp(activity);
						}
					});
		else
			activity.showMessage("Saved");
	}

	/**
	 * Clear the content of this tab
	 */
	abstract public void clearContent();

	/**
	 * Allow tabs to modify their (maybe modal) content upon settings change
	 */
	public void applySettings() {}

	public Uri getUri() {
		return uri == null ? null : uri.get();
	}
	public void setUri(Uri uri) {
		setUri(BaseApplication.app, uri);
		D.w(">getUri()=" + getUri());
	}
	public void setUri(Context context, Uri uri) {
		// The Uri is stored even if the name lookup or permission request below fails.
		this.uri = new ObjectSerializable<Uri>(uri);
		// update tab name
		try {
			updateName(context);
			// get persistent uri permission, failures are only logged
			context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			D.w("takePersistableUriPermission succeeded");
		} catch(Throwable e) {
			D.w("WARNING takePersistableUriPermission: e=" + e);
		}
	}

	protected void updateName(Context context) {
		this.name = DocumentHelper.getContentResolverUriDisplayName(context, getUri());
		D.w(">getName()=" + getName());
	}

	/**
	 * Add any other views besides contentView
	 */
	protected void addExtraContentView() {}

	abstract public boolean hasContent();
}
